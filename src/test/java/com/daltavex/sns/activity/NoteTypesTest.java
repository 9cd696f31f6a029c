/*
 * Seeds two form types, eleven notes of one type, a plain note and a note whose type belongs to
 * the sender's company. It then walks the notes tab's type grid and the screen that browses one
 * type. It checks the grid cells and their counts, what the local type tables keep, and the toast
 * for a grid search with no key. It also checks paging through a type's notes ten at a time,
 * search within the type, the intent for creating a note, and the offline fallback to the rows
 * kept for the type.
 */
package com.daltavex.sns.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.db.FormNewsService;
import com.daltavex.sns.db.ShangtanTypesService;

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

import static com.daltavex.sns.activity.NoteRows.cell;
import static com.daltavex.sns.activity.NoteRows.pull;
import static com.daltavex.sns.activity.NoteRows.subjects;
import static com.daltavex.sns.activity.NoteRows.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The grid of note types and the browsing of one type. */
@RunWith(RobolectricTestRunner.class)
public class NoteTypesTest {

	@Rule
	public TestName test = new TestName();
	private final Application app = RuntimeEnvironment.getApplication();
	private String me;
	/**
	 * Id returned by addFormType; the notes of this type are attached to it.
	 */
	private String visitType;

	@Before
	public void typesAndNotes() throws Exception {
		String prefix = NoteRows.prefix(test.getMethodName());
		me = prefix + "1";
		String qian = prefix + "2";
		SnsServer server = StandIn.server();
		server.addUser(me, "secret5", "Zhao Min");
		server.addUser(qian, "secret5", "Qian Lei");
		// Registered under the logged-in account's company, so after the grid loads this type is
		// one of the two rows of type org.
		visitType = server.addFormType(server.qyescodeOf(me), "{\"name\":\"Site Visits\",\"components\":[{\"display\":\"Customer\",\"component\":\"EditText\"}]}");
		// Eleven notes are one more than a page, so browsing needs one pull up to show them all.
		for (int i = 1; i <= 11; i++) {
			server.addNoteOfType(qian, visitType, "Visit " + i, me);
		}
		server.addNote(qian, "Lunch", "at noon", me);
		// Registered under the second account's company, so locally it is stored with type other,
		// along with its name, sourcecode and formstyle.
		String orders = server.addFormType(server.qyescodeOf(qian), "{\"name\":\"Orders\",\"sourcecode\":\"st_form061\",\"formstyle\":\"3\",\"components\":[]}");
		server.addNoteOfType(qian, orders, "Order 1", me);
		StandIn.login(me, "secret5");
	}

	@Test
	public void gridOfTypesOpensTheNotesOfAType() throws Exception {
		NewsActivity news = NoteRows.open(null);
		news.findViewById(R.id.tab_nine_grid).performClick();
		// The wait covers the first cell to arrive; settle() then lets the other loads finish
		// before the remaining cells are checked.
		assertTrue(until(() -> cell(news.getWindow().getDecorView(), "Site Visits") != null));
		NoteRows.settle();
		assertNotNull(cell(news.getWindow().getDecorView(), "工作事情"));
		assertNotNull(cell(news.getWindow().getDecorView(), ""));
		View visits = cell(news.getWindow().getDecorView(), "Site Visits");
		// With eleven notes of this type, the count text reads 9+ rather than a number.
		assertEquals("9+", ((TextView) visits.findViewById(R.id.countTextView)).getText().toString());
		assertEquals(2, new ShangtanTypesService(app).getShangtanTypesByType("org").size());
		// A type of another company, as its notes to me hold it.
		Map<String, String> other = new ShangtanTypesService(app).getShangtanTypesByType("other").get(0);
		assertEquals(List.of("Orders", "st_form061", "3"), List.of(other.get("name"), other.get("sourcecode"), other.get("formstyle")));
		// The grid's search wants a key.
		news.findViewById(R.id.linear4shangtantypes).findViewById(R.id.searchImageView).performClick();
		assertEquals(news.getString(R.string.please_input_key), ShadowToast.getTextOfLatestToast());

		visits.performClick();
		Intent browse = shadowOf(news).getNextStartedActivity();
		assertEquals(ShangtanShowByGroupActivity.class.getName(), browse.getComponent().getClassName());
		ShangtanShowByGroupActivity group = StandIn.start(ShangtanShowByGroupActivity.class, browse);
		// The browse screen's first page holds the ten newest notes, Visit 11 down to Visit 2.
		assertTrue(until(() -> subjects(group.linearLayout).size() == 10));
		assertEquals("Visit 11", subjects(group.linearLayout).get(0));
		pull(group.mPullRefreshScrollView, false);
		assertTrue(until(() -> subjects(group.linearLayout).size() == 11));
		assertEquals("Visit 1", subjects(group.linearLayout).get(10));
		// After paging, the local table holds all eleven notes of the type under the typecode from
		// the intent.
		assertEquals(11, new FormNewsService().getFormNewsByTypecode(browse.getStringExtra("typecode")).size());

		group.searchEditText.setText("Visit 1");
		group.findViewById(R.id.searchImageView).performClick();
		// The key matches as a substring, so Visit 11, Visit 10 and Visit 1 are found, newest
		// first.
		assertTrue(until(() -> subjects(group.linearLayout).equals(List.of("Visit 11", "Visit 10", "Visit 1"))));

		group.findViewById(R.id.add).performClick();
		Intent create = shadowOf(group).getNextStartedActivity();
		assertEquals(CreateNoteActivity.class.getName(), create.getComponent().getClassName());
		assertEquals("Site Visits", create.getStringExtra("formName"));
		// The add button passes on the type's name and typecode to the editor.
		assertEquals(browse.getStringExtra("typecode"), create.getStringExtra("typecode"));

		// Offline, the rows kept for the type (the last list: the search's) still show.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Opened again offline, the screen shows the stored rows synchronously, which is why no
		// wait precedes the assertion.
		ShangtanShowByGroupActivity again = StandIn.start(ShangtanShowByGroupActivity.class, browse);
		assertEquals(List.of("Visit 11", "Visit 10", "Visit 1"), subjects(again.linearLayout));
		assertEquals(again.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());
	}
}
