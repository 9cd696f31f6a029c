/*
 * Drives organisation creation end to end under Robolectric. A shared helper fills in the create
 * screen the way a user would: it picks a head picture through a popup and two answered activity
 * results, an area from a real area screen, and the first industry from a popup. The tests then
 * tap Create and check the test server, the local organisation store and the screens that follow.
 * The helper clears the queue of started activities before returning, so a test's first read of
 * that queue sees only what Create launches. Each test logs in through OrgStandIn first, which
 * also adds industry 001 to the server.
 */
package com.daltavex.sns.org;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.SelectAreaActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating an organisation. */
@RunWith(RobolectricTestRunner.class)
public class CreateOrgTest {

	/** Picks the head picture (gallery, then crop), the area and the industry as a user does. */
	private CreateOrgActivity filledIn(String name) throws Exception {
		return filledIn(name, null);
	}

	/**
	 * The start intent lets a test open the create screen the way another screen asked for it, so
	 * that screen's extras reach the create screen.
	 */
	private CreateOrgActivity filledIn(String name, Intent started) throws Exception {
		CreateOrgActivity create = StandIn.start(CreateOrgActivity.class, started);
		create.findViewById(R.id.org_head).performClick();
		// Tapping the head view opens a popup, and its choose button starts the gallery for a
		// result; the answers below pay off the requests in the order they were made.
		PopupWindow head = OrgStandIn.latestPopup();
		head.getContentView().findViewById(R.id.chooseBtnOfHead).performClick();
		// The first answer stands for the gallery: its data URI points at the JPEG written by
		// cropResult, so the file exists when the screen reads it. The second answer, with an
		// empty intent, stands for the crop step; the test later expects the server's picture to
		// be named crop.jpg.
		OrgStandIn.answer(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(OrgStandIn.cropResult())));
		OrgStandIn.answer(create, Activity.RESULT_OK, new Intent());

		((EditText) create.findViewById(R.id.editTextOrgName)).setText(name);

		create.findViewById(R.id.choose_addr).performClick();
		// peek leaves the area request queued, so the later answer can still take it from the same
		// queue.
		Intent toArea = shadowOf(create).peekNextStartedActivityForResult().intent;
		SelectAreaActivity area = Robolectric.buildActivity(SelectAreaActivity.class, toArea).setup().get();
		((EditText) area.findViewById(R.id.provinceEditText)).setText("Beijing");
		((EditText) area.findViewById(R.id.cityEditText)).setText("Haidian");
		area.findViewById(R.id.btnOK).performClick();
		// The area screen's real result code and intent are handed back, so the create screen
		// parses whatever SelectAreaActivity produced from the two typed fields.
		OrgStandIn.answer(create, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());

