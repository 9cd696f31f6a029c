/*
 * Sends form, multipart and GET requests over HTTP and HTTPS through Apache HttpClient and returns
 * the response, or null when the request failed or the status was not 200. Each public send method
 * first builds a new client with createHttpClient, using timeouts given in seconds. It then passes
 * the client and request to getResponse, which runs the request, shows a toast for some network
 * errors and filters on the status. A 518 status is the one non-200 response that is returned, and
 * it also posts a message to the application's global Handler. The short overloads of
 * postDataOfPost and postDataOfGet append the _vt and loc query parameters, reading loc from
 * QyesApp at call time.
 */
package com.daltavex.sns.util;

import android.os.Message;
import android.util.Log;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	private static final String ENCODING_GZIP = "gzip";
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	/**
	 * The FILE_ timeouts are longer values that callers can pass to the overloads taking
	 * requestTimeout and soTimeout.
	 */
	public static final int FILE_REQUEST_TIMEOUT = 30;// 任务http连接超时，单位为：秒
	public static final int FILE_SO_TIMEOUT = 300;// 任务http读取超时，单位为：秒
	public static final int REQUEST_TIMEOUT = 30;// 任务http连接超时，单位为：秒
	private static int maxConnections = 10;// 允许同时打开的Http连接数
	private static int socketTimeout = 20;// 服务器超时时间，单位为： 秒
	private static int maxRetries = 5;// 请求失败时重试次数
	private static int httpThreadCount = 3;// 同时访问线程数
	private static final int SO_TIMEOUT = 20;// Socket的超时时长，如果为0表示没有超时限制，稍后将被转换为毫秒为单位的整数
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
	
	public static  HttpClient createHttpClient(int requestTimeout,int soTimeout ){
		DefaultHttpClient client;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
			HttpProtocolParams.setUseExpectContinue(params, true);
	
			// Timeouts arrive in seconds and are converted to milliseconds, so 30 becomes 30000;
			// zero or a negative value leaves the library default in place.
			if(requestTimeout >0){
				HttpConnectionParams.setConnectionTimeout(params, requestTimeout * 1000 );
			}
			if(soTimeout>0){
				HttpConnectionParams.setSoTimeout(params, soTimeout * 1000);
			}
			
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			
			registry.register(new Scheme("https", sf, 443));
	
			// Each call builds a new client and connection manager, so connections are not shared
			// across requests. None is kept alive: its socket closes once the response is read.
			ClientConnectionManager connManager = new ThreadSafeClientConnManager(params, registry);
			client = new DefaultHttpClient(connManager, params);
			client.setReuseStrategy(new NoConnectionReuseStrategy());
		} catch (Exception e) {
			// If building the configured client throws, a default client is returned without the
			// timeouts, scheme registry or no-reuse strategy set above.
			client = new DefaultHttpClient();
		}
		return client; 
	}

	public static HttpResponse postDataOfPost(String url, Map<String, Object> datas) throws Exception {
		return postDataOfPost(url+"&_vt=dlk_xb&loc="+QyesApp.loc, datas, REQUEST_TIMEOUT, SO_TIMEOUT);
	}
	
	public static HttpResponse postDataOfPost(String url, Map<String, Object> datas,int requestTimeout,int soTimeout) throws Exception {
		HttpClient httpClient = createHttpClient(requestTimeout,soTimeout);
		HttpPost httpPost = new HttpPost(url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		Set<Entry<String, Object>> temps = datas.entrySet();
		
		// Entries with a null key are dropped and null values are sent as empty strings; each
		// value is turned into text with toString and form-encoded in UTF-8.
		for (Entry<String, Object> temp : temps) {
			String key = temp.getKey();
			Object value = temp.getValue();
			if(value==null){
				value = "";
			}
			if(key != null){
				params.add(new BasicNameValuePair(key, value.toString()));
			}
		}
		
		httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

		return getResponse(httpClient, httpPost);

	}

	public static HttpResponse postDataOfPostWithRetry(String url, Map<String, Object> datas) throws Exception {
		return postDataOfPostWithRetry(url, datas, REQUEST_TIMEOUT, SO_TIMEOUT);
	}

public static HttpResponse postDataOfPostWithRetry(String url, Map<String, Object> datas,int requestTimeout,int soTimeout) throws Exception {
		// The cast holds because createHttpClient builds a DefaultHttpClient on both of its paths,
		// and that type is needed for setHttpRequestRetryHandler.
		DefaultHttpClient httpClient = (DefaultHttpClient) createHttpClient(requestTimeout,soTimeout);
		
		httpClient.setHttpRequestRetryHandler( new HttpRequestRetryHandler() {
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				boolean b = false;
				// Do not retry if over max retry count
				if (executionCount < 3) {
					if (exception instanceof NoHttpResponseException) {
						// Retry if the server dropped connection on us
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
						}
						b = true;
					} else if (exception instanceof ClientProtocolException) {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
						}
						b = true;
					} else {
						// For IOExceptions other than the two above, a retry happens only when the
						// request in the context does not enclose an entity.
						HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
						boolean idempotent = (request instanceof HttpEntityEnclosingRequest);
						// Retry if the request is considered idempotent
						if (!idempotent) {
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e) {
							}
							b = true;
						}
					}
				}
				return b;
			}
		});
		
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Set<Entry<String, Object>> temps = datas.entrySet();
		for (Entry<String, Object> temp : temps) {
			// Unlike postDataOfPost, null keys are not filtered here; null values still become
			// empty strings.
			if (temp.getValue() != null) {
				params.add(new BasicNameValuePair(temp.getKey(), temp.getValue().toString()));
			} else {
				params.add(new BasicNameValuePair(temp.getKey(), ""));
			}
		}
		httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

		// Writes every form field and value to the log at error level before sending.
		Log.e(">>>>>>>", params.toString());
		
		return getResponse(httpClient, httpPost);

	}

	public static HttpResponse postMultipartEntityOfPost(String url, Map<String, Object> params, MultipartEntity multipartEntity) throws Exception {
		return postMultipartEntityOfPost(url, params, multipartEntity, REQUEST_TIMEOUT, SO_TIMEOUT);
	}

	public static HttpResponse postMultipartEntityOfPost(String url, Map<String, Object> params, MultipartEntity multipartEntity, int requestTimeout,
			int soTimeout) throws Exception {
		// String fields are added to the caller's entity itself, so passing the same
		// MultipartEntity twice would carry them twice; a null map adds nothing and null values
		// become empty UTF-8 text parts.
		if (params != null) {
			String charsetName = HTTP.UTF_8;
			for (Iterator<Entry<String, Object>> it = params.entrySet().iterator(); it.hasNext();) {
				Entry<String, Object> entry = it.next();
				Object val = entry.getValue();
				if (val == null) {
					val = "";
				}
				StringBody body = new StringBody(val.toString(), Charset.forName(charsetName));
				multipartEntity.addPart(entry.getKey(), body);
			}
		}

		HttpClient httpClient = createHttpClient(requestTimeout,soTimeout);
		HttpPost httpPost = new HttpPost(url);

		httpPost.setEntity(multipartEntity);
		
		return getResponse(httpClient, httpPost);

	}

	/**
	 * Turns a GET url into a form POST to the part before "?": "a?x=1&_vt=q&y" posts {x=1} to "a",
	 * because "y" has no "=" and _vt is dropped. The two-argument postDataOfPost then appends its
	 * own _vt and loc. A pair such as "t=a=b" splits into three pieces and is skipped, and so is
	 * "k=", since split drops the trailing empty string. A url without "?" is sent as a plain GET.
	 */
	private static HttpResponse adjustMaxGetUrl(String url) throws Exception {
		HttpResponse response = null;
		String[] urlParts = url.split("\\?");
		if (urlParts.length < 2) {
			response = HttpUtil.postDataOfGet(url, REQUEST_TIMEOUT, SO_TIMEOUT);
		} else {
			String params = urlParts[1];
			String[] paramNameValue = params.split("\\&");
			Map<String, Object> datas = new HashMap<String, Object>();
			for (int i = 0; i < paramNameValue.length; i++) {
				String[] values = paramNameValue[i].split("\\=");
				if (values.length == 2) {
					if(!"_vt".equals(values[0])){
						datas.put(values[0], values[1]);
					}
				}
			}
			response = HttpUtil.postDataOfPost(urlParts[0], datas);
		}
		return response;
	}
	
	public static HttpResponse postDataOfGet(String url) throws Exception {
		// Same suffix rule as the short postDataOfPost: "&_vt=dlk_xb&loc=" plus QyesApp.loc is
		// added before the GET, and the full url is logged.
		url = url+"&_vt=dlk_xb&loc="+QyesApp.loc;
		Log.e(">>>>Post Data url:",url);
		return HttpUtil.postDataOfGet(url, REQUEST_TIMEOUT, SO_TIMEOUT);
	}
	public static HttpResponse postDataOfGetNew(String url) throws Exception {
		// Sends the url unchanged, without the _vt and loc suffix.
		Log.e(">>>>Post Data url>>postDataOfGetNew:",url);
		return HttpUtil.postDataOfGet(url, REQUEST_TIMEOUT, SO_TIMEOUT);
	}
	
	public static HttpResponse postDataOfGet(String url,int requestTimeout,int soTimeout) throws Exception {
		
		HttpClient httpClient = createHttpClient(requestTimeout,soTimeout);
		
		HttpGet httpGet = new HttpGet(url);
		return getResponse(httpClient, httpGet);
	}

	/**
	 * Never throws: every failure is caught and turned into a null return, so callers must check
	 * the result, for example with isAvaliable.
	 */
	public static HttpResponse getResponse(HttpClient client, HttpRequestBase request) {
		HttpResponse response = null;
		String error = null;
		try {
			response = client.execute(request);
		} catch (SocketTimeoutException e) {
			Log.e("HttpUtil", e.getMessage());
			if("dev".equals(QyesApp.devMode)){
				error="请求响应超时："+ request.getURI();
			}else{
				error = I18NUtil.getMessage(R.string.request_sotimeout);
			}
		} catch (ConnectException e) {
			Log.e("HttpUtil", e.getMessage());
			if("dev".equals(QyesApp.devMode)){
				error="请求连接超时："+ request.getURI();
			}
		} catch (UnknownHostException e) {
			Log.e("HttpUtil", e.getMessage());
			if("dev".equals(QyesApp.devMode)){
				error="请求连接失败："+ request.getURI();
			}
		}  catch (Exception e) {
			Log.e("HttpUtil", Log.getStackTraceString(e));
		}
		if(error!=null){
			QYESApplication.showSimpleToast(error);
		}
		
		if (response != null) {
			int code = response.getStatusLine().getStatusCode();
			if (code != 200) {
				// A 518 response is not nulled; it is returned to the caller after a Message with
				// arg1 -100 is sent to the global Handler.
				if(code==518){//返回码为518时，通过全局Handler发送在其他设备登录的提示
					Message msg = new Message();
					msg.arg1 = -100;
					msg.obj = QYESApplication.getInstance().getResources().getString(R.string.account_login_on_another_device);
					//Json中返回提示信息时，以提示信息为准
					try{
						// When the body can be read, it replaces the default text as the message;
						// this reads the entity here, so the caller gets the 518 response with its
						// body already taken.
						msg.obj = EntityUtils.toString(response.getEntity());
					}catch(Exception exception){
						//以默认提示为准
					}
					
					QYESApplication.getGlobalHandler().sendMessage(msg);
				}else{
					// Other non-200 statuses have their body drained before null is returned,
					// which releases the connection; errors while draining are ignored.
					try{
						response.getEntity().consumeContent();
					}catch(Exception exception){
					}
					response = null;
				}
				
			}
		}
		return response;
	}

	public static boolean isAvaliable(HttpResponse response) {
		// Treats null and every status other than 200 as unavailable, including the 518 that
		// getResponse returns.
		return response != null && response.getStatusLine().getStatusCode() == 200;
	}
	
	public static String encodeParam(String param){
		try{
			// Encodes twice with the single-argument URLEncoder.encode, so "a b" becomes "a+b" and
			// then "a%2Bb"; if encoding throws, the input is returned unchanged.
			param = URLEncoder.encode(URLEncoder.encode(param));
		}catch(Exception exception){
		}
		return param;
	}
}
