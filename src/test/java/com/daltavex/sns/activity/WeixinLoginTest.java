/*
 * Checks WeChat sign-in across two taps of the WeChat button. A WeChat user is set on WXAPIFactory
 * with no account bound yet. The login screen then shows a prompt dialog whose message opens
 * ToBindActivity, where a phone number is confirmed by code and the app reaches MainActivity. A
 * second tap on a fresh login screen goes straight to MainActivity with the same account. The user
 * set on the factory is static, so it is cleared after each test.
 */
package com.daltavex.sns.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat sign-in; a WeChat user not yet bound binds an account, then signs in directly. */
@RunWith(RobolectricTestRunner.class)
public class WeixinLoginTest {

	@After
	public void signOut() {
		// Clears the WeChat user set by the test so it does not carry into other tests.
		WXAPIFactory.setSignedInUser(null, null, null);
	}

	/** Taps the WeChat button on a fresh login screen. */
	private LoginActivity tapWeixin() {
		QyesApp.curAccount = null;
		LoginActivity login = StandIn.start(LoginActivity.class);
		login.findViewById(R.id.iv_wx_login).performClick();
		return login;
	}

	@Test
	public void unboundUserBindsThenSignsIn() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13900000401", "secret1", "Zhou Bo");
		WXAPIFactory.setSignedInUser("wx-openid-401", "wx-union-401", "Zhou Bo");

		LoginActivity login = tapWeixin();
		// Waits until the latest dialog exists and already contains its msg view, since it does
		// not appear synchronously with the click.
		assertTrue(StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.msg) != null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView prompt = (TextView) dialog.findViewById(R.id.msg);
		assertEquals(login.getString(R.string.weixin_tobindinfo), prompt.getText().toString());
		// Tapping the prompt text itself starts the binding screen.
		prompt.performClick();
		Intent toBind = shadowOf(login).getNextStartedActivity();
		assertEquals(ToBindActivity.class.getName(), toBind.getComponent().getClassName());

		ToBindActivity bind = StandIn.start(ToBindActivity.class, toBind);
		((EditText) bind.findViewById(R.id.account)).setText("13900000401");
		bind.findViewById(R.id.send).performClick();
		assertTrue(StandIn.idleUntil(() -> server.lastCode("13900000401") != null));
		((EditText) bind.findViewById(R.id.valid_code)).setText(server.lastCode("13900000401"));
		bind.findViewById(R.id.submit_btn).performClick();
		Intent main = StandIn.settle(bind);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("13900000401", QyesApp.curAccount);

		// No binding step this time: the now-bound WeChat user leads directly to MainActivity.
		Intent again = StandIn.settle(tapWeixin());
		assertNotNull(again);
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("13900000401", QyesApp.curAccount);
	}
}
