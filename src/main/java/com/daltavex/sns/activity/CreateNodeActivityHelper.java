package com.daltavex.sns.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.db.FormService;

import java.util.Map;

/**
 * Helpers for CreateNoteActivity.
 */
public class CreateNodeActivityHelper {

	/**
	 * A note of the default form type whose first field (its text, which becomes the title) is
	 * left empty but which carries pictures, a video, files, a voice recording or a location gets
	 * a default text in that field, so that save reads a non-empty note with a title. The text
	 * names what the note carries, with the same labels the title uses for attachment fields
	 * ("[picture]", "[video]", "[file]", "[voice]"); for a location it is the shown address. Other
	 * form types and filled fields are left as they are.
	 */
	@SuppressWarnings("unchecked")
	public static void maintainDefaultNoteValue(CreateNoteActivity activity, LinearLayout inputLayout,
			LinearLayout attachImgLayout, LinearLayout attachVideoLayout, LinearLayout attachmentLayout,
			ImageButton audioBtn, TextView locationTextView) {
		if (!FormService.DEFAULT_FORM_TYPE_NAME.equals(activity.formName) || inputLayout.getChildCount() == 0) {
			return;
		}
		View first = inputLayout.getChildAt(0);
		if (!(first.getTag() instanceof Map)) {
			return;
		}
		String component = ((Map<String, String>) first.getTag()).get("component");
		if (!"EditText".equals(component) && !"LongText".equals(component)) {
			return;
		}
		View valueView = first.findViewById(R.id.value);
		if (!(valueView instanceof EditText) || ((EditText) valueView).getText().toString().trim().length() > 0) {
			return;
		}
		String value = null;
		if (hasTaggedChild(attachImgLayout)) {
			value = "[picture]";
		} else if (hasTaggedChild(attachVideoLayout)) {
			value = "[video]";
		} else if (hasTaggedChild(attachmentLayout)) {
			value = "[file]";
		} else if (audioBtn.getTag() != null) {
			value = "[voice]";
		} else if (locationTextView.getTag() != null && locationTextView.getText().length() > 0) {
			value = locationTextView.getText().toString();
		}
		if (value != null) {
			((EditText) valueView).setText(value);
		}
	}

	/** Save takes only children with a tag as attachments. */
	private static boolean hasTaggedChild(LinearLayout layout) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i).getTag() != null) {
				return true;
			}
		}
		return false;
	}
}
