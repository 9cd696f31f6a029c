package com.daltavex.sns;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's microphone: a started recording writes a few bytes of sound into the recorder's
 * output file, as a device would (Robolectric's recorder writes none).
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

	@Implementation
	@Override
	protected void start() {
		super.start();
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write("#!AMR\n".getBytes("US-ASCII"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
