package com.daltavex.sns.util;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.SelectEmployeeActivity;

import java.io.Serializable;
import java.util.List;

/**
 * Form field for a choice (Spinner) or a person (Employee). A click opens SelectEmployeeActivity;
 * its result comes back to the hosting activity as request
 * CreateNoteActivity.TO_SELECT_EMPLOYEE_REQUEST_CODE or TO_SELECT_SPANNER_REQUEST_CODE with this
 * view's id as "componentId", and the host writes it back with setEmployeeValue / setSpannerValue.
 * R.id.value shows the choice; for a person its tag holds the person's id.
 */
public class FormSpinner extends LinearLayout implements View.OnClickListener {

	private final Activity activity;
	private final String fieldId;
	private final List<String> options;
	private final boolean isEmployee;
	private final boolean multi;
	private final String viewId;

	public FormSpinner(Activity activity, String fieldId, List<String> options, boolean isEmployee, String viewId) {
		this(activity, fieldId, options, isEmployee, false, viewId);
	}

	public FormSpinner(Activity activity, String fieldId, List<String> options, boolean isEmployee, boolean multi,
			String viewId) {
		super(activity);
		this.activity = activity;
		this.fieldId = fieldId;
		this.options = options;
		this.isEmployee = isEmployee;
		this.multi = multi;
		this.viewId = viewId;
		LayoutInflater.from(activity).inflate(R.layout.spinner, this, true);
		setOnClickListener(this);
	}

	/** value is "id-name", or null for no person; the id becomes the field's value (the tag), the name is shown. */
	public void setEmployeeValue(String value) {
		TextView valueView = (TextView) findViewById(R.id.value);
		if (value == null) {
			valueView.setTag(null);
			valueView.setText("");
		} else {
			valueView.setTag(value.substring(0, value.indexOf('-')));
			valueView.setText(value.substring(value.indexOf('-') + 1));
		}
	}

	public void setSpannerValue(String value) {
		((TextView) findViewById(R.id.value)).setText(value);
	}

	@Override
	public void onClick(View v) {
		TextView valueView = (TextView) findViewById(R.id.value);
		String shown = valueView.getText().toString();
		String current = shown;
		if (isEmployee) {
			Object tag = valueView.getTag();
			current = tag == null ? null : tag.toString();
			if (current != null && current.indexOf('-') > 0) {
				current = current.substring(0, current.indexOf('-'));
			}
		}

		Intent intent = new Intent(activity, SelectEmployeeActivity.class);
		intent.putExtra(SelectEmployeeActivity.TYPE,
				isEmployee ? SelectEmployeeActivity.TYPE_EMP : SelectEmployeeActivity.TYPE_SPANNER);
		intent.putExtra(SelectEmployeeActivity.SPANNER_LIST, (Serializable) options);
		intent.putExtra(SelectEmployeeActivity.MULTI, multi);
		intent.putExtra("current", current);
		intent.putExtra("selectedName", shown);
		intent.putExtra("componentId", Integer.parseInt(viewId));
		intent.putExtra("typeAttrId", fieldId);
		if (activity instanceof CreateNoteActivity) {
			intent.putExtra("tQyescode", ((CreateNoteActivity) activity).qyescode);
			intent.putExtra("formTypeId", ((CreateNoteActivity) activity).fid);
		} else if (activity instanceof NewsDetailActivity) {
			intent.putExtra("tQyescode", ((NewsDetailActivity) activity).serverCode);
			intent.putExtra("formTypeId", ((NewsDetailActivity) activity).fid);
		}
		activity.startActivityForResult(intent, isEmployee ? CreateNoteActivity.TO_SELECT_EMPLOYEE_REQUEST_CODE
				: CreateNoteActivity.TO_SELECT_SPANNER_REQUEST_CODE);
	}
}
