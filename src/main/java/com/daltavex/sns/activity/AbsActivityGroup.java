package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;

/**
 * Tab host: a RadioGroup of tab buttons (R.id.activity_group_radioGroup) under a container
 * (R.id.activity_group_container) that shows the activity of the checked tab. Each tab's activity
 * is kept alive by the LocalActivityManager, so switching back shows it as it was left. The checked
 * tab is remembered in QyesApp.radioBtnId; the extra "fromlogin" starts on the first tab and
 * "toBusinessCardActivity" on the business-card tab.
 */
public abstract class AbsActivityGroup extends ActivityGroup {

	private ViewGroup container;
	private RadioGroup radioGroup;

	/** The layout holding activity_group_radioGroup and activity_group_container. */
	protected abstract int getLayoutResourceId();

	/** The ids of the tab buttons, one per tab. */
	protected abstract int[] getRadioButtonIds();

	/** The top image of each tab button when it is not checked. */
	protected abstract int[] getRadioButtonImageIds();

	/** The top image of each tab button when it is checked. */
	protected abstract int[] getRadioButtonImageSelectedIds();

	/** The label of each tab button. */
	protected abstract String[] getRadioButtonTexts();

	/** The activity shown by each tab. */
	public abstract Class<? extends Activity>[] getClasses();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResourceId());
		container = (ViewGroup) findViewById(R.id.activity_group_container);
		radioGroup = (RadioGroup) findViewById(R.id.activity_group_radioGroup);

		int[] ids = getRadioButtonIds();
		String[] texts = getRadioButtonTexts();
		for (int i = 0; i < ids.length; i++) {
			RadioButton button = (RadioButton) findViewById(ids[i]);
			button.setText(texts[i]);
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int index = indexOf(checkedId);
				if (index >= 0) {
					showTab(index);
				}
			}
		});

		Intent intent = getIntent();
		if (intent.getBooleanExtra("fromlogin", false)) {
			QyesApp.radioBtnId = ids[0];
		}
		if (intent.getBooleanExtra("toBusinessCardActivity", false)) {
			Class<? extends Activity>[] classes = getClasses();
			for (int i = 0; i < classes.length; i++) {
				if (classes[i] == BusinessCardActivity.class) {
					QyesApp.radioBtnId = ids[i];
				}
			}
		}
		if (indexOf(QyesApp.radioBtnId) < 0) {
			QyesApp.radioBtnId = ids[0];
		}
		checkTab(QyesApp.radioBtnId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Another screen may have chosen a tab meanwhile (QyesApp.radioBtnId).
		if (indexOf(QyesApp.radioBtnId) >= 0 && radioGroup.getCheckedRadioButtonId() != QyesApp.radioBtnId) {
			checkTab(QyesApp.radioBtnId);
		}
	}

	private void checkTab(int buttonId) {
		if (radioGroup.getCheckedRadioButtonId() == buttonId) {
			showTab(indexOf(buttonId));
		} else {
			radioGroup.check(buttonId);
		}
	}

	private int indexOf(int buttonId) {
		int[] ids = getRadioButtonIds();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == buttonId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Starts (or brings back) the activity of tab index inside the container and marks its button.
	 */
	private void showTab(int index) {
		int[] ids = getRadioButtonIds();
		int[] images = getRadioButtonImageIds();
		int[] selectedImages = getRadioButtonImageSelectedIds();
		for (int i = 0; i < ids.length; i++) {
			RadioButton button = (RadioButton) findViewById(ids[i]);
			button.setCompoundDrawablesWithIntrinsicBounds(0, i == index ? selectedImages[i] : images[i], 0, 0);
		}
		QyesApp.radioBtnId = ids[index];

		Class<? extends Activity> cls = getClasses()[index];
		Intent intent = new Intent(this, cls);
		View view = getLocalActivityManager().startActivity(cls.getName(), intent).getDecorView();
		container.removeAllViews();
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
