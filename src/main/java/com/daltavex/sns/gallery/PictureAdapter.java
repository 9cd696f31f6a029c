/*
 * Each getView binds a possibly recycled cell: it squares the image to the column width, loads the
 * file through the shared ImageLoader, sets the check box from pathesItems and attaches a fresh
 * listener for that cell's path. pathesItems is the adapter's only changing state and is handed
 * out by reference, so callers see every check and uncheck. This class never adds the "+++yuanTu"
 * form itself; it only recognises and removes it.
 */
package com.daltavex.sns.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;

/**
 * Grid of local pictures with a check box each. Checked paths are collected in getPathesItems();
 * together with the pictures picked before (pic_count) at most max may be checked.
 */
public class PictureAdapter extends BaseAdapter {

	private final Activity activity;
	private final ArrayList<String> list;
	private final int picCount;
	private final GridView gridView;
	private final int max;
	private final ArrayList<String> pathesItems = new ArrayList<String>();
	/**
	 * Local files need no disk cache; RGB_565 takes two bytes a pixel instead of four, and
	 * IN_SAMPLE_INT decodes with an integer subsampling factor.
	 */
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.friends_sends_pictures_no)
			.showImageOnFail(R.drawable.friends_sends_pictures_no)
			.cacheInMemory(true).cacheOnDisk(false)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public PictureAdapter(Activity activity, ArrayList<String> list, int picCount, GridView gridView, int max) {
		this.activity = activity;
		this.list = list;
		this.picCount = picCount;
		this.gridView = gridView;
		this.max = max;
	}

	public ArrayList<String> getPathesItems() {
		return pathesItems;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.picture_selector_item, null);
		}
		final String path = list.get(position);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.child_image);
		// Square cells: as high as the grid's columns are wide.
		int columnWidth = gridView.getColumnWidth();
		if (columnWidth > 0) {
			imageView.getLayoutParams().height = columnWidth;
		}
		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), imageView, options);

		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.child_checkbox);
		// Restored on every bind, since a recycled cell still shows the previous path's state.
		checkBox.setChecked(isChecked(path));
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box has already toggled when onClick runs, so this is the new state.
				if (checkBox.isChecked()) {
					// Example: picCount 3, max 9 and six checked give 3 + 6 = 9, so the seventh
					// tick is undone and the tip shows.
					if (picCount + pathesItems.size() >= max) {
						checkBox.setChecked(false);
						Toast.makeText(activity, activity.getString(R.string.max_pictures_tip, max),
								Toast.LENGTH_SHORT).show();
					} else if (!isChecked(path)) {
						pathesItems.add(path);
					}
				} else {
					// Both forms are removed because either may be in the list.
					pathesItems.remove(path);
					pathesItems.remove(path + "+++yuanTu");
				}
			}
		});
		return convertView;
	}

	/** A path picked in original size is kept with the "+++yuanTu" suffix. */
	private boolean isChecked(String path) {
		return pathesItems.contains(path) || pathesItems.contains(path + "+++yuanTu");
	}
}
