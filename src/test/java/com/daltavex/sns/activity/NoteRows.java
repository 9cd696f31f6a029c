package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.pull.PullToRefreshBase;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of the note lists do as a user: read the rows, long-press one, pull a list. */
public final class NoteRows {

	private static final AtomicInteger running = new AtomicInteger();

	/**
	 * Starts the notes tab and lets it settle: its cached rows, then (300 ms on) the list it keeps
	 * loading, chosen once the first load is stored, so that this list (not a later tap on All)
	 * takes the one background refresh. The app's AsyncTasks are counted from here on, for settle().
	 */
	public static NewsActivity open(Intent intent) throws InterruptedException {
		return open(NewsActivity.class, intent);
	}

	/** Starts the notes tab as open(Intent) does, on its own or within the tab host (MainActivity). */
	public static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			running.incrementAndGet();
			// One after another, as AsyncTask.execute() runs them.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					command.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
		T list = StandIn.start(type, intent);
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		settle();
		return list;
	}

	/** Runs the main looper until no AsyncTask (counted since open) runs and nothing waits on the looper. */
	public static void settle() throws InterruptedException {
		until(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** The subjects of the shown rows of a list, in order. */
	static List<String> subjects(ViewGroup list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getVisibility() == View.VISIBLE) {
				out.add(((TextView) row.findViewById(R.id.subject)).getText().toString());
			}
		}
		return out;
	}

	/** The subjects of the notes tab's list. */
	static List<String> shown() {
		return subjects(NewsActivity.linearLayout);
	}

	/** Waits until the notes tab's list shows these subjects, in this order. */
	static void shows(String... subjects) throws InterruptedException {
		until(() -> shown().equals(List.of(subjects)));
		org.junit.Assert.assertEquals(List.of(subjects), shown());
	}

	/** The shown row with this subject, or null. */
	public static View row(ViewGroup list, String subject) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getVisibility() == View.VISIBLE && subject.equals(((TextView) row.findViewById(R.id.subject)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	/** The cell of a type grid under root whose name is this (the "more" cell: ""), or null. */
	static View cell(View root, String name) {
		if (root instanceof android.widget.GridView) {
			ViewGroup grid = (ViewGroup) root;
			for (int i = 0; i < grid.getChildCount(); i++) {
				TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.name);
				if (grid.getChildAt(i).getVisibility() == View.VISIBLE && name.equals(text.getText().toString())) {
					return grid.getChildAt(i);
				}
			}
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = cell(((ViewGroup) root).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The titles of the context menu that a long press on v opens; the menu stays open. */
	static List<String> menu(View v) {
		v.performLongClick();
		ShadowLooper.idleMainLooper();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			titles.add(items.getAdapter().getItem(i).toString());
		}
		return titles;
	}

	/** Long-presses v and picks the context menu item with this title. */
	static void choose(View v, String title) {
		int at = menu(v).indexOf(title);
		if (at < 0) {
			throw new AssertionError("no menu item " + title + " in " + menu(v));
		}
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getAdapter().getView(at, null, items), at, at);
		ShadowLooper.idleMainLooper();
	}

	/** Drags the pull-to-refresh view down from its top (down) or up from its end (scrolled there first), and lets go. */
	static void pull(PullToRefreshBase<?> view, boolean down) {
		if (!down) {
			ViewGroup scrolled = (ViewGroup) view.getRefreshableView();
			scrolled.scrollTo(0, scrolled.getChildAt(0).getHeight());
		}
		long t = SystemClock.uptimeMillis();
		float from = down ? 10 : 340;
		float to = down ? 340 : 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, (from + to) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, to, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, to, 0));
		ShadowLooper.idleMainLooper();
	}

	/** A call of the logged-in account to the stand-in, as another device of it would make. */
	static void send(String service, String method, String params) throws Exception {
		URL url = new URL(System.getProperty("sns.server") + "/daltavex/rs/b?_s=" + service + "&_m=" + method + "&mtn=" + QyesApp.token + params);
		try (InputStream in = url.openStream()) {
			in.readAllBytes();
		}
	}

	/** The first ten digits of the phone numbers of a test's own accounts. */
	static String prefix(String testName) {
		return "139" + String.format("%07d", Math.floorMod(testName.hashCode(), 10000000));
	}

	static boolean until(java.util.function.BooleanSupplier condition) throws InterruptedException {
		return StandIn.idleUntil(condition);
	}
}
