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

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** O4: the list of followed subscriptions, and leaving one by a long press. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionListTest {

	@Test
	public void listsAndLeavesByLongPress() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000951", "secret9", "Yang Yi");
		String qyescode = server.addOrg("13800000951", "Nova Health", "1");
		String pteamNo = server.addPteam(qyescode, "Nova Heart Club");
		server.follow(pteamNo, "13800000952");
		server.addUser("13800000952", "secret9", "Xu Er");
		StandIn.login("13800000952", "secret9");

		BizcardShowActivity card = BizcardShowActivityTest.ownCard();
		card.findViewById(R.id.my_subscription).performClick();
		SubscriptionListActivity list = StandIn.start(SubscriptionListActivity.class, shadowOf(card).getNextStartedActivity());
		assertTrue(StandIn.idleUntil(() -> list.linearLayout.findViewWithTag(qyescode + ",0") != null));
		View row = list.linearLayout.findViewWithTag(qyescode + ",0");
		assertEquals("Nova Heart Club", ((TextView) row.findViewById(R.id.cpname)).getText().toString());
		assertEquals(View.VISIBLE, ((View) list.linearLayout.findViewWithTag("N")).getVisibility());

		row.performLongClick();
		ShadowLooper.idleMainLooper();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		ShadowLooper.idleMainLooper();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.ok).performClick();
		assertTrue(StandIn.idleUntil(() -> row.getVisibility() == View.GONE));
		assertEquals(List.of(), server.followers(pteamNo));
	}
}
