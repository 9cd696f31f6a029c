package com.daltavex.sns.async;

import android.app.Activity;

import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.invite.SearchResultActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Sends friend requests to one or more users (user/addFriendRequest with isAccept=n, comma
 * separated login ids). imr "y" asks the server to answer per login id; the answers, login id to
 * {result, msg}, go to setInviteJoinFriendResult of the calling screen.
 */
public class FavoriteCardAsyncTask extends ResultAsyncTask {

	private String loginIds;
	private String imr;
	private Map<String, JSONObject> results;

	public FavoriteCardAsyncTask(Activity activity, String loginIds, String imr) {
		super(activity, true);
		this.loginIds = loginIds;
		this.imr = imr;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.addFriendRequest(loginIds, "n", imr);
	}

	@Override
	protected void onAnswer() throws Exception {
		results = resultsByKey(loginIds);
	}

	@Override
	protected void onResult() {
		if (mActivity instanceof BizcardShowActivity) {
			((BizcardShowActivity) mActivity).setInviteJoinFriendResult(results);
		} else if (mActivity instanceof SearchResultActivity) {
			((SearchResultActivity) mActivity).setInviteJoinFriendResult(results);
		}
	}
}
