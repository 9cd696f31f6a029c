/*
 * Checks the list of subscriptions a user follows: the rows it shows, opening a row's page to
 * unfollow it, and leaving a subscription by long press. The list is reached from the user's own
 * card and fills itself asynchronously. Rows are found by tags built from the organisation code
 * and a position. Each unfollow is confirmed both on the screen and in the server's follower list.
 */
package com.daltavex.sns.activity.subscription;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.BizcardShowActivityTest;
import com.daltavex.sns.org.SubInfoActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list of followed subscriptions, a subscription's page, and leaving one by a long press. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionListTest {

	@Test
	public void listsAndLeavesByLongPress() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000951", "secret9", "Yang Yi");
		String qyescode = server.addOrg("13800000951", "Nova Health", "1");
		String pteamNo = server.addPteam(qyescode, "Nova Heart Club");
		// The follows are recorded against the login id before that user is added, which this
		// server setup accepts.
		server.follow(pteamNo, "13800000952");
		String other = server.addOrg("13800000951", "Orion Care", "1");
		String otherPteam = server.addPteam(other, "Orion Eye Club");
		server.follow(otherPteam, "13800000952");
		server.addUser("13800000952", "secret9", "Xu Er");
		StandIn.login("13800000952", "secret9");

		BizcardShowActivity card = BizcardShowActivityTest.ownCard();
		card.findViewById(R.id.my_subscription).performClick();
		SubscriptionListActivity list = StandIn.start(SubscriptionListActivity.class, shadowOf(card).getNextStartedActivity());
		// A row's tag is the organisation code, a comma and the index 0; the wait covers the
		// asynchronous load of the list.
		assertTrue(StandIn.idleUntil(() -> list.linearLayout.findViewWithTag(qyescode + ",0") != null));
		View row = list.linearLayout.findViewWithTag(qyescode + ",0");
		assertEquals("Nova Heart Club", ((TextView) row.findViewById(R.id.cpname)).getText().toString());
		// The view tagged "N" (the initial of "Nova Heart Club" and "Nova Health") must be visible
		// once the list has loaded.
		assertEquals(View.VISIBLE, ((View) list.linearLayout.findViewWithTag("N")).getVisibility());

		// A row opens the subscription's page, which names it and unfollows it.
		list.linearLayout.findViewWithTag(other + ",0").performClick();
		SubInfoActivity sub = StandIn.start(SubInfoActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("Orion Eye Club", ((TextView) sub.findViewById(R.id.txtOrgName)).getText().toString());
		// On a followed subscription's page, btnApply unfollows; the page finishes itself and
		// shows a toast once the server has answered.
		sub.findViewById(R.id.btnApply).performClick();
		assertTrue(StandIn.idleUntil(sub::isFinishing));
		assertEquals(sub.getString(R.string.cancel_follow_sub_success), ShadowToast.getTextOfLatestToast());
		// After the unfollow, Orion's team has no followers at all, including this user.
		assertEquals(List.of(), server.followers(otherPteam));

		// The row kept from earlier is still attached, so a long press on it opens the item menu.
		row.performLongClick();
		ShadowLooper.idleMainLooper();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// performItemClick needs a row view, so the adapter's view for position 0 is built and
		// passed in.
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		ShadowLooper.idleMainLooper();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.ok).performClick();
		// A confirmed leave hides the row (GONE) instead of rebuilding the list, so the kept
		// reference can be checked directly.
		assertTrue(StandIn.idleUntil(() -> row.getVisibility() == View.GONE));
		assertEquals(List.of(), server.followers(pteamNo));
	}
}
