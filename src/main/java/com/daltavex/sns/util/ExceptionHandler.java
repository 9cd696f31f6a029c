package com.daltavex.sns.util;

import android.content.Context;

/**
 * Installs the crash handler of com.daltavex.sns.exception.ExceptionHandler; kept for
 * QYESApplication, which imports it from this package.
 */
public class ExceptionHandler {

	private static final ExceptionHandler INSTANCE = new ExceptionHandler();

	public static ExceptionHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		com.daltavex.sns.exception.ExceptionHandler.getInstance().init(context);
	}
}
