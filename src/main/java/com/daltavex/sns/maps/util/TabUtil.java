package com.daltavex.sns.maps.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.CreditActivity;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.ShangquanActivity;
import com.daltavex.sns.activity.XBFirstActivity;

/**
 * The bottom tab bar (bottom_tab_id) of the screens opened from the home screen: home, circle
 * (things), eat (circle of business), credit and me. A screen opened with the extra TABFLAG shows
 * the bar.
 */
public class TabUtil {

	/** Extra (with itself as value) of an intent that opens a screen as a tab. */
	public static final String TABFLAG = "TABFLAG";

	private static final int[] TAB_IDS = { R.id.tab_home, R.id.tab_circle, R.id.tab_eat, R.id.tab_credit,
			R.id.tab_me };
	private static final Class<?>[] TAB_CLASSES = { XBFirstActivity.class, NewsActivity.class,
			ShangquanActivity.class, CreditActivity.class, BizcardShowActivity.class };

	/** Marks the tab of the activity as the selected one. */
	public static void initHost(Activity activity) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			View tab = activity.findViewById(TAB_IDS[i]);
			if (tab != null) {
				tab.setSelected(TAB_CLASSES[i].equals(activity.getClass()));
			}
		}
	}

	/** Opens the screen of the tab v, unless it is the current one. */
	public static void startActivity(View v, Activity activity) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (TAB_IDS[i] != v.getId()) {
				continue;
			}
			if (TAB_CLASSES[i].equals(activity.getClass())) {
				return;
			}
			Intent intent = new Intent(activity, TAB_CLASSES[i]);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(TABFLAG, TABFLAG);
			if (TAB_CLASSES[i] == BizcardShowActivity.class) {
				intent.putExtra("fLoginId", QyesApp.curAccount);
				intent.putExtra("fQyescode", QyesApp.qyescode);
				intent.putExtra("qyescode", QyesApp.qyescode);
			}
			activity.startActivity(intent);
			return;
		}
	}
}
