package com.daltavex.sns.cs.interf;

import java.util.List;
import java.util.Map;

/**
 * Receives the header buttons and body sections built by DataForBizcardAsyncTask.
 */
public interface DataForBizcardInterface {

	void getHeadData(List<Map<String, String>> headerList);

	void getBodyData(List<Map<String, String>> bodyList);
}
