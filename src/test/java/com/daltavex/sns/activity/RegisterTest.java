/*
 * Drives registration end to end under Robolectric. The phone typed on the login screen reaches
 * step one, which asks the server for a code. That code, read back from the server, leads to the
 * password-and-name step and then to the success screen. The private helpers build on each other
 * (codeSent, then activated, then registered), so each test starts from the step it checks. Every
 * test registers its own phone number, and the checks read what registration leaves in QyesApp's
 * static fields and the shangtan_cn preferences.
 */
package com.daltavex.sns.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.register.RegisterSuccessActivity;

import org.junit.Test;
import stub.SnsServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration with a code sent to the phone, password and name, then the first login. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/** Step 1 opened from the login screen, which hands over the typed phone, up to a sent code. */
	private RegisterActivity1 codeSent(String phone) throws Exception {
		SnsServer server = StandIn.server();
		LoginActivity login = StandIn.start(LoginActivity.class);
		((EditText) login.findViewById(R.id.account)).setText(phone);
		login.findViewById(R.id.register).performClick();
		// The register tap only records an intent under Robolectric; the test checks its target
		// and starts step one by hand with StandIn.start.
		Intent register = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity1.class.getName(), register.getComponent().getClassName());
		RegisterActivity1 step1 = StandIn.start(RegisterActivity1.class, register);
		step1.findViewById(R.id.send).performClick();
		// Sending counts as done only when the server holds a code for this phone and the send
		// button has become disabled; the assertion fails if StandIn.idleUntil does not report the
		// condition as met.
		assertTrue(StandIn.idleUntil(() -> server.lastCode(phone) != null && !step1.findViewById(R.id.send).isEnabled()));
		return step1;
	}

	/** Steps 1 and 2: code sent and checked; the intent of the password screen. */
	private Intent activated(String phone) throws Exception {
		RegisterActivity1 step1 = codeSent(phone);
		((EditText) step1.findViewById(R.id.password)).setText(StandIn.server().lastCode(phone));
		step1.findViewById(R.id.next2).performClick();
		// StandIn.settle yields the intent step one starts once the code check has answered, and
		// that intent must name RegisterActivity3.
		Intent next = StandIn.settle(step1);
		assertEquals(RegisterActivity3.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Steps 1 to 3 for the phone; the success screen that follows. */
	private RegisterSuccessActivity registered(String phone) throws Exception {
		RegisterActivity3 step3 = StandIn.start(RegisterActivity3.class, activated(phone));
		((EditText) step3.findViewById(R.id.pwd)).setText("newpass1");
		((EditText) step3.findViewById(R.id.userName)).setText("Han Meimei");
		step3.findViewById(R.id.next).performClick();
		Intent success = StandIn.settle(step3);
		assertEquals(RegisterSuccessActivity.class.getName(), success.getComponent().getClassName());
		// A finished registration leaves the phone and the name in QyesApp's static fields and the
		// password under the key password in the shangtan_cn preferences.
		assertEquals(phone, QyesApp.curAccount);
		assertEquals("Han Meimei", QyesApp.employeeName);
		assertEquals("newpass1", step3.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getString("password", null));
		return StandIn.start(RegisterSuccessActivity.class, success);
	}

	@Test
	public void newUserRegistersAndReachesMain() throws Exception {
		// A phone with no invitation waiting for it.
		RegisterSuccessActivity done = registered("13900000101");
		// No invitation: no invite count; the doctor and patient rows belong to no screen of this flavour.
		assertFalse(done.findViewById(R.id.txtInviteCount).isShown());
		assertFalse(done.findViewById(R.id.doctor).isShown());
		// With nothing to accept, the bottom option reads as the skip string, and tapping it must
		// lead to MainActivity.
		assertEquals(done.getString(R.string.skip), ((TextView) done.findViewById(R.id.txtNoOpt)).getText().toString());
		done.findViewById(R.id.txtNoOpt).performClick();
		Intent main = StandIn.settle(done);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void invitedUserSeesTheInvitations() throws Exception {
		StandIn.server().addUser("13900000104", "secret4", "Li Lei");
		// An existing account creates an organisation and invites the phone before it registers,
		// so the invitation already waits when registration ends.
		StandIn.server().invite(StandIn.server().addOrg("13900000104", "Hill Farms", "1"), "13900000105");
		RegisterSuccessActivity done = registered("13900000105");
		TextView count = (TextView) done.findViewById(R.id.txtInviteCount);
		// The test waits until the count row is shown before reading its text.
		assertTrue(StandIn.idleUntil(count::isShown));
		assertEquals("您有1个邀请,", count.getText().toString());
		// The invitation waiting for the new user's phone is in the news that the invite bar opens.
		done.findViewById(R.id.txtInvOpt).performClick();
		BizcardNewsActivity news = StandIn.start(BizcardNewsActivity.class, shadowOf(done).getNextStartedActivity());
		LinearLayout rows = (LinearLayout) news.findViewById(R.id.newsListLayout);
		// Exactly one row stands for the single invitation, and its name field shows the inviting
		// organisation.
		assertTrue(StandIn.idleUntil(() -> rows.getChildCount() == 1));
		assertEquals("Hill Farms", ((TextView) rows.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
	}

	@Test
	public void wrongCodeIsRefused() throws Exception {
		RegisterActivity1 step1 = codeSent("13900000102");
		String code = StandIn.server().lastCode("13900000102");
		((EditText) step1.findViewById(R.id.password)).setText(code.equals("000000") ? "111111" : "000000");
		step1.findViewById(R.id.next2).performClick();
		assertTrue(StandIn.idleUntil(() -> step1.getString(R.string.wrong_register_code).equals(ShadowToast.getTextOfLatestToast())));
		// No next screen was started, so the user stays on step one.
		assertNull(shadowOf(step1).getNextStartedActivity());
	}

	@Test
	public void shortPasswordAndEmptyNameAreRefused() throws Exception {
		RegisterActivity3 step3 = StandIn.start(RegisterActivity3.class, activated("13900000103"));
		((EditText) step3.findViewById(R.id.pwd)).setText("abc12");
		((EditText) step3.findViewById(R.id.userName)).setText("Han Meimei");
		// A five-character password, abc12, draws the password hint toast.
		step3.findViewById(R.id.next).performClick();
		assertEquals(step3.getString(R.string.login_password_hint1), ShadowToast.getTextOfLatestToast());

		((EditText) step3.findViewById(R.id.pwd)).setText("abc123");
		((EditText) step3.findViewById(R.id.userName)).setText("");
		step3.findViewById(R.id.next).performClick();
		// With the six-character abc123 the latest toast is the name hint instead, and neither tap
		// started the success screen.
		assertEquals(step3.getString(R.string.create_username_hint), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(step3).getNextStartedActivity());
	}
}
