/*
 * Exercises the screens reached from the settings tab. Each test starts its screen directly with
 * StandIn.start and checks what the screen leaves behind: toasts and dialogs, the shangtan_cn
 * preferences, the app's locale and QyesApp fields, the image loader's disk cache, the FormService
 * tables and timestamps, and posted notifications. Tests that need an account add one to the
 * server and log in first. The newer-version test restores the server's newest version in a
 * finally block.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.util.TimeStampUtil;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab's jobs: update check, language (the tabs and the settings read in the chosen one), clear cache, PC edition, notices. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The Robolectric application; its preferences and resources are the ones the screens under
	 * test read and write.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The preferences file in which the tests find the language, the setLocale flag, the company
	 * code under qyescode and the notice flags.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
	}

	/**
	 * Presses the positive button of the newest dialog, then runs what that press posted to the
	 * main looper, so its outcome can be asserted at once; with no dialog shown,
	 * getLatestAlertDialog returns null and this throws.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void updateCheckSaysCurrent() throws Exception {
		// Called only for its effect; the returned server is not used.
		StandIn.server();
		ConfigActivity config = StandIn.start(ConfigActivity.class);
		config.findViewById(R.id.toUpdate).performClick();
		// Waits for any toast, then requires it to be the already-latest-version text, with no
		// update screen started.
		assertTrue(StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(app.getString(R.string.update_lastversion_tip), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(config).getNextStartedActivity());
	}

	@Test
	public void updateCheckOffersNewerVersion() throws Exception {
		// The server now offers version 2 with a file, release notes and the string false.
		StandIn.server().setNewestVersion(2, new File("pom.xml"), "Cards sync faster", "false");
		try {
			ConfigActivity config = StandIn.start(ConfigActivity.class);
			config.findViewById(R.id.toUpdate).performClick();
			assertTrue(StandIn.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog message is the file's name, a line break, then the notes.
			assertEquals("pom.xml\nCards sync faster", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			// Declining a manual check stays on the settings.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertNull(shadowOf(config).getNextStartedActivity());
			assertFalse(config.isFinishing());
		} finally {
			// Runs even when an assertion fails, so the offered version 2 does not outlive this
			// test.
			StandIn.server().setNewestVersion(0, null, "", "false");
		}
	}

	@Test
	public void languageChoiceRestartsTheAppInIt() throws Exception {
		StandIn.server().addUser("13800000007", "secret7", "Wu Jiu");
		StandIn.login("13800000007", "secret7");
		LanguageActivity language = StandIn.start(LanguageActivity.class);
		language.findViewById(R.id.simpleChinese).performClick();
		// Choosing simplified Chinese stores zh_CN and the setLocale flag, and switches the
		// application's resource configuration at once.
		assertEquals("zh_CN", prefs().getString("language", null));
		assertTrue(prefs().getBoolean("setLocale", false));
		assertEquals(Locale.SIMPLIFIED_CHINESE, app.getResources().getConfiguration().locale);
		// The requests that follow, in this same process, carry it as loc.
		assertEquals("zh_CN", QyesApp.loc);
		Intent next = shadowOf(language).getNextStartedActivity();
		// The app restarts from WelcomeActivity.
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		// Shown again, the screen marks the stored choice.
		LanguageActivity again = StandIn.start(LanguageActivity.class);
		assertEquals(View.VISIBLE, again.findViewById(R.id.simpleChineseImage).getVisibility());
		assertEquals(View.INVISIBLE, again.findViewById(R.id.englishImage).getVisibility());

		// The four tabs, the settings' language entry and logout read in it.
		String[] words = { "商谈", "商圈", "名片", "设置", "语言", "退出登录" };
		int[] tabs = { R.id.activity_group_radioButton0, R.id.activity_group_radioButton1, R.id.activity_group_radioButton2, R.id.activity_group_radioButton3 };
		// MainActivity starts with the fromlogin extra set to true. The words array pairs index by
		// index with the four tabs, and its positions 4 and 5 belong to the settings entries.
		final MainActivity main = StandIn.start(MainActivity.class, new Intent().putExtra("fromlogin", true));
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(words[i], ((TextView) main.findViewById(tabs[i])).getText().toString());
		}
		main.findViewById(tabs[3]).performClick();
		// Tab index 3 is the settings tab; the test waits until MainTabsTest.current reports a
		// ConfigActivity before reading its views.
		assertTrue(StandIn.idleUntil(() -> MainTabsTest.current(main) instanceof ConfigActivity));
		Activity settings = MainTabsTest.current(main);
		assertEquals(words[4], ((TextView) settings.findViewById(R.id.toLanguage)).getText().toString());
		assertEquals(words[5], ((TextView) settings.findViewById(R.id.btnExit)).getText().toString());
	}

	@Test
	public void clearImageCacheKeepsTheTables() throws Exception {
		StandIn.server().addUser("13800000004", "secret4", "Zhao Liu");
		StandIn.login("13800000004", "secret4");
		// A three-byte file saved under a picture URL gives the disk cache something to delete.
		ImageLoader.getInstance().getDiskCache().save("http://pictures/1.png", new ByteArrayInputStream(new byte[] { 1, 2, 3 }), null);
		assertTrue(ImageLoader.getInstance().getDiskCache().get("http://pictures/1.png").exists());
		ClearCacheActivity clear = StandIn.start(ClearCacheActivity.class);
		clear.findViewById(R.id.clearImageChacheBtn).performClick();
		confirm();
		assertFalse(ImageLoader.getInstance().getDiskCache().get("http://pictures/1.png").exists());
		// The forms table still holds forms after an image-only clear, and the screen closes
		// itself.
		assertFalse(new FormService(app).getAllForm().isEmpty());
		assertTrue(clear.isFinishing());
	}

	@Test
	public void clearAllCacheEmptiesTablesAndTimeStamps() throws Exception {
		StandIn.server().addUser("13800000005", "secret5", "Sun Qi");
		StandIn.login("13800000005", "secret5");
		String company = prefs().getString("qyescode", null);
		// Stores a timestamp for the listFormType call of this account and company; clearing
		// everything must turn it back into the empty string.
		new TimeStampUtil().saveTimeStamp(app, QyesApp.curAccount, "listFormType", company, "", "1700000000000");
		ImageLoader.getInstance().getDiskCache().save("http://pictures/2.png", new ByteArrayInputStream(new byte[] { 1, 2, 3 }), null);
		assertFalse(new FormService(app).getAllForm().isEmpty());

		ClearCacheActivity clear = StandIn.start(ClearCacheActivity.class);
		clear.findViewById(R.id.clearAllCachaBtn).performClick();
		confirm();
		// After clearing everything, the forms table is empty, and the timestamp and the cached
		// picture are gone as well.
		assertTrue(new FormService(app).getAllForm().isEmpty());
		assertEquals("", new TimeStampUtil().getTimeStamp(app, QyesApp.curAccount, "listFormType", company, ""));
		assertFalse(ImageLoader.getInstance().getDiskCache().get("http://pictures/2.png").exists());
		assertTrue(clear.isFinishing());
	}

	@Test
	public void pcEditionShowsItsText() {
		PcEditionActivity pc = StandIn.start(PcEditionActivity.class);
		TextView text = (TextView) pc.findViewById(R.id.browser);
		// The screen shows the edition_for_pc_tip text in the view with id browser.
		assertEquals(app.getString(R.string.edition_for_pc_tip), text.getText().toString());
		assertTrue(text.isShown());
	}

	@Test
	public void noticeSwitchesAreStoredAndReadByTheReceiver() throws Exception {
		StandIn.server().addUser("13800000006", "secret6", "Zhou Ba");
		StandIn.login("13800000006", "secret6");
		NoticeActivity notice = StandIn.start(NoticeActivity.class);
		// Notes off also silences sound and vibration; vibration on turns notes back on.
		notice.findViewById(R.id.shangtanMsgNotice).performClick();
		assertEquals("no", prefs().getString("soundNoticeFlag", null));
		// Switching vibration on follows the notes-off tap, and then the circle switch is tapped.
		notice.findViewById(R.id.shockNotice).performClick();
		notice.findViewById(R.id.shangquanMsgNotice).performClick();
		assertEquals("yes", prefs().getString("shangtanNoticeFlag", null));
		assertEquals("no", prefs().getString("soundNoticeFlag", null));
		assertEquals("yes", prefs().getString("shockNoticeFlag", null));
		assertEquals("yes", prefs().getString("shangquanNoticeFlag", null));
		// A fresh screen reads the stored flags back, showing the no mark for sound and the yes
		// mark for vibration.
		NoticeActivity again = StandIn.start(NoticeActivity.class);
		assertEquals(View.VISIBLE, again.findViewById(R.id.soundNoticeOfNo).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.shockNoticeOfYes).getVisibility());

		// A card request pushed while another screen is on top: it vibrates, without sound.
		JSONObject content = new JSONObject().put("n_content", "Li Lei 想要添加你为好友");
		// The push payload nests a JSON object under n_content, whose own n_content is the text of
		// the card request; deliver must report that it handled it.
		assertTrue(PushManager.getInstance().deliver(app, new JSONObject().put("n_content", content).toString()));
		ShadowLooper.idleMainLooper();
		// Takes the first notification posted. Its defaults carry the stored choices: the sound
		// bit is clear and the vibrate bit is set.
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertNotNull(shown);
		assertEquals(0, shown.defaults & Notification.DEFAULT_SOUND);
		assertTrue((shown.defaults & Notification.DEFAULT_VIBRATE) != 0);
	}
}
