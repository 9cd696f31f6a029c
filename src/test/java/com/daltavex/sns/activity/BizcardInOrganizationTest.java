/*
 * Covers cards reached from an organisation screen: a member's card with position and company, the
 * super manager editing a member's position, department and manager flag, handing the organisation
 * over, and accepting or rejecting an application. The organization helper builds the server
 * state. The openFromOrganization helpers start the organisation screen, click the named row and
 * wait for the card it opens. editMember continues through the card's more menu into the editor.
 * Each test sets up the server and logs in before any screen is started.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.org.OrganizationActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cards inside an organisation: a member's card, the manager settings, applications. */
@RunWith(RobolectricTestRunner.class)
public class BizcardInOrganizationTest {

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The organisation screen, loaded, with the row named name in the given list clicked: the card it opens. */
	private static BizcardShowActivity openFromOrganization(String qyescode, int list, String name) throws Exception {
		// Wraps the qyescode in the extra the organisation screen is started with.
		return openFromOrganization(new Intent().putExtra("qyescode", qyescode), list, name);
	}

	private static BizcardShowActivity openFromOrganization(Intent intent, int list, String name) throws Exception {
		OrganizationActivity org = StandIn.start(OrganizationActivity.class, intent);
		final LinearLayout rows = (LinearLayout) org.findViewById(list);
		// Rows arrive after the screen has loaded, so clicking earlier would find none.
		assertTrue(StandIn.idleUntil(() -> rows.getChildCount() > 0));
		// Each row is itself a TextView; rows whose text equals the name are clicked, and
		// getNextStartedActivity then yields the intent of that first click.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (name.equals(((TextView) rows.getChildAt(i)).getText().toString())) {
				rows.getChildAt(i).performClick();
			}
		}
		final BizcardShowActivity card = StandIn.start(BizcardShowActivity.class, shadowOf(org).getNextStartedActivity());
		// The card loads as well, so it is returned only once its name shows.
		assertTrue(StandIn.idleUntil(() -> !text(card, R.id.nameTextView).isEmpty()));
		return card;
	}

	/** An organisation of owner with member (Engineer in R&D); answers its qyescode. */
	private static String organization(String owner, String member) throws Exception {
		SnsServer server = StandIn.server();
		server.addUser(owner, "secret1", "Han Meimei");
		server.addUser(member, "secret2", "Li Lei");
		String qyescode = server.addOrg(owner, "Example Trading", "1");
		// The third argument is the flag isMember checks; it is false here and turns true once the
		// editor makes the member a manager.
		server.addMember(qyescode, member, false);
		// addDepartment returns the department id, which places the member in R&D as Engineer.
		// Sales is added next as a second department to choose.
		server.placeInCompany(qyescode, member, "Engineer", server.addDepartment(qyescode, "R&D"));
		server.addDepartment(qyescode, "Sales");
		return qyescode;
	}

	@Test
	public void membersCardShowsPlaceAndCompany() throws Exception {
		String qyescode = organization("13900000501", "13900000502");
		StandIn.server().setMainCompany("13900000502", qyescode, "");
		StandIn.login("13900000501", "secret1");

		final BizcardShowActivity card = openFromOrganization(qyescode, R.id.membersLayout, "Li Lei");
		assertEquals("Li Lei", text(card, R.id.nameTextView));
		// Position and company arrive after the name, so each is waited on separately.
		assertTrue(StandIn.idleUntil(() -> "Engineer".equals(text(card, R.id.positionTextView))));
		assertTrue(StandIn.idleUntil(() -> "Example Trading".equals(text(card, R.id.companyTextView))));
		// Opening the card also stores the member's organisation data locally, keyed by login id,
		// with the department name and qyescode.
		Map<String, String> stored = new FriendService(card).getBizcardInfoOfOrgByTLogindId("13900000502");
		assertEquals("R&D", stored.get("deptName"));
		assertEquals(qyescode, stored.get("tQyescode"));
	}

	/** As the super manager, opens the editor on the member's card. */
	private static BizcardEditActivity editMember(String qyescode, String member) throws Exception {
		final BizcardShowActivity card = openFromOrganization(qyescode, R.id.membersLayout, "Li Lei");
		// The position must have arrived before the more menu is opened.
		assertTrue(StandIn.idleUntil(() -> "Engineer".equals(text(card, R.id.positionTextView))));
		card.findViewById(R.id.bizcardShowMoreBtn).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The logged-in owner sees the edit entry in the more menu.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.editTextView).getVisibility());
		menu.findViewById(R.id.editTextView).performClick();
		Intent intent = shadowOf(card).getNextStartedActivity();
		assertEquals(member, intent.getStringExtra(BizcardEditActivity.T_LOGIN_ID));
		BizcardEditActivity edit = StandIn.start(BizcardEditActivity.class, intent);
		// In a member's editor the bound-mobile row is hidden and the super manager row is shown.
		assertEquals(View.GONE, edit.findViewById(R.id.bizcardMobileLayout).getVisibility());
		assertEquals(View.VISIBLE, ((View) edit.findViewById(R.id.isSuperAdminTextView).getParent()).getVisibility());
		return edit;
	}

	@Test
	public void superManagerSetsPositionDepartmentAndManager() throws Exception {
		String qyescode = organization("13900000511", "13900000512");
		StandIn.login("13900000511", "secret1");
		final BizcardEditActivity edit = editMember(qyescode, "13900000512");

		((EditText) edit.findViewById(R.id.cardPositionTextEdit)).setText("Chief engineer");
		((View) edit.findViewById(R.id.isAdminTextView).getParent()).performClick();
		// Clicking the manager row's parent opens a yes/no dialog, and yes sets the row's text.
		Dialog yesNo = ShadowDialog.getLatestDialog();
		yesNo.findViewById(R.id.yes).performClick();
		assertEquals(edit.getString(R.string.yes), text(edit, R.id.isAdminTextView));

		((View) edit.findViewById(R.id.cardCompanyTextEdit).getParent()).performClick();
		Intent choose = shadowOf(edit).getNextStartedActivity();
		BizcardEditChoosingDeptActivity depts = StandIn.start(BizcardEditChoosingDeptActivity.class, choose);
		final ListView list = (ListView) depts.findViewById(R.id.deptListView);
		// The list fills after loading; its two entries are the departments the organization
		// helper added.
		assertTrue(StandIn.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		// Item 1 is picked, and the next line confirms it is Sales.
		shadowOf(list).performItemClick(1);
		assertEquals("Sales", shadowOf(depts).getResultIntent().getStringExtra("deptName"));
		// The chooser's result intent is handed to the editor as if the chooser had returned.
		shadowOf(edit).receiveResult(choose, Activity.RESULT_OK, shadowOf(depts).getResultIntent());
		assertEquals("Sales", text(edit, R.id.cardCompanyTextEdit));

		edit.findViewById(R.id.bizcardEditOkBtn).performClick();
		assertTrue(StandIn.idleUntil(edit::isFinishing));
		// With two arguments, placeInCompany returns position and department id, in that order.
		String[] place = StandIn.server().placeInCompany(qyescode, "13900000512");
		assertEquals("Chief engineer", place[0]);
		assertEquals(shadowOf(depts).getResultIntent().getStringExtra("deptId"), place[1]);
		// true checks manager membership, which the yes in the dialog turned on.
		assertTrue(StandIn.server().isMember(qyescode, "13900000512", true));
		Map<String, String> stored = new FriendService(edit).getBizcardInfoOfOrgByTLogindId("13900000512");
		assertEquals("Sales", stored.get("deptName"));
		// The local store records the new department and isAdmin as 1.
		assertEquals("1", stored.get("isAdmin"));
	}

	@Test
	public void superManagerHandsTheOrganizationOver() throws Exception {
		String qyescode = organization("13900000521", "13900000522");
		StandIn.login("13900000521", "secret1");
		BizcardEditActivity edit = editMember(qyescode, "13900000522");

		((View) edit.findViewById(R.id.isSuperAdminTextView).getParent()).performClick();
		Intent handOver = shadowOf(edit).getNextStartedActivity();
		// The super manager row starts the mail and mobile change screen with setSuperAdmin true,
		// where the handover is confirmed.
		assertTrue(handOver.getBooleanExtra("setSuperAdmin", false));
		MailMobileChangeOneActivity confirm = StandIn.start(MailMobileChangeOneActivity.class, handOver);
		confirm.findViewById(R.id.mailMobileChangeBtn).performClick();
		assertTrue(StandIn.idleUntil(confirm::isFinishing));
		// After confirming, the server names the member as super manager.
		assertEquals("13900000522", StandIn.server().superManager(qyescode));
		shadowOf(edit).receiveResult(handOver, Activity.RESULT_OK, null);
		// Given RESULT_OK, the editor finishes and passes RESULT_OK on to its own caller.
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	@Test
	public void applicationIsAccepted() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13900000531", "secret1", "Han Meimei");
		server.addUser("13900000532", "secret2", "Li Lei");
		String qyescode = server.addOrg("13900000531", "Example Trading", "1");
		server.applyToJoin(qyescode, "13900000532");
		server.setMainCompany("13900000531", qyescode, "");
		StandIn.login("13900000531", "secret1");

		// The own card leads to the main organisation.
		BizcardShowActivity mine = BizcardShowActivityTest.ownCard();
		mine.findViewById(R.id.org_msg).performClick();
		// The org_msg click's intent opens the organisation screen, and the applicant is looked
		// for in the applications list.
		BizcardShowActivity card = openFromOrganization(shadowOf(mine).getNextStartedActivity(), R.id.appliesLayout, "Li Lei");
		assertEquals(View.VISIBLE, card.findViewById(R.id.agreeBtn).getVisibility());
		card.findViewById(R.id.agreeBtn).performClick();
		// Accepting finishes the card with RESULT_OK once the server has answered.
		assertTrue(StandIn.idleUntil(card::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
		// The accepted applicant becomes a member without manager rights.
		assertTrue(server.isMember(qyescode, "13900000532", false));
	}

	@Test
	public void applicationIsRejected() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13900000541", "secret1", "Han Meimei");
		server.addUser("13900000542", "secret2", "Li Lei");
		String qyescode = server.addOrg("13900000541", "Example Trading", "1");
		server.applyToJoin(qyescode, "13900000542");
		StandIn.login("13900000541", "secret1");

		// No main company is set here, so the organisation screen is opened directly by qyescode.
		BizcardShowActivity card = openFromOrganization(qyescode, R.id.appliesLayout, "Li Lei");
		card.findViewById(R.id.disagreeBtn).performClick();
		assertTrue(StandIn.idleUntil(card::isFinishing));
		assertFalse(server.isMember(qyescode, "13900000542", false));
		Intent again = new Intent().putExtra("qyescode", qyescode);
		OrganizationActivity org = StandIn.start(OrganizationActivity.class, again);
		final LinearLayout members = (LinearLayout) org.findViewById(R.id.membersLayout);
		// The members list is awaited as the sign of a full load, after which the applications
		// list must be empty.
		assertTrue(StandIn.idleUntil(() -> members.getChildCount() > 0));
		assertEquals(0, ((LinearLayout) org.findViewById(R.id.appliesLayout)).getChildCount());
	}
}
