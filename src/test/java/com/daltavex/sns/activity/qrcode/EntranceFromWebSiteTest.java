package com.daltavex.sns.activity.qrcode;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.daltavex.sns.R;

import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.org.SubInfoActivity;
import com.daltavex.sns.organization.OrgInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A thingtalk:// link (from the web or a QR code) opens a card, a company or a doctor's page. */
@RunWith(RobolectricTestRunner.class)
public class EntranceFromWebSiteTest {

	/**
	 * Starts the entry activity with an explicit VIEW Intent for the link and returns the Intent
	 * it launches once it settles, so callers only inspect where the link led.
	 */
	private static Intent open(String link) throws InterruptedException {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		view.setClass(RuntimeEnvironment.getApplication(), EntranceFromWebSiteActivity.class);
		return StandIn.settle(StandIn.start(EntranceFromWebSiteActivity.class, view));
	}

	/**
	 * Two users each own one organisation, and only the second one logs in, so one link points to
	 * someone else's company and the other to the user's own.
	 */
	@Test
	public void opensACompanyToApplyOrAsMember() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000961", "secret9", "Qin Yi");
		String other = server.addOrg("13800000961", "Opal Foods", "1");
		server.addUser("13800000962", "secret9", "You Er");
		String own = server.addOrg("13800000962", "Pearl Cargo", "1");
		StandIn.login("13800000962", "secret9");

		Intent apply = open("thingtalk://?type=company&qyescode=" + other);
		assertEquals(OrgInfoActivity.class.getName(), apply.getComponent().getClassName());
		// For a company the user does not own, the page opens with apply set to true and the full
		// OrgInfoBean passed as orginfo.
		assertTrue(apply.getBooleanExtra("apply", false));
		assertEquals("Opal Foods", ((OrgInfoBean) apply.getSerializableExtra("orginfo")).getOrgname());

		Intent member = open("thingtalk://?type=company&qyescode=" + own);
		assertEquals(OrgInfoActivity.class.getName(), member.getComponent().getClassName());
		// For the user's own company, apply stays false and only the qyescode is passed on.
		assertFalse(member.getBooleanExtra("apply", false));
		assertEquals(own, member.getStringExtra("qyescode"));
	}

	@Test
	public void opensACardOrADoctor() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000963", "secret9", "Xu San");
		String hospital = server.addOrg("13800000963", "Quartz Hospital", "1");
		server.addPteam(hospital, "Quartz Cardiology");
		server.addUser("13800000964", "secret9", "He Si");
		StandIn.login("13800000964", "secret9");

		// A card link carries the target's loginId, which reaches the card screen as fLoginId.
		Intent card = open("thingtalk://?type=card&loginId=13800000963");
		assertEquals(BizcardShowActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("13800000963", card.getStringExtra("fLoginId"));

		Intent doctor = open("thingtalk://?type=doctor&qyescode=" + hospital);
		assertEquals(SubInfoActivity.class.getName(), doctor.getComponent().getClassName());
		assertEquals(hospital, doctor.getStringExtra("qyescode"));
		// Starting the team page from the routed Intent shows the name of the team added under
		// that hospital.
		SubInfoActivity page = StandIn.start(SubInfoActivity.class, doctor);
		assertEquals("Quartz Cardiology", ((TextView) page.findViewById(R.id.txtOrgName)).getText().toString());
	}

	@Test
	public void asksToLogInFirst() throws Exception {
		// With curAccount null, the link is routed to login and marked as coming from this
		// activity, regardless of its type.
		com.daltavex.sns.QyesApp.curAccount = null;
		Intent next = open("thingtalk://?type=card&loginId=13800000963");
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("fromEntranceFromWebSiteActivity", false));
	}
}
