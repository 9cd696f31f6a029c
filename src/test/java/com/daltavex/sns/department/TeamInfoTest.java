/*
 * Covers a team screen: starting its group chat, reaching the team from a note's participants, and
 * adding and removing members. The group chat is checked in the local news store; the note is
 * synced through NoteRows before its detail opens. The participant grid and the "@" list both lead
 * back to the team screen. The last screen is built with a controller so that a pause and resume
 * can make it reload its members after one is added. Membership is read from the screen through
 * names and checked on the server after a removal.
 */
package com.daltavex.sns.department;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.NoteRows;
import com.daltavex.sns.activity.ShowReceiversActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.organization.OrgManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A team's group chat; the team opened from the participants of a note sent to it, its members, adding and removing them. */
@RunWith(RobolectricTestRunner.class)
public class TeamInfoTest {

	/** The names shown in the member list. */
	private static String names(TeamInfoActivity team) {
		// Joins member names across every section of the list, skipping child 0 of each section;
		// sections A holding Ada and B holding Bob give "Ada,Bob".
		StringBuilder names = new StringBuilder();
		LinearLayout sections = (LinearLayout) team.findViewById(R.id.ll_TeamMemberlist);
		for (int i = 0; i < sections.getChildCount(); i++) {
			LinearLayout section = (LinearLayout) sections.getChildAt(i);
			for (int j = 1; j < section.getChildCount(); j++) {
				names.append(names.length() > 0 ? "," : "")
						.append(((TextView) section.getChildAt(j).findViewById(R.id.txtMemberName)).getText());
			}
		}
		return names.toString();
	}

	@Test
	public void listsAddsRemovesAndChats() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000971", "secret9", "Ada");
		server.addUser("13800000972", "secret9", "Bob");
		server.addUser("13800000973", "secret9", "Cy");
		// The fourth argument is the short name "Rose", which the group chat row shows later.
		String qyescode = server.addOrg("13800000971", "Rose Motors", "1", "Rose");
		server.addMember(qyescode, "13800000972", false);
		server.addMember(qyescode, "13800000973", false);
		// The team starts with Ada and Bob, so Cy can be added later.
		String teamId = server.addTeam(qyescode, "Sales", "13800000971", "13800000972");
		StandIn.login("13800000971", "secret9");

		// The team's group chat, from its screen, is a note among whose participants the team is listed.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeamInfoActivity.class);
		intent.putExtra(TeamInfoActivity.TITLE_NAME, "Sales");
		intent.putExtra(TeamInfoActivity.TEAM_ID, teamId);
		intent.putExtra(TeamInfoActivity.QYESCODE, qyescode);
		intent.putExtra(TeamInfoActivity.TLOGINID, "13800000971");
		// The company id is taken from OrgManager, so the organisation must already be known
		// locally after login.
		intent.putExtra(TeamInfoActivity.COMPANY_ID, OrgManager.getInstance().getOrgInfo(qyescode).getCompanyId());
		TeamInfoActivity chat = StandIn.start(TeamInfoActivity.class, intent);
		chat.findViewById(R.id.btnGroupChat).performClick();
		// Group chat creates one local news item whose creator is "grp_" plus the team id and
		// opens its detail with that item's id.
		Intent detail = StandIn.settle(chat);
		assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
		List<Map<String, String>> news = new NewsService(chat).getAllNews();
		assertEquals(1, news.size());
		assertEquals("grp_" + teamId, news.get(0).get("createUser"));
		assertEquals(detail.getStringExtra("newsid"), news.get(0).get("id"));

