/*
 * Loads one page of messages for ShangquanActivity and drives the two loading indicators around
 * the request. doInBackground adds start, count and spId to the stored query, calls
 * WebsiteServiceInvoker.listMessage and keeps the body in resultStr. It returns null on success or
 * an error text. onPostExecute always ends the pull-to-refresh. On error it shows the retry footer
 * and a toast; on success it hides the footer and passes start and the body to the activity's
 * create and CreateBanner.
 */
package com.daltavex.sns.async;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.ShangquanActivity;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;

public class ShangquanAsyncTask extends AsyncTask<Object, Integer, String> {
	private static final String TAG = "ShangquanAsyncTask";
	private ShangquanActivity mActivity;
	/**
	 * Offset of the page being requested; also passed back to create so the activity knows which
	 * page arrived.
	 */
	private int start;
	private int count = 0;
	private String parameters;// 请求listMessage接口的参数
	private PullToRefreshBase pullToRefreshBase;// 顶部刷新的控件
	private RelativeLayout progressLayout;// 底部刷新的控件
	private List columnList = new ArrayList();
	private String resultStr;// 接口返回的参数
	private String spId;

	public ShangquanAsyncTask(ShangquanActivity activity, int start, PullToRefreshBase pullToRefreshBase,
			RelativeLayout mProgressLayout, String parameters, int Count, String spId) {
		this.mActivity = activity;
		this.start = start;
		this.count = Count;
		this.pullToRefreshBase = pullToRefreshBase;
		this.progressLayout = mProgressLayout;
		this.parameters = parameters;
		this.spId = spId;
	}

	@Override
	protected void onPreExecute() {
		/**
		 * 主要是控制底部progressLayout的刷新progress框
		 */
		super.onPreExecute();
		// With a pull-to-refresh view the header already shows progress, so only the footer text
		// is hidden; with only the footer, it shows spinner and text and hides retry; with
		// neither, nothing changes.
		if (pullToRefreshBase != null && progressLayout != null) {
			progressLayout.findViewById(R.id.text).setVisibility(View.GONE);
		} else if (progressLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
			progressLayout.findViewById(R.id.try_again).setVisibility(View.GONE);
			progressLayout.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			progressLayout.findViewById(R.id.text).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String doInBackground(Object... arg0) {
		try {
			// This extends the field itself; for example "a=1" with start 20, count 10 and spId
			// "x" becomes "a=1&start=20&count=10&spId=x". An AsyncTask runs only once, so the
			// suffix is added once.
			parameters += "&start=" + start + "&count=" + count + "&spId=" + spId;
			HttpResponse httpResponse = WebsiteServiceInvoker.listMessage(parameters);			
			if(HttpUtil.isAvaliable(httpResponse)) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				// The text is encoded as UTF-8 and decoded with the platform default charset,
				// which on Android is UTF-8.
				resultStr = new String(result.getBytes("UTF-8"));
				return null;
			}else {
				return mActivity.getResources().getString(R.string.failed);
			}
		} catch (ClientProtocolException e) {
			// In debug builds the exception message is returned; otherwise control falls through
			// to the generic failure text below.
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
				return e.getMessage();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
				return e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return mActivity.getResources().getString(R.string.failed);
		} catch (Exception e) {
			return mActivity.getResources().getString(R.string.failed);
		}
		// Reached only when a ClientProtocolException or ParseException is caught outside debug
		// builds.
		return mActivity.getResources().getString(R.string.failed);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Called on both outcomes so the pull-to-refresh header always stops.
		if (pullToRefreshBase != null) {
			pullToRefreshBase.dataLoaded();
		}
		if (result != null) {
			if (progressLayout != null) {
				// Failure switches the footer to its retry state.
				progressLayout.findViewById(R.id.try_again).setVisibility(View.VISIBLE);
				progressLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
				progressLayout.findViewById(R.id.text).setVisibility(View.GONE);
			}
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
		} else {
			if (progressLayout != null) {
				progressLayout.setVisibility(View.GONE);
			}
			// Both calls receive the same raw body; resultStr is set only on the success path.
			mActivity.create(start, resultStr);
			mActivity.CreateBanner(resultStr);
		}
	}
}
