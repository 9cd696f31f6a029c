/*
 * Sets up the settings tab. Each menu row opens its own settings screen, one row starts a version
 * check, and the exit button asks for confirmation before logging out. Any window shown from here
 * is created against host(), so dialogs attach to the enclosing tab activity. Logging out resets
 * the in-app session fields and the stored preferences before the login screen is started and the
 * whole tab host is finished.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.CheckVersionTask;
import com.igexin.sdk.PushManager;

/**
 * The settings tab: language, clear cache, notices, the PC edition, a manual update check and
 * logout. Logout clears the session the way LogoutDialogActivity does and returns to login.
 */
public class ConfigActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		open(R.id.toLanguage, LanguageActivity.class);
		open(R.id.toClearCache, ClearCacheActivity.class);
		open(R.id.toNotice, NoticeActivity.class);
		open(R.id.toPcEdition, PcEditionActivity.class);
		findViewById(R.id.toUpdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host activity is passed rather than this screen, so any dialog the check
				// shows belongs to the tab container.
				new CheckVersionTask(host(), "Y").execute();
			}
		});
		findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(host()).setMessage(R.string.logout_confirm)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								logout();
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		});
	}

	/** Inside the tab host, windows (dialogs) must belong to the host activity. */
	private Activity host() {
		return getParent() != null ? getParent() : this;
	}

	private void open(int viewId, final Class<? extends Activity> cls) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ConfigActivity.this, cls));
			}
		});
	}

	private void logout() {
		QyesApp.curAccount = null;
		QyesApp.token = null;
		// The push SDK's PushManager is switched off only when the push type is not JPUSH, but
		// stopPush is set in both cases.
		if (QyesApp.PUSH_TYPE != QyesApp.JPUSH) {
			PushManager.getInstance().turnOffPush(this);
		}
		QyesApp.stopPush = true;
		// The next time the tab host is opened, it starts on the first tab.
		QyesApp.radioBtnId = R.id.activity_group_radioButton0;

		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		// commit writes the change at once, so the saved password is gone and logout_flag is set
		// before the login screen reads the preferences.
		sharedPref.edit().remove("password").putBoolean("logout_flag", true).commit();

		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Finishing host() rather than this closes the tab container as well, not just this
		// embedded tab.
		host().finish();
	}
}
