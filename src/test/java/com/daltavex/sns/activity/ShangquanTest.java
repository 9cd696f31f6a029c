/*
 * Runs the business-circle feed (ShangquanActivity) and the screens it opens against the server
 * that StandIn returns. Each test creates fresh accounts through account, so the ids never repeat
 * earlier ones. account and send prepare the server and act as another device of the logged-in
 * account. feed starts the screen and lets its delayed cache drawing run, row finds a post's row
 * by its text, and chooseColumn walks the column grid and hands the choice back. Where a load must
 * be observed in order, the tests divert AsyncTask work with
 * ShadowPausedAsyncTask.overrideExecutor, run the captured tasks on their own threads, then wait
 * for the views with StandIn.idleUntil.
 */
package com.daltavex.sns.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.subscription.SubscriptionGridActivity;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static com.daltavex.sns.activity.MainTabsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The business circle: the feed, its columns and the new-reply banner; what a post offers. */
@RunWith(RobolectricTestRunner.class)
public class ShangquanTest {

	/**
	 * Counts the accounts made by account; it is only ever incremented, so each login id differs
	 * from the earlier ones while the counter lives.
	 */
	private static int accounts;

	/** A new account of the stand-in; answers its login id (password "pw"). */
	static String account(String name) throws Exception {
		// The increment happens before formatting, so the first call yields 13900100001 and the
		// second 13900100002; past 9999 the id grows by one digit.
		String loginId = String.format("1390010%04d", ++accounts);
		StandIn.server().addUser(loginId, "pw", name);
		return loginId;
	}

	/** A call of the logged-in account, as another device of it would send it. */
	public static void send(String service, String method, String params) throws Exception {
		// The URL joins the sns.server system property, the service and method, and the current
		// QyesApp.token as mtn. params must therefore begin with & and already be URL-encoded.
		// Without the property the string begins with null, and new URL throws
		// MalformedURLException.
		URL url = new URL(System.getProperty("sns.server") + "/daltavex/rs/b?_s=" + service + "&_m=" + method + "&mtn=" + QyesApp.token + params);
		try (InputStream in = url.openStream()) {
			// Reading the body to the end ensures the request was served before the caller goes
			// on; the answer itself is discarded.
			in.readAllBytes();
		}
	}

	/** The shown row of the feed that holds this text, or null. */
	public static View row(ShangquanActivity feed, String text) {
		// Scans the feed's rows in order and returns the first one for which MainTabsTest.shows
		// reports the text.
		for (int i = 0; i < feed.linearLayout.getChildCount(); i++) {
			View row = feed.linearLayout.getChildAt(i);
			if (shows(row, text)) {
				return row;
			}
		}
		return null;
	}

	static ShangquanActivity feed() throws Exception {
		ShangquanActivity feed = StandIn.start(ShangquanActivity.class);
		// Advances the main looper's clock by 60 ms, past the 50 ms after which the feed draws its
		// cached rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		return feed;
	}

	/** Through "more" and its "all columns" button, chooses this column in the grid; only its posts load. */
	private static void chooseColumn(ShangquanActivity feed, String name) {
		feed.findViewById(R.id.more_for_columns).performClick();
		assertTrue(feed.findViewById(R.id.popMoreSubscriptionBtn).isShown());
		feed.findViewById(R.id.popMoreSubscriptionBtn).performClick();
		Intent grid = shadowOf(feed).getNextStartedActivity();
		assertEquals(SubscriptionGridActivity.class.getName(), grid.getComponent().getClassName());
		SubscriptionGridActivity chooser = StandIn.start(SubscriptionGridActivity.class, grid);
		GridView cells = (GridView) chooser.findViewById(R.id.subscriptionGridView);
		// populateItems builds the grid's child views from its adapter, so a cell exists to click;
		// the adapter position of the name also serves as the child index and the item id.
		shadowOf(cells).populateItems();
		int at = ((ArrayAdapter<String>) cells.getAdapter()).getPosition(name);
		cells.performItemClick(cells.getChildAt(at), at, at);
		List<Runnable> loads = new ArrayList<>();
		// The load triggered by the returned choice is captured instead of landing on the paused
		// executor. After reset it runs on its own thread, and exactly one load must have been
		// queued.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		StandIn.returnResult(chooser, feed, grid);
		ShadowPausedAsyncTask.reset();
		loads.forEach(task -> new Thread(task).start());
		assertEquals(1, loads.size());
	}

