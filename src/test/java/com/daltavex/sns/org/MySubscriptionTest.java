/*
 * Checks the subscriptions screen against the test server. One team of an organisation is followed
 * beforehand and another is only offered as a recommendation; the test follows the second and
 * leaves the first. Rows are found by tags equal to the team codes, and the server's follower
 * lists confirm each change.
 */
package com.daltavex.sns.org;

import android.view.View;
import android.widget.LinearLayout;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.db.DatabaseManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The subscriptions the user follows, and following or leaving one from that list. */
@RunWith(RobolectricTestRunner.class)
public class MySubscriptionTest {

	@Test
	public void listsFollowsAndUnfollows() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000941", "secret9", "Ma Yi");
		String qyescode = server.addOrg("13800000941", "Maple Care", "1");
		String mine = server.addPteam(qyescode, "Maple Tips");
		String other = server.addPteam(qyescode, "Maple Events");
		server.follow(mine, "13800000942");
		OrgStandIn.loggedIn("13800000942", "Niu Er");

		MySubscriptionActivity subs = StandIn.start(MySubscriptionActivity.class);
		LinearLayout followed = (LinearLayout) subs.findViewById(R.id.my_subscription_id);
		LinearLayout recommended = (LinearLayout) subs.findViewById(R.id.my_subscription_rem_id);
		// The recommended list fills after a server reply, so the test waits for it before reading
		// either list; the team already followed must not be offered again.
		assertTrue(StandIn.idleUntil(() -> recommended.findViewWithTag(other) != null));
		assertNotNull(followed.findViewWithTag(mine));
		assertNull(recommended.findViewWithTag(mine));
		// Only the followed team is written to the local database.
		assertEquals(1, DatabaseManager.getInstance().getDBMOrganization().getPTeamList().size());

		// The same add_or_decrease control follows a team from the recommended list and leaves it
		// from the followed list, and each tap moves the row between the lists once the server
		// answers.
		recommended.findViewWithTag(other).findViewById(R.id.add_or_decrease).performClick();
		assertTrue(StandIn.idleUntil(() -> followed.findViewWithTag(other) != null));
		assertEquals(List.of("13800000942"), server.followers(other));

		View leave = followed.findViewWithTag(mine).findViewById(R.id.add_or_decrease);
		leave.performClick();
		assertTrue(StandIn.idleUntil(() -> followed.findViewWithTag(mine) == null));
		assertEquals(List.of(), server.followers(mine));
	}
}
