package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.daltavex.sns.R;
import com.daltavex.sns.db.FriendService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks receivers for a note: the recent contacts of the organisation "qyescode" followed by the
 * user's friends (stored cards), each person once. OK returns the checked ones as "set", a list of
 * maps with type, loginId, qyescode, name and the other receiver keys, with RESULT_OK.
 */
public class ReceiverIndexableActivity extends BaseActivity {

	private static final String[] RECEIVER_KEYS = { "type", "tLoginId", "tQyescode", "loginId", "qyescode",
			"name", "deptId", "pyszm", "position" };

	private ListView receiverListView;
	private List<Map<String, String>> candidates = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_receiver_indexable);
		FriendService friendService = new FriendService(this);
		Set<String> added = new HashSet<String>();
		for (Map<String, String> contact : friendService.getRecentContactsByTQyescode(getIntent().getStringExtra("qyescode"))) {
			addCandidate(contact, contact.get("type"), added);
		}
		for (Map<String, String> bizcard : friendService.getAllBisCards()) {
			addCandidate(bizcard, "0", added);
		}
		List<String> names = new ArrayList<String>();
		for (Map<String, String> candidate : candidates) {
			names.add(candidate.get("name"));
		}
		receiverListView = (ListView) findViewById(R.id.receiverListView);
		receiverListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		receiverListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Map<String, String>> set = new ArrayList<Map<String, String>>();
				SparseBooleanArray checked = receiverListView.getCheckedItemPositions();
				for (int i = 0; i < candidates.size(); i++) {
					if (checked.get(i)) {
						set.add(candidates.get(i));
					}
				}
				Intent data = new Intent();
				data.putExtra("set", (Serializable) set);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/** A person (key loginId) or a department or team (key deptId) is listed only once. */
	private void addCandidate(Map<String, String> row, String type, Set<String> added) {
		String key = row.get("loginId") != null ? row.get("loginId") : "dept:" + row.get("deptId");
		if (!added.add(key)) {
			return;
		}
		HashMap<String, String> candidate = new HashMap<String, String>();
		for (String k : RECEIVER_KEYS) {
			if (row.get(k) != null) {
				candidate.put(k, row.get(k));
			}
		}
		candidate.put("type", type);
		candidates.add(candidate);
	}
}
