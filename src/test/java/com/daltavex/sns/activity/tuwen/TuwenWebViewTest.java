/*
 * Drives the article web page screen end to end against the StandIn server, which also serves the
 * pages over HTTP. The first test reaches an article through a comment on a note, checks the URL
 * the page loads with the user's id and token, then shares it to WeChat, Weibo and the circle. The
 * second test opens a store page and plays both the WebView and the page's script: it finishes the
 * load, queues a shareUrl message through the bridge scheme and feeds the queue back. The app then
 * shares with the page's own data and saves it as a circle post, which opens the same link.
 * Helpers wait for the feed, find a feed row by title and click an entry in the latest popup.
 */
package com.daltavex.sns.activity.tuwen;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShangquanActivity;
import com.daltavex.sns.activity.ShangquanTest;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An article page of the stand-in, opened from a note's detail and shared to WeChat, Weibo and the circle; a store page's shareUrl call through the bridge, and the page saved to the circle, whose post opens it. */
@RunWith(RobolectricTestRunner.class)
public class TuwenWebViewTest {

	/** The page at this address, as a browser gets it. */
	private static String fetch(String address) throws Exception {
		// Reads the whole response body as UTF-8, so the checks below look at the same HTML the
		// WebView would get.
		try (InputStream in = new URL(address).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The feed screen, once it has fetched the account's organisations and their columns. */
	private static ShangquanActivity feed(String org) throws Exception {
		// The feed lists a view tagged with each organisation code only after its organisations
		// and columns are fetched; waiting for that makes later feed lookups meaningful.
		final ShangquanActivity feed = StandIn.start(ShangquanActivity.class);
		assertTrue(StandIn.idleUntil(() -> feed.findViewById(R.id.lanmuLayout).findViewWithTag(org) != null));
		return feed;
	}

	/** The feed's row of the article with this title, or null. */
	private static View page(ShangquanActivity feed, String title) {
		// Walks the feed rows in order and returns the first whose titleOfArticle text matches;
		// rows without that view are skipped, and null means no match yet, which suits idleUntil.
		return IntStream.range(0, feed.linearLayout.getChildCount()).mapToObj(feed.linearLayout::getChildAt).filter(row -> row.findViewById(R.id.titleOfArticle) != null
				&& title.equals(((TextView) row.findViewById(R.id.titleOfArticle)).getText().toString())).findFirst().orElse(null);
	}

	private static void clickInPopup(int id) {
		// Share targets live in a PopupWindow, so the latest one is taken from the application
		// shadow and must be showing before the click.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(id).performClick();
	}

	@Test
	public void articleIsSharedToWeChatWeiboAndTheCircle() throws Exception {
		String me = "13900300001";
		String owner = "13900300002";
		SnsServer server = StandIn.server();
		server.addUser(me, "pw", "Xu Shu");
		server.addUser(owner, "pw", "Pang Tong");
		String org = server.addOrg(owner, "Leaf Press", "1");
		server.addMember(org, me, false);
		String column = server.addColumn(org, "Reading");
		String post = server.addPost(owner, org, column, "Spring tea guide");
		StandIn.login(me, "pw");
		// The feed is started only so the account's organisations are loaded before the note and
		// article screens need them; the returned activity is not used.
		feed(org);

		// A comment of a note shares the post's article; in the note's detail (opened as the circle opens
		// an article) the article opens its page.
		JSONObject article = new JSONObject().put("title", "Spring tea guide").put("code", post).put("summary", "Pick before Qingming")
				.put("qyescode", org).put("msgIdentity", post);
		// The owner writes the note with this user as its recipient, and the user then comments on
		// it with the article attached.
		String note = server.addNote(owner, "Reading list", "For spring", me);
		// The article JSON is URL-encoded because it travels as a form parameter.
		ShangquanTest.send("shangtan", "saveComment", "&msgIdentity=" + note + "&messageContent=x&article=" + URLEncoder.encode(article.toString(), "UTF-8"));
		// FROM_SHANGQUAN marks the detail as opened from the circle, and serverCode is the owner's
		// code, matching how the circle opens a note.
		NewsDetailActivity detail = StandIn.start(NewsDetailActivity.class, new Intent().putExtra(ShangquanActivity.FROM_SHANGQUAN, true)
				.putExtra("msgId", note).putExtra("serverCode", server.qyescodeOf(owner)));
		assertTrue(StandIn.idleUntil(() -> detail.linearLayout.findViewById(R.id.articleLayout) != null));
		detail.linearLayout.findViewById(R.id.articleLayout).performClick();
		Intent open = shadowOf(detail).getNextStartedActivity();
		assertEquals(TuwenWebViewActivity.class.getName(), open.getComponent().getClassName());
		// The page URL keeps only the part of the post code after its last '-'; a code such as
		// "ab-12" would give "/cas/<org>/12".
		String page = WebsiteServiceInvoker.getWebsiteServerURL() + "/cas/" + org + "/" + post.substring(post.lastIndexOf('-') + 1);
		assertEquals(page, open.getStringExtra("url"));
		TuwenWebViewActivity tuwen = StandIn.start(TuwenWebViewActivity.class, open);
		String loaded = shadowOf((WebView) tuwen.findViewById(R.id.webview)).getLastLoadedUrl();
		// The WebView loads the page with the user as _u and the token as _mt; both sides are
		// lowercased so only the text of the address is compared, not its case.
		assertEquals(page.toLowerCase() + "?_u=" + me + "&_mt=" + QyesApp.token, loaded.toLowerCase());
		assertTrue(fetch(loaded).contains("<h1>Spring tea guide</h1>"));

		tuwen.findViewById(R.id.operateBtn).performClick();
		clickInPopup(R.id.weixin_layout);
		SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		assertEquals(page.toLowerCase(), ((WXWebpageObject) wx.message.mediaObject).webpageUrl.toLowerCase());
		assertEquals("Spring tea guide", wx.message.title);
		// The WeChat entry shares to a chat session, with the page address (without the added
		// parameters) and the article title.
		assertEquals(SendMessageToWX.Req.WXSceneSession, wx.scene);

		tuwen.findViewById(R.id.operateBtn).performClick();
		clickInPopup(R.id.weibo_layout);
		SendMultiMessageToWeiboRequest weibo = (SendMultiMessageToWeiboRequest) WeiboShareSDK.getLastRequest();
		assertEquals(page.toLowerCase(), weibo.multiMessage.mediaObject.actionUrl.toLowerCase());

		tuwen.findViewById(R.id.operateBtn).performClick();
		clickInPopup(R.id.find_layout);
		// Item 0 of the dialog that follows is picked, and success shows as a publish toast once
		// the server answers.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(StandIn.idleUntil(() -> tuwen.getString(R.string.publish_successfully).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
		String shared = server.postBySummary("");
		assertEquals(column, server.post(shared).get("spId"));
		// The circle post goes to the article's column and stores the article JSON exactly as it
		// was attached to the comment.
		assertEquals(article.toString(), server.post(shared).get("article"));
	}

	@Test
	public void storePageSharesThroughTheBridge() throws Exception {
		String me = "13900300003";
		String owner = "13900300004";
		SnsServer server = StandIn.server();
		server.addUser(me, "pw", "Zhuge Jin");
		server.addUser(owner, "pw", "Lu Su");
		String org = server.addOrg(owner, "River Tea Shop", "1");
		server.addMember(org, me, false);
		server.addPost(owner, org, server.addColumn(org, "Offers"), "Two tins for one");
		StandIn.login(me, "pw");
		final ShangquanActivity feed = feed(org);
		assertTrue(StandIn.idleUntil(() -> ShangquanTest.row(feed, "Two tins for one") != null));

		// The organisation's name on its post opens its store page.
		ShangquanTest.row(feed, "Two tins for one").findViewById(R.id.name).performClick();
		Intent open = shadowOf(feed).getNextStartedActivity();
		assertEquals(TuwenWebViewActivity.class.getName(), open.getComponent().getClassName());
		TuwenWebViewActivity tuwen = StandIn.start(TuwenWebViewActivity.class, open);
		WebView web = (WebView) tuwen.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		String html = fetch(shadow.getLastLoadedUrl());
		assertTrue(html.contains("<h1>River Tea Shop</h1>"));

		// Acting as the web view and the page: the page finishes loading and takes in the bridge, and its
		// share button calls shareUrl.
		shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
		assertTrue(shadow.getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge"));
		// The lazy match takes the page's share object up to the first "});", so that object must
		// not contain that sequence itself.
		Matcher share = Pattern.compile("var share = (\\{.*?\\});").matcher(html);
		assertTrue(share.find());
		// The bridge's queue URL is intercepted (true), and the activity answers by evaluating
		// script that fetches the queue.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "wvjbscheme://__WVJB_QUEUE_MESSAGE__"));
		assertTrue(shadow.getLastEvaluatedJavascript().contains("_fetchQueue"));
		// The message has the same shape the bridge script queues; "<\/" is turned back into "</"
		// because the HTML escapes it inside the script.
		String queue = "[{\"handlerName\":\"shareUrl\",\"data\":" + share.group(1).replace("<\\/", "</") + ",\"callbackId\":\"js_cb_1\"}]";
		// evaluateJavascript hands back its result as a JSON string value, so the array is quoted
		// before it is delivered.
		shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(queue));
		// The app answers the call by evaluating script that names the callback id js_cb_1.
		assertTrue(shadow.getLastEvaluatedJavascript().contains("js_cb_1"));

		// The friend entry shares to the WeChat timeline using the title, description and link
		// from the page's share data.
		clickInPopup(R.id.friend_layout);
		SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		assertNotNull(wx);
		String link = ((WXWebpageObject) wx.message.mediaObject).webpageUrl;
		// The double slash comes from the link itself and is matched as it stands.
		assertTrue(link, link.endsWith("/sc//store?storeCode=" + org));
		assertEquals("River Tea Shop", wx.message.title);
		assertEquals("Two tins for one", wx.message.description);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, wx.scene);
		assertEquals(View.VISIBLE, tuwen.findViewById(R.id.title).getVisibility());

		// Saved to the circle, the page is an article post of its title, link and text.
		tuwen.findViewById(R.id.operateBtn).performClick();
		clickInPopup(R.id.find_layout);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(StandIn.idleUntil(() -> tuwen.getString(R.string.publish_successfully).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
		// Saving to the circle stores the page's title, link and text as the post's article JSON.
		JSONObject saved = new JSONObject(server.post(server.postBySummary("")).get("article"));
		assertEquals("River Tea Shop", saved.getString("title"));
		assertEquals(link, saved.getString("url"));
		assertEquals("Two tins for one", saved.getString("summary"));
		// Reloading the feed makes it fetch the new post; the article row then appears
		// asynchronously.
		feed.reload(null);
		// Its post shows the page's title and opens the page.
		assertTrue(StandIn.idleUntil(() -> page(feed, "River Tea Shop") != null));
		page(feed, "River Tea Shop").performClick();
		open = shadowOf(feed).getNextStartedActivity();
		assertEquals(TuwenWebViewActivity.class.getName(), open.getComponent().getClassName());
		TuwenWebViewActivity page = StandIn.start(TuwenWebViewActivity.class, open);
		// The post opens exactly the shared link, compared without any case folding.
		assertEquals(link, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
