package com.daltavex.sns.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetUtil {

	static String url = "";
	/**
	 * Builds one form row per JSON component and appends each row to inputLayout. Returns the
	 * value TextViews of Location rows flagged isCurrentValue. Entries without a "component" key
	 * produce nothing and consume no id.
	 */
	public static List<TextView> createComponent(JSONArray components,
			LinearLayout inputLayout, final Activity activity, final String fQyescode) throws JSONException {
		List<TextView> locationTextViewListOfWorkflow = new ArrayList<TextView>();
		String formName = null;
		View valueview = null;
		// Exact class match, so subclasses of either activity fall through. In that case formName
		// stays null.
		if(activity.getClass().equals(CreateNoteActivity.class)){
			formName = ((CreateNoteActivity)activity).formName;
			valueview = ((CreateNoteActivity)activity).valueview;
		}else if(activity.getClass().equals(NewsDetailActivity.class)){
			valueview = ((NewsDetailActivity)activity).valueview;
		}
		// Only the first String EditText or LongText row takes focus.
		boolean flag = true;

		for (int i = 0; i < components.length(); i++) {
			final JSONObject com = components.getJSONObject(i);
			boolean isNotNullFlag = false;
			// Only "yes" marks the field as required for the label.
			if(com.has("notnull") && "yes".equals(com.getString("notnull"))){
				isNotNullFlag = true;
			}
			String defaultValue = null;
			if(com.has("default")){
				defaultValue = com.getString("default");
			}
			
			String value = null;
			if(com.has("value")){
				value = com.getString("value");
			}
			String parentKey  = "";
			if(com.has("parentKey")){
				parentKey = com.getString("parentKey");
			}
			if (com.has("component")) {
				boolean editable = true;
				boolean isCurrentValue = false;
				// Only the exact string "false" makes a row read-only; a missing or null value
				// keeps it editable.
				if (com.has("editable") && !com.isNull("editable") && com.getString("editable").equals("false")) {
					editable = false;
				}
				if (com.has("isCurrentValue") && com.getString("isCurrentValue").equals("true")) {
					isCurrentValue = true;
				}
				final String component = com.getString("component");
				String id = null;
				String display = com.getString("display");
				String type = "";
				JSONArray options = null;
				if (com.has("type")) {
					type = com.getString("type");
				}

				LinearLayout fInputLayout = null;
				if (component.equals("EditText")) {
					if ("Int".equals(type) || "Money".equals(type)) {
						fInputLayout = (LinearLayout) activity
								.getLayoutInflater().inflate(
										R.layout.digitaledittext, null);
					} else {
						fInputLayout = (LinearLayout) activity
								.getLayoutInflater().inflate(
										R.layout.edittext, null);
					}
					if(!editable){
						((EditText) fInputLayout.findViewById(R.id.value))
						.setEnabled(false);
					}
					((EditText) fInputLayout.findViewById(R.id.value))
							.setText(value);
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())
							&& ((CreateNoteActivity)activity).formName!=null && QyesApp.TUWEN.equals(((CreateNoteActivity)activity).formName)){
						if(QyesApp.TITLE.equals(display)){
							fInputLayout.setId(R.id.tuwen_title_component_id);
						}
					}else{
						// The id is read before the post-increment, so setLayoutFlag receives the
						// same number the view gets. In the tuwen form, only the title row gets a
						// fixed resource id. Other EditText rows there get neither an id nor a
						// flag.
						id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
						fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
					}
					
				} else if (component.equals("LongText")) {
					// A form made of a single LongText uses the vertical layout.
					if(components.length() == 1){
						fInputLayout = (LinearLayout) activity
								.getLayoutInflater().inflate(
										R.layout.longtext_vertical, null);
					}else{
						fInputLayout = (LinearLayout) activity
								.getLayoutInflater().inflate(
										R.layout.longtext, null);
					}
					if(!editable){
						((EditText) fInputLayout.findViewById(R.id.value))
						.setEnabled(false);
					}
					((EditText) fInputLayout.findViewById(R.id.value))
							.setText(value);
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())
							&& ((CreateNoteActivity)activity).formName!=null && QyesApp.TUWEN.equals(((CreateNoteActivity)activity).formName)){
						if(QyesApp.SUMMARY.equals(display)){
							fInputLayout.setId(R.id.tuwen_summary_component_id);
						}
					}else{
						id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
						fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
					}
					
				} else if (component.equals("Percent")) {
					fInputLayout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.percent, null);
					if(!editable){
						((EditText) fInputLayout.findViewById(R.id.value))
						.setEnabled(false);
					}
					((EditText) fInputLayout.findViewById(R.id.value))
							.setText(value);
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("Url")) {
					fInputLayout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.url, null);
					if(!editable){
						((EditText) fInputLayout.findViewById(R.id.value))
						.setEnabled(false);
					}
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())
							&& QyesApp.ARTICLE_LINK.equals(display) && ((CreateNoteActivity)activity).formName!=null && QyesApp.TUWEN.equals(((CreateNoteActivity)activity).formName)){
						fInputLayout.setId(R.id.tuwen_article_link_component_id);
					}else{
						id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
						fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
					}
					
					((EditText) fInputLayout.findViewById(R.id.value))
							.setText(value);
				} else if (component.equals("Date")) {
					
					// The current-value branch writes yyyy-MM-dd; the DateTime row below writes
					// yyyy-MM-dd HH:mm:ss.
					fInputLayout = new MyDate(activity, true);
					if(!editable){
						fInputLayout.setOnClickListener(null);
					}
					// A current-value date is stamped with the device date and made unclickable,
					// so the user cannot change it.
					if(isCurrentValue){
						fInputLayout.setOnClickListener(null);
						Date date = new Date();
						SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
						String dateString = dateFormat.format(date);
						((TextView) fInputLayout.findViewById(R.id.value))
						.setText(dateString);
					}else{
						((TextView) fInputLayout.findViewById(R.id.value))
						.setText(value);
					}
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("Location")) {
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.date, null);
					final View valueView = fInputLayout.findViewById(R.id.value);
					
					if(!editable){
						fInputLayout.setOnClickListener(null);
					}
					if(isCurrentValue){
						fInputLayout.setOnClickListener(null);
						// The value view is collected so the caller receives it in the returned
						// list.
						locationTextViewListOfWorkflow.add((TextView) fInputLayout.findViewById(R.id.value));
					}else{
						((TextView) valueView).setText(value);
					}
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("Telephone")) {
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.digitaledittext, null);
					if(!editable){
						((EditText) fInputLayout.findViewById(R.id.value))
						.setEnabled(false);
					}
					((EditText) fInputLayout.findViewById(R.id.value))
					.setText(value);
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("DateTime")) {
					fInputLayout = new MyDate(activity, false);
					if(!editable){
						fInputLayout.setOnClickListener(null);
					}
					if(isCurrentValue){
						fInputLayout.setOnClickListener(null);
						Date date = new Date();
						SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateString = dateFormat.format(date);
						((TextView) fInputLayout.findViewById(R.id.value))
						.setText(dateString);
					}else{
						View vet = fInputLayout.findViewById(R.id.value);
						if(vet instanceof TextView){
							((TextView) fInputLayout.findViewById(R.id.value))
							.setText(value);
						}
						else if(vet instanceof EditText){
							((EditText) fInputLayout.findViewById(R.id.value))
							.setText(value);
						}
					}
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("Attachment")) {
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.attachment, null);
					if(!editable){
						fInputLayout.findViewById(R.id.icon).setOnClickListener(null);
					}
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("Record")) {
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.record, null);
					if(!editable){
						fInputLayout.findViewById(R.id.icon).setOnClickListener(null);
					}
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("Images")) {
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.images, null);
					if(!editable){
						fInputLayout.findViewById(R.id.icon).setOnClickListener(null);
					}
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())
							&& ((CreateNoteActivity)activity).formName!=null && QyesApp.TUWEN.equals(((CreateNoteActivity)activity).formName)){
						if(QyesApp.COVER.equals(display)){
							fInputLayout.setId(R.id.tuwen_cover_component_id);
						}else if(QyesApp.PICTURE_LIST.equals(display)){
							fInputLayout.setId(R.id.tuwen_piclist_component_id);
							
						}
					}else{
						id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
						fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
					}
					
				} else if (component.equals("Spinner")) {
					boolean multi = false;
					if(com.has("multiselect") && "yes".equals(com.getString("multiselect"))){
						multi = true;
					}
					options = com.getJSONArray("options");
						List<String> list = new ArrayList<String>();
						StringBuilder sb = new StringBuilder();
						for (int j = 0; j < options.length(); j++) {
							list.add(options.getString(j));
							sb.append("-"+options.getString(j));
						}
						// The id is reserved before FormSpinner is built, because the constructor
						// takes it as an argument.
						id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
						CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++;
						fInputLayout = new FormSpinner(activity,
									com.getString("id"), list, false, multi, id);
						fInputLayout.setId(Integer.parseInt(id));
						setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
						
						if(!editable){
							fInputLayout.setOnClickListener(null);
						}
						((TextView) fInputLayout.findViewById(R.id.value))
						.setText(value);
				} else if (component.equals("Employee")) {
					options = new JSONArray("[]");
					List<String> list = new ArrayList<String>();
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++;
					fInputLayout = new FormSpinner(activity, com.getString("id"),
							list, true, id);
					fInputLayout.setId(Integer.parseInt(id));
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
					
					if(!editable){
						fInputLayout.setOnClickListener(null);
						
					}
					// A current-value Employee row shows the logged-in employee's name and cannot
					// be reopened.
					if(isCurrentValue){
						fInputLayout.setOnClickListener(null);
						((TextView)fInputLayout.findViewById(R.id.value)).setTag("123");
						((TextView)fInputLayout.findViewById(R.id.value)).setText(QyesApp.employeeName);
					}
				} else if (component.equals("Product")) {
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.date, null);
					((ImageView) fInputLayout.findViewById(R.id.icon))
					.setImageResource(R.drawable.u18);
					final View valueView = fInputLayout.findViewById(R.id.value);
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())
							&& QyesApp.RELATED_PRODUCT.equals(display) && ((CreateNoteActivity)activity).formName!=null && QyesApp.TUWEN.equals(((CreateNoteActivity)activity).formName)){
						fInputLayout.setId(R.id.tuwen_product_component_id);
					}else{
						id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
						fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
					}
					fInputLayout.findViewById(R.id.icon).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The tapped row's value view is stored on the activity before
									// the picker starts. Only the most recently tapped row is
									// held, and the picker uses request code 2500.
									Intent intent = new Intent(activity, NewsList4TuwenActivity.class);
									intent.putExtra("isProductList", true);
									intent.putExtra("qyescode", fQyescode);
									// Any activity other than CreateNoteActivity is cast to
									// NewsDetailActivity. Product, Attachment and Images rows
									// therefore need one of these two activities, or the click
									// throws ClassCastException.
									if(activity.getClass().equals(CreateNoteActivity.class)){
										((CreateNoteActivity)activity).valueview = valueView;
									}else{
										((NewsDetailActivity)activity).valueview = valueView;
									}
									
									if(activity.getClass().equals(CreateNoteActivity.class)){
										activity.startActivityForResult(intent, 2500);
									}else{
										activity.startActivityForResult(intent, 2500);
									}
									
								}
							});
					// This clear must come after the listener is set just above; clearing before
					// that would have no effect.
					if(!editable){
						fInputLayout.findViewById(R.id.icon).setOnClickListener(null);
					}
				} else if (component.equals("Switch")) {
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.switch_component, null);
					
					final View valueView = fInputLayout.findViewById(R.id.value);
					// Default "1" checks yes, and any other usable default checks no. The value
					// view's tag mirrors the choice as "1" or "0" and stays unset until a default
					// or a user choice exists.
					if(defaultValue!=null && !defaultValue.trim().equals("") && !defaultValue.trim().equals("null")){
						
						if(defaultValue.equals("1")){
							((RadioButton)fInputLayout.findViewById(R.id.yes)).setChecked(true);
							valueView.setTag("1");
						}else{
							((RadioButton)fInputLayout.findViewById(R.id.no)).setChecked(true);
							valueView.setTag("0");
						}
						
					}
					((RadioGroup)fInputLayout.findViewById(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if(checkedId==R.id.yes){
								valueView.setTag("1");
							}else{
								valueView.setTag("0");
							}
						}
					});
					if(!editable){
						((RadioGroup)fInputLayout.findViewById(R.id.radioGroup)).setOnCheckedChangeListener(null);
					}
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("formType")) {
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++;
					boolean multiselect = false;
					if(com.has("multiselect") && "yes".equals(com.getString("multiselect"))){
						multiselect = true;
					}
					String formTypeId = com.getString("multiselect");
					fInputLayout = new ChildForm(activity, multiselect ,formTypeId ,fQyescode);
					fInputLayout.setId(Integer.parseInt(id));
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else {
					// RichText and unknown components are not rendered
					continue;
				}
				
				// The focus goes to the inner value view, not the row container.
				if(((component.equals("EditText") && "String".equals(type)) || (component.equals("LongText")))
						&& flag
						){
					fInputLayout.findViewById(R.id.value).requestFocus();
					flag = false;
				}
				
				setFieldLabel(fInputLayout, display, isNotNullFlag);
				
				// Defaults that are blank or the literal text "null" count as absent. A usable
				// default overrides the text already set from "value".
				if(defaultValue!=null && !defaultValue.trim().equals("") && !defaultValue.trim().equals("null")){
					if(component.equals("Employee")){
						// An Employee default without a comma is a bare key. It is matched against
						// options entries shaped "key-name", and the name part becomes the text.
						// An entry that equals the key but has no "-" would throw on the missing
						// name part.
						if(defaultValue!=null && !defaultValue.contains(",")){
							JSONArray optionsList = com.getJSONArray("options");
							if (optionsList.length() > 0) {
								for(int k=0;k<optionsList.length();k++){
									String optionName = optionsList.getString(k);
									String[] optionNameArray = optionName.split("-");
									if(defaultValue.equals(optionNameArray[0])){
										((TextView)fInputLayout.findViewById(R.id.value)).setText(optionNameArray[1]);
										((TextView)fInputLayout.findViewById(R.id.value)).setTag(optionNameArray[0]);
									}
									
								}
								
							}
						}
						// A default shaped "key,name" is split directly. For example, "7,Admin"
						// gives text "Admin", tag "7" and options ["7-Admin"]. Otherwise options
						// is reset to empty, even when a match was found above.
						if(defaultValue.contains(",")){
							((TextView)fInputLayout.findViewById(R.id.value)).setText(com.getString("default").split(",")[1]);
							((TextView)fInputLayout.findViewById(R.id.value)).setTag(com.getString("default").split(",")[0]);
							options = new JSONArray("[\""+com.getString("default").split(",")[0]+"-"+com.getString("default").split(",")[1]+"\"]");
						}else{
							options = new JSONArray("[]");
						}
							
					}else{
						View valueView = fInputLayout.findViewById(R.id.value);
						if(valueView instanceof TextView){
							((TextView)valueView).setText(com.getString("default"));
						}
						// A default containing "Service#" hides the row, but it is still tagged
						// and added to the layout below.
						if(defaultValue.contains("Service#")){
							fInputLayout.setVisibility(View.GONE);
						}
							
					}
				}
				// The tag map carries the field metadata alongside the view. "display", "id" and
				// "notnull" are required here, so a component missing any of them throws
				// JSONException and stops the whole build.
				Map<String, String> mm = new HashMap<String, String>();
				mm.put("display", com.getString("display"));
				mm.put("id", com.getString("id"));
				mm.put("component", component);
				if(!Utils.isEmpty(type)){
					mm.put("type", type);
				}
				mm.put("notnull", com.getString("notnull"));
				if(options!=null)
					mm.put("options", options.toString());
				if(com.has("multiselect")){
					mm.put("multiselect", com.getString("multiselect"));
				}
				if(com.has("dealType") && "1".equals(com.getString("dealType"))){
					mm.put("dealType", "1");
				}
				if(com.has("isOcr")){
					mm.put("isOcr", com.getString("isOcr"));
				}
				if(com.has("parentKey")){
					mm.put("parentKey", com.getString("parentKey"));
				}
				
				if(com.has("mappingfield")){
					mm.put("mappingfield", com.getString("mappingfield"));
				}
				if(com.has("parentValue")){
					mm.put("parentValue", com.getString("parentValue"));
				}
				fInputLayout.setTag(mm);

				// addView must run before getLayoutParams, because the layout params are only
				// assigned when the view is added.
				inputLayout.addView(fInputLayout);
				LinearLayout.LayoutParams param = null;
				// Only rows after the first fetch params here. Location, Record and Images rows
				// fetch them later if still null, so their height is always set.
				if(i>0){
					param = (LinearLayout.LayoutParams) fInputLayout
							.getLayoutParams();
				}
				
				if (component.equals("EditText")) {
					
				} else if (component.equals("LongText")) {
					// Only the form with this exact name gets the taller LongText box.
					if (formName != null && formName.equals("工作事情")) {
						EditText editText = (EditText) fInputLayout.findViewById(R.id.value);
						editText.setMinHeight(200);
					}
				} else if (component.equals("Percent")) {
				} else if (component.equals("Url")) {
				} else if (component.equals("Date")) {
				} else if (component.equals("Location")) {
					((ImageView) fInputLayout.findViewById(R.id.icon))
							.setImageResource(R.drawable.u42);
					if (param == null) {
						param = (LinearLayout.LayoutParams) fInputLayout
								.getLayoutParams();
					}
					param.height = new Float(activity.getResources()
							.getDimension(R.dimen.item_form_height)).intValue();
					fInputLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The value view is handed over through the application object rather
							// than the intent, with request code 50000.
							Intent intent = new Intent(activity, PoiAroundSearchActivity.class);
							intent.putExtra("fromCreateNoteActivity", true);
							((QYESApplication) activity.getApplication())
									.setParameter4transferActivity(v.findViewById(R.id.value));
							activity.startActivityForResult(intent, 50000);
						}
					});
					
					// Listener removal must follow setOnClickListener above. A non-editable or
					// current-value row then cannot open the place search.
					if(!editable){
						fInputLayout.setOnClickListener(null);
					}
					if(isCurrentValue){
						fInputLayout.setOnClickListener(null);
						locationTextViewListOfWorkflow.add((TextView) fInputLayout.findViewById(R.id.value));
					}
				} else if (component.equals("Telephone")) {
				} else if (component.equals("DateTime")) {
				} else if (component.equals("Attachment")) { 
					// The value view's tag starts as an empty list of maps. The icon's tag holds
					// whatever valueview the activity had when the form was built.
					final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					fInputLayout.findViewById(R.id.value).setTag(list);
					if(activity.getClass().equals(CreateNoteActivity.class)){
						((ImageView) fInputLayout.findViewById(R.id.icon))
						.setTag(((CreateNoteActivity)activity).valueview);
					}else {
						((ImageView) fInputLayout.findViewById(R.id.icon))
						.setTag(((NewsDetailActivity)activity).valueview);
					}
					final LinearLayout fLayout = fInputLayout;
					((ImageView) fInputLayout.findViewById(R.id.icon))
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// valueview is repointed on each tap, so the file result lands
									// in the row that was tapped last.
									if(activity.getClass().equals(CreateNoteActivity.class)){
										((CreateNoteActivity)activity).valueview = fLayout.findViewById(R.id.value);
									}else{
										((NewsDetailActivity)activity).valueview = fLayout.findViewById(R.id.value);
									}
									Intent intent  = new Intent(activity,FileActivity.class);
									if(activity.getClass().equals(CreateNoteActivity.class)){
										activity.startActivityForResult(intent , 500);
									}else{
										activity.startActivityForResult(intent , 500);
									}
									
								}
							});
					// The clear done when the row was inflated is overwritten by the listener set
					// above. This later clear is the one that disables the icon.
					if(!editable){
						fInputLayout.findViewById(R.id.icon).setOnClickListener(null);
					}
				} else if (component.equals("Record")) {  //录音按钮
					if (param == null) {
						param = (LinearLayout.LayoutParams) fInputLayout
								.getLayoutParams();
					}
					param.height = new Float(activity.getResources()
							.getDimension(R.dimen.item_form_height)).intValue();
					final ImageButton audioBtn = (ImageButton)fInputLayout.findViewById(R.id.value);
					final LinearLayout fLayout  = fInputLayout;
					((ImageView) fInputLayout.findViewById(R.id.icon))
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The recording panel is shown as a centered, half-transparent
									// dialog with no window background.
									final RelativeLayout panel_layout=(RelativeLayout)activity.getLayoutInflater().inflate(R.layout.record_panel, null);
									final Button btn = (Button) panel_layout.findViewById(R.id.btn);
									final TextView timeTextView = (TextView) panel_layout.findViewById(R.id.seconds);
									
									final AlertDialog dialog  = new AlertDialog.Builder(activity)
									.setView(panel_layout).create();
									Window window = dialog.getWindow();
									window.setGravity(Gravity.CENTER);
									window.setWindowAnimations(R.style.mystyle);
									WindowManager.LayoutParams lp = window.getAttributes();
									lp.alpha = 0.5f;
									window.setAttributes(lp);
									window.setBackgroundDrawable(null);
									// A NewsDetailActivity learns the target view when the dialog
									// opens; CreateNoteActivity binds the player in the callback
									// instead.
									if(activity.getClass().equals(NewsDetailActivity.class)){
										NewsDetailActivity newsDetailActivity = ((NewsDetailActivity)activity);
										newsDetailActivity.valueview = fLayout.findViewById(R.id.value);
									}
									dialog.show();
									
									btn.setOnTouchListener(new RecordListener(activity, new RecordListener.Callback() {
										
										@Override
										public void updateTime(String updateString) {
											timeTextView.setText(updateString);
										}
										
										@Override
										public void setBtnText(String string) {
											btn.setText(string);
										}
										
										@Override
										public void onRecordFinished(final String name, final int timeLong) {
											dialog.dismiss();
											audioBtn.setVisibility(View.VISIBLE);
											audioBtn.setTag(name);
											fLayout.findViewById(R.id.del).setVisibility(View.VISIBLE);
											// CreateNoteActivity keeps the recording in the row
											// for playback. Other activities upload it right away
											// and do not show the player.
											if(activity.getClass().equals(CreateNoteActivity.class)){
												fLayout.setVisibility(View.VISIBLE);
												Utils.bindAudioPlayer(audioBtn, name, activity);
												audioBtn.setFocusable(true);
												audioBtn.requestFocus();
											}else{
												Uploader.upload(name, 3, activity, timeLong, fQyescode);
											}
											
										}
									}));
								}
							});
					((ImageView) fInputLayout.findViewById(R.id.del))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Clearing the tag removes the recording from the row, and the shared
							// player is stopped only if it is playing.
							audioBtn.setTag(null);
							audioBtn.setVisibility(View.INVISIBLE);
							v.setVisibility(View.INVISIBLE);
							if(QyesApp.player!=null && QyesApp.player.isPlaying()){
								QyesApp.player.stop();
							}
						}
					});
					// Both record and delete are disabled here, after their listeners were
					// attached. Clearing earlier would be overwritten.
					if(!editable){
						fInputLayout.findViewById(R.id.icon).setOnClickListener(null);
						fInputLayout.findViewById(R.id.del).setOnClickListener(null);
					}
				} else if (component.equals("Images")) {  //图片点击事件处理
					ImageView btn = ((ImageView) fInputLayout.findViewById(R.id.icon));
					final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					fInputLayout.findViewById(R.id.value).setTag(list);
					if (param == null) {
						param = (LinearLayout.LayoutParams) fInputLayout
								.getLayoutParams();
					}
					param.height = new Float(activity.getResources()
							.getDimension(R.dimen.item_form_height)).intValue();
					final LinearLayout fLayout = fInputLayout;
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(activity.getClass().equals(CreateNoteActivity.class)){
								((CreateNoteActivity)activity).valueview = fLayout.findViewById(R.id.value);
								// Up to 9 pictures are allowed, or 1 when the row is the
								// cover-image field. The current child count is passed so the
								// chooser knows how many are already present.
								int count = 9;
								if(display!=null && "封面图片".equals(display)){
									count = 1;
								}
								if (((LinearLayout)((CreateNoteActivity)activity).valueview).getChildCount() < count) {
									WidgetUtil.choosePicDialog(1600, 700, 
											((LinearLayout)((CreateNoteActivity)activity).valueview).getChildCount(), activity, "intent", ((CreateNoteActivity)activity).picPath, count);
								} else {
									Toast.makeText(activity, I18NUtil.getMessage(R.string.picture_limit_desc, new Object[]{count}), Toast.LENGTH_SHORT)
											.show();
								}
							}else{
								((NewsDetailActivity)activity).valueview = fLayout.findViewById(R.id.value);
								int count = 9;
								if(display!=null && "封面图片".equals(display)){
									count = 1;
								}
								if (((LinearLayout)((NewsDetailActivity)activity).valueview).getChildCount() < count) {
									WidgetUtil.choosePicDialog(1600, 700, 
											((LinearLayout)((NewsDetailActivity)activity).valueview).getChildCount(), activity, "intent", ((NewsDetailActivity)activity).picPath, count);
								} else {
									Toast.makeText(activity, R.string.picture_limit_desc, Toast.LENGTH_SHORT)
											.show();
								}
							}
							
						}
					});
					// Must follow setOnClickListener above, for the same ordering reason as the
					// other rows.
					if(!editable){
						btn.setOnClickListener(null);
					}
				} else if (component.equals("Spinner")) {
				} else if (component.equals("Employee")) {
				}

				
					
			}
			
		}
		return locationTextViewListOfWorkflow;
	}
	
	
}
