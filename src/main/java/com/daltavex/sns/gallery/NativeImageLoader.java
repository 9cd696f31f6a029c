package com.daltavex.sns.gallery;

/**
 * Process-wide loader of pictures from local storage, shared by the gallery screens.
 */
public class NativeImageLoader {

	private static final NativeImageLoader instance = new NativeImageLoader();

	private NativeImageLoader() {
	}

	public static NativeImageLoader getInstance() {
		return instance;
	}
}
