package com.daltavex.sns.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.db.DBOpenHelper;
import com.daltavex.sns.service.DynamicResourceManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 通用工具：网络状态、用户配置、尺寸换算、图片、音视频与附件的下载和打开。
 */
public class Utils {

	private static final String TAG = "Utils";

	/** Longest side, in pixels, of a picture after compressPicAndRotate (the original is kept for "+++yuanTu"). */
	private static final int COMPRESS_MAX_SIDE = 1280;
	/** Longest side, in pixels, of a bitmap from loadImageOptimize. */
	private static final int OPTIMIZE_MAX_SIDE = 800;
	/** Two clicks closer than this many milliseconds count as one fast click. */
	private static final long FAST_CLICK_INTERVAL = 1000;
	/** Marker appended to a picture path by PhotoActivity callers when the original size is wanted. */
	private static final String ORIGINAL_PICTURE_MARK = "+++yuanTu";
	/** Emotion token as inserted by getCharacter, e.g. "[f07]". */
	private static final Pattern EMOTION_PATTERN = Pattern.compile("\\[f(\\d{2})\\]");
	private static final int EMOTION_COUNT = 25;

	private static long lastClickTime = 0;
	/** The file QyesApp.player plays, or played last. */
	private static String playingPath;

	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		MIME_TYPES.put("xls", "application/vnd.ms-excel");
		MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("htm", "text/html");
		MIME_TYPES.put("html", "text/html");
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("bmp", "image/bmp");
		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("amr", "audio/amr");
		MIME_TYPES.put("wav", "audio/x-wav");
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("3gp", "video/3gpp");
		MIME_TYPES.put("mov", "video/quicktime");
		MIME_TYPES.put("avi", "video/x-msvideo");
		MIME_TYPES.put("apk", "application/vnd.android.package-archive");
		MIME_TYPES.put("zip", "application/zip");
		MIME_TYPES.put("rar", "application/x-rar-compressed");
	}

	// ---------------------------------------------------------------- strings

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** Empty also when the text holds only whitespace. */
	public static boolean isStrictlyEmpty(CharSequence str) {
		return str == null || str.toString().trim().length() == 0;
	}

	/** toString of the value, "" for null. */
	public static String getString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/** The value as a Long, or defValue when it is null or not a number. */
	public static Long getLong(Object obj, Long defValue) {
		if (obj == null) {
			return defValue;
		}
		try {
			return Long.valueOf(obj.toString().trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/** UTF-8 URL encoding of a request parameter; null gives "". */
	public static String encodeURLParam(String param) {
		if (param == null) {
			return "";
		}
		try {
			return URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return param;
		}
	}

	/**
	 * Text of an HTML fragment: tags are dropped and the common entities decoded, e.g.
	 * "&lt;p&gt;a&amp;nbsp;b&lt;/p&gt;" as HTML gives "a b".
	 */
	public static String replaceHTMLChars(String html) {
		if (html == null) {
			return null;
		}
		String text = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		return text;
	}

	/** Label of a form field broken into lines of at most this many characters. */
	private static final int LABEL_LINE_LENGTH = 6;

	/** Breaks a long field label into lines so that it wraps inside the label column. */
	public static String plusTextViewWrap(String label) {
		if (label == null || label.length() <= LABEL_LINE_LENGTH) {
			return label;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < label.length(); i += LABEL_LINE_LENGTH) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(label.substring(i, Math.min(label.length(), i + LABEL_LINE_LENGTH)));
		}
		return sb.toString();
	}

	/** An 11-digit mobile number in groups of 3-4-4 ("13812345678" shows "138 1234 5678"); other text unchanged. */
	public static String formatPhoneNumber(String phone) {
		if (phone == null) {
			return null;
		}
		String p = phone.trim();
		if (p.matches("1\\d{10}")) {
			return p.substring(0, 3) + " " + p.substring(3, 7) + " " + p.substring(7);
		}
		return phone;
	}

	// ---------------------------------------------------------------- emotions

	/** The text that stands for emotion number index (1..25) in a message, e.g. 7 gives "[f07]". */
	public static String getCharacter(int index) {
		return "[f" + (index < 10 ? "0" + index : String.valueOf(index)) + "]";
	}

	/**
	 * Turns the emotion tokens of getCharacter into img tags for Html.fromHtml with
	 * createImageGetter: "[f07]" becomes &lt;img src="7"/&gt;.
	 */
	public static String replaceEmotionalChars(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = EMOTION_PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int index = Integer.parseInt(m.group(1));
			if (index >= 1 && index <= EMOTION_COUNT) {
				m.appendReplacement(sb, "<img src=\"" + index + "\"/>");
			} else {
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Resolves the numeric img sources of replaceEmotionalChars to the emotion drawables f01..f25. */
	public static Html.ImageGetter createImageGetter(final Context context) {
		return new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				try {
					int id = Integer.parseInt(source);
					String name = id < 10 ? "f0" + id : "f" + id;
					Field field = R.drawable.class.getDeclaredField(name);
					Drawable drawable = context.getResources().getDrawable(field.getInt(null));
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					return drawable;
				} catch (Exception e) {
					Log.e(TAG, "emotion " + source + " not found");
					return null;
				}
			}
		};
	}

	// ---------------------------------------------------------------- device

	/** The supported language nearest to the device's: zh_CN, zh_TW, ru_RU or en. */
	public static Locale getMobileLanguage() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if ("zh".equals(language)) {
			String country = locale.getCountry();
			if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
				return Locale.TRADITIONAL_CHINESE;
			}
			return Locale.SIMPLIFIED_CHINESE;
		} else if ("ru".equals(language)) {
			return new Locale("ru", "RU");
		}
		return Locale.ENGLISH;
	}

	public static boolean networkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Blocks the calling (background) thread until a network is available. */
	public static void waitTailNetworkAvailable(Context context) {
		while (!networkAvailable(context)) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** True when the previous call was less than a second ago. */
	public static synchronized boolean isFastClick() {
		long now = System.currentTimeMillis();
		if (now - lastClickTime < FAST_CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int dp2px(Context context, float dpValue) {
		return dip2px(context, dpValue);
	}

	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	// ---------------------------------------------------------------- user

	/**
	 * Restores the session of the last login from pref file shangtan_cn (as LoginAsyncTask wrote
	 * it): account and database, company, name, token, role, contact settings, the application
	 * servers and the UI configuration.
	 */
	public static void initUserConfig(Context context) {
		SharedPreferences sp = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		String account = sp.getString("account", null);
		if (!isEmpty(account)) {
			QyesApp.curAccount = account;
			DBOpenHelper.DBNAME = account + "_DaltavexSns.db";
		}
		if (sp.contains("qyescode")) {
			QyesApp.qyescode = sp.getString("qyescode", null);
		}
		if (sp.contains("daltavexCompanyId")) {
			QyesApp.daltavexCompanyId = sp.getString("daltavexCompanyId", null);
		}
		if (sp.contains("employeeName")) {
			QyesApp.employeeName = sp.getString("employeeName", null);
		}
		if (sp.contains("autoMatchContact")) {
			QyesApp.autoMatchContact = sp.getString("autoMatchContact", null);
		}
		if (sp.contains("allowSearchPhone")) {
			QyesApp.allowSearchPhone = sp.getString("allowSearchPhone", null);
		}
		if (sp.contains("token")) {
			QyesApp.token = sp.getString("token", null);
		}
		if (sp.contains("isDoctor")) {
			QyesApp.isDoctor = sp.getString("isDoctor", null);
		}
		String brmurl = sp.getString("brmurl", null);
		if (!isEmpty(brmurl)) {
			DynamicResourceManager.setApplicationServerURL(brmurl);
		}
		String brmfileurl = sp.getString("brmfileurl", null);
		if (!isEmpty(brmfileurl)) {
			DynamicResourceManager.setApplicationFileServerURL(brmfileurl);
		}
		String tabMenuList = sp.getString("tabMenuList", "");
		if (!isEmpty(tabMenuList)) {
			QyesApp.setAppConfig(tabMenuList, context);
		}
	}

	// ---------------------------------------------------------------- files

	private static String getExtension(String path) {
		if (path == null) {
			return "";
		}
		String name = path.substring(path.lastIndexOf(File.separator) + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
	}

	/** MIME type by file extension; the wildcard type when the extension is unknown. */
	public static String getFileMime(String path) {
		String ext = getExtension(path);
		String mime = MIME_TYPES.get(ext);
		if (mime == null) {
			mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return mime == null ? "*/*" : mime;
	}

	/** True when the file type is one that an app can be asked to open. */
	public static boolean canOpenFileType(String path) {
		return !"*/*".equals(getFileMime(path));
	}

	/** True when at least one activity takes the intent. */
	public static boolean isValidableIntent(Intent intent, Context context) {
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/** Icon of an attachment by the extension of its name. */
	public static int getFileTypeImg(String name) {
		String ext = getExtension(name);
		if ("doc".equals(ext) || "docx".equals(ext)) {
			return R.drawable.doc;
		} else if ("jpg".equals(ext) || "jpeg".equals(ext)) {
			return R.drawable.jpg;
		} else if ("png".equals(ext) || "bmp".equals(ext)) {
			return R.drawable.image;
		} else if ("gif".equals(ext)) {
			return R.drawable.gif;
		} else if ("html".equals(ext) || "htm".equals(ext)) {
			return R.drawable.html;
		} else if ("css".equals(ext)) {
			return R.drawable.css;
		} else if ("eps".equals(ext)) {
			return R.drawable.eps;
		} else if ("ai".equals(ext)) {
			return R.drawable.ai;
		} else if ("fla".equals(ext)) {
			return R.drawable.fla;
		} else if ("mov".equals(ext)) {
			return R.drawable.mov;
		} else if ("mp3".equals(ext)) {
			return R.drawable.mp3;
		} else if ("amr".equals(ext) || "wav".equals(ext)) {
			return R.drawable.audio;
		} else if ("apk".equals(ext)) {
			return R.drawable.apk;
		}
		return R.drawable.file;
	}

	/** Opens a local file with the app that handles its type. */
	public static void openFile(String path, Context context) {
		File file = new File(path);
		if (!file.exists()) {
			Toast.makeText(context, context.getResources().getString(R.string.cannot_open_file) + path,
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), getFileMime(path));
		if (!isValidableIntent(intent, context)) {
			Toast.makeText(context, context.getResources().getString(R.string.cannot_open_file) + path,
					Toast.LENGTH_SHORT).show();
			return;
		}
		context.startActivity(intent);
	}

	/** Asks the media scanner to add the file to the gallery. */
	public static void refreshGallery(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(intent);
	}

	// ---------------------------------------------------------------- pictures

	public static Bitmap loadImage(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/** The picture sampled down so that its longest side stays near 800 pixels. */
	public static Bitmap loadImageOptimize(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(Math.max(options.outWidth, options.outHeight), OPTIMIZE_MAX_SIDE);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The largest power of two that keeps side / sample at or above target. */
	private static int sampleSize(int side, int target) {
		int sample = 1;
		while (side / (sample * 2) >= target) {
			sample *= 2;
		}
		return sample;
	}

	/** A thumbnail of a local picture whose shorter side is size pixels. */
	public static Bitmap createThumbnail(String path, int size) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int shorter = Math.min(options.outWidth, options.outHeight);
		if (shorter <= 0) {
			return null;
		}
		options.inSampleSize = sampleSize(shorter, size);
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null) {
			return null;
		}
		int min = Math.min(bm.getWidth(), bm.getHeight());
		if (min <= size) {
			return bm;
		}
		float scale = size / (float) min;
		Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
				Math.max(1, Math.round(bm.getHeight() * scale)), true);
		if (scaled != bm) {
			bm.recycle();
		}
		return scaled;
	}

	public static void saveBitmapToDiskAsJPG(Bitmap bitmap, String path) {
		if (bitmap == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "save bitmap " + path, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the picture src to dest turned upright by its EXIF orientation and, unless the path
	 * carries the "+++yuanTu" (original) marker, scaled down to at most 1280 pixels on its longest
	 * side as JPEG. Src and dest may be the same file. Returns dest without the marker, or null when
	 * the picture cannot be read or written.
	 */
	public static String compressPicAndRotate(String src, String dest) {
		boolean original = src.contains(ORIGINAL_PICTURE_MARK) || dest.contains(ORIGINAL_PICTURE_MARK);
		src = src.replace(ORIGINAL_PICTURE_MARK, "");
		dest = dest.replace(ORIGINAL_PICTURE_MARK, "");
		if (!new File(src).exists()) {
			return null;
		}
		int degree = readPictureDegree(src);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, options);
		int longest = Math.max(options.outWidth, options.outHeight);
		if (original && degree == 0) {
			if (src.equals(dest)) {
				return dest;
			}
			return FileUtil.copyFile(src, dest) ? dest : null;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = original ? 1 : sampleSize(longest, COMPRESS_MAX_SIDE);
		Bitmap bm = BitmapFactory.decodeFile(src, options);
		if (bm == null) {
			return null;
		}
		int max = Math.max(bm.getWidth(), bm.getHeight());
		Matrix matrix = new Matrix();
		if (!original && max > COMPRESS_MAX_SIDE) {
			float scale = COMPRESS_MAX_SIDE / (float) max;
			matrix.postScale(scale, scale);
		}
		if (degree != 0) {
			matrix.postRotate(degree);
		}
		Bitmap out = bm;
		if (!matrix.isIdentity()) {
			out = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			if (out != bm) {
				bm.recycle();
			}
		}
		FileOutputStream fos = null;
		try {
			File destFile = new File(dest);
			if (destFile.getParentFile() != null) {
				destFile.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(destFile);
			out.compress(Bitmap.CompressFormat.JPEG, original ? 100 : 80, fos);
			fos.flush();
			return dest;
		} catch (IOException e) {
			Log.e(TAG, "compress " + src, e);
			return null;
		} finally {
			out.recycle();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/** Drops the picture of the view and frees its bitmap. */
	public static void recycle(ImageView img) {
		if (img == null) {
			return;
		}
		Drawable drawable = img.getDrawable();
		img.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		}
	}

	// ---------------------------------------------------------------- audio

	/** A click on the button plays the audio file, and a click while it plays stops it. */
	public static void bindAudioPlayer(final View audioBtn, final String path, final Context context) {
		audioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (QyesApp.player != null && path.equals(playingPath) && QyesApp.player.isPlaying()) {
					stopPlayAudio();
					return;
				}
				if (!playAudio(path)) {
					Toast.makeText(context, context.getResources().getString(R.string.cannot_open_file) + path,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private static boolean playAudio(String path) {
		stopPlayAudio();
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
		} catch (Exception e) {
			Log.e(TAG, "play " + path, e);
			player.release();
			return false;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (QyesApp.player == mp) {
					QyesApp.player = null;
				}
				mp.release();
			}
		});
		QyesApp.player = player;
		playingPath = path;
		player.start();
		return true;
	}

	/** Plays the audio that is playing again from its start (after the audio route changed). */
	public static void replayAudio() {
		if (QyesApp.player != null && playingPath != null && QyesApp.player.isPlaying()) {
			playAudio(playingPath);
		}
	}

	public static void stopPlayAudio() {
		MediaPlayer player = QyesApp.player;
		QyesApp.player = null;
		if (player != null) {
			try {
				if (player.isPlaying()) {
					player.stop();
				}
			} catch (IllegalStateException e) {
			}
			player.release();
		}
	}

	// ---------------------------------------------------------------- video

	/** Starts the camera to record a video into video/&lt;account&gt;; the result comes back as request 1050. */
	public static void recordVideo(DaltavexActivity activity) {
		File dir = new File(QyesApp.getAppDir() + File.separator + "video" + File.separator + QyesApp.curAccount);
		dir.mkdirs();
		String videoPath = dir.getAbsolutePath() + File.separator
				+ DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".mp4";
		activity.setPublicData("videoPath", videoPath);
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(videoPath)));
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		activity.startActivityForResult(intent, 1050);
	}

	public static void playVideo(String path, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
		if (!isValidableIntent(intent, context)) {
			Toast.makeText(context, context.getResources().getString(R.string.cannot_open_file) + path,
					Toast.LENGTH_SHORT).show();
			return;
		}
		context.startActivity(intent);
	}

	/**
	 * Adds a video item (thumbnail and delete button) to layout. Its tag is map when given (an
	 * uploaded attachment), otherwise the local path (a new one). The thumbnail is also kept as
	 * the .jpg beside the video, which the upload sends with it.
	 */
	public static void createVideoItem(final String path, Map<String, String> map, final ViewGroup layout,
			final Activity activity) {
		final View item = LayoutInflater.from(activity).inflate(R.layout.item_video, null);
		ImageView thumb = (ImageView) item.findViewById(R.id.videoThumb);
		String thumbPath = path.replace(".mp4", ".jpg");
		Bitmap bm = null;
		if (new File(thumbPath).exists()) {
			bm = createThumbnail(thumbPath, 150);
		} else {
			Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			if (frame != null) {
				saveBitmapToDiskAsJPG(frame, thumbPath);
				bm = ThumbnailUtils.extractThumbnail(frame, 150, 150);
			}
		}
		if (bm != null) {
			thumb.setImageBitmap(bm);
		}
		thumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playVideo(path, activity);
			}
		});
		View del = item.findViewById(R.id.del);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.removeView(item);
			}
		});
		if (map != null) {
			item.setTag(map);
		} else {
			item.setTag(path);
		}
		layout.addView(item);
	}

	// ---------------------------------------------------------------- downloads

	private static String accountDir(String kind) {
		return QyesApp.getAppDir() + File.separator + kind + File.separator + QyesApp.curAccount;
	}

	/**
	 * Asks the application server of qyescode for the address of file fileNum, then downloads it
	 * to target. The answer is either JSON whose content is the address, or the address itself.
	 */
	private static void download(String fileNum, String qyescode, final String target,
			final AjaxCallBack<File> callBack) {
		String url = ApplicationServiceInvoker.getFileDownloadURL(fileNum, qyescode);
		new FinalHttp().get(url, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String body) {
				String fileUrl = body == null ? "" : body.trim();
				if (fileUrl.startsWith("{")) {
					try {
						JSONObject json = new JSONObject(fileUrl);
						if (!json.optBoolean("result", false)) {
							callBack.onFailure(null, 0, json.optString("msg"));
							return;
						}
						fileUrl = json.getString("content");
					} catch (Exception e) {
						callBack.onFailure(e, 0, e.getMessage());
						return;
					}
				}
				new FinalHttp().download(fileUrl, target, callBack);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				callBack.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private static void downloadFailed(Context context, String target, String strMsg) {
		new File(target).delete();
		Log.e(TAG, "download " + target + ": " + strMsg);
		Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show();
	}

	/** Downloads a voice attachment to audio/&lt;account&gt;/name and binds it to the play button. */
	public static void downloadAmr(String fileNum, String name, final View audioBtn, final Activity activity,
			String qyescode) {
		final String target = accountDir("audio") + File.separator + name.substring(name.lastIndexOf(File.separator) + 1);
		download(fileNum, qyescode, target, new AjaxCallBack<File>() {
			@Override
			public void onSuccess(File file) {
				bindAudioPlayer(audioBtn, file.getAbsolutePath(), activity);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				downloadFailed(activity, target, strMsg);
			}
		});
	}

	/**
	 * Downloads a video to video/&lt;account&gt;/name with a progress dialog. With a layout the video
	 * item is added to it (map gets localPath); without one the video plays.
	 */
	public static void downloadMp4(String fileNum, String name, final Map<String, String> map,
			final ViewGroup layout, final Activity activity, String qyescode) {
		final String target = accountDir("video") + File.separator + name.substring(name.lastIndexOf(File.separator) + 1);
		final ProgressDialog dialog = createDownloadDialog(activity);
		download(fileNum, qyescode, target, new AjaxCallBack<File>() {
			@Override
			public void onLoading(long count, long current) {
				if (count > 0) {
					dialog.setProgress((int) (current * 100 / count));
				}
			}

			@Override
			public void onSuccess(File file) {
				dismiss(dialog, activity);
				if (layout != null) {
					if (map != null) {
						map.put("localPath", file.getAbsolutePath());
					}
					createVideoItem(file.getAbsolutePath(), map, layout, activity);
				} else {
					playVideo(file.getAbsolutePath(), activity);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dismiss(dialog, activity);
				downloadFailed(activity, target, strMsg);
			}
		});
	}

	/** Downloads an attachment to downloads/&lt;account&gt;/&lt;fileNum&gt;_&lt;name&gt; with a progress dialog and opens it. */
	public static void downloadAttachment(String fileNum, String displayName, final Activity activity,
			String qyescode) {
		final String target = attachmentPath(fileNum, displayName);
		final ProgressDialog dialog = createDownloadDialog(activity);
		download(fileNum, qyescode, target, new AjaxCallBack<File>() {
			@Override
			public void onLoading(long count, long current) {
				if (count > 0) {
					dialog.setProgress((int) (current * 100 / count));
				}
			}

			@Override
			public void onSuccess(File file) {
				dismiss(dialog, activity);
				openFile(file.getAbsolutePath(), activity);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dismiss(dialog, activity);
				downloadFailed(activity, target, strMsg);
			}
		});
	}

	/**
	 * Downloads an attachment to downloads/&lt;account&gt;/&lt;fileNum&gt;_&lt;name&gt;, showing the progress
	 * in progressBar; afterwards the bar hides and a status text beside it reads "downloaded".
	 */
	public static void downloadAttachment(String fileNum, String displayName, final Activity activity,
			final ProgressBar progressBar, String qyescode) {
		final String target = attachmentPath(fileNum, displayName);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(100);
			progressBar.setProgress(0);
		}
		download(fileNum, qyescode, target, new AjaxCallBack<File>() {
			@Override
			public void onLoading(long count, long current) {
				if (progressBar != null && count > 0) {
					progressBar.setProgress((int) (current * 100 / count));
				}
			}

			@Override
			public void onSuccess(File file) {
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
					if (progressBar.getParent() instanceof View) {
						View status = ((View) progressBar.getParent()).findViewById(R.id.status);
						if (status instanceof TextView) {
							((TextView) status).setText(R.string.downloaded);
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (progressBar != null) {
					progressBar.setProgress(0);
				}
				downloadFailed(activity, target, strMsg);
			}
		});
	}

	private static String attachmentPath(String fileNum, String displayName) {
		String name = displayName.substring(displayName.lastIndexOf(File.separator) + 1);
		return accountDir("downloads") + File.separator + fileNum + "_" + name;
	}

	private static ProgressDialog createDownloadDialog(Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.waiting));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	private static void dismiss(ProgressDialog dialog, Activity activity) {
		if (!activity.isFinishing() && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
