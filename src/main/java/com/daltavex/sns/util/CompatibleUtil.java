package com.daltavex.sns.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public class CompatibleUtil {

	/** Sets (or with null removes) the background of a view. */
	public static void setBackGround(View view, Drawable background) {
		if (view != null) {
			view.setBackground(background);
		}
	}

	/** Puts text on the clipboard. */
	public static void setTextToClipboard(String text, Context context) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}
}
