/*
 * load fetches the relation list in the background. On success it replaces the newFriends table
 * with it and rebuilds the rows from that table. createItem picks each row's status text and what
 * a tap opens from the relation's status and type. Both child screens are started with the same
 * request code, so returning from either one triggers load again and shows any changed status. A
 * failed load leaves the table and the rows as they were.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Card news: the friend requests (type "0") and invitations into organisations (type "1", the
 * organisation in fQyescode) of the user (user/listNewRelation), kept in the newFriends table under
 * the server's ids. A request opens the requester's card, which offers agree and disagree while the
 * request is pending (status "0"); an invitation opens the organisation to accept or reject it. The
 * screen always finishes with RESULT_OK so the caller recounts.
 */
public class BizcardNewsActivity extends BaseActivity {

	/**
	 * The extra read in onBackPressed.
	 */
	public static final String FROM_REGISTER = "fromRegister";
	/**
	 * Used for both the card screen and the organisation screen, and onActivityResult reloads
	 * whatever result code comes back.
	 */
	private static final int TO_BIZCARD_SHOW_REQUEST_CODE = 1;
	private static final String STATUS_PENDING = "0";
	private static final String TYPE_ORG_INVITE = "1";

	private LinearLayout newsListLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bizcard_news);
		newsListLayout = (LinearLayout) findViewById(R.id.newsListLayout);
		// Set before anything can fail, so a back press or a failed load still returns RESULT_OK.
		setResult(RESULT_OK);
		load();
	}

	private void load() {
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;
			// Each load creates a new task and therefore a new list, so results from earlier loads
			// never mix in.
			private List<Map<String, String>> relations = new ArrayList<Map<String, String>>();

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(BizcardNewsActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse response = WebsiteServiceInvoker.listNewRelation();
					if (HttpUtil.isAvaliable(response)) {
						JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
						if ("true".equals(json.getString("result"))) {
							JSONArray content = json.getJSONArray("content");
							for (int i = 0; i < content.length(); i++) {
								JSONObject item = content.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								// optString yields "" for absent fields, so a relation missing one
								// field still loads; only a non-object entry or a missing result
								// or content fails.
								map.put("id", item.optString("id"));
								map.put("type", item.optString("type"));
								map.put("name", item.optString("name"));
								map.put("fLoginId", item.optString("fLoginId"));
								map.put("fQyescode", item.optString("fQyescode"));
								map.put("status", item.optString("status"));
								relations.add(map);
							}
							return null;
						}
					}
				} catch (Exception e) {
				}
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(BizcardNewsActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				FriendService friendService = new FriendService(BizcardNewsActivity.this);
				// The rows are read back from the table rather than from relations, so they show
				// exactly what the table now holds.
				friendService.replaceNewFriends(relations);
				// Clearing first keeps a reload from doubling the rows.
				newsListLayout.removeAllViews();
				for (Map<String, String> relation : friendService.getAllNewFriends()) {
					newsListLayout.addView(createItem(relation));
				}
			}
		}.execute();
	}

	private View createItem(final Map<String, String> relation) {
		View item = getLayoutInflater().inflate(R.layout.bizcard_news_item, null);
		((TextView) item.findViewById(R.id.nameTextView)).setText(relation.get("name"));
		// Status "0" is pending and "1" is agreed; any other value, including "" for a missing
		// status, shows as refused.
		final boolean pending = STATUS_PENDING.equals(relation.get("status"));
		int statusText = pending ? R.string.new_friend_pending
				: ("1".equals(relation.get("status")) ? R.string.new_friend_agreed : R.string.new_friend_refused);
		((TextView) item.findViewById(R.id.statusTextView)).setText(statusText);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only type "1" opens the organisation with the invite flag; every other type,
				// including "0", opens the requester's card.
				if (TYPE_ORG_INVITE.equals(relation.get("type"))) {
					Intent intent = new Intent(BizcardNewsActivity.this, OrgInfoActivity.class);
					intent.putExtra(OrgInfoActivity.ACTIVITY_STATUS, OrgInfoActivity.ACTIVITY_NORMAL);
					intent.putExtra(OrgInfoActivity.QYESCODE, relation.get("fQyescode"));
					intent.putExtra(OrgInfoActivity.INVITE, true);
					startActivityForResult(intent, TO_BIZCARD_SHOW_REQUEST_CODE);
					return;
				}
				Intent intent = new Intent(BizcardNewsActivity.this, BizcardShowActivity.class);
				// Class.toString gives "class " followed by the full class name, and that exact
				// text is passed as the caller marker.
				intent.putExtra(BizcardShowActivity.COME_FROM_CLASS, BizcardNewsActivity.class.toString());
				intent.putExtra(BizcardShowActivity.F_LOGIN_ID, relation.get("fLoginId"));
				intent.putExtra(BizcardShowActivity.F_QYESCODE, relation.get("fQyescode"));
				intent.putExtra(BizcardShowActivity.TYPE_NEW_FRIEND, relation.get("type"));
				intent.putExtra(BizcardShowActivity.ID, relation.get("id"));
				// Agree and disagree buttons are offered only while the request is pending;
				// otherwise the card shows neither.
				intent.putExtra(BizcardShowActivity.SHOW_BTN_NEW_FRIEND, pending
						? BizcardShowActivity.SHOW_AGREE_DISAGREE_NEW_FRIEND
						: BizcardShowActivity.SHOW_NOTHING_NEW_FRIEND);
				startActivityForResult(intent, TO_BIZCARD_SHOW_REQUEST_CODE);
			}
		});
		return item;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads after either child screen closes, so an accepted or rejected request shows its
		// new status.
		if (requestCode == TO_BIZCARD_SHOW_REQUEST_CODE) {
			load();
		}
	}

	@Override
	public void onBackPressed() {
		// Opened from registration, the screen leads on to the main screen.
		if (getIntent().getBooleanExtra(FROM_REGISTER, false)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("fromlogin", true);
			startActivity(intent);
		}
		// super still runs after MainActivity is started, so this screen finishes in both cases.
		super.onBackPressed();
	}
}
