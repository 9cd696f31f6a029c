/*
 * Stand-in for Afinal's AjaxCallBack (not served by any registry): only the members this app calls;
 * the callbacks of a FinalHttp request, all run on the main thread: onStart, then onLoading while a
 * download runs, then onSuccess or onFailure.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	/** count: the total size in bytes (-1 when unknown); current: the bytes received so far. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	/** errorNo: the HTTP status code, or 0 when no answer came; strMsg: what went wrong. */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
