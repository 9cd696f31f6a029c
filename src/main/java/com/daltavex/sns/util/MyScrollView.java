/*
 * Extends ScrollView so one listener hears each scroll offset change, receiving the view itself so
 * a single listener can serve several scroll views.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll position change to a listener.
 */
public class MyScrollView extends ScrollView {

	public interface onScrollChageListener {
		void onScrollChage(ScrollView who, int l, int t, int oldl, int oldt);
	}

	private onScrollChageListener onScrollChangeListener;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangeListener(onScrollChageListener listener) {
		this.onScrollChangeListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// ScrollView's own handling runs first; with no listener set the change simply goes
		// unreported.
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangeListener != null) {
			onScrollChangeListener.onScrollChage(this, l, t, oldl, oldt);
		}
	}
}
