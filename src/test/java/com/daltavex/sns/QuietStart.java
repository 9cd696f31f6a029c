package com.daltavex.sns;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part between tests: the app's background tasks that a test left running finish
 * before the next test sets up its app, so that their results land in the loopers that
 * Robolectric then resets, not in the next test's app.
 */
public class QuietStart implements TestEnvironmentLifecyclePlugin {

	@Override
	public void onSetupApplicationState() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		try {
			for (int i = 0; i < 200 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
