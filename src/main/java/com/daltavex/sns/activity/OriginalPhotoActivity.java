/*
 * Reads the picture list once, then backs a ViewPager with an adapter that creates one ImageView
 * per page on demand and removes it when the pager discards that page. Each page's view is also
 * the key object the pager keeps, which is why isViewFromObject compares by identity.
 */
package com.daltavex.sns.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daltavex.sns.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * Pages through the pictures of the "pathes" extra (maps with "large" and, for network pictures,
 * "small"), starting at "position". Each page loads the large picture.
 */
public class OriginalPhotoActivity extends BaseActivity {

	private List<Map<String, String>> pathes;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_original_photo);
		pathes = (List<Map<String, String>>) getIntent().getSerializableExtra("pathes");
		ViewPager viewPager = (ViewPager) findViewById(R.id.ori_vp);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// A missing extra gives a pager with no pages instead of a crash.
				return pathes == null ? 0 : pathes.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(OriginalPhotoActivity.this);
				// The view is attached before loading starts, and instantiateItem returns that
				// same view as the page's key.
				container.addView(imageView);
				// Only "large" is loaded here; the "small" entry is not read.
				ImageLoader.getInstance().displayImage(pathes.get(position).get("large"), imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Defaults to 0, the first picture.
		viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
	}
}
