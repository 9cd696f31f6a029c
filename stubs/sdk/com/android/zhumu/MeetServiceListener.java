/*
 * Stand-in for the ZhuMu meeting SDK (not served by any registry): only the members this app calls;
 * the callback for meeting events of listeners added with ZhuMuSDK.addListener.
 */
package com.android.zhumu;

public interface MeetServiceListener {

	void onMeetingEvent(int meetingEvent, int errorCode, int internalErrorCode);
}
