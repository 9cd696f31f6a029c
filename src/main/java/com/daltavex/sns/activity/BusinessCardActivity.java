package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.async.GetBusinessCardAsyncTask;
import com.daltavex.sns.async.ToChatAsyncTask;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.orgapply.OrgApplyManager;
import com.daltavex.sns.receiver.RefreshFriendReceiver;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The contacts tab: the user's organisations and friend cards from the local tables, refreshed
 * from the server by GetBusinessCardAsyncTask. A friend opens the card (or, with extra fromToChat,
 * a chat with that friend), an organisation opens its contacts (OrganizationActivity), an
 * application still waiting opens OrgInfoActivity to withdraw it; "add" opens BizcardAddActivity
 * and the card-news row shows the count of new requests.
 */
public class BusinessCardActivity extends Activity {

	/** Boolean extra: a tapped friend starts a chat instead of opening the card. */
	public static final String fromToChat = "fromToChat";

	private LinearLayout friendLayout;
	private LinearLayout orgLayout;
	private LinearLayout diseaseLayout;
	private TextView countTextView;
	private boolean loaded = false;
	private RefreshFriendReceiver refreshFriendReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.biscard);
		friendLayout = (LinearLayout) findViewById(R.id.bizcardContactList);
		orgLayout = (LinearLayout) findViewById(R.id.orgLayout);
		diseaseLayout = (LinearLayout) findViewById(R.id.diseaseLayout);
		countTextView = (TextView) findViewById(R.id.st_countTextView);
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BusinessCardActivity.this, BizcardAddActivity.class));
			}
		});
		findViewById(R.id.biscard_news).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BusinessCardActivity.this, BizcardNewsActivity.class));
			}
		});
		createItemOfFriend(new FriendService(this).getAllBisCards(), false);
		refreshFriendReceiver = new RefreshFriendReceiver(this);
		registerReceiver(refreshFriendReceiver, new IntentFilter("com.daltavex.sns.receiver.RefreshFriendReceiver"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(refreshFriendReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setMyOrganizations();
		// Reloaded the first time and whenever a push marked the cards as changed.
		boolean changed = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getBoolean("bizcardChange", false);
		if (!loaded || changed) {
			loaded = true;
			new GetBusinessCardAsyncTask(this).execute();
		}
	}

	private View buildRow(LinearLayout parent, String text) {
		View row = getLayoutInflater().inflate(R.layout.item_friend, parent, false);
		((TextView) row.findViewById(R.id.txtName)).setText(text);
		parent.addView(row);
		return row;
	}

	/**
	 * Shows the friend cards (maps with loginId, qyescode, name). With append false the rows shown
	 * so far are replaced.
	 */
	public void createItemOfFriend(List<Map<String, String>> friends, boolean append) {
		if (!append) {
			friendLayout.removeAllViews();
		}
		final boolean toChat = getIntent().getBooleanExtra(fromToChat, false);
		for (final Map<String, String> friend : friends) {
			View row = buildRow(friendLayout, friend.get("name"));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (toChat) {
						new ToChatAsyncTask(BusinessCardActivity.this, friend).execute();
					} else {
						Intent intent = new Intent(BusinessCardActivity.this, BizcardShowActivity.class);
						intent.putExtra(BizcardShowActivity.F_LOGIN_ID, friend.get("loginId"));
						intent.putExtra(BizcardShowActivity.F_QYESCODE, friend.get("qyescode"));
						intent.putExtra(BizcardShowActivity.BICARD_TYPE, BizcardShowActivity.PERSONAL_BIZCARD);
						intent.putExtra("fromClass", "BusinessCard");
						startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Shows the organisations stored for the account, then the applications still waiting (those
	 * not yet among them); a row opens the organisation, or the application to withdraw it.
	 */
	public void setMyOrganizations() {
		orgLayout.removeAllViews();
		List<OrgInfoBean> orgs = OrgManager.getInstance().getAllOrgInfo();
		for (final OrgInfoBean org : orgs) {
			String name = org.getOrgShortName() != null && !"".equals(org.getOrgShortName()) ? org.getOrgShortName() : org.getOrgname();
			View row = buildRow(orgLayout, name);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BusinessCardActivity.this, OrganizationActivity.class);
					intent.putExtra("qyescode", org.getQyescode());
					startActivity(intent);
				}
			});
		}
		for (final OrgInfoBean apply : OrgApplyManager.getInstance().getAllOrgApplyInfo()) {
			if (OrgManager.getInstance().getOrgInfo(apply.getQyescode()) != null) {
				continue;
			}
			View row = buildRow(orgLayout, apply.getOrgname() + " " + getString(R.string.org_apply_waiting));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BusinessCardActivity.this, OrgInfoActivity.class);
					intent.putExtra(OrgInfoActivity.ACTIVITY_STATUS, OrgInfoActivity.ACTIVITY_NORMAL);
					intent.putExtra(OrgInfoActivity.QYESCODE, apply.getQyescode());
					intent.putExtra(OrgInfoActivity.ORG_CALCEL_APPLY, true);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * For a doctor: lists the diseases (content[].diseaseId, diseaseName of listDisease); a row opens
	 * the patients under that disease.
	 */
	public void setDisAndHos() {
		new AsyncTask<Void, Void, ApiMsg>() {
			@Override
			protected ApiMsg doInBackground(Void... params) {
				return AppApiService.listDisease();
			}

			@Override
			protected void onPostExecute(ApiMsg msg) {
				diseaseLayout.removeAllViews();
				if (msg == null || ApiUtil.checkErr(msg) || msg.getOrContent() == null) {
					return;
				}
				JSONArray diseases = ApiUtil.initJsonArray(msg.getOrContent());
				for (int i = 0; diseases != null && i < diseases.length(); i++) {
					JSONObject disease = diseases.optJSONObject(i);
					if (disease == null) {
						continue;
					}
					final String id = disease.optString("diseaseId");
					final String name = disease.optString("diseaseName");
					View row = buildRow(diseaseLayout, name);
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(BusinessCardActivity.this, PatientInDiseaseActivity.class);
							intent.putExtra("hosId", id);
							intent.putExtra("hosName", name);
							startActivity(intent);
						}
					});
				}
				diseaseLayout.setVisibility(diseaseLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
			}
		}.execute();
	}

	/** Fetches the count of new card news (friend and organisation requests) for the news row. */
	public void refreshAllCount() {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				int count = 0;
				try {
					HttpResponse response = WebsiteServiceInvoker.countAll4Card();
					if (HttpUtil.isAvaliable(response)) {
						JSONObject obj = new JSONObject(EntityUtils.toString(response.getEntity()));
						if ("true".equals(obj.optString("result")) && !obj.isNull("content")) {
							JSONArray content = obj.getJSONArray("content");
							for (int i = 0; i < content.length(); i++) {
								JSONObject item = content.getJSONObject(i);
								if ("news".equals(item.optString("key"))) {
									count += item.optInt("count");
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return count;
			}

			@Override
			protected void onPostExecute(Integer count) {
				if (count > 0) {
					countTextView.setText(count > 9 ? "9+" : String.valueOf(count));
					countTextView.setVisibility(View.VISIBLE);
				} else {
					countTextView.setVisibility(View.GONE);
				}
			}
		}.execute();
	}
}
