package com.daltavex.sns.activity.tuwen;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JavaScript bridge between a WebView page and the app (WebViewJavascriptBridge style).
 * <p>
 * The client installs itself on the WebView. When a page has loaded it injects the script that
 * makes window.WebViewJavascriptBridge (init, send, registerHandler, callHandler) and fires the
 * "WebViewJavascriptBridgeReady" event. The page queues its messages and loads
 * "wvjbscheme://__WVJB_QUEUE_MESSAGE__"; the client then fetches the queue with
 * WebViewJavascriptBridge._fetchQueue() and hands each message to the handler registered under its
 * name. Messages to the page go through WebViewJavascriptBridge._handleMessageFromJava(json).
 * A message is a JSON object {handlerName, data, callbackId} or an answer {responseId, responseData}.
 * Messages sent before the first page has loaded wait until the script is in.
 */
public class WVJBWebViewClient extends WebViewClient {

	private static final String TAG = "WVJBWebViewClient";
	private static final String SCHEME = "wvjbscheme";
	private static final String QUEUE_HAS_MESSAGE = "__WVJB_QUEUE_MESSAGE__";

	private static final String BRIDGE_JS = "(function(){"
			+ "if(window.WebViewJavascriptBridge){return;}"
			+ "var sendQueue=[];var handlers={};var callbacks={};var uid=1;"
			+ "var iframe=document.createElement('iframe');iframe.style.display='none';"
			+ "document.documentElement.appendChild(iframe);"
			+ "function doSend(msg,cb){if(cb){var id='js_cb_'+(uid++);callbacks[id]=cb;msg.callbackId=id;}"
			+ "sendQueue.push(msg);iframe.src='" + SCHEME + "://" + QUEUE_HAS_MESSAGE + "';}"
			+ "function fetchQueue(){var s=JSON.stringify(sendQueue);sendQueue=[];return s;}"
			+ "function handleMessageFromJava(json){var msg=JSON.parse(json);"
			+ "if(msg.responseId){var cb=callbacks[msg.responseId];"
			+ "if(cb){delete callbacks[msg.responseId];cb(msg.responseData);}return;}"
			+ "var respond;if(msg.callbackId){var cid=msg.callbackId;"
			+ "respond=function(d){doSend({responseId:cid,responseData:d});};}"
			+ "var h=msg.handlerName?handlers[msg.handlerName]:bridge._messageHandler;"
			+ "if(h){h(msg.data,respond);}}"
			+ "var bridge=window.WebViewJavascriptBridge={"
			+ "init:function(h){bridge._messageHandler=h;},"
			+ "send:function(data,cb){doSend({data:data},cb);},"
			+ "registerHandler:function(name,h){handlers[name]=h;},"
			+ "callHandler:function(name,data,cb){doSend({handlerName:name,data:data},cb);},"
			+ "_fetchQueue:fetchQueue,_handleMessageFromJava:handleMessageFromJava};"
			+ "var ev=document.createEvent('Events');ev.initEvent('WebViewJavascriptBridgeReady');"
			+ "ev.bridge=bridge;document.dispatchEvent(ev);"
			+ "})();";

	/** Handles a message the page sends to a registered name. */
	public interface WVJBHandler {
		public void request(Object data, WVJBResponseCallback callback);
	}

	/** Receives the answer to a message; data is a String, JSONObject, JSONArray, number, boolean or null. */
	public interface WVJBResponseCallback {
		public void callback(Object data);
	}

	protected final WebView webView;
	private final Map<String, WVJBHandler> handlers = new HashMap<String, WVJBHandler>();
	private final Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<String, WVJBResponseCallback>();
	private List<JSONObject> startupMessageQueue = new ArrayList<JSONObject>();
	private long uniqueId = 0;

	@SuppressLint("SetJavaScriptEnabled")
	public WVJBWebViewClient(WebView webView) {
		this.webView = webView;
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebViewClient(this);
	}

	public void registerHandler(String handlerName, WVJBHandler handler) {
		handlers.put(handlerName, handler);
	}

	/** Calls the page's handler handlerName with data; callback (may be null) gets its answer. */
	public void callHandler(String handlerName, Object data, WVJBResponseCallback callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("handlerName", handlerName);
			if (data != null) {
				message.put("data", data);
			}
			if (callback != null) {
				String callbackId = "java_cb_" + (++uniqueId);
				responseCallbacks.put(callbackId, callback);
				message.put("callbackId", callbackId);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return;
		}
		queueMessage(message);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url != null && url.startsWith(SCHEME + "://")) {
			if (url.indexOf(QUEUE_HAS_MESSAGE) > 0) {
				flushMessageQueue();
			}
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		webView.evaluateJavascript(BRIDGE_JS, null);
		if (startupMessageQueue != null) {
			List<JSONObject> queue = startupMessageQueue;
			startupMessageQueue = null;
			for (JSONObject message : queue) {
				dispatchMessage(message);
			}
		}
	}

	private void queueMessage(JSONObject message) {
		if (startupMessageQueue != null) {
			startupMessageQueue.add(message);
		} else {
			dispatchMessage(message);
		}
	}

	private void dispatchMessage(JSONObject message) {
		String script = "WebViewJavascriptBridge._handleMessageFromJava(" + JSONObject.quote(message.toString()) + ");";
		webView.evaluateJavascript(script, null);
	}

	/** Fetches the messages the page has queued and handles them. */
	private void flushMessageQueue() {
		webView.evaluateJavascript("WebViewJavascriptBridge._fetchQueue();", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				try {
					// The script's result comes back JSON-encoded: a string holding the JSON array.
					Object queue = value == null ? null : new JSONTokener(value).nextValue();
					if (!(queue instanceof String) || ((String) queue).length() == 0) {
						return;
					}
					JSONArray messages = new JSONArray((String) queue);
					for (int i = 0; i < messages.length(); i++) {
						handleMessageFromPage(messages.getJSONObject(i));
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		});
	}

	private void handleMessageFromPage(JSONObject message) throws JSONException {
		String responseId = message.optString("responseId", null);
		if (responseId != null) {
			WVJBResponseCallback callback = responseCallbacks.remove(responseId);
			if (callback != null) {
				callback.callback(valueOf(message, "responseData"));
			}
			return;
		}
		final String callbackId = message.optString("callbackId", null);
		WVJBResponseCallback responseCallback;
		if (callbackId == null) {
			// The page wants no answer: the handler's answer goes nowhere.
			responseCallback = new WVJBResponseCallback() {
				@Override
				public void callback(Object data) {
				}
			};
		} else {
			responseCallback = new WVJBResponseCallback() {
				@Override
				public void callback(Object data) {
					JSONObject response = new JSONObject();
					try {
						response.put("responseId", callbackId);
						if (data != null) {
							response.put("responseData", data);
						}
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
						return;
					}
					queueMessage(response);
				}
			};
		}
		String handlerName = message.optString("handlerName", null);
		WVJBHandler handler = handlerName == null ? null : handlers.get(handlerName);
		if (handler == null) {
			Log.w(TAG, "No handler for message from page: " + message);
			return;
		}
		handler.request(valueOf(message, "data"), responseCallback);
	}

	private static Object valueOf(JSONObject message, String key) {
		Object value = message.opt(key);
		return value == JSONObject.NULL ? null : value;
	}
}
