package com.daltavex.sns.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.CameraActivity;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.CreateShangquanActivity;
import com.daltavex.sns.activity.EditSignatureActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShangquanCmtActivity;
import com.daltavex.sns.activity.WanSZLActivity;
import com.daltavex.sns.activity.WanshanOrgActivity;
import com.daltavex.sns.gallery.PictureShowerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetUtil {
	/**
	 * These fields are static and shared across every form and activity that calls this class.
	 */
	public static String zhengJianlx;
	public static boolean zjhRightOrNot = false;
	public static boolean isShenfenZ = false;

	private static void setFieldLabel(LinearLayout l, String label, boolean notnull) throws JSONException {
		TextView display = (TextView) l.findViewById(R.id.display);
		label = Utils.plusTextViewWrap(label);
		if (notnull) {
			// A leading "*" marks the label of a required field.
			display.setText("*" + label);
		} else {
			display.setText(label);
		}
	}

	public static void choosePicDialog(final int camera_request_code,
			final int gallery_request_code, final int count,
			final Activity activity,final String takePicType,final String picPath,final int max) {
		new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(R.string.choice))
				.setPositiveButton(
						activity.getResources().getString(R.string.gallery),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								dialog.cancel();
								Intent intent = new Intent(
										activity,
										PictureShowerActivity.class);
								// path_count and max are handed to the gallery picker unchanged.
								intent.putExtra("path_count", count);
								intent.putExtra("max", max);
								activity.startActivityForResult(intent,
										gallery_request_code);
							}
						})
				.setNegativeButton(
						activity.getResources().getString(R.string.takePic),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								dialog.cancel();
								// Only the exact string "custome" picks the in-app camera; null or
								// any other value uses the system camera.
								if (takePicType != null && takePicType.equals("custome")) {
									takePictureByCustomCamera(camera_request_code,count,activity);
								} else {
									takePictureByIntent(camera_request_code,activity);
								}
								
							}
						}).create().show();
	}
	
	/**
	 * 
	 * 自定义照相机
	 * 
	 * @param request_code
	 * @param count 可拍照次数
	 * @param activity
	 */
	public static void takePictureByCustomCamera(int request_code,int count,Activity activity) {
		Intent intent = new Intent(activity,CameraActivity.class);
		// count is the number of shots the custom camera may take.
		intent.putExtra("count", count);
		activity.startActivityForResult(intent, request_code);
	}
	
	/**
	 * 
	 * 使用系统相机
	 * 
	 * @param request_code
	 * @param activity
	 */
	public static void takePictureByIntent(int request_code,Activity activity) {
		if (activity.getCurrentFocus() != null) {
			activity.getCurrentFocus().clearFocus();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		DateFormat df = new DateFormat();
		// The file name has one-second resolution, so two captures in the same second share a
		// name.
		String picName = df.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";

		File file = new File(QyesApp.getImagesDir(), picName);

		// The camera intent writes to the EXTRA_OUTPUT file and may return no image data, so the
		// caller needs this path when the result comes back. Only the listed activities receive
		// it. The first six need an exact class match, so subclasses get nothing; the last two
		// also accept subclasses.
		if (activity.getClass().equals(CreateNoteActivity.class)) {
			((CreateNoteActivity) activity).picPath = file.getAbsolutePath();
		} else if (activity.getClass().equals(NewsDetailActivity.class)) {
			((NewsDetailActivity) activity).picPath = file.getAbsolutePath();
		} else if (activity.getClass().equals(CreateShangquanActivity.class)) {
			((CreateShangquanActivity) activity).picPath = file.getAbsolutePath();
		} else if (activity.getClass().equals(ShangquanCmtActivity.class)) {
			((ShangquanCmtActivity) activity).picPath = file.getAbsolutePath();
		}else if (activity.getClass().equals(EditSignatureActivity.class)) {
			((EditSignatureActivity) activity).picPath = file.getAbsolutePath();
		} else if (activity.getClass().equals(BizcardShowActivity.class)) {
			((BizcardShowActivity) activity).picPath = file.getAbsolutePath();
		} else if (activity instanceof WanshanOrgActivity) {
			((WanshanOrgActivity) activity).picPath = file.getAbsolutePath();
		}else if (activity instanceof WanSZLActivity) {
			((WanSZLActivity) activity).picPath = file.getAbsolutePath();
		}

		Uri uri = Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, request_code);
	}
	
	public static Map<String, Object> getValueFromInputLayout(int count,Map<String,String> contentMap,List<Map<String,String>> intentlist,String title,LinearLayout inputLayout) throws JSONException {
		Boolean empty = true;
		List<String> errors = new ArrayList<String>();
		// count comes from the caller and must not exceed inputLayout's child count.
		for(int j =0; j <count; j++){
			// This is an exact class test, so a Button subclass is treated as a field layout and
			// cast to LinearLayout.
			if (!inputLayout.getChildAt(j).getClass().equals(Button.class)) {
				LinearLayout layout = (LinearLayout) inputLayout.getChildAt(j);
				if (layout.getTag() != null
						&& "skip".equals(layout.getTag().toString())) {
					continue;
				}
				View valueView = layout.findViewById(R.id.value);
				String value = "";
				// Every child that is not a Button and not tagged "skip" must carry a
				// Map<String,String> tag with a "component" key. A null tag fails on the next
				// line.
				Map<String,String> intentMap = (Map<String, String>) layout.getTag();
				String component = intentMap.get("component");
				if (component.equals("EditText")) {
					if (component.equals("EditText")&&
							(intentMap.get("type").equals("Int") || intentMap.get("type").equals("Money")) 
							&& "".equals(value.trim())) {
					}
					value = ((EditText) valueView).getText().toString();
				} else if (component.equals("Spinner")) {
					value = ((TextView) valueView).getText().toString();
				} else if (component.equals("Employee")) {
					if (valueView.getTag() != null) {
						value = valueView.getTag().toString();
					}

				} else if (component.equals("Date")) {
					value = ((TextView) valueView).getText().toString();
				} else if (component.equals("DateTime")) {
					value = ((TextView) valueView).getText().toString();
				} else if (component.equals("LongText")) {
					value = ((EditText) valueView).getText().toString();
				} else if (component.equals("Location")) {
					value = ((TextView) valueView).getText().toString();
				} else if (component.equals("Telephone")) {
					value = ((EditText) valueView).getText().toString();
				} else if (component.equals("Attachment")) {
					if (valueView.getTag()!=null) {
						List<Map<String,String>> list = (List<Map<String, String>>) valueView.getTag();
						JSONArray paramArray = new JSONArray();
						for (Map<String,String> m : list) {
							JSONObject json = new JSONObject();
							json.put("fileNum", m.get("fileNum"));
							json.put("cloudPath", m.get("cloudPath"));
							json.put("cloudType", m.get("cloudType"));
							json.put("localPath", m.get("localPath"));
							paramArray.put(json);
						}
						value = paramArray.toString();
					}
				} else if (component.equals("Images")) {
					if (valueView.getTag()!=null) {
						List<Map<String,String>> list = (List<Map<String, String>>) valueView.getTag();
						JSONArray paramArray = new JSONArray();
						for (Map<String,String> m : list) {
							JSONObject json = new JSONObject();
							json.put("fileNum", m.get("fileNum"));
							json.put("cloudPath", m.get("cloudPath"));
							json.put("cloudType", m.get("cloudType"));
							json.put("localPath", m.get("localPath"));
							paramArray.put(json);
						}
						value = paramArray.toString();
					}
				}  else if (component.equals("Record")) {
					JSONObject json = new JSONObject();
					if (valueView.getTag()!=null) {
						Map<String,String> m = (Map<String, String>) valueView.getTag();
						json.put("fileNum", m.get("fileNum"));
						json.put("cloudPath", m.get("cloudPath"));
						json.put("cloudType", m.get("cloudType"));
						json.put("localPath", m.get("localPath"));
					}
					value = json.toString();
				} else if (component.equals("Url")) {
					value = ((EditText) valueView).getText().toString();
				} else if (component.equals("Percent")) {
					value = ((EditText) valueView).getText().toString();
				}else if (component.equals("Product")) {
					// A Product tag made only of "<=@=>" separators, one to three of them, means
					// every part is blank, so the value stays "".
					if (valueView.getTag() != null
							&& !valueView.getTag().equals("")
							&& !"<=@=>".equals(valueView
									.getTag().toString())
							&& !"<=@=><=@=>"
									.equals(valueView.getTag().toString())
							&& !"<=@=><=@=><=@=>"
									.equals(valueView.getTag().toString())) {
						value = valueView.getTag().toString();
					}
				}
				
				
				
				boolean currentFieldEmpty = isFieldEmpty(intentMap, value);
				// Only fields accepted by validateField are stored. Rejected fields are left out
				// of intentlist and contentMap.
				if (validateField(errors, intentMap, value, currentFieldEmpty)) {
					if (!currentFieldEmpty) {
						empty = false;
					}
					
						intentMap.put("value", value);
						intentlist.add(intentMap);
						contentMap.put(intentMap.get("id"), value);
						// The title comes only from child 0. If that child is a Button, is skipped
						// or fails validation, the title passed in is returned unchanged.
						if (j == 0) {
							if (component.equals("Employee")) {
								title = ((TextView) valueView).getText().toString();
							} else if (component.equals("Attachment")) {
								if (!"".equals(value)) {
									title="[file]";
								}
							} else if (component.equals("Images")) {
								if (!"".equals(value)) {
									title="[picture]";
								}
							}  else if (component.equals("Video")) {
								if (!"".equals(value)) {
									title="[video]";
								}
							} else if (component.equals("Record")) {
								if (!"[]".equals(value)) {
									title="[voice]";
								}
							} else {
								title = value;
							}
						}
				}
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		// empty stays true unless at least one accepted field has a value.
		map.put("empty", empty);
		// "errors" is set only when at least one field failed. Each message ends with a newline.
		if (errors.size() > 0) {
			StringBuilder errs = new StringBuilder();
			for(String err: errors) {
				errs.append(err + "\n");
			}
			map.put("errors", errs.toString());
		}
		return map;

	
	}

	public static Map<String,Object> getValueFromInputLayout4CreateNote(CreateNoteActivity activity,LinearLayout inputLayout) throws JSONException {
		
		List<Map<String, String>> intentlist = new ArrayList<Map<String, String>>();
		Boolean empty = true;
		String title = "";
		List<String> errors = new ArrayList<String>();
		Boolean isWindow = "10.22".equals(activity.systemCode);
		for (int j = 0; j < inputLayout.getChildCount(); j++) {// 控件的校验
			if (inputLayout.getChildAt(j).getClass().equals(Button.class)) {
				continue;
			}
			LinearLayout layout = (LinearLayout) inputLayout.getChildAt(j);

			if (layout.getTag() != null
					&& "skip".equals(layout.getTag().toString())) {
				continue;
			}
			View valueView = layout.findViewById(R.id.value);
					
			Map<String,String> intentMap = (Map<String, String>) layout.getTag();
			String component = intentMap.get("component");
			
			String value = getValueFromLayoutComponent(valueView, component);
			boolean currentFieldEmpty = isFieldEmpty(intentMap, value);
			if (validateField(errors, intentMap, value, currentFieldEmpty)) {

				if (!currentFieldEmpty) {
					empty = false;
				}
				
				// A field whose options contain "Service#" gets no new "value" here. Any existing
				// "value" stays; if there is none, the JSON export falls back to selectedKey.
				if (intentMap.containsKey("options")) {
					String options = intentMap.get("options");
					if (!options.contains("Service#")) {
						intentMap.put("value", value);
					}

				} else {
					intentMap.put("value", value);
				}
				// showValue is always what the control showed, even when value is kept from a
				// service-backed option.
				intentMap.put("showValue", value);//记录显示的值value
				intentlist.add(intentMap);
				if (j == 0) { // 第一个控件
					title = getTitleFromField(component, valueView, value);
				}
				
				//获得证件类型id
				if (intentMap.get("id").equals("credential_type")) {
					// zhengJianlx is static, so the type read here outlives this call and carries
					// into later forms. The credential_type child must come before credential_no
					// in the layout for the number check below to see the current type.
					zhengJianlx =value;
				}
				
				if(activity instanceof CreateNoteActivity){
					String fid = activity.fid;
					//校验证件号、证件类型
					if (zhengJianlx !=null && zhengJianlx.equals("身份证号")) {
						// This assignment is always true, and nothing in this class sets
						// isShenfenZ back to false.
						isShenfenZ = zhengJianlx.equals("身份证号");
						if (intentMap.get("id").equals("credential_no")) {
							// matches() must cover the whole string: 14 digits plus one letter or
							// digit (15 chars), or 17 digits plus one letter or digit (18 chars).
							// Any other length fails.
							Pattern idNumPattern = Pattern.compile("(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])");  
							Matcher m = idNumPattern.matcher(value); 
							// zjhRightOrNot changes only when the type is 身份证号 and this is the
							// credential_no field. Otherwise it keeps its result from an earlier
							// call.
							zjhRightOrNot = m.matches();
						}
					}
				}
				
			}

		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("empty", empty);
		if (errors.size() > 0) {
			StringBuilder errs = new StringBuilder();
			for(String err: errors) {
				errs.append(err + "\n");
			}
			map.put("errors", errs.toString());
		}
		
		JSONArray jsonArr = transFormIntentListToJsonArray(intentlist);
		map.put("contentValue", jsonArr);
		return map;
	}

	private static boolean isFieldEmpty(Map<String, String> intentMap,
			String value) {
		boolean isEmpty = false;
		String component = intentMap.get("component");
		if ("Attachment".equals(component)) {
			// Attachment and Images serialise to an array, and with no tagged children that array
			// is "[]".
			if (Utils.isStrictlyEmpty(value) || "[]".equals(value)) {
				isEmpty = true;
			}
		} else if ("Images".equals(component)) {
			if (Utils.isStrictlyEmpty(value) || "[]".equals(value)) {
				isEmpty = true;
			}
		} else if ("Record".equals(component)) {
			// Record always serialises to an object, and a missing tag gives "{}", so that string
			// counts as empty.
			if (Utils.isStrictlyEmpty(value) || "{}".equals(value)) {
				isEmpty = true;
			}
		} else {
			isEmpty = Utils.isStrictlyEmpty(value);
		}
		return isEmpty;
	}

	private static JSONArray transFormIntentListToJsonArray(
			List<Map<String, String>> intentlist) {
		JSONArray jArray = new JSONArray();
		for (Map<String, String> m : intentlist) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("display", m.get("display"));
				// A field with no "value" key is exported with its selectedKey instead.
				jsonObj.put("value", m.containsKey("value")? m.get("value"): m.get("selectedKey"));
				jsonObj.put("showValue", m.get("showValue")); //添加显示的值
				jsonObj.put("id", m.get("id"));
				jsonObj.put("notnull", m.get("notnull"));
				jsonObj.put("component", m.get("component"));
				if (m.get("parentKey") != null)
					jsonObj.put("parentKey", m.get("parentKey"));
				if (m.get("parentValue") != null)
					jsonObj.put("parentValue",
							m.get("parentValue"));
				if (m.get("mappingfield") != null)
					jsonObj.put("mappingfield",
							m.get("mappingfield"));
				if (m.get("dealType") != null)
					jsonObj.put("dealType", m.get("dealType"));
				if (m.get("type") != null)
					jsonObj.put("type", m.get("type"));
				// options are exported only for Spinner and Employee fields.
				if ("Spinner".equals(m.get("component"))
						|| "Employee".equals(m.get("component"))) {
					jsonObj.put("options", m.get("options"));
				}
				jsonObj.put("multiselect", m.get("multiselect"));
				jArray.put(jsonObj);
			} catch (JSONException e) {
				Log.e("CreateNoteActivity", e.getMessage());
				// A failure on any field throws away the whole array and returns null, not the
				// fields converted so far.
				jArray = null;
				break;
			}
		}
		return jArray;
	}

	private static String getTitleFromField(String component, View valueView,
			String value) {
		String title = "";
		if (component.equals("Employee")) {
			title = ((TextView) valueView).getText().toString();
		} else if (component.equals("Attachment")) {
			if (!"".equals(value)) {
				title = "[file]";
			}
		} else if (component.equals("Images")) {
			if (!"".equals(value)) {
				title = "[picture]";
			}
		} else if (component.equals("Video")) {
			if (!"".equals(value)) {
				title = "[video]";
			}
		} else if (component.equals("Record")) {
			if (!"[]".equals(value)) {
				title = "[voice]";
			}
		} else {
			title = value;
		}
		return title;
	}

	private static String getValueFromLayoutComponent(View valueView, String component)
			throws JSONException {
		String value = "";
		if (component.equals("EditText")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Spinner")) {
			value = ((TextView) valueView).getText().toString();
		} else if (component.equals("Employee")) {
			// Employee stores the tag as its value; the title reads the view's shown text instead.
			if (valueView.getTag() != null) {
				value = valueView.getTag().toString();
			}

		} else if (component.equals("Date")) {
			value = ((TextView) valueView).getText().toString();
		} else if (component.equals("DateTime")) {
			value = ((TextView) valueView).getText().toString();
		} else if (component.equals("LongText")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Location")) {
			// Here Location is read from the view's tag, while getValueFromInputLayout reads its
			// text; an untagged view gives "".
			if (valueView.getTag() != null) {
				value = ((TextView) valueView).getTag().toString();
			} else {
				value = "";
			}
		} else if (component.equals("Telephone")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Attachment")) {
			LinearLayout parent = ((LinearLayout) valueView);
			int n = parent.getChildCount();
			JSONArray paramArray = new JSONArray();
			for (int i = 0; i < n; i++) {
				// Children with no tag are left out, so an empty list still yields "[]" rather
				// than "".
				Object obj = parent.getChildAt(i).getTag();
				if(obj == null) {
					continue;
				}
				if(obj instanceof String) { 
					//未上传，tag中保存的是本地路径
					JSONObject json = new JSONObject();
					json.put("un_upload", true);
					json.put("path", obj.toString());
					json.put("type", "file");
					paramArray.put(json);
				} else if(obj instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String> m = (Map<String, String>) obj;
					JSONObject json = new JSONObject();
					json.put("fileNum", m.get("fileNum"));
					json.put("cloudPath", m.get("cloudPath"));
					json.put("cloudType", m.get("cloudType"));
					json.put("localPath", m.get("localPath"));
					json.put("_local_uuid", m.get("_local_uuid"));
					paramArray.put(json);
				}
			}
			value = paramArray.toString();
		} else if (component.equals("Images")) {
			LinearLayout parent = (LinearLayout) valueView;
			int n = parent.getChildCount();
			JSONArray paramArray = new JSONArray();
			for (int i = 0; i < n; i++) {
				Object obj = parent.getChildAt(i).getTag();
				if(obj == null) {
					continue;
				}
				if(obj instanceof String) { 
					//未上传，tag中保存的是本地路径
					JSONObject json = new JSONObject();
					json.put("un_upload", true);
					json.put("type", "image");
					json.put("path", obj.toString());
					paramArray.put(json);
				} else if(obj instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String> m = (Map<String, String>) obj;
					JSONObject json = new JSONObject();
					json.put("fileNum", m.get("fileNum"));
					json.put("cloudPath", m.get("cloudPath"));
					json.put("cloudType", m.get("cloudType"));
					json.put("localPath", m.get("localPath"));
					json.put("_local_uuid", m.get("_local_uuid"));
					paramArray.put(json);
				}
			}
			value = paramArray.toString();
		} else if (component.equals("Record")) {
			JSONObject json = new JSONObject();
			Object obj = valueView.getTag();
			if (obj != null) {
				if(obj instanceof String) {
					json.put("un_upload", true);
					json.put("type", "audio");
					json.put("path", obj.toString());
				} else if(obj instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String> m = (Map<String, String>) obj;
					json.put("fileNum", m.get("fileNum"));
					json.put("cloudPath", m.get("cloudPath"));
					json.put("cloudType", m.get("cloudType"));
					json.put("localPath", m.get("localPath"));
					json.put("_local_uuid", m.get("_local_uuid"));
				}
				
			}
			value = json.toString();
		} else if (component.equals("Url")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Percent")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Product")) {
			if (valueView.getTag() != null) {
				// Product value is the shown text and the tag joined by "<=@=>", the same
				// separator the older reader tests for.
				value = ((TextView) valueView).getText() + "<=@=>"
						+ valueView.getTag().toString();
			}
		}else if(component.equals("Switch")){
			if(valueView.getTag()!=null){
				value = valueView.getTag().toString();
			}
			
		}
		return value;
	}

}
