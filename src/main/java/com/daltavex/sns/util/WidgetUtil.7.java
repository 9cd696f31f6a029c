package com.daltavex.sns.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.AMapActivity;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.NewsCmtUtil;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.OcrActivity;
import com.daltavex.sns.activity.StandardImageXML;
import com.daltavex.sns.activity.arcgis.LocateAddressActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.adapter.PicturesGridViewAdapter;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetUtil {
	static String url = "";

	public static void buildTextViewOfMsg(final Activity activity,
			LinearLayout detailLayout, String contentStr, String listId,
			String category, String createUser, final String qyescode,
			boolean isShanquan, View frameLayout, final String msgId)
			throws JSONException {
		detailLayout.removeAllViews();

		final String fromClass = activity.getClass().toString();

		// 非本人发送的单子、文本消息或聊天不允许修改
		if (!createUser.equals(QyesApp.curAccount) || category.equals("文本消息")
				|| category.equals("聊天")) {
			detailLayout.getRootView().findViewById(R.id.modify)
					.setVisibility(View.INVISIBLE);
		}

		if (category.equals("文本消息")) {
			LayoutInflater inflater = activity.getLayoutInflater();
			LinearLayout tvlayout = (LinearLayout) inflater.from(activity)
					.inflate(R.layout.textview1, null);
			String source = Utils.replaceEmotionalChars(contentStr);
			((TextView) tvlayout.findViewById(R.id.value)).setText(Html
					.fromHtml(source, Utils.createImageGetter(activity), null));
			NewsCmtUtil.textViewOnLongClick(
					(TextView) tvlayout.findViewById(R.id.value),
					(Activity) activity, null);
			((TextView) tvlayout.findViewById(R.id.display))
					.setVisibility(View.GONE);
			detailLayout.addView(tvlayout);
		} else {
			if (contentStr == null || "".equals(contentStr.trim())) {
				if (activity.getClass().equals(NewsDetailActivity.class)) {
					Activity newsDetail = (NewsDetailActivity) activity;
					((NewsDetailActivity) newsDetail).first_mst_layout
							.setVisibility(View.GONE);
				}
				return;
			}
			JSONArray json = new JSONArray(contentStr);
			for (int j = 0; j < json.length(); j++) {
				JSONObject jobj = json.getJSONObject(j);
				if ((jobj.has("label") || jobj.has("display"))
						&& (jobj.has("showValue") || jobj.has("value"))) {
					String component = "";
					String st;
					if (jobj.has("display")) {
						st = jobj.getString("display");
					} else {
						st = jobj.getString("label");
					}
					String display = Utils.plusTextViewWrap(st);
					final String id = jobj.getString("id");
					final String value = jobj.getString("showValue");
					component = jobj.getString("component");

					if ("按钮链接".equals(st)) {
						url = value;
					}
					if (st.startsWith("产品价格")) {
						if (value != null && !value.equals("")) {
							NewsDetailActivity.price = value;
						}
					}

					LinearLayout tvlayout;
					if (component.equals("Record")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.record, null);
						int h = new Float(activity.getResources().getDimension(
								R.dimen.item_form_height2)).intValue();
						tvlayout.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, h));
						tvlayout.setBackgroundDrawable(null);
						tvlayout.findViewById(R.id.icon).setVisibility(
								View.GONE);
						tvlayout.findViewById(R.id.del).setVisibility(
								View.GONE);
						final ImageButton audioBtn = (ImageButton) tvlayout
								.findViewById(R.id.value);
						try {
							((TextView) tvlayout.findViewById(R.id.display))
									.setText(jobj.has("display") ? jobj
											.getString("display") : jobj
											.getString("label"));
							if (value != null && !"".equals(value)
									&& !"null".equals(value)) {
								JSONObject json2 = new JSONObject(value);
								if (json2.has("un_upload")) {
									Utils.bindAudioPlayer(
											audioBtn,
											new File(json2.getString("path"))
													.getAbsolutePath(),
											activity);
								} else if (json2.has("localPath")
										&& new File(json2
												.getString("localPath"))
												.exists()) {
									audioBtn.setVisibility(View.VISIBLE);
									tvlayout.setVisibility(View.VISIBLE);
									tvlayout.getChildAt(1).setVisibility(
											View.VISIBLE);
									Utils.bindAudioPlayer(
											audioBtn,
											new File(json2
													.getString("localPath"))
													.getAbsolutePath(),
											activity);
								} else if (json2.has("cloudPath")) {
									final String path = json2
											.getString("cloudPath");
									final String fileName = path
											.substring(path
													.lastIndexOf(File.separator));
									if (json2.has("fileNum") || !QyesApp.debug) {
										audioBtn.setVisibility(View.VISIBLE);
										tvlayout.setVisibility(View.VISIBLE);
										tvlayout.getChildAt(1).setVisibility(
												View.VISIBLE);
										Utils.downloadAmr(
												json2.getString("fileNum"),
												fileName, audioBtn, activity,
												qyescode);
									} else {
										Toast.makeText(activity,
												"表单字段 录音   fileName="
														+ fileName + ",path"
														+ fileName + ",没有fileNum",
												Toast.LENGTH_SHORT).show();
										// 缺少 fileNum 时不显示该字段
										continue;
									}
								}
							}
						} catch (JSONException e) {
							Log.e(activity.getClass().toString(),
									e.getMessage());
							if (QyesApp.debug) {
								Toast.makeText(activity, e.getMessage(),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(activity, R.string.data_wrong,
										Toast.LENGTH_LONG).show();
							}
						}
					} else if (component.equals("Attachment")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.attachment, null);
						tvlayout.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						tvlayout.setBackgroundDrawable(null);
						tvlayout.findViewById(R.id.icon).setVisibility(
								View.GONE);
						try {
							((TextView) tvlayout.findViewById(R.id.display))
									.setText(jobj.has("display") ? jobj
											.getString("display") : jobj
											.getString("label"));
							if (value != null && !"".equals(value.trim())
									&& !"null".equals(value)) {
								JSONArray paramArray = new JSONArray(value);
								for (int i = 0; i < paramArray.length(); i++) {
									inflater = activity.getLayoutInflater();
									LinearLayout itemLayou = (LinearLayout) inflater
											.from(activity)
											.inflate(R.layout.item_attachment,
													null);
									((LinearLayout) tvlayout
											.findViewById(R.id.value))
											.addView(itemLayou);
									itemLayou.findViewById(R.id.del)
											.setVisibility(View.GONE);

									TextView tv = (TextView) itemLayou
											.findViewById(R.id.name);
									final JSONObject json2 = paramArray
											.getJSONObject(i);
									if (json2.has("un_upload")) {
										final String localPath = json2
												.getString("path");
										if (new File(localPath).exists()) {
											String fileName = localPath
													.substring(localPath
															.lastIndexOf(File.separator) + 1);
											if (fileName.contains("_")) {
												fileName = fileName
														.substring(fileName
																.lastIndexOf("_") + 1);
											}
											tv.setText(fileName);
											tv.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													Utils.openFile(localPath,
															activity);
												}
											});
											tv.setOnLongClickListener(new View.OnLongClickListener() {
												@Override
												public boolean onLongClick(View arg0) {
													if (new File(localPath)
															.exists()
															&& fromClass
																	.equals(NewsDetailActivity.class
																			.toString())) {
														NewsCmtUtil.popupShareWindow(
																localPath,
																"file",
																"",
																"",
																activity,
																false,
																null, null, null, null, null);
													}
													return true;
												}
											});
										}
									} else if (json2.has("localPath")) {

										final String localPath = json2
												.getString("localPath");
										if (new File(localPath).exists()) {
											String fileName = localPath
													.substring(localPath
															.lastIndexOf(File.separator) + 1);
											if (fileName.contains("_")) {
												fileName = fileName
														.substring(fileName
																.lastIndexOf("_") + 1);
											}
											tv.setText(fileName);
											tv.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													Utils.openFile(localPath,
															activity);
												}
											});
											tv.setOnLongClickListener(new View.OnLongClickListener() {
												@Override
												public boolean onLongClick(View arg0) {
													if (new File(localPath)
															.exists()
															&& fromClass
																	.equals(NewsDetailActivity.class
																			.toString())) {
														NewsCmtUtil.popupShareWindow(
																localPath,
																"file",
																"",
																"",
																activity,
																false,
																null, null, null, null, null);
													}
													return true;
												}
											});
										} else {
											String cloudPath = json2
													.getString("cloudPath");
											final String displayName = cloudPath.substring(cloudPath
													.lastIndexOf("/") + 1);
											final String fileName = localPath
													.substring(localPath
															.lastIndexOf(File.separator) + 1);
											tv.setText(fileName);
											if (json2.has("fileNum")
													|| !QyesApp.debug) {
												final String fileNum = json2
														.getString("fileNum");
												tv.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														Utils.downloadAttachment(
																fileNum,
																displayName,
																activity,
																qyescode);
													}
												});
												tv.setOnLongClickListener(new View.OnLongClickListener() {
													@Override
													public boolean onLongClick(View arg0) {
														if (fromClass
																.equals(NewsDetailActivity.class
																		.toString())) {
															String dir = QyesApp
																	.getAppDir()
																	+ File.separator
																	+ "downloads"
																	+ File.separator
																	+ QyesApp.curAccount
																	+ File.separator
																	+ "share"
																	+ File.separator
																	+ fileNum;
															if (!new File(dir)
																	.exists()) {
																if (new File(
																		dir)
																		.mkdirs()) {
																	NewsCmtUtil.popupShareWindow(
																			dir
																					+ File.separator
																					+ fileName,
																			"file",
																			fileNum,
																			qyescode,
																			activity,
																			false,
																			null, null,
																			null, null, null);
																}
															} else {
																NewsCmtUtil.popupShareWindow(
																		dir
																				+ File.separator
																				+ fileName,
																		"file",
																		fileNum,
																		qyescode,
																		activity,
																		false,
																		null, null,
																		null, null, null);
															}
														}
														return true;
													}
												});
											} else {
												Toast.makeText(
														activity,
														"表单字段  附件  fileName="
																+ displayName
																+ ",path"
																+ cloudPath
																+ ",没有fileNum",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								}
							}
						} catch (JSONException e) {
							Log.e(activity.getClass().toString(),
									e.getMessage());
							if (QyesApp.debug) {
								Toast.makeText(activity, e.getMessage(),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(activity, R.string.data_wrong,
										Toast.LENGTH_LONG).show();
							}
						}
					} else if (component.equals("Images")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.pictures_gridview,
								null);
						WrapContentGridView gridview = (WrapContentGridView) tvlayout
								.findViewById(R.id.gridview);
						try {
							final String ocrId = jobj.getString("id");
							((TextView) tvlayout.findViewById(R.id.display))
									.setText(jobj.has("display") ? jobj
											.getString("display") : jobj
											.getString("label"));
							if (value != null && !"".equals(value.trim())
									&& !"null".equals(value)) {
								final List<String> imgs = new ArrayList<String>();
								final Map<String, String> shareMap = new HashMap<String, String>();
								JSONArray jsonarray = new JSONArray(value);
								for (int i = 0; i < jsonarray.length(); i++) {
									JSONObject json2 = jsonarray
											.getJSONObject(i);
									if (json2.has("un_upload")) {
										imgs.add(AttachUUIDUtil
												.getFilePath(json2
														.getString("path")));
										shareMap.put(
												AttachUUIDUtil
														.getFilePath(json2
																.getString("path")),
												" , ");

									} else if (json2.has("localPath")) {
										if (new File(
												json2.getString("localPath"))
												.exists()) {
											imgs.add(json2
													.getString("localPath"));
											shareMap.put(
													json2.getString("localPath"),
													" , ");
										} else {
											imgs.add(ApplicationFileServiceInvoker
													.getImagePath(qyescode,
															json2.getString("cloudPath")));
											String name = json2.getString("cloudPath");
											name = name.substring(json2
													.getString("cloudPath")
													.lastIndexOf("/") + 1);
											shareMap.put(
													ApplicationFileServiceInvoker
															.getImagePath(
																	qyescode,
																	json2.getString("cloudPath")),
													(json2.getString("fileNum")+","+name));
										}
									}
								}
								if (imgs.size() > 0) {
									gridview.setVisibility(View.VISIBLE);
									PicturesGridViewAdapter picturesGriview = new PicturesGridViewAdapter(
											activity, imgs);
									gridview.setAdapter(picturesGriview);
									gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> arg0, View arg1,
												int arg2, long arg3) {
											if (arg1.getTag() != null) {
												Intent intent = new Intent(
														activity,
														StandardImageXML.class);
												List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
												for (String path : imgs) {
													Map<String, String> map = new HashMap<String, String>();
													map.put("large", path);
													map.put("small", path);
													pathes.add(map);
												}
												intent.putExtra("pathes",
														(Serializable) pathes);
												intent.putExtra("position",
														arg2);
												activity.startActivity(intent);
											}
										}
									});
									gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
										@Override
										public boolean onItemLongClick(
												AdapterView<?> arg0, View arg1,
												int arg2, long arg3) {
											if (fromClass
													.equals(NewsDetailActivity.class
															.toString())) {
												if (arg1.getTag() != null) {
													String path = arg1.getTag()
															.toString();
													if(path.startsWith("http")){ //网络图片，分享走下载目录
														String fileNum = shareMap.get(path).split(",")[0];
														String displayName = shareMap.get(path).split(",")[1];
														String dir = QyesApp.getAppDir() + File.separator
																+ "downloads" + File.separator
																+ QyesApp.curAccount + File.separator
																+ "share" + File.separator
																+ fileNum;
														if (!new File(dir).exists()) {
															if(new File(dir).mkdirs()){
																NewsCmtUtil.popupShareWindow(
																		dir + displayName,
																		"file", fileNum,
																		qyescode, activity,
																		false,
																		null, null, null, null, null);
															}
														} else {
															NewsCmtUtil.popupShareWindow(
																	dir + displayName,
																	"file", fileNum, qyescode,
																	activity,
																	false,
																	null, null, null, null, null);
														}
													}else{
														if (new File(path)
																.exists()) {
															NewsCmtUtil.popupShareWindow(
																	path, "file",
																	"", "",
																	activity,
																	false,
																	null, null, null, null, null);
														}
													}
												}
												return true;
											} else {
												return false;
											}
										}
									});

									String s = jobj.has("isOcr") ? jobj
											.getString("isOcr") : "";
									if (imgs.size() > 0 && s.equals("1")) {
										tvlayout.findViewById(R.id.arrow_right)
												.setVisibility(View.VISIBLE);

										tvlayout.findViewById(R.id.arrow_right)
												.setOnClickListener(
														new View.OnClickListener() {
															public void onClick(
																	View v) {
																Intent intent = new Intent(
																		activity,
																		OcrActivity.class);
																intent.putExtra(
																		"messageId",
																		msgId);
																intent.putExtra(
																		"imageType",
																		ocrId);
																activity.startActivity(intent);
															}
														});
									}
								} else {
									gridview.setVisibility(View.GONE);
								}
							}
						} catch (JSONException e) {
							Log.e(activity.getClass().toString(),
									e.getMessage());
							if (QyesApp.debug) {
								Toast.makeText(activity, e.getMessage(),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(activity, R.string.data_wrong,
										Toast.LENGTH_LONG).show();
							}
						}
					} else if (component.equals("Telephone")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						TextView tv = (TextView) tvlayout
								.findViewById(R.id.value);

						NewsCmtUtil.textViewOnLongClick(tv,
								(Activity) activity, null);

						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							tv.setText(Utils.formatPhoneNumber(value));
							tv.setTextColor(Color.parseColor("#ff9500"));
							tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
							tv.setClickable(true);
							tv.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									new AlertDialog.Builder(activity)
											.setTitle(
													activity.getResources()
															.getString(
																	R.string.call)
															+ ":" + value)
											.setPositiveButton(
													activity.getResources()
															.getString(
																	R.string.ok),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															dialog.dismiss();
															Intent phoneIntent = new Intent(
																	"android.intent.action.CALL",
																	Uri.parse("tel:"
																			+ value));
															activity.startActivity(phoneIntent);
														}
													})
											.setNegativeButton(
													activity.getResources()
															.getString(
																	R.string.cancel),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															dialog.dismiss();
														}
													}).create().show();
								}
							});
						}
					} else if (component.equals("Location")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						if(QyesApp.american){
							tvlayout.findViewById(R.id.display)
							.setLayoutParams(
									new LinearLayout.LayoutParams(
											new Float(
													activity.getResources()
															.getDimension(
																	R.dimen.textviewweidth_american))
													.intValue(),
													LinearLayout.LayoutParams.WRAP_CONTENT ));
						}
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						final TextView tv = (TextView) tvlayout
								.findViewById(R.id.value);

						NewsCmtUtil.textViewOnLongClick(tv,
								(Activity) activity, null);

						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							String locationValue = parseLocationValue(value)[0];
							tv.setText(locationValue);
							tv.setTextColor(Color.parseColor("#ff9500"));
							tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
							tv.setClickable(true);
							tv.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if(QyesApp.american){
										Intent intent = new Intent(activity, LocateAddressActivity.class);
										intent.putExtra("address", value);
										activity.startActivity(intent);
									}else{
										Intent intent = new Intent(activity,
												AMapActivity.class);
										intent.putExtra("isShowMe", "Y");
										intent.putExtra("address", value);
										activity.startActivity(intent);
									}
								}
							});
						}
					} else if (component.equals("Employee")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							JSONArray options = new JSONArray(
									jobj.getString("options"));
							for (int i = 0; i < options.length(); i++) {
								String option = options.getString(i);
								if (option.contains(value)) {
									((TextView) tvlayout
											.findViewById(R.id.value))
											.setText(option
													.substring(option
															.indexOf("-") + 1));
									((TextView) tvlayout
											.findViewById(R.id.value))
											.setTextColor(Color
													.parseColor("#222222"));
									NewsCmtUtil.textViewOnLongClick(
											(TextView) tvlayout
													.findViewById(R.id.value),
											(Activity) activity, null);
									break;
								}
							}
						}
					} else if (component.equals("Percent")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							((TextView) tvlayout.findViewById(R.id.value))
									.setText(value + "%");
							((TextView) tvlayout.findViewById(R.id.value))
									.setTextColor(Color.parseColor("#222222"));
							NewsCmtUtil
									.textViewOnLongClick(
											(TextView) tvlayout
													.findViewById(R.id.value),
											(Activity) activity, null);
						}
					} else if (component.equals("Switch")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							if (value.equals("1")) {
								((TextView) tvlayout.findViewById(R.id.value))
										.setText(R.string.yes);
							} else {
								((TextView) tvlayout.findViewById(R.id.value))
										.setText(R.string.no);
							}
						}
					} else if (component.equals("Product")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							if (value.contains("<=@=>")) {
								String[] ss = value.split("<=@=>");
								if (ss.length > 1) {
									((TextView) tvlayout
											.findViewById(R.id.value))
											.setText(ss[0]);
									((TextView) tvlayout
											.findViewById(R.id.value))
											.setTag(value);
									((TextView) tvlayout
											.findViewById(R.id.value))
											.setTextColor(Color
													.parseColor("#222222"));
								}
							}
						}
					} else if (component.equals("RichText")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (st != null) {
							if (value != null && !"null".equals(value)
									&& !"".equals(value)) {
								((TextView) tvlayout.findViewById(R.id.value))
										.setText(R.string.see_all_article);
								((TextView) tvlayout.findViewById(R.id.value))
										.setTextColor(Color
												.parseColor("#0173d4"));
								tvlayout.setPadding(0, 7, 0, 7);
								tvlayout.setClickable(true);
								tvlayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent intent = new Intent(activity,
												TuwenWebViewActivity.class);
										intent.putExtra("show_type", 0);
										intent.putExtra("html_text", value);
										activity.startActivity(intent);
									}
								});
							}
						}
					} else if (component.equals("Url")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							((TextView) tvlayout.findViewById(R.id.value))
									.getPaint()
									.setFlags(Paint.UNDERLINE_TEXT_FLAG);
							((TextView) tvlayout.findViewById(R.id.value))
									.setText(value);
							((TextView) tvlayout.findViewById(R.id.value))
									.setTextColor(Color.parseColor("#ff9500"));
							((TextView) tvlayout.findViewById(R.id.value))
									.setClickable(true);
							NewsCmtUtil.textViewOnLongClick(
									(TextView) tvlayout.findViewById(R.id.value),
									(Activity) activity, null);
						}
					} else {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (st != null && "正文".equals(st)) {
							if (value != null && !"null".equals(value)
									&& !"".equals(value)) {
								((TextView) tvlayout.findViewById(R.id.value))
										.setText(R.string.see_all_article);
								((TextView) tvlayout.findViewById(R.id.value))
										.setTextColor(Color
												.parseColor("#0173d4"));
								tvlayout.setPadding(0, 7, 0, 7);
								tvlayout.setClickable(true);
								tvlayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent intent = new Intent(activity,
												TuwenWebViewActivity.class);
										intent.putExtra("show_type", 0);
										intent.putExtra("html_text", value);
										activity.startActivity(intent);
									}
								});
							}
						} else {
							if (value != null && !"".equals(value.trim())
									&& !"null".equals(value)) {
								String source = Utils
										.replaceEmotionalChars(value);

								if (source != null) {
									source = source.replace("\n", "<br>");
								}

								TextView msgView = (TextView) tvlayout
										.findViewById(R.id.value);
								if (st.equals("按钮链接")) {
									msgView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
									msgView.setText(url);
									msgView.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											Intent intent = new Intent(
													activity,
													TuwenWebViewActivity.class);
											intent.putExtra("from",
													OrganizationActivity.class
															.toString());
											intent.putExtra(
													"url",
													url
															+ "&mtn="
															+ QyesApp.token
															+ "&loginId="
															+ QyesApp.curAccount);
											activity.startActivity(intent);

										}
									});

								} else {
									msgView.setText(Html.fromHtml(
											source,
											Utils.createImageGetter(activity),
											null));
								}
							}
						}
					}
					tvlayout.setTag(id);
					detailLayout.addView(tvlayout);
					if (component.equals("Images")) {
						((LinearLayout.LayoutParams) tvlayout.getLayoutParams()).rightMargin = 4;
					}

					View underline = new View(activity);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					underline.setBackgroundColor(Color.parseColor("#e4e4e4e4"));
					params.rightMargin = 10;
					underline.setLayoutParams(params);
					detailLayout.addView(underline);
				}
			}
		}

		if (isShanquan && frameLayout != null) {// 是闪圈
			final View toBuy = frameLayout.findViewById(R.id.now_to_buy);
			toBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (url != null && !"".equals(url)) {
						Intent intent = new Intent(activity,
								TuwenWebViewActivity.class);
						intent.putExtra("from", OrganizationActivity.class
								.toString());
						intent.putExtra("url", url);
						activity.startActivity(intent);
					}
				}
			});
		}
	}

	public static void setLayoutFlag(Activity activity, JSONObject item,
			int id, View layout) {
		try {
			if (activity instanceof CreateNoteActivity
					|| activity instanceof NewsDetailActivity) {
				String parentKey;
				if (item.has("parentKey")) {
					parentKey = item.getString("parentKey");
				} else {
					parentKey = "";
				}

				String mappingfield;
				if (item.has("mappingfield")) {
					mappingfield = item.getString("mappingfield");
				} else {
					mappingfield = "";
				}
				String parentValue;
				if (item.has("parentValue")) {
					parentValue = item.getString("parentValue");
				} else {
					parentValue = "";
				}
				String s;
				if (item.has("value")) {
					s = item.getString("value");
				} else {
					s = "";
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("value", s);
				map.put("parentKey", parentKey);
				map.put("mappingfield", mappingfield);
				map.put("parentValue", parentValue);
				map.put("componentId", String.valueOf(id));
				if (activity instanceof CreateNoteActivity) {
					((CreateNoteActivity) activity).mappingfieldMap.add(map);
				}
				if (activity instanceof NewsDetailActivity) {
					((NewsDetailActivity) activity).mappingfieldMap.add(map);
				}
				if (!parentKey.equals("") && !parentKey.equals("null")) {
					layout.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
