/*
 * Checks the circle screen's "+" menu end to end with Robolectric: StandIn seeds a server with an
 * account, organisations, form types and menu entries, logs in and starts the screens. `open` and
 * `shownMenu` press the float button and wait until the fragment tagged "new" has a view, and the
 * tests click that menu's rows. Each click is checked through the next intent the screen started:
 * its target class and its extras. One test rebuilds the screen while the menu is open, and one
 * starts the editor directly with a form that no organisation of the account holds.
 */
package com.daltavex.sns.weisha;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.BizcardAddActivity;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.CreateNoteTest;
import com.daltavex.sns.activity.ShangquanActivity;
import com.daltavex.sns.org.SearchOrgActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The circle's "+" menu lists the account's forms from the stored app configuration and opens their screens. */
@RunWith(RobolectricTestRunner.class)
public class AddFragmentTest {

	/**
	 * Clicking only starts showing the menu, so the fragment's view is looked up through
	 * `shownMenu` rather than right away.
	 */
	private static View open(ShangquanActivity feed) throws Exception {
		feed.findViewById(R.id.btn_add_float).performClick();
		return shownMenu(feed);
	}

	/** The view of the "+" menu once it shows. */
	private static View shownMenu(ShangquanActivity feed) throws Exception {
		// The fragment can be found before its view exists, so both must hold; `idleUntil` lets
		// the main looper run until then, and a false result fails the test.
		assertTrue(StandIn.idleUntil(() -> feed.getSupportFragmentManager().findFragmentByTag("new") != null
				&& feed.getSupportFragmentManager().findFragmentByTag("new").getView() != null));
		return feed.getSupportFragmentManager().findFragmentByTag("new").getView();
	}

	@Test
	public void plusMenuListsTheFormsAndOpensTheirScreens() throws Exception {
		String me = "13900200001";
		StandIn.server().addUser(me, "pw", "Ma Chao");
		// The visit report is a form type of the account's main company, with one text field.
		String hospital = StandIn.server().addOrg(me, "West Clinic", "1");
		StandIn.server().setMainCompany(me, hospital, "");
		StandIn.server().addFormType(hospital, "{\"name\":\"Visit report\",\"sourcecode\":\"st_form_visit\","
				+ "\"components\":[{\"display\":\"Customer\",\"component\":\"EditText\"}]}");
		// Entry "index" values of 1 and 2 decide the rows' order; the entry with index "2" is
		// expected on top.
		StandIn.server().addFormEntry(me, Map.of("loc", "Daily log", "type", "form", "sourceCode", "st_form_log", "image", "log.png", "index", "1"));
		StandIn.server().addFormEntry(me, Map.of("loc", "Visit report", "type", "custom_publish", "sourceCode", "st_form_visit", "image", "visit.png",
				"index", "2"));
		StandIn.login(me, "pw");
		ShangquanActivity feed = StandIn.start(ShangquanActivity.class);

		View menu = open(feed);
		// Its two entries for notes have names of their own.
		assertNotEquals(((TextView) menu.findViewById(R.id.new_thing_txt_id)).getText().toString(),
				((TextView) menu.findViewById(R.id.st_chat_id)).getText().toString());
		LinearLayout forms = (LinearLayout) menu.findViewById(R.id.form_container);
		// Each of the two form entries gives one row; the note entries are outside
		// `form_container`.
		assertEquals(2, forms.getChildCount());
		assertEquals("Visit report", ((TextView) forms.getChildAt(0).findViewById(R.id.text1)).getText().toString());
		assertEquals("Daily log", ((TextView) forms.getChildAt(1).findViewById(R.id.text1)).getText().toString());
		// Tapping a form row starts the editor with the form's source code and marks it as coming
		// from this screen.
		forms.getChildAt(0).performClick();
		Intent next = shadowOf(feed).getNextStartedActivity();
		assertEquals(CreateNoteActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("st_form_visit", next.getStringExtra("source_code"));
		assertTrue(next.getBooleanExtra("come_from_shangquan", false));
		// The editor opens that form, with its field.
		CreateNoteActivity editor = StandIn.start(CreateNoteActivity.class, next);
		// Focus is given by hand before waiting for the form name and its one field to appear.
		editor.onWindowFocusChanged(true);
		assertTrue(StandIn.idleUntil(() -> "Visit report".equals(editor.formName)
				&& ((LinearLayout) editor.findViewById(R.id.inputLayout)).getChildCount() == 1));
		assertNotNull(CreateNoteTest.field(editor, "Customer"));

		((LinearLayout) open(feed).findViewById(R.id.form_container)).getChildAt(1).performClick();
		next = shadowOf(feed).getNextStartedActivity();
		assertEquals(CreateNoteActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("st_form_log", next.getStringExtra("source_code"));

		open(feed).findViewById(R.id.st_org_id).performClick();
		assertEquals(SearchOrgActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuOpenWhenTheScreenIsRebuiltStillAddsAFriend() throws Exception {
		String me = "13900200003";
		StandIn.server().addUser(me, "pw", "Lu Su");
		StandIn.login(me, "pw");
		// The controller is kept so that the same activity can be recreated below.
		ActivityController<ShangquanActivity> controller = Robolectric.buildActivity(ShangquanActivity.class).setup();
		open(controller.get());
		// As a turn of the device does: the screen is built again with its open menu.
		ShangquanActivity feed = controller.recreate().get();
		// The menu is not opened again: `shownMenu` waits for the restored fragment, and its
		// friend row must still start the add screen.
		shownMenu(feed).findViewById(R.id.st_friend_id).performClick();
		Intent next = shadowOf(feed).getNextStartedActivity();
		assertEquals(BizcardAddActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("addFriends", next.getStringExtra("flag"));
	}

	@Test
	public void aFormNoneOfTheAccountsOrganisationsHoldsClosesTheEditor() throws Exception {
		// No main company: the editor falls back to the account's first organisation, which holds no form types.
		String me = "13900200002";
		StandIn.server().addUser(me, "pw", "Niu Jin");
		StandIn.server().addOrg(me, "Dock Trading", "1");
		StandIn.login(me, "pw");
		// Carries the same extras the menu row would set, for a form type that exists on no
		// organisation of this account.
		Intent entry = new Intent().putExtra("source_code", "st_form_visit").putExtra("come_from_shangquan", true);
		CreateNoteActivity editor = StandIn.start(CreateNoteActivity.class, entry);
		editor.onWindowFocusChanged(true);
		// The editor closes itself once it finds the form missing; the test waits for that before
		// reading the toast.
		assertTrue(StandIn.idleUntil(editor::isFinishing));
		assertEquals("默认医院中没有该表单", ShadowToast.getTextOfLatestToast());
	}
}
