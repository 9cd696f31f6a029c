/*
 * Tests that typing "show console" as the account and pressing login starts DevelopConsoleActivity
 * and sets QyesApp.devMode to "dev". They also check that the console lists each environment key,
 * marks the current one, and on a click switches EnvironmentManager and stores the choice under
 * "currentEnv" in the "shangtan_cn" preferences.
 */
package com.daltavex.sns.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.service.environment.EnvironmentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The console word typed as the account opens the developer console, which switches servers. */
@RunWith(RobolectricTestRunner.class)
public class DevelopConsoleTest {

	/**
	 * The environment and devMode live in a singleton and a static field that outlast the test, so
	 * they are reset after it even when it fails.
	 */
	@After
	public void backToLocal() {
		EnvironmentManager.getInstance().switchEnvironment(EnvironmentManager.LOCAL);
		QyesApp.devMode = "release";
	}

	@Test
	public void consoleWordOpensConsoleWhichSwitchesEnvironment() throws Exception {
		LoginActivity login = StandIn.start(LoginActivity.class);
		((EditText) login.findViewById(R.id.account)).setText("show console");
		// No password is typed; the account word alone is enough to open the console.
		login.findViewById(R.id.btn_login).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(DevelopConsoleActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("dev", QyesApp.devMode);

		DevelopConsoleActivity console = StandIn.start(DevelopConsoleActivity.class, next);
		ListView list = (ListView) console.findViewById(R.id.environmentList);
		// One list row per environment key, and the checked row is LOCAL's, since the test starts
		// from LOCAL.
		assertEquals(EnvironmentManager.getInstance().getEnvironmentKeys().size(), list.getCount());
		int local = EnvironmentManager.getInstance().getEnvironmentKeys().indexOf(EnvironmentManager.LOCAL);
		assertEquals(local, list.getCheckedItemPosition());

		int test = EnvironmentManager.getInstance().getEnvironmentKeys().indexOf(EnvironmentManager.STABLE_TEST);
		// Clicking the row must switch the environment at once and persist it.
		shadowOf(list).performItemClick(test);
		assertEquals(EnvironmentManager.STABLE_TEST, EnvironmentManager.getInstance().getCurrentEnvironmentKey());
		assertEquals(EnvironmentManager.STABLE_TEST,
				console.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getString("currentEnv", null));
	}
}
