/*
 * The search button normalises the typed text and starts the lookup; the task calls back
 * setSearchResult, which forwards the SEARCH_TYPE, TQYESCODE and ORGNAME extras this screen was
 * opened with, plus the three result lists, to SearchResultActivity. Whether the lookup targets an
 * organisation depends only on whether TQYESCODE was supplied.
 */
package com.daltavex.sns.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.MainActivity;

import java.io.Serializable;
import java.util.List;

/**
 * Finds people by mobile number to send friend requests, or (SEARCH_TYPE ORGANIZATION with
 * SearchResultActivity's TQYESCODE and ORGNAME) to invite into that organisation: the numbers are
 * typed in (separated by commas) and looked up with SearchUserByPhonesAsyncTask, whose answer
 * (setSearchResult) opens SearchResultActivity. Opened from registration (FROM_REGISTER), leaving
 * leads to the main screen.
 */
public class InputPhoneSearchActivity extends BaseActivity {

	public static final String SEARCH_TYPE = "search_type";
	public static final String SEARCH_FRIENDS = SearchResultActivity.FRIENDS;
	public static final String FROM_REGISTER = "fromRegister";

	private EditText phoneEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inputphonesearch);
		phoneEditText = (EditText) findViewById(R.id.phoneEditText);
		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ASCII spaces are dropped and full-width commas made ASCII, e.g. "12 34，56"
				// becomes "1234,56".
				String phones = phoneEditText.getText().toString().replace(" ", "").replace("，", ",");
				// Only empty input is rejected here; the numbers are not checked for format.
				if (phones.length() == 0) {
					Toast.makeText(InputPhoneSearchActivity.this, R.string.correct_phone_number_tips, Toast.LENGTH_SHORT).show();
					return;
				}
				// No names and fromContact "n"; a missing TQYESCODE extra arrives as null and
				// selects the friend-request lookup.
				new SearchUserByPhonesAsyncTask(InputPhoneSearchActivity.this, phones, null, "n",
						getIntent().getStringExtra(SearchResultActivity.TQYESCODE)).execute();
			}
		});
	}

	public void setSearchResult(List<FriendUser> friends, List<NotFriendUser> noFriends, List<NotUser> notUsers) {
		Intent intent = new Intent(this, SearchResultActivity.class);
		intent.putExtra(SearchResultActivity.TYPE, getIntent().getStringExtra(SEARCH_TYPE));
		intent.putExtra(SearchResultActivity.TQYESCODE, getIntent().getStringExtra(SearchResultActivity.TQYESCODE));
		intent.putExtra(SearchResultActivity.ORGNAME, getIntent().getStringExtra(SearchResultActivity.ORGNAME));
		// The cast needs a serializable list; the search task passes ArrayLists of Serializable
		// items.
		intent.putExtra(SearchResultActivity.FRIEND_LSIT, (Serializable) friends);
		intent.putExtra(SearchResultActivity.NOT_FRIEND_LIST, (Serializable) noFriends);
		intent.putExtra(SearchResultActivity.NOT_USER_LIST, (Serializable) notUsers);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// MainActivity is started first, then the normal back handling finishes this screen.
		if (getIntent().getBooleanExtra(FROM_REGISTER, false)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("fromlogin", true);
			startActivity(intent);
		}
		super.onBackPressed();
	}
}
