package com.daltavex.sns.cs.interf;

import java.util.List;
import java.util.Map;

/**
 * Receives a list of rows loaded in the background.
 */
public interface GetListInterface {

	void getListData(List<Map<String, String>> list);
}
