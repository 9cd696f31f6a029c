/*
 * Tests editing a sent note. Setup uses CreateNoteTest's helpers to send a note from the "Review"
 * template with one receiver and a text file attached, then waits until the server has it and the
 * local copy has status "normal"; rootid keeps its msgIdentity. edit() opens the note's detail and
 * follows its modify button into the editor. The tests check that the editor opens filled and
 * sends the change under the same identity. They also check that it still opens after the form's
 * template and definition are deleted locally, and that a change made on the server meanwhile
 * leads to the conflict screen.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.SnsServer;

import static com.daltavex.sns.activity.CreateNoteTest.field;
import static com.daltavex.sns.activity.CreateNoteTest.openWithTemplate;
import static com.daltavex.sns.activity.CreateNoteTest.pickReceiver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing a sent note. */
@RunWith(RobolectricTestRunner.class)
public class EditNoteTest {

	/**
	 * Set in the setup of each test and used by edit() and the checks.
	 */
	private SnsServer server;
	/**
	 * The msgIdentity the server gave the sent note; edits must keep it.
	 */
	private String rootid;
	private NewsService news;

	@Before
	public void sentNote() throws Exception {
		server = StandIn.server();
		server.addUser("13800000041", "secret1", "Zhou Min");
		server.addUser("13800000042", "secret2", "Wu Tao");
		// A text field with no "type", as the web admin makes them.
		server.addFormType(server.qyescodeOf("13800000041"), "{\"name\":\"Review\",\"components\":["
				+ "{\"id\":\"topic\",\"display\":\"Topic\",\"component\":\"EditText\",\"notnull\":\"yes\"}]}");
		// The receiver must be a member of the sender's organisation.
		server.addMember(server.addOrg("13800000041", "Zhou Studio", "1"), "13800000042", false);
		StandIn.login("13800000041", "secret1");
		StandIn.syncService();

		CreateNoteActivity note = openWithTemplate("Review");
		((EditText) field(note, "Topic")).setText("Quarterly review");
		pickReceiver(note, "13800000042", "Wu Tao");
		// A file from the device's storage, picked in the file screen.
		File agenda = new File(Environment.getExternalStorageDirectory(), "agenda.txt");
		try (FileOutputStream out = new FileOutputStream(agenda)) {
			out.write("1. figures\n2. plans\n".getBytes("UTF-8"));
		}
		note.findViewById(R.id.attachBtn).performClick();
		Intent pick = shadowOf(note).getNextStartedActivityForResult().intent;
		FileActivity files = StandIn.start(FileActivity.class, pick);
		ListView list = (ListView) files.findViewById(R.id.fileListView);
		// Items are file names; each item named agenda.txt is clicked, which picks it for the
		// note.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("agenda.txt".equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
		StandIn.returnResult(files, note, pick);
		note.findViewById(R.id.send_btn).performClick();
		assertTrue(StandIn.idleUntil(() -> server.noteByTitle("Quarterly review") != null));
		rootid = server.noteByTitle("Quarterly review").get("msgIdentity");
		news = new NewsService(note);
		// The tests start only once the local row exists and has status "normal".
		assertTrue(StandIn.idleUntil(() -> news.getNewsByRootMsgIdentity(rootid) != null
				&& "normal".equals(news.getNewsByRootMsgIdentity(rootid).get("status"))));
	}

	/** Opens the note's detail and from there its editor. */
	private CreateNoteActivity edit() throws Exception {
		// The detail is opened by the local row's id, looked up through rootid.
		NewsDetailActivity detail = StandIn.start(NewsDetailActivity.class,
				new Intent().putExtra("newsid", news.getNewsByRootMsgIdentity(rootid).get("id")));
		StandIn.settle(detail);
		// Modify starts the editor for a result; its intent is used to open the editor.
		detail.findViewById(R.id.modify).performClick();
		CreateNoteActivity editor = StandIn.start(CreateNoteActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent);
		// The wait's result is not asserted; if no rows appear, the field lookups in the tests
		// fail instead.
		StandIn.idleUntil(() -> ((LinearLayout) editor.findViewById(R.id.inputLayout)).getChildCount() > 0);
		return editor;
	}

