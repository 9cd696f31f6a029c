/*
 * Tests the card screen shown for other users: its fields and the contact intents they start, the
 * remark name, and the friend request cycle of sending, cancelling, accepting and refusing.
 * Helpers reach a card directly by login id, through the own head on the home screen, through the
 * card news list or through the cards tab. Each helper except ownCard waits for the name to load
 * before returning. Results are checked on the server, in the local database read through
 * DBHolder, and in QyesApp.memoCache. Server state is set up before login, and where a test must
 * race the screen, it is changed only after the card has loaded.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.qrcode.ShowQrCodeActivity;
import com.daltavex.sns.db.DBHolder;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A card, its contact actions, the remark name and the friend requests. */
@RunWith(RobolectricTestRunner.class)
public class BizcardShowActivityTest {

	private static BizcardShowActivity open(String fLoginId) throws Exception {
		Intent intent = new Intent();
		intent.putExtra(BizcardShowActivity.F_LOGIN_ID, fLoginId);
		intent.putExtra(BizcardShowActivity.BICARD_TYPE, BizcardShowActivity.PERSONAL_BIZCARD);
		// fromClass is set to BusinessCard, as for a card opened from the cards tab.
		intent.putExtra("fromClass", "BusinessCard");
		final BizcardShowActivity card = StandIn.start(BizcardShowActivity.class, intent);
		assertTrue(StandIn.idleUntil(() -> !((TextView) card.findViewById(R.id.nameTextView)).getText().toString().isEmpty()));
		return card;
	}

