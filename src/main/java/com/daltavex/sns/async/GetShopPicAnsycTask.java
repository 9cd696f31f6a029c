/*
 * Fetches a shop's picture list in the background and fills a fixed row of four image views on the
 * calling activity. doInBackground keeps the qyescode in a field because onPostExecute needs it
 * again to build each image path. An error answer or missing content yields null, and then the
 * views are left as they were.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.ApiUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;

/**
 * Shows up to four pictures of a shop on a card; execute(shop qyescode). The pictures are the
 * relative image paths of shangtan/getPicsByQyescode (content[]); unused picture views are hidden.
 */
public class GetShopPicAnsycTask extends AsyncTask<String, Integer, JSONArray> {

	/**
	 * Slot order decides placement: picture i goes to IMAGE_IDS[i], so pictures after the fourth
	 * are never shown.
	 */
	private static final int[] IMAGE_IDS = {R.id.shop_image1, R.id.shop_image2, R.id.shop_image3, R.id.shop_image4};
	private Activity mActivity;
	private String fQyescode;

	public GetShopPicAnsycTask(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	protected JSONArray doInBackground(String... params) {
		fQyescode = params[0];
		ApiMsg msg = AppApiService.getPicsByQyescode(fQyescode);
		if (msg == null || ApiUtil.checkErr(msg) || msg.getOrContent() == null) {
			return null;
		}
		return ApiUtil.initJsonArray(msg.getOrContent());
	}

	@Override
	protected void onPostExecute(JSONArray pictures) {
		super.onPostExecute(pictures);
		if (pictures == null) {
			return;
		}
		for (int i = 0; i < IMAGE_IDS.length; i++) {
			ImageView imageView = (ImageView) mActivity.findViewById(IMAGE_IDS[i]);
			// A layout that lacks one of the slots is skipped, not treated as an error.
			if (imageView == null) {
				continue;
			}
			// With two pictures, slots 0 and 1 show them and slots 2 and 3 are hidden; an empty
			// array hides all four.
			if (i < pictures.length()) {
				imageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(
						ApplicationFileServiceInvoker.getImagePath(fQyescode, pictures.optString(i)), imageView);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
	}
}
