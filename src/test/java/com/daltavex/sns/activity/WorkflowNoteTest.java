package com.daltavex.sns.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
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
import static com.daltavex.sns.activity.CreateNoteTest.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** N16: a workflow note and its step buttons. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowNoteTest {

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
		server.addFormType(server.qyescodeOf("13800000031"), LEAVE);
		server.addMember(server.addOrg("13800000031", "Sun Workshop", "1"), "13800000032", false);
		StandIn.login("13800000031", "secret1");
	}

	@Test
	public void workflowNoteMovesOnByItsSteps() throws Exception {
		CreateNoteActivity note = openWithTemplate("Leave");
		((EditText) field(note, "Days")).setText("3");
		LinearLayout input = (LinearLayout) note.findViewById(R.id.inputLayout);
		input.findViewWithTag("skip").performClick();
		Intent choose = shadowOf(note).getNextStartedActivityForResult().intent;
		SelectEmployeeActivity chooser = StandIn.start(SelectEmployeeActivity.class, choose);
		((LinearLayout) chooser.findViewById(R.id.ll_memberlist)).findViewWithTag("13800000031").performClick();
		chooser.done(null);
		returnResult(chooser, note, choose);
		ArrayList<View> submit = new ArrayList<>();
		input.findViewsWithText(submit, "Submit", View.FIND_VIEWS_WITH_TEXT);
		submit.get(0).performClick();
		assertTrue(StandIn.idleUntil(() -> note.isFinishing()));
		Map<String, String> sent = server.noteByTitle("3");
		System.out.println("H7 flow " + sent + " toast " + ShadowToast.getTextOfLatestToast());
	}
}
