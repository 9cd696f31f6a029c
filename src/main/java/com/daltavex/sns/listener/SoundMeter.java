package com.daltavex.sns.listener;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice note (AMR) with MediaRecorder. While recording, the listener gets the elapsed
 * time once a second, and onTimeUp when the maximum length is reached. getAmplitude gives the
 * current level for a volume display (about 0 to 12).
 */
public class SoundMeter {

	private static final String TAG = "SoundMeter";
	/** Longest recording, in seconds. */
	private static final int MAX_SECONDS = 60;
	/** Recordings shorter than this, in milliseconds, are too short to keep. */
	private static final long MIN_DURATION = 1000;
	private static final double AMPLITUDE_SCALE = 2700.0;

	public interface OnRecordListener {
		/** str is the elapsed time as m:ss, path the file written, second the elapsed seconds. */
		void onProgress(String str, String path, int second);

		void onTimeUp();
	}

	private MediaRecorder recorder;
	private String path;
	private int seconds;
	private long startTime;
	private long stopTime;
	private OnRecordListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (recorder == null) {
				return;
			}
			seconds++;
			if (listener != null) {
				listener.onProgress(format(seconds), path, seconds);
			}
			if (seconds >= MAX_SECONDS) {
				if (listener != null) {
					listener.onTimeUp();
				}
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	public void start(String path, OnRecordListener listener) {
		stop();
		this.path = path;
		this.listener = listener;
		this.seconds = 0;
		this.startTime = System.currentTimeMillis();
		this.stopTime = 0;
		File parent = new File(path).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			failed(e);
			return;
		} catch (RuntimeException e) {
			failed(e);
			return;
		}
		handler.postDelayed(tick, 1000);
	}

	/** The recorder could not start: the listener is shown the path, whose file does not exist. */
	private void failed(Exception e) {
		Log.e(TAG, "record failed: " + e.getMessage());
		recorder.release();
		recorder = null;
		new File(path).delete();
		if (listener != null) {
			listener.onProgress(format(0), path, 0);
		}
	}

	public void stop() {
		handler.removeCallbacks(tick);
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stop() throws when nothing was recorded; the file is then unusable.
				Log.e(TAG, "stop failed: " + e.getMessage());
			}
			recorder.release();
			recorder = null;
			stopTime = System.currentTimeMillis();
		}
	}

	public double getAmplitude() {
		if (recorder == null) {
			return 0;
		}
		return recorder.getMaxAmplitude() / AMPLITUDE_SCALE;
	}

	/** True when the current (or last) recording lasted less than a second. */
	public boolean isTooShort() {
		long end = stopTime != 0 ? stopTime : System.currentTimeMillis();
		return end - startTime < MIN_DURATION;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	private static String format(int seconds) {
		int s = seconds % 60;
		return (seconds / 60) + ":" + (s < 10 ? "0" + s : String.valueOf(s));
	}
}
