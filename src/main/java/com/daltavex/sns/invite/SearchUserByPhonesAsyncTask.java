/*
 * request picks the endpoint from tQyescode, onAnswer parses the answer into three lists held as
 * fields, and onResult hands those lists to whichever known screen started the task. The lists
 * start empty, so a failed or empty answer still reaches the screen with nothing in them. The
 * second base-constructor argument is true only when started from BizcardAddActivity.
 */
package com.daltavex.sns.invite;

import android.app.Activity;

import com.daltavex.sns.activity.BizcardAddActivity;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.async.ResultAsyncTask;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up phone numbers (comma separated) for friend requests (user/searchUserByPhones4Request),
 * or, given an organisation, for inviting into it (user/searchUserByPhones4InviteJoin, where
 * "friends" are its members). The answer, content {friends[], notFriends[] of {loginId, qyescode,
 * name, phone}, notUsers[] of {phone, name}}, is split into the three lists that the searching
 * screen's setSearchResult (BizcardShowActivity.setMyFriendResult) takes.
 */
public class SearchUserByPhonesAsyncTask extends ResultAsyncTask {

	private String phones;
	private String names;
	private String fromContact;
	private String tQyescode;
	private ArrayList<FriendUser> friends = new ArrayList<FriendUser>();
	private ArrayList<NotFriendUser> notFriends = new ArrayList<NotFriendUser>();
	private ArrayList<NotUser> notUsers = new ArrayList<NotUser>();

	public SearchUserByPhonesAsyncTask(Activity activity, String phones, String names, String fromContact) {
		super(activity, activity instanceof BizcardAddActivity);
		this.phones = phones;
		this.names = names;
		this.fromContact = fromContact;
	}

	public SearchUserByPhonesAsyncTask(Activity activity, String phones, String names, String fromContact, String tQyescode) {
		this(activity, phones, names, fromContact);
		this.tQyescode = tQyescode;
	}

	@Override
	protected HttpResponse request() throws Exception {
		// Only null selects the friend-request endpoint; any other value, an empty string
		// included, selects the invite one.
		if (tQyescode != null) {
			return WebsiteServiceInvoker.searchUserByPhones4InviteJoin(phones, names, fromContact, tQyescode);
		}
		return WebsiteServiceInvoker.searchUserByPhones4Request(phones, names, fromContact);
	}

	@Override
	protected void onAnswer() throws Exception {
		JSONObject content = jsonObj.optJSONObject("content");
		// An unsuccessful answer or one without content leaves all lists empty; onResult still
		// calls the screen.
		if (!isSuccess || content == null) {
			return;
		}
		JSONArray array = content.optJSONArray("friends");
		// A missing array counts as empty through the null check in the loop condition; missing
		// fields become "" through optString, while an element that is not an object makes
		// getJSONObject throw out of onAnswer.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			FriendUser user = new FriendUser();
			user.setLoginId(obj.optString("loginId"));
			user.setQyescode(obj.optString("qyescode"));
			user.setName(obj.optString("name"));
			user.setPhone(obj.optString("phone"));
			friends.add(user);
		}
		array = content.optJSONArray("notFriends");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			NotFriendUser user = new NotFriendUser();
			user.setLoginId(obj.optString("loginId"));
			user.setQyescode(obj.optString("qyescode"));
			user.setName(obj.optString("name"));
			user.setPhone(obj.optString("phone"));
			notFriends.add(user);
		}
		// Unregistered numbers carry only phone and name.
		array = content.optJSONArray("notUsers");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			NotUser user = new NotUser();
			user.setPhone(obj.optString("phone"));
			user.setName(obj.optString("name"));
			notUsers.add(user);
		}
	}

	@Override
	protected void onResult() {
		// Dispatch is by the activity's class; an activity of any other class gets no callback and
		// the lists are dropped.
		if (mActivity instanceof BizcardAddActivity) {
			((BizcardAddActivity) mActivity).setSearchResult(friends, notFriends, notUsers);
		} else if (mActivity instanceof BizcardShowActivity) {
			((BizcardShowActivity) mActivity).setMyFriendResult(friends, notFriends, notUsers);
		} else if (mActivity instanceof InputPhoneSearchActivity) {
			((InputPhoneSearchActivity) mActivity).setSearchResult(friends, notFriends, notUsers);
		} else if (mActivity instanceof InviteFromAddressActivity) {
			((InviteFromAddressActivity) mActivity).setSearchResult(friends, notFriends, notUsers);
		}
	}
}
