package com.daltavex.sns.org;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.async.GetUserCardInfoAsyncTask;
import com.daltavex.sns.db.TMainIndustryService;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The logged-in start of the organisation tests. */
final class OrgStandIn {

	/**
	 * Creates the account (with the server's one industry), logs in and does what the main screen
	 * does first: loads the user's card (which names the main company). Waits for the industries
	 * the login loads.
	 */
	static void loggedIn(String loginId, String name) throws Exception {
		StandIn.server().addIndustry("001", "Software");
		StandIn.server().addUser(loginId, "secret9", name);
		StandIn.login(loginId, "secret9");
		new GetUserCardInfoAsyncTask(null, QyesApp.qyescode, null).execute();
		StandIn.idleUntil(() -> QyesApp.mainCompany != null
				&& !new TMainIndustryService(RuntimeEnvironment.getApplication()).getAllMainIndustry().isEmpty());
	}

	/** Writes a small JPEG where the crop screen puts its result (BaseActivity.fileDir/crop.jpg). */
	static File cropResult() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/shangtan_cn/temp/");
		dir.mkdirs();
		File file = new File(dir, "crop.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The popup window shown last. */
	static android.widget.PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Waits until the list holds a row whose text view textId reads text, taps it and starts, as
	 * the system does, the screen that the tap asked for.
	 */
	static <T extends Activity> T tapRow(Activity screen, int list, int textId, String text, Class<T> next) throws Exception {
		android.widget.LinearLayout rows = (android.widget.LinearLayout) screen.findViewById(list);
		android.view.View[] row = new android.view.View[1];
		boolean listed = StandIn.idleUntil(() -> {
			for (int i = 0; i < rows.getChildCount(); i++) {
				if (text.equals(((android.widget.TextView) rows.getChildAt(i).findViewById(textId)).getText().toString())) {
					row[0] = rows.getChildAt(i);
				}
			}
			return row[0] != null;
		});
		org.junit.Assert.assertTrue(text + " is not listed", listed);
		row[0].performClick();
		return StandIn.start(next, shadowOf(screen).getNextStartedActivity());
	}

	/** Answers the activity the screen started for a result with this result. */
	static void answer(Activity screen, int resultCode, Intent data) {
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(started.intent, resultCode, data);
	}
}
