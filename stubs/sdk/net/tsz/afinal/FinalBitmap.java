/*
 * Stand-in for Afinal's FinalBitmap (not served by any registry): only the members this app calls;
 * hands on to Universal Image Loader, whose ImageLoader the application initialises with its
 * memory and disk caches (so the cache arguments of create are not needed here). Each object keeps
 * its own loading and load-failure images.
 */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.List;

public class FinalBitmap {

	private int loadingImage;
	private int loadfailImage;

	private FinalBitmap() {
	}

	public static FinalBitmap create(Context ctx) {
		return new FinalBitmap();
	}

	public static FinalBitmap create(Context ctx, String diskCachePath, int memoryCacheSize,
			int diskCacheSize, int threadSize) {
		return new FinalBitmap();
	}

	/** The drawable shown while an image loads. */
	public FinalBitmap configLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	/** The drawable shown when an image cannot be loaded (or the address is empty). */
	public FinalBitmap configLoadfailImage(int resId) {
		loadfailImage = resId;
		return this;
	}

	public void display(ImageView imageView, String uri) {
		ImageLoader.getInstance().displayImage(uri, new ImageViewAware(imageView), options());
	}

	/** Loads the image decoded for a width x height view. */
	public void display(ImageView imageView, String uri, int width, int height) {
		ImageLoader.getInstance().displayImage(uri, new SizedImageViewAware(imageView, width, height),
				options());
	}

	/** The image of uri from the memory cache, else from the disk cache; null when not cached. */
	public Bitmap getBitmapFromCache(String uri) {
		ImageLoader loader = ImageLoader.getInstance();
		List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, loader.getMemoryCache());
		if (!cached.isEmpty()) {
			return cached.get(0);
		}
		File file = DiskCacheUtils.findInCache(uri, loader.getDiskCache());
		if (file != null) {
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		return null;
	}

	/** Removes the image of uri from both caches. */
	public void clearCache(String uri) {
		clearMemoryCache(uri);
		clearDiskCache(uri);
	}

	public void clearMemoryCache(String uri) {
		MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
	}

	public void clearDiskCache(String uri) {
		DiskCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getDiskCache());
	}

	/** Empties the memory and disk caches, so that every image is fetched again. */
	public static void rebuildCache() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	private DisplayImageOptions options() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(loadingImage)
				.showImageForEmptyUri(loadfailImage)
				.showImageOnFail(loadfailImage)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	/** An ImageView target that asks for a given size instead of the view's own. */
	private static class SizedImageViewAware extends ImageViewAware {

		private final int width;
		private final int height;

		SizedImageViewAware(ImageView imageView, int width, int height) {
			super(imageView);
			this.width = width;
			this.height = height;
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}
	}
}
