/*
 * An ImageView with two constructors; the AttributeSet one lets XML layouts inflate it.
 */
package com.daltavex.sns.cs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Floating button over the notes list.
 */
public class FloatView extends ImageView {

	public FloatView(Context context) {
		super(context);
	}

	public FloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
