/*
 * Shows one or more pictures full screen in a ViewPager. onCreate turns the extras into the pathes
 * list, builds one set of image options, and gives the pager an adapter that makes an ImageView
 * per page and loads it through ImageLoader. The pager then opens at the requested position when
 * that position is valid.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.daltavex.sns.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Full-screen picture viewer. Extras: "pathes" (list of {large, small}) with "position", or a single
 * "url"; "defaultimgid" is shown while loading and on failure. Paths may be URLs or local files. A
 * tap closes the viewer.
 */
public class StandardImageXML extends Activity {

	private List<Map<String, String>> pathes;
	private DisplayImageOptions options;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_standardimagexml);

		pathes = (List<Map<String, String>>) getIntent().getSerializableExtra("pathes");
		// Without "pathes", a single "url" becomes a one-entry list. With neither extra the list
		// stays empty and the pager shows no pages.
		if (pathes == null) {
			pathes = new ArrayList<Map<String, String>>();
			String url = getIntent().getStringExtra("url");
			if (url != null) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("large", url);
				map.put("small", url);
				pathes.add(map);
			}
		}
		int defaultImgId = getIntent().getIntExtra("defaultimgid", R.drawable.friends_sends_pictures_no);
		// Images are cached in memory and on disk and subsampled to the view size. RGB_565 uses 2
		// bytes per pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultImgId)
				.showImageOnFail(defaultImgId)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pathes.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// This holds because instantiateItem returns the ImageView itself as the page key.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(StandardImageXML.this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				// Only the "large" entry of each map is displayed.
				String path = pathes.get(position).get("large");
				if (path != null && path.startsWith("/")) {
					path = ImageDownloader.Scheme.FILE.wrap(path);
				}
				ImageLoader.getInstance().displayImage(path, imageView, options);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages scrolled away are removed, so the pager keeps only the ImageViews near the
				// current page.
				container.removeView((View) object);
			}
		});
		int position = getIntent().getIntExtra("position", 0);
		// An out-of-range position, such as 5 with three pictures, is ignored and the pager stays
		// on the first page.
		if (position >= 0 && position < pathes.size()) {
			viewPager.setCurrentItem(position);
		}
	}
}