	@Test
	public void editorOpensFilledAndSendsTheChange() throws Exception {
		CreateNoteActivity editor = edit();
		// The editor must show the saved title and exactly one attachment entry for the file.
		assertEquals("Quarterly review", ((EditText) field(editor, "Topic")).getText().toString());
		ArrayList<View> agenda = new ArrayList<>();
		editor.getWindow().getDecorView().findViewsWithText(agenda, "agenda.txt", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, agenda.size());
		((EditText) field(editor, "Topic")).setText("Quarterly review, moved to May");
		editor.findViewById(R.id.send_btn).performClick();
		assertTrue(StandIn.idleUntil(() -> server.noteByTitle("Quarterly review, moved to May") != null));
		Map<String, String> edited = server.noteByTitle("Quarterly review, moved to May");
		// The edit keeps the note's identity, its receiver and its one file.
		assertEquals(rootid, edited.get("msgIdentity"));
		assertEquals("13800000042", edited.get("receivers"));
		assertEquals("1", edited.get("files"));
	}

	@Test
	public void noteOfAnEarlierSessionOpensOnceItsFormIsFetched() throws Exception {
		// Neither the note's form type nor its fields are on the device (as on a new device).
		String fid = new MsgService(RuntimeEnvironment.getApplication()).getMsgByRootMsgIdentity(rootid).get("fid");
		FormService forms = new FormService(RuntimeEnvironment.getApplication());
		// Each delete must remove exactly one row, so both the field definitions and the type are
		// gone before the editor opens.
		assertEquals(1, forms.deleteFormDefineByIdAndQyescode(fid, server.qyescodeOf("13800000041")));
		assertEquals(1, forms.deleteFormTypeByIdAndQyescode(fid, server.qyescodeOf("13800000041")));
		CreateNoteActivity editor = edit();
		assertEquals("Review", editor.formName);
		assertEquals("Quarterly review", ((EditText) field(editor, "Topic")).getText().toString());
		ArrayList<View> shown = new ArrayList<>();
		editor.getWindow().getDecorView().findViewsWithText(shown, "Topic", View.FIND_VIEWS_WITH_TEXT);
		editor.getWindow().getDecorView().findViewsWithText(shown, "agenda.txt", View.FIND_VIEWS_WITH_TEXT);
		// One view for the field label and one for the attachment, showing the form was rebuilt
		// from the fetched definition.
		assertEquals(2, shown.size());
		// The fetched definition is stored on the device again.
		assertNotNull(forms.getFormDefine(fid, server.qyescodeOf("13800000041")));
		((EditText) field(editor, "Topic")).setText("Quarterly review, new device");
		editor.findViewById(R.id.send_btn).performClick();
		assertTrue(StandIn.idleUntil(() -> server.noteByTitle("Quarterly review, new device") != null));
	}

	@Test
	public void changeMadeElsewhereMeanwhileIsAConflict() throws Exception {
		CreateNoteActivity editor = edit();
		// The server's copy changes after the editor opened it and before the send.
		server.changeNoteElsewhere(rootid, "Quarterly review (web)");
		((EditText) field(editor, "Topic")).setText("Quarterly review, mine");
		editor.findViewById(R.id.send_btn).performClick();
		Intent conflict = null;
		// Polls for up to 200 rounds of 50 ms, about ten seconds, reading the application's queue
		// of started screens and dropping any that are not the conflict screen.
		for (int i = 0; i < 200 && conflict == null; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(ModifyFormConflictActivity.class.getName())) {
				conflict = next;
			}
			Thread.sleep(50);
		}
		ModifyFormConflictActivity tip = StandIn.start(ModifyFormConflictActivity.class, conflict);
		// The tip names the note's template in double quotes.
		assertTrue(((TextView) tip.findViewById(R.id.tip)).getText().toString().contains("\"Review\""));
		// The server keeps the other change, and the note here is reloaded from it.
		assertNull(server.noteByTitle("Quarterly review, mine"));
		// The local message's summary is the server's title, so the local copy was replaced by the
		// other change.
		assertEquals("Quarterly review (web)", new MsgService(editor).getMsgByRootMsgIdentity(rootid).get("summary"));
	}
}
