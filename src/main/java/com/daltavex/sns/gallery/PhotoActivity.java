/*
 * Shows one local image as a preview and lets the user set two toggles: whether the picture is
 * picked, and whether the original-size image is wanted. The path and the starting picked state
 * come in as intent extras, while the original-size toggle always starts off. Both toggles go back
 * to the caller through setResult with the path as "path1". The send button does this and adds a
 * "send" extra; the back key does it without one. When the screen is opened from the news detail
 * screen, the pick toggle is hidden.
 */
package com.daltavex.sns.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;

public class PhotoActivity extends Activity {
	private ImageView image_show, imgAuOpen1, imgAuOpen2;
	private NativeImageLoader loader;
	private String path;
	/**
	 * flag1 is the original-size toggle and flag2 is the picked toggle; each click flips one and
	 * swaps its icon between select and selected.
	 */
	private boolean isChecked, flag1, flag2;
	private RelativeLayout choosed, yuantu_radioBtn;
	private TextView pic_size, send;
	/**
	 * Size of the file in megabytes, rounded to two decimals, or -1 when the file does not exist.
	 */
	private double size;
	// 判断Activity的来源
	String fromClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_cat_xml);

		loader = NativeImageLoader.getInstance();

		Intent i = getIntent();
		isChecked = i.getBooleanExtra("isChecked", false);
		// The path is used both to display the image and as the "path1" result, so callers must
		// supply it.
		path = (String) i.getExtras().get("path");
		fromClass = i.getStringExtra("fromClass");

		initView();

		// Caching is off in memory and on disk, so each preview decodes the file again;
		// IN_SAMPLE_INT downsamples by a whole-number factor and RGB_565 uses two bytes per pixel
		// to keep the bitmap small.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.friends_sends_pictures_no)   //设置图片在加载期间显示的图片
		.showImageOnFail(R.drawable.friends_sends_pictures_no)		//设置图片加载失败情况下显示的图片
				.cacheInMemory(false).cacheOnDisk(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		// Wraps the plain file path in the loader's file scheme so the image loader can resolve it
		// as a URI.
		String imageUrl = ImageDownloader.Scheme.FILE.wrap(path);
		ImageLoader.getInstance().displayImage(imageUrl,image_show,options);

	}

	private void initView() {
		imgAuOpen1 = (ImageView) findViewById(R.id.imgAuOpen1);
		imgAuOpen2 = (ImageView) findViewById(R.id.imgAuOpen2);
		send = (TextView) findViewById(R.id.send);
		pic_size = (TextView) findViewById(R.id.pic_size);
		image_show = (ImageView) findViewById(R.id.image_show);
		yuantu_radioBtn = (RelativeLayout) findViewById(R.id.yuantu_radioBtn);

		yuantu_radioBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (flag1) {
							flag1 = false;
							imgAuOpen1.setBackgroundResource(R.drawable.select);
						} else {
							flag1 = true;
							imgAuOpen1.setBackgroundResource(R.drawable.selected);
						}
						// The size is only computed and shown when the toggle turns on; turning it
						// off leaves the last text in place.
						if (flag1) {
							File file = new File(path);
							if (file.exists()) {
								try {
									FileInputStream fis = new FileInputStream(
											file);
									// available() on a freshly opened stream is taken as the
									// file's byte count.
									size = fis.available();
									fis.close();
									// 字节换算为MB，保留两位小数
									size = size / 1024 / 1024;
									BigDecimal b1 = new BigDecimal(size);
									size = b1.setScale(2,
											BigDecimal.ROUND_HALF_UP)
											.doubleValue();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								size = -1;
							}
							if (size != -1) {
								pic_size.setText(String.format(getResources()
										.getString(R.string.pic_size), size));
							}
						}
					}
				});
		// Starts the picked toggle from the caller's state, so reopening an already picked image
		// shows it selected.
		if (isChecked) {
			flag2 = true;
			imgAuOpen2.setBackgroundResource(R.drawable.selected);
		}
		choosed = (RelativeLayout) findViewById(R.id.choosed);
		choosed.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (flag2) {
							flag2 = false;
							imgAuOpen2
									.setBackgroundResource(R.drawable.select);
						} else {
							flag2 = true;
							imgAuOpen2
									.setBackgroundResource(R.drawable.selected);
						}
					}
				});
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断Activity的来源
				if (!flag2 && fromClass==null) {
					Toast.makeText(PhotoActivity.this, R.string.pick_pictures,
							Toast.LENGTH_SHORT).show();
					return;
				}
				boolean hasChoosed = flag2;
				boolean isYuanTu = flag1;
				Intent in = new Intent();
				// The "send" marker tells the caller to submit its whole selection at once, which
				// the back-key result does not do.
				in.putExtra("send", "send");
				in.putExtra("hasChoosed", hasChoosed);
				in.putExtra("isYuanTu", isYuanTu);
				in.putExtra("path1", path);
				PhotoActivity.this.setResult(Activity.RESULT_OK, in);
				finish();
			}
		});
		// fromClass is compared with Class.toString(), which is "class " plus the fully qualified
		// name, so callers must pass exactly that string.
		if (fromClass != null
				&& fromClass.equals(NewsDetailActivity.class.toString())) {
			choosed.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 从新闻详情进入时直接关闭
		if (fromClass != null
				&& fromClass.equals(NewsDetailActivity.class.toString())) {
			finish();
		}
		// 判断点击的物理键
		if (keyCode == event.KEYCODE_BACK) {
			boolean hasChoosed = flag2;
			boolean isYuanTu = flag1;
			Intent in = new Intent();
			in.putExtra("hasChoosed", hasChoosed);
			in.putExtra("isYuanTu", isYuanTu);
			in.putExtra("path1", path);
			PhotoActivity.this.setResult(Activity.RESULT_OK, in);
			finish();
		}
		// Other keys fall through to the default handling.
		return super.onKeyDown(keyCode, event);
	}

}
