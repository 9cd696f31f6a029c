package com.daltavex.sns.util;

import android.app.Activity;

import com.daltavex.sns.upload.HttpMultipartPost;

/**
 * 上传：starts the upload of one local file for the screen activity, which gets the result
 * through addResult (see HttpMultipartPost).
 */
public class Uploader {

	/**
	 * @param flag 1 picture, 2 file, 3 voice
	 * @param timeLong length of a voice recording in seconds, -1 otherwise
	 */
	public static void upload(String path, int flag, Activity activity, int timeLong, String fQyescode) {
		new HttpMultipartPost(activity, null, path, flag, timeLong, fQyescode).execute();
	}
}
