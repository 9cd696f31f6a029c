package com.daltavex.sns.activity;

import android.app.Activity;
import android.os.Bundle;

import com.daltavex.sns.R;
import com.daltavex.sns.async.CheckVersionTask;

/**
 * Launcher: shows the welcome screen while CheckVersionTask asks for a newer build; in this
 * start-up mode the task then opens LoginActivity and finishes this screen.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		new CheckVersionTask(this).execute();
	}
}
