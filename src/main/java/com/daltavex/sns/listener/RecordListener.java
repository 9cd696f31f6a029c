/*
 * onTouch maps a gesture to startRecording and finishRecording, with recording as the flag that
 * keeps later events of the same gesture from ending it twice. SoundMeter reports progress and
 * time-up through an inner listener, which can end the recording before the finger lifts; the lift
 * is then ignored. Every path that ends a recording resets the button to the press prompt.
 */
package com.daltavex.sns.listener;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Press-and-hold recording on a button of a form's voice field. Pressing starts a recording in
 * the account's audio folder; releasing on the button keeps it and hands the file and its length
 * to the callback; releasing outside the button, or after less than a second, throws it away.
 */
public class RecordListener implements View.OnTouchListener {

	public interface Callback {
		void updateTime(String time);

		void setBtnText(String text);

		void onRecordFinished(String fileName, int timeLong);
	}

	private final Activity activity;
	private final Callback callback;
	private final SoundMeter soundMeter = new SoundMeter();
	private boolean recording = false;

	public RecordListener(Activity activity, Callback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_MASK removes the pointer index bits from the action.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startRecording();
			// Returning true for the down event makes the view receive the moves and the lift that
			// follow.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (recording) {
				callback.setBtnText(activity.getString(isInside(v, event) ? R.string.release_to_stop
						: R.string.release_to_cancel_sending));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (recording) {
				finishRecording(isInside(v, event));
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (recording) {
				finishRecording(false);
			}
			return true;
		}
		return false;
	}

	private void startRecording() {
		String audioPath = QyesApp.getAppDir() + File.separator + "audio" + File.separator + QyesApp.curAccount;
		// Names differ per millisecond, so recordings get separate files.
		String fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S").format(new Date()) + ".amr";
		// Set before start so a failure reported by the progress callback can clear it.
		recording = true;
		callback.setBtnText(activity.getString(R.string.release_to_stop));
		soundMeter.start(audioPath + File.separator + fileName, new SoundMeter.OnRecordListener() {
			@Override
			public void onProgress(String str, String path, int second) {
				// A missing file means the recording failed: it stops without calling
				// onRecordFinished.
				if (!new File(path).exists()) {
					Toast.makeText(activity, R.string.record_unsuccessfully, Toast.LENGTH_SHORT).show();
					recording = false;
					soundMeter.stop();
					callback.setBtnText(activity.getString(R.string.press_to_record));
					return;
				}
				callback.updateTime(str);
			}

			@Override
			public void onTimeUp() {
				// Reaching the time limit keeps the recording as if released on the button.
				finishRecording(true);
			}
		});
	}

	private void finishRecording(boolean keep) {
		recording = false;
		boolean tooShort = soundMeter.isTooShort();
		soundMeter.stop();
		callback.setBtnText(activity.getString(R.string.press_to_record));
		File file = new File(soundMeter.getPath());
		if (!keep || tooShort || !file.exists() || file.length() == 0) {
			file.delete();
			// The tip shows only when the user meant to keep it; a slide-off cancel discards
			// silently.
			if (keep && tooShort) {
				Toast.makeText(activity, R.string.record_too_short, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		callback.onRecordFinished(soundMeter.getPath(), soundMeter.getSeconds());
	}

	private static boolean isInside(View v, MotionEvent event) {
		// Coordinates are relative to the view, bounds inclusive: on a 200-pixel-wide button, x =
		// -5 or 201 is outside.
		return event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight();
	}
}
