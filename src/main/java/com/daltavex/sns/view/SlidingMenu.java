package com.daltavex.sns.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Side menu: a HorizontalScrollView whose only child is a horizontal layout holding the menu
 * first and the content second. The menu is as wide as the screen less a right margin, the
 * content as wide as the screen. Declared without a child, it makes that layout itself with two
 * empty panels. It starts closed; toggle() and a horizontal drag open and close it.
 */
public class SlidingMenu extends HorizontalScrollView {

	private static final int RIGHT_PADDING_DP = 80;

	private int menuWidth;
	private int rightPadding;
	private boolean measured = false;
	private boolean isOpen = false;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		rightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RIGHT_PADDING_DP,
				context.getResources().getDisplayMetrics());
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ensureLayout();
	}

	private void ensureLayout() {
		if (getChildCount() == 0) {
			LinearLayout wrapper = new LinearLayout(getContext());
			wrapper.setOrientation(LinearLayout.HORIZONTAL);
			wrapper.addView(new FrameLayout(getContext()), new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT));
			wrapper.addView(new FrameLayout(getContext()), new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT));
			addView(wrapper, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/** The menu panel, the first child of the inner layout. */
	public ViewGroup getMenu() {
		ensureLayout();
		return (ViewGroup) ((ViewGroup) getChildAt(0)).getChildAt(0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!measured && getChildCount() > 0) {
			ViewGroup wrapper = (ViewGroup) getChildAt(0);
			if (wrapper.getChildCount() >= 2) {
				int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
				menuWidth = screenWidth - rightPadding;
				wrapper.getChildAt(0).getLayoutParams().width = menuWidth;
				wrapper.getChildAt(1).getLayoutParams().width = screenWidth;
				measured = true;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			scrollTo(isOpen ? 0 : menuWidth, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (getScrollX() >= menuWidth / 2) {
				closeMenu();
			} else {
				openMenu();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void openMenu() {
		smoothScrollTo(0, 0);
		isOpen = true;
	}

	private void closeMenu() {
		smoothScrollTo(menuWidth, 0);
		isOpen = false;
	}

	/** Opens the menu when closed and closes it when open. */
	public void toggle() {
		if (isOpen) {
			closeMenu();
		} else {
			openMenu();
		}
	}
}
