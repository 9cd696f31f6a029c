/*
 * Drives the note screen as a share target. A note is first created and sent to a second user. An
 * ACTION_SEND intent carrying a file is then resolved through the package manager to
 * CreateNoteActivity, which asks for a target note through NewsList4TuwenActivity; picking that
 * note posts the file to the server as a comment. Two more cases check that the same activity
 * finishes straight from onCreate with a toast when ten files, or one file just over 6 MB, arrive.
 * Setup logs in, syncs and marks external storage as mounted so the tests can write their files
 * there.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static com.daltavex.sns.activity.CreateNoteTest.field;
import static com.daltavex.sns.activity.CreateNoteTest.openWithTemplate;
import static com.daltavex.sns.activity.CreateNoteTest.pickReceiver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Files shared in from another app are posted to a note as a comment. */
@RunWith(RobolectricTestRunner.class)
public class ShareInTest {

	/**
	 * Server stub created in setup; the first test reads notes and comments back from it.
	 */
	private SnsServer server;

	@Before
	public void accounts() throws Exception {
		server = StandIn.server();
		server.addUser("13800000071", "secret1", "Gao Yan");
		server.addUser("13800000072", "secret2", "Tang Bo");
		server.addOrg("13800000071", "Gao Trading", "1");
		StandIn.login("13800000071", "secret1");
		StandIn.syncService();
		// Must run before any test writes its files under getExternalStorageDirectory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void sharedFileIsPostedToThePickedNote() throws Exception {
		CreateNoteActivity note = openWithTemplate("工作事情");
		((android.widget.EditText) field(note, "内容")).setText("Container prices");
		pickReceiver(note, "13800000072", "Tang Bo");
		note.findViewById(R.id.send_btn).performClick();
		// The note has to exist on the server before sharing, because the pick list later finds it
		// by its content text.
		assertTrue(StandIn.idleUntil(() -> server.noteByTitle("Container prices") != null));

		File prices = new File(Environment.getExternalStorageDirectory(), "prices.csv");
		try (FileOutputStream out = new FileOutputStream(prices)) {
			out.write("size,price\n20ft,1200\n".getBytes("UTF-8"));
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(prices));
		// Another app's share reaches the app through the system's choice of activities.
		List<ResolveInfo> apps = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
		// Exactly one activity must accept the intent, and it must be CreateNoteActivity, so the
		// manifest filter is checked instead of the activity being started by name.
		assertEquals(1, apps.size());
		assertEquals(CreateNoteActivity.class.getName(), apps.get(0).activityInfo.name);
		send.setClassName(apps.get(0).activityInfo.packageName, apps.get(0).activityInfo.name);
		CreateNoteActivity share = StandIn.start(CreateNoteActivity.class, send);
		// A share does not open a note directly; it starts the note picker for a result.
		Intent pick = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(NewsList4TuwenActivity.class.getName(), pick.getComponent().getClassName());
		NewsList4TuwenActivity things = StandIn.start(NewsList4TuwenActivity.class, pick);
		ArrayList<View> rows = new ArrayList<>();
		assertTrue(StandIn.idleUntil(() -> {
			things.getWindow().getDecorView().findViewsWithText(rows, "Container prices", View.FIND_VIEWS_WITH_TEXT);
			return !rows.isEmpty();
		}));
		View row = rows.get(0);
		// findViewsWithText returns the text view itself, so climb the parents until reaching the
		// row that handles clicks.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Posted: "back to the other app" closes the sharing screens.
		assertTrue(StandIn.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.modify_form_type) != null));
		ShadowDialog.getLatestDialog().findViewById(R.id.modify_form_type).performClick();
		StandIn.returnResult(things, share, pick);
		assertTrue(share.isFinishing());
		String rootid = server.noteByTitle("Container prices").get("msgIdentity");
		// The comment's author is the logged-in sharer, and its body is empty text before the file
		// part naming prices.csv.
		assertEquals("[13800000071:  [file prices.csv]]", server.comments(rootid).toString());
	}

	@Test
	public void moreThanNineFilesAreRefused() throws Exception {
		// Ten files, one over the limit of nine; file i holds the single byte i.
		ArrayList<Uri> ten = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			File f = new File(Environment.getExternalStorageDirectory(), "scan" + i + ".txt");
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(i);
			}
			ten.add(Uri.fromFile(f));
		}
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ten);
		assertEquals(CreateNoteActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0).activityInfo.name);
		// A screen that finishes in onCreate is not resumed.
		CreateNoteActivity share = Robolectric.buildActivity(CreateNoteActivity.class, send).create().get();
		assertTrue(share.isFinishing());
		assertEquals("No more than 9 pictures can be chosen", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileOfMoreThanSixMegabytesIsRefused() throws Exception {
		File film = new File(Environment.getExternalStorageDirectory(), "film.mp4");
		try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(film, "rw")) {
			// 6 × 1024 × 1024 + 1 = 6,291,457 bytes, one byte over the limit; setLength sizes the
			// file without writing any data.
			out.setLength(6 * 1024 * 1024 + 1);
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(film));
		// A screen that finishes in onCreate is not resumed.
		CreateNoteActivity share = Robolectric.buildActivity(CreateNoteActivity.class, send).create().get();
		assertTrue(share.isFinishing());
		assertEquals("The file is larger than 6 MB", ShadowToast.getTextOfLatestToast());
	}
}
