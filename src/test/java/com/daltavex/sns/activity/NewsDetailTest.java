/*
 * Robolectric tests of NewsDetailActivity, the screen of one note, opened the way a tap on its row
 * in MainActivity's notes list opens it. The screen runs against SnsServer, which holds per-test
 * accounts and one note from WRITER to ME. Tests type comments, use the tools panel, the
 * participants screen and the share popup, then check the server's comments and note state and the
 * device's NewsService and MsgService rows. Sending is asynchronous: a queued comment is sent once
 * SyncNoteService runs, so tests call startSync and poll with StandIn.idleUntil. The helpers find,
 * row, sent, readings and shownTexts walk view trees, and main is reused between the opens within
 * one test.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.zhumu.ZhuMuSDK;
import com.daltavex.sns.MediaScannerStandIn;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.ShadowMicrophone;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.gallery.PhotoActivity;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import com.daltavex.sns.service.SyncNoteService;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A note's detail screen: its comments, favourite, sharing, meeting and participants. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailTest {

	/** Accounts of this test alone: the server stand-in lives as long as the whole run. */
	private final String ME = account(1);
	private final String WRITER = account(2);
	/**
	 * A third account, registered on the server only by the tests that need it.
	 */
	private final String THIRD = account(3);

	private SnsServer server;
	/**
	 * Server id of the note made in setup. Its comments and state are kept under this id.
	 */
	private String msgIdentity;
	/**
	 * Made on the first open and reused afterwards. A test sets it back to null after switching
	 * accounts, so the next open builds a fresh list.
	 */
	private MainActivity main;

	@Before
	public void noteToMe() throws Exception {
		// The device's storage is mounted, as files are kept there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StandIn.server();
		server.addUser(ME, "secret61", "Li Na");
		server.addUser(WRITER, "secret62", "Sun Tao");
		msgIdentity = server.addNote(WRITER, "Check the boiler", "Pressure drops at night", ME);
		StandIn.login(ME, "secret61");
	}

	private static String account(int n) {
		// Eleven digits: "139", then seven digits taken from nanoTime / 10 mod 10^7, then n. For
		// example, nanoTime 123456789012 gives 5678901, and n = 1 gives "13956789011".
		return "139" + String.format("%07d", System.nanoTime() / 10 % 10000000) + n;
	}

	/** Opens the note from the notes list as a tap on its row does. */
	NewsDetailActivity open(String title) throws Exception {
		if (main == null) {
			main = NoteRows.open(MainActivity.class, new Intent().putExtra("fromlogin", true));
		}
		// The list loads asynchronously, so the test waits until the title appears in the current
		// tab.
		assertTrue(StandIn.idleUntil(() -> find(main.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(), title) != null));
		// The row is taken once the list has settled, as a user waits for it: a reload stores the rows again under new ids.
		NoteRows.settle();
		NewsActivity list = (NewsActivity) main.getLocalActivityManager().getCurrentActivity();
		View row = find(list.getWindow().getDecorView(), title);
		// The title's text view has no listener itself, so the loop climbs to the ancestor that
		// takes the tap.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		// What was started until now is left behind.
		while (shadowOf(list).getNextStartedActivity() != null) {
		}
		while (shadowOf(list).getNextStartedActivityForResult() != null) {
		}
		row.performClick();
		// The list starts the detail screen for a result.
		Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
		NewsDetailActivity detail = StandIn.start(NewsDetailActivity.class, next);
		// A device's window gives its first text field the focus.
		detail.findViewById(R.id.remark).requestFocus();
		shadowOf(detail).setCurrentFocus(detail.findViewById(R.id.remark));
		return detail;
	}

	/**
	 * Depth-first search for the first TextView whose whole text equals the given text, whether it
	 * is visible or not. It returns null when there is none.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Pulls the comment list down from its top or up from its end, as a finger does. */
	static void pull(NewsDetailActivity detail, boolean down) throws Exception {
		View pull = detail.findViewById(R.id.pull_refresh_scrollview);
		long t = android.os.SystemClock.uptimeMillis();
		int from = down ? 10 : 300;
		int sign = down ? 1 : -1;
		detail.mScrollView.scrollTo(0, down ? 0 : detail.mScrollView.getChildAt(0).getHeight());
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
		for (int y = 20; y <= 600; y += 20) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, from + sign * y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 10, from + sign * 600, 0));
	}

	static boolean shows(NewsDetailActivity detail, String text) {
		return find(detail.getWindow().getDecorView(), text) != null;
	}

	/** The texts "Reading N" of the comment list, top to bottom. */
	static List<String> readings(View v, List<String> found) {
		// Collected in view-tree order, which is the list's top-to-bottom order.
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("Reading ")) {
			found.add(((TextView) v).getText().toString());
		}
		// The ViewGroup check sits in the loop condition, so a plain view simply has no children
		// to visit.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			readings(((ViewGroup) v).getChildAt(i), found);
		}
		return found;
	}

	@Test
	public void openShowsNoteAndCommentsPagesOlderOnesAndKeepsTheDraft() throws Exception {
		// Read once before the comments came: the note is on the device, its comments not.
		NewsDetailActivity first = open("Check the boiler");
		assertTrue(StandIn.idleUntil(() -> shows(first, "Pressure drops at night")));
		first.findViewById(R.id.back).performClick();
		for (int i = 1; i <= 25; i++) {
			server.addComment(WRITER, msgIdentity, "Reading " + i);
		}
		NewsDetailActivity detail = open("Check the boiler");
		assertTrue(StandIn.idleUntil(() -> shows(detail, "Pressure drops at night") && shows(detail, "Reading 25")));
		// With 25 comments, the first load shows the newest ten, 25 down to 16, and not 15.
		assertTrue(shows(detail, "Reading 16"));
		assertFalse(shows(detail, "Reading 15"));
		// Older comments come ten at a time, after the oldest shown, as the list is pulled either way.
		pull(detail, false);
		assertTrue(StandIn.idleUntil(() -> shows(detail, "Reading 6")));
		pull(detail, true);
		assertTrue(StandIn.idleUntil(() -> shows(detail, "Reading 1")));
		List<String> all = new ArrayList<>();
		for (int i = 25; i >= 1; i--) {
			all.add("Reading " + i);
		}
		// All 25 in one list, newest at the top, with no gaps and no duplicates.
		assertEquals(all, readings(detail.linearLayout, new ArrayList<>()));

		// Leaving marks the note read and keeps what was typed for the next visit.
		((EditText) detail.findViewById(R.id.remark)).setText("Half a thought");
		detail.findViewById(R.id.back).performClick();
		assertTrue(detail.isFinishing());
		// Leaving clears the unread count to "0".
		assertEquals("0", new NewsService(detail).getNewsByRootMsgIdentity(msgIdentity).get("unread"));
		NewsDetailActivity again = open("Check the boiler");
		// The draft typed before leaving is back in the comment box.
		assertEquals("Half a thought", ((EditText) again.findViewById(R.id.remark)).getText().toString());
	}

	@Test
	public void pushedCommentShowsAtTheTopOfTheOpenThread() throws Exception {
		server.addComment(WRITER, msgIdentity, "Reading 1");
		NewsDetailActivity detail = open("Check the boiler");
		assertTrue(StandIn.idleUntil(() -> shows(detail, "Reading 1")));
		server.addComment(WRITER, msgIdentity, "Reading 2");
		// The broadcast a push produces, limited to this package and naming the open thread.
		detail.sendBroadcast(new Intent("com.daltavex.sns.comment.receiver").setPackage(detail.getPackageName())
				.putExtra("rootMsgIdentity", detail.rootMsgIdetity));
		assertTrue(StandIn.idleUntil(() -> shows(detail, "Reading 2")));
		// The pushed comment goes above the older one.
		assertEquals(List.of("Reading 2", "Reading 1"), readings(detail.linearLayout, new ArrayList<>()));
	}

	@Test
	public void buttonLinkGetsTheTokenOnlyOnTheAppsOwnHost() throws Exception {
		// A form type whose single EditText component has the id "link", which the note's form
		// content fills in below.
		String type = server.addFormType(server.qyescodeOf(WRITER),
				"{\"name\":\"Offer\",\"components\":[{\"id\":\"link\",\"display\":\"按钮链接\",\"component\":\"EditText\"}]}");
		String own = System.getProperty("sns.server") + "/sc/offer?id=1";
		// A foreign host and the app's own host, which comes from "sns.server". Only the own host
		// gets the token and the login id appended.
		for (String link : new String[] { "http://elsewhere.example/offer?id=1", own }) {
			boolean ownHost = link.equals(own);
			String title = ownHost ? "Own offer" : "Other offer";
			// The note is posted as the writer through saveMessage, then the test logs back in as
			// ME to open it.
			StandIn.login(WRITER, "secret62");
			String receiver = new org.json.JSONObject().put("type", "0").put("loginId", ME).put("qyescode", server.qyescodeOf(ME)).put("name", "Li Na").toString();
			NoteRows.send("shangtan", "saveMessage", "&sendType=new&title=" + java.net.URLEncoder.encode(title, "UTF-8") + "&formTypeId=" + type + "&formContent="
					+ java.net.URLEncoder.encode("[{\"id\":\"link\",\"value\":\"" + link + "\"}]", "UTF-8") + "&receiverInfo="
					+ java.net.URLEncoder.encode("[" + receiver + "]", "UTF-8"));
			StandIn.login(ME, "secret61");
			// Reset so that open builds a new main screen for the account just logged in.
			main = null;
			NewsDetailActivity detail = open(title);
			assertTrue(StandIn.idleUntil(() -> shows(detail, link)));
			find(detail.getWindow().getDecorView(), link).performClick();
			String opened = shadowOf(detail).getNextStartedActivity().getStringExtra("url");
			// The own link gets "&mtn=" plus the token and "&loginId=" plus the account, while the
			// foreign link passes unchanged.
			assertEquals(ownHost ? link + "&mtn=" + QyesApp.token + "&loginId=" + ME : link, opened);
		}
	}

	/** The row of the comment showing this text. */
	static View row(NewsDetailActivity detail, String text) {
		View v = find(detail.linearLayout, text);
		// Climbs from the text to the row tagged with a string starting "cmt@". It returns null
		// when the text is not found or no ancestor carries such a tag.
		while (v != null && !(v.getTag() instanceof String && ((String) v.getTag()).startsWith("cmt@"))) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		return v;
	}

	/** Whether the comment row shows its time, as a sent one does, with no sending or error mark. */
	static boolean sent(View row) {
		// null counts as not sent. A row is sent when its time is visible and its status mark is
		// not.
		return row != null && row.findViewById(R.id.time).getVisibility() == View.VISIBLE
				&& row.findViewById(R.id.send_status).getVisibility() != View.VISIBLE;
	}

	/** Runs the background sync service, which sends queued comments. */
	static void startSync() {
		Robolectric.buildService(SyncNoteService.class).create();
	}

	@Test
	public void textAndEmotionCommentsAreSent() throws Exception {
		NewsDetailActivity detail = open("Check the boiler");
		assertTrue(StandIn.idleUntil(() -> shows(detail, "Pressure drops at night")));
		((EditText) detail.findViewById(R.id.remark)).setText("Valve replaced");
		detail.findViewById(R.id.news_detail_send_btn).performClick();
		// The row appears at once, but it is not sent before the sync runs, and the box is already
		// cleared.
		View row = row(detail, "Valve replaced");
		assertFalse(sent(row));
		assertEquals("", ((EditText) detail.findViewById(R.id.remark)).getText().toString());
		startSync();
		assertTrue(StandIn.idleUntil(() -> sent(row)));
		assertEquals(List.of(ME + ": Valve replaced"), server.comments(msgIdentity));

		// An emotion goes the same way, as its code.
		Thread.sleep(1100);
		detail.findViewById(R.id.emotion).performClick();
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) ((ViewPager) detail.findViewById(R.id.emotionViewPager)).getChildAt(0).findViewById(R.id.emotionGridView);
		// Taps position 2 of the first emotion page. The expected code below ends in "0,2".
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		assertTrue(StandIn.idleUntil(() -> server.comments(msgIdentity).size() == 2));
		assertEquals(ME + ": #@qp,0,2", server.comments(msgIdentity).get(1));
	}

	@Test
	public void overlongCommentIsRefused() throws Exception {
		NewsDetailActivity detail = open("Check the boiler");
		// One character over the 1000-character limit.
		String text = "x".repeat(1001);
		((EditText) detail.findViewById(R.id.remark)).setText(text);
		detail.findViewById(R.id.news_detail_send_btn).performClick();
		assertEquals("A comment can hold at most 1000 characters", ShadowToast.getTextOfLatestToast());
		// A refused comment keeps its text in the box and adds no row.
		assertEquals(text, ((EditText) detail.findViewById(R.id.remark)).getText().toString());
		assertNull(row(detail, text));
	}

	/** Opens the tools panel and taps one of its tools. */
	static void tool(NewsDetailActivity detail, int id) throws InterruptedException {
		// A tool acts once a second at most.
		Thread.sleep(1100);
		// Opens the tools panel, then taps the tool.
		detail.findViewById(R.id.ll_opentools).performClick();
		detail.findViewById(id).performClick();
	}

	/**
	 * Substring match against every comment on the server.
	 */
	static boolean serverHolds(SnsServer server, String msgIdentity, String part) {
		for (String c : server.comments(msgIdentity)) {
			if (c.contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	@Config(shadows = ShadowMicrophone.class)
	public void photoFileVideoAndVoiceCommentsCarryTheirFiles() throws Exception {
		// Installed before the screen opens. Its pathOf turns the camera's output Uri into the
		// file path written below.
		MediaScannerStandIn.install();
		NewsDetailActivity detail = open("Check the boiler");
		assertTrue(StandIn.idleUntil(() -> shows(detail, "Pressure drops at night")));
		// Sync runs from the start, so each file comment is sent once it is queued.
		startSync();

		// A file picked on the file screen.
		tool(detail, R.id.addAttachment);
		Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(FileActivity.class.getName(), pick.getComponent().getClassName());
		// The file is written before FileActivity starts, so its list includes it.
		File report = new File(Environment.getExternalStorageDirectory(), "report.txt");
		Files.write(report.toPath(), "Boiler log: 1.2 bar".getBytes("UTF-8"));
		FileActivity files = StandIn.start(FileActivity.class, pick);
		ListView list = (ListView) files.findViewById(R.id.fileListView);
		// Taps each entry named "report.txt", passing the position as both position and id.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("report.txt".equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
		// The file screen's result is handed to the detail screen, as the system would do.
		shadowOf(detail).receiveResult(pick, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		assertTrue(StandIn.idleUntil(() -> serverHolds(server, msgIdentity, "[file report.txt]")));
		// The uploaded bytes must equal the local file's bytes exactly.
		assertArrayEquals(Files.readAllBytes(report.toPath()), server.uploadedFile("report.txt"));
		assertTrue(StandIn.idleUntil(() -> sent(row(detail, "report.txt"))));

		// A photo from the camera, kept as taken.
		tool(detail, R.id.picture);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent camera = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(MediaScannerStandIn.pathOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		// Writes an 8 by 6 JPEG where the camera was told to save it, before reporting RESULT_OK.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
		Intent look = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(PhotoActivity.class.getName(), look.getComponent().getClassName());
		// PhotoActivity returns with isYuanTu set to true.
		shadowOf(detail).receiveResult(look, Activity.RESULT_OK, new Intent().putExtra("isYuanTu", true));
		assertTrue(StandIn.idleUntil(() -> serverHolds(server, msgIdentity, "[file " + photo.getName() + "]")));

		// A short video from the camera.
		tool(detail, R.id.shortvideo);
		ShadowLooper.idleMainLooper();
		Intent record = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
		File video = new File(MediaScannerStandIn.pathOf((Uri) record.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		shadowOf(detail).receiveResult(record, Activity.RESULT_OK, null);
		assertTrue(StandIn.idleUntil(() -> serverHolds(server, msgIdentity, "[file " + video.getName() + "]")));

		// A voice message: hold the talk button, then let go.
		Thread.sleep(1100);
		detail.findViewById(R.id.microphone).performClick();
		ShadowLooper.idleMainLooper();
		View talk = detail.findViewById(R.id.talk_btn);
		// Down, a long click, then time on both the wall clock and the main looper before the
		// finger is lifted.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		talk.performLongClick();
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(StandIn.idleUntil(() -> serverHolds(server, msgIdentity, ".amr]")));
		// Four comments on the server: the file, the photo, the video and the voice message.
		assertEquals(4, server.comments(msgIdentity).size());
	}

	/** The content of the popup window shown last. */
	static View popup() {
		// Runs pending work first, so the popup that work shows is the latest one.
		ShadowLooper.idleMainLooper();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void failedCommentIsResent() throws Exception {
		NewsDetailActivity detail = open("Check the boiler");
		assertTrue(StandIn.idleUntil(() -> shows(detail, "Pressure drops at night")));
		startSync();
		ConnectivityManager cm = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be restored later. A null active network makes the device
		// offline.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		((EditText) detail.findViewById(R.id.remark)).setText("Gauge reads 2 bar");
		detail.findViewById(R.id.news_detail_send_btn).performClick();
		View row = row(detail, "Gauge reads 2 bar");
		// A failed comment shows its status mark, hides its time, and reaches no server.
		assertEquals(View.VISIBLE, row.findViewById(R.id.send_status).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.time).getVisibility());
		assertEquals(List.of(), server.comments(msgIdentity));

		// Offline, the error mark's resend only says so.
		row.findViewById(R.id.send_status).performClick();
		// The resend item of the popup that the status mark opens.
		popup().findViewById(R.id.resent).performClick();
		assertEquals(detail.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());
		// Back online, the error mark offers to send it again.
		shadowOf(cm).setActiveNetworkInfo(network);
		row.findViewById(R.id.send_status).performClick();
		popup().findViewById(R.id.resent).performClick();
		assertTrue(StandIn.idleUntil(() -> sent(row)));
		assertEquals(List.of(ME + ": Gauge reads 2 bar"), server.comments(msgIdentity));
	}

	/** The device's geocoder: every Geocoder finds the same addresses. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static, so a test can set it before the tool runs and every Geocoder instance returns
		 * it. It defaults to an empty list.
		 */
		static List<Address> addresses = List.of();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void locationCommentFromThePickerOrTheGeocoder() throws Exception {
		NewsDetailActivity detail = open("Check the boiler");
		assertTrue(StandIn.idleUntil(() -> shows(detail, "Pressure drops at night")));
		startSync();
		tool(detail, R.id.locate);
		Intent search = shadowOf(detail).getNextStartedActivityForResult().intent;
		// The search screen is started by hand from the detail screen's intent, and its result is
		// passed back by hand.
		PoiAroundSearchActivity picker = StandIn.start(PoiAroundSearchActivity.class, search);
		((EditText) picker.findViewById(R.id.poiNameEditText)).setText("Boiler room");
		((EditText) picker.findViewById(R.id.longitudeEditText)).setText("116.40");
		((EditText) picker.findViewById(R.id.latitudeEditText)).setText("39.90");
		// Waits past the one-second limit on taps before confirming the place.
		Thread.sleep(1100);
		picker.findViewById(R.id.btnOK).performClick();
		shadowOf(detail).receiveResult(search, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(StandIn.idleUntil(() -> server.comments(msgIdentity).size() == 1));
		// The comment reads as the place name, then "@", the name, and then longitude,latitude as
		// typed.
		assertEquals(ME + ": Boiler room @Boiler room:116.40,39.90", server.comments(msgIdentity).get(0));
		assertTrue(StandIn.idleUntil(() -> sent(row(detail, "Boiler room"))));

		// Abroad the place comes from the device's location through the geocoder.
		QyesApp.american = true;
		try {
			Location here = new Location(LocationManager.NETWORK_PROVIDER);
			here.setLatitude(51.5);
			here.setLongitude(-0.12);
			shadowOf((LocationManager) detail.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
			Address address = new Address(Locale.UK);
			address.setCountryName("UK");
			address.setAdminArea("London");
			address.setThoroughfare("Strand");
			DeviceGeocoder.addresses = List.of(address);
			tool(detail, R.id.locate);
			assertTrue(StandIn.idleUntil(() -> server.comments(msgIdentity).size() == 2));
			// Country, admin area and thoroughfare joined with no separator, both as the text and
			// after the "@".
			assertEquals(ME + ": UKLondonStrand @UKLondonStrand", server.comments(msgIdentity).get(1));
		} finally {
			QyesApp.american = false;
		}
	}

	@Test
	public void favouriteAndUnfavourite() throws Exception {
		NewsDetailActivity detail = open("Check the boiler");
		// The button is enabled only once the note's state has loaded.
		assertTrue(StandIn.idleUntil(() -> detail.favoriteBtn.isEnabled() && shows(detail, "Pressure drops at night")));
		detail.favoriteBtn.performClick();
		assertTrue(StandIn.idleUntil(() -> server.isFavorite(msgIdentity, ME)));
		assertTrue(StandIn.idleUntil(() -> "Added to favourites".equals(ShadowToast.getTextOfLatestToast())));
		// The device row stores favorite as the string "true" or "false".
		assertEquals("true", new MsgService(detail).getMsgByRootMsgIdentity(msgIdentity).get("favorite"));
		detail.favoriteBtn.performClick();
		assertTrue(StandIn.idleUntil(() -> "Removed from favourites".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(server.isFavorite(msgIdentity, ME));
		assertEquals("false", new MsgService(detail).getMsgByRootMsgIdentity(msgIdentity).get("favorite"));
	}

	/** Opens the share window of the note, as "publish" of its participants does, and taps one of its targets. */
	static void share(NewsDetailActivity detail, int target) throws Exception {
		// Opens the participants screen, taps publish, and hands its result back. It then waits
		// for the share popup to show before tapping the target.
		ShowReceiversActivity receivers = participants(detail);
		Intent asked = receivers.getIntent();
		receivers.findViewById(R.id.publishLayout).performClick();
		shadowOf(detail).receiveResult(asked, shadowOf(receivers).getResultCode(), shadowOf(receivers).getResultIntent());
		assertTrue(StandIn.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing()));
		popup().findViewById(target).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void shareTheNote() throws Exception {
		NewsDetailActivity detail = open("Check the boiler");
		assertTrue(StandIn.idleUntil(() -> shows(detail, "Pressure drops at night")));
		// The other flavour's share button (its own link) is not this build's.
		assertEquals(View.GONE, detail.findViewById(R.id.shareDoulaikan).getVisibility());
		// Published from the participants screen, the note goes out as the link the server gives it.
		share(detail, R.id.copy_layout);
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		// The link is sns.server + "/daltavex/thing/" + the note's id, and the page at that link
		// shows the title as an h1.
		assertEquals(System.getProperty("sns.server") + "/daltavex/thing/" + msgIdentity, link);
		try (InputStream in = new URL(link).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>Check the boiler</h1>"));
		}

		share(detail, R.id.weixin_layout);
		SendMessageToWX.Req chat = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		assertEquals(link, ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
		// In the WeChat SDK, scene 0 sends to a chat and scene 1 to the friends timeline, which is
		// what friend_layout checks below.
		assertEquals(0, chat.scene);
		share(detail, R.id.friend_layout);
		assertEquals(1, ((SendMessageToWX.Req) WXAPIFactory.getLastRequest()).scene);
		share(detail, R.id.weibo_layout);
		assertEquals(link, ((SendMultiMessageToWeiboRequest) WeiboShareSDK.getLastRequest()).multiMessage.mediaObject.actionUrl);

		share(detail, R.id.email_layout);
		// Email goes through a chooser, so the send intent is that chooser's EXTRA_INTENT.
		Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
		share(detail, R.id.text_layout);
		Intent sms = shadowOf(detail).getNextStartedActivity();
		// An "smsto:" with no number, and the body ends with the link.
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").endsWith(link));

		// A topic or a group takes it on their own screens.
		share(detail, R.id.huati_layout);
		assertEquals(NewsList4TuwenActivity.class.getName(), shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());
		share(detail, R.id.find_layout);
		Intent group = shadowOf(detail).getNextStartedActivity();
		assertEquals(ArticleAiringActivity.class.getName(), group.getComponent().getClassName());
		assertEquals(msgIdentity, group.getStringExtra("msgIdentity"));
	}

	@Test
	public void commentActionsCopyPinWithdrawAndSaveAFile() throws Exception {
		// A note written by ME, so in this test ME is the writer, the one who may pin.
		String mine = server.addNote(ME, "Order parts", "Two valves and a gauge", WRITER);
		byte[] spec = "Valve spec, rev 2".getBytes("UTF-8");
		server.addFileComment(WRITER, mine, "spec.pdf", spec);
		NewsDetailActivity detail = open("Order parts");
		assertTrue(StandIn.idleUntil(() -> shows(detail, "spec.pdf")));
		startSync();
		((EditText) detail.findViewById(R.id.remark)).setText("Ordered two valves");
		detail.findViewById(R.id.news_detail_send_btn).performClick();
		assertTrue(StandIn.idleUntil(() -> sent(row(detail, "Ordered two valves"))));
		View text = find(detail.linearLayout, "Ordered two valves");

		text.performLongClick();
		popup().findViewById(R.id.copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Ordered two valves", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// The writer of the note pins the comment above the others, then takes it down again.
		text.performLongClick();
		popup().findViewById(R.id.appendCommentToMessage).performClick();
		// The server marks the pinned comment with a "(pinned)" suffix.
		assertTrue(StandIn.idleUntil(() -> server.comments(mine).contains(ME + ": Ordered two valves (pinned)")));
		LinearLayout pinned = (LinearLayout) detail.findViewById(R.id.appendCmt_container);
		assertTrue(StandIn.idleUntil(() -> find(pinned, "Ordered two valves") != null));
		// A long click on the pinned row shows its delete button.
		pinned.getChildAt(0).performLongClick();
		pinned.getChildAt(0).findViewById(R.id.delete_append).performClick();
		assertTrue(StandIn.idleUntil(() -> server.comments(mine).contains(ME + ": Ordered two valves")));

		// Withdrawn, it leaves the server and the screen.
		text.performLongClick();
		popup().findViewById(R.id.cancelComment).performClick();
		// After the withdrawal, only the writer's file comment remains, with its two spaces, as
		// the server stores it.
		assertTrue(StandIn.idleUntil(() -> row(detail, "Ordered two valves") == null
				&& server.comments(mine).equals(List.of(WRITER + ":  [file spec.pdf]"))));

		// A received file is saved from the file server.
		row(detail, "spec.pdf").findViewById(R.id.cmt_attachLayout).performLongClick();
		popup().findViewById(R.id.saveToLocal).performClick();
		assertTrue(StandIn.idleUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast())));
		// Saved under "shangtan_pictures" on external storage, with the bytes unchanged.
		assertArrayEquals(spec, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "shangtan_pictures/spec.pdf").toPath()));
	}

	@Test
	public void videoMeetingIsStartedAndJoinedWithItsNotices() throws Exception {
		// A fresh start of the app holds no meeting account yet.
		QyesApp.zhumuUserId = null;
		NewsDetailActivity detail = open("Check the boiler");
		assertTrue(StandIn.idleUntil(() -> shows(detail, "Pressure drops at night")));
		startSync();
		tool(detail, R.id.video);
		assertTrue(StandIn.idleUntil(() -> ZhuMuSDK.getInstance().getCurrentMeeting() != null));
		String meetingId = ZhuMuSDK.getInstance().getCurrentMeeting()[0];
		assertEquals(meetingId, detail.curMeetingId);
		assertEquals("zm" + ME, QyesApp.zhumuUserId);
		// Joining posts a notice comment, and leaving adds a second one.
		assertTrue(StandIn.idleUntil(() -> server.comments(msgIdentity).equals(List.of(ME + ": Li Na加入会议"))));
		ZhuMuSDK.getInstance().leaveMeeting();
		assertTrue(StandIn.idleUntil(() -> server.comments(msgIdentity).size() == 2));
		assertEquals(ME + ": Li Na离开会议", server.comments(msgIdentity).get(1));

		// Opened again, the note offers to join the meeting that runs in it.
		detail.findViewById(R.id.back).performClick();
		NewsDetailActivity again = open("Check the boiler");
		Button join = (Button) again.findViewById(R.id.meetingBtn);
		assertTrue(StandIn.idleUntil(() -> join.getVisibility() == View.VISIBLE));
		join.performClick();
		// Join enters the same meeting again, which posts a third notice.
		assertEquals(meetingId, ZhuMuSDK.getInstance().getCurrentMeeting()[0]);
		assertTrue(StandIn.idleUntil(() -> server.comments(msgIdentity).size() == 3));
	}

	@Test
	public void noteTakenAwayClosesTheScreen() throws Exception {
		// The list is loaded before the receiver is dropped, so the row is still there while the
		// server already refuses the note.
		main = NoteRows.open(MainActivity.class, new Intent().putExtra("fromlogin", true));
		assertTrue(StandIn.idleUntil(() -> find(main.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(), "Check the boiler") != null));
		server.dropReceiver(msgIdentity, ME);
		NewsDetailActivity detail = open("Check the boiler");
		assertTrue(StandIn.idleUntil(detail::isFinishing));
		assertEquals("You have no permission to view this message", ShadowToast.getTextOfLatestToast());
		// The result tells the list that this account may not see the note's content.
		assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("no_permission_for_msg_content", false));
	}

	/** Opens the participants of the note from its detail screen. */
	static ShowReceiversActivity participants(NewsDetailActivity detail) {
		detail.findViewById(R.id.operate).performClick();
		// The participants screen is started from the detail screen's for-result intent, then
		// idled so it loads.
		ShowReceiversActivity receivers = StandIn.start(ShowReceiversActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent);
		ShadowLooper.idleMainLooper();
		return receivers;
	}

	/** A pick of the receiver picker: one person. */
	static Intent picked(SnsServer server, String loginId, String name) {
		// One person in the receiver shape: type "0", login id, qyescode and name, inside a list
		// under the "set" extra.
		HashMap<String, String> person = new HashMap<>();
		person.put("type", "0");
		person.put("loginId", loginId);
		person.put("qyescode", server.qyescodeOf(loginId));
		person.put("name", name);
		ArrayList<Map<String, String>> set = new ArrayList<>();
		set.add(person);
		return new Intent().putExtra("set", set);
	}

	/** Taps the add cell of the participants and picks this person. */
	static void add(ShowReceiversActivity receivers, Intent pick) {
		GridView grid = (GridView) receivers.findViewById(R.id.gridview);
		// The grid's last cell is the add cell. It is built fresh from the adapter and tapped.
		grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).performClick();
		Intent picker = shadowOf(receivers).getNextStartedActivityForResult().intent;
		assertEquals(ReceiverIndexableActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(receivers).receiveResult(picker, Activity.RESULT_OK, pick);
	}

	@Test
	public void participantsAreShownMentionedAndAdded() throws Exception {
		server.addUser(THIRD, "secret63", "Zhou Yu");
		NewsDetailActivity detail = open("Check the boiler");
		assertTrue(StandIn.idleUntil(() -> shows(detail, "Pressure drops at night")));
		ShowReceiversActivity receivers = participants(detail);
		assertTrue(shows(receivers, "Sun Tao") && shows(receivers, "Li Na"));
		// Only the writer locks the receivers.
		assertEquals(View.GONE, receivers.findViewById(R.id.switchLayout).getVisibility());
		add(receivers, picked(server, THIRD, "Zhou Yu"));
		assertTrue(StandIn.idleUntil(() -> "The receivers were added".equals(ShadowToast.getTextOfLatestToast())));
		// The server lists receivers without the writer, so ME and THIRD are listed.
		assertEquals(ME + "," + THIRD, server.noteState(msgIdentity).get("receivers"));
		assertTrue(StandIn.idleUntil(() -> shows(receivers, "Zhou Yu")));

		// Once the writer locks them, no more; nor once the writer took this account off the note.
		server.lockReceivers(WRITER, msgIdentity, "1");
		String fourth = account(4);
		server.addUser(fourth, "secret64", "Wu Di");
		add(receivers, picked(server, fourth, "Wu Di"));
		assertTrue(StandIn.idleUntil(() -> "The writer has locked the receivers of this note".equals(ShadowToast.getTextOfLatestToast())));
		// The refusal also sets the device's copy of isLock to "1".
		assertEquals("1", new MsgService(detail).getMsgByRootMsgIdentity(msgIdentity).get("isLock"));
		server.dropReceiver(msgIdentity, ME);
		add(receivers, picked(server, fourth, "Wu Di"));
		assertTrue(StandIn.idleUntil(() -> "You may not add receivers to this note".equals(ShadowToast.getTextOfLatestToast())));
		// After the drop, only THIRD remains a receiver, and ME's add was refused.
		assertEquals(THIRD, server.noteState(msgIdentity).get("receivers"));

		// Typing "@" picks whom to address from the participants.
		((EditText) detail.findViewById(R.id.remark)).append("Please check @");
		Intent mention = shadowOf(detail).getNextStartedActivityForResult().intent;
		ShowReceiversActivity list = StandIn.start(ShowReceiversActivity.class, mention);
		ListView people = (ListView) list.findViewById(R.id.listView);
		ShadowLooper.idleMainLooper();
		// The list reads as its title and one name a row, nothing of the participants screen.
		assertEquals(List.of("Please select someone"), shownTexts(list.getWindow().getDecorView()));
		// The writer is the list's last row.
		View writerRow = people.getAdapter().getView(people.getAdapter().getCount() - 1, null, people);
		assertEquals(List.of("Sun Tao"), shownTexts(writerRow));
		writerRow.performClick();
		shadowOf(detail).receiveResult(mention, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The picked name follows the "@", with a trailing space.
		assertEquals("Please check @Sun Tao ", ((EditText) detail.findViewById(R.id.remark)).getText().toString());
	}

	@Test
	public void writerLocksReceiversAndSharingAndStartsAChildConversation() throws Exception {
		String mine = server.addNote(ME, "Order parts", "Two valves and a gauge", WRITER);
		NewsDetailActivity detail = open("Order parts");
		assertTrue(StandIn.idleUntil(() -> shows(detail, "Two valves and a gauge")));
		ShowReceiversActivity receivers = participants(detail);
		// ME wrote this note, so the notice switch locks its receivers and then shows the "yes"
		// mark.
		receivers.findViewById(R.id.shangtanMsgNotice).performClick();
		assertTrue(StandIn.idleUntil(() -> "1".equals(server.noteState(mine).get("isLock"))));
		assertTrue(StandIn.idleUntil(() -> receivers.findViewById(R.id.shangtanMsgNoticeOfYes).getVisibility() == View.VISIBLE));
		receivers.findViewById(R.id.shangtanMsgNotice_share).performClick();
		assertTrue(StandIn.idleUntil(() -> "0".equals(server.noteState(mine).get("allowShare"))));
		assertTrue(StandIn.idleUntil(() -> "0".equals(new MsgService(detail).getMsgByRootMsgIdentity(mine).get("allowShare"))));

		// A conversation with some of them, apart from the note's own comments.
		server.addUser(THIRD, "secret63", "Zhou Yu");
		receivers.findViewById(R.id.new_child_session).performClick();
		Intent picker = shadowOf(receivers).getNextStartedActivityForResult().intent;
		shadowOf(receivers).receiveResult(picker, Activity.RESULT_OK, picked(server, THIRD, "Zhou Yu"));
		assertTrue(StandIn.idleUntil(() -> !server.noteState(mine).get("sessions").isEmpty()));
		// Each session reads as "id=members", with the members ME and THIRD in that order.
		String session = server.noteState(mine).get("sessions");
		assertTrue(session, session.endsWith("=" + ME + "," + THIRD));
		Intent[] opened = new Intent[1];
		// Polls the started-for-result intents and ignores those without come_from_shangquan. The
		// first match is kept once found.
		assertTrue(StandIn.idleUntil(() -> {
			ShadowActivity.IntentForResult next = shadowOf(receivers).getNextStartedActivityForResult();
			opened[0] = next == null || !next.intent.getBooleanExtra("come_from_shangquan", false) ? opened[0] : next.intent;
			return opened[0] != null;
		}));
		Intent child = opened[0];
		assertEquals(session.substring(0, session.indexOf('=')), child.getStringExtra("sessionId"));
		NewsDetailActivity conversation = StandIn.start(NewsDetailActivity.class, child);
		startSync();
		((EditText) conversation.findViewById(R.id.remark)).setText("Can you deliver by Friday?");
		conversation.findViewById(R.id.news_detail_send_btn).performClick();
		assertTrue(StandIn.idleUntil(() -> sent(row(conversation, "Can you deliver by Friday?"))));
		// The conversation's comment is kept on the server under the note's id.
		assertEquals(List.of(ME + ": Can you deliver by Friday?"), server.comments(mine));
		// The note lists the conversation with its last words and opens it from there.
		detail.findViewById(R.id.back).performClick();
		NewsDetailActivity again = open("Order parts");
		// The note lists the conversation with its last words shortened by an ellipsis.
		assertTrue(StandIn.idleUntil(() -> shows(again, "Can you deliver...")));
		View reply = find(again.linearLayout, "Can you deliver...");
		// Climbs to the clickable ancestor, as open does for list rows.
		while (!reply.hasOnClickListeners()) {
			reply = (View) reply.getParent();
		}
		reply.performClick();
		assertEquals(child.getStringExtra("sessionId"), shadowOf(again).getNextStartedActivityForResult().intent.getStringExtra("sessionId"));
	}

	/** The texts a user sees in v: those of its shown text views that say something. */
	static List<String> shownTexts(View v) {
		List<String> texts = new ArrayList<>();
		// A view that is not visible, or any ListView, adds nothing, and neither do its children.
		if (v.getVisibility() != View.VISIBLE || v instanceof ListView) {
			return texts;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts.addAll(shownTexts(((ViewGroup) v).getChildAt(i)));
		}
		return texts;
	}

	/**
	 * The same search over any activity's window, such as the participants screen.
	 */
	static boolean shows(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text) != null;
	}
}
