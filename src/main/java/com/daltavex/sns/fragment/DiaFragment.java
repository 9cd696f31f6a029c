/*
 * Builds the menu in onCreateView: a close icon dismisses the dialog, and each form map becomes a
 * row inflated with itemLayout, which DlkFragment swaps for its own layout, and added to
 * form_container. A row's click starts CreateNoteActivity from ac, then closes the menu. The form
 * list is app-wide state in QyesApp, so the rows depend on whatever filled it earlier in the
 * process.
 */
package com.daltavex.sns.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

/**
 * Floating "+" menu of the notes screen: one entry per configured form (QyesApp.formList, read
 * from the stored "tabMenuList" when still empty) that opens the note editor with the form's
 * source code, or a single "new note" entry when nothing is configured.
 */
public class DiaFragment extends DialogFragment {

	/**
	 * Set by the constructors and again in onAttach, so it holds the host activity even after the
	 * no-argument constructor passed null; onCreateView and the row clicks rely on it.
	 */
	protected Activity ac;
	private final int itemLayout;

	public DiaFragment() {
		this(null, R.layout.item_floatfragment);
	}

	public DiaFragment(Activity activity) {
		this(activity, R.layout.item_floatfragment);
	}

	/**
	 * Package-private so DlkFragment can choose its row layout while sharing all behaviour.
	 */
	DiaFragment(Activity activity, int itemLayout) {
		this.ac = activity;
		this.itemLayout = itemLayout;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.ac = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.float_fragment, null);
		// Colour 0 is fully transparent, so only the inflated layout shows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		view.findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The stored config is read only while the list is empty, and an empty stored string is
		// skipped.
		if (QyesApp.formList.size() == 0) {
			SharedPreferences prefs = ac.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
			String config = prefs.getString("tabMenuList", "");
			if (!"".equals(config)) {
				QyesApp.setAppConfig(config, ac);
			}
		}
		LinearLayout formContainer = (LinearLayout) view.findViewById(R.id.form_container);
		// Checked again after the load attempt: if still empty, one entry with no image and no
		// source code is shown.
		if (QyesApp.formList.size() == 0) {
			formContainer.addView(createItem(inflater, formContainer, getString(R.string.new_note), null, null));
		} else {
			for (Map<String, String> map : QyesApp.formList) {
				// Type "more" drops the source code, e.g. {type=more, sourceCode=A} opens the
				// editor with no preset form.
				String sourceCode = "more".equals(map.get("type")) ? null : map.get("sourceCode");
				formContainer.addView(createItem(inflater, formContainer, map.get("loc"), map.get("image"), sourceCode));
			}
		}
		return view;
	}

	/** One entry; a null sourceCode opens the editor without a preset form. */
	private View createItem(LayoutInflater inflater, ViewGroup parent, String text, String image,
			final String sourceCode) {
		// Inflated against the parent for its layout params but not attached, because the caller
		// adds it with addView.
		View item = inflater.inflate(itemLayout, parent, false);
		((TextView) item.findViewById(R.id.text1)).setText(text);
		if (image != null) {
			ImageLoader.getInstance().displayImage(WebsiteServiceInvoker.getWebsiteServerURL() + "/app_imgs/" + image,
					(ImageView) item.findViewById(R.id.img));
		}
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ac, CreateNoteActivity.class);
				if (sourceCode != null) {
					intent.putExtra("source_code", sourceCode);
				}
				startActivity(intent);
				dismiss();
			}
		});
		return item;
	}
}
