package com.daltavex.sns.cs.interf;

import org.json.JSONArray;

/**
 * Receives the posts loaded by MyPubAsyncTask.
 */
public interface MyPubInterface {

	void getMyPub(JSONArray contentArray);
}
