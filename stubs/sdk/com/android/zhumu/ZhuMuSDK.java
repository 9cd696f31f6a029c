/*
 * Stand-in for the ZhuMu meeting SDK (not served by any registry): only the members this app calls;
 * initSDK reports success (0, 0) to its listener at once, and meetings cannot be started or joined
 * here: both calls return MEETING_ERROR_NO_MEETING_SERVICE and open nothing.
 */
package com.android.zhumu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ZhuMuSDK {

	/** Returned by startMeeting and joinMeeting: this stand-in has no meeting service. */
	public static final int MEETING_ERROR_NO_MEETING_SERVICE = 1;

	private static ZhuMuSDK instance;

	private boolean initialized;
	private final List<MeetServiceListener> listeners = new ArrayList<MeetServiceListener>();

	public static synchronized ZhuMuSDK getInstance() {
		if (instance == null) {
			instance = new ZhuMuSDK();
		}
		return instance;
	}

	public void initSDK(Context context, ZhuMuSDKInitializeListener listener) {
		initialized = true;
		listener.onZhuMuSDKInitializeResult(0, 0);
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void addListener(MeetServiceListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(MeetServiceListener listener) {
		listeners.remove(listener);
	}

	public int startMeeting(Context context, String userId, String zoomToken, int userType,
			String meetingNo, String displayName, MeetOptions options) {
		return MEETING_ERROR_NO_MEETING_SERVICE;
	}

	public int joinMeeting(Context context, String meetingNo, String displayName, MeetOptions options) {
		return MEETING_ERROR_NO_MEETING_SERVICE;
	}
}
