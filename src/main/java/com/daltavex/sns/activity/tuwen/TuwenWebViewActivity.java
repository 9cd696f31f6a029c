/*
 * Shows an article or web page in a WebView and lets the user share it to WeChat, Weibo, email,
 * text message, the clipboard, a browser or the app's own circles. onCreate reads the launch
 * intent, strips the mtn= and loginId= parameters from the url extra, builds the share popup with
 * initPopWindow, and then picks one display mode; most modes load through loadOrSkip. Page
 * JavaScript can call the bridge handler shareUrl on HuangWebClient, which rebuilds the popup from
 * the page's own link, title, description and image and then opens it. The share paths meet in
 * getThumbbmp, which hands a scaled cover bitmap to a listener. saveMessage4Shangquan posts an
 * article message to the server and stores a local copy of it.
 */
package com.daltavex.sns.activity.tuwen;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.activity.CreateShangquanActivity;
import com.daltavex.sns.activity.NewsCmtUtil;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.qrcode.MipcaActivityCapture;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.wx.WXConstants;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWeiboHandler.Response so the Weibo SDK can report share results through onResponse;
 * those results are fed in from onCreate and onNewIntent.
 */
@SuppressLint("DefaultLocale")
public class TuwenWebViewActivity extends DaltavexActivity implements IWeiboHandler.Response{
	private static final String TAG = "TuwenWebViewActivity";
	/**
	 * Intent extra keys read by onCreate. HTML_TEXT carries markup that is loaded directly when
	 * SHOW_TYPE is TEXT.
	 */
	public static final String HTML_TEXT = "html_text";
	public static final String SHOW_SHARE_POPUPWINDOW = "show_share_popupwindow";
	public static final String COVER_URL = "coverUrl";
	public static final String SHOW_TYPE = "show_type";
	public static final String TUWEN_FOR_THING = "tuwen_for_thing";
	public static final String FROM = "fromActivity";
	
	public static final String TITLE = "title";
	public static final String SUMMARY = "summary";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";

