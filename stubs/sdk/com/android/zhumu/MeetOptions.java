/*
 * Stand-in for the ZhuMu meeting SDK (not served by any registry): only the members this app calls;
 * the options passed to ZhuMuSDK.startMeeting and joinMeeting.
 */
package com.android.zhumu;

public class MeetOptions {

	public boolean no_driving_mode;
}
