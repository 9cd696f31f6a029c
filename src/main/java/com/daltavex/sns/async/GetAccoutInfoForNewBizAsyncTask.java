package com.daltavex.sns.async;

import android.app.Activity;

import com.daltavex.sns.cs.interf.GetAccoutInfoInterface;

import java.util.Map;

/**
 * Loads and stores a card as GetAccoutInfoAsyncTask does, for the newer card layout: the card goes
 * to the given callback instead of the screen.
 */
public class GetAccoutInfoForNewBizAsyncTask extends GetAccoutInfoAsyncTask {

	private GetAccoutInfoInterface getAccoutInfoInterface;

	public GetAccoutInfoForNewBizAsyncTask(Activity activity, boolean showDialog, boolean setHeadImg,
			String bizcardType, boolean fromOrgnization, GetAccoutInfoInterface getAccoutInfoInterface) {
		super(activity, showDialog, setHeadImg, bizcardType, fromOrgnization);
		this.getAccoutInfoInterface = getAccoutInfoInterface;
	}

	@Override
	protected void deliver(Map<String, String> map) {
		getAccoutInfoInterface.getAccoutInfo(map);
	}
}
