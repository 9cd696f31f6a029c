package com.daltavex.sns.exception;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.daltavex.sns.QyesApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

/**
 * 异常处理：records exceptions in the app folder (log/&lt;type&gt;_&lt;yyyyMMdd&gt;.log, one file a day for
 * "Client" and "Server" errors) and, once init has run, records every uncaught exception before
 * the process ends.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "ExceptionHandler";
	/** Result of handle for an error that is not worth a message to the user. */
	private static final String SYSTEM_ERROR = "SystemError";

	private static ExceptionHandler instance;

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private ExceptionHandler() {
	}

	public static synchronized ExceptionHandler getInstance() {
		if (instance == null) {
			instance = new ExceptionHandler();
		}
		return instance;
	}

	/** Becomes the handler of uncaught exceptions; the one before it still runs afterwards. */
	public void init(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			defaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String info = "device=" + Build.MODEL + ", android=" + Build.VERSION.RELEASE + ", package="
				+ (context != null ? context.getPackageName() : "") + "\n" + Log.getStackTraceString(ex);
		saveExceptionInfo2File(ex.toString(), "Client", info, "thread " + thread.getName());
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			Process.killProcess(Process.myPid());
			System.exit(1);
		}
	}

	/**
	 * Appends one record to log/&lt;type&gt;_&lt;yyyyMMdd&gt;.log in the app folder.
	 *
	 * @param msg    the exception message
	 * @param type   "Client" or "Server"
	 * @param info   what was being handled (e.g. the server answer)
	 * @param method the call it happened in; may be null
	 */
	public static synchronized void saveExceptionInfo2File(String msg, String type, String info, String method) {
		Date now = new Date();
		File dir = new File(QyesApp.getAppDir(), "log");
		if (!dir.exists() && !dir.mkdirs()) {
			Log.e(TAG, "cannot create " + dir);
			return;
		}
		File file = new File(dir, type + "_" + new SimpleDateFormat("yyyyMMdd").format(now) + ".log");
		StringBuilder sb = new StringBuilder();
		sb.append("time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)).append('\n');
		sb.append("account=").append(QyesApp.curAccount).append('\n');
		if (method != null && method.length() > 0) {
			sb.append("method=").append(method).append('\n');
		}
		sb.append("message=").append(msg).append('\n');
		if (info != null && info.length() > 0) {
			sb.append("info=").append(info).append('\n');
		}
		sb.append('\n');
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			writer.write(sb.toString());
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + file, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Logs an exception of a request (and in debug records it with the data being handled) and
	 * returns the text for the user: a bad answer or a failed request gives a message, any other
	 * error "SystemError", which callers do not show.
	 */
	public static String handle(Context context, String tag, Exception e, String data) {
		Log.e(tag, String.valueOf(e.getMessage()), e);
		if (QyesApp.debug) {
			saveExceptionInfo2File(String.valueOf(e.getMessage()), e instanceof JSONException || e instanceof IOException ? "Server" : "Client",
					data, tag);
		}
		if (e instanceof JSONException) {
			return "服务端返回数据异常：" + e.getMessage();
		} else if (e instanceof IOException) {
			return "请求异常：" + e.getMessage();
		}
		return SYSTEM_ERROR;
	}
}
