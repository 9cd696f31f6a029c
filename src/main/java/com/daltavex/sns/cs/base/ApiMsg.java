package com.daltavex.sns.cs.base;

/**
 * The answer of an application server call: {"result": true|false, "msg": code, "content": ...}.
 */
public class ApiMsg {

	private final boolean result;
	private final String errMsg;
	private final String orContent;

	/**
	 * @param result    whether the server reported success
	 * @param errMsg    the text to show for a failure
	 * @param orContent the content field as the server sent it (JSON text), or null
	 */
	public ApiMsg(boolean result, String errMsg, String orContent) {
		this.result = result;
		this.errMsg = errMsg;
		this.orContent = orContent;
	}

	public boolean isResult() {
		return result;
	}

	public String getErrMsg() {
		return errMsg;
	}

	/** The original content text, e.g. a JSON array or object; null when the answer had none. */
	public String getOrContent() {
		return orContent;
	}
}