	/** The own card, opened as the user does: the head on the home screen. */
	public static BizcardShowActivity ownCard() {
		XBFirstActivity home = StandIn.start(XBFirstActivity.class);
		// The chihuo view is the head on the home screen; the card it starts is returned without
		// waiting for it to load.
		home.findViewById(R.id.chihuo).performClick();
		return StandIn.start(BizcardShowActivity.class, shadowOf(home).getNextStartedActivity());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static BizcardShowActivity waitForCard(Intent intent) throws Exception {
		final BizcardShowActivity card = StandIn.start(BizcardShowActivity.class, intent);
		assertTrue(StandIn.idleUntil(() -> !text(card, R.id.nameTextView).isEmpty()));
		return card;
	}

	/** Opens the card of the person named in the card news list (BizcardNewsActivity). */
	private static BizcardShowActivity openFromNews(String name) throws Exception {
		BizcardNewsActivity news = StandIn.start(BizcardNewsActivity.class);
		final LinearLayout rows = (LinearLayout) news.findViewById(R.id.newsListLayout);
		assertTrue(StandIn.idleUntil(() -> rows.getChildCount() > 0));
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Each news row has its own nameTextView, and the matching row is clicked before the
			// next started intent opens the card.
			if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString())) {
				rows.getChildAt(i).performClick();
			}
		}
		return waitForCard(shadowOf(news).getNextStartedActivity());
	}

	/** The "more" menu of the card, opened. */
	private static View more(BizcardShowActivity card) {
		card.findViewById(R.id.bizcardShowMoreBtn).performClick();
		return latestPopup().getContentView();
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String newFriendStatus(String id) {
		SQLiteDatabase db = DBHolder.getDatabase();
		// try-with-resources closes the cursor before finally hands the database back through
		// DBHolder.closedb.
		try (Cursor c = db.rawQuery("select status from newFriends where id=?", new String[]{id})) {
			// Returns null when no newFriends row has this id.
			return c.moveToNext() ? c.getString(0) : null;
		} finally {
			DBHolder.closedb(db);
		}
	}

	@Test
	public void friendsCardShowsItsFieldsAndActions() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13900000101", "secret1", "Han Meimei");
		server.addUser("13900000102", "secret2", "Li Lei");
		// The email field holds Engineer; the card shows it as the position, and the mail button
		// sends to it.
		server.updateCard("13900000102", Map.of("phone", "02187654321", "email", "Engineer", "website", "www.example.com", "gender", "0",
				"signature", "Hello", "qq", "123456"));
		server.befriend("13900000101", "13900000102");
		StandIn.login("13900000101", "secret1");

		BizcardShowActivity card = open("13900000102");
		assertEquals("Li Lei", text(card, R.id.nameTextView));
		assertEquals("Engineer", text(card, R.id.positionTextView));
		// As a friend, the viewer sees the mobile number, which is the login id here.
		assertEquals("13900000102", text(card, R.id.mobilePhoneTextView));
		assertEquals("www.example.com", text(card, R.id.websiteTextView));
		assertEquals("Hello", text(card, R.id.signature));
		assertEquals(View.VISIBLE, card.findViewById(R.id.sendBtn).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.agreeBtn).getVisibility());

		card.findViewById(R.id.mobilePhoneTextView).performClick();
		// Clicking the number dials it with a tel: URI.
		assertEquals("tel:13900000102", shadowOf(card).getNextStartedActivity().getDataString());
		assertEquals("02187654321", text(card, R.id.telPhoneTextView));
		card.findViewById(R.id.telNumImageView).performClick();
		assertEquals("tel:02187654321", shadowOf(card).getNextStartedActivity().getDataString());
		card.findViewById(R.id.sendMsg).performClick();
		Intent sms = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13900000102", sms.getDataString());
		card.findViewById(R.id.sendMailImageView).performClick();
		assertEquals("Engineer", shadowOf(card).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		card.findViewById(R.id.openWebsiteImageView).performClick();
		assertEquals("http://www.example.com", shadowOf(card).getNextStartedActivity().getDataString());
		card.findViewById(R.id.myQrcodeRow).performClick();
		Intent qr = shadowOf(card).getNextStartedActivity();
		assertEquals(ShowQrCodeActivity.class.getName(), qr.getComponent().getClassName());
		ShowQrCodeActivity qrScreen = StandIn.start(ShowQrCodeActivity.class, qr);
		// The QR text is the card link with the loginId, the same form the scan test types in.
		assertEquals("thingtalk://?type=card&loginId=13900000102",
				((TextView) qrScreen.findViewById(R.id.qrcodeText)).getText().toString());
	}

	@Test
	public void remarkNameIsSavedAndShown() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13900000111", "secret1", "Han Meimei");
		server.addUser("13900000112", "secret2", "Li Lei");
		server.befriend("13900000111", "13900000112");
		StandIn.login("13900000111", "secret1");
		BusinessCardActivity tab = StandIn.start(BusinessCardActivity.class);
		final LinearLayout friends = (LinearLayout) tab.findViewById(R.id.bizcardContactList);
		// One friend row appears once the tab has loaded its list.
		assertTrue(StandIn.idleUntil(() -> friends.getChildCount() == 1));
		friends.getChildAt(0).performClick();
		BizcardShowActivity card = waitForCard(shadowOf(tab).getNextStartedActivity());

		View menu = more(card);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.setMemoTextView).getVisibility());
		menu.findViewById(R.id.setMemoTextView).performClick();
		// The remark popup reuses the change-text ids mailMobileChangeText and
		// mailMobileChangeBtn.
		View memo = latestPopup().getContentView();
		((EditText) memo.findViewById(R.id.mailMobileChangeText)).setText("Old Horse");
		memo.findViewById(R.id.mailMobileChangeBtn).performClick();
		// The remark is shown in parentheses before the name, so a leading parenthesis marks that
		// the save has come back.
		assertTrue(StandIn.idleUntil(() -> text(card, R.id.nameTextView).startsWith("(")));
		assertEquals("(Old Horse)Li Lei", text(card, R.id.nameTextView));
		// The remark is kept in three places: the server, QyesApp.memoCache and the local memo
		// table.
		assertEquals("Old Horse", server.remark("13900000111", "13900000112"));
		assertEquals("Old Horse", QyesApp.memoCache.get("13900000112"));
		SQLiteDatabase db = DBHolder.getDatabase();
		try (Cursor c = db.rawQuery("select memo from memo where loginId=?", new String[]{"13900000112"})) {
			assertTrue(c.moveToNext());
			assertEquals("Old Horse", c.getString(0));
		} finally {
			DBHolder.closedb(db);
		}
	}

	@Test
	public void friendRequestIsSentThenCancelled() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13900000121", "secret1", "Han Meimei");
		server.addUser("13900000122", "secret2", "Li Lei");
		StandIn.login("13900000121", "secret1");

		BizcardShowActivity card = open("13900000122");
		assertEquals(View.GONE, card.findViewById(R.id.sendBtn).getVisibility());
		// A non-friend's mobile is empty and the send button is hidden.
		assertEquals("", text(card, R.id.mobilePhoneTextView));
		View menu = more(card);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.favorite_textview).getVisibility());
		menu.findViewById(R.id.favorite_textview).performClick();
		// Waits for the toast first, and only once a toast exists reads the server, until it holds
		// status 0 for the request.
		assertTrue(StandIn.idleUntil(() -> "0".equals(ShadowToast.getTextOfLatestToast() == null ? null
				: server.friendRequestStatus("13900000121", "13900000122"))));
		assertEquals(card.getString(R.string.already_sent_request), ShadowToast.getTextOfLatestToast());

		// Opened again, the card offers to withdraw the waiting request.
		card = open("13900000122");
		final View cancel = card.findViewById(R.id.cancelFriendRequestBtn);
		// Reopened, the card offers to cancel the waiting request.
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		// The button hides once the cancel has come back, and the server then holds status 3.
		assertTrue(StandIn.idleUntil(() -> cancel.getVisibility() == View.GONE));
		assertEquals("3", server.friendRequestStatus("13900000121", "13900000122"));
	}

	@Test
	public void acceptingARequestMakesFriends() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13900000131", "secret1", "Han Meimei");
		server.addUser("13900000132", "secret2", "Li Lei");
		server.requestFriend("13900000132", "13900000131");
		StandIn.login("13900000131", "secret1");
		// The cards tab, open behind card news, counts the request.
		BusinessCardActivity tab = StandIn.start(BusinessCardActivity.class);
		LinearLayout friends = (LinearLayout) tab.findViewById(R.id.bizcardContactList);
		View count = tab.findViewById(R.id.st_countTextView);
		// The badge count becomes visible once the tab has seen the request.
		assertTrue(StandIn.idleUntil(() -> count.getVisibility() == View.VISIBLE));

		BizcardShowActivity card = openFromNews("Li Lei");
		// The card intent carries the newFriends row id under ID, used here to read the local
		// status.
		String id = card.getIntent().getStringExtra(BizcardShowActivity.ID);
		assertEquals("0", newFriendStatus(id));
		assertEquals(View.VISIBLE, card.findViewById(R.id.agreeBtn).getVisibility());
		card.findViewById(R.id.agreeBtn).performClick();
		// Accepting finishes the card with RESULT_OK, puts the requester among the owner's friends
		// and moves the local row from 0 to 1.
		assertTrue(StandIn.idleUntil(card::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
		assertTrue(server.friendsOf("13900000131").contains("13900000132"));
		assertEquals("1", newFriendStatus(id));
		// Coming back, the tab lists the new friend and counts no request.
		assertTrue(StandIn.idleUntil(() -> friends.getChildCount() == 1 && count.getVisibility() == View.GONE));
	}

	@Test
	public void refusingARequestHidesIt() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13900000141", "secret1", "Han Meimei");
		server.addUser("13900000142", "secret2", "Li Lei");
		server.requestFriend("13900000142", "13900000141");
		StandIn.login("13900000141", "secret1");

		BizcardShowActivity card = openFromNews("Li Lei");
		card.findViewById(R.id.disagreeBtn).performClick();
		assertTrue(StandIn.idleUntil(card::isFinishing));
		// A refusal is stored as 2, both on the server and in the local row.
		assertEquals("2", server.friendRequestStatus("13900000142", "13900000141"));
		assertEquals("2", newFriendStatus(card.getIntent().getStringExtra(BizcardShowActivity.ID)));
		assertFalse(server.friendsOf("13900000141").contains("13900000142"));
	}

	@Test
	public void acceptingACancelledRequestTellsSo() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13900000151", "secret1", "Han Meimei");
		server.addUser("13900000152", "secret2", "Li Lei");
		server.requestFriend("13900000152", "13900000151");
		StandIn.login("13900000151", "secret1");

		BizcardShowActivity card = openFromNews("Li Lei");
		// The request is withdrawn on the server after the card has loaded, so the accept button
		// is still offered when clicked.
		server.cancelFriendRequest("13900000152", "13900000151");
		card.findViewById(R.id.agreeBtn).performClick();
		assertTrue(StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(card.getString(R.string.apply_has_been_canceled), ShadowToast.getTextOfLatestToast());
		// The card stays open, and the local row keeps status 0.
		assertFalse(card.isFinishing());
		assertEquals("0", newFriendStatus(card.getIntent().getStringExtra(BizcardShowActivity.ID)));
	}
}
