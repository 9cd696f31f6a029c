/*
 * Requests the article by its message identity. On success it overwrites the screen's articleStr
 * with the content object as JSON text.
 */
package com.daltavex.sns.async;

import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.apache.http.HttpResponse;

/**
 * Reloads the article being shared (square/getArticleInfo) so that NewsList4TuwenActivity sends
 * its current details (content) as articleStr.
 */
public class GetArticleInfoAsyncTask extends ResultAsyncTask {

	private String msgIdentity;

	public GetArticleInfoAsyncTask(NewsList4TuwenActivity activity, String msgIdentity) {
		super(activity, false);
		this.msgIdentity = msgIdentity;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.getArticleInfo(msgIdentity);
	}

	@Override
	protected void onResult() {
		// If the call fails or the content object is missing, articleStr keeps its earlier value.
		if (isSuccess && jsonObj.optJSONObject("content") != null) {
			((NewsList4TuwenActivity) mActivity).articleStr = jsonObj.optJSONObject("content").toString();
		}
	}
}
