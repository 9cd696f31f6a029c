package com.daltavex.sns.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width through a fixed ratio (width / height), e.g. 1.777 for
 * 16:9. Without a ratio it measures like a plain ImageView.
 */
public class AutoSizeImageVIew extends ImageView {

	private float ratio = 0f;

	public AutoSizeImageVIew(Context context) {
		super(context);
	}

	public AutoSizeImageVIew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (ratio > 0f) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = (int) (width / ratio);
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
