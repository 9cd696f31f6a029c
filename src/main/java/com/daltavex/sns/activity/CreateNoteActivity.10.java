package com.daltavex.sns.activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.adapter.PeopleGridViewAdapter;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.FormSpinner;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建/修改记事,协同,提醒,日程,签到
 * 
 * @ClassName: CreateNoteActivity
 * 
 */
public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener, SensorEventListener {
	/**
	 * 是否关闭Activity,默认关闭
	 */
	private boolean finishActivity = true;
	private Dialog builder;
	
	private Map<String, String> m;
	private LinearLayout inputLayout;
	private LinearLayout locationLayout;
	/** 附加视频布局 */
	public LinearLayout attachVideoLayout;
	/** 提醒布局 */
	public LinearLayout alarmLayout;
	public PopupWindow selectPopupWindow = null; // 选择窗口
	public boolean flag = false;
	public boolean showFormListOnWindowFocusChanged = true;
	//记录参与人界面里的人员ID
	public List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();
	public PeopleGridViewAdapter peopleGridViewAdapter;
	public String qyescode;
	public String picPath;
	public View valueview;
	public TextView locationTextView;
	public String msgId;
	// 协同用
	public List<Map<String, String>> mappingfieldMap = new ArrayList<Map<String, String>>();

	//工作流用
	//任命的人. mapKey为empId,value为empName
	private Map<String, String> assignedEmps = new HashMap<String, String>();
	//任命的人的empId，以逗号分隔，如id1,id2,id3
	private String assignedEmpsStr = "";
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; a cancelled or failed child activity leaves the form
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				// 附加文件
				String filePath = data.getStringExtra("filePath");
				// The copy goes into a per-account temp folder named by timestamp. If that folder
				// cannot be created, the whole result is dropped.
				String desDir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator
						+ QyesApp.curAccount + File.separator + "temp" + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
				if (!new File(desDir).exists()) {
					if (!new File(desDir).mkdirs()) {
						return;
					}
				}
				// The copy keeps the source file name. Both the original and copied paths are
				// passed on, and only after a successful copy.
				desDir = desDir + File.separator + filePath.substring(filePath.lastIndexOf(File.separator) + 1);
				boolean copyed = FileUtil.copyFile(filePath, desDir);
				// 如果复制成功,则创建一个条目
				if (copyed) {
					createFileItem(filePath, desDir);
				}
			} else if (requestCode == 200) {
				// 附加图片
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) data.getSerializableExtra("pathes");
				for (String path : pathes) {
					createImgItem(path);
				}
			} else if (requestCode == 300) {
				// 待办
				Intent myIntent = new Intent();
				// This hands msgId back to the caller and closes the screen.
				myIntent.putExtra("msgId", msgId);
				this.setResult(RESULT_OK, myIntent);
				this.finish();
			} else if (requestCode == 400) {
				// 返回相册数据
				if (data != null) {
					@SuppressWarnings("unchecked")
					ArrayList<String> path_list = (ArrayList<String>) data.getSerializableExtra("path_list");
					if (path_list != null) {
						for (int i = 0; i < path_list.size(); i++) {
							String place = path_list.get(i);
							// This keeps the extension together with its dot, taken from the last
							// "." in the path; for example, "/x/p.jpg" gives ".jpg".
							String filename = place.substring(place.lastIndexOf("."));
							// The target name is the timestamp, then "-" and the index, then the
							// extension. The index keeps names apart when several pictures are
							// handled within the same second. Note that "hh" is a 12-hour clock.
							String desdir = QyesApp.getImagesDir() + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
									+ "-" + i + filename;
							place = Utils.compressPicAndRotate(place, desdir);
							File f = new File(place);
							// An item is added only if a file exists at the path returned by
							// compressPicAndRotate.
							if (f.exists()) {
								createImgItem(place);
							}
						}

					}
				}
			} else if (requestCode == 500) {
				// 附加文件
				String filePath = data.getStringExtra("filePath");
				String desDir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator
						+ QyesApp.curAccount + File.separator + "temp" + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
				if (!new File(desDir).exists()) {
					if (!new File(desDir).mkdirs()) {
						return;
					}
				}
				desDir = desDir + File.separator + filePath.substring(filePath.lastIndexOf(File.separator) + 1);
				boolean copyed = FileUtil.copyFile(filePath, desDir);
				// 如果复制成功,则创建一个条目
				if (copyed) {
					createFileItemOfField(filePath, desDir);
				}
			} else if (requestCode == 600) {
				// 附加图片
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) data.getSerializableExtra("pathes");
				for (String path : pathes) {
					createImgItemOfField(path);
				}
			} else if (requestCode == 700) {
				// 返回相册数据
				if (data != null) {
					@SuppressWarnings("unchecked")
					ArrayList<String> path_list = (ArrayList<String>) data.getSerializableExtra("path_list");
					if (path_list != null) {
						for (int i = 0; i < path_list.size(); i++) {
							String place = path_list.get(i);
							String filename = place.substring(place.lastIndexOf("."));
							String desdir = QyesApp.getImagesDir() + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
									+ "-" + i + filename;
							place = Utils.compressPicAndRotate(place, desdir);
							File f = new File(place);
							if (f.exists()) {
								createImgItemOfField(place);
							}
						}

					}
				}
			} else if (requestCode == 800) {
				// 附加图片
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) data.getSerializableExtra("pathes");
				for (String path : pathes) {
					createImgItemOfField4Edit(path);
				}
			} else if (requestCode == 900) {
				// 从消息列表中选择消息类型返回数据
				finishActivity = true;
				if (data != null) {
					String qyescode = data.getStringExtra("tQyescode");
					if (qyescode != null) {
						initTypes(qyescode);
						initPopuWindow();
						// This rebuilds for the returned code and then selects it through a
						// throwaway view.
						typeClick(new View(this));
					}
				}
			} else if (requestCode == 1200) {
				// 选择参与人返回数据
				@SuppressWarnings("unchecked")
				List<Map<String, String>> peopleSet = (List<Map<String, String>>) data.getSerializableExtra("set");
				// Every returned person is marked selected="true" before the list is rebuilt.
				for (Map<String, String> m : peopleSet) {
					m.put("selected", "true");
				}
				// The returned set replaces the previous participants rather than being merged
				// with them.
				peopleList.clear();
				peopleList.addAll(peopleSet);
				// The selected people are followed by one empty map, so after this branch the list
				// always ends with an entry that has no keys. That entry is also passed to
				// setReceivers.
				peopleList.add(new HashMap<String, String>());
				peopleGridViewAdapter.setList(peopleList);
				peopleGridViewAdapter.notifyDataSetChanged();
				// 从新设置参与人
				setReceivers(peopleList);
			} else if (requestCode == 1300) {
				// 返回相册数据
				if (data != null) {
					@SuppressWarnings("unchecked")
					ArrayList<String> path_list = (ArrayList<String>) data.getSerializableExtra("path_list");
					if (path_list != null) {
						for (int i = 0; i < path_list.size(); i++) {
							String place = path_list.get(i);
							String filename = place.substring(place.lastIndexOf("."));
							String desdir = QyesApp.getImagesDir() + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
									+ "-" + i + filename;
							place = Utils.compressPicAndRotate(place, desdir);
							File f = new File(place);
							if (f.exists()) {
								createImgItemOfField4Edit(place);
							}
						}

					}
				}
			} else if (requestCode == 1400) {
				// 编辑协同的文件添加一个附件
				String filePath = data.getStringExtra("filePath");
				String desDir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator
						+ QyesApp.curAccount + File.separator + "temp" + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
				if (!new File(desDir).exists()) {
					if (!new File(desDir).mkdirs()) {
						return;
					}
				}
				desDir = desDir + File.separator + filePath.substring(filePath.lastIndexOf(File.separator) + 1);
				boolean copyed = FileUtil.copyFile(filePath, desDir);
				// 如果复制成功,则创建一个条目
				if (copyed) {
					createFileItemOfField4Edit(filePath, desDir);
				}
			} else if (requestCode == 1000) {
				// 拍照返回
				if (picPath != null && new File(picPath).exists()) {
					// The photo is compressed in place, because the source and target are the same
					// path. The gallery is then refreshed before the item is added. A null picPath
					// or a missing file adds nothing.
					Utils.compressPicAndRotate(picPath, picPath);
					Utils.refreshGallery(CreateNoteActivity.this, picPath);
					createImgItem(picPath);
				}
			} else if (requestCode == 1600) {
				// 协同的拍照
				if (picPath != null && new File(picPath).exists()) {
					Utils.compressPicAndRotate(picPath, picPath);
					Utils.refreshGallery(CreateNoteActivity.this, picPath);
					createImgItemOfField(picPath);
				}
			} else if (requestCode == 1700) {
				// 编辑协同的拍照
				if (picPath != null && new File(picPath).exists()) {
					Utils.compressPicAndRotate(picPath, picPath);
					Utils.refreshGallery(CreateNoteActivity.this, picPath);
					createImgItemOfField4Edit(picPath);
				}
			} else if (requestCode == 1800) {
				// 创建或编辑协同中返回回来的刷新
				flag = false;
				// The popup is closed before the types and popup are rebuilt. typeClick is then
				// called with a detached view to select the default type; this order is required,
				// because typeClick runs on the newly rebuilt popup.
				if (selectPopupWindow.isShowing()) {
					selectPopupWindow.dismiss();
				}
				showFormListOnWindowFocusChanged = false;
				initTypes(null);
				initPopuWindow();
				// 选择默认窗口
				typeClick(new View(this));
			} else if (requestCode == 2100) {
				// 协同匹配返回时候填数据
				if (data != null) {
					int componentId = data.getIntExtra("componentId", -1);
					if (componentId != -1) {
						View tempCimponent = inputLayout.findViewById(componentId);
						if (tempCimponent != null && tempCimponent instanceof FormSpinner) {
							FormSpinner fp = (FormSpinner) inputLayout.findViewById(componentId);
							String current = data.getStringExtra("current");
							// 为null的时候表示空
							if (current != null && !current.equals("@@@")) {
								String selectedName = data.getStringExtra("selectedName");
								String selectedKey = data.getStringExtra("selectedKey");
								fp.setEmployeeValue(current + "-" + selectedName);
								Map<String, String> m = (Map<String, String>) fp.getTag();
								// 根据条目选择的值展示不同的信息,同时要指明展示字段的ID是什么
								m.put("options", "[\"" + current + "-" + selectedName + selectedKey + "\"]");
								m.put("showValue", selectedName);
								m.put("selectedKey", selectedKey);
								fp.setTag(m);
							} else {
								// 说明当前选择的是空
								fp.setEmployeeValue(null);
								Map<String, String> m = (Map<String, String>) fp.getTag();
								// An empty selection resets the options to an empty JSON array.
								m.put("options", "[]");
								fp.setTag(m);
							}
							// 根据条目的值判断父类的显示和隐藏
							// 当前值
							String currentValue = ((TextView) fp.findViewById(R.id.value)).getText().toString();
							// 当前组件的mappingfield
							String componentMappingField = "";
							// If several entries carry this componentId, the last one wins. The
							// field stays "" when none match, and the loop below then changes
							// nothing.
							for (Map<String, String> _m : mappingfieldMap) {
								String compid = _m.get("componentId");
								String mappingfield = _m.get("mappingfield");
								if (String.valueOf(componentId).equals(compid)) {
									componentMappingField = mappingfield;
								}
							}

							for (Map<String, String> _m : mappingfieldMap) {
								String compid = _m.get("componentId");
								String parentKey = _m.get("parentKey");
								String parentValue = _m.get("parentValue");
								if (parentKey != null && parentValue != null && componentMappingField != null && currentValue != null) {
									// In this branch a child is shown when its parentKey equals
									// the current value and its parentValue equals this
									// component's mappingfield. Request 2101 compares the two the
									// other way round. Children whose parentKey equals the
									// mappingfield are otherwise hidden, and their value is
									// cleared. Empty keys never match.
									if (parentKey.equals(currentValue) && parentValue.equals(componentMappingField) && !parentKey.equals("") && !componentMappingField.equals(""))
										inputLayout.findViewById(Integer.valueOf(compid)).setVisibility(View.VISIBLE);
									else if (parentKey.equals(componentMappingField) && !parentKey.equals("") && !componentMappingField.equals("")) {
										inputLayout.findViewById(Integer.valueOf(compid)).setVisibility(View.GONE);
										View view = inputLayout.findViewById(Integer.valueOf(compid)).findViewById(R.id.value);
										if (view instanceof LinearLayout) {
											((LinearLayout) view).removeAllViews();
										}
										if (view instanceof ImageView) {
											((ImageView) view).setImageBitmap(null);
											((ImageView) view).setImageDrawable(null);
										}
										if (view instanceof TextView) {
											((TextView) view).setText(null);
										}
									}
								}
							}
						}
					}
				}
			} else if (requestCode == 2101) {
				// 匹配之后的返回(单选框,无匹配)
				if (data != null) {
					int componentId = data.getIntExtra("componentId", -1);
					if (componentId != -1) {
						if (inputLayout.findViewById(componentId) != null && inputLayout.findViewById(componentId) instanceof FormSpinner) {
							FormSpinner fp = (FormSpinner) inputLayout.findViewById(componentId);
							String current = data.getStringExtra("current");
							// 为null的时候表示空
							if (current != null && !current.equals("@@@")) {
								String selectedName = data.getStringExtra("selectedName");
								String selectedKey = data.getStringExtra("selectedKey");
								Map<String, String> m = (Map<String, String>) fp.getTag();
								m.put("selectedKey", selectedKey);
								fp.setTag(m);
								fp.setSpannerValue(selectedName);
							} else {
								// 说明当前选择的是空
								fp.setSpannerValue("");
							}
							// 根据条目的值判断父类的显示和隐藏
							// 当前值
							String currentValue = ((TextView) fp.findViewById(R.id.value)).getText().toString();
							// 当前组件的mappingfield
							String componentMappingField = "";
							for (Map<String, String> _m : mappingfieldMap) {
								String compid = _m.get("componentId");
								String mappingfield = _m.get("mappingfield");
								if (String.valueOf(componentId).equals(compid)) {
									componentMappingField = mappingfield;
								}
							}

							for (Map<String, String> _m : mappingfieldMap) {
								String compid = _m.get("componentId");
								String parentKey = _m.get("parentKey");
								String parentValue = _m.get("parentValue");
								if (parentKey != null && parentValue != null && componentMappingField != null && currentValue != null) {
									// A child is shown when its parentValue equals the current
									// value and its parentKey equals this component's
									// mappingfield.
									if (parentValue.equals(currentValue) && parentKey.equals(componentMappingField) && !parentKey.equals("") && !componentMappingField.equals(""))
										inputLayout.findViewById(Integer.valueOf(compid)).setVisibility(View.VISIBLE);
									else if (parentKey.equals(componentMappingField) && !parentKey.equals("") && !componentMappingField.equals("")) {
										inputLayout.findViewById(Integer.valueOf(compid)).setVisibility(View.GONE);
										View view = inputLayout.findViewById(Integer.valueOf(compid)).findViewById(R.id.value);
										if (view instanceof LinearLayout) {
											((LinearLayout) view).removeAllViews();
										}
										if (view instanceof ImageView) {
											((ImageView) view).setImageBitmap(null);
											((ImageView) view).setImageDrawable(null);
										}
										if (view instanceof TextView) {
											((TextView) view).setText(null);
										}
									}
								}
							}
						}
					}
				}
			}else if(requestCode == 2103) {
				//选择工作流人员之后的处理. data里有assignMap对象
				if(data != null) {
					LinearLayout skipLl = (LinearLayout) inputLayout.findViewWithTag("skip");
					// This replaces the previous assignment entirely instead of adding to it.
					assignedEmps = (Map<String, String>)data.getSerializableExtra("assignMap");
					StringBuilder empIdsSb = new StringBuilder();
					StringBuilder empNamesSb = new StringBuilder();
					for (Map.Entry<String, String> entry : assignedEmps.entrySet()) {
						String empId = entry.getKey();
						String empName = entry.getValue();
						empIdsSb.append(",").append(empId);
						empNamesSb.append(",").append(empName);
					}
					// Each id and name is prefixed with a comma, so the first character is
					// dropped; for example, ids a and b build ",a,b", which becomes "a,b". An
					// empty map clears both the ids and the shown names.
					if(empIdsSb.length() > 0) {
						assignedEmpsStr = empIdsSb.substring(1);
						((TextView)skipLl.findViewById(R.id.value)).setText(empNamesSb.substring(1));
					}else {
						assignedEmpsStr = "";
						((TextView)skipLl.findViewById(R.id.value)).setText("");
					}
				}	
			}else if (requestCode == 2200) {
				// 添加提醒返回后的处理
				if (data != null) {
					String time = data.getStringExtra("time");
					String content = data.getStringExtra("content");
					// 创建一个Item
					String uuid = UUID.randomUUID().toString();
					JSONObject jo = new JSONObject();
					try {
						jo.put("content", content);
						jo.put("time", time);
						jo.put("uuid", uuid);
						createAlarmItem(jo);
					} catch (JSONException e) {
					}
				}
			} else if (requestCode == 2300) {
				// 编辑提醒返回后的处理
				if (data != null) {
					String time = data.getStringExtra("time");
					String content = data.getStringExtra("content");
					String tag = data.getStringExtra("tag");
					try {
						// The tag is the item's JSON string. It is used both to find the view and
						// as the base for the edit. The view's tag is then replaced with the
						// updated JSON, so later lookups must use the new string. Invalid JSON is
						// ignored.
						JSONObject jo = new JSONObject(tag);
						jo.put("content", content);
						jo.put("time", time);
						if (alarmLayout.findViewWithTag(tag) != null && alarmLayout.findViewWithTag(tag) instanceof LinearLayout) {
							((TextView) alarmLayout.findViewWithTag(tag).findViewById(R.id.name)).setText(time);
							alarmLayout.findViewWithTag(tag).setTag(jo.toString());
						}
					} catch (JSONException e) {
					}
				}
			} else if (requestCode == 2400) {
				// 添加主题
				if (data != null) {
					// The screen closes only when the child explicitly sets close to true.
					boolean close = data.getBooleanExtra("close", false);
					if (close) {
						finish();
					}
				}
			} else if (requestCode == 2500) {
				// 发起项目返回的Id name
				if (data != null) {
					String pname = data.getStringExtra("pname");
					String plink = data.getStringExtra("plink");
					if (pname != null && plink != null) {
						// valueview is the view that started the project picker. The R.id.value
						// sibling in its parent receives the name, and the link is stored as its
						// tag.
						if (valueview != null && valueview instanceof TextView) {
							LinearLayout ll = (LinearLayout) valueview.getParent();
							TextView tv = (TextView) ll.findViewById(R.id.value);
							tv.setText(pname);
							tv.setTag(plink);
						}
					}
				}
			} else if (requestCode == 2501) {
				// 发起任务中地点返回后的处理
				if (data != null) {
					String address = data.getStringExtra("address");
					if (address != null) {
						// The application parameter must be a View[] here, while request 50000
						// expects a single View. Any other type is ignored.
						if (((QYESApplication) getApplication()).getParameter4transferActivity() != null && ((QYESApplication) getApplication()).getParameter4transferActivity() instanceof View[]) {
							View[] views = (View[]) ((QYESApplication) getApplication()).getParameter4transferActivity();
							// The order matters: index 0 is the layout to reveal and index 1 is
							// the text view that receives the address.
							View locationLayout = views[0];
							TextView locationTextView= (TextView) views[1];
							locationLayout.setVisibility(View.VISIBLE);
							locationTextView.setVisibility(View.VISIBLE);
							// The address is expected to contain a colon. Only the text before the
							// first colon is shown, and the full string is kept as the tag; for
							// example, "A:B" displays "A".
							String desc = address.substring(0, address.indexOf(":"));
							locationTextView.setText(desc);
							locationTextView.setTag(address);
						}
					}
				}
			} else if (requestCode == 50000) {
				if (data != null) {
					String address = data.getStringExtra("address");
					if (address != null) {
						if (((QYESApplication) getApplication()).getParameter4transferActivity() != null && ((QYESApplication) getApplication()).getParameter4transferActivity() instanceof View) {
							TextView locationTextView= (TextView) ((QYESApplication) getApplication()).getParameter4transferActivity();
							String desc = address.substring(0, address.indexOf(":"));
							locationTextView.setText(desc);
							locationTextView.setTag(address);
						}
					}
				}
			} else if(requestCode == 1050) {
				String videoPath = (String)getPublicData("videoPath");
				if(videoPath != null && new File(videoPath).exists()) {
					// The layout is cleared first, so at most one video item is shown.
					attachVideoLayout.removeAllViews();
					Utils.createVideoItem(videoPath, null, attachVideoLayout, this);
				}
			}
		}
	}
}
