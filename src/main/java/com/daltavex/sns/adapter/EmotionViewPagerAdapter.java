/*
 * Serves a fixed list of prebuilt page views to a ViewPager. Each page view is itself the key
 * object, and it is detached from any old parent before being attached.
 */
package com.daltavex.sns.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the emotion picker, one prepared grid view per page.
 */
public class EmotionViewPagerAdapter extends PagerAdapter {

	private final List<View> views;

	public EmotionViewPagerAdapter(List<View> views, Activity activity) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key returned by instantiateItem is the view itself, so identity is the match.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// addView throws if the child already has a parent, so a page left attached elsewhere is
		// removed first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
