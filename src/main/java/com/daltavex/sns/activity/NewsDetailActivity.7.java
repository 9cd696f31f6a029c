package com.daltavex.sns.activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEventListener;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.CommentAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.service.CmtTaskHelper;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.android.zhumu.MeetServiceListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;

/**
 * Shows a message with its comments and lets the user post text, location, file, picture and audio
 * comments. Each comment is stored locally before sending so that a failed one can be resent.
 */
public class NewsDetailActivity extends DaltavexActivity implements
		View.OnClickListener, SensorEventListener, IWeiboHandler.Response,
		MeetServiceListener, Serializable {

	public LinearLayout first_mst_layout;
	public ScrollView mScrollView;
	private String msgId;
	public Map<String, String> newsMap;
	public String picPath;
	public EditText remarkEditText;
	public String rootMsgIdetity;
	public RelativeLayout titleLayout;
	public View valueview;

	/**
	 * One slot per emoticon, filled by createGridView. The size must match its 25-step loop.
	 */
	private int[] imageIds = new int[25];
	private String parentMsgIdentity = "";

	private boolean sendable = true;
	private boolean locating = false;

	public LinearLayout emotionLayout = null;
	/**
	 * Every thumbnail ImageView added by addResult is kept here.
	 */
	public List<ImageView> recyclableImageList=new ArrayList<ImageView>();
	public String sessionId = "";

	/**
	 * Attaches a picked item to valueview. flag 1 is a picture and flag 2 a file; both need
	 * valueview to be a LinearLayout whose tag is a mutable list of attachment maps. flag 3 is
	 * audio and needs valueview to be an ImageButton inside a RelativeLayout. A null or blank
	 * fileNum adds nothing.
	 */
	public void addResult(String fileid,String filePath, String cloudPath, String fileNum,String cloudType, int flag, int timeLong) {
		// The display name is the text after the last underscore, so "/sdcard/a_b_photo.jpg" gives
		// "photo.jpg". A path with no underscore is used whole.
		String filename = filePath.substring(filePath.lastIndexOf("_") + 1);
		if (flag == 1) { // 图片
			if (fileNum == null || "".equals(fileNum.trim())) {
				return;
			}
			final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater().inflate(R.layout.item_img, null);
			Bitmap bm = Utils.createThumbnail(filePath, 100);
			ImageView img = (ImageView) itemLayouyt.findViewById(R.id.img);
			recyclableImageList.add(img);
			img.setImageBitmap(bm);
			final List<Map<String, String>> list = (List<Map<String, String>>) valueview.getTag();
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", cloudType);
			m.put("localPath", filePath);
			list.add(m);
			itemLayouyt.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
                             list.remove(m);
                             ((LinearLayout) valueview).removeView(itemLayouyt);
				}
			});
			((LinearLayout) valueview).addView(itemLayouyt);
			valueview.setFocusable(true);
			valueview.requestFocus();
		} else if (flag == 2) { // 文件
			if (fileNum == null || "".equals(fileNum.trim())) {
				return;
			}
			final LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
			TextView tv = (TextView) itemLayout.findViewById(R.id.name);
			tv.setText(filename);
			final List<Map<String, String>> list = (List<Map<String, String>>) valueview.getTag();
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", "file");
			m.put("localPath", filePath);
			list.add(m);
			itemLayout.findViewById(R.id.del).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							list.remove(m);
							((LinearLayout) valueview).removeView(itemLayout);
						}
					});
			((LinearLayout) valueview).addView(itemLayout);
			valueview.setFocusable(true);
			valueview.requestFocus();
		} else if (flag == 3) { // 录音
			if (fileNum == null || "".equals(fileNum.trim())) {
				return;
			}
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", "audio");
			m.put("localPath", filePath);
			((ImageButton) valueview).setTag(m);
			final RelativeLayout parent = (RelativeLayout) valueview.getParent();
			parent.setVisibility(View.VISIBLE);
			Utils.bindAudioPlayer((ImageButton) valueview, filePath, this);
			// Deleting the audio clears the button's map tag, hides the row and stops the
			// MediaPlayer kept in the parent's tag, if there is one.
			parent.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					parent.findViewById(R.id.value).setTag(null);
					parent.setVisibility(View.INVISIBLE);
					Object player = parent.getTag();
					if (player != null) {
						MediaPlayer mp = (MediaPlayer) player;
						mp.stop();
					}
				}
			});
			valueview.setFocusable(true);
			valueview.requestFocus();
		}		
	}
	/**
	 * Debounce shared by send, locate, camera and recordVideo: sendable drops at once and a
	 * background thread restores it 1000 ms later, so a tap on any of these blocks all four for
	 * about a second. An interrupt only restores it sooner.
	 */
	private void setSendable(){
		sendable=false;
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}	
				sendable=true;
			}
		}).start();
	}

	/**
	 * 点击消息下面的评论栏目，发送评论
	 * 
	 * @param v
	 */
	public void send(View v) {
		// A tap inside the debounce window is ignored silently.
		if(!sendable)return;
		setSendable();
		if (this.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		String content = remarkEditText.getText().toString().trim();
		if (content.length() > 0) {
			try {
				// Over 1000 characters after trimming is refused, and the text stays for editing.
				if (content.length() > 1000) {
					Toast.makeText(this,I18NUtil.getMessage(R.string.comment_size_exceed,new Object[]{1000}), Toast.LENGTH_SHORT).show();
				} else {
					// The draft for this message lives under the environment key plus "_" plus the
					// root message identity. It is dropped once a comment is accepted for sending.
					SharedPreferences sharedPref = this.getSharedPreferences("shangtan_cn", MODE_PRIVATE);
					Editor edit = sharedPref.edit();
					edit.remove(EnvironmentManager.getInstance().getCurrentEnvironmentKey() + "_" + this.rootMsgIdetity).commit();
					// Scrolls past the message body so the new comment is in view.
					int h1 = first_mst_layout.getHeight();
					mScrollView.scrollTo(0, h1);
					Long createTime = System.currentTimeMillis();
					Map<String, String> cmtMap = new HashMap<String, String>();
					cmtMap.put("rootMId", this.rootMsgIdetity);
					cmtMap.put("cpcode", QyesApp.qyescode);
					cmtMap.put("createUser", QyesApp.curAccount);
					cmtMap.put("status", "un_send");
					cmtMap.put("summary", content);
					// The edit text's tag carries the last located address. It stays set after
					// locate, so later comments keep that location.
					cmtMap.put("location", remarkEditText.getTag() != null ? remarkEditText.getTag().toString() : "");
					cmtMap.put("username", QyesApp.employeeName);
					cmtMap.put("createTime", String.valueOf(createTime));
					cmtMap.put("fromType", "1");
					cmtMap.put("attachment", "");
					cmtMap.put("cmtType", "text");
					cmtMap.put("sessionId", sessionId);
					CmtService cmtService = new CmtService(this);
					// The comment row is always saved locally first. Online it stays un_send and
					// is queued for sync. Offline it is saved as failed so its error icon can
					// resend it later. A saveCmt result of -1 shows nothing and keeps the typed
					// text.
					if (Utils.networkAvailable(this)) {
						long cmtId = cmtService.saveCmt(cmtMap);
						if (cmtId != -1) {
							LinearLayout layout = NewsCmtUtil.buildCmt(
									QyesApp.curAccount, QyesApp.qyescode,
									QyesApp.employeeName, content, null,
									String.valueOf(createTime),
									-1L,
									null, 1,
									remarkEditText.getTag(), null,"un_send",String.valueOf(cmtId), "text",this,"0","0",null);
							remarkEditText.setText("");
							if (layout != null) {
								MsgService msgService = new MsgService(this);
								String msgId = (String) msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
								CmtTaskHelper.addSyncTask(this, cmtId, msgId);
							}
						}
					} else {
						cmtMap.put("status", "failed");
						long cmtId = cmtService.saveCmt(cmtMap);
						if (cmtId != -1) {
							NewsCmtUtil.buildCmt(QyesApp.curAccount,
									QyesApp.qyescode, QyesApp.employeeName,
									content, null, String.valueOf(createTime),
									-1L, null, 1,
									remarkEditText.getTag(), null,"failed",String.valueOf(cmtId), "text",this,"0","0",null);
							remarkEditText.setText("");
						}
					}
				}
			} catch (JSONException e) {
				Toast.makeText(NewsDetailActivity.this, e.getMessage(),
						Toast.LENGTH_LONG).show();
				Log.e("NewsDetailActivity",e.getMessage());
			}
		} else {
			Toast.makeText(this, "不能发送空消息", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 点击消息下面的定位图标
	 * 
	 * @param v
	 */
	public void locate(View v) {
		if(!sendable)return;
		setSendable();
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.check_network),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (QyesApp.american) {
			// locating stops a second lookup from starting while one is running. onPostExecute is
			// the only place that clears it.
			if (locating) {
				return;
			}
			locating = true;
			new AsyncTask<Void, Integer, String>() { // 位置可能暂时取不到，所以这里加一个重试机制来定位
				@Override
				protected String doInBackground(Void... params) {
					LocationManager loctionManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					String provider = LocationManager.NETWORK_PROVIDER;
					Location location = loctionManager
							.getLastKnownLocation(provider);
					if (location != null) {
						String s = getAddress(location);
						if (s != null) {
							return s;
						} else {
							for (int j = 5; j > 0; j--) { // 如果取到的经纬度不是空，再试5次获取地址信息
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								s = getAddress(location);
								if (s != null) {
									return s;
								}
							}
							return null;
						}
					}
					// Worst case when no location turns up at first: five outer tries, each with a
					// 300 ms wait and, if a location appears but no address resolves, five more
					// 300 ms geocoder retries. That is 5 × (300 + 1500) ms, about 9 s, plus the
					// geocoder calls themselves. A location found before the loop gets only its
					// five retries, about 1.5 s, and then null.
					for (int i = 5; i > 0; i--) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						location = loctionManager
								.getLastKnownLocation(provider);
						if (location != null) {
							String s = getAddress(location);
							if (s != null) {
								return s;
							} else {
								for (int j = 5; j > 0; j--) { // 如果取到的经纬度不是空，再试5次获取地址信息
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									s = getAddress(location);

									if (s != null) {
										return s;
									}
								}
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					locating = false;
					if (result == null) {
						Toast.makeText(NewsDetailActivity.this,
								"cannot locate the locality", 0).show();
					} else {
						// The address is put in the box, sent as an ordinary comment, then
						// cleared. The tag keeps the address as this comment's location.
						remarkEditText.setText(result);
						remarkEditText.setTag(result);
						send(remarkEditText);
						remarkEditText.setText("");
					}
				}
			}.execute();
		} else {
			locateInChina(true);
		}
	}

	/**
	 * Runs on the background thread because Geocoder may block on the network. Parts are joined
	 * with no separator, from country down to street number. It returns null when nothing resolves
	 * or on IOException.
	 */
	private String getAddress(Location location) {
		Double latitude = location.getLatitude();// 纬度
		Double longtitude = location.getLongitude();// 经度
		Geocoder geo = new Geocoder(this, Locale.getDefault());
		try {
			// 解析经纬度
			List<Address> adList = geo.getFromLocation(latitude, longtitude, 1);
			if (adList != null && adList.size() > 0) {
				Address ad = adList.get(0);
				if (ad != null) {
					StringBuilder sb = new StringBuilder();
					if (ad.getCountryName() != null) {
						sb.append(ad.getCountryName());
					}
					if (ad.getAdminArea() != null) {
						sb.append(ad.getAdminArea());
					}
					if (ad.getSubLocality() != null) {
						sb.append(ad.getSubLocality());
					}
					if (ad.getThoroughfare() != null) {
						sb.append(ad.getThoroughfare());
					}
					if (ad.getSubThoroughfare() != null) {
						sb.append(ad.getSubThoroughfare());
					}
					if (sb.length() > 0) {
						return sb.toString();
					}
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	// 拍照
	public void camera(View v) {
		if(!sendable){
			return;
		} 
		setSendable();	
		WidgetUtil.choosePicDialog(1000, 400, 0, NewsDetailActivity.this,
				"intent", picPath,5);
	}

	// 录视频
	public void recordVideo(View v) {
		if(!sendable){
			return;
		}
		setSendable();
		Utils.recordVideo(this);
	}

	public void takePicture() {
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("only", true);
		// The picture comes back to this activity under request code 800.
		startActivityForResult(intent, 800);
	}


	public void emotion(View v){
		emotionLayout.setVisibility(View.VISIBLE);
	}



	/**
	 * Loads emoticon drawables f01 to f25 from R.drawable by reflection: i = 7 looks up "f07" and
	 * i = 12 looks up "f12". A missing field leaves that slot at its earlier value, 0 at first,
	 * but the cell is still added. That gives 25 cells in 6 columns, so 5 rows with one cell in
	 * the last.
	 */
	private GridView createGridView() {
		GridView view = new GridView(this);
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 1; i <= 25; i++) {
			try {
				String str = null;
				if (i < 10) {
					str = "f0" + i;
				} else {
					str = "f" + i;
				}
				int resourceId = Integer.parseInt(R.drawable.class.getDeclaredField(str).get(null).toString());
				imageIds[i - 1] = resourceId;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", imageIds[i - 1]);
			listItems.add(listItem);
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.team_layout_single_expression_cell,
				new String[] { "image" },
				new int[] { R.id.image });
		view.setAdapter(simpleAdapter);
		view.setNumColumns(6);
		view.setHorizontalSpacing(1);
		view.setVerticalSpacing(1);
		view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.WHITE);
		return view;
	}

	/**
	 * 见评论列表中的文件加入视图
	 * 
	 * @param filePath
	 */
	public void addAttachmentItem(String filePath, int timeLong) {
		// Saves a file comment row before building its view. Offline it goes straight to the error
		// state so it can be resent.
		try {
			// 添加列表项
			int h1 = first_mst_layout.getHeight();
			mScrollView.scrollTo(0, h1);
			Map<String, String> cmtMap = new HashMap<String, String>();
			cmtMap.put("rootMId", this.rootMsgIdetity);
			cmtMap.put("cpcode", QyesApp.qyescode);
			cmtMap.put("createUser", QyesApp.curAccount);
			cmtMap.put("status", "un_send");
			cmtMap.put("summary", "");
			cmtMap.put("location", remarkEditText.getTag() != null ? remarkEditText.getTag().toString() : "");
			cmtMap.put("username", QyesApp.employeeName);
			cmtMap.put("createTime", String.valueOf(System.currentTimeMillis()));
			cmtMap.put("fromType", "1");
			cmtMap.put("attachment", "");
			cmtMap.put("timeLong", String.valueOf(timeLong));
			cmtMap.put("localFilePath", filePath);
			cmtMap.put("cmtType", "file");
			cmtMap.put("sessionId", sessionId);
			CmtService cmtService = new CmtService(this);
			long cmtId = cmtService.saveCmt(cmtMap);
			String seconds = null;
			// A timeLong of -1 means no duration, so no seconds label is shown.
			if (timeLong != -1) {
				seconds = String.valueOf(timeLong);
			}
			if (cmtId != -1) {
				LinearLayout layout = NewsCmtUtil.buildCmt(
						QyesApp.curAccount, QyesApp.qyescode,
						QyesApp.employeeName, "", null,
						String.valueOf(System.currentTimeMillis()),
						-1L,
						filePath, 1, "", seconds,"un_send",String.valueOf(cmtId), "file",this,"0","0",null);
				if (layout != null) {
					String fileType = "";
					if (filePath.contains(".")) {
						fileType = filePath.substring(filePath.lastIndexOf(".") + 1);
					}
					if (Utils.networkAvailable(this)) {
						sendFile(cmtId, layout);
					} else {
						setCmtError(layout, filePath, seconds, String.valueOf(cmtId),"", "", "file");
					}
				}
			}
		} catch (JSONException e) {
			Toast.makeText(NewsDetailActivity.this, e.getMessage(),
					Toast.LENGTH_LONG).show();
			Log.e("NewsDetailActivity",e.getMessage());
		}
	}

	/**
	 * Queues sync for a saved comment under the local id of the message with this root identity.
	 */
	private void sendFile(long cmtId, LinearLayout cmtLayout) {
		MsgService msgService = new MsgService(this);
		String msgId = (String) msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
		CmtTaskHelper.addSyncTask(NewsDetailActivity.this, cmtId, msgId);
	}

	/**
	 * 给发评论失败的消息增加一个重新发送功能
	 * 
	 * 
	 * @param layout
	 *            评论生成的视图
	 * @param path
	 *            评论中文件的路径
	 * @param seconds
	 *            如果评论中是语音，这是录音的时长
	 * @param cmtId
	 *            这条评论在数据库中的id
	 * @param summary
	 *            评论文本部分
	 * @param location
	 *            评论的位置
	 * @param cmtType
	 *            评论类型，如 text、file
	 */
	public void setCmtErrorView(final LinearLayout layout, final String path,
			final String seconds, final String cmtId, final String summary,
			final String location, final String cmtType) {
		layout.findViewById(R.id.send_status).setBackgroundResource(R.drawable.error);
		layout.findViewById(R.id.send_status).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.time).setVisibility(View.GONE);
		layout.findViewById(R.id.send_status).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the error icon opens a resend or cancel popup under the title
						// bar.
						final LinearLayout popupwindowView = (LinearLayout) getLayoutInflater().inflate(
								R.layout.delete_cmt__popwindow_layout, null);
						final PopupWindow popupwindow = new PopupWindow(popupwindowView, ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT, true);
						popupwindow.setOutsideTouchable(true);
						popupwindow.setAnimationStyle(R.style.resend_animation);
						// PopupWindow needs a background drawable for outside touches to dismiss
						// it on older Android versions.
						popupwindow.setBackgroundDrawable(new BitmapDrawable());
						View titleLayout = (View) findViewById(R.id.titleLayout);
						popupwindow.showAsDropDown(titleLayout, 0, 0);
						popupwindowView.findViewById(R.id.resent).setOnClickListener(
										new OnClickListener() {
											public void onClick(View arg0) {
												popupwindow.dismiss();
												if (!Utils.networkAvailable(NewsDetailActivity.this)) {
													Toast.makeText(NewsDetailActivity.this, R.string.check_network,Toast.LENGTH_SHORT).show();
													return;
												}
												ImageView statusImg = (ImageView) layout.findViewById(R.id.send_status);
												statusImg.setBackgroundResource(R.anim.animation_loading);
												statusImg.setVisibility(View.VISIBLE);
												statusImg.setImageBitmap(null);
												// This cast holds only while
												// R.anim.animation_loading is an animation-list.
												final AnimationDrawable draw = (AnimationDrawable) statusImg.getBackground();
												draw.start();
												// A file comment with a path is re-queued by its row
												// id, so cmtId must parse as a long. Any other
												// comment is posted again with its text and
												// location, so location must not be null.
												if (cmtType.equals("file") && path != null && !"".equals(path.trim())) {
													String fileType = "";
													if (path.contains(".")) {
														fileType = path.substring(path.lastIndexOf(".") + 1);
													}
													int timeLong = -1;
													// A blank or non-numeric seconds value keeps
													// timeLong at -1.
													if (seconds != null && !"".equals(seconds.trim())) {
														try {
															timeLong = Integer.parseInt(seconds);
														} catch (NumberFormatException e) {}
													}
													MsgService msgService = new MsgService(NewsDetailActivity.this);
													String msgId = (String) msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
													CmtTaskHelper.addSyncTask(NewsDetailActivity.this, Long.parseLong(cmtId), msgId);
												} else {
													CommentAsyncTask asyncTask = new CommentAsyncTask(
															NewsDetailActivity.this, summary,
															parentMsgIdentity,
															rootMsgIdetity, layout,
															newsMap, null,location.toString(),cmtId);
													asyncTask.execute();
												}
											}
										});
						popupwindowView.findViewById(R.id.cancel).setOnClickListener(
										new OnClickListener() {
											public void onClick(View arg0) {
												popupwindow.dismiss();
											}
										});
					}
				});
	}


}
