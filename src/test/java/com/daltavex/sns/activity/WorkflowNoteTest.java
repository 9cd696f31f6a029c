/*
 * Follows a two-step workflow form, defined as JSON on the server, from creation to completion.
 * The writer fills in the Apply step, chooses themself as approver through SelectEmployeeActivity
 * and submits, so the server note moves to the approve node. Two detail screens are then opened on
 * the same note: one agrees with an opinion and ends the flow, and the other, now stale, is told
 * the step is done. Finally, the participants and history screens list both steps taken.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.db.NewsService;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static com.daltavex.sns.activity.CreateNoteTest.field;
import static com.daltavex.sns.activity.CreateNoteTest.openWithTemplate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A workflow note and its step buttons. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowNoteTest {

	/**
	 * Form template: a required Int days field at the Apply step, whose Submit button leads to
	 * approve with a choice between two employees; approve adds an Opinion field, and its Agree
	 * button has an empty next, which ends the flow.
	 */
	private static final String LEAVE = "{\"name\":\"Leave\",\"isFlow\":\"1\",\"components\":["
			+ "{\"id\":\"days\",\"display\":\"Days\",\"component\":\"EditText\",\"type\":\"Int\",\"notnull\":\"yes\"}],"
			+ "\"nodes\":[{\"code\":\"apply\",\"name\":\"Apply\",\"buttons\":[{\"key\":\"submit\",\"display\":\"Submit\",\"next\":\"approve\"}],"
			+ "\"chooseEmps\":[\"13800000031\",\"13800000032\"]},"
			+ "{\"code\":\"approve\",\"name\":\"Approve\",\"components\":[{\"id\":\"opinion\",\"display\":\"Opinion\",\"component\":\"LongText\"}],"
			+ "\"buttons\":[{\"key\":\"agree\",\"display\":\"Agree\",\"next\":\"\"}]}]}";

	private SnsServer server;

	@Before
	public void accounts() throws Exception {
		server = StandIn.server();
		server.addUser("13800000031", "secret1", "Sun Li");
		server.addUser("13800000032", "secret2", "Qian Yu");
		// The form type is registered under the writer's qyescode, and the second user joins the
		// writer's org, so both users are members of it.
		server.addFormType(server.qyescodeOf("13800000031"), LEAVE);
		server.addMember(server.addOrg("13800000031", "Sun Workshop", "1"), "13800000032", false);
		StandIn.login("13800000031", "secret1");
	}

	/**
	 * Returns the first view whose text matches; when none matches, get(0) throws
	 * IndexOutOfBoundsException and the test fails.
	 */
	private static View button(android.app.Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/** The note's detail screen, once its step buttons show. */
	private NewsDetailActivity detail(String newsId) throws Exception {
		NewsDetailActivity detail = StandIn.start(NewsDetailActivity.class, new Intent().putExtra("newsid", newsId));
		// Step buttons are added to taskLinearLayout only after the note loads, so wait until it
		// has children.
		assertTrue(StandIn.idleUntil(() -> detail.taskLinearLayout.getChildCount() > 0));
		return detail;
	}

	@Test
	public void workflowNoteMovesOnByItsSteps() throws Exception {
		// The first step: the days, the one to approve (here the writer), Submit.
		CreateNoteActivity note = openWithTemplate("Leave");
		((EditText) field(note, "Days")).setText("3");
		((LinearLayout) note.findViewById(R.id.inputLayout)).findViewWithTag("skip").performClick();
		// The view tagged skip opened the employee chooser for a result; its intent is replayed
		// here to start the chooser.
		Intent choose = shadowOf(note).getNextStartedActivityForResult().intent;
		SelectEmployeeActivity chooser = StandIn.start(SelectEmployeeActivity.class, choose);
		((LinearLayout) chooser.findViewById(R.id.ll_memberlist)).findViewWithTag("13800000031").performClick();
		chooser.findViewById(R.id.btnDone).performClick();
		StandIn.returnResult(chooser, note, choose);
		button(note, "Submit").performClick();
		assertTrue(StandIn.idleUntil(() -> note.isFinishing()));
		// The server stores the note under the days value, 3, as its title.
		Map<String, String> sent = server.noteByTitle("3");
		assertEquals("approve", sent.get("currentNode"));
		assertEquals("13800000031", sent.get("receivers"));

		// The next step from the detail: Agree finishes the note; a second screen still showing
		// the step learns that it is done.
		String newsId = new NewsService(note).getNewsByRootMsgIdentity(sent.get("msgIdentity")).get("id");
		NewsDetailActivity detail = detail(newsId);
		// Opened before the step is taken, this screen keeps showing Agree, and pressing it later
		// acts on out-of-date state.
		NewsDetailActivity stale = detail(newsId);
		((EditText) field(detail.taskLinearLayout, "Opinion")).setText("Fine by me");
		button(detail, "Agree").performClick();
		// currentNode becomes null once the flow has no step left.
		assertTrue(StandIn.idleUntil(() -> server.noteByTitle("3").get("currentNode") == null));
		assertEquals("Fine by me", server.noteByTitle("3").get("opinion"));
		button(stale, "Agree").performClick();
		assertTrue(StandIn.idleUntil(() -> "This step has already been finished".equals(ShadowToast.getTextOfLatestToast())));

		// The steps taken, from the detail's participants screen.
		detail.findViewById(R.id.operate).performClick();
		ShowReceiversActivity receivers = StandIn.start(ShowReceiversActivity.class, shadowOf(detail).getNextStartedActivity());
		receivers.findViewById(R.id.historyLayout).performClick();
		ProcessHistoryActivity history = StandIn.start(ProcessHistoryActivity.class, shadowOf(receivers).getNextStartedActivity());
		LinearLayout steps = (LinearLayout) history.findViewById(R.id.historyLayout);
		// Exactly two history rows, one per step taken; the stale Agree adds no row.
		assertTrue(StandIn.idleUntil(() -> steps.getChildCount() == 2));
		String first = ((TextView) steps.getChildAt(0).findViewById(R.id.stepTextView)).getText().toString();
		String second = ((TextView) steps.getChildAt(1).findViewById(R.id.stepTextView)).getText().toString();
		assertTrue(first, first.contains("node: Apply") && first.contains("button: Submit") && first.contains("user: Sun Li"));
		assertTrue(second, second.contains("node: Approve") && second.contains("button: Agree"));
		assertNull(server.noteByTitle("3").get("currentNode"));
	}
}
