/*
 * Drives the notes tab under Robolectric against a server seeded separately for each test, and
 * checks which rows it shows and in what order. Each test gets three accounts whose ids share a
 * ten-digit prefix derived from the test method's name, which keeps each test's notes apart from
 * the others'. The @Before step seeds three notes and logs in the first account before any test
 * opens the tab. Tests then open the tab through NoteRows and act as a user would: taps, pulls,
 * typed keys and long presses. They wait with shows or until for the asynchronous loads to land
 * before asserting.
 */
package com.daltavex.sns.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.db.NewsService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static com.daltavex.sns.activity.NoteRows.choose;
import static com.daltavex.sns.activity.NoteRows.open;
import static com.daltavex.sns.activity.NoteRows.pull;
import static com.daltavex.sns.activity.NoteRows.row;
import static com.daltavex.sns.activity.NoteRows.send;
import static com.daltavex.sns.activity.NoteRows.shown;
import static com.daltavex.sns.activity.NoteRows.shows;
import static com.daltavex.sns.activity.NoteRows.subjects;
import static com.daltavex.sns.activity.NoteRows.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The note list of the notes tab: cache, load, filters, search, talk history, pulls. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

	/**
	 * The Robolectric application, used here for system services and for the NewsService that
	 * writes the local news table directly.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Supplies the running method's name, from which notes() derives this test's account ids.
	 */
	@Rule
	public TestName test = new TestName();
	/**
	 * Kept after setup so tests can add comments and notes while the tab is already open.
	 */
	private SnsServer server;
	/** Zhao Min (logged in), Qian Lei and Sun Li: accounts of this test alone. */
	private String me, qian, sun;
	/**
	 * Root id of the note from the second account to the logged-in one; filtersReloadTheList marks
	 * it handled by this id.
	 */
	private String budget;
	/**
	 * Root id of the logged-in account's own note; filtersReloadTheList marks it a favourite by
	 * this id.
	 */
	private String plant;

	@Before
	public void notes() throws Exception {
		// The suffixes 1 to 3 give distinct ids on the same prefix: prefix 1390012345 gives
		// 13900123451, 13900123452 and 13900123453.
		String prefix = NoteRows.prefix(test.getMethodName());
		me = prefix + "1";
		qian = prefix + "2";
		sun = prefix + "3";
		server = StandIn.server();
		server.addUser(me, "secret5", "Zhao Min");
		server.addUser(qian, "secret5", "Qian Lei");
		server.addUser(sun, "secret5", "Sun Li");
		// The sender is the first argument and the recipient the last; the third note is not kept
		// in a field because no test addresses it by id.
		budget = server.addNote(qian, "Budget review", "numbers", me);
		plant = server.addNote(me, "Plant visit", "on Tuesday", qian);
		server.addNote(sun, "Harbour fees", "paid", me);
		// Login comes last, after the accounts and notes exist, so the tab's first load can see
		// all three notes.
		StandIn.login(me, "secret5");
	}

	/** A row as an earlier session left it in the news table. */
	private void cachedRow(String rootid, String subject) {
		// Writes the row straight into the local table, bypassing the server, so the row exists
		// only as cache; its root id matches no note on the server.
		Map<String, String> row = new HashMap<>();
		row.put("rootid", rootid);
		row.put("smry", subject);
		row.put("summary", subject);
		row.put("reply", "");
		row.put("createUser", qian);
		row.put("createUserName", "Qian Lei");
		row.put("createTime", "1");
		row.put("updateTime", "1");
		row.put("unread", "0");
		row.put("msgHandleStatus", "0");
		new NewsService(app).saveNews(row);
	}

	@Test
	public void cachedRowsFirstThenTheServersByAPull() throws Exception {
		cachedRow("MSG-9-cached", "Cached note");
		// The current network info is saved first so the same connection can be restored once the
		// offline part is checked.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network, only the cached row can show, and the tab raises the
		// check-network toast instead of loading.
		NewsActivity list = open(null);
		assertEquals(List.of("Cached note"), shown());
		assertEquals(list.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(network);
		// Two new comments make this note the most recently updated, so it moves to the top after
		// the pull. The pulled list replaces the cached row, which no longer shows.
		server.addComment(sun, budget, "Too high");
		server.addComment(me, budget, "Agreed");
		pull(list.mPullRefreshScrollView, true);
		shows("Budget review", "Harbour fees", "Plant visit");
		// Each row under its last reply, or the note itself while it has none.
		assertEquals("Zhao Min:Agreed", reply(row(NewsActivity.linearLayout, "Budget review")));
		// This note has no comments, so its reply line shows the sender's name followed by the
		// note's own subject.
		assertEquals("Zhao Min:Plant visit", reply(row(NewsActivity.linearLayout, "Plant visit")));
	}

	/**
	 * A row without an R.id.reply view makes this throw NullPointerException rather than fail an
	 * assertion.
	 */
	private static String reply(View row) {
		return ((TextView) row.findViewById(R.id.reply)).getText().toString();
	}

	@Test
	public void filtersReloadTheList() throws Exception {
		// Without filters, the list is newest first by creation, so the budget note, the oldest,
		// comes last.
		NewsActivity list = open(null);
		shows("Harbour fees", "Plant visit", "Budget review");
		// These server calls change the notes behind the list's back, so each filter tab can only
		// show the change by reloading from the server.
		send("shangtan", "updateMessageHandleStatus", "&msgIdentity=" + budget + "&msgHandleStatus=msghandled");
		send("shangtan", "favoriteMessage", "&msgIdentity=" + plant + "&isFav=true");
		list.findViewById(R.id.tab_home_msghandled).performClick();
		shows("Budget review");
		list.findViewById(R.id.tab_home_msgpending).performClick();
		// No note has been delayed, so the pending filter is empty.
		shows();
		list.findViewById(R.id.tab_my_favorties).performClick();
		shows("Plant visit");
		list.findViewById(R.id.tab_home_msgunhandle).performClick();
		// The budget note drops out here because it was marked handled.
		shows("Harbour fees", "Plant visit");
		// All: at once from the rows the loads kept.
		list.findViewById(R.id.all_things).performClick();
		// Uses shown() rather than shows(), so the assertion does not wait; a list that needed a
		// further load would fail here.
		assertEquals(List.of("Harbour fees", "Plant visit", "Budget review"), shown());
	}

	@Test
	public void searchByKeyAndItsClearing() throws Exception {
		NewsActivity list = open(null);
		shows("Harbour fees", "Plant visit", "Budget review");
		EditText key = (EditText) list.searchLayout.findViewById(R.id.search_edittext);
		// The key field gets focus before the editor action, as it would have while a user types
		// in it.
		shadowOf(list).setCurrentFocus(key);
		key.setText("budget");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The lower-case key matches "Budget review", so the search does not depend on case.
		shows("Budget review");
		list.searchLayout.findViewById(R.id.clearBtn).performClick();
		assertEquals("", key.getText().toString());
		shows("Harbour fees", "Plant visit", "Budget review");

		// An empty key reloads the list unfiltered; "!@@" only tells whether push works.
		key.setText("harbour");
		// Tapping the search icon runs the same search as the keyboard's search action.
		list.searchLayout.findViewById(R.id.searchImageView).performClick();
		shows("Harbour fees");
		key.setText("");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shows("Harbour fees", "Plant visit", "Budget review");
		key.setText("!@@");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("推送服务"));
	}

	@Test
	public void talkHistoryWithAPersonAndPulls() throws Exception {
		// This extra limits the list to notes exchanged with the second account, so the third
		// account's note is absent.
		NewsActivity list = open(new Intent().putExtra("toLoadRecords_accountId", qian));
		shows("Plant visit", "Budget review");

		// Pull down: the newest notes again; pull up: the next page.
		for (int i = 1; i <= 11; i++) {
			server.addNote(qian, "Query " + i, "?", me);
		}
		pull(list.mPullRefreshScrollView, true);
		until(() -> shown().size() == 10);
		assertEquals("Query 11", shown().get(0));
		assertEquals(10, shown().size());
		pull(list.mPullRefreshScrollView, false);
		until(() -> shown().size() == 13);
		assertEquals(List.of("Query 1", "Plant visit", "Budget review"), shown().subList(10, shown().size()));

		// The same history from a row's menu, in a screen of its own.
		choose(row(NewsActivity.linearLayout, "Budget review"), list.getString(R.string.bizcard_show_viewrecord));
		Intent history = shadowOf(list).getNextStartedActivity();
		ShangtanShowByGroupActivity talk = StandIn.start(ShangtanShowByGroupActivity.class, history);
		assertTrue(until(() -> subjects(talk.linearLayout).size() == 10));
		assertEquals("Query 11", subjects(talk.linearLayout).get(0));
		assertEquals(list.getString(R.string.history_talk), talk.titleTextView.getText().toString());
	}

	@Test
	public void floatButtonOfTheNotesTabOpensTheEditor() throws Exception {
		NewsActivity list = open(null);
		list.findViewById(R.id.floatImage).performClick();
		// The fragment is added asynchronously, so the wait covers both the fragment and its view
		// before its first form cell is clicked.
		assertTrue(until(() -> list.getSupportFragmentManager().findFragmentByTag("float") != null
				&& list.getSupportFragmentManager().findFragmentByTag("float").getView() != null));
		ViewGroup forms = (ViewGroup) list.getSupportFragmentManager().findFragmentByTag("float").getView().findViewById(R.id.form_container);
		forms.getChildAt(0).performClick();
		assertEquals(CreateNoteActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
