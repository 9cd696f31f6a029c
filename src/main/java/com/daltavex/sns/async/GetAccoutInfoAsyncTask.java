/*
 * Fetches a card on a background thread, choosing the endpoint by bizcardType. It turns the JSON
 * content into a string map, updates or inserts that map in the matching table, and returns it.
 * Any failure falls back to the stored personal card, or to null for the organisation case;
 * failures include an unreachable server, a false result or a parse error. onPostExecute closes
 * the optional dialog, shows a failure toast only when the dialog was shown, and otherwise passes
 * the map to deliver, which a subclass can override.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Loads a card; execute(fLoginId, fQyescode, tQyescode). PERSONAL_BIZCARD reads the person's card
 * (user/getUserCardInfo) into bizcard_info, BIZCARD_IN_ORGANIZATION the person's place in the
 * organisation tQyescode (user/getUserCardInfoInCompany) into bizcard_info_org. The card goes to
 * BizcardShowActivity.setPersonalData or setDataInOrg; when the server cannot be reached, the
 * stored personal card is shown instead.
 */
public class GetAccoutInfoAsyncTask extends AsyncTask<String, Integer, Map<String, String>> {

	private static final String TAG = "GetAccoutInfoAsyncTask";
	/** Columns of bizcard_info that a card answer fills. */
	private static final String[] CARD_COLUMNS = {"qyescode", "idNum", "loginId", "name", "gender", "address",
			"mobile_phone", "tel_phone", "qq", "mail", "name_ver", "company", "album", "avatar_ver", "inSameCompany",
			"canSeePhone", "status", "mainCompany", "signature", "isDoctor", "diseaseName", "diseaseId", "diagnoseDate",
			"hospitalCode", "mainDoctor", "mainDoctorName", "companyName", "birthday", "age", "hasShop",
			"zhuGongZhongHao", "diseaseInfos", "website"};
	/** Columns of bizcard_info_org that an answer in an organisation fills. */
	private static final String[] ORG_COLUMNS = {"tQyescode", "tLoginId", "loginId", "deptName", "deptId", "position",
			"isCompanyAdmin", "isAdmin"};

	private Activity mActivity;
	private boolean showDialog;
	private boolean setHeadImg;
	private String bizcardType;
	private boolean fromOrgnization;
	/**
	 * Created only when showDialog is true, so onPostExecute checks it for null.
	 */
	private ProgressDialog dialog;

	public GetAccoutInfoAsyncTask(Activity activity, boolean showDialog, boolean setHeadImg, String bizcardType,
			boolean fromOrgnization) {
		this.mActivity = activity;
		this.showDialog = showDialog;
		this.setHeadImg = setHeadImg;
		this.bizcardType = bizcardType;
		this.fromOrgnization = fromOrgnization;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showDialog) {
			dialog = new ProgressDialog(mActivity);
			dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
			dialog.show();
		}
	}

	@Override
	protected Map<String, String> doInBackground(String... params) {
		String fLoginId = params[0];
		String fQyescode = params[1];
		String tQyescode = params[2];
		boolean inOrg = BizcardShowActivity.BIZCARD_IN_ORGANIZATION.equals(bizcardType);
		try {
			HttpResponse httpResponse = inOrg ? ApplicationServiceInvoker.getUserCardInfoInCompany(fLoginId, tQyescode)
					: WebsiteServiceInvoker.getUserCardInfo(fLoginId, fQyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				JSONObject jsonObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				// Both a "true" result and a content object are required; anything else drops
				// through to the stored fallback below.
				if ("true".equals(jsonObj.optString("result")) && jsonObj.optJSONObject("content") != null) {
					Map<String, String> map = json2Map(jsonObj.getJSONObject("content"));
					if (inOrg) {
						// The organisation code is not in the answer's content, so it is added for
						// the tQyescode column. The row itself is matched by tLoginId.
						map.put("tQyescode", tQyescode);
						saveCard("bizcard_info_org", ORG_COLUMNS, "tLoginId", map);
					} else {
						if (!map.containsKey("loginId")) {
							map.put("loginId", fLoginId);
						}
						// Missing gender, address and signature become empty strings, so an update
						// clears these three columns. Other missing columns keep their stored
						// values.
						for (String key : new String[]{"gender", "address", "signature"}) {
							if (!map.containsKey(key)) {
								map.put(key, "");
							}
						}
						saveCard("bizcard_info", CARD_COLUMNS, "loginId", map);
					}
					return map;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
		// Reached on every failure path, including the exceptions caught above. Only the personal
		// case has a stored fallback.
		return inOrg ? null : new FriendService(mActivity).getPersonalBizcardInfo(fLoginId);
	}

	/**
	 * Every field as text; arrays and objects (album, diseaseInfos) keep their JSON text and JSON
	 * null is left out.
	 */
	private static Map<String, String> json2Map(JSONObject content) {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = content.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// isNull is true for absent keys and for JSON null, so a null field never becomes the
			// text "null".
			if (!content.isNull(key)) {
				map.put(key, content.opt(key).toString());
			}
		}
		return map;
	}

	/**
	 * Updates the stored row whose keyColumn matches the card, or inserts it.
	 */
	private static void saveCard(String table, String[] columns, String keyColumn, Map<String, String> map) {
		String key = map.get(keyColumn);
		// Without a value in the key column there is no row to match, so nothing is saved. The map
		// is still returned to the caller.
		if (key == null) {
			return;
		}
		ContentValues values = new ContentValues();
		for (String column : columns) {
			// Only columns present in the answer are written. Answer keys outside the list are
			// ignored, and on update any column the answer lacks keeps its stored value.
			if (map.containsKey(column)) {
				values.put(column, map.get(column));
			}
		}
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			// update returns the number of rows changed, and zero means no row is stored for this
			// key, so the card is inserted. For example, a first load for loginId u1 updates 0
			// rows and inserts one; a second load updates that row.
			if (db.update(table, values, keyColumn + "=?", new String[]{key}) == 0) {
				db.insert(table, null, values);
			}
		} finally {
			DBHolder.closedb(db);
		}
	}

	@Override
	protected void onPostExecute(Map<String, String> map) {
		super.onPostExecute(map);
		if (dialog != null) {
			dialog.dismiss();
		}
		if (map == null) {
			if (showDialog) {
				Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
			}
		} else {
			deliver(map);
		}
	}

	/**
	 * Hands the loaded card to the screen.
	 */
	protected void deliver(Map<String, String> map) {
		if (mActivity instanceof BizcardShowActivity) {
			if (BizcardShowActivity.BIZCARD_IN_ORGANIZATION.equals(bizcardType)) {
				((BizcardShowActivity) mActivity).setDataInOrg(map);
			} else {
				((BizcardShowActivity) mActivity).setPersonalData(map, setHeadImg, fromOrgnization);
			}
		}
	}
}
