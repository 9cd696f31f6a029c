/*
 * Exercises login with a code sent to the phone. The helper registers a user, opens the login
 * screen with no current account, and follows the code-login button to VerificationLoginActivity.
 * There it asks for a code and waits until the server holds one and the send button is disabled.
 * One test types that code and expects MainActivity with the account set and the code gone; the
 * other types a different code and expects the failure toast, no account and no next screen.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.widget.EditText;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in with a code sent to the phone instead of the password. */
@RunWith(RobolectricTestRunner.class)
public class VerificationLoginTest {

	/** The code-login screen opened from the login screen, a code sent to the account. */
	private VerificationLoginActivity codeSent(String phone) throws Exception {
		SnsServer server = StandIn.server();
		server.addUser(phone, "secret1", "Sun Li");
		// Cleared here so that a successful login can be seen by curAccount being set, and a
		// failed one by it staying null.
		QyesApp.curAccount = null;
		LoginActivity login = StandIn.start(LoginActivity.class);
		((EditText) login.findViewById(R.id.account)).setText(phone);
		login.findViewById(R.id.ver_login).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(VerificationLoginActivity.class.getName(), next.getComponent().getClassName());
		VerificationLoginActivity screen = StandIn.start(VerificationLoginActivity.class, next);
		screen.findViewById(R.id.send_ver).performClick();
		assertTrue(StandIn.idleUntil(() -> server.lastCode(phone) != null && !screen.findViewById(R.id.send_ver).isEnabled()));
		return screen;
	}

	@Test
	public void codeLogsIn() throws Exception {
		VerificationLoginActivity screen = codeSent("13900000301");
		((EditText) screen.findViewById(R.id.ver_password)).setText(StandIn.server().lastCode("13900000301"));
		screen.findViewById(R.id.ver_login_btn).performClick();
		Intent main = StandIn.settle(screen);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("13900000301", QyesApp.curAccount);
		// lastCode is null after the login, so the server has dropped the code once it was used.
		assertNull(StandIn.server().lastCode("13900000301"));
	}

	@Test
	public void wrongCodeFails() throws Exception {
		VerificationLoginActivity screen = codeSent("13900000302");
		String code = StandIn.server().lastCode("13900000302");
		((EditText) screen.findViewById(R.id.ver_password)).setText(code.equals("000000") ? "111111" : "000000");
		screen.findViewById(R.id.ver_login_btn).performClick();
		assertTrue(StandIn.idleUntil(() -> screen.getString(R.string.login_failure).equals(ShadowToast.getTextOfLatestToast())));
		assertNull(QyesApp.curAccount);
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
