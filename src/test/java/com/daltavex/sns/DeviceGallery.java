/*
 * Serves media-store queries from a static list of files that with() fills after marking external
 * storage mounted and registering this class under the MediaStore authority. query builds one row
 * per file in list order, filling each requested column by its name. The write methods store
 * nothing. Because the list is static, each with() call replaces the previous test's pictures.
 */
package com.daltavex.sns;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's media store as the gallery screens read it: the pictures a test put on the
 * device (Robolectric has no media provider).
 */
public class DeviceGallery extends ContentProvider {

	private static final List<File> pictures = new ArrayList<File>();

	/** Registers the media store with these pictures, on mounted storage. */
	public static void with(File... files) {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// The list is cleared before filling, so calling with() with no files leaves an empty
		// gallery.
		pictures.clear();
		for (File f : files) {
			pictures.add(f);
		}
		Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Columns follow the caller's projection, in its order.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int i = 0; i < pictures.size(); i++) {
			File f = pictures.get(i);
			Object[] row = new Object[projection.length];
			for (int c = 0; c < projection.length; c++) {
				String column = projection[c];
				if (MediaStore.Images.Media._ID.equals(column)) {
					// Ids are list positions plus one: the first file gets _ID 1, the third gets
					// 3.
					row[c] = i + 1;
				} else if (MediaStore.Images.Media.DATA.equals(column)) {
					row[c] = f.getAbsolutePath();
				} else if (MediaStore.Images.Media.DISPLAY_NAME.equals(column) || MediaStore.Images.Media.TITLE.equals(column)) {
					row[c] = f.getName();
				} else if (MediaStore.Images.Media.SIZE.equals(column)) {
					row[c] = f.length();
				} else {
					// Any other requested column gets the text Camera, whatever its name.
					row[c] = "Camera";
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
