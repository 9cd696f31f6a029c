/*
 * Shows the locally stored cards at once and then starts a server refresh that calls init again.
 * Each call to init rebuilds the whole list, so the later call replaces the rows of the earlier
 * one.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.async.GetBusinessCardAsyncTask;
import com.daltavex.sns.db.FriendService;

import java.util.List;
import java.util.Map;

/**
 * Friends list of the DlkHeart build: the stored cards (biscard), refreshed from the server by
 * GetBusinessCardAsyncTask, which hands the new list to init. A row opens the friend's card.
 */
public class ActivityHeartFriends extends BaseActivity {

	private LinearLayout friendsLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activty_heart_friends);
		friendsLayout = (LinearLayout) findViewById(R.id.friendsLayout);
		// Local cards fill the list while the refresh runs, so the screen is not empty while it
		// waits.
		init(new FriendService(this).getAllBisCards());
		new GetBusinessCardAsyncTask(this).execute();
	}

	public void init(List<Map<String, String>> bizcards) {
		// Clearing first keeps a second init call from adding duplicate rows.
		friendsLayout.removeAllViews();
		// Each card map is captured by its own click listener, which opens that card as a personal
		// card by loginId and qyescode.
		for (final Map<String, String> bizcard : bizcards) {
			TextView item = (TextView) getLayoutInflater().inflate(R.layout.item_text, null);
			item.setText(bizcard.get("name"));
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ActivityHeartFriends.this, BizcardShowActivity.class);
					intent.putExtra(BizcardShowActivity.F_LOGIN_ID, bizcard.get("loginId"));
					intent.putExtra(BizcardShowActivity.F_QYESCODE, bizcard.get("qyescode"));
					intent.putExtra(BizcardShowActivity.BICARD_TYPE, BizcardShowActivity.PERSONAL_BIZCARD);
					startActivity(intent);
				}
			});
			friendsLayout.addView(item);
		}
	}
}
