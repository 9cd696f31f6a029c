/*
 * Checks the long-press menu of note rows in the notes tab: marking a note done and undoing it,
 * delaying it through a time picker and its alarm, leaving a note, and deleting one, including a
 * delete the server refuses and an unsent local draft. The @Before step seeds three notes under
 * account ids for this test, logs in, opens the tab through NoteRows and waits until all three
 * rows show. Every test therefore starts from the same list, newest first. Menu items are picked
 * by their string-resource titles through NoteRows.choose. settle() follows the tab clicks so that
 * later long presses reach the reloaded rows.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.timepicker.DelayAlarmActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static com.daltavex.sns.activity.NoteRows.choose;
import static com.daltavex.sns.activity.NoteRows.menu;
import static com.daltavex.sns.activity.NoteRows.pull;
import static com.daltavex.sns.activity.NoteRows.row;
import static com.daltavex.sns.activity.NoteRows.send;
import static com.daltavex.sns.activity.NoteRows.shown;
import static com.daltavex.sns.activity.NoteRows.shows;
import static com.daltavex.sns.activity.NoteRows.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The row menu of the note list: done, not done, delay, leave, delete. */
@RunWith(RobolectricTestRunner.class)
public class NoteRowActionsTest {

	@Rule
	public TestName test = new TestName();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Root ids kept so tests can look the notes up in the local table and send server calls for
	 * them.
	 */
	private String budget;
	private String plant;
	/**
	 * The notes tab opened in setup and shared by each test's steps.
	 */
	private NewsActivity list;

	@Before
	public void notes() throws Exception {
		String prefix = NoteRows.prefix(test.getMethodName());
		String me = prefix + "1";
		String qian = prefix + "2";
		SnsServer server = StandIn.server();
		server.addUser(me, "secret5", "Zhao Min");
		server.addUser(qian, "secret5", "Qian Lei");
		budget = server.addNote(qian, "Budget review", "numbers", me);
		server.addNote(qian, "Lunch plan", "at noon", me);
		// The only note sent by the logged-in account; leaveAndDelete expects its menu to lack the
		// leave item.
		plant = server.addNote(me, "Plant visit", "on Tuesday", qian);
		StandIn.login(me, "secret5");
		list = NoteRows.open(null);
		shows("Plant visit", "Lunch plan", "Budget review");
	}

	@Test
	public void doneNotDoneAndDelay() throws Exception {
		// Marking the note done takes its row out of the current list at once, without a pull.
		choose(row(NewsActivity.linearLayout, "Budget review"), list.getString(R.string.hit_end_do));
		shows("Plant visit", "Lunch plan");
		list.findViewById(R.id.tab_home_msghandled).performClick();
		// Each row is taken once the list that a tab reloads is stored, as a user waits for it.
		NoteRows.settle();
		shows("Budget review");
		// Undoing it takes the row off the handled list, which ends up empty.
		choose(row(NewsActivity.linearLayout, "Budget review"), list.getString(R.string.hit_no_do));
		shows();

		// Delay: a time from the picker, then the note waits as pending and its alarm is set.
		list.findViewById(R.id.tab_home_msgunhandle).performClick();
		// Once the lists that the undo and the tab reload are stored, as a user waits for them.
		NoteRows.settle();
		View lunch = row(NewsActivity.linearLayout, "Lunch plan");
		choose(lunch, list.getString(R.string.hit_pre_do));
		// The delay item starts the picker with the row's tag as the newsid extra, so the tag
		// carries the note's id.
		Intent pick = shadowOf(list).getNextStartedActivity();
		assertEquals(lunch.getTag(), pick.getStringExtra("newsid"));
		DelayAlarmActivity delay = StandIn.start(DelayAlarmActivity.class, pick);
		// Rounds now down to a whole minute, then adds two hours, because the picker text keeps
		// only minutes. For example, 10:37:25.500 gives 12:37:00.000, which is exactly what the
		// formatted text parses back to and what the alarm must trigger at.
		long at = System.currentTimeMillis() / 60000 * 60000 + 2 * 3600 * 1000;
		((EditText) delay.findViewById(R.id.time)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(at)));
		delay.findViewById(R.id.btnOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(delay).getResultCode());
		// The list only sees the picker's result when the test passes it back with receiveResult.
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, shadowOf(delay).getResultIntent());
		// The delayed row is hidden (GONE) rather than removed, so the view held as lunch is still
		// valid to check.
		assertTrue(until(() -> lunch.getVisibility() == View.GONE));
		list.findViewById(R.id.tab_home_msgpending).performClick();
		shows("Lunch plan");

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(at, alarm.triggerAtTime);
		// Fires the alarm's PendingIntent directly. Idling the main looper lets it post exactly
		// one notification.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void leaveAndDelete() throws Exception {
		NewsService news = new NewsService(app);
		// menu() leaves the dialog open, so it is dismissed before the next long press opens
		// another one.
		assertFalse(menu(row(NewsActivity.linearLayout, "Plant visit")).contains(list.getString(R.string.exit_message)));
		ShadowDialog.getLatestDialog().dismiss();

		choose(row(NewsActivity.linearLayout, "Budget review"), list.getString(R.string.exit_message));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shows("Plant visit", "Lunch plan");
		assertNull(news.getNewsByRootMsgIdentity(budget));

		choose(row(NewsActivity.linearLayout, "Plant visit"), list.getString(R.string.delete_from_list));
		shows("Lunch plan");
		assertNull(news.getNewsByRootMsgIdentity(plant));
		// The server no longer lists them for this account.
		pull(list.mPullRefreshScrollView, true);
		assertTrue(until(() -> NewsActivity.linearLayout.getChildCount() == 1));
		assertEquals(List.of("Lunch plan"), shown());
	}

	@Test
	public void deleteFailsWhenTheServerRefusesAndUnsentRowsGoLocally() throws Exception {
		// Removed on another device first: the server refuses, the row stays.
		send("shangtan", "deleteMessageRecord", "&msgIdentity=" + budget);
		choose(row(NewsActivity.linearLayout, "Budget review"), list.getString(R.string.delete_from_list));
		assertTrue(until(() -> list.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast())));
		// A refused delete keeps both the row and its local record.
		assertNotNull(row(NewsActivity.linearLayout, "Budget review"));
		assertNotNull(new NewsService(app).getNewsByRootMsgIdentity(budget));

		// A note not yet sent has no rootid: it goes from the tables at once.
		Map<String, String> unsent = new HashMap<>();
		unsent.put("smry", "Draft offer");
		unsent.put("summary", "Draft offer");
		unsent.put("reply", "");
		unsent.put("sendStatus", "true");
		unsent.put("status", "failed");
		// No rootid and a msgId of -1 mark this as a local draft; the creator is a fixed number,
		// not one of this test's accounts.
		unsent.put("createUser", "13800000000");
		unsent.put("createTime", String.valueOf(System.currentTimeMillis()));
		unsent.put("updateTime", String.valueOf(System.currentTimeMillis()));
		unsent.put("msgId", "-1");
		// saveNews returns the local row id, which is used afterwards to check that the row is
		// gone.
		long id = new NewsService(app).saveNews(unsent);
		// The All tab reloads from the local table too, so the draft joins the list; settle()
		// waits for that before the long press.
		list.findViewById(R.id.all_things).performClick();
		NoteRows.settle();
		choose(row(NewsActivity.linearLayout, "Draft offer"), list.getString(R.string.delete_from_list));
		assertNull(row(NewsActivity.linearLayout, "Draft offer"));
		assertNull(new NewsService(app).getNewsById(String.valueOf(id)));
	}
}
