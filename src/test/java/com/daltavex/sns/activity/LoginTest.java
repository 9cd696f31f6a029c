/*
 * Robolectric tests of password login against SnsServer, which gets one account before each test.
 * type() starts a fresh LoginActivity, fills both fields and taps login without waiting, so each
 * test chooses what to wait for: the intent for the next screen, a toast, or nothing at all for
 * checks done before any call. The tests check what a successful login leaves behind, how a second
 * account on the same device starts with its own main-company fields, how failures and empty
 * fields are reported, and that a saved login skips the screen.
 */
package com.daltavex.sns.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.service.DynamicResourceManager;
import com.daltavex.sns.service.SyncNoteService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Password login against the stand-in; the next start logs in by itself. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void account() throws Exception {
		StandIn.server().addUser("13800000001", "secret1", "Li Lei");
	}

	/**
	 * Returns as soon as the tap is made, and the request may still be running.
	 */
	private static LoginActivity type(String account, String password) {
		LoginActivity login = StandIn.start(LoginActivity.class);
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	@Test
	public void passwordLoginOpensMain() throws Exception {
		LoginActivity login = type("13800000001", "secret1");
		// Once the work has settled, the screen that login started must be MainActivity.
		Intent next = StandIn.settle(login);
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("13800000001", QyesApp.curAccount);
		// The "shangtan_cn" preferences hold the token and the password given at login, which the
		// next start uses to log in by itself.
		SharedPreferences prefs = login.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		assertEquals(QyesApp.token, prefs.getString("token", null));
		assertEquals("secret1", prefs.getString("password", null));
		// Login also pulls the form types onto the device, so the store is not empty afterwards.
		assertFalse(new FormService(login).getAllForm().isEmpty());
		// The server URL comes from the "sns.server" system property, so the app talks to the
		// test's server.
		assertTrue(DynamicResourceManager.getApplicationServerURL().startsWith(System.getProperty("sns.server")));
		List<String> services = new ArrayList<>();
		// Drains every service that login started. A sync service among them is enough, so they
		// are not matched in order.
		for (Intent i; (i = shadowOf(login).getNextStartedService()) != null;) {
			services.add(i.getComponent().getClassName());
		}
		assertTrue(services.contains(SyncNoteService.class.getName()));
		StandIn.start(MainActivity.class, next);
	}

	@Test
	public void nextAccountOnTheDeviceHasItsOwnMainCompany() throws Exception {
		// A second account with an organisation set as its main company, in the role "doctor".
		StandIn.server().addUser("13800000011", "secret1", "Dr Han");
		String hospital = StandIn.server().addOrg("13800000011", "Han Hospital", "1");
		StandIn.server().setMainCompany("13800000011", hospital, "doctor");
		StandIn.login("13800000011", "secret1");
		assertEquals(hospital, QyesApp.mainCompany);
		StandIn.logout();
		StandIn.login("13800000001", "secret1");
		// After logout, the first account sees empty main-company fields rather than those of the
		// account before it.
		assertEquals("", QyesApp.mainCompany);
		assertEquals("", QyesApp.mainCompanyRole);
		// After the first account's logout, the next account's note editor opens with its template list.
		CreateNoteActivity editor = StandIn.start(CreateNoteActivity.class);
		// The editor builds its template popup when its window gains focus, and the null check
		// depends on that call.
		editor.onWindowFocusChanged(true);
		assertNotNull(editor.selectPopupWindow);
	}

	@Test
	public void wrongPasswordShowsTheServersReason() throws Exception {
		LoginActivity login = type("13800000001", "secret2");
		// The wrong password is answered by the server, so the test waits for the toast.
		assertTrue(StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(login.getString(R.string.pwd_wrong), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyFieldsAreRefusedBeforeAnyCall() throws Exception {
		// Empty fields are refused before any request, so each toast can be read without idling.
		LoginActivity login = type("", "secret1");
		assertEquals(login.getString(R.string.account_not_null), ShadowToast.getTextOfLatestToast());
		// A password of a single space is refused as empty.
		login = type("13800000001", " ");
		assertEquals(login.getString(R.string.pwd_not_null), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void savedLoginGoesStraightToMain() throws Exception {
		// StandIn.login leaves a saved login, so a new login screen forwards to MainActivity and
		// finishes itself.
		StandIn.login("13800000001", "secret1");
		LoginActivity again = StandIn.start(LoginActivity.class);
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
