/*
 * Both touch entry points are gated by one flag, so swiping can be switched off without changing
 * anything else about the pager.
 */
package com.daltavex.sns.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off with setScanScroll(false).
 */
public class NoScrollVP extends ViewPager {

	private boolean scanScroll = true;

	public NoScrollVP(Context context) {
		super(context);
	}

	public NoScrollVP(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScanScroll(boolean scanScroll) {
		this.scanScroll = scanScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When the flag is false, super is skipped and false is returned, so touches go to the
		// page's children instead.
		return scanScroll && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scanScroll && super.onTouchEvent(event);
	}
}
