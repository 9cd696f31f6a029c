/*
 * onCreate fills numbers in row order and contacts from number to name, then builds one "name
 * number" row per number in that order, so a list position is also an index into numbers. The OK
 * button joins the checked numbers and their names and starts the lookup. The four-argument task
 * constructor leaves the organisation code null, so this is always the friend-request lookup, and
 * only the "type" extra is forwarded.
 */
package com.daltavex.sns.invite;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.util.ContactUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Invites from the address book: the device contacts are listed, and the checked ones are looked
 * up with SearchUserByPhonesAsyncTask (numbers and names, fromContact "y"); its answer
 * (setSearchResult) opens SearchResultActivity with the "type" extra. Opened from registration
 * (FROM_REGISTER), leaving leads to the main screen.
 */
public class InviteFromAddressActivity extends BaseActivity {

	public static final String FROM_REGISTER = "fromRegister";

	private ListView contactListView;
	private List<String> numbers = new ArrayList<String>();
	private Map<String, String> contacts = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitefromaddress);
		// Fills both collections in place.
		ContactUtils.getContactPhoneNums(numbers, contacts, true);
		List<String> rows = new ArrayList<String>();
		for (String number : numbers) {
			rows.add(contacts.get(number) + " " + number);
		}
		contactListView = (ListView) findViewById(R.id.contactListView);
		// Multiple choice mode keeps a checked flag per position, read back in the OK handler.
		contactListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		contactListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder phones = new StringBuilder();
				StringBuilder names = new StringBuilder();
				// Positions never touched read as false.
				SparseBooleanArray checked = contactListView.getCheckedItemPositions();
				for (int i = 0; i < numbers.size(); i++) {
					if (checked.get(i)) {
						// A comma goes before every entry but the first in both builders, so the
						// nth name pairs with the nth number: checking rows 0 and 2 of A 1, B 2, C
						// 3 gives phones "1,3" and names "A,C".
						if (phones.length() > 0) {
							phones.append(',');
							names.append(',');
						}
						phones.append(numbers.get(i));
						names.append(contacts.get(numbers.get(i)));
					}
				}
				if (phones.length() == 0) {
					Toast.makeText(InviteFromAddressActivity.this, R.string.people_not_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				// Names travel with the numbers, and fromContact is "y".
				new SearchUserByPhonesAsyncTask(InviteFromAddressActivity.this, phones.toString(), names.toString(), "y").execute();
			}
		});
	}

	public void setSearchResult(List<FriendUser> friends, List<NotFriendUser> noFriends, List<NotUser> notUsers) {
		Intent intent = new Intent(this, SearchResultActivity.class);
		intent.putExtra(SearchResultActivity.TYPE, getIntent().getStringExtra("type"));
		intent.putExtra(SearchResultActivity.FRIEND_LSIT, (Serializable) friends);
		intent.putExtra(SearchResultActivity.NOT_FRIEND_LIST, (Serializable) noFriends);
		intent.putExtra(SearchResultActivity.NOT_USER_LIST, (Serializable) notUsers);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// As in InputPhoneSearchActivity, MainActivity starts before the normal back handling
		// finishes this screen.
		if (getIntent().getBooleanExtra(FROM_REGISTER, false)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("fromlogin", true);
			startActivity(intent);
		}
		super.onBackPressed();
	}
}