		create.findViewById(R.id.choose_industry).performClick();
		LinearLayout industries = (LinearLayout) OrgStandIn.latestPopup().getContentView()
				.findViewById(R.id.ll);
		// The popup's first row is the one industry the server holds after loggedIn, which is why
		// the server later holds mainIndustry 001.
		industries.getChildAt(0).performClick();
		// Without this step, the requests made while filling in would still be queued, and a test
		// reading the next started activity would get one of them instead of the screen Create
		// opens.
		shadowOf(create).clearNextStartedActivities();
		return create;
	}

	/**
	 * Follows one organisation through creation, the server record, the local copy, a save from
	 * the info screen and a fresh login, and checks that the name and the area survive each step.
	 */
	@Test
	public void createsStoresAndShowsTheOrganisation() throws Exception {
		OrgStandIn.loggedIn("13800000901", "Zhao Yi");
		CreateOrgActivity create = filledIn("Zenith Labs");
		assertEquals("Create an organisation", ((TextView) create.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("Create", ((TextView) create.findViewById(R.id.txtOk)).getText().toString());
		// The name prefills the short name, which the user types over.
		EditText shortName = (EditText) create.findViewById(R.id.editTextOrgShortBnName);
		// The eleven-character name prefills only its first five characters. The test then types
		// over it, so the server's shortName proves that the typed value is sent, not the prefill.
		assertEquals("Zenit", shortName.getText().toString());
		shortName.setText("ZLabs");
		create.findViewById(R.id.txtOk).performClick();
		// settle returns the intent the screen started once the create request is done, or null
		// when nothing was started, as the empty-name test relies on; here it opens the info
		// screen with the new organisation number in qyescode.
		Intent next = StandIn.settle(create);
		assertEquals(OrgInfoActivity.class.getName(), next.getComponent().getClassName());
		String qyescode = next.getStringExtra("qyescode");

		Map<String, String> held = StandIn.server().org(qyescode);
		assertEquals("Zenith Labs", held.get("name"));
		assertEquals("ZLabs", held.get("shortName"));
		assertEquals("Beijing", held.get("province"));
		assertEquals("Haidian", held.get("city"));
		assertEquals("001", held.get("mainIndustry"));
		assertEquals("13800000901", held.get("owner"));
		stub.SnsServer server = StandIn.server();
		// The picture reaches the server after the rest of the record, so the test waits for it
		// before checking its file name.
		StandIn.idleUntil(() -> server.org(qyescode).get("picture") != null);
		assertEquals("crop.jpg", server.org(qyescode).get("picture"));

		OrgInfoBean stored = OrgManager.getInstance().getOrgInfo(qyescode);
		assertEquals("Zenith Labs", stored.getOrgname());
		assertEquals("ZLabs", stored.getOrgShortName());
		// The creator is stored as super manager (1), and an organisation created from the plain
		// create screen has type 1; the subscription path below gives 3.
		assertEquals(1, stored.getIsSuperManager());
		assertEquals("1", stored.getOrgType());

		OrgInfoActivity info = StandIn.start(OrgInfoActivity.class, next);
		assertEquals("Zenith Labs", ((TextView) info.findViewById(R.id.txtOrgName)).getText().toString());
		// On this screen the detail line joins province and city with no space, while the address
		// shown after the next login separates them with one.
		assertEquals("BeijingHaidian", ((TextView) info.findViewById(R.id.txtOrgDetailAddr)).getText().toString());
		// Saving from the info screen sends the organisation again, and the area held on the
		// server must stay as it was.
		info.findViewById(R.id.txtOk).performClick();
		assertTrue(StandIn.idleUntil(() -> info.findViewById(R.id.txtEdit).getVisibility() == android.view.View.VISIBLE));
		assertEquals("Beijing", server.org(qyescode).get("province"));
		assertEquals("Haidian", server.org(qyescode).get("city"));

		// The next login reads the organisation again, with its area.
		StandIn.logout();
		StandIn.login("13800000901", "secret9");
		// After the new login the same intent, now with status 0, reopens the organisation, which
		// has to be read back with its area.
		OrgInfoActivity again = StandIn.start(OrgInfoActivity.class, next.putExtra("status", 0));
		assertEquals("Beijing Haidian", ((TextView) again.findViewById(R.id.txtOrgAddr)).getText().toString());
	}

	/**
	 * When the create screen is started with the subscriptions screen's intent, the organisation
	 * comes out as type 3 both on the server and in OrgManager.
	 */
	@Test
	public void createsASubscriptionFromTheSubscriptions() throws Exception {
		OrgStandIn.loggedIn("13800000905", "Zhou Liu");
		MySubscriptionActivity subs = StandIn.start(MySubscriptionActivity.class);
		subs.findViewById(R.id.create).performClick();
		CreateOrgActivity create = filledIn("Summit Notes", shadowOf(subs).getNextStartedActivity());
		create.findViewById(R.id.txtOk).performClick();
		Intent next = StandIn.settle(create);
		assertEquals("3", StandIn.server().org(next.getStringExtra("qyescode")).get("orgType"));
		assertEquals("3", OrgManager.getInstance().getOrgInfo(next.getStringExtra("qyescode")).getOrgType());
	}

	/**
	 * A name made only of spaces counts as empty: a toast asks for a name and settle finds no next
	 * screen.
	 */
	@Test
	public void emptyNameIsAskedFor() throws Exception {
		OrgStandIn.loggedIn("13800000902", "Qian Er");
		CreateOrgActivity create = filledIn("  ");
		create.findViewById(R.id.txtOk).performClick();
		assertEquals(create.getString(R.string.please_input_org_name), ShadowToast.getTextOfLatestToast());
		assertNull(StandIn.settle(create));
	}

	/**
	 * Another user already owns the name. Creating it again ends in a toast and starts nothing,
	 * and OrgManager stores no organisation for this user.
	 */
	@Test
	public void aTakenNameIsRefused() throws Exception {
		StandIn.server().addUser("13800000903", "secret9", "Sun Si");
		StandIn.server().addOrg("13800000903", "Taken Works", "1");
		OrgStandIn.loggedIn("13800000904", "Li Wu");
		CreateOrgActivity create = filledIn("Taken Works");
		create.findViewById(R.id.txtOk).performClick();
		assertTrue(StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertNull(shadowOf(create).getNextStartedActivity());
		assertEquals(0, OrgManager.getInstance().getAllOrgInfo().size());
	}
}
