package com.daltavex.sns.cs.interf;

/**
 * Receives a string loaded in the background, or null when nothing was loaded.
 */
public interface GetStringInterface {

	void getStringData(String stringData);
}
