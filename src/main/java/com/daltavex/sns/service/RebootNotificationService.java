package com.daltavex.sns.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by QYESApplication.onCreate on every start of the app. It has no work of its own: it
 * stops again at once and is not restarted by the system.
 */
public class RebootNotificationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
