/*
 * Lists every image on external storage in a grid, lets the user pick up to a maximum, and returns
 * the chosen paths to the caller. A background thread queries the media store, keeps only existing
 * picture files in reversed order, and posts SCAN_OK so the adapter is built on the main thread.
 * Tapping a cell opens PhotoActivity as a preview, and its result is merged into the adapter's
 * list of chosen paths. In that list, a path ending in "+++yuanTu" means the original image was
 * requested. A non-empty list is returned under PATH_LIST from onPause.
 */
package com.daltavex.sns.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PictureShowerActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final int SCAN_OK = 1;
	private GridView gridView;
	private PictureAdapter adapter;
	/**
	 * Number of already picked pictures, passed in by the caller under PATH_COUNT and handed to
	 * the adapter together with max.
	 */
	private int pic_count;
	private List<String> currPath;
	private ProgressDialog mProgressDialog;
	private ArrayList<String> allList = new ArrayList<String>();
	private ArrayList<String> list;
	private Button translateBtn;
	/**
	 * Checkbox of the cell tapped last; onActivityResult sets it from the preview result, so it
	 * must belong to the cell that was opened.
	 */
	private CheckBox cb;
	public static final String PATH_LIST = "path_list";
	// 设置最大选取图片数
	public static final String MAX = "max";
	public static final String PATH_COUNT = "path_count";
	// 用户选择预览后
	// 调用图片原图
	public final int CHAKAN_YUANTU = 100;
	private Intent photoIntent;
	/**
	 * One result intent, filled in and returned by onPause.
	 */
	private Intent data = new Intent();
	private String picPath;

	private int max;

	/**
	 * The adapter only exists after this message is handled. Until then, onActivityResult
	 * would dereference null.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCAN_OK:
				// The dialog was shown in getImages before the thread started; this handler was
				// created on the main thread, so the adapter is built there.
				mProgressDialog.dismiss();
				adapter = new PictureAdapter(PictureShowerActivity.this,
						allList, pic_count, gridView, max);
				gridView.setAdapter(adapter);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.picture_selector_xml);
		gridView = (GridView) findViewById(R.id.child_grid);
		translateBtn = (Button) findViewById(R.id.translate_btn);
		// 加载所有图片
		getImages();
		gridView.setOnItemClickListener(this);
		max = getIntent().getIntExtra(MAX, 0);
		// A missing or zero MAX ends the screen without setting a result.
		if (max == 0) {
			finish();
		} else {
			pic_count = getIntent().getIntExtra(PATH_COUNT, 0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		cb = (CheckBox) view.findViewById(R.id.child_checkbox);
		// Cells without a checkbox are treated as unchecked.
		boolean isChecked = false;
		if (cb != null) {
			isChecked = cb.isChecked();
		}
		photoIntent = new Intent(PictureShowerActivity.this,
				PhotoActivity.class);
		System.out.println(" werett " + parent.getAdapter().getItem(position));
		// The adapter's item at each position is the image's path string.
		picPath = (String) parent.getAdapter().getItem(position);
		photoIntent.putExtra("path", picPath);
		photoIntent.putExtra("isChecked", isChecked);
		startActivityForResult(photoIntent, CHAKAN_YUANTU);
	}

	public void onClick(View view) {

		// The adapter is null until the scan message is handled; no selection shows a toast,
		// otherwise the result is returned the same way as when the screen is left.
		list = adapter != null ? adapter.getPathesItems() : null;
		if (list == null || list.size() == 0) {
			list = null;
			Toast.makeText(PictureShowerActivity.this, R.string.pick_pictures,
					Toast.LENGTH_SHORT).show();
		} else {
			// onPause is called directly so that the non-empty list is put into the result and the
			// activity finishes.
			onPause();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// list is only assigned in onClick, so an ordinary pause, such as opening the preview,
		// finds it null and returns nothing.
		if (list != null && list.size() != 0) {
			data.putStringArrayListExtra(PictureShowerActivity.PATH_LIST, list);
			// -1 is the value of Activity.RESULT_OK.
			setResult(-1, data);
			finish();
		}
	}

	/**
	 * 利用ContentProvider扫描手机中所有的图片
	 */
	private void getImages() {
		// Without mounted external storage no scan runs, no dialog is shown and the adapter stays
		// null.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "没有SD卡", Toast.LENGTH_SHORT).show();
			return;
		}
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
		new Thread(new Runnable() {

			@Override
			public void run() {

				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = PictureShowerActivity.this
						.getContentResolver();

				// No selection or sort order is given, so every image row comes back in the
				// provider's default order; only the DATA column is read.
				Cursor mCursor = mContentResolver.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media._ID,
								MediaStore.Images.Media.BUCKET_ID,
								MediaStore.Images.Media.PICASA_ID,
								MediaStore.Images.Media.DATA,
								MediaStore.Images.Media.DISPLAY_NAME,
								MediaStore.Images.Media.TITLE,
								MediaStore.Images.Media.SIZE,
								MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
						null,
						null,
						null);

				int count = mCursor.getCount();

				while (mCursor.moveToNext()) {
					// 获取图片的路径
					String path = mCursor.getString(mCursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					// A row is skipped when its path fails the picture check or its file no longer
					// exists.
					if (!NewsDetailActivity.isPicture(path))// 判断是否是一个图片
					{
						continue;
					}
					File tempFile = new File(path);
					// 判断存储路径是否存在
					if (tempFile.exists()) {
						allList.add(path);
					} else {
						continue;
					}
				}
				// 释放资源
				mCursor.close();
				// Reverses the provider order; for example, rows A, B, C are shown as C, B, A.
				Collections.reverse(allList);
				// 通知Handler扫描图片完成
				mHandler.sendEmptyMessage(SCAN_OK);
			}
		}).start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled previews and other request codes are ignored.
		if (requestCode == CHAKAN_YUANTU && resultCode == Activity.RESULT_OK) {
			boolean hasChoosed = data.getBooleanExtra("hasChoosed", false);
			boolean isYuanTu = data.getBooleanExtra("isYuanTu", false);
			String path = data.getStringExtra("path1");
			ArrayList<String> list = adapter.getPathesItems();
			if (hasChoosed) {
				cb.setChecked(true);
				if (list != null && !list.contains(path)) {
					// Picking adds the plain path, or replaces a "+++yuanTu" entry for it in
					// place; for example, [a, b+++yuanTu] with b picked becomes [a, b].
					int yuanTuIndex = list.indexOf(path + "+++yuanTu");
					if (yuanTuIndex >= 0) {
						list.set(yuanTuIndex, path);
					} else {
						list.add(path);
					}
				}
			} else {
				// Unpicking removes both the plain and the suffixed form of the path.
				cb.setChecked(false);
				if (list.contains(path)) {
					list.remove(path);
				}
				list.remove(path + "+++yuanTu");
			}
			// For a picked image with the original requested, the plain entry at index i is
			// swapped in place for path plus "+++yuanTu", keeping its order; for example, [a, b]
			// becomes [a, b+++yuanTu].
			if (hasChoosed && isYuanTu) {
				if (list != null) {
					if (!list.contains(path)) {
						list.add(path + "+++yuanTu");
					} else {
						for (int i = 0; i < list.size(); i++) {
							String source = list.get(i);
							if (path != null && path.equals(source)) {
								list.remove(i);
								list.add(i, source + "+++yuanTu");
							}
						}
					}
				}
			}
			// A "send" marker from the preview submits the selection right away through onClick,
			// as if the button had been pressed.
			String send = data.getStringExtra("send");
			if (send != null && "send".equals(send)) {
				onClick(null);
			}
		}

	}

}
