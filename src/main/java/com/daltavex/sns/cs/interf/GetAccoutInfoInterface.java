package com.daltavex.sns.cs.interf;

import java.util.Map;

/**
 * Receives the card fields loaded by GetAccoutInfoForNewBizAsyncTask.
 */
public interface GetAccoutInfoInterface {

	void getAccoutInfo(Map<String, String> map);
}
