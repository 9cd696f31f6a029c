package com.daltavex.sns.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNoteActivity extends DaltavexActivity implements
		OnOptionsSelectedLinstener, SensorEventListener {

	public LinearLayout attachImgLayout, attachmentLayout, attachVideoLayout;
	public RelativeLayout audioLayout;
	public List<Bitmap> recycleBitmapList = new ArrayList<Bitmap>();
	public String fid;
	public HorizontalScrollView imgScroll;
	public PopupWindow selectPopupWindow = null;
	public View valueview;
	public String qyescode;// 企业代码
	public ImageButton audioBtn;
	private Map<String, String> m;
	public boolean flag = false;

	/** 已添加的附件 */
	private List<Map<String, String>> attachList = new ArrayList<Map<String, String>>();
	public JSONArray receiverInfo = new JSONArray();
	private PopupWindow popupWindow;
	private RelativeLayout recordLayout;
	private SensorManager _sensorManager = null;

	private void createFileItemOfField4Edit(String filePath, String newPath) {
		final LinearLayout itemLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.item_attachment, null);
		itemLayout.setTag(newPath);
		TextView tv = (TextView) itemLayout.findViewById(R.id.name);
		tv.setText(filePath.substring(filePath.lastIndexOf(File.separator) + 1));
		tv.setTag(newPath);

		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds newPath, the file that is opened, while the label shows only the
				// last segment of filePath.
				if (Utils.canOpenFileType(v.getTag().toString())) {
					Utils.openFile(v.getTag().toString(), CreateNoteActivity.this);
				} else {
					Toast.makeText(
							CreateNoteActivity.this,
							getResources().getString(R.string.cannot_open_file)
									+ v.getTag().toString(), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		itemLayout.findViewById(R.id.del).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The list row is found three levels above the delete button, so this
						// depends on how item_attachment nests its views.
						LinearLayout parent = (LinearLayout) v.getParent().getParent()
								.getParent();
						parent.removeView(itemLayout);
					}
				});

		((LinearLayout) valueview).addView(itemLayout);
		valueview.setFocusable(true);
		valueview.requestFocus();
	}

	private void createFileItemOfField(String filePath, String newPath) {
		final LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
		itemLayout.setTag(newPath);
		TextView tv = (TextView) itemLayout.findViewById(R.id.name);
		tv.setText(filePath.substring(filePath.lastIndexOf(File.separator) + 1));
		tv.setTag(newPath);

		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.canOpenFileType(v.getTag().toString())) {
					Utils.openFile(v.getTag().toString(), CreateNoteActivity.this);
				} else {
					Toast.makeText(
							CreateNoteActivity.this,
							getResources().getString(R.string.cannot_open_file) + v.getTag().toString(), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		itemLayout.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same three-level lookup as the edit variant; it relies on the
						// item_attachment layout nesting.
						LinearLayout parent = (LinearLayout) v.getParent().getParent().getParent();
						parent.removeView(itemLayout);
					}
				});

		((LinearLayout) valueview).addView(itemLayout);
		valueview.setFocusable(true);
		valueview.requestFocus();
	}

	private void createFileItem(String filePath, String newPath) {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
		ImageView delBtn = (ImageView) layout.findViewById(R.id.del);
		// The row is kept in the button's tag so the listener can remove it from attachmentLayout.
		delBtn.setTag(layout);
		layout.setTag(newPath);
		delBtn.setVisibility(View.VISIBLE);
		delBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attachmentLayout.removeView((View) v.getTag());
			}
		});

		TextView tv = (TextView) layout.findViewById(R.id.name);
		tv.setText(filePath.substring(filePath.lastIndexOf(File.separator) + 1));
		tv.setTag(newPath);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.canOpenFileType(v.getTag().toString())) {
					Utils.openFile(v.getTag().toString(),
							CreateNoteActivity.this);
				} else {
					Toast.makeText(
							CreateNoteActivity.this,
							getResources().getString(
									R.string.cannot_open_file)
									+ v.getTag().toString(),
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		// Index 0 shows the newest file first.
		attachmentLayout.addView(layout, 0);
	}

	private void createImgItemOfField4Edit(String path) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater().inflate(R.layout.item_img, null);
		Bitmap bm = Utils.createThumbnail(path, 100);
		// Each thumbnail is added to recycleBitmapList as it is created.
		recycleBitmapList.add(bm);

		((ImageView) itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
		// The tag holds the image path, so the path can be read back from the view.
		itemLayouyt.setTag(path);

		itemLayouyt.findViewById(R.id.del).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout parent = (LinearLayout) itemLayouyt
								.getParent();
						parent.removeView(itemLayouyt);
					}
				});

		((LinearLayout) valueview).addView(itemLayouyt);
		valueview.setFocusable(true);
		valueview.requestFocus();
	}

	private void createImgItemOfField(String path) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater().inflate(R.layout.item_img, null);
		Bitmap bm = Utils.createThumbnail(path, 100);
		recycleBitmapList.add(bm);

		((ImageView) itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
		itemLayouyt.setTag(path);

		itemLayouyt.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout parent = (LinearLayout) itemLayouyt.getParent();
						parent.removeView(itemLayouyt);
					}
				});

		((LinearLayout) valueview).addView(itemLayouyt);
		valueview.setFocusable(true);
		valueview.requestFocus();
	}

	private void createImgItem(String path) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater().inflate(R.layout.item_img, null);
		Bitmap bm = Utils.createThumbnail(path, 100);
		recycleBitmapList.add(bm);
		((ImageView) itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);

		itemLayouyt.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						attachImgLayout.removeView(itemLayouyt);
						// The strip is hidden once the last image is removed and shown again on
						// the next add.
						if (attachImgLayout.getChildCount() == 0) {
							imgScroll.setVisibility(View.GONE);
						}
					}
				});

		itemLayouyt.setTag(path);
		attachImgLayout.addView(itemLayouyt);
		imgScroll.setVisibility(View.VISIBLE);
	}

	public void setReceivers(List<Map<String, String>> people) {
		JSONArray jsonArray = new JSONArray();
		// A list of zero or one entries leaves receiverInfo empty. Otherwise only maps whose
		// "selected" is "true" are copied.
		if (people.size() > 1) {
			for (Map<String, String> map : people) {
				if (!map.isEmpty() && map.containsKey("selected")
						&& "true".equals(map.get("selected"))) {
					try {
						JSONObject json = new JSONObject();
						// org.json drops a key whose value is null, so absent fields are left out
						// of the object.
						json.put("tLoginId", map.get("tLoginId"));
						json.put("tQyescode", map.get("tQyescode"));
						json.put("loginId", map.get("loginId"));
						json.put("qyescode", map.get("qyescode"));
						json.put("name", map.get("name"));
						json.put("deptId", map.get("deptId"));
						json.put("type", map.get("type"));
						json.put("pyszm", map.get("pyszm"));
						json.put("position", map.get("position"));
						jsonArray.put(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		receiverInfo = jsonArray;
		// The send button shows the active style only when at least one receiver is set.
		if (receiverInfo.length() > 0) {
			((TextView) findViewById(R.id.send_btn)).setTextColor(Color.WHITE);
			findViewById(R.id.send_btn).setBackgroundResource(
					R.drawable.btn_new_friends_bg);
		} else {
			((TextView) findViewById(R.id.send_btn)).setTextColor(Color
					.parseColor("#808080"));
			findViewById(R.id.send_btn).setBackgroundResource(
					R.drawable.people_selected_border);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The sensor listener and any playing audio are stopped whenever the screen leaves the
		// foreground.
		_sensorManager.unregisterListener(this);
		Utils.stopPlayAudio();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bl;

		// 针对弹出列表框
		if (keyCode == KeyEvent.KEYCODE_BACK && selectPopupWindow != null
				&& selectPopupWindow.isShowing()) {
			String flag;
			FormService service = new FormService(this);
			Map<String, String> map = service.getFormByIdAndQyescode(fid,qyescode);
			flag = (String) map.get("flag");

			// Only forms whose flag is "1" or "2" are passed to updateOrAddFormType.
			if (flag != null && (flag.equals("2") || flag.equals("1"))) {
				updateOrAddFormType(null, map);
			}
		}

		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null) {
			// The guide popup is closed, marked as seen for this class and the key consumed. Any
			// other popup state goes to default handling.
			if (popupWindow.isAboveAnchor()) {
				popupWindow.dismiss();
				popupWindow = null;
				MyPreferences.setIsGuided(getApplicationContext(), getClass()
						.getName());
				bl = true;

			} else {
				bl = super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& recordLayout.getVisibility() == View.VISIBLE) {
			recordLayout.setVisibility(View.GONE);
			bl = true;
		} else {
			bl = super.onKeyDown(keyCode, event);
		}

		return bl;
	}

	/**
	 * Handles one picked or uploaded file. Flags 1 and 2 need valueview's tag to be a List of
	 * maps, and flag 3 needs valueview to be an ImageButton inside a RelativeLayout. The display
	 * name is the text after the last "_", so "/x/123_photo.jpg" gives "photo.jpg"; a path with no
	 * "_" is used whole.
	 */
	public void addResult(String fileid, String filePath, String cloudPath,
			String fileNum, String cloudType, int flag, int timeLong) {
		String filename = filePath.substring(filePath.lastIndexOf("_") + 1);

		// For flags 1 to 3, a null or blank fileNum returns before any view or map is added.
		if (flag == 1) {
			if (fileNum == null || "".equals(fileNum.trim())) {
				return;
			}
			final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
					.inflate(R.layout.item_img, null);
			Bitmap bm = Utils.createThumbnail(filePath, 100);
			((ImageView) itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);

			final List<Map<String, String>> list = (List<Map<String, String>>) valueview
					.getTag();
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", cloudType);
			m.put("localPath", filePath);
			list.add(m);

			itemLayouyt.findViewById(R.id.del).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The map is removed by identity, so the entry added for this row is
							// the one dropped.
							list.remove(m);
							((LinearLayout) valueview).removeView(itemLayouyt);
						}
					});

			((LinearLayout) valueview).addView(itemLayouyt);
			valueview.setFocusable(true);
			valueview.requestFocus();
		} else if (flag == 2) {
			if (fileNum == null || "".equals(fileNum.trim())) {
				return;
			}
			final LinearLayout itemLayout = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.item_attachment, null);
			((TextView) itemLayout.findViewById(R.id.name)).setText(filename);

			final List<Map<String, String>> list = (List<Map<String, String>>) valueview
					.getTag();
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", "file");
			m.put("localPath", filePath);
			list.add(m);

			itemLayout.findViewById(R.id.del).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							list.remove(m);
							((LinearLayout) valueview).removeView(itemLayout);
						}
					});

			((LinearLayout) valueview).addView(itemLayout);
			valueview.setFocusable(true);
			valueview.requestFocus();
		} else if (flag == 3) {
			if (fileNum == null || "".equals(fileNum.trim())) {
				return;
			}
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", "audio");
			m.put("localPath", filePath);
			((ImageButton) valueview).setTag(m);

			// The player row is made visible here; its delete button only sets it INVISIBLE, so
			// its space stays.
			final RelativeLayout parent = (RelativeLayout) valueview.getParent();
			parent.setVisibility(View.VISIBLE);
			Utils.bindAudioPlayer((ImageButton) valueview, filePath, this);
			parent.findViewById(R.id.del).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clearing the value tag drops the audio entry. The parent's tag, when
							// set, holds the MediaPlayer to stop.
							parent.findViewById(R.id.value).setTag(null);
							parent.setVisibility(View.INVISIBLE);
							Object obj = parent.getTag();
							if (obj != null) {
								MediaPlayer player = (MediaPlayer) obj;
								player.stop();
							}
						}
					});
			valueview.setFocusable(true);
			valueview.requestFocus();
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("path", cloudPath);
			map.put("name", filename);
			map.put("fileNum", fileNum);
			map.put("localPath", filePath);
			map.put("attachSize", String.valueOf((new File(filePath)).length()));

			// "1" marks a jpg, png or gif image and "2" anything else, matched without regard to
			// case.
			String type = "2";
			if (filename.toLowerCase().endsWith(".jpg")
					|| filename.toLowerCase().endsWith(".png")
					|| filename.toLowerCase().endsWith(".gif")) {
				type = "1";
			}

			map.put("type", type);
			// Char plus String concatenates, so "abc" becomes "$abc". The delete handlers match on
			// this value to find the entry.
			map.put("fileid", '$' + fileid);
			map.put("id", fileid);
			map.put("timeLong", String.valueOf(timeLong));
			map.put("companyCode", qyescode);
			attachList.add(map);

			// 图片附件
			if (filename.toLowerCase().endsWith(".jpg")
					|| filename.toLowerCase().endsWith(".png")
					|| filename.toLowerCase().endsWith(".gif")) {
				final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
						.inflate(R.layout.item_img, null);

				Bitmap bm = Utils.createThumbnail(filePath, 100);
				((ImageView) itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
				attachImgLayout.addView(itemLayouyt);
				imgScroll.setVisibility(View.VISIBLE);

				itemLayouyt.findViewById(R.id.del).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								attachImgLayout.removeView(itemLayouyt);

								if (attachImgLayout.getChildCount() == 0) {
									imgScroll.setVisibility(View.GONE);
								}

								// 从已经存储的attachList中删排除
								for (Map<String, String> map : attachList) {
									if (map.containsValue("$" + fileid)) {
										attachList.remove(map);
										break;
									}
								}
							}
						});
			} else {// 非图片附件，包括视频等
				if (filePath.toLowerCase().endsWith(".mp4")) {
					// Only one video is shown at a time; a new mp4 replaces the earlier one.
					attachVideoLayout.removeAllViews();
					Utils.createVideoItem(filePath, map, attachVideoLayout, this);
				} else if (filePath.toLowerCase().endsWith(".amr") && timeLong != -1) {
					audioLayout.setVisibility(View.VISIBLE);
					audioBtn.setVisibility(View.VISIBLE);
					Utils.bindAudioPlayer(audioBtn, filePath, this);

					audioLayout.findViewById(R.id.del).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									audioLayout.setVisibility(View.GONE);
									Object obj = audioLayout.getTag();
									if (obj != null) {
										MediaPlayer player = (MediaPlayer) obj;
										player.stop();
									}
									// 从已经存储的attachList中删排除
									for (Map<String, String> map : attachList) {
										if (map.containsValue("$" + fileid)) {
											attachList.remove(map);
											break;
										}
									}
								}
							});

				} else {
					LinearLayout layout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.item_attachment, null);
					Button delBtn = (Button) layout.findViewById(R.id.del);
					// The button's tag holds its row, so the handler removes exactly that row.
					delBtn.setTag(layout);
					delBtn.setVisibility(View.VISIBLE);
					delBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							attachmentLayout.removeView((View) v.getTag());
						}
					});
					((TextView) layout.findViewById(R.id.name)).setText(filename);
					// Index 0 puts the newest attachment at the top.
					attachmentLayout.addView(layout, 0);
				}
			}
		}
	}

	public void addAttachment(View v) {
		Utils.stopPlayAudio();
		// Focus is cleared before the file picker opens.
		if (getCurrentFocus() != null)
			getCurrentFocus().clearFocus();

		Intent intent = new Intent(this, FileActivity.class);
		// Request code 100 is the code the returned result carries.
		startActivityForResult(intent, 100);
	}

	/**
	 * 点击定位
	 * @param v
	 */
	public void locate(View v) {
		Utils.stopPlayAudio();
		// Audio playback is stopped before locate(0) runs.
		locate(0);
	}

}
