package com.daltavex.sns.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	private static final String TAG = "FileUtil";

	/**
	 * Copies the file src to dest, making the folders of dest when missing. Copying a file onto
	 * itself succeeds without writing. Returns false when src is missing or the copy fails.
	 */
	public static boolean copyFile(String src, String dest) {
		File from = new File(src);
		File to = new File(dest);
		if (!from.isFile()) {
			return false;
		}
		if (from.getAbsolutePath().equals(to.getAbsolutePath())) {
			return true;
		}
		File dir = to.getParentFile();
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "copy " + src + " to " + dest, e);
			to.delete();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
