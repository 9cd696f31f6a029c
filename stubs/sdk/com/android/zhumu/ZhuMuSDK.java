/*
 * Stand-in for the ZhuMu meeting SDK (not served by any registry): only the members this app calls;
 * initSDK reports success (0, 0) to its listener at once. A meeting started (with a user id) or
 * joined is entered at once (0, MEETING_ERROR_SUCCESS) and kept as the current meeting (number and
 * display name); there is no meeting screen. leaveMeeting ends it and tells the listeners
 * (meeting event 0), as the SDK does when the user leaves.
 */
package com.android.zhumu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ZhuMuSDK {

	/** Returned by startMeeting and joinMeeting when the meeting was entered. */
	public static final int MEETING_ERROR_SUCCESS = 0;
	/** Returned by startMeeting when no user id is given. */
	public static final int MEETING_ERROR_INVALID_ARGUMENTS = 99;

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
		if (userId == null || userId.length() == 0) {
			return MEETING_ERROR_INVALID_ARGUMENTS;
		}
		return enter(meetingNo, displayName);
	}

	public int joinMeeting(Context context, String meetingNo, String displayName, MeetOptions options) {
		return enter(meetingNo, displayName);
	}

	/** The number and display name of the meeting now entered, or null. */
	public synchronized String[] getCurrentMeeting() {
		return currentMeeting;
	}

	/** Leaves the current meeting: the listeners get meeting event 0. */
	public void leaveMeeting() {
		synchronized (this) {
			currentMeeting = null;
		}
		for (MeetServiceListener listener : new ArrayList<MeetServiceListener>(listeners)) {
			listener.onMeetingEvent(0, 0, 0);
		}
	}

	private synchronized int enter(String meetingNo, String displayName) {
		currentMeeting = new String[] { meetingNo, displayName };
		return MEETING_ERROR_SUCCESS;
	}

	private String[] currentMeeting;
}
