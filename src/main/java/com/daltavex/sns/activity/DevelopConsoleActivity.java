/*
 * Builds a single-choice list of the environment keys from the EnvironmentManager singleton and
 * checks the current one. A tap switches the manager to the tapped key, then saves and toasts the
 * key the manager reports afterwards.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.service.environment.EnvironmentManager;

import java.util.List;

/**
 * Developer console (typed "show console" as the account): lists the server environments and
 * switches to the one picked. The choice is kept in pref "currentEnv", which the application
 * reads at the next start.
 */
public class DevelopConsoleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.develop_console);

		final EnvironmentManager manager = EnvironmentManager.getInstance();
		final List<String> keys = manager.getEnvironmentKeys();
		final ListView listView = (ListView) findViewById(R.id.environmentList);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, keys));
		// The checked row is the index of the current key in the same keys list the adapter shows,
		// so list positions and keys stay aligned.
		listView.setItemChecked(keys.indexOf(manager.getCurrentEnvironmentKey()), true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position comes from the adapter built on keys, so it indexes the same list.
				String key = keys.get(position);
				manager.switchEnvironment(key);
				// The stored key is read back from the manager after the switch rather than taken
				// from the tap, so the pref and the toast show the key the manager actually holds.
				// commit writes synchronously on the UI thread.
				getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).edit()
						.putString("currentEnv", manager.getCurrentEnvironmentKey()).commit();
				Toast.makeText(DevelopConsoleActivity.this,
						getResources().getString(R.string.environment_switched, manager.getCurrentEnvironmentKey()),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
