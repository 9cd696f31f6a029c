package com.daltavex.sns.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

/**
 * Common base of the plain screens (cards, organisations, settings pages). Subclasses only
 * override the standard lifecycle methods; the picture screens keep temp.jpg and crop.jpg in
 * fileDir.
 */
public class BaseActivity extends Activity {

	protected File fileDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/shangtan_cn/temp/");
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
	}
}
