package com.daltavex.sns.util;

import com.daltavex.sns.QYESApplication;

/**
 * 国际化文本：string resources of the current language, read through the application context, so
 * that classes without a Context can use them.
 */
public class I18NUtil {

	public static String getMessage(int resId) {
		return QYESApplication.getInstance().getResources().getString(resId);
	}

	/** The string resource formatted with args, e.g. "%1$s" takes args[0]. */
	public static String getMessage(int resId, Object[] args) {
		return QYESApplication.getInstance().getResources().getString(resId, args);
	}
}
