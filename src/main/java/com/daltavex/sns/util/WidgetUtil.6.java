package com.daltavex.sns.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetUtil {
	// create Attachments For modify Note
	public static void createAttachment4Edit(final String attachStr,
			final Activity activity,
			final LinearLayout attachImgLayout,
			final LinearLayout attachVideoLayout,
			final LinearLayout attachmentLayout,
			final String qyescode) throws JSONException {
		// attachStr must be a JSON array; malformed text or an entry lacking a required key throws
		// JSONException. An empty array adds nothing.
		JSONArray attachment = new JSONArray(attachStr);
		// activity must be a CreateNoteActivity. Any other Activity fails this cast before
		// anything is shown.
		HorizontalScrollView imgScroll = ((CreateNoteActivity)activity).imgScroll;
		List<Bitmap> recycleBitmapList = ((CreateNoteActivity)activity).recycleBitmapList;
		final RelativeLayout audioLayout = ((CreateNoteActivity)activity).audioLayout;
		final ImageButton audioBtn = ((CreateNoteActivity)activity).audioBtn;
		if (attachment.length()>0) {
			for (int i = 0; i < attachment.length(); i++) {
				JSONObject attachJobj = attachment.getJSONObject(i);
				String name = "";
				// Entries marked un_upload take their name from the last path segment, so
				// "a/b/c.jpg" gives "c.jpg". All other entries must carry "name".
				if (attachJobj.has("un_upload")){
					String path = attachJobj.getString("path");
					name = path.substring(path.lastIndexOf(File.separator)+1);
				}else{
					name = attachJobj.getString("name");
				}
				// The extension check ignores case, so ".JPG" also counts as an image.
				if (name.toLowerCase().endsWith(".jpg")||
						name.toLowerCase().endsWith(".png")||
						name.toLowerCase().endsWith(".gif")||
						name.toLowerCase().endsWith(".jpeg")) {
					final FrameLayout itemLayouyt = (FrameLayout) activity
							.getLayoutInflater().inflate(
									R.layout.item_img,
									null);
					imgScroll.setVisibility(View.VISIBLE);
					attachImgLayout.setVisibility(View.VISIBLE);
					attachImgLayout.addView(itemLayouyt);
					if (attachJobj.has("un_upload")){
						Bitmap bm = Utils.createThumbnail(AttachUUIDUtil.getFilePath(attachJobj.getString("path"))
								, 100);
						// Each thumbnail is registered with the activity so it can be recycled
						// later. Removing the view does not take it off this list.
						recycleBitmapList.add(bm);
						((ImageView) itemLayouyt
								.findViewById(R.id.img))
								.setImageBitmap(bm);
						// Pending images are tagged with their raw path string, while uploaded
						// ones get a Map. Code that reads these tags can tell the two apart by
						// type.
						itemLayouyt.setTag(attachJobj.getString("path"));
					}else{
						final String id = attachJobj.getString("id");
						final String path = attachJobj.getString("path");
						final String type = attachJobj.getString("type");
						name = attachJobj.getString("name");
						final String fileNum = attachJobj
								.getString("fileNum");
						final String attachSize = attachJobj
								.getString("attachSize");
						final String timeLong = attachJobj
								.getString("timeLong");
						final String uuid = attachJobj
								.getString("_local_uuid");
						String localPath_temp = null;
						if (attachJobj.has("localPath")) {
							localPath_temp = attachJobj
									.getString("localPath");
						}
						final String localPath = localPath_temp;
						final Map<String, String> map = new HashMap<String, String>();
						map.put("path", path);
						map.put("name", name);
						map.put("fileNum", fileNum);
						if (localPath != null) {
							map.put("localPath", localPath);
						}
						map.put("_local_uuid", uuid);
						map.put("attachSize", attachSize);
						map.put("timeLong", timeLong);
						map.put("type", type);
						// fileid is the id with a "$" prefix, so id "42" gives "$42".
						map.put("fileid", "$" + id);
						map.put("id", id);
						itemLayouyt.setTag(map);
						if (localPath != null) {
							Bitmap bm = Utils.createThumbnail(localPath, 100);
							recycleBitmapList.add(bm);
							((ImageView) itemLayouyt
									.findViewById(R.id.img))
									.setImageBitmap(bm);
						}else{
							ImageView imgView = (ImageView) itemLayouyt
									.findViewById(R.id.img);
							// A new loader is built for every remote image, with 2*1024*1024 =
							// 2097152 and 20*1024*1024 = 20971520 byte sizes.
							FinalBitmap fb = FinalBitmap.create(activity,QyesApp.getCacheDir(),2*1024*1024,20*1024*1024,2);
							fb.configLoadfailImage(R.drawable.faild);
					    	fb.configLoadingImage(R.drawable.loading1);
							String picUrl = ApplicationFileServiceInvoker.getImagePath(qyescode, path);
					    	int j=picUrl.lastIndexOf('.');
					    	// The thumbnail URL inserts "_min" before the last dot, so ".../p.jpg"
					    	// becomes ".../p_min.jpg".
					    	String min_url = picUrl.substring(0,j)+"_min"+picUrl.substring(j);
					    	fb.display(imgView, min_url,50,50);
						}
					}
					itemLayouyt.findViewById(R.id.del).setClickable(true);
					itemLayouyt.findViewById(R.id.del).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									attachImgLayout.removeView(itemLayouyt);
								}
							});
				} else if (name.toLowerCase().endsWith(".mp4")) {
					if (attachJobj.has("un_upload")){
						String path = AttachUUIDUtil.getFilePath(attachJobj.getString("path"));
						Utils.createVideoItem(
								AttachUUIDUtil.getFilePath(path),
								null, attachVideoLayout, activity);
					}else{
						String id = attachJobj.getString("id");
						String path = attachJobj.getString("path");
						String type = attachJobj.getString("type");
						name = attachJobj.getString("name");
						String fileNum = attachJobj.getString("fileNum");
						String attachSize = attachJobj
								.getString("attachSize");
						String timeLong = attachJobj
								.getString("timeLong");
						String uuid = attachJobj
								.getString("_local_uuid");
						String localPath_temp = null;
						if (attachJobj.has("localPath")) {
							localPath_temp = attachJobj
									.getString("localPath");
						}
						final String localPath = localPath_temp;
						Map<String, String> map = new HashMap<String, String>();
						map.put("path", path);
						map.put("name", name);
						map.put("fileNum", fileNum);
						if (localPath != null) {
							map.put("localPath", localPath);
						}
						map.put("attachSize", attachSize);
						map.put("timeLong", timeLong);
						map.put("type", type);
						map.put("_local_uuid", uuid);
						map.put("fileid", "$" + id);
						map.put("id", id);
						map.put("companyCode", qyescode);
						if (localPath != null) {
							Utils.createVideoItem(localPath,
									map, attachVideoLayout, activity);
						} else {
							Utils.downloadMp4(
									fileNum, name, map, attachVideoLayout, activity,qyescode);
						}
					}
				} else if (name.toLowerCase().endsWith(".amr")) {
					// There is only one audio slot. A later .amr entry overwrites the tag and
					// player of an earlier one.
					audioLayout.setVisibility(View.VISIBLE);
					if (attachJobj.has("un_upload")){
						String path = AttachUUIDUtil.getFilePath(attachJobj.getString("path"));
						// The tag is "path,timeLong" when a duration exists, for example
						// "/x/a.amr,12". Otherwise it is the bare path.
						audioBtn.setTag(path+
								(attachJobj.has("timeLong")?","+attachJobj.getString("timeLong"):""));
						Utils.bindAudioPlayer(audioBtn, AttachUUIDUtil.getFilePath(path),
								activity);
					}else{
						String id = attachJobj.getString("id");
						String path = attachJobj.getString("path");
						String type = attachJobj.getString("type");
						name = attachJobj.getString("name");
						String fileNum = attachJobj.getString("fileNum");
						String attachSize = attachJobj
								.getString("attachSize");
						String timeLong = attachJobj
								.getString("timeLong");
						String uuid = attachJobj
								.getString("_local_uuid");
						String localPath_temp = null;
						if (attachJobj.has("localPath")) {
							localPath_temp = attachJobj
									.getString("localPath");
						}
						final String localPath = localPath_temp;
						Map<String, String> map = new HashMap<String, String>();
						map.put("path", path);
						map.put("name", name);
						map.put("fileNum", fileNum);
						if (localPath != null) {
							map.put("localPath", localPath);
						}
						map.put("attachSize", attachSize);
						map.put("timeLong", timeLong);
						map.put("type", type);
						map.put("_local_uuid", uuid);
						map.put("fileid", "$" + id);
						map.put("id", id);
						audioBtn.setTag(map);
						if (localPath != null) {
							Utils.bindAudioPlayer(audioBtn, localPath,
									activity);
						} else {
							Utils.downloadAmr(
									fileNum, name, audioBtn, activity,qyescode);
						}
					}
					audioLayout.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A null tag marks the note as having no audio attachment.
							audioBtn.setTag(null);
							audioLayout.setVisibility(View.GONE);
						}
					});
				} else {
					final LinearLayout itemLayouyt = (LinearLayout) activity
							.getLayoutInflater().inflate(
									R.layout.item_attachment,
									null);
					if (attachJobj.has("un_upload")){
						final String path = attachJobj.getString("path");
						TextView tv = (TextView) itemLayouyt
								.findViewById(R.id.name);
						tv.setText(name);
						tv.setTag(path);
						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The path is resolved at click time, so it uses the activity's
								// msgId as it stands then.
								String filepath = getFilePathToOpen((CreateNoteActivity)activity, ((CreateNoteActivity)activity).msgId, path);
								if (Utils.canOpenFileType(filepath)) {
									Utils.openFile(filepath,
											activity);
								}else{
									Toast.makeText(activity,
											activity
											.getResources()
											.getString(
													R.string.cannot_open_file)
											+ filepath,
											Toast.LENGTH_SHORT)
											.show();
								}
							}
						});
						itemLayouyt.setTag(path);
					}else{
						final String id = attachJobj.getString("id");
						final String path = attachJobj.getString("path");
						final String type = attachJobj.getString("type");
						name = attachJobj.getString("name");
						final String fileNum = attachJobj.getString("fileNum");
						final String attachSize = attachJobj
								.getString("attachSize");
						final String timeLong = attachJobj
								.getString("timeLong");
						final String uuid = attachJobj.getString("_local_uuid");
						String localPath_temp = null;
						if (attachJobj.has("localPath")) {
							localPath_temp = attachJobj.getString("localPath");
						}
						final String localPath = localPath_temp;
						Map<String, String> map = new HashMap<String, String>();
						map.put("path", path);
						map.put("name", name);
						map.put("fileNum", fileNum);
						if (localPath != null) {
							map.put("localPath", localPath);
						}
						map.put("attachSize", attachSize);
						map.put("timeLong", timeLong);
						map.put("type", type);
						map.put("_local_uuid", uuid);
						map.put("fileid", "$" + id);
						map.put("id", id);
						itemLayouyt.setTag(map);
						TextView tv = (TextView) itemLayouyt
								.findViewById(R.id.name);
						tv.setText(name);
						// The tag holds the local copy's path, or null when none is known. The
						// click handler branches on this.
						tv.setTag(localPath);
						String companyCode_temp = null;
						// The company code comes from the entry itself, not the qyescode
						// parameter, and stays null if the entry lacks it.
						if (attachJobj.has("companyCode")){
							companyCode_temp = attachJobj.getString("companyCode");
						}
						final String companyCode = companyCode_temp;
						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (v.getTag() != null) {
									if (Utils
											.canOpenFileType(v.getTag()
													.toString())) {
										Utils.openFile(
												v.getTag().toString(),
												activity);
									} else {
										Toast.makeText(
												activity,
												activity
														.getResources()
														.getString(
																R.string.cannot_open_file)
														+ v.getTag()
																.toString(),
												Toast.LENGTH_SHORT).show();
									}
								} else {
									// Downloads are cached under
									// appDir/downloads/account/fileNum_name, for example
									// ".../downloads/u1/7_report.pdf".
									String path = QyesApp.getAppDir()+ File.separator + "downloads"
											+ File.separator + QyesApp.curAccount+ File.separator
											+ fileNum + "_"+ ((TextView) v).getText()
											.toString();
									File f = new File(path);
									// If there is no cached copy, the file is downloaded;
									// otherwise the existing copy is opened.
									if (!f.exists()) {
										Utils.downloadAttachment(fileNum, ((TextView)v)
												.getText().toString(), activity, companyCode);
									} else {
										Utils.openFile(
												path,
												activity);
									}
								}
							}
						});
					}
					ImageView delBtn = (ImageView) itemLayouyt
							.findViewById(R.id.del);
					delBtn.setVisibility(View.VISIBLE);
					delBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							attachmentLayout.removeView(itemLayouyt);
						}
					});
					// Inserting at index 0 shows generic attachments in reverse order of the
					// array.
					attachmentLayout.addView(itemLayouyt, 0);
				}
			}
		}
	}
	
	// get file path to open or send; the uuid is checked first
	protected static String getFilePathToOpen(CreateNoteActivity activity,String msgId,String pathwithuuid){
		// get uuid first
		String filePath = "";
		// A path without a uuid is used directly. With a uuid, the database copy for this message
		// is preferred, and the plain path is the fallback.
		String uuid = AttachUUIDUtil.getUUIDFromPath(pathwithuuid);
		if (StringUtil.isNull(uuid)){
			filePath = AttachUUIDUtil.getFilePath(pathwithuuid);
		}else{
			// search file
			MsgService msgService = new MsgService(activity);
			filePath = msgService.getFilePathFromDatabase(msgId, uuid);
			if (StringUtil.isNull(filePath)){
				// not found in the database, fall back to the normal path
				filePath = AttachUUIDUtil.getFilePath(pathwithuuid);
			}
		}
		
		return filePath;
	}
	
	/**
	 * Parses "name:lat,lon" into {name, lat, lon}, so "Office:31.2,121.5" gives
	 * {"Office","31.2","121.5"}. The result always has three elements, and any part that is absent
	 * or malformed stays "".
	 */
	public static String[] parseLocationValue(String location){
		String[] info = new String[3];
		info[0] = "";
		info[1] = "";
		info[2] = "";
		if (!Utils.isEmpty(location)){
			// Text after a second colon is ignored.
			String[] locationInfo = location.split(":");
			info[0] = locationInfo[0];
			if (locationInfo.length>1){
				String[] latAndLon = locationInfo[1].split(",");
				// Latitude and longitude are filled only when the part after the colon splits into
				// exactly two values.
				if (latAndLon.length==2){
					info[1] = latAndLon[0];
					info[2] = latAndLon[1];
				}
			}
		}
		return info;
	}
	
}
