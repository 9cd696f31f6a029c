/*
 * Robolectric tests of password recovery against SnsServer. codeSent walks from the login screen
 * to GetPwdActivity1, taps send and waits until the server has recorded a code. Each test then
 * either submits the right code with a new password, submits a wrong code, or asks for a code for
 * an account the server does not know. The login helper clears QyesApp.curAccount and the shown
 * toasts first, so each attempt is judged on its own outcome.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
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

/** Forgot password: a code to the phone sets a new password, which then logs in. */
@RunWith(RobolectricTestRunner.class)
public class GetPwdTest {

	/** The forgot-password screen opened from the login screen, a code sent to the account. */
	private GetPwdActivity1 codeSent(String phone) throws Exception {
		SnsServer server = StandIn.server();
		LoginActivity login = StandIn.start(LoginActivity.class);
		((EditText) login.findViewById(R.id.account)).setText(phone);
		login.findViewById(R.id.forget_pwd).performClick();
		Intent help = shadowOf(login).getNextStartedActivity();
		// The forgot-password link must start GetPwdActivity1, and the test starts that screen
		// with the same intent so the typed account is passed on.
		assertEquals(GetPwdActivity1.class.getName(), help.getComponent().getClassName());
		GetPwdActivity1 step1 = StandIn.start(GetPwdActivity1.class, help);
		step1.findViewById(R.id.send).performClick();
		// Waits for two things at once: the code on the server, and the send button disabled after
		// sending.
		assertTrue(StandIn.idleUntil(() -> server.lastCode(phone) != null && !step1.findViewById(R.id.send).isEnabled()));
		return step1;
	}

	/** Logs in through the login screen; the text of the toast when it fails, null when it works. */
	private String login(String account, String password) throws Exception {
		// Cleared so that only this attempt can set the current account, which the caller reads
		// afterwards.
		QyesApp.curAccount = null;
		// Cleared so that a toast from an earlier attempt is not read as this attempt's result.
		ShadowToast.reset();
		LoginActivity login = StandIn.start(LoginActivity.class);
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		StandIn.idleUntil(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		// Success finishes the login screen and returns null. Any other outcome returns the last
		// toast, and null only if none appeared while idling.
		return login.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void newPasswordLogsInOldOneNoLonger() throws Exception {
		StandIn.server().addUser("13900000201", "oldpass1", "Wang Fang");
		GetPwdActivity1 step1 = codeSent("13900000201");
		((EditText) step1.findViewById(R.id.valid_code)).setText(StandIn.server().lastCode("13900000201"));
		((EditText) step1.findViewById(R.id.pwd)).setText("newpass2");
		step1.findViewById(R.id.submit_btn).performClick();
		// The flow goes straight from step 1 to GetPwdActivity4.
		Intent done = StandIn.settle(step1);
		assertEquals(GetPwdActivity4.class.getName(), done.getComponent().getClassName());

		GetPwdActivity4 step4 = StandIn.start(GetPwdActivity4.class, done);
		step4.findViewById(R.id.to_login).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(step4).getResultCode());
		// Step 4 returns RESULT_OK and hands the new password back under the "pwd" extra.
		assertEquals("newpass2", shadowOf(step4).getResultIntent().getStringExtra("pwd"));

		// The old password is now refused with the usual wrong-password text, while the new one
		// logs in.
		assertEquals(step1.getString(R.string.pwd_wrong), login("13900000201", "oldpass1"));
		assertNull(login("13900000201", "newpass2"));
		assertEquals("13900000201", QyesApp.curAccount);
	}

	@Test
	public void wrongCodeIsRefused() throws Exception {
		StandIn.server().addUser("13900000202", "oldpass1", "Zhao Lei");
		GetPwdActivity1 step1 = codeSent("13900000202");
		String code = StandIn.server().lastCode("13900000202");
		((EditText) step1.findViewById(R.id.valid_code)).setText(code.equals("000000") ? "111111" : "000000");
		((EditText) step1.findViewById(R.id.pwd)).setText("newpass2");
		step1.findViewById(R.id.submit_btn).performClick();
		assertTrue(StandIn.idleUntil(() -> step1.getString(R.string.settting_result_62).equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(step1).getNextStartedActivity());
	}

	@Test
	public void unknownAccountGetsNoCode() throws Exception {
		StandIn.server();
		// Starts the screen directly, with the account passed in the "account" extra, skipping the
		// login screen.
		GetPwdActivity1 step1 = StandIn.start(GetPwdActivity1.class, new Intent().putExtra("account", "13900000299"));
		step1.findViewById(R.id.send).performClick();
		assertTrue(StandIn.idleUntil(() -> step1.getString(R.string.settting_result_61).equals(ShadowToast.getTextOfLatestToast())));
		assertNull(StandIn.server().lastCode("13900000299"));
		// After the refusal the send button is enabled again, so the user can retry.
		assertTrue(step1.findViewById(R.id.send).isEnabled());
	}
}
