/*
 * Robolectric tests of the two ways an account leaves. One is the exit button on the settings
 * screen, confirmed in a dialog. The other is forced: a login of the same account from another
 * device takes the token, the notes tab's next call fails, and the application starts
 * LogoutDialogActivity. Both paths must end on LoginActivity with the account, the token and the
 * saved password cleared, which assertLoggedOut checks.
 */
package com.daltavex.sns.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.util.CryptUtils;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logout from the settings tab, and the forced logout when the account logs in elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Before
	public void login() throws Exception {
		StandIn.server().addUser("13800000003", "secret3", "Wang Wu");
		StandIn.login("13800000003", "secret3");
	}

	@Test
	public void logoutFromSettings() throws Exception {
		ConfigActivity config = StandIn.start(ConfigActivity.class);
		config.findViewById(R.id.btnExit).performClick();
		// Confirms the exit dialog, then runs the main looper so the logout work and the start of
		// the next screen happen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertLoggedOut(shadowOf(config).getNextStartedActivity());
	}

	@Test
	public void loginElsewhereForcesLogout() throws Exception {
		// The same account logs in on another device, which takes the token.
		String other = System.getProperty("sns.server") + "/daltavex/rs/b?_s=account&_m=login&user=13800000003&pwd="
				+ CryptUtils.encryptToMD5("secret3") + "&token_mode=true&device=Tablet";
		// Reads the whole response, so the login is finished on the server before the notes tab
		// makes its call.
		try (InputStream in = new URL(other).openStream()) {
			in.readAllBytes();
		}
		// The notes tab's first call with the old token is answered 518.
		StandIn.start(NewsActivity.class);
		// A one-element array, because the lambda can only assign to a holder that is effectively
		// final. The intent is started on the application, not on an activity.
		Intent[] dialog = new Intent[1];
		assertTrue(StandIn.idleUntil(() -> (dialog[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
		assertEquals(LogoutDialogActivity.class.getName(), dialog[0].getComponent().getClassName());

		LogoutDialogActivity logout = StandIn.start(LogoutDialogActivity.class, dialog[0]);
		// The tip names the other device and the hour and minute of its login.
		long loginTime = new JSONObject(dialog[0].getStringExtra("msg").split("\\|")[1]).getLong("lastmodifytime");
		String when = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(loginTime));
		assertTrue(((TextView) logout.findViewById(R.id.tip)).getText().toString().contains(when + " (Tablet)"));
		logout.findViewById(R.id.ok).performClick();
		assertLoggedOut(shadowOf(logout).getNextStartedActivity());
	}

	/**
	 * Every logout path must open the login screen with the static account and token cleared and
	 * the saved password removed.
	 */
	private static void assertLoggedOut(Intent next) {
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertNull(QyesApp.curAccount);
		assertNull(QyesApp.token);
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getString("password", null));
	}
}
