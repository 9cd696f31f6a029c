/*
 * Robolectric tests of MainActivity's tab host against SnsServer. Setup logs in one account. The
 * test then posts a note and a circle post for it over HTTP, opens the main screen, and taps each
 * tab in turn. For each tab it checks, through the LocalActivityManager, which child activity is
 * current, and looks for the posted text in the visible views of the notes and circle tabs.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen: four tabs, each opening its screen; the notes tab shows the stand-in's notes. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	@Before
	public void login() throws Exception {
		StandIn.server().addUser("13800000002", "secret2", "Han Meimei");
		StandIn.login("13800000002", "secret2");
	}

	@Test
	public void fourTabsOpenTheirScreens() throws Exception {
		// A note and a circle post of this account, as another device of it would send them.
		send("shangtan", "saveMessage", "&title=" + URLEncoder.encode("Visit the plant", "UTF-8"));
		send("square", "saveMessage", "&summary=" + URLEncoder.encode("New tea in stock", "UTF-8"));
		// The "fromlogin" extra opens the main screen as it opens after a login. The notes tab is
		// shown first.
		final MainActivity main = StandIn.start(MainActivity.class, new Intent().putExtra("fromlogin", true));
		assertTrue(StandIn.idleUntil(() -> shows(current(main).getWindow().getDecorView(), "Visit the plant")));
		assertEquals(NewsActivity.class, current(main).getClass());

		// Parallel arrays: tapping buttons[i] must make screens[i] the current child activity.
		int[] buttons = { R.id.activity_group_radioButton1, R.id.activity_group_radioButton2, R.id.activity_group_radioButton3 };
		Class<?>[] screens = { ShangquanActivity.class, BusinessCardActivity.class, ConfigActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			final Class<?> screen = screens[i];
			main.findViewById(buttons[i]).performClick();
			assertTrue(screen.getName(), StandIn.idleUntil(() -> current(main).getClass() == screen));
			// Only the circle tab is checked for content, namely the post sent above.
			if (screen == ShangquanActivity.class) {
				assertTrue(StandIn.idleUntil(() -> shows(current(main).getWindow().getDecorView(), "New tea in stock")));
			}
		}
	}

	private static void send(String service, String method, String params) throws Exception {
		// The token goes in the "mtn" parameter, and params is appended already URL-encoded.
		URL url = new URL(System.getProperty("sns.server") + "/daltavex/rs/b?_s=" + service + "&_m=" + method + "&mtn=" + QyesApp.token + params);
		try (InputStream in = url.openStream()) {
			in.readAllBytes();
		}
	}

	/**
	 * The tab host runs each tab as a child activity, so the visible screen is the manager's
	 * current activity.
	 */
	static Activity current(MainActivity main) {
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** Whether a shown text view under v holds this text. */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
