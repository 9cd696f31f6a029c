/*
 * Sets and reads a menu item's action view by passing each call straight through to MenuItem.
 */
package com.daltavex.sns.util;

import android.view.MenuItem;
import android.view.View;

/**
 * Action views of menu items.
 */
public class CompatUtil {

	public static void setActionView(MenuItem item, View view) {
		item.setActionView(view);
	}

	public static View getActionView(MenuItem item) {
		return item.getActionView();
	}
}
