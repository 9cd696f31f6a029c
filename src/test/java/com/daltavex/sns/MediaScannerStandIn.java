package com.daltavex.sns;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The device's media provider (authority "media"), as far as the system uses it when an app asks
 * the camera for a photo or video into a file: it scans the file and gives it a content address.
 * Robolectric has none. The camera writes to the file behind that address (pathOf).
 */
public class MediaScannerStandIn extends ContentProvider {

	private static final Map<Uri, String> files = new HashMap<>();

	/** Installs the provider for this test. */
	public static void install() {
		files.clear();
		Robolectric.setupContentProvider(MediaScannerStandIn.class, "media");
	}

	/** The file behind a content address this provider gave. */
	public static String pathOf(Uri uri) {
		return files.get(uri);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		Uri uri = Uri.parse("content://media/external/file/" + (files.size() + 1));
		files.put(uri, arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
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
