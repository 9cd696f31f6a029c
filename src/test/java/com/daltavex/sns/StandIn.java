package com.daltavex.sns;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.SnsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests: one server stand-in for the whole run, on the address that the
 * system property sns.server gives (the build reserves a free port of 127.0.0.1 for it), and the
 * starting of activities with the running task the app asks the system for.
 */
public final class StandIn {

	private static SnsServer server;

	public static synchronized SnsServer server() throws IOException {
		if (server == null) {
			server = new SnsServer(new URL(System.getProperty("sns.server")).getPort());
			server.start();
		}
		return server;
	}

	/** Starts the stand-in unless a server already answers at sns.server. */
	public static void serverUnlessRunning() throws IOException {
		URL url = new URL(System.getProperty("sns.server"));
		try (Socket socket = new Socket(url.getHost(), url.getPort())) {
			return;
		} catch (IOException e) {
			server();
		}
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		return activity;
	}

	public static <T extends Activity> T start(Class<T> type) {
		return start(type, null);
	}

	/**
	 * Logs in through the login screen as the given account (which the server must hold) and
	 * stops before the main screen opens.
	 */
	public static void login(String loginId, String password) throws InterruptedException {
		com.daltavex.sns.activity.LoginActivity login = start(com.daltavex.sns.activity.LoginActivity.class);
		((android.widget.EditText) login.findViewById(R.id.account)).setText(loginId);
		((android.widget.EditText) login.findViewById(R.id.password)).setText(password);
		// With an account still signed in the screen may go on to the tabs by itself; only the login's own result counts.
		shadowOf(login).clearNextStartedActivities();
		login.findViewById(R.id.btn_login).performClick();
		if (settle(login) == null || !loginId.equals(com.daltavex.sns.QyesApp.curAccount)) {
			throw new IllegalStateException("login as " + loginId + " failed");
		}
	}

	/** Logs out through the settings' Exit, as a user does, and checks that the login screen follows. */
	public static void logout() {
		com.daltavex.sns.activity.ConfigActivity settings = start(com.daltavex.sns.activity.ConfigActivity.class);
		settings.findViewById(R.id.btnExit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		org.junit.Assert.assertEquals(com.daltavex.sns.activity.LoginActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	/** Runs the main looper until the condition holds, for at most ten seconds; tells whether it held. */
	public static boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Hands the result that the started screen "from" set back to "to", which started it with this intent, as the system does. */
	public static void returnResult(Activity from, Activity to, Intent started) {
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static boolean syncStarted;

	/**
	 * Creates the note sync service that login starts (Robolectric leaves started services
	 * uncreated). Its worker thread lives on and serves the later tests too, so it is made once.
	 */
	public static synchronized void syncService() {
		if (!syncStarted) {
			Robolectric.buildService(com.daltavex.sns.service.SyncNoteService.class).create();
			syncStarted = true;
		}
	}

	/** Runs the main looper until the screen starts another activity, for at most ten seconds. */
	public static Intent settle(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}
}
