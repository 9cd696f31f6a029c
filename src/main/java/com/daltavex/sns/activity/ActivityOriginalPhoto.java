package com.daltavex.sns.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.daltavex.sns.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows one picture, the "large" extra, at full size. The callers open it when the picture is
 * already in the image loader's disk cache.
 */
public class ActivityOriginalPhoto extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_original);
		ImageView imageView = (ImageView) findViewById(R.id.orig_pv);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("large"), imageView);
	}
}
