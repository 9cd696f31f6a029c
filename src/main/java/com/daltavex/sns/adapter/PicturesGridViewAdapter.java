/*
 * Shows thumbnails for a list of picture paths through Universal Image Loader, one square-height
 * cell per path. getView builds or reuses an ImageView, stores the raw path as the view's tag and
 * asks the loader to display it. toUri turns a leading-slash path into a file URI so the same
 * loader handles local files and URLs. Cached images are kept in memory and on disk with reduced
 * colour depth.
 */
package com.daltavex.sns.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.daltavex.sns.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

/**
 * Thumbnails of pictures given as local file paths or URLs. Each cell carries its path as tag, so
 * a click handler can open the picture.
 */
public class PicturesGridViewAdapter extends BaseAdapter {

	/**
	 * This size is in dp and is converted to pixels with the screen density when a cell is
	 * created.
	 */
	private static final int CELL_SIZE_DP = 80;

	private final Activity activity;
	private final List<String> pathes;
	private final DisplayImageOptions options;

	public PicturesGridViewAdapter(Activity activity, List<String> pathes) {
		this.activity = activity;
		this.pathes = pathes;
		// One placeholder serves for both loading and failure; RGB_565 uses 2 bytes per pixel
		// instead of 4, and IN_SAMPLE_INT decodes at an integer fraction of full size.
		this.options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.friends_sends_pictures_no)
				.showImageOnFail(R.drawable.friends_sends_pictures_no)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return pathes.size();
	}

	@Override
	public Object getItem(int position) {
		return pathes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			// Example: at density 2.0, 80 dp becomes 160 px; the cast drops any fraction.
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CELL_SIZE_DP,
					activity.getResources().getDisplayMetrics());
			imageView = new ImageView(activity);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The cell fills the column width with a fixed height, and CENTER_CROP fills it
			// without distortion.
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
		}
		String path = pathes.get(position);
		// The tag holds the raw path, not the converted URI, so click handlers can read the
		// original value.
		imageView.setTag(path);
		ImageLoader.getInstance().displayImage(toUri(path), imageView, options);
		return imageView;
	}

	/** A plain file path becomes a file:// URI; URLs stay as they are. */
	static String toUri(String path) {
		if (path.startsWith("/")) {
			return ImageDownloader.Scheme.FILE.wrap(path);
		}
		return path;
	}
}
