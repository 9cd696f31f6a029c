package com.daltavex.sns.activity;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the screens that hand values to one another outside their intents (e.g. the path of a
 * recorded video). The values live for the whole process and are shared by every subclass.
 */
public class DaltavexActivity extends Activity {

	private static final Map<String, Object> publicData = new HashMap<String, Object>();

	/**
	 * @return the value stored under key, or null
	 */
	public Object getPublicData(String key) {
		synchronized (publicData) {
			return publicData.get(key);
		}
	}

	public void setPublicData(String key, Object value) {
		synchronized (publicData) {
			publicData.put(key, value);
		}
	}
}
