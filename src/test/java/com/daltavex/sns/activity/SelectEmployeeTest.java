/*
 * Checks that SelectEmployeeActivity serves both kinds of picker a form row opens: an Employee row
 * lists the organisation's members, and a Spinner row lists its choices together with a search
 * box. Each pick follows the same order. The test taps the row on the note, starts the recorded
 * result intent by hand, chooses an entry and presses done. StandIn.returnResult then hands the
 * answer back to the note. The note helpers openWithTemplate, row and field come from
 * CreateNoteTest.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.pull.PullToRefreshScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stub.SnsServer;

import static com.daltavex.sns.activity.CreateNoteTest.field;
import static com.daltavex.sns.activity.CreateNoteTest.openWithTemplate;
import static com.daltavex.sns.activity.CreateNoteTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking a person or an option for a form field. */
@RunWith(RobolectricTestRunner.class)
public class SelectEmployeeTest {

	/**
	 * Runs before each test. It creates two accounts in one organisation and a form type with a
	 * Driver field of component Employee and a Client field of component Spinner. The Client field
	 * offers two choices whose ids, c1 and c2, later serve as view tags. Then it logs in as the
	 * owner.
	 */
	@Before
	public void accounts() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000061", "secret1", "He Jun");
		server.addUser("13800000062", "secret2", "Ma Xin");
		String org = server.addOrg("13800000061", "He Freight", "1");
		server.addMember(org, "13800000062", false);
		server.addFormType(org, "{\"name\":\"Delivery\",\"components\":["
				+ "{\"id\":\"driver\",\"display\":\"Driver\",\"component\":\"Employee\"},"
				+ "{\"id\":\"client\",\"display\":\"Client\",\"component\":\"Spinner\",\"options\":[\"client#searchFieldOption\"],"
				+ "\"choices\":[{\"id\":\"c1\",\"name\":\"Blue Port\"},{\"id\":\"c2\",\"name\":\"Red Dock\"}]}]}");
		StandIn.login("13800000061", "secret1");
	}

	@Test
	public void personAndOptionComeBackToTheForm() throws Exception {
		CreateNoteActivity note = openWithTemplate("Delivery");
		row(note, "Driver").performClick();
		Intent pick = shadowOf(note).getNextStartedActivityForResult().intent;
		SelectEmployeeActivity people = StandIn.start(SelectEmployeeActivity.class, pick);
		LinearLayout members = (LinearLayout) people.findViewById(R.id.ll_memberlist);
		// Once the list has loaded, each member appears as a view tagged with its login id; the
		// test waits for the second member and picks it.
		assertTrue(StandIn.idleUntil(() -> members.findViewWithTag("13800000062") != null));
		members.findViewWithTag("13800000062").performClick();
		people.findViewById(R.id.btnDone).performClick();
		StandIn.returnResult(people, note, pick);
		assertEquals("Ma Xin", ((TextView) field(note, "Driver")).getText().toString());
		// The field keeps the display name as its text and the login id as its tag.
		assertEquals("13800000062", field(note, "Driver").getTag());

		row(note, "Client").performClick();
		pick = shadowOf(note).getNextStartedActivityForResult().intent;
		SelectEmployeeActivity options = StandIn.start(SelectEmployeeActivity.class, pick);
		// Option rows live inside the scroll view that the pull-to-refresh wrapper holds, not in
		// the wrapper itself.
		ScrollView scroll = ((PullToRefreshScrollView) options.findViewById(R.id.pull_refresh_scrollview)).getRefreshableView();
		assertTrue(StandIn.idleUntil(() -> scroll.findViewWithTag("c2") != null));
		// Two searches typed one after the other show the answer of the last one alone.
		EditText search = (EditText) options.findViewById(R.id.search_edittext);
		search.setText("Blue");
		search.setText("Red");
		assertTrue(StandIn.idleUntil(() -> scroll.findViewWithTag("c2") != null && scroll.findViewWithTag("c1") == null));
		// This spends half a second of real time and then drains the main looper, so a late answer
		// to the Blue search has had its chance to redraw; c1 must still be absent.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull(scroll.findViewWithTag("c1"));
		scroll.findViewWithTag("c2").performClick();
		options.findViewById(R.id.btnDone).performClick();
		StandIn.returnResult(options, note, pick);
		// The Client field shows the chosen option's name.
		assertEquals("Red Dock", ((TextView) field(note, "Client")).getText().toString());
	}
}
