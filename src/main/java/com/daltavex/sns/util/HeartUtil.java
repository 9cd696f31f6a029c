package com.daltavex.sns.util;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;

/**
 * 心脏版 (dlk_heart)：there an organisation is a hospital, so organisation tips name the hospital.
 */
public class HeartUtil {

	/** The tip to show for an organisation tip resource: its hospital form in dlk_heart. */
	public static int toOrgTips(int resId) {
		if (QyesApp.isDlkHeart() && resId == R.string.please_input_org_name) {
			return R.string.please_input_hos_name;
		}
		return resId;
	}
}
