/*
 * Feeds push payloads through the push manager and checks what the receiver does with each.
 * Replies are stored and notified according to the sound, vibration and master switches in shared
 * preferences. A friend request builds a titled notification. A multi-login message with the
 * current token opens a forced-logout dialog, while one with another token is ignored. Helpers log
 * a user in, wrap a payload under n_content, idle the main looper so posted work runs, and put
 * another app's screen on top.
 */
package com.daltavex.sns.receiver;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.activity.LogoutDialogActivity;
import com.daltavex.sns.db.NewsService;
import com.igexin.sdk.PushManager;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages through the Getui stand-in reach SnsReceiver. */
@RunWith(RobolectricTestRunner.class)
public class SnsReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void loginAs(String loginId) throws Exception {
		StandIn.server().addUser(loginId, "secret1", "Ma Li");
		StandIn.login(loginId, "secret1");
	}

	private void push(JSONObject content) throws Exception {
		// deliver reports whether the payload was accepted; the content is wrapped under n_content
		// and sent as a JSON string.
		assertTrue(PushManager.getInstance().deliver(app, new JSONObject().put("n_content", content).toString()));
		// Idling runs the work the receiver posted to the main thread before the test asserts.
		ShadowLooper.idleMainLooper();
	}

	/** The app is in the background: another app's screen is on top. */
	private void appInBackground() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.example.other", "com.example.other.Home");
		// Only the top activity is set, and it belongs to another package, so the app is not the
		// one in front.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private JSONObject reply(String rootid, String text) throws Exception {
		// One timestamp fills both time and ctime; reply is the sender's name, a colon and the
		// text, and cuser and ccpcode identify the sender.
		long now = System.currentTimeMillis();
		return new JSONObject().put("type", 1).put("rootid", rootid).put("reply", "Li Lei:" + text).put("cuser", "13800000009")
				.put("ccpcode", "cp1").put("smry", text).put("time", now).put("ctime", now);
	}

	/**
	 * Each reply shows one notification. With the default switches it plays sound; after sound is
	 * turned off and vibration on, the flags follow; with shangtanNoticeFlag set to no, the reply
	 * is still stored but nothing is shown.
	 */
	@Test
	public void replyShowsNotificationAsTheSwitchesSay() throws Exception {
		loginAs("13900000601");
		appInBackground();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);

		push(reply("root-601", "see you at nine"));
		assertNotNull(new NewsService(app).getNewsByRootMsgIdentity("root-601"));
		assertEquals(1, notifications.size());
		Notification shown = notifications.getAllNotifications().get(0);
		// The ticker starts with the name taken from before the colon in the reply field.
		assertEquals("Li Lei 发来消息", shown.tickerText.toString());
		assertTrue((shown.defaults & Notification.DEFAULT_SOUND) != 0);

		SharedPreferences prefs = app.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		prefs.edit().putString("soundNoticeFlag", "no").putString("shockNoticeFlag", "yes").commit();
		// cancelAll empties the shadow's list, so index 0 is the notification from the next push.
		manager.cancelAll();
		push(reply("root-601", "or ten"));
		shown = notifications.getAllNotifications().get(0);
		assertEquals(0, shown.defaults & Notification.DEFAULT_SOUND);
		assertTrue((shown.defaults & Notification.DEFAULT_VIBRATE) != 0);

		prefs.edit().putString("shangtanNoticeFlag", "no").commit();
		manager.cancelAll();
		push(reply("root-602", "silent"));
		assertNotNull(new NewsService(app).getNewsByRootMsgIdentity("root-602"));
		assertEquals(0, notifications.size());
	}

	@Test
	public void pushWithNoRunningTaskStillNotifies() throws Exception {
		loginAs("13900000605");
		// With an empty task list, the app is still not taken to be in front, and the reply is
		// notified.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		push(reply("root-605", "anyone there"));
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void friendRequestReadsAsASentence() throws Exception {
		loginAs("13900000604");
		appInBackground();
		// Type 3 carries its fields as a JSON string inside content, and createUserName becomes
		// the notification's title.
		push(new JSONObject().put("type", 3).put("content", new JSONObject().put("createUserName", "Li Lei").toString()));
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("New friend request", shown.tickerText.toString());
		assertEquals("Li Lei", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("wants to add you as a friend", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void multiloginOpensForcedLogout() throws Exception {
		loginAs("13900000602");
		// Type 10 with chtype multilogin, this user's uid and the live token in tn marks the
		// session as taken over on another device, which dev names.
		push(new JSONObject().put("type", 10).put("chtype", "multilogin").put("uid", "13900000602").put("tn", QyesApp.token)
				.put("time", String.valueOf(System.currentTimeMillis())).put("dev", "Pixel 9"));
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(LogoutDialogActivity.class.getName(), dialog.getComponent().getClassName());

		LogoutDialogActivity logout = StandIn.start(LogoutDialogActivity.class, dialog);
		assertTrue(((TextView) logout.findViewById(R.id.tip)).getText().toString().contains("Pixel 9"));
		logout.findViewById(R.id.ok).performClick();
		// Confirming the dialog opens the login screen, clears the account and the token, turns
		// push off, removes the saved password and sets logout_flag.
		assertEquals(LoginActivity.class.getName(), shadowOf(logout).getNextStartedActivity().getComponent().getClassName());
		assertNull(QyesApp.curAccount);
		assertNull(QyesApp.token);
		assertFalse(PushManager.getInstance().isPushTurnedOn(app));
		SharedPreferences prefs = app.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		assertNull(prefs.getString("password", null));
		assertTrue(prefs.getBoolean("logout_flag", false));
	}

	@Test
	public void multiloginOfAnOlderTokenIsIgnored() throws Exception {
		loginAs("13900000603");
		// A tn that differs from the current token starts no screen, and the account stays logged
		// in.
		push(new JSONObject().put("type", 10).put("chtype", "multilogin").put("uid", "13900000603").put("tn", "older-token")
				.put("time", String.valueOf(System.currentTimeMillis())).put("dev", "Pixel 9"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("13900000603", QyesApp.curAccount);
	}
}
