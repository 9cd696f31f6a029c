package com.daltavex.sns.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Full-screen popups such as the first-use guides.
 */
public class MyPopupWindow {

	/**
	 * Shows contentView full screen over parent and returns the popup. When outsideTouchable is
	 * false the popup stays until the caller dismisses it.
	 */
	public static PopupWindow createPromptPopupWindow(Activity activity, View parent, View contentView,
			boolean outsideTouchable) {
		PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setOutsideTouchable(outsideTouchable);
		if (outsideTouchable) {
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		}
		if (!activity.isFinishing()) {
			popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		}
		return popupWindow;
	}
}
