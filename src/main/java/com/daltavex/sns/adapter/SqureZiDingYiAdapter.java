/*
 * Builds one horizontal page per group from a JSONArray of groups, each with an "items" array. For
 * every item whose "image" string parses to a non-empty array, the first entry's cloudPath is
 * resolved against QyesApp.mainCompany and loaded into an equal-width image view. Bad data for one
 * item only skips that item. A group without "items" leaves its page empty, but the page is still
 * added. Pages are built anew each time and are never cached.
 */
package com.daltavex.sns.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom square section (type "3"): one page per group, showing the first image of each item of
 * the group side by side. An item's "image" is a JSON array, in a string, of {cloudPath}.
 */
public class SqureZiDingYiAdapter extends PagerAdapter {

	private final Activity activity;
	private final JSONArray groups;
	/**
	 * These options are shared by every image this adapter loads, and they set no placeholder, so
	 * a cell stays blank until its image arrives.
	 */
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public SqureZiDingYiAdapter(Activity activity, JSONArray groups) {
		this.activity = activity;
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups.length();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A new layout is built on every call, so a page that is destroyed and shown again reloads
		// its images through the loader's cache.
		LinearLayout page = new LinearLayout(activity);
		page.setOrientation(LinearLayout.HORIZONTAL);
		try {
			// A missing "items" key throws to the outer catch, and the page is then added with no
			// images.
			JSONArray items = groups.getJSONObject(position).getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// Items without an image are skipped, so the page can hold fewer views than the
				// group has items.
				if (!item.has("image")) {
					continue;
				}
				String url;
				try {
					// "image" is a string that holds JSON, so it is parsed a second time here.
					JSONArray images = new JSONArray(item.getString("image"));
					if (images.length() == 0) {
						continue;
					}
					url = ApplicationFileServiceInvoker.getImagePath(QyesApp.mainCompany,
							images.getJSONObject(0).getString("cloudPath"));
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				ImageView imageView = new ImageView(activity);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// A width of 0 with weight 1 shares the width equally; with 3 images, each gets a
				// third.
				page.addView(imageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
				ImageLoader.getInstance().displayImage(url, imageView, options);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The page is added even after a parse failure, so the pager always gets a view for this
		// position.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
