/*
 * Robolectric tests of the card tab, run against an SnsServer that each test fills with two
 * befriended accounts before logging in as the first. The tab is started and its friend list is
 * polled until the sync has drawn a row, then the stored cards, the organisation list and the
 * screen a row click starts are checked. The second test starts the tab in chat mode and follows
 * the friend row into a conversation, its detail screen and the chats cell of the notes grid. Each
 * test uses its own login ids.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.organization.OrgManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card tab syncs friends and organisations (listFriendAndCompany) into biscard and table_organization and lists them. */
@RunWith(RobolectricTestRunner.class)
public class BusinessCardActivityTest {

	@Test
	public void syncListsFriendsAndOpensTheirCard() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13900000401", "secret1", "Han Meimei");
		server.addUser("13900000402", "secret2", "Li Lei");
		server.befriend("13900000401", "13900000402");
		StandIn.login("13900000401", "secret1");
		// Joined after the login, so only the sync brings it.
		String qyescode = server.addOrg("13900000402", "Acme Trading", "1");
		// The organisation belongs to the friend's account, so the logged-in user sees it only as
		// a member.
		server.addMember(qyescode, "13900000401", false);

		final BusinessCardActivity tab = StandIn.start(BusinessCardActivity.class);
		final LinearLayout friends = (LinearLayout) tab.findViewById(R.id.bizcardContactList);
		// Exactly one row is expected, for the one befriended account; a duplicated entry would
		// give two and keep the condition false.
		assertTrue(StandIn.idleUntil(() -> friends.getChildCount() == 1));
		// Read through FriendService, so the check covers what the sync stored in the database as
		// well as what the tab drew.
		List<Map<String, String>> cards = new FriendService(tab).getAllBisCards();
		assertEquals(1, cards.size());
		assertEquals("13900000402", cards.get(0).get("loginId"));
		// The type "1" given to addOrg must come back through OrgManager, showing the synced
		// organisation row carries its type.
		assertEquals("1", OrgManager.getInstance().getOrgInfo(qyescode).getOrgType());
		LinearLayout orgs = (LinearLayout) tab.findViewById(R.id.orgLayout);
		// Checked without a wait of its own, so the test expects the same sync to have filled both
		// lists once the friend row shows.
		assertEquals(1, orgs.getChildCount());
		// No short name given: the full name.
		assertEquals("Acme Trading", ((TextView) orgs.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
		View row = friends.getChildAt(0);
		assertEquals("Li Lei", ((TextView) row.findViewById(R.id.txtName)).getText().toString());

		// Without the chat extra, a row click opens the friend's card, identified by login id
		// under F_LOGIN_ID.
		row.performClick();
		Intent card = shadowOf(tab).getNextStartedActivity();
		assertEquals(BizcardShowActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("13900000402", card.getStringExtra(BizcardShowActivity.F_LOGIN_ID));
	}

	@Test
	public void chatWithAFriendOpensTheConversation() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13900000403", "secret1", "Wu Di");
		server.addUser("13900000404", "secret2", "Zhou Yu");
		server.befriend("13900000403", "13900000404");
		StandIn.login("13900000403", "secret1");

		// With fromToChat set to true, the same row click starts a conversation instead of the
		// card screen.
		BusinessCardActivity tab = StandIn.start(BusinessCardActivity.class, new Intent().putExtra(BusinessCardActivity.fromToChat, true));
		LinearLayout friends = (LinearLayout) tab.findViewById(R.id.bizcardContactList);
		assertTrue(StandIn.idleUntil(() -> friends.getChildCount() == 1));
		friends.getChildAt(0).performClick();
		Intent chat = StandIn.settle(tab);
		assertEquals(NewsDetailActivity.class.getName(), chat.getComponent().getClassName());
		// The conversation is stored as a news entry whose creator name is the friend's; it is
		// found by the "newsid" extra the chat intent carries.
		assertEquals("Zhou Yu", new NewsService(tab).getNewsById(chat.getStringExtra("newsid")).get("createUserName"));
		// Its detail, opened again once the server's copy is stored, offers no Actions, no Edit and no Buy now.
		NewsDetailActivity first = StandIn.start(NewsDetailActivity.class, chat);
		// Waits until MsgService holds the opened detail's root message identity, meaning the
		// server's copy has been stored locally.
		assertTrue(StandIn.idleUntil(() -> !new MsgService(first).notExist(first.rootMsgIdetity)));
		assertNotEquals(View.VISIBLE, first.findViewById(R.id.operate).getVisibility());
		// The first detail is closed and a new one started from the same intent, so that the
		// second one builds its buttons from the stored copy.
		first.finish();
		NewsDetailActivity detail = StandIn.start(NewsDetailActivity.class, chat);
		// A non-null mBizType shows the detail has finished loading, so the hidden buttons are
		// checked on the loaded state.
		assertTrue(StandIn.idleUntil(() -> detail.mBizType != null));
		assertNotEquals(View.VISIBLE, detail.findViewById(R.id.modify).getVisibility());
		assertNotEquals(View.VISIBLE, detail.findViewById(R.id.now_to_buy).getVisibility());
		// The chats cell of the type grid lists it under its subject.
		NewsActivity news = NoteRows.open(null);
		news.findViewById(R.id.tab_nine_grid).performClick();
		// The grid cell appears only after a wait; the screen is settled before the click so the
		// click reaches the cell that is then shown.
		assertTrue(NoteRows.until(() -> NoteRows.cell(news.getWindow().getDecorView(), "聊天") != null));
		NoteRows.settle();
		NoteRows.cell(news.getWindow().getDecorView(), "聊天").performClick();
		ShangtanShowByGroupActivity chats = StandIn.start(ShangtanShowByGroupActivity.class, shadowOf(news).getNextStartedActivity());
		// The chat list must hold exactly one row, with that subject text.
		assertTrue(NoteRows.until(() -> NoteRows.subjects(chats.linearLayout).equals(List.of("聊天"))));
	}
}