	private static String toast() {
		// Returns the latest toast as a String, or null when none was shown, so it can be compared
		// by equals with getString results.
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void feedShowsTheCacheThenTheStandInsPostsAndFiltersByOrganisation() throws Exception {
		String me = account("Zhao Lan");
		String guild = account("Qian Mu");
		SnsServer server = StandIn.server();
		String org = server.addOrg(guild, "Tea Guild", "1");
		server.addMember(org, me, false);
		String fair = server.addOrg(guild, "Tea Fair", "1");
		server.addMember(fair, me, false);
		// Both organisations belong to the same owner and list this account as a member. Tea Fair
		// has the column Stalls with one post, and Tea Guild has Fairs and Tastings with one
		// tasting post and eleven news posts. The account also has a post outside any
		// organisation.
		String stalls = server.addColumn(fair, "Stalls");
		server.addPost(guild, fair, stalls, "Stall map");
		String fairs = server.addColumn(org, "Fairs");
		String tastings = server.addColumn(org, "Tastings");
		server.addPost(guild, org, tastings, "Tasting day");
		for (int i = 1; i <= 11; i++) {
			server.addPost(guild, org, fairs, "Guild news " + i);
		}
		server.addPost(me, "", "", "Own kettle for sale");
		StandIn.login(me, "pw");
		// What an earlier start kept of the feed.
		Map<String, Object> cached = new HashMap<>();
		for (String key : new String[] { "createUser", "createCompanyCode", "companyCode", "createUserName", "companyName", "content" }) {
			cached.put(key, "x");
		}
		cached.put("msgId", "MSG-SQ-0-old");
		cached.put("summary", "Cached tea post");
		cached.put("createTime", "1500000000000");
		cached.put("praiseCount", "0");
		// The cached row is written before the screen starts, so the feed has a row to draw before
		// any answer arrives.
		new ShangquanService(null).saveShangquan(cached);
		for (String[] column : new String[][] { { stalls, fair, "Stalls" }, { tastings, org, "Tastings" } }) {
			// Records Stalls and Tastings as recent columns together with their organisation
			// codes; the recent bar later shows both.
			new ShangquanService(null).updateLatestColum(Map.of("spId", column[0], "qyescode", column[1], "name", column[2], "last_time", "1"));
		}

		// The cached rows are drawn 50 ms after the start, before the stand-in answers (its call is held back).
		List<Runnable> held = new ArrayList<>();
		// Holds the feed's AsyncTask work, so the assertion that follows sees only what came from
		// the cache.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		final ShangquanActivity feed = feed();
		assertTrue(shows(feed.linearLayout, "Cached tea post"));
		ShadowPausedAsyncTask.reset();
		// Releases the held loads on threads of their own; the fresh posts then replace the cached
		// row.
		held.forEach(task -> new Thread(task).start());
		assertTrue(StandIn.idleUntil(() -> shows(feed.linearLayout, "Guild news 11") && !shows(feed.linearLayout, "Cached tea post")));
		List<Map<String, String>> cache = new ShangquanService(feed).getAllShangquan();
		// The saved copy of the feed has at most five rows, and its last row is the account's own
		// post; an empty copy would make get(-1) throw.
		assertTrue(cache.size() <= 5 && cache.get(cache.size() - 1).get("summary").equals("Own kettle for sale"));

		// The organisations of the account become buttons; one shows that organisation's posts.
		final LinearLayout columns = (LinearLayout) feed.findViewById(R.id.lanmuLayout);
		// Each organisation button carries its organisation code as its tag.
		assertTrue(StandIn.idleUntil(() -> columns.findViewWithTag(org) != null));
		// The first stored subscription entry lists Fairs among its columns.
		assertTrue(new ShangquanService(feed).getSubscriptionColumns().get(0).get("sps").contains("Fairs"));
		// A recent column kept from before shows its posts, and the recent columns become its organisation's.
		final View recent = feed.findViewById(R.id.latest_item);
		assertTrue(StandIn.idleUntil(() -> shows(recent, "Stalls") && shows(recent, "Tastings")));
		ArrayList<View> chip = new ArrayList<>();
		recent.findViewsWithText(chip, "Stalls", View.FIND_VIEWS_WITH_TEXT);
		chip.get(0).performClick();
		// Tapping the Stalls chip loads Stall map, and the recent bar drops Tastings, which
		// belongs to the other organisation.
		assertTrue(StandIn.idleUntil(() -> shows(feed.linearLayout, "Stall map") && !shows(recent, "Tastings")));
		((RadioButton) columns.findViewWithTag(org)).performClick();
		assertTrue(StandIn.idleUntil(() -> shows(feed.linearLayout, "Guild news 2") && !shows(feed.linearLayout, "Own kettle for sale")));
		assertEquals("Tea Guild", ((TextView) feed.findViewById(R.id.title)).getText().toString());
		// Guild news 1 is missing from the first page of Tea Guild; the pull-up below fetches it.
		assertFalse(shows(feed.linearLayout, "Guild news 1"));
		// Pulling up asks for the next page of the same organisation.
		feed.pullUpToLoadMore(null);
		assertTrue(StandIn.idleUntil(() -> shows(feed.linearLayout, "Guild news 1")));

		// "More" opens the columns, whose "all columns" button offers every column; the chosen one shows its
		// posts, and the recent columns become its organisation's, with it among them. "All" and "Mine" switch back.
		assertTrue(feed.findViewById(R.id.more_for_columns).isShown());
		chooseColumn(feed, "Stalls");
		assertTrue(StandIn.idleUntil(() -> shows(feed.linearLayout, "Stall map") && shows(recent, "Stalls")));
		feed.findViewById(R.id.all_posts).performClick();
		// All posts brings the account's own post back beside the guild's news.
		assertTrue(StandIn.idleUntil(() -> shows(feed.linearLayout, "Own kettle for sale") && shows(feed.linearLayout, "Guild news 11")));
		chooseColumn(feed, "Tastings");
		assertTrue(StandIn.idleUntil(() -> shows(feed.linearLayout, "Tasting day") && !shows(feed.linearLayout, "Guild news 11")));
		assertEquals("Tastings", ((TextView) feed.findViewById(R.id.title)).getText().toString());
		assertTrue(StandIn.idleUntil(() -> shows(recent, "Tastings") && !shows(recent, "Stalls")));
		// The feed's cache keeps the whole feed.
		assertTrue(new ShangquanService(feed).getAllShangquan().stream().anyMatch(m -> "Own kettle for sale".equals(m.get("summary"))));
		feed.findViewById(R.id.my_posts).performClick();
		// Mine shows the account's own post and drops the column's post.
		assertTrue(StandIn.idleUntil(() -> shows(feed.linearLayout, "Own kettle for sale") && !shows(feed.linearLayout, "Tasting day")));
	}

	@Test
	public void searchFindingNothingShowsAnEmptyFeed() throws Exception {
		String me = account("Sun Li");
		StandIn.server().addPost(me, "", "", "Green tea harvest");
		StandIn.login(me, "pw");
		final ShangquanActivity feed = feed();
		assertTrue(StandIn.idleUntil(() -> shows(feed.linearLayout, "Green tea harvest")));
		EditText search = (EditText) feed.findViewById(R.id.search_edittext);
		search.setText("no such words");
		// Calling onEditorAction with the search action runs the search as the keyboard's search
		// key would; no match brings the no_data toast and leaves the list empty.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(StandIn.idleUntil(() -> feed.getString(R.string.no_data).equals(toast())));
		assertEquals(0, feed.linearLayout.getChildCount());
	}

	@Test
	public void newRepliesBannerShowsTheirCountAndOpensThem() throws Exception {
		String me = account("Zhou Yu");
		String reader = account("Wu Fang");
		SnsServer server = StandIn.server();
		String post = server.addPost(me, "", "", "Kettle repair tips");
		server.replyToPost(reader, post, "Thanks, it works");
		server.replyToPost(reader, post, "One more question");
		StandIn.login(me, "pw");
		final ShangquanActivity feed = feed();
		final View root = feed.getWindow().getDecorView();
		// Two replies by another account make the banner read 2 followed by news_count_tip, and
		// the post's row shows the think_talk label with 2.
		assertTrue(StandIn.idleUntil(() -> shows(root, "2" + feed.getString(R.string.news_count_tip))));
		assertTrue(StandIn.idleUntil(() -> row(feed, "Kettle repair tips") != null));
		assertTrue(shows(row(feed, "Kettle repair tips"), feed.getString(R.string.think_talk) + " 2"));

		((View) root.findViewWithTag("newsTextView").getParent()).performClick();
		Intent next = shadowOf(feed).getNextStartedActivity();
		assertEquals(ShangquanNewsActivity.class.getName(), next.getComponent().getClassName());
		final ShangquanNewsActivity news = StandIn.start(ShangquanNewsActivity.class, next);
		assertTrue(StandIn.idleUntil(() -> shows(news.findViewById(R.id.newsLayout), "Wu Fang: One more question")));
		news.findViewById(R.id.btnClear).performClick();
		assertTrue(StandIn.idleUntil(() -> ((LinearLayout) news.findViewById(R.id.newsLayout)).getChildCount() == 0));
		// refreshUnReadCount asks for the count again after the clear, and the banner for 2 must
		// then disappear.
		feed.refreshUnReadCount();
		assertTrue(StandIn.idleUntil(() -> !shows(root, "2" + feed.getString(R.string.news_count_tip))));
	}

	@Test
	public void praiseAndUnpraiseAPost() throws Exception {
		String me = account("Zheng He");
		String writer = account("Wang Bo");
		String post = StandIn.server().addPost(writer, "", "", "White tea arrived");
		StandIn.login(me, "pw");
		final ShangquanActivity feed = feed();
		assertTrue(StandIn.idleUntil(() -> row(feed, "White tea arrived") != null));
		final String likes = feed.getString(R.string.good);

		row(feed, "White tea arrived").findViewById(R.id.praiseLayout).performClick();
		// After the first tap the row shows good with 1, the server records this account as
		// praisedBy, and the stored copy marks the post praised true.
		assertTrue(StandIn.idleUntil(() -> shows(row(feed, "White tea arrived"), likes + " 1")));
		assertEquals(me, StandIn.server().post(post).get("praisedBy"));
		assertEquals("true", new ShangquanService(feed).getAllShangquan().stream()
				.filter(m -> post.equals(m.get("msgId"))).findFirst().get().get("praised"));

		row(feed, "White tea arrived").findViewById(R.id.praiseLayout).performClick();
		// A second tap undoes the praise: the count returns to 0 and praisedBy becomes empty.
		assertTrue(StandIn.idleUntil(() -> shows(row(feed, "White tea arrived"), likes + " 0")));
		assertEquals("", StandIn.server().post(post).get("praisedBy"));
	}

	@Test
	public void praisingTwiceIsRefused() throws Exception {
		String me = account("Feng Yi");
		String writer = account("Chen Lu");
		String post = StandIn.server().addPost(writer, "", "", "Oolong tasting");
		StandIn.login(me, "pw");
		final ShangquanActivity feed = feed();
		assertTrue(StandIn.idleUntil(() -> row(feed, "Oolong tasting") != null));
		// Praised meanwhile on another device.
		send("square", "praiseMessage", "&msgIdentity=" + post);

		// The feed still shows 0 because it loaded before the other device's praise; the server
		// refuses this tap, the tip_has_praised toast shows and the count stays 0.
		row(feed, "Oolong tasting").findViewById(R.id.praiseLayout).performClick();
		assertTrue(StandIn.idleUntil(() -> feed.getString(R.string.tip_has_praised).equals(toast())));
		assertTrue(shows(row(feed, "Oolong tasting"), feed.getString(R.string.good) + " 0"));
	}

	@Test
	public void deleteOwnPost() throws Exception {
		String me = account("Jiang Wei");
		String post = StandIn.server().addPost(me, "", "", "Old teapot, free");
		StandIn.login(me, "pw");
		final ShangquanActivity feed = feed();
		assertTrue(StandIn.idleUntil(() -> row(feed, "Old teapot, free") != null));
		final View row = row(feed, "Old teapot, free");

		row.findViewById(R.id.del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog hides the row with GONE, and the server marks the post hidden.
		assertTrue(StandIn.idleUntil(() -> row.getVisibility() == View.GONE));
		assertEquals("true", StandIn.server().post(post).get("hidden"));
	}

	@Test
	public void deleteRefusedKeepsThePost() throws Exception {
		String me = account("Han Xin");
		String post = StandIn.server().addPost(me, "", "", "Bamboo tray");
		StandIn.login(me, "pw");
		final ShangquanActivity feed = feed();
		assertTrue(StandIn.idleUntil(() -> row(feed, "Bamboo tray") != null));
		final View row = row(feed, "Bamboo tray");
		// Deleted meanwhile on another device: the server no longer has it to delete.
		send("square", "hideMessage", "&msgIdentity=" + post);

		row.findViewById(R.id.del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server refuses the delete; the failed toast shows and the row stays visible.
		assertTrue(StandIn.idleUntil(() -> feed.getString(R.string.failed).equals(toast())));
		assertEquals(View.VISIBLE, row.getVisibility());
	}

	@Test
	public void openingAPostKeepsItInTheHistory() throws Exception {
		String me = account("Lu Xun");
		String writer = account("Ba Jin");
		String post = StandIn.server().addPost(writer, "", "", "Pu-erh cakes");
		StandIn.login(me, "pw");
		final ShangquanActivity feed = feed();
		assertTrue(StandIn.idleUntil(() -> row(feed, "Pu-erh cakes") != null));

		row(feed, "Pu-erh cakes").performClick();
		// Opening the row writes it to shangquan_history before the detail starts. The test reads
		// that table straight from the database, and closedb releases the database even when an
		// assertion fails.
		SQLiteDatabase db = DBHolder.getDatabase();
		try (Cursor history = db.rawQuery("select summary from shangquan_history where msgId=?", new String[] { post })) {
			assertTrue(history.moveToFirst());
			assertEquals("Pu-erh cakes", history.getString(0));
		} finally {
			DBHolder.closedb(db);
		}
		Intent next = shadowOf(feed).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
		// The detail intent carries FROM_SHANGQUAN true, the post id as msgId and the server's
		// cpcode for the post as serverCode.
		assertTrue(next.getBooleanExtra(ShangquanActivity.FROM_SHANGQUAN, false));
		assertEquals(post, next.getStringExtra("msgId"));
		assertEquals(StandIn.server().post(post).get("cpcode"), next.getStringExtra("serverCode"));
		// Its group talk: the detail asks for it under the reader's name ("Lu Xun").
		row(feed, "Pu-erh cakes").findViewById(R.id.quanlishuo).performClick();
		next = shadowOf(feed).getNextStartedActivityForResult().intent;
		// The talk button starts the detail for a result, with scene set to circle.
		assertEquals("circle", next.getStringExtra("scene"));
		final NewsDetailActivity talk = StandIn.start(NewsDetailActivity.class, next);
		assertTrue(StandIn.idleUntil(() -> shows(talk.linearLayout, "Pu-erh cakes")));

		// A post sharing an article shows the article, which opens the article's note.
		String note = StandIn.server().addNote(writer, "Brewing guide", "Three steps");
		String code = StandIn.server().qyescodeOf(writer);
		String article = new JSONObject().put("title", "Brewing guide").put("code", note).put("summary", "Three steps").put("qyescode", code)
				.put("msgIdentity", note).toString();
		// The account shares the note as an article through saveMessage with an empty summary; the
		// JSON is URL-encoded because it travels in the query string. reload(null) then fetches
		// the feed again.
		send("square", "saveMessage", "&summary=&attachArticleInfo=" + URLEncoder.encode(article, "UTF-8"));
		feed.reload(null);
		assertTrue(StandIn.idleUntil(() -> row(feed, "Brewing guide") != null));
		row(feed, "Brewing guide").performClick();
		next = shadowOf(feed).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(note, next.getStringExtra("msgId"));
		// The article's row opens its note, not the post: msgId is the note and serverCode is the
		// writer's company code.
		assertEquals(code, next.getStringExtra("serverCode"));
		// The article's note opens with its fields and the article, which opens its page.
		final NewsDetailActivity detail = StandIn.start(NewsDetailActivity.class, next);
		assertTrue(StandIn.idleUntil(() -> shows(detail.linearLayout, "Three steps")));
		View card = detail.first_mst_layout.findViewById(R.id.articleOfNote);
		assertTrue(shows(card, "Brewing guide"));
		card.performClick();
		next = shadowOf(detail).getNextStartedActivity();
		assertEquals(TuwenWebViewActivity.class.getName(), next.getComponent().getClassName());
		// The card opens TuwenWebViewActivity at the website server URL followed by /thing/, the
		// company code and the note id.
		assertEquals(WebsiteServiceInvoker.getWebsiteServerURL() + "/thing/" + code + "/" + note, next.getStringExtra("url"));
	}

	@Test
	public void aPostsPicturesShowInTheFeedAndItsDetail() throws Exception {
		String me = account("Bing Xin");
		// An organisation with a column owned by the account gives the editor a scope to post to;
		// the test waits for its button on the feed first.
		String org = StandIn.server().addOrg(me, "Harbour Walks", "1");
		StandIn.server().addColumn(org, "Photos");
		StandIn.login(me, "pw");
		final ShangquanActivity feed = feed();
		assertTrue(StandIn.idleUntil(() -> feed.findViewById(R.id.lanmuLayout).findViewWithTag(org) != null));
		// Two pictures handed to the post editor, as a share from the gallery hands them, on a device with its storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ArrayList<String> pictures = new ArrayList<>();
		for (String name : new String[] { "pier.jpg", "crane.jpg" }) {
			File picture = new File(feed.getCacheDir(), name);
			try (FileOutputStream out = new FileOutputStream(picture)) {
				// Each picture is a 40 by 30 bitmap compressed to JPEG in the feed's cache
				// directory; only the file paths go to the editor.
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			pictures.add(picture.getAbsolutePath());
		}
		final CreateShangquanActivity editor = StandIn.start(CreateShangquanActivity.class, new Intent().putExtra(NewsList4TuwenActivity.FILE_PATH, pictures));
		LinearLayout added = (LinearLayout) editor.findViewById(R.id.picturesLayout);
		// The editor adds one view per path it received under FILE_PATH.
		assertTrue(StandIn.idleUntil(() -> added.getChildCount() == 2));
		((EditText) editor.findViewById(R.id.contentEditText)).setText("Harbour walk");
		editor.findViewById(R.id.scopeTextView).performClick();
		// Picks item 0 of the scope dialog; the editor finishes after sending.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		editor.findViewById(R.id.send_btn).performClick();
		assertTrue(StandIn.idleUntil(editor::isFinishing));

		feed.reload(null);
		assertTrue(StandIn.idleUntil(() -> row(feed, "Harbour walk") != null));
		// Its row shows the first, loaded as its middle-sized copy in place of the placeholder.
		ImageView first = (ImageView) row(feed, "Harbour walk").findViewById(R.id.image);
		// The image counts as loaded only once its drawable no longer comes from the default_image
		// resource.
		assertTrue(StandIn.idleUntil(() -> first.getDrawable() != null && shadowOf(first.getDrawable()).getCreatedFromResId() != R.drawable.default_image));
		row(feed, "Harbour walk").performClick();
		NewsDetailActivity detail = StandIn.start(NewsDetailActivity.class, shadowOf(feed).getNextStartedActivity());
		// The detail's picture grid must be visible with an adapter that holds both pictures.
		assertTrue(StandIn.idleUntil(() -> {
			GridView grid = (GridView) detail.linearLayout.findViewById(R.id.pictures_gridview);
			return grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
		}));
	}

	@Test
	public void repliesOfOwnPostShowOneRowPerReader() throws Exception {
		String me = account("Cao Xue");
		String reader = account("Lin Dai");
		SnsServer server = StandIn.server();
		String post = server.addPost(me, "", "", "Jasmine tea recipe");
		server.replyToPost(reader, post, "Which water?");
		StandIn.login(me, "pw");
		// As the notes list opens the user's own circle post.
		Intent open = new Intent().putExtra("rootMsgIdentity", post).putExtra("createUser", me)
				.putExtra("serverCode", server.post(post).get("cpcode")).putExtra("summary", "Jasmine tea recipe");
		final ShangquanRepliesActivity replies = StandIn.start(ShangquanRepliesActivity.class, open);
		assertTrue(StandIn.idleUntil(() -> shows(replies.linearLayout, "Which water?")));
		assertTrue(shows(replies.linearLayout, "Lin Dai"));
		assertEquals("Jasmine tea recipe", ((TextView) replies.findViewById(R.id.titleTextView)).getText().toString());
		// The reply session is stored under the post and the session id SQS- plus the reader's
		// login id, with the last reply text and the reader in receiverInfo.
		Map<String, String> session = new ShangquanService(replies).getMsgByRootMsgIdentityAndSessionId(post, "SQS-" + reader);
		assertEquals("Which water?", session.get("lastContent"));
		assertTrue(session.get("receiverInfo").contains(reader));

		replies.linearLayout.getChildAt(0).performClick();
		Intent next = shadowOf(replies).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
		// Tapping the reader's row opens the detail on that same session id.
		assertEquals("SQS-" + reader, next.getStringExtra("sessionId"));
	}

	@Test
	public void commentOnAPost() throws Exception {
		String me = account("Yue Fei");
		String writer = account("Qin Hui");
		SnsServer server = StandIn.server();
		String post = server.addPost(writer, "", "", "Longjing in stock");
		StandIn.login(me, "pw");
		// The comment screen is started with only msgId.
		final ShangquanCmtActivity comments = StandIn.start(ShangquanCmtActivity.class, new Intent().putExtra("msgId", post));
		comments.remarkEditText.setText("Reserve two tins");
		comments.findViewById(R.id.send_btn).performClick();
		assertTrue(StandIn.idleUntil(() -> shows(comments.linearLayout, "Yue Fei: Reserve two tins")));
		// The server keeps the comment as login id, colon and text, while the screen shows the
		// writer's name; the input is emptied after sending.
		assertEquals(List.of(me + ": Reserve two tins"), server.comments(post));
		assertEquals("", comments.remarkEditText.getText().toString());
	}

	@Test
	public void newPostGoesToTheChosenColumn() throws Exception {
		String me = account("Li Bai");
		String owner = account("Du Fu");
		SnsServer server = StandIn.server();
		String org = server.addOrg(owner, "Poets Tea House", "1");
		server.addMember(org, me, false);
		String column = server.addColumn(org, "Events");
		// Adds a form type of the account's company with no components; the two notes of that type
		// make up the articles list.
		String articles = server.addFormType(server.qyescodeOf(me), "{\"name\":\"图文\",\"components\":[]}");
		String article = server.addNoteOfType(me, articles, "Tea picking");
		server.addNoteOfType(me, articles, "Oolong roasting");
		StandIn.login(me, "pw");
		final ShangquanActivity feed = feed();
		assertTrue(StandIn.idleUntil(() -> feed.findViewById(R.id.lanmuLayout).findViewWithTag(org) != null));

		// Calls the feed's new-post handler directly, with a null view.
		feed.add(null);
		Intent create = shadowOf(feed).getNextStartedActivity();
		assertEquals(CreateShangquanActivity.class.getName(), create.getComponent().getClassName());
		final CreateShangquanActivity editor = StandIn.start(CreateShangquanActivity.class, create);
		editor.findViewById(R.id.send_btn).performClick();
		// Sending with empty text is refused with value_no_allow_blank, filled with the post_text
		// label.
		assertEquals(editor.getString(R.string.value_no_allow_blank, editor.getString(R.string.post_text)), toast());
		((EditText) editor.findViewById(R.id.contentEditText)).setText("Moon festival tasting");
		// The articles list: the writer's picture-and-text notes; the one tapped goes with the post.
		editor.findViewById(R.id.article_name).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		NewsList4TuwenActivity list = StandIn.start(NewsList4TuwenActivity.class, pick);
		assertTrue(StandIn.idleUntil(() -> list.linearLayout.getChildCount() == 2));
		// Its search narrows it to the articles whose title holds the words.
		EditText key = (EditText) list.findViewById(R.id.search_edittext);
		key.setText("picking");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Searching for picking keeps only the note whose title holds that word.
		assertTrue(StandIn.idleUntil(() -> list.linearLayout.getChildCount() == 1 && shows(list.linearLayout, "Tea picking")));
		list.linearLayout.getChildAt(0).performClick();
		StandIn.returnResult(list, editor, pick);
		editor.findViewById(R.id.send_btn).performClick();
		// With text and an article but no column chosen, sending asks for a column.
		assertEquals(editor.getString(R.string.choose_column), toast());

		editor.findViewById(R.id.scopeTextView).performClick();
		AlertDialog columns = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(columns).clickOnItem(0);
		editor.findViewById(R.id.send_btn).performClick();
		assertTrue(StandIn.idleUntil(() -> editor.isFinishing()));
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(editor).getResultCode());
		String post = server.postBySummary("Moon festival tasting");
		assertNotNull(post);
		assertEquals(column, server.post(post).get("spId"));
		assertEquals(org, server.post(post).get("cpcode"));
		// The stored post carries the column, its organisation, and article JSON whose msgIdentity
		// is the chosen note.
		assertEquals(article, new JSONObject(server.post(post).get("article")).getString("msgIdentity"));

		// Handing the editor's result back to the feed brings the new post in, shown under its
		// article's title.
		shadowOf(feed).receiveResult(create, android.app.Activity.RESULT_OK, null);
		assertTrue(StandIn.idleUntil(() -> row(feed, "Tea picking") != null));
	}
}
