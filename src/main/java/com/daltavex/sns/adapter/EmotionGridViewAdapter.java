/*
 * Feeds a grid with one image cell per drawable resource id, in array order. Cells are plain
 * ImageViews built in code, and getItem returns the id boxed as an Integer.
 */
package com.daltavex.sns.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * One page of the emotion picker: a grid of emotion drawables, one cell per resource id.
 */
public class EmotionGridViewAdapter extends BaseAdapter {

	private final Activity activity;
	private final int[] imageIds;

	public EmotionGridViewAdapter(Activity activity, int[] imageIds) {
		this.activity = activity;
		this.imageIds = imageIds;
	}

	@Override
	public int getCount() {
		return imageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return imageIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// The instanceof test also covers a null convertView, so any other kind of view is
		// replaced rather than cast.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(activity);
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Grid children need AbsListView.LayoutParams; the cell fills the column width and
			// takes the image's height.
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			imageView.setPadding(5, 5, 5, 5);
		}
		// The image is set on every bind because a recycled cell still shows its previous emotion.
		imageView.setImageResource(imageIds[position]);
		return imageView;
	}
}
