/*
 * Checks the home screen after logging in a user whose points, credit and stars were set on the
 * StandIn server. The screen fills its labels and star row asynchronously, so the test idles until
 * the points appear before reading anything. It then drives each menu in turn (credit label, the
 * plus popup and the side drawer) and checks the Intent each one starts. Each click is followed at
 * once by getNextStartedActivity, which removes that Intent from the queue, so the next check sees
 * only the next start.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.qrcode.MipcaActivityCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The XianBei home screen shows what the stand-in holds for the user; its menus open their screens. */
@RunWith(RobolectricTestRunner.class)
public class XBFirstTest {

	@Test
	public void showsPointsStarsAndNameAndOpensMenus() throws Exception {
		StandIn.server().addUser("13900000501", "secret1", "Qian Yu");
		// The three numbers are read back below as 120 points, credit "88" and 3 lit stars.
		StandIn.server().setCredit("13900000501", 120, 88, 3);
		StandIn.login("13900000501", "secret1");

		XBFirstActivity home = StandIn.start(XBFirstActivity.class);
		TextView points = (TextView) home.findViewById(R.id.jifen);
		// The points label is filled only after the server replies, so reading it before this wait
		// would see the layout's initial text.
		assertTrue(StandIn.idleUntil(() -> "120".equals(points.getText().toString())));
		assertEquals("Qian Yu", ((TextView) home.findViewById(R.id.username)).getText().toString());
		LinearLayout stars = (LinearLayout) home.findViewById(R.id.xingxing);
		// With 3 stars set, children 0 to 2 must carry the lit drawable and children 3 and 4 must
		// not; for example, i = 3 expects false.
		for (int i = 0; i < 5; i++) {
			int lit = shadowOf(stars.getChildAt(i).getBackground()).getCreatedFromResId();
			assertEquals("star " + i, i < 3, lit == R.drawable.chihuoxxw);
		}

		home.findViewById(R.id.credit).performClick();
		Intent credit = shadowOf(home).getNextStartedActivity();
		assertEquals(CreditActivity.class.getName(), credit.getComponent().getClassName());
		// The credit travels as a String extra, so the number 88 arrives as "88".
		assertEquals("88", credit.getStringExtra("credit"));

		home.findViewById(R.id.add_more).performClick();
		// The plus menu is a PopupWindow, so it is found through the application shadow rather
		// than as a child view of the activity.
		PopupWindow plus = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(plus.isShowing());
		TextView scan = (TextView) plus.getContentView().findViewById(R.id.scan_ll);
		assertEquals(home.getString(R.string.add_scan_qrcode), scan.getText().toString());
		// The three popup entries are clicked one after another, because a click does not close
		// the popup in a way that detaches its content view.
		scan.performClick();
		assertEquals(MipcaActivityCapture.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		TextView note = (TextView) plus.getContentView().findViewById(R.id.more_ll);
		assertEquals(home.getString(R.string.new_note), note.getText().toString());
		note.performClick();
		assertEquals(CreateNoteActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		plus.getContentView().findViewById(R.id.add_friend).performClick();
		assertEquals(BizcardAddActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// The drawer is opened first so that its bizcard entry is attached and can be clicked.
		home.findViewById(R.id.left_my_things).performClick();
		View drawer = home.findViewById(R.id.drawer_layout_news);
		drawer.findViewById(R.id.left_bizcard).performClick();
		Intent card = shadowOf(home).getNextStartedActivity();
		assertEquals(BizcardShowActivity.class.getName(), card.getComponent().getClassName());
		// The user's own card opens with their login id as fLoginId.
		assertEquals("13900000501", card.getStringExtra("fLoginId"));
	}
}
