/*
 * Stand-in for Afinal's FinalHttp (not served by any registry): only the members this app calls;
 * runs each request with Apache HttpClient on a background thread and hands its AjaxCallBack the
 * results on the main thread: get answers the body as a String, download writes the body to a file
 * and answers that File.
 */
package net.tsz.afinal;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FinalHttp {

	private static final int TIMEOUT = 30 * 1000;
	/** onLoading is called at most once in this many milliseconds, and once at the end. */
	private static final long LOADING_RATE = 1000;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** GETs url and answers the body as a String. */
	public void get(final String url, final AjaxCallBack<? super String> callBack) {
		start(callBack);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpEntity entity = execute(url);
					String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
					succeed(callBack, body);
				} catch (HttpResponseException e) {
					fail(callBack, e, e.getStatusCode());
				} catch (Exception e) {
					fail(callBack, e, 0);
				}
			}
		});
	}

	/** GETs url into the file target (its folder is made when missing) and answers that File. */
	public void download(final String url, final String target, final AjaxCallBack<? super File> callBack) {
		start(callBack);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpEntity entity = execute(url);
					File file = new File(target);
					File dir = file.getParentFile();
					if (dir != null && !dir.exists()) {
						dir.mkdirs();
					}
					final long count = entity == null ? 0 : entity.getContentLength();
					long current = 0;
					if (entity != null) {
						InputStream in = entity.getContent();
						OutputStream out = new FileOutputStream(file);
						try {
							byte[] buffer = new byte[8192];
							long lastReport = System.currentTimeMillis();
							int n;
							while ((n = in.read(buffer)) != -1) {
								out.write(buffer, 0, n);
								current += n;
								long now = System.currentTimeMillis();
								if (now - lastReport >= LOADING_RATE) {
									lastReport = now;
									loading(callBack, count, current);
								}
							}
						} finally {
							out.close();
							in.close();
						}
					} else {
						new FileOutputStream(file).close();
					}
					loading(callBack, count, current);
					succeed(callBack, file);
				} catch (HttpResponseException e) {
					fail(callBack, e, e.getStatusCode());
				} catch (Exception e) {
					fail(callBack, e, 0);
				}
			}
		});
	}

	/** The entity of a 2xx answer to a GET of url; any other status is thrown. */
	private HttpEntity execute(String url) throws IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpClient client = new DefaultHttpClient(params);
		HttpResponse response = client.execute(new HttpGet(url));
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			EntityUtils.consumeQuietly(response.getEntity());
			throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
		}
		return response.getEntity();
	}

	private void start(final AjaxCallBack<?> callBack) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
	}

	private void loading(final AjaxCallBack<?> callBack, final long count, final long current) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(count, current);
			}
		});
	}

	private <T> void succeed(final AjaxCallBack<? super T> callBack, final T result) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(result);
			}
		});
	}

	private void fail(final AjaxCallBack<?> callBack, final Throwable t, final int errorNo) {
		final String msg = t.getMessage() != null ? t.getMessage() : t.toString();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(t, errorNo, msg);
			}
		});
	}
}
