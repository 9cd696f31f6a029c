/*
 * Drives the welcome screen under Robolectric against the server from StandIn and checks the three
 * outcomes of its version check. With no newer version it goes straight to the login screen; an
 * optional update shows a dialog that can be declined; a mandatory one downloads with a progress
 * dialog. Both update tests set a newest version before the screen starts and reset it in finally.
 * Inside each test the steps follow the screen's flow: wait for the dialog, click a button, then
 * idle the main looper so the click's effects run.
 */
package com.daltavex.sns;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.activity.WelcomeActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen checks the version with the stand-in, then shows the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void currentVersionGoesToLogin() throws Exception {
		// No newest version is set here, so the check finds nothing newer.
		StandIn.server();
		WelcomeActivity welcome = StandIn.start(WelcomeActivity.class);
		Intent next = StandIn.settle(welcome);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		LoginActivity login = StandIn.start(LoginActivity.class, next);
		assertTrue(login.findViewById(R.id.account).isShown());
		assertTrue(login.findViewById(R.id.password).isShown());
	}

	@Test
	public void newerVersionShowsUpdateDialog() throws Exception {
		StandIn.server().setNewestVersion(2, new File("pom.xml"), "Notes load faster", "false");
		try {
			WelcomeActivity welcome = StandIn.start(WelcomeActivity.class);
			AlertDialog dialog = null;
			// Polls at most 200 times at 50 ms, about 10 seconds in all. The sleep gives work off
			// the main thread time to finish, and idling the main looper runs what it posts, such
			// as the dialog.
			for (int i = 0; i < 200 && dialog == null; i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
				dialog = ShadowAlertDialog.getLatestAlertDialog();
			}
			assertNotNull(dialog);
			String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
			// The message is the file name and the release note joined by a newline.
			assertEquals("pom.xml\nNotes load faster", message);
			// Declined, the optional update lets the start go on to the login screen.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// Runs even when an assertion fails, putting the version back to 0 with no file, which
			// is what currentVersionGoesToLogin expects when it sets nothing.
			StandIn.server().setNewestVersion(0, null, "", "false");
		}
	}

	@Test
	public void mandatoryUpdateDownloadsWithProgress() throws Exception {
		StandIn.server().setNewestVersion(2, new File("pom.xml"), "Must have", "true");
		try {
			WelcomeActivity welcome = StandIn.start(WelcomeActivity.class);
			// idleUntil waits in the same way as the explicit loop above, but in one call.
			assertTrue(StandIn.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			// The progress bar shows, and the download's end closes it at 100.
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			// The dialog object is kept after the download ends, so its progress can still be read
			// once it is no longer showing.
			assertTrue(StandIn.idleUntil(() -> !progress.isShowing()));
			assertEquals(100, progress.getProgress());
			// The file is not the app's own signed package: it is removed and no installer opens.
			assertFalse(new File(Environment.getExternalStorageDirectory(), "pom.xml").exists());
			assertNull(shadowOf(welcome).getNextStartedActivity());
		} finally {
			StandIn.server().setNewestVersion(0, null, "", "false");
		}
	}
}
