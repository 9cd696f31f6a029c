/*
 * A child counts as a drawer only when its index is 1 or above and its resolved horizontal gravity
 * is left or right. Visibility is the only open/closed state: openDrawerView takes the first
 * visible drawer. Touch interception and onTouchEvent both use that view to hide it or consume
 * touches.
 */
package com.daltavex.sns.cs.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame holding the content as first child and side drawers as further children placed with
 * layout_gravity start/left or end/right. Drawers start hidden; openDrawer shows one, and a touch
 * outside an open drawer hides it again.
 */
public class CustomDrawerLayout extends FrameLayout {

	public CustomDrawerLayout(Context context) {
		super(context);
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Index 0 is the content and is never hidden, even if it has a side gravity.
		for (int i = 1; i < getChildCount(); i++) {
			if (isDrawer(getChildAt(i))) {
				getChildAt(i).setVisibility(View.GONE);
			}
		}
	}

	/** gravity is Gravity.START/LEFT or Gravity.END/RIGHT. */
	public void openDrawer(int gravity) {
		// START and END are resolved by layout direction, e.g. START in a right-to-left layout
		// gives RIGHT, matching drawerSide.
		int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawer(child) && drawerSide(child) == side) {
				child.setVisibility(View.VISIBLE);
				// bringToFront moves the drawer to the last index, drawing it above the content,
				// which stays at index 0.
				child.bringToFront();
				return;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View open = openDrawerView();
			if (open != null) {
				Rect rect = new Rect();
				open.getHitRect(rect);
				// A down outside the open drawer's bounds hides it and returns true, so the
				// gesture does not reach the content.
				if (!rect.contains((int) ev.getX(), (int) ev.getY())) {
					open.setVisibility(View.GONE);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a drawer is open, every touch reaching this layout is consumed.
		return openDrawerView() != null || super.onTouchEvent(event);
	}

	private View openDrawerView() {
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawer(child) && child.getVisibility() == View.VISIBLE) {
				return child;
			}
		}
		return null;
	}

	private boolean isDrawer(View child) {
		int side = drawerSide(child);
		return side == Gravity.LEFT || side == Gravity.RIGHT;
	}

	private int drawerSide(View child) {
		int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
		// -1 is FrameLayout's unset gravity; returning 0 keeps a child without layout_gravity from
		// counting as a drawer.
		if (gravity == -1) {
			return 0;
		}
		return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}
}
