package com.daltavex.sns.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.FileActivity;
import com.daltavex.sns.activity.MyDate;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.listener.RecordListener;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetUtil {
	static String url = "";

	/**
	 * Builds one form field view per map in values and appends each to edittextLayout in list
	 * order. Each map's "component" picks the widget, and unrecognised components are skipped.
	 * Throws JSONException when "options" or a JSON-shaped "value" cannot be parsed.
	 */
	public static void createComponent4Edit(List<Map<String, String>> values,
			LinearLayout edittextLayout, final Activity activity, final String qyescode)
			throws JSONException {

		// This is non-null only when the activity's class is exactly CreateNoteActivity. A
		// subclass gets null because equals compares classes.
		final List<Bitmap> recycleBitmapList = activity.getClass().equals(CreateNoteActivity.class) ? ((CreateNoteActivity)activity).recycleBitmapList : null;
		
		Drawable error_drawable = activity.getResources().getDrawable(R.drawable.error);
		error_drawable.setBounds(0, 0, error_drawable.getMinimumWidth(),
				error_drawable.getMinimumHeight());
		for (int i = 0; i < values.size(); i++) {
			Map<String, String> childList = values.get(i);
			final JSONObject componentJson = new JSONObject(childList);
			if (childList.containsKey("component")
					|| childList.get("component") == null) {
				
				boolean enabale_flag = true;
				// Only the exact string "false" disables the field. A missing key or any other
				// value leaves it editable.
				if(childList.containsKey("editable") && childList.get("editable").equals("false")){
					enabale_flag = false;
				}
				
				String component = childList.get("component");
				String type = childList.get("type");
				// "display" wins over "label" whenever the key exists, even if it maps to null.
				String label = childList.containsKey("display")?childList.get("display"):childList.get("label");
				LinearLayout view = null;
				List<String> finalSpinList = null;
				if (component.equals("EditText")) {
					// Int and Money get the digit-input layout. The constant is compared first, so
					// a null type falls through to the plain layout.
					if("Int".equals(type) || "Money".equals(type))
						view = (LinearLayout) activity.getLayoutInflater()
								.inflate(R.layout.digitaledittext, null);
					else
						view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.edittext, null);
					if(!enabale_flag){
						((EditText)view.findViewById(R.id.value)).setEnabled(false);					
					}
						
					// Comparing the class strings matches only CreateNoteActivity itself, not
					// subclasses.
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())){
						// In the TUWEN form, a title field gets a fixed resource id. Other
						// EditTexts there keep their inflated id and are never passed to
						// setLayoutFlag.
						if(((CreateNoteActivity) activity).formName != null && QyesApp.TUWEN.equals(((CreateNoteActivity) activity).formName)){
							if(QyesApp.TITLE.equals(label)){
								view.setId(R.id.tuwen_title_component_id);
							}
						}
						else{
							// This reads the shared static counter and then advances it, so every
							// generated id in the process is distinct as long as nothing resets
							// the counter.
							view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
							setLayoutFlag(activity, componentJson,view.getId(),view);
						}
					}
					else{
						view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, componentJson,view.getId(),view);
					}
				} else if (component.equals("LongText")) {
					// A form whose only field is this one uses the vertical long-text layout.
					if(values.size()==1){
						view = (LinearLayout) activity.getLayoutInflater()
								.inflate(R.layout.longtext_vertical, null);
					}else{
						view = (LinearLayout) activity.getLayoutInflater()
								.inflate(R.layout.longtext, null);
					}
					
					if(!enabale_flag){
						((EditText)view.findViewById(R.id.value)).setEnabled(false);					
					}
					
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())){
						if(((CreateNoteActivity) activity).formName != null && QyesApp.TUWEN.equals(((CreateNoteActivity) activity).formName)){
							if(QyesApp.SUMMARY.equals(label)){
								view.setId(R.id.tuwen_summary_component_id);
							}
						}
						else{
							view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
							setLayoutFlag(activity, componentJson,view.getId(),view);
						}
					}
					else{
						view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, componentJson,view.getId(),view);
					}
				} else if (component.equals("Percent")) {
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.percent, null);
					if(!enabale_flag){
						((EditText)view.findViewById(R.id.value)).setEnabled(false);					
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
				} else if (component.equals("Url")) {
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.url, null);
					
					if(!enabale_flag){
						((EditText)view.findViewById(R.id.value)).setEnabled(false);					
					}
					
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())){
						if(QyesApp.ARTICLE_LINK.equals(label) && ((CreateNoteActivity) activity).formName != null && QyesApp.TUWEN.equals(((CreateNoteActivity) activity).formName)){
							view.setId(R.id.tuwen_article_link_component_id);
						}
						else{
							view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
							setLayoutFlag(activity, componentJson,view.getId(),view);
						}
					}
					else{
						view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, componentJson,view.getId(),view);
					}					
				} else if (component.equals("Date")) {
					// Date passes true to MyDate and DateTime passes false.
					view = new MyDate(activity, true);
					if(!enabale_flag){
						view.setOnClickListener(null);
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
				} else if (component.equals("Location")) {
					// Location reuses the date layout. Its icon is swapped further down.
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.date, null);
					if(!enabale_flag){
						view.setOnClickListener(null);
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
				} else if (component.equals("Telephone")) {
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.digitaledittext, null);
					if(!enabale_flag){
						((EditText)view.findViewById(R.id.value)).setEnabled(false);					
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
				} else if (component.equals("DateTime")) {
					view = new MyDate(activity, false);
					if(!enabale_flag){
						view.setOnClickListener(null);
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
				} else if (component.equals("Attachment")) {
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.attachment, null);
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);			
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
				}
				else if(component.equals("Record")){
					view = (LinearLayout)activity.getLayoutInflater().inflate(
							R.layout.record, null);
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
					
				}
				else if (component.equals("Images")) {					
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.images, null);
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);			
					}
					
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())){
						if(((CreateNoteActivity) activity).formName != null && QyesApp.TUWEN.equals(((CreateNoteActivity) activity).formName)){
							if(QyesApp.COVER.equals(label)){
								view.setId(R.id.tuwen_cover_component_id);
							}
							else if(QyesApp.PICTURE_LIST.equals(label)){
								view.setId(R.id.tuwen_piclist_component_id);
							}
						}
						else{
							view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
							setLayoutFlag(activity, componentJson,view.getId(),view);
						}
					}
					else{
						view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, componentJson,view.getId(),view);
					}
				} else if (component.equals("Spinner")) {
					
					// Multi-select is on only for the exact value "yes".
					final boolean multi_flag = "yes".equals(childList
							.get("multiselect")) ? true : false;

					// "options" must hold a JSON array string. Each element is read as a string,
					// and a null value throws JSONException.
					JSONArray array = new JSONArray(childList.get("options"));
					List<String> spinList = new ArrayList<String>();
					
					for (int j = 0; j < array.length(); j++) {
						spinList.add(array.getString(j));
					}

						// The id is taken before construction because FormSpinner receives it as a
						// string. setId and setLayoutFlag must use the same number.
						int id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++;
						view = new FormSpinner(activity,childList.get("id"), spinList, false, multi_flag,String.valueOf(id));						
						
						view.setId(id);
						setLayoutFlag(activity, componentJson,id,view);
						finalSpinList = spinList;

					if(!enabale_flag){
						view.setOnClickListener(null);				
					}
				} else if (component.equals("Employee")) {
					JSONArray array = new JSONArray(childList.get("options"));
					List<String> spinList = new ArrayList<String>();

					for (int j = 0; j < array.length(); j++) {
						spinList.add(array.getString(j));
					}
						int id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++;
						view = new FormSpinner(activity,childList.get("id"), spinList, true,String.valueOf(id));						
						
						view.setId(id);						
						setLayoutFlag(activity, componentJson,id,view);
						finalSpinList = spinList;

						if(!enabale_flag){
							view.setOnClickListener(null);					
						}
				}
				else if(component.equals("Product")){					
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.date, null);		
					((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.u18);
					final View valueview = view.findViewById(R.id.value);
					// Empty, "null" and separator-only values are not stored as the tag.
					if (childList.get("value") != null && !childList.get("value").equals("") && !"null".equals(childList.get("value")) && !"<=@=>".equals(childList.get("value")) && !"<=@=><=@=>".equals(childList.get("value")) && !"<=@=><=@=><=@=>".equals(childList.get("value"))) {
						valueview.setTag(childList.get("value"));
					}
					
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())){
						if(QyesApp.RELATED_PRODUCT.equals(label) && ((CreateNoteActivity) activity).formName != null && QyesApp.TUWEN.equals(((CreateNoteActivity) activity).formName)){
							view.setId(R.id.tuwen_product_component_id);
						}
						else{
							view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
							setLayoutFlag(activity, componentJson,view.getId(),view);
						}
					}
					else{
						view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, componentJson,view.getId(),view);
					}
					
					view.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {			
							Intent intent = new Intent(activity,NewsList4TuwenActivity.class);
							intent.putExtra("isProductList", true);
							intent.putExtra("qyescode", qyescode);
							// Any activity other than CreateNoteActivity is cast to
							// NewsDetailActivity here. Both branches use request code 2500.
							if(activity.getClass().equals(CreateNoteActivity.class))
								((CreateNoteActivity)activity).valueview = valueview;
							else
								((NewsDetailActivity)activity).valueview = valueview;
							if(activity.getClass().equals(CreateNoteActivity.class))
								activity.startActivityForResult(intent, 2500);
							else
								activity.startActivityForResult(intent, 2500);
						}
					
					});
					// The clear must come after the listener is set above, or the listener would
					// still be attached.
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);
					}
				}
				else if(component.equals("Switch")){

					view = (LinearLayout)activity.getLayoutInflater().inflate(
							R.layout.switch_component, null);		
					final View valueview = view.findViewById(R.id.value);
					// "1" checks yes and tags "1". Any other non-null value checks no and tags
					// "0". With no value, nothing is checked and the tag stays null.
					if (childList.get("value") != null && !"null".equals(childList.get("value"))) {
						String value_component_enable = childList.get("value");			
						if(value_component_enable.equals("1")){					
							RadioButton yes = (RadioButton)view.findViewById(R.id.yes);
							yes.setChecked(true);
							valueview.setTag("1");
						}else{
							RadioButton no = (RadioButton)view.findViewById(R.id.no);
							no.setChecked(true);
							valueview.setTag("0");
						}
					}
					
					((RadioGroup)view.findViewById(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

						@Override
						public void onCheckedChanged(RadioGroup group, int checkId) {
							if(checkId == R.id.yes){
								valueview.setTag("1");
							}
							else{
								valueview.setTag("0");
							}
						}
						
					});
					
					// Removing the listener stops later checks from updating the value tag.
					if(!enabale_flag){
						((RadioGroup)view.findViewById(R.id.radioGroup)).setOnCheckedChangeListener(null);
					}
			
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT ++);
					setLayoutFlag(activity, componentJson,view.getId(),view);					
				}
				else{
					// RichText and unknown components are not rendered
					continue;
				}
				setFieldLabel(view, label,
						"yes".equals(childList.get("notnull")));
				if (childList.get("value") != null && !"null".equals(childList.get("value"))) {
					// Employee options have the form "key-name". The stored value is the key. The
					// trailing "-" keeps value "7" from matching "72-Wang". With value "7" and
					// option "7-Li", the field shows "Li" and is tagged "7".
					if (component.equals("Employee") && !"".equals(childList.get("value").trim())) {

						String value = childList.get("value");
						
						for (String str : finalSpinList) {
							if (str.startsWith(value + "-")) {
								((TextView) view.findViewById(R.id.value))
										.setText(str.substring(
												str.indexOf("-") + 1));
								view.findViewById(R.id.value).setTag(childList.get("value"));
								break;
							}
						}
					}
					else if(component.equals("Location")){
						((TextView) view.findViewById(R.id.value))
						.setText(WidgetUtil.parseLocationValue(childList
								.get("value"))[0]);
						((TextView) view.findViewById(R.id.value)).setTag(childList
								.get("value"));
					}
					else if(component.equals("Product")){
						String value = childList.get("value");
						// Values with doubled separators are skipped. For "Pen<=@=>42", the field
						// shows "Pen" and the full string stays as the tag. A value with no
						// separator shows nothing.
						if(value != null && !value.equals("") && !value.equals("<=@=>") && !value.contains("<=@=><=@=>") && !value.contains("<=@=><=@=><=@=>")){
							String[] parts = value.split("<=@=>");
							if(parts.length>1){
								((TextView) view.findViewById(R.id.value)).setText(parts[0]);	
								((TextView) view.findViewById(R.id.value)).setTag(value);
							}
						}
					}
					else{	
						final View valueview = view.findViewById(R.id.value);
						if (valueview instanceof TextView) {					
								((TextView)valueview).setText(childList.containsKey("showValue")?childList.get("showValue"):childList.get("value"));
						}
						if(component.equals("Spinner")){
							((TextView)valueview).setTag(childList.containsKey("showValue")?childList.get("showValue"):childList.get("value"));							
						}
					}
				}

				// The view's own tag is the source map. Value widgets carry their own tags.
				view.setTag(childList);
				
				// The view must be added before its LayoutParams are read. Until
				// LinearLayout.addView assigns defaults, getLayoutParams can return null.
				edittextLayout.addView(view);
				LinearLayout.LayoutParams p = null;
				// The first field has no top margin. Every later field gets 20 px.
				if (i > 0) {
					p = (LinearLayout.LayoutParams) view.getLayoutParams();
					p.topMargin = 20;
				}
				// These components need no wiring after being added.
				if(component.equals("EditText") || component.equals("LongText")|| component.equals("Date") || component.equals("Spinner") || component.equals("Percent") || component.equals("Url")){
				}
				else if (component.equals("Location")) {
					((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.u42);
					if (p == null) {
						p = (LinearLayout.LayoutParams) view.getLayoutParams();
					}
					// getDimension returns pixels as a float, which is truncated here to an int
					// height.
					p.height = new Float(activity.getResources()
							.getDimension(R.dimen.item_form_height)).intValue();

					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity,
									PoiAroundSearchActivity.class);
							intent.putExtra("fromCreateNoteActivity",
									true);
							((QYESApplication) activity
									.getApplication())
									.setParameter4transferActivity(v
											.findViewById(R.id.value));	
							activity.startActivityForResult(
									intent, 50000);
						}
					});
					// This runs after the listener above, so a read-only location cannot be
					// clicked.
					if(!enabale_flag){
						view.setOnClickListener(null);					
					}
				} else if (component.equals("Telephone") || component.equals("DateTime")) {
				} else if (component.equals("Attachment")) {
					final LinearLayout valueLayout = (LinearLayout) view.findViewById(R.id.value);
					// The value is a JSON array. Items with "un_upload" hold only "path". Other
					// items must have all five keys read below, or getString throws JSONException.
					if (childList.get("value") != null && !"".equals(childList.get("value").trim()) && !"null".equals(childList.get("value"))) {
						
						JSONArray jsonarray = new JSONArray(childList.get("value"));					
						
						for (int k = 0; k < jsonarray.length(); k++) {
							JSONObject json = jsonarray.getJSONObject(k);							
							final LinearLayout itemLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.item_attachment, null);
							valueLayout.addView(itemLayout);
							
							//未上传的文件
							if(json.has("un_upload")){
								final String path = json.getString("path");
								// Item tags come in two kinds: a path string for files not yet
								// uploaded, and a map for uploaded ones.
								itemLayout.setTag(path);
								
								TextView tv = (TextView)itemLayout.findViewById(R.id.name);
								// The file name is everything after the last separator. With no
								// separator, lastIndexOf gives -1, so the whole path is shown.
								tv.setText(path.substring(path.lastIndexOf(File.separator)+1));
								tv.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View v) {
										// This casts to CreateNoteActivity, so the click assumes
										// that activity.
										String filePath = getFilePathToOpen((CreateNoteActivity)activity, ((CreateNoteActivity)activity).msgId, path);
										if(Utils.canOpenFileType(filePath)){							
											Utils.openFile(filePath, activity);
										}
										else{
											Toast.makeText(activity, activity.getResources().getString(R.string.cannot_open_file)+path, Toast.LENGTH_SHORT).show();
										}										
									}
									
								});
							}
							else{
								final String fileNum = json.getString("fileNum");	
								final String cloudPath = json.getString("cloudPath");
								String cloudType = json.getString("cloudType");
								final String localPath = json.getString("localPath");
								String uuid = json.getString("_local_uuid");
								TextView tv = (TextView)itemLayout.findViewById(R.id.name);
								Map<String,String> valueMap = new HashMap<String,String>();
								valueMap.put("fileNum", fileNum);
								valueMap.put("cloudPath", cloudPath);
								valueMap.put("cloudType", cloudType);
								valueMap.put("localPath", localPath);	
								valueMap.put("_local_uuid", uuid);
								itemLayout.setTag(valueMap);
								
								if(new File(localPath).exists()){//本地文件存在
									tv.setText(localPath.substring(localPath.lastIndexOf(File.separator)+1));
									tv.setOnClickListener(new View.OnClickListener(){

										@Override
										public void onClick(View v) {
											if(Utils.canOpenFileType(localPath)){							
												Utils.openFile(localPath, activity);
											}
											else{
												Toast.makeText(activity, activity.getResources().getString(R.string.cannot_open_file)+localPath, Toast.LENGTH_SHORT).show();
											}										
										}
										
									});
								}
								else{									
									// The name keeps its leading "/". For example, "/docs/a.pdf"
									// gives "/a.pdf".
									final String displayName =  cloudPath.substring(cloudPath.lastIndexOf("/"));
									tv.setText(displayName);
									tv.setOnClickListener(new View.OnClickListener(){

										@Override
										public void onClick(View v) {
											if(Utils.canOpenFileType(cloudPath)){
												Utils.downloadAttachment(fileNum, displayName, activity, qyescode);												
											}
											else{
												Toast.makeText(activity, activity.getResources().getString(R.string.cannot_open_file) + displayName, Toast.LENGTH_SHORT).show();
											}
										}
										
									});
								}
								
							}
							
							// A read-only field hides the delete button. The listener below is
							// still attached.
							if(!enabale_flag){
								itemLayout.findViewById(R.id.del).setVisibility(View.GONE);
							}
							
							itemLayout.findViewById(R.id.del).setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									valueLayout.removeView(itemLayout);
								}
								
							});
						}
					}
					view.setMinimumHeight(new Float(activity.getResources()
						.getDimension(R.dimen.item_form_height)).intValue());
					((ImageView)view.findViewById(R.id.icon)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {							
							Intent intent = new Intent(activity,
									FileActivity.class);
							((CreateNoteActivity) activity).valueview = valueLayout;
							activity.startActivityForResult(intent,
									1400);
						}
					});
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);
					}
				} else if (component.equals("Images")) {
					if (p == null) {
						p = (LinearLayout.LayoutParams) view.getLayoutParams();
					}
					p.height = new Float(activity.getResources()
							.getDimension(R.dimen.item_form_height)).intValue();
					final LinearLayout valueLayout = (LinearLayout) view.findViewById(R.id.value);
					final String label2 = label;
					if (childList.get("value") != null && !"".equals(childList.get("value").trim()) && !"null".equals(childList.get("value"))) {
						JSONArray jsonarray = new JSONArray(childList.get("value")
								.toString());
						for (int k = 0; k < jsonarray.length(); k++) {
							final JSONObject json = jsonarray.getJSONObject(k);							
							final FrameLayout itemLayouyt = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.item_img, null);
							valueLayout.addView(itemLayouyt);
							
							// Unuploaded images are tagged with their path. Uploaded ones are
							// tagged with a map of the five JSON keys, set after loading begins.
							if(json.has("un_upload")){
								String path = json.getString("path");
								itemLayouyt.setTag(path);
								ImageView imgView = (ImageView)itemLayouyt.findViewById(R.id.img);
								Bitmap bm = Utils.loadImage(AttachUUIDUtil.getFilePath(path));
								recycleBitmapList.add(bm);
								imgView.setImageBitmap(bm);
							}
							else{
								Map<String,String> map = new HashMap<String, String>();	
								map.put("fileNum", json.getString("fileNum"));
								map.put("cloudPath", json.getString("cloudPath"));
								map.put("cloudType", json.getString("cloudType"));
								map.put("localPath",json.getString("localPath"));	
								map.put("_local_uuid", json.getString("_local_uuid"));
								ImageView imgView = (ImageView)itemLayouyt.findViewById(R.id.img);
								if(new File(json.getString("localPath")).exists()){
									// No memory or disk cache is used. RGB_565 uses 2 bytes per
									// pixel instead of 4, and IN_SAMPLE_INT downsamples by
									// whole-number factors.
									DisplayImageOptions options = new DisplayImageOptions.Builder()  
				  						.showImageOnLoading(R.drawable.friends_sends_pictures_no)  
				  						.showImageOnFail(R.drawable.friends_sends_pictures_no)  
				  						.cacheInMemory(false)  
				  						.cacheOnDisk(false)    
				  						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				  						.bitmapConfig(Bitmap.Config.RGB_565)
				  						.build();
									String imgUri = ImageDownloader.Scheme.FILE.wrap(json.getString("localPath"));
									ImageLoader.getInstance().displayImage(imgUri, imgView, options);
								}
								else{
							    	String url = ApplicationFileServiceInvoker.getImagePath(qyescode, json.getString("cloudPath"));  
							    	// 1024 * 1024 * 2 is 2,097,152 bytes and 1024 * 1024 * 20 is
							    	// 20,971,520 bytes.
							    	FinalBitmap fb = FinalBitmap.create(activity, QyesApp.getCacheDir(), 1024 * 1024 * 2,1024 * 1024 * 20,2);
							    	
									fb.configLoadfailImage(R.drawable.faild);
									fb.configLoadingImage(R.drawable.loading1);
									// "_min" goes before the last dot, so ".../a.jpg" loads
									// ".../a_min.jpg" at 50 by 50. A URL without a dot makes j
									// equal -1.
									int j = url.lastIndexOf('.');
									String min_url = url.substring(0, j) + "_min"
											+ url.substring(j);
									fb.display(imgView,min_url,50,50);
								}										
								itemLayouyt.setTag(map);
							}
							
							if(!enabale_flag){
								itemLayouyt.findViewById(R.id.del).setVisibility(View.GONE);
							}
							
							itemLayouyt.findViewById(R.id.del).setClickable(true);
							itemLayouyt.findViewById(R.id.del).setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									valueLayout.removeView(itemLayouyt);
								}
								
							});							
						}
					}
				
					((ImageView)view.findViewById(R.id.icon)).setOnClickListener(new View.OnClickListener() {		
						
						@Override
						public void onClick(View v) {
							if(activity.getClass().equals(CreateNoteActivity.class)){
								// Nine images is the default limit. The label matched below limits
								// the field to one.
								int MaxImgNum = 9;//default
								
								((CreateNoteActivity) activity).valueview = valueLayout;
								
								if(label2 !=null && label2.equals("\u5c01\u9762\u56fe\u7247")){
									MaxImgNum = 1;
								}
								
								// The picker opens only while the field holds fewer items than the
								// limit. The current count and the request codes 1700 and 1300 are
								// passed along.
								if (((LinearLayout) ((CreateNoteActivity) activity).valueview).getChildCount() < MaxImgNum) {//设置总量
									WidgetUtil.choosePicDialog(
											1700,
											1300,
											((LinearLayout) ((CreateNoteActivity) activity).valueview).getChildCount(),
											activity, "intent",
											((CreateNoteActivity) activity).picPath,MaxImgNum);
								}
								else{
									Toast.makeText(activity, I18NUtil.getMessage(R.string.picture_limit_desc,new Object[] {MaxImgNum}), Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);					
					}
				}
				else if(component.equals("Record")){
					// The value is a JSON object. "{}" counts as empty, and then the player stays
					// in its layout's default state.
					if(childList.get("value") != null && !"".equals(childList.get("value").trim()) && !"null".equals(childList.get("value")) && !"{}".equals(childList.get("value"))){	
						final JSONObject json = new JSONObject(childList.get("value"));
						
						view.setVisibility(View.VISIBLE);
						// Child 1 is made visible, so this depends on the order of views in the
						// record layout.
						view.getChildAt(1).setVisibility(View.VISIBLE);
						
						final ImageButton audioBtn = (ImageButton)view.findViewById(R.id.value);
						
						// An unuploaded recording is tagged with its path. A downloaded one is
						// tagged with a map, played from localPath if that file exists, and
						// downloaded otherwise.
						if(json.has("un_upload")){
							view.findViewById(R.id.value).setTag(json.getString("path"));
							Utils.bindAudioPlayer(audioBtn,AttachUUIDUtil.getFilePath(json.getString("path")), activity);
						}				
						else if(json.has("fileNum")){										
							Map<String,String> mm = new HashMap<String,String>();
							mm.put("fileNum", json.getString("fileNum"));
							mm.put("cloudPath", json.getString("cloudPath"));
							mm.put("cloudType", json.getString("cloudType"));
							mm.put("localPath", json.getString("localPath"));
							mm.put("_local_uuid", json.getString("_local_uuid"));
							view.findViewById(R.id.value).setTag(mm);//mm为服务器下载
							
							if(new File(json.getString("localPath")).exists()){
								Utils.bindAudioPlayer(audioBtn,json.getString("localPath"),activity);
							}
							else{
								String cloudPath = json.getString("cloudPath");
								// The name keeps the leading separator, the same way Attachment
								// names keep theirs.
								cloudPath = cloudPath.substring(cloudPath.lastIndexOf(File.separator));
								String displayName = cloudPath;						
								Utils.downloadAmr(json.getString("fileNum"),displayName , audioBtn, activity,qyescode);
							}				
						}
						
						view.findViewById(R.id.del).setVisibility(View.VISIBLE);
					}
					
					if (p == null) {
						p = (LinearLayout.LayoutParams) view.getLayoutParams();
					}
					p.height = new Float(activity.getResources().getDimension(R.dimen.item_form_height)).intValue();	

					final ImageButton audioBtn = (ImageButton)view.findViewById(R.id.value);
					final LinearLayout fLayout = view;
					((ImageView)view.findViewById(R.id.icon)).setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							RelativeLayout panel_layout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.record_panel, null);
	
							final Button btn = (Button)panel_layout.findViewById(R.id.btn);
							final TextView timeTextView = (TextView) panel_layout.findViewById(R.id.seconds);

							// The panel sits at the bottom at half opacity with no window
							// background.
							final AlertDialog dialog = new AlertDialog.Builder(activity).setView(panel_layout).create();
							Window window = dialog.getWindow();   
							WindowManager.LayoutParams lp;
							window.setGravity(Gravity.BOTTOM); 
							window.setWindowAnimations(R.style.mystyle);

							lp = window.getAttributes();          
							lp.alpha = 0.5f ;                           
							window.setAttributes(lp); 
							window.setBackgroundDrawable(null);
							dialog.show();
							
							btn.setOnTouchListener(new RecordListener(activity,new RecordListener.Callback() {
								
								@Override
								public void updateTime(String timer) {
									timeTextView.setText(timer);
								}
								
								@Override
								public void setBtnText(String text) {
									btn.setText(text);										
								}
								
								@Override
								public void onRecordFinished(String fileName,int time_long) {
									// A finished recording closes the dialog, shows the player and
									// the delete button, and stores the new file name as the value
									// tag.
									dialog.dismiss();
									audioBtn.setVisibility(View.VISIBLE);
									fLayout.findViewById(R.id.del).setVisibility(View.VISIBLE);
									audioBtn.setTag(fileName);
									Utils.bindAudioPlayer(audioBtn, fileName,activity);
									audioBtn.setFocusable(true);
									audioBtn.requestFocus();
								}
								
							}));
						}						
					});
					
					((ImageView)view.findViewById(R.id.del)).setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// Clearing the tag empties the field's value. The shared player is
							// stopped only if it is playing.
							audioBtn.setTag(null);
							audioBtn.setVisibility(View.INVISIBLE);
							v.setVisibility(View.INVISIBLE);
							if(QyesApp.player != null && QyesApp.player.isPlaying()){
						    	QyesApp.player.stop();
						    }
						}
						
					});
					
					// Both listeners are cleared after being set, leaving a read-only recording
					// with no record or delete action.
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);
						view.findViewById(R.id.del).setOnClickListener(null);
					}
				}

			}
		}
	}
}