	/**
	 * Extra keys for the article header views and for building the article url from CODE and
	 * QYESCODE. AUTHOR maps to the userName extra.
	 */
	public static final String AUTHOR = "userName";
	public static final String CODE = "code";
	public static final String QYESCODE = "qyescode";
	public static final String ARTICLE = "article";
	public static final String CREATE_TIME = "createTime";
	/**
	 * Values of the SHOW_TYPE extra; a missing extra counts as URL.
	 */
	public static final int TEXT = 0;
	public static final int URL = 1;
	/**
	 * Thumbnail size in pixels for WeChat shares. It comes from the WIDTH and HEIGHT extras, with
	 * 80dp converted to pixels as the default.
	 */
	private int width;
	private int height;
	public String spId;
	public String company;
	public String column;
	/**
	 * Class name string of the launching activity. It is compared with MipcaActivityCapture and
	 * OrganizationActivity to choose the display mode and the pause behaviour.
	 */
	private String from;
	public String title;
	private String summary;
	public String coverUrl;
	private IWeiboShareAPI mWeiboShareAPI;// 微博Share api接口
	private String url;
	private boolean isInstalledWeibo;
	private HuangWebClient myWebCli;
	private MyWebViewClient webViewClient;
	private Button operateBtn;
	private PopupWindow popupWindow=null;
	public String scope="friend";
	private boolean isThingTuwen=false;
	private boolean showSharePopupwindow=true;
	public String text="";
	private TextView titelName;
	/**
	 * API level parsed from the legacy string field Build.VERSION.SDK; loadOrSkip compares it with
	 * 19.
	 */
	public int sdkVersion=Integer.valueOf(Build.VERSION.SDK);
	/**
	 * Company code from the QYESCODE extra. It is used in the article url and passed on to
	 * NewsList4TuwenActivity.
	 */
	String qyescode = "";
	/**
	 * Article data handed to NewsList4TuwenActivity. It comes from the ARTICLE extra, or from
	 * setPageArticle as a JSON string.
	 */
	public String article;
	/** The link of a store or link page, which goes to the circle as an article. */
	private String pageLink;
	private int supportApiLevel;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Opened from the QR scanner, the page does not outlive going to the background, because
		// any pause finishes it.
		if(from!=null && from.equals(MipcaActivityCapture.class.toString())){
			finish();
		}
	}
	/**
	 * Five modes in order of precedence: scanner, help, thing article, store or link page, and
	 * default. Each of the first four loads through loadOrSkip.
	 */
	@SuppressLint({ "DefaultLocale", "UseValueOf", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Help pages use their own layout. Both layouts must hold the views looked up below, or
		// the later calls on them fail.
		if(getIntent().getBooleanExtra("fromHelpActivity", false)){
			setContentView(R.layout.tuwen_webview2);
		}else{
			setContentView(R.layout.tuwen_webview);
		}
		
		// The close control finishes the activity whatever the WebView history holds.
		findViewById(R.id.shutdown).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		width = getIntent().getIntExtra(WIDTH, Utils.dip2px(this,80));
		height = getIntent().getIntExtra(HEIGHT, Utils.dip2px(this,80));
		coverUrl = getIntent().getStringExtra(COVER_URL);
		url = getIntent().getStringExtra("url");
		summary = getIntent().getStringExtra(SUMMARY);
		// 创建微博 SDK 接口实例
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		// Checked once here; shareWithWeibo relies on this cached value rather than asking again.
		isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();

		// Registers with WeChat before any share can be sent through QYESApplication's api.
		QYESApplication.getInstance().regToWX(this);
		
		// The url extra is required here, since split dereferences it. Query segments after the
		// first & that contain mtn= or loginId= are dropped from the shared copy; for example
		// a?x=1&mtn=5&y=2&loginId=7 becomes a?x=1&y=2. Only the segments after the first & are
		// checked; the part before it is kept as is.
		String[] sss = url.split("&");
		String urlStr = sss[0];
		for (int i = 1; i < sss.length; i++) {
			String s = sss[i];
			if (!s.contains("mtn=") && !s.contains("loginId=")) {
				urlStr += "&" + s;
			}
		}
		// Builds the popup from the stripped url now so the panel exists in every mode; later
		// calls to initPopWindow replace it.
		initPopWindow(urlStr,title,coverUrl,summary);

		operateBtn = (Button) findViewById(R.id.operateBtn);
		titelName = (TextView) findViewById(R.id.title);
		webView = (WebView) findViewById(R.id.webview);

		from = getIntent().getStringExtra("from");
		isThingTuwen = getIntent().getBooleanExtra(TUWEN_FOR_THING, false);

		// Scanner mode swaps the layout's WebView for a fresh one with a plain client and hides
		// the operate button.
		if (from!=null&& from.equals(MipcaActivityCapture.class.toString())) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
			layout.removeView(webView);
			webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(new WebChromeClient());
			webView.setWebViewClient(new WebViewClient(){
				

				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if(url.endsWith("")){
						finish();
					}
					return super.shouldOverrideUrlLoading(view, url);
				}
				
			});
			// LinearLayout.addView appends at the end, so the new WebView comes after the other
			// children rather than taking the removed view's slot.
			layout.addView(webView);
			findViewById(R.id.operateBtn).setVisibility(View.INVISIBLE);
			loadOrSkip();
		}else if(getIntent().getBooleanExtra("fromHelpActivity", false)){
			findViewById(R.id.operateBtn).setVisibility(View.INVISIBLE);
			titelName.setText(R.string.help_specification);
			loadOrSkip();
		}else if (isThingTuwen) {
			findViewById(R.id.operateBtn).setVisibility(View.INVISIBLE);
			titelName.setText(getIntent().getStringExtra(TITLE));
			loadOrSkip();
		}else if(from!=null && from.equals(OrganizationActivity.class.toString())){
			pageLink = urlStr;
			setPageArticle(pageLink, getIntent().getStringExtra(TITLE), summary);
			loadOrSkip();
		} else {
			// Default mode. With SHOW_TYPE TEXT the HTML_TEXT markup is shown without a network
			// load and the share button is hidden.
			int showType = getIntent().getIntExtra(SHOW_TYPE, URL);
			if (showType == TEXT) {
				text=getIntent().getStringExtra(HTML_TEXT);
				if (text != null) {
					webView.loadData(text, "text/html; charset=UTF-8", null);
				}
				operateBtn.setVisibility(View.INVISIBLE);
			}else{
				this.showSharePopupwindow = getIntent().getBooleanExtra(SHOW_SHARE_POPUPWINDOW,
						true);
				if (!showSharePopupwindow) {
					operateBtn.setVisibility(View.INVISIBLE);
				}
				title = getIntent().getStringExtra(TITLE);
				
				qyescode = getIntent().getStringExtra(QYESCODE);
				String author = getIntent().getStringExtra(AUTHOR);
				String createTime = getIntent().getStringExtra(CREATE_TIME);
				String code = getIntent().getStringExtra(CODE);
				article = getIntent().getStringExtra(ARTICLE);
				
				// Header fields are hidden when missing, blank or the literal string null. The
				// same test is applied to author and time below.
				if(title==null||"".equals(title.trim())||"null".equals(title)){
					findViewById(R.id.titleTextView).setVisibility(View.GONE);
				}else{
					((TextView) findViewById(R.id.titleTextView)).setText(title);
				}
				
				if(author==null||"".equals(author.trim())||"null".equals(author)){
					findViewById(R.id.usernameTextView).setVisibility(View.GONE);
				}else{
					((TextView) findViewById(R.id.usernameTextView)).setText(author);
				}
				
				if(createTime==null||"".equals(createTime.trim())||"null".equals(createTime)){
					findViewById(R.id.timeTextView).setVisibility(View.GONE);
				}else{
					((TextView) findViewById(R.id.timeTextView)).setText(createTime);
				}
				
				// The url is rebuilt only when both code and qyescode are real values. For MSG-SQ
				// codes the text after the last - is used: MSG-SQ-ABC gives abc under a /cas/
				// path. Other codes drop everything up to the first -: ART-XY-12 gives xy-12 under
				// /article/.
				if( code!=null&&!"".equals(code.trim()) && !"null".equals(code) && qyescode!=null&&!"".equals(qyescode.trim()) && !"null".equals(qyescode)){
					if(code.startsWith("MSG-SQ")){ 
						//MSG-SQ 开头的 code 取最后一段作为标识
						String str = code.substring(code.lastIndexOf("-")+1).toLowerCase();
						url = WebsiteServiceInvoker.getWebsiteServerURL() + "/cas/" + qyescode + "/" + str;
					}else{
						code = code.substring(code.indexOf("-") + 1).toLowerCase();
						url = WebsiteServiceInvoker.getWebsiteServerURL() + "/article/" + qyescode + "/" + code;
					}
					// The current account and token are appended only to the loaded address. The
					// popup built next shares the url without them.
					webView.loadUrl(url + "?_u=" + QyesApp.curAccount + "&_mt=" + QyesApp.token);
					initPopWindow(url,title,coverUrl,summary);
				}
				
				// Weibo registration happens only on this default path. A non-null saved state
				// means the activity was recreated, so any pending Weibo result in the intent is
				// handled then.
				supportApiLevel = mWeiboShareAPI.getWeiboAppSupportAPI();
				mWeiboShareAPI.registerApp();
				if (savedInstanceState != null) {
					mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
				}
			}
		}

	}

	private WebView webView;

	/**
	 * 获取缩略图
	 * 
	 * @param coverUrl
	 * @param ctx
	 * @param width
	 * @param height
	 * @param listener
	 */
	public static void getThumbbmp(final String coverUrl, final Context ctx,
			final int width, final int height,
			final OnObtainedThumbmpListener listener) {
		// Calls the listener with a bitmap scaled to width by height. It passes null when coverUrl
		// is missing, blank or the text null, and when the download fails or the file does not
		// decode. A cached bitmap is used at once; otherwise the file is downloaded, decoded,
		// scaled and deleted. Exceptions thrown while setting up are only logged.
		try {
			if (coverUrl != null && !"".equals(coverUrl.trim()) && !"null".equals(coverUrl)) {
				FinalBitmap fb = FinalBitmap.create(ctx, QyesApp.getCacheDir(),
						2097152, 20971520, 2);
				// The cache lookup is keyed by coverUrl itself.
				Bitmap bmp = fb.getBitmapFromCache(coverUrl);

				if (bmp != null) {
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, height,
							true);
					listener.onObtainedThumbmp(thumbBmp);
				} else {
					FinalHttp fh = new FinalHttp();
					// The download goes to the app dir under the url's last path segment; for
					// example .../img/a.jpg becomes a.jpg. Two covers with the same file name
					// therefore share one temp path.
					String filename = coverUrl.substring(coverUrl
							.lastIndexOf("/") + 1);
					final String tempFilePath = QyesApp.getAppDir()
							+ File.separator + filename;

					QyesApp.getAppDir();
					fh.download(coverUrl, tempFilePath,
							new AjaxCallBack() {
								ProgressDialog pDialog = new ProgressDialog(ctx);

								@Override
								public void onStart() {
									super.onStart();
									pDialog.setMessage(ctx.getResources()
											.getString(R.string.loging)
											+ "...");
									pDialog.setCancelable(false);
								}

								@Override
								public void onSuccess(Object t) {
									super.onSuccess(t);
									pDialog.dismiss();
									// Only the scaled copy reaches the listener. The full decoded
									// bitmap is recycled, and the temp file is removed whether or
									// not decoding worked.
									Bitmap bm = Utils.loadImageOptimize(tempFilePath);
									if (bm == null) {
										listener.onObtainedThumbmp(null);
										new File(tempFilePath).delete();
									}else{
										Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, width, height, true);
										listener.onObtainedThumbmp(thumbBmp);
										
										bm.recycle();
										new File(tempFilePath).delete();
									}
									
								}

								// Failure still calls the listener with null so callers can go on
								// without a thumbnail, then shows the library's message.
								@Override
								public void onFailure(Throwable t,int errorNo, String strMsg) {
									super.onFailure(t, errorNo, strMsg);
									pDialog.dismiss();
									listener.onObtainedThumbmp(null);
									new File(tempFilePath).delete();
									Toast.makeText(ctx, strMsg, Toast.LENGTH_LONG).show();
								}
							});
				}
			} else {
				listener.onObtainedThumbmp(null);
			}
		}catch (Exception e) {
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * 分享到微信
	 * 
	 * @param ctx
	 * @param uriWithInfo
	 * @param title
	 * @param coverUrl
	 * @param summary
	 * @param width
	 *            the width of the thumbnail
	 * @param height
	 *            the height of the thumbnail
	 * @param api
	 * @param scene
	 *            ：分享类型（朋友圈 WXSceneTimeline；微信好友 WXSceneSession）
	 */
	public static void shareWithWeixin(final Context ctx, 
			final String uriWithInfo, 
			final String title, 
			final String coverUrl, 
			final String summary, 
			final int width,
			final int height, 
			final IWXAPI api,
			final int scene) {
		// Sends a webpage card to WeChat in the chat or timeline scene given. When WeChat is
		// missing or unsupported, or there is no network, it only shows a toast.
		if (!WXConstants.isWXAppInstalledAndSupported(api)) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.weixin_uninstall),Toast.LENGTH_SHORT).show();
		}else if (!Utils.networkAvailable(ctx)) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.check_network),Toast.LENGTH_SHORT).show();
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			String url = uriWithInfo;
			webpage.webpageUrl = url;
			final WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = summary;
			
			// isSend marks that sending has moved into the thumbnail callback, so the request goes
			// out once: from the callback when there is a cover, otherwise below. Without a cover
			// but with a summary, the bundled link image is the thumbnail; with neither, the card
			// has none.
			boolean isSend = false;
			if (coverUrl != null && !"".equals(coverUrl) && !"null".equals(coverUrl)) {
				isSend = true;
				getThumbbmp(coverUrl, ctx, width, height, new OnObtainedThumbmpListener() {
					@Override
					public void onObtainedThumbmp(Bitmap thumbBmp) {
						if (thumbBmp != null) {
							msg.setThumbImage(thumbBmp);
						}
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						// The transaction is the current time in milliseconds, which tags the
						// request sent to WeChat.
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.message = msg;
						req.scene = scene;
						api.sendReq(req);
					}
				});
			}else if(summary!=null&&!"".equals(summary)&&!"null".equals(summary)){
				Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.link_large);
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
				bmp.recycle();
				msg.setThumbImage(thumbBmp);
			}
			
			if (!isSend) {
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene = scene;
				api.sendReq(req);
			}
		}
	}

	public static void saveMessage4Shangquan(final Context ctx,
			final String scope, final String spId, final String article,
			final String summary, final String companyName, final String spName) {
		// Publishes article to the circle scope as a type 5 message, then stores the server's copy
		// locally through MsgService. The work runs in an AsyncTask behind a modal dialog. The
		// result string is null on success, the not_authority text when the server's msg is
		// 10.105, and the failed text in every other case, including caught exceptions.
		if (!Utils.networkAvailable(ctx)) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.check_network),Toast.LENGTH_SHORT).show();
		} else {
			AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
				private ProgressDialog dialog;
				@Override
				protected void onPreExecute() {
					dialog=new ProgressDialog(ctx);
					dialog.setMessage(ctx.getResources().getString(R.string.waiting));
					dialog.setCancelable(false);
					dialog.show();
				}
				@Override
				protected String doInBackground(Void... params) {
					try {
						// In the request, scope is both the target and the sender code, the
						// summary becomes the title, and the timestamps start at 0 for a new
						// message.
						Map<String, Object> datas = new HashMap<String, Object>();
						datas.put("messageContent", "");
						datas.put("sendType", "new");
						datas.put("tQyescode", scope);
						datas.put("location", "");
						datas.put("alarm", new JSONArray().toString());
						datas.put("fromQyescode", scope);
						datas.put("messageType", "5");
						datas.put("user", QyesApp.employeeName);
						datas.put("spId",spId);
						datas.put("receiverInfo",new JSONArray().toString());
						datas.put("fromType", "1");
						datas.put("title", summary);
						datas.put("modifyTimestamp", "0");
						datas.put("formModifyTime", "0");
						datas.put("article", article);
						datas.put("attachmentInfo", "");
	
						// The scope, read back from the map, selects the server; any retrying is
						// left to requestSnsWithRetry.
						HttpResponse httpResponse=ApplicationServiceInvoker.requestSnsWithRetry(
								"saveMessage", datas, datas.get("fromQyescode").toString());
						if (HttpUtil.isAvaliable(httpResponse)) {
							String result = EntityUtils.toString(httpResponse
									.getEntity());
							JSONObject jobj = new JSONObject(result);
							if ("true".equals(jobj.getString("result"))) {
								JSONObject contentJson = jobj.getJSONObject("content");
								// mobileContent arrives as a JSON string inside content, so it is
								// parsed a second time to read topicdataid and formModifyTime.
								JSONObject mobileContentJobj = new JSONObject(contentJson.getString("mobileContent"));
								String formId = mobileContentJobj.getString("topicdataid");
								
								// The local record for the message list mixes the server's
								// timestamps and form id with local values such as the current
								// time and account.
								Map<String, String> msgMap = new HashMap<String, String>();
								msgMap.put("receiverInfo", new JSONArray().toString());
								msgMap.put("cpcode", scope);
								msgMap.put("fromType", "1");
								msgMap.put("fid", "");
								msgMap.put("title", summary);
								msgMap.put("location", "");
								msgMap.put("modifyTimestamp", contentJson.getString("modifyTimestamp"));
								msgMap.put("formModifyTime", mobileContentJobj.getString("formModifyTime"));
								msgMap.put("formId", formId);
								msgMap.put("alarm", new JSONArray().toString());
								msgMap.put("status", "normal");
								msgMap.put("lock", "false");
								msgMap.put("companyName", companyName);
								msgMap.put("mobileSummary", spName);
								msgMap.put("createTime", String
										.valueOf(System.currentTimeMillis()));
								msgMap.put("username", QyesApp.employeeName);
								msgMap.put("summary", summary);
								msgMap.put("content",
										new JSONArray().toString());
								msgMap.put("createUser", QyesApp.curAccount);
								msgMap.put("favorite", "false");

								JSONArray fileArray = contentJson.getJSONArray("messageFiles");
								JSONArray array = new JSONArray();
								StringBuilder sb = new StringBuilder();
								String str = "";
								// Each attachment keeps its JSON minus fileManagerUrl, and the ids
								// are joined. For example, ids 3 and 9 give ,3,9, and cutting the
								// leading comma gives 3,9; no files give an empty string.
								for (int n = 0; n < fileArray.length(); n++) {
									JSONObject job = fileArray.getJSONObject(n);
									sb.append("," + job.getString("id"));
									job.remove("fileManagerUrl");
									array.put(job);
								}
								msgMap.put("attachment", array.toString());
								if (sb.length() > 1) {
									str = sb.substring(1);
								}
								msgMap.put("fileids", str);

								MsgService msgService = new MsgService(ctx);
								msgService.saveMsg(msgMap);
								// Null tells onPostExecute the publish worked.
								return null;
							} else if ("10.105".equals(jobj.get("msg"))) {
								return ctx.getResources().getString(
										R.string.not_authority);
							}
						}
					} catch (ClientProtocolException e) {
						Log.e(TAG, e.getMessage());
					}catch (ParseException e) {
						Log.e(TAG, e.getMessage());
					}catch (IOException e) {
						Log.e(TAG, e.getMessage());
					}catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}catch (Exception e) {
						if (e != null && e.getMessage() != null) {
							Log.e(TAG, e.getMessage());
						}
					} 

					// Reached when the response is unusable, when result is not true and msg is
					// another value, or after a caught exception.
					return ctx.getResources().getString(R.string.failed);
				}
				@Override
				protected void onPostExecute(String result) {
					dialog.dismiss();
					if (result != null) {
						Toast.makeText(ctx, result, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ctx, R.string.publish_successfully,Toast.LENGTH_SHORT).show();
					}
				}
			};
			task.execute();
		}
	}

	/** The store or link page as the article the circle shows: its title, link and description. */
	private void setPageArticle(String link, String title, String description) {
		// Writes article as a JSON object with title, url and summary, turning a null title or
		// description into an empty string. For example, title Shop, link L and a null description
		// give {"title":"Shop","url":"L","summary":""}. On a JSON error, article keeps its old
		// value.
		try {
			article = new JSONObject().put("title", title == null ? "" : title).put("url", link)
					.put("summary", description == null ? "" : description).toString();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Receives the thumbnail from getThumbbmp; null means no image could be obtained.
	 */
	public interface OnObtainedThumbmpListener {
		public void onObtainedThumbmp(Bitmap thumbBmp);
	}

	/**
	 * Layout click handler that shows the popup as a dropdown under the operate button. It does
	 * nothing until initPopWindow has run.
	 */
	public void share(View v) {
		if (popupWindow != null) {
			popupWindow.showAsDropDown(operateBtn, 0, 0);
		}
	}
	public void seeOriginalArticle(View v) {
	}

	/**
	 * Shows the popup along the bottom of the content view. HuangWebClient calls it with null
	 * after rebuilding the popup.
	 */
	public void operate(View v) {
		if (popupWindow != null) {
			popupWindow.showAtLocation((View) findViewById(R.id.content), Gravity.BOTTOM, 0, 0);
		}
	}
	
	/**
	 * 接收到微博的分享后的回应 ，判断微博是否分享成功
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Maps the Weibo result code to a toast. Codes other than OK, cancel and fail are ignored.
		switch (baseResp.errCode) {
		case WBConstants.ErrorCode.ERR_OK:
			Toast.makeText(this, R.string.share_successfully, Toast.LENGTH_LONG).show();
			break;
		case WBConstants.ErrorCode.ERR_CANCEL:
			Toast.makeText(this, R.string.cancel_share, Toast.LENGTH_LONG).show();
			break;
		case WBConstants.ErrorCode.ERR_FAIL:
			Toast.makeText(this,getString(R.string.share_unsuccessfully) + "Error Message: "+ baseResp.errMsg, Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	// 分享到微博
	public void shareWithWeibo(final String coverUrl,final String title, final String description, final String url) {
		// Picks the request form by the installed Weibo's support level: 10351 and above get a
		// multi-message with text and webpage, lower levels get the single-message form. Uses
		// isInstalledWeibo as cached in onCreate.
		if (isInstalledWeibo) {
			if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
				if (mWeiboShareAPI.getWeiboAppSupportAPI() >= 10351) {
					sendRequestToWeibo(coverUrl,title, description,1, url);
				} else {
					sendRequestToWeibo(coverUrl,title, description,2, url);
				}
			} else {
				Toast.makeText(this,R.string.weibosdk_demo_not_support_api_hint, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this,R.string.no_weibo_client, Toast.LENGTH_SHORT).show();
		}
	}

	private void sendRequestToWeibo(final String coverUrl, final String title, final String description, final int type, final String url) {
		// The thumbnail is square, sized from a dimension resource truncated to whole pixels.
		int size = new Float(getResources().getDimension(R.dimen.textviewweidth_american)).intValue();
		
		getThumbbmp(coverUrl, this, size, size, new OnObtainedThumbmpListener() {//缩略图的尺寸
			
			@Override
			public void onObtainedThumbmp(Bitmap bm) {
				final WebpageObject webPageObject = new WebpageObject();
				webPageObject.identify = Utility.generateGUID();// 用于唯一标识一个Object。
				webPageObject.title = title;//标题
				String text = description;
				// A blank, missing or null-text description falls back to the title.
				if(description==null||"".equals(description.trim())||"null".equals(description)){
					text = title;
				}
				webPageObject.description = text;// 内容。
				
				// Without a cover bitmap the bundled link image is used, so the card always has a
				// thumbnail.
				if (bm != null) {
					webPageObject.setThumbImage(bm);
				}else{
					bm = BitmapFactory.decodeResource(TuwenWebViewActivity.this.getResources(), R.drawable.link_large);
					webPageObject.setThumbImage(bm);
				}
				
				webPageObject.actionUrl = url;//用户点击分享内容跳转到原页面地址。

				// Type 1 is the multi-message form chosen by shareWithWeibo for newer clients.
				if(type==1){
					WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息
					TextObject textObject = new TextObject();
					textObject.text = title;
					weiboMessage.textObject = textObject;
					weiboMessage.mediaObject = webPageObject;
					
					SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();// 创建发送消息请求

					request.transaction = String.valueOf(System.currentTimeMillis());// 用transaction唯一标识一个请求
					request.multiMessage = weiboMessage;

					mWeiboShareAPI.sendRequest(TuwenWebViewActivity.this, request);// 发送请求消息到微博，唤起微博分享界面
				}else{
					WeiboMessage weiboMessage = new WeiboMessage();// 初始化微博的分享消息
					SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();// 创建发送消息请求
					request.transaction = String.valueOf(System.currentTimeMillis());// 用transaction唯一标识一个请求
					request.message = weiboMessage;
					mWeiboShareAPI.sendRequest(TuwenWebViewActivity.this, request);
				}
				
				//回收
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Weibo results that arrive as a new intent are passed to onResponse.
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back walks the WebView history first. With no history the activity finishes, and the key
		// event still goes to the superclass.
		if (webView != null && keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else{
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Replaces popupWindow with a fresh panel for the given share data. The listeners capture url,
	 * title, coverUrl and summary as passed. width, height, qyescode and article are read from
	 * fields at click time, so later changes to those fields still apply.
	 */
	@SuppressWarnings("deprecation")
	void initPopWindow(final String url, final String title,final String coverUrl, final String summary){
		popupWindow = new PopupWindow(this);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.share_animation);
		
		LinearLayout popupWindowLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.share_popup,null);

		// Each option dismisses the panel before acting. This one uses the chat scene; the next
		// one uses the timeline scene.
		LinearLayout toWeixin = (LinearLayout) popupWindowLayout.findViewById(R.id.weixin_layout);
		toWeixin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				shareWithWeixin(TuwenWebViewActivity.this, url, title, coverUrl, summary, width, height, QYESApplication.getInstance().api, SendMessageToWX.Req.WXSceneSession);
			}
		});

		LinearLayout shareWithTimeLine = (LinearLayout) popupWindowLayout.findViewById(R.id.friend_layout);
		shareWithTimeLine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				shareWithWeixin(TuwenWebViewActivity.this, url, title, coverUrl, summary, width, height, QYESApplication.getInstance().api, SendMessageToWX.Req.WXSceneTimeline);
			}
		});

		// Passes qyescode and article to the topic list so the article can be posted there; a
		// network is required.
		LinearLayout toHuati = (LinearLayout) popupWindowLayout.findViewById(R.id.huati_layout);
		toHuati.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				if (!Utils.networkAvailable(TuwenWebViewActivity.this)) {
					Toast.makeText(TuwenWebViewActivity.this, getResources().getString(R.string.check_network),Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(TuwenWebViewActivity.this,NewsList4TuwenActivity.class);
					intent.putExtra(QYESCODE,qyescode);
					intent.putExtra(ARTICLE, article);
					startActivity(intent);
				}
			}
		});
		
		// Opens the circle scope chooser owned by CreateShangquanActivity, given this activity; a
		// network is required.
		LinearLayout toGuangchang = (LinearLayout) popupWindowLayout.findViewById(R.id.find_layout);
		toGuangchang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				if (!Utils.networkAvailable(TuwenWebViewActivity.this)) {
					Toast.makeText(TuwenWebViewActivity.this, getResources().getString(R.string.check_network),Toast.LENGTH_SHORT).show();
				} else {
					CreateShangquanActivity.popupChooseScopeDialog(TuwenWebViewActivity.this);
				}
			}
		});

		LinearLayout sendEmail = (LinearLayout) popupWindowLayout.findViewById(R.id.email_layout);
		sendEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// Email and text message both share the url after a fixed prefix; email also
				// passes the title.
				NewsCmtUtil.sendEmail("图文链接："+ url, TuwenWebViewActivity.this,title);
			}
		});
		
		LinearLayout sendMsg = (LinearLayout) popupWindowLayout.findViewById(R.id.text_layout);
		sendMsg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				NewsCmtUtil.sendMessage("图文链接："+url, TuwenWebViewActivity.this);
			}
		});
		LinearLayout shareWithWeibo = (LinearLayout) popupWindowLayout.findViewById(R.id.weibo_layout);
		shareWithWeibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				shareWithWeibo(coverUrl,title, summary, url);
			}
		});
		// Copies the url as plain text under the label url, but only when a network is available.
		LinearLayout copy_layout = (LinearLayout) popupWindowLayout.findViewById(R.id.copy_layout);
		copy_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				if (!Utils.networkAvailable(TuwenWebViewActivity.this)) {
					Toast.makeText(TuwenWebViewActivity.this, getResources().getString(R.string.check_network),Toast.LENGTH_SHORT).show();
				} else {
					ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData myClip = ClipData.newPlainText("url", url);
					myClipboard.setPrimaryClip(myClip);
					Toast.makeText(TuwenWebViewActivity.this,"复制成功",Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		LinearLayout qrcode_layout = (LinearLayout) popupWindowLayout.findViewById(R.id.qrcode_layout);
		qrcode_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Opens the shared url in an external app that handles ACTION_VIEW; startActivity throws
		// if no app can.
		LinearLayout browser_layout = (LinearLayout) popupWindowLayout.findViewById(R.id.browser);
		browser_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent= new Intent();        
	        	intent .setAction("android.intent.action.VIEW");   
	        	Uri content_url = Uri.parse(url);   
	        	intent.setData(content_url);  
	        	startActivity(intent);
			}
		});
		// Reloads whatever the WebView currently shows, which may differ from url after
		// navigation.
		LinearLayout refresh_layout = (LinearLayout) popupWindowLayout	.findViewById(R.id.refresh);
		refresh_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				webView.reload();
			}
		});

		LinearLayout cancle_layout = (LinearLayout) popupWindowLayout.findViewById(R.id.cancle_layout);
		cancle_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		popupWindow.setContentView(popupWindowLayout);
	}
	
	
	/**
	 * Loads the original url extra, not the stripped copy, so mtn= and loginId= stay in the loaded
	 * address. Below API 19 the page is handed to an external viewer and this activity stays open.
	 * From 19 up it runs in the WebView with JavaScript, a file chooser and a user agent ending in
	 * ;ThingTalk.
	 */
	void loadOrSkip(){
		String url = getIntent().getStringExtra("url");
		if(sdkVersion<19){
			Intent intent= new Intent();        
        	intent .setAction("android.intent.action.VIEW");   
        	Uri content_url = Uri.parse(url);   
        	intent.setData(content_url);  
        	startActivity(intent);
		}else{
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(url);
			// The bridge client is built over this WebView; its constructor registers the shareUrl
			// handler.
			myWebCli = new HuangWebClient(webView);
			webView.setWebChromeClient(new WebChromeClient(){
				// Older WebView versions call these openFileChooser overloads for file inputs.
				// Each keeps the callback in mUploadMessage and launches a chooser that
				// onActivityResult answers. The one-argument and three-argument forms ask for
				// images; the two-argument form accepts any type.
				public void openFileChooser(ValueCallback uploadMsg) {
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					TuwenWebViewActivity.this.startActivityForResult(Intent.createChooser(i,
							"File Chooser"), FILECHOOSER_RESULTCODE);
				}

				public void openFileChooser(ValueCallback uploadMsg,
						String acceptType) {
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					TuwenWebViewActivity.this.startActivityForResult(Intent.createChooser(i,
							"File Browser"), FILECHOOSER_RESULTCODE);
				}
				 @Override
				    public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture)
				    {
				        mUploadMessage = uploadMsg;
				        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				        i.addCategory(Intent.CATEGORY_OPENABLE);
				        i.setType("image/*");
				        TuwenWebViewActivity.this.startActivityForResult(Intent.createChooser(i,
				                "File Chooser"), FILECHOOSER_RESULTCODE);
				    }
			});
			WebSettings settings = webView.getSettings();
			String ua = settings.getUserAgentString();
			// Appends to the default agent; for example, an agent X becomes X;ThingTalk.
			settings.setUserAgentString(ua+";ThingTalk");
		}
	}
	
	/**
	 * Pending file-input callback, set by openFileChooser and answered and cleared in
	 * onActivityResult.
	 */
	private ValueCallback mUploadMessage;
	private final static int FILECHOOSER_RESULTCODE = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent)
    {
        // A cancelled pick or a missing intent sends null so the page's file input is released.
        // Clearing the field keeps one callback from being answered twice.
        if (requestCode == FILECHOOSER_RESULTCODE)
        {
            if (null == mUploadMessage)
                return;
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }
	/**
	 * Logs page console output with its line number; returning true marks the message as handled.
	 */
	class MyWebChromeClient extends WebChromeClient {
	    @Override
	    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
	        Log.d(TAG, "onConsoleMessage:"+consoleMessage.message()+":"+consoleMessage.lineNumber());
	        return true;
	    }
	}
	
	/**
	 * Bridge client that answers shareUrl with a toast of the data. On construction it calls the
	 * page handler testJavascriptHandler with a fixed JSON payload and toasts the reply.
	 */
	public class MyWebViewClient extends WVJBWebViewClient {
		public MyWebViewClient(WebView webView) {
			super(webView);
			//注册供 h5 调用的 shareUrl 方法
			this.registerHandler("shareUrl", new WVJBHandler() {
				@Override
				public void request(Object data, WVJBResponseCallback callback) {//拿到数据后 toast 出来
					Toast.makeText(TuwenWebViewActivity.this, "shareUrl called:" + data, Toast.LENGTH_LONG).show();
					callback.callback("Response from shareUrl!");
				}
			});
			this.callHandler("testJavascriptHandler", "{\"foo\":\"before ready\" }", new WVJBWebViewClient.WVJBResponseCallback() {
				@Override
				public void callback(Object data) {
					Toast.makeText(TuwenWebViewActivity.this, "Java call testJavascriptHandler got response! :" + data, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Bridge client built by loadOrSkip. Its shareUrl handler takes the page's share data, and its
	 * overrides keep navigation inside the WebView and react to finished pages.
	 */
	public class HuangWebClient extends WVJBWebViewClient {
		public HuangWebClient(WebView webView) {
			super(webView);
			
			//注册供 h5 调用的 shareUrl 方法，用分享数据重建分享弹窗并弹出
			this.registerHandler("shareUrl", new WVJBHandler() {
				@Override
				public void request(Object data, WVJBResponseCallback callback) {
					// Expects a JSONObject; missing keys stay empty. The title is cut to 511
					// characters once it reaches 512, so a 600-character title becomes 511. desc
					// is cut to 999 once it reaches 1000.
					JSONObject map = (JSONObject) data;
					String link="";
					String title="";
					String summary="";
					String imageSrc="";
					try {
						if(map.has("link")){
							link=map.get("link").toString();
						}
						if(map.has("title")){
							title=map.get("title").toString();
							if(title.length()>=512){
								title=title.substring(0,511);
							}
						}
						if(map.has("desc")){
							summary=map.get("desc").toString();
							if(summary.length()>=1000){
								summary=summary.substring(0,999);
							}
						}
						if(map.has("imgUrl")){
							imageSrc=map.get("imgUrl").toString();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Same parameter stripping as in onCreate, applied to the page's link before
					// the popup is rebuilt and shown. An empty link gives an empty url.
					String[] sss = link.split("&");
					String urlStr = sss[0];
					for (int i = 1; i < sss.length; i++) {
						String s = sss[i];
						if (!s.contains("mtn=") && !s.contains("loginId=")) {
							urlStr += "&" + s;
						}
					}
					initPopWindow(urlStr,title,imageSrc,summary);
					// For store or link pages, article follows the shared link and title.
					if (pageLink != null) {
						setPageArticle(urlStr, title, summary);
					}
					operate(null);
					callback.callback("Response from shareUrl!");
				}
			});
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean shouldOverrideUrlLoading;
			if (url != null && url.startsWith("wvjbscheme://")) {
				shouldOverrideUrlLoading = super.shouldOverrideUrlLoading(view, url);
			} else {
				view.loadUrl(url);
				shouldOverrideUrlLoading = true;
			}
			return shouldOverrideUrlLoading;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The page's title overwrites the title field and the header. For store or link pages,
			// article is rebuilt with pageLink rather than the page just finished, so it keeps
			// pointing at the entry page.
			title = view.getTitle();
			titelName.setText(title);
			if (pageLink != null) {
				setPageArticle(pageLink, title, summary);
			}
			titelName.setVisibility(View.VISIBLE);
			
			// A page with action=join and both _a and _q parameters, such as
			// ?action=join&_a=12&_q=ab, opens NewsDetailActivity for message 12 on server ab. The
			// WebView steps back first, so returning from the detail screen shows the previous
			// page.
			Uri uuu = Uri.parse(url);
			uuu.getQueryParameter("action");
			String msgId = uuu.getQueryParameter("_a");
			String serverCode = uuu.getQueryParameter("_q");
			if(url.contains("action=join")&&msgId!=null&&serverCode!=null){//从商圈跳转到论坛消息详情页面
				Intent intent = new Intent(TuwenWebViewActivity.this,NewsDetailActivity.class);
				intent.putExtra("msgId", msgId);
				intent.putExtra("serverCode", serverCode);
				intent.putExtra("come_from_shangquan", true);
				webView.goBack();
				startActivity(intent);
			}
		}
	}
}
