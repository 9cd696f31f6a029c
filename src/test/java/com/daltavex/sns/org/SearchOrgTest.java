/*
 * Runs the search screen in both modes against the test server: organisations by number, and
 * subscriptions by keyword or number. The search helper starts the screen with the mode extra,
 * types the key and taps search, and the tests then read the next started intent, a toast or the
 * result list. A found organisation opens the details with an apply flag; a found subscription
 * opens its own screen, where following it is checked on the server.
 */
package com.daltavex.sns.org;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.organization.OrgInfoBean;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searching organisations and subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class SearchOrgTest {

	/**
	 * Returns as soon as search is tapped; the server's answer arrives later, so callers settle or
	 * wait.
	 */
	private static SearchOrgActivity search(int type, String key) {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SearchOrgActivity.class);
		intent.putExtra(SearchOrgActivity.SEARCH_TYPE, type);
		SearchOrgActivity search = StandIn.start(SearchOrgActivity.class, intent);
		((EditText) search.findViewById(R.id.editTextOrg)).setText(key);
		search.findViewById(R.id.btnSearchOrg).performClick();
		return search;
	}

	@Test
	public void findsAnOrganisationByItsNumber() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000931", "secret9", "He Yi");
		String qyescode = server.addOrg("13800000931", "Kite Studio", "1");
		OrgStandIn.loggedIn("13800000932", "Lv Er");

		// Searching by number leads to the details screen with apply set and the found
		// organisation passed as a serialized OrgInfoBean.
		Intent next = StandIn.settle(search(SearchOrgActivity.TYPE_ORG, qyescode));
		assertEquals(OrgInfoActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("apply", false));
		OrgInfoBean found = (OrgInfoBean) next.getSerializableExtra("orginfo");
		assertEquals("Kite Studio", found.getOrgname());
		assertEquals(qyescode, found.getQyescode());

		// An unknown key ends in a toast and no next screen.
		SearchOrgActivity none = search(SearchOrgActivity.TYPE_ORG, "no such org");
		assertTrue(StandIn.idleUntil(() -> none.getString(R.string.org_not_exist).equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(none).getNextStartedActivity());
	}

	@Test
	public void anEmptyKeyIsNotSearched() throws Exception {
		OrgStandIn.loggedIn("13800000933", "Shi San");
		// The toast is read without waiting, since it appears on the tap itself, and settle finds
		// nothing started.
		SearchOrgActivity search = search(SearchOrgActivity.TYPE_ORG, "");
		assertEquals(search.getString(R.string.input_org_key), ShadowToast.getTextOfLatestToast());
		assertNull(StandIn.settle(search));
	}

	@Test
	public void findsSubscriptionsAndFollowsOne() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000934", "secret9", "Zhang Si");
		String qyescode = server.addOrg("13800000934", "Lotus Clinic", "1");
		server.addPteam(qyescode, "Lotus Heart News");
		String lung = server.addPteam(qyescode, "Lotus Lung News");
		OrgStandIn.loggedIn("13800000935", "Kong Wu");

		// The lower-case key matches both teams, whose names start with a capital.
		SearchOrgActivity search = search(SearchOrgActivity.TYPE_SUB, "lotus");
		ListView results = (ListView) search.findViewById(R.id.listViewResultt);
		assertTrue(StandIn.idleUntil(() -> results.getAdapter().getCount() == 2));
		// Row 1 is the second team, the one the user then follows.
		View row = results.getAdapter().getView(1, null, results);
		assertEquals("Lotus Lung News", ((TextView) row.findViewById(R.id.txtSearch_OrgName)).getText().toString());
		// The number each row shows finds them too.
		String number = ((TextView) row.findViewById(R.id.txtSearch_OrgNum)).getText().toString();
		// Searching with the number shown in a row returns the same two results.
		ListView byNumber = (ListView) search(SearchOrgActivity.TYPE_SUB, number).findViewById(R.id.listViewResultt);
		assertTrue(StandIn.idleUntil(() -> byNumber.getAdapter() != null && byNumber.getAdapter().getCount() == 2));
		// Clicking the row in the first results list opens the subscription's own screen.
		results.performItemClick(row, 1, 1);
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(SubInfoActivity.class.getName(), open.getComponent().getClassName());

		SubInfoActivity sub = Robolectric.buildActivity(SubInfoActivity.class, open).setup().get();
		assertEquals("Lotus Lung News", ((TextView) sub.findViewById(R.id.txtOrgName)).getText().toString());
		sub.findViewById(R.id.btnApply).performClick();
		assertTrue(StandIn.idleUntil(sub::isFinishing));
		assertEquals(List.of("13800000935"), server.followers(lung));

		// With no match, the sorry panel shows, and its first child carries the no-result text.
		SearchOrgActivity none = search(SearchOrgActivity.TYPE_SUB, "red tulip");
		assertTrue(StandIn.idleUntil(() -> none.findViewById(R.id.llSorry).getVisibility() == View.VISIBLE));
		assertEquals(none.getString(R.string.search_no_result),
				((TextView) ((ViewGroup) none.findViewById(R.id.llSorry)).getChildAt(0)).getText().toString());
	}
}