		// A note of Ada's own company sent to the team lists it among its participants; the team
		// opens its screen from there, and from the "@" list, which addresses someone.
		String rootid = server.addNoteToTeam("13800000971", "Sales targets", teamId);
		// Opening the note list and waiting for the note's root id to reach local storage comes
		// before settle, so the rows reflect the synced list.
		NoteRows.open(null);
		assertTrue(StandIn.idleUntil(() -> new NewsService(chat).getNewsByRootMsgIdentity(rootid) != null));
		NoteRows.settle();
		// Once the list is synced, the group chat's row still shows the organisation's short name and the team's work-group icon.
		View groupChat = NoteRows.row(NewsActivity.linearLayout, "聊天");
		assertEquals("Rose", ((TextView) groupChat.findViewById(R.id.createUserName)).getText().toString());
		assertEquals(R.drawable.workgroup, shadowOf(((ImageView) groupChat.findViewById(R.id.user_icon)).getDrawable()).getCreatedFromResId());
		NewsDetailActivity note = StandIn.start(NewsDetailActivity.class,
				new Intent().putExtra("newsid", new NewsService(chat).getNewsByRootMsgIdentity(rootid).get("id")));
		// The detail loads the note's messages asynchronously; operate is used only once the root
		// message is stored.
		assertTrue(StandIn.idleUntil(() -> !new MsgService(note).notExist(rootid)));
		note.findViewById(R.id.operate).performClick();
		ShowReceiversActivity grid = StandIn.start(ShowReceiversActivity.class, shadowOf(note).getNextStartedActivityForResult().intent);
		GridView cells = (GridView) grid.findViewById(R.id.gridview);
		// Its writer, then the team.
		cells.getAdapter().getView(1, null, cells).performClick();
		assertEquals(TeamInfoActivity.class.getName(), shadowOf(grid).getNextStartedActivityForResult().intent.getComponent().getClassName());
		((EditText) note.findViewById(R.id.remark)).append("@");
		ShowReceiversActivity participants = StandIn.start(ShowReceiversActivity.class, shadowOf(note).getNextStartedActivityForResult().intent);
		ListView rows = (ListView) participants.findViewById(R.id.listView);
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (((TextView) row.findViewById(R.id.name)).getText().toString().startsWith("Sales")) {
				row.performClick();
			}
		}
		// A controller is kept so that pause and resume can be driven after a member is added.
		ActivityController<TeamInfoActivity> controller = Robolectric.buildActivity(TeamInfoActivity.class,
				shadowOf(participants).getNextStartedActivityForResult().intent).setup();
		TeamInfoActivity team = controller.get();
		assertTrue(StandIn.idleUntil(() -> "Ada,Bob".equals(names(team))));

		team.findViewById(R.id.txtTeamManage).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txtAddTeamMember).performClick();
		SelectMemberActivity select = Robolectric.buildActivity(SelectMemberActivity.class, shadowOf(team).getNextStartedActivity())
				.setup().get();
		ListView members = (ListView) select.findViewById(R.id.memberListView);
		assertTrue(StandIn.idleUntil(() -> members.getAdapter() != null && members.getAdapter().getCount() == 3));
		// Position 2 of the three members is checked, which is Cy, the one not yet in the team.
		members.setItemChecked(2, true);
		select.findViewById(R.id.btnOK).performClick();
		assertTrue(StandIn.idleUntil(select::isFinishing));
		// The list reloads only when the screen resumes, so without this step Cy would not appear.
		controller.pause().resume();
		assertTrue(StandIn.idleUntil(() -> "Ada,Bob,Cy".equals(names(team))));

		// Child 0 of section B is skipped as in names, so child 1 is Bob; the long press, delete
		// entry and positive button remove him.
		LinearLayout b = (LinearLayout) ((LinearLayout) team.findViewById(R.id.ll_TeamMemberlist)).findViewWithTag("B");
		b.getChildAt(1).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.txtDeleteTeamMember).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(StandIn.idleUntil(() -> "Ada,Cy".equals(names(team))));
		// The server keeps Ada and Cy, in that order.
		assertEquals(List.of("13800000971", "13800000973"), server.teamMembers(teamId));

		// A member tapped here is the one addressed.
		((LinearLayout) ((LinearLayout) team.findViewById(R.id.ll_TeamMemberlist)).findViewWithTag("A")).getChildAt(1).performClick();
		assertEquals("Ada", shadowOf(team).getResultIntent().getStringExtra("remind_name"));
	}
}
