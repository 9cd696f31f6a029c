package com.daltavex.sns.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Container of the banner carousel at the top of the square screen; the screen reads its height
 * to fade the title bar.
 */
public class ImageCycleView extends FrameLayout {

	public ImageCycleView(Context context) {
		super(context);
	}

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
