/*
 * Exercises the organisation details screen in each of its roles: editing as owner, applying and
 * withdrawing as an outsider, answering invitations, disbanding behind a password, setting the
 * default organisation, leaving a subscription, and showing a QR code that scans back. Small
 * helpers build the normal-mode start intent, start a child screen from the pending request for a
 * result, read a view's text, open a screen the way search does, and tap disband through its
 * password dialog. Each test seeds the test server, logs in through OrgStandIn, and checks the
 * server record and OrgManager's local copy after every action.
 */
package com.daltavex.sns.org;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.BizcardNewsActivity;
import com.daltavex.sns.activity.BusinessCardActivity;
import com.daltavex.sns.activity.qrcode.ShowQrCodeActivity;
import com.daltavex.sns.invite.InputPhoneSearchActivity;
import com.daltavex.sns.invite.SearchResultActivity;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.orgapply.OrgApplyManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The details of an organisation and what its screen does with it. */
@RunWith(RobolectricTestRunner.class)
public class OrgInfoTest {

	/**
	 * Builds the intent used for a known organisation: normal status plus the organisation number.
	 */
	private static Intent show(String qyescode) {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), OrgInfoActivity.class);
		intent.putExtra(OrgInfoActivity.ACTIVITY_STATUS, OrgInfoActivity.ACTIVITY_NORMAL);
		intent.putExtra(OrgInfoActivity.QYESCODE, qyescode);
		return intent;
	}

	/**
	 * Peeks rather than takes the pending request, so OrgStandIn.answer can still consume it once
	 * the child has produced its result.
	 */
	private static <T extends Activity> T child(Activity parent, Class<T> type) {
		return Robolectric.buildActivity(type, shadowOf(parent).peekNextStartedActivityForResult().intent).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * As owner, the user renames the organisation and picks an industry, and saving sends both.
	 * The test expects the short name to follow the new name and the sub-industry to hold the
	 * first five letters of the industry name, Softw from Software.
	 */
	@Test
	public void showsAndEditsTheOrganisation() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000911", "secret9", "Sun San");
		String qyescode = server.addOrg("13800000911", "Orbit Works", "1");
		OrgStandIn.loggedIn("13800000911", "Sun San");
		OrgInfoActivity info = StandIn.start(OrgInfoActivity.class, show(qyescode));
		assertEquals("Orbit Works", text(info, R.id.txtOrgName));
		assertEquals(qyescode, text(info, R.id.txtOrgNum));

		// Edit mode has to be entered before the name row opens the editor.
		info.findViewById(R.id.txtEdit).performClick();
		info.findViewById(R.id.llOrgName).performClick();
		EditOrgInfoActivity edit = child(info, EditOrgInfoActivity.class);
		((EditText) edit.findViewById(R.id.editTextOrgName)).setText("Orbit Group");
		edit.findViewById(R.id.txtOk).performClick();
		OrgStandIn.answer(info, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

		info.findViewById(R.id.llOrgIndustry).performClick();
		IndustryActivity industry = child(info, IndustryActivity.class);
		ListView industries = (ListView) industry.findViewById(R.id.lvMainIndustry);
		// performItemClick needs a row view, so getView builds one for position 0, the only
		// industry the server holds.
		industries.performItemClick(industries.getAdapter().getView(0, null, industries), 0, 0);
		industry.findViewById(R.id.txtOk).performClick();
		OrgStandIn.answer(info, shadowOf(industry).getResultCode(), shadowOf(industry).getResultIntent());

		info.findViewById(R.id.txtOk).performClick();
		// The edit button shows again only after the save request has come back, so waiting on it
		// is what lets the server checks below run.
		assertTrue(StandIn.idleUntil(() -> info.findViewById(R.id.txtEdit).getVisibility() == View.VISIBLE));
		Map<String, String> held = server.org(qyescode);
		assertEquals("Orbit Group", held.get("name"));
		assertEquals("Orbit Group", held.get("shortName"));
		assertEquals("001", held.get("mainIndustry"));
		assertEquals("Softw", held.get("subIndustry"));
		assertEquals("Orbit Group", OrgManager.getInstance().getOrgInfo(qyescode).getOrgname());
	}

	/** Opens the organisation found by its number, as the search screen does. */
	private OrgInfoActivity found(String qyescode) throws Exception {
		// The search's settled intent is what opens the details screen, so it carries whatever the
		// search attached for an outsider.
		SearchOrgActivity search = StandIn.start(SearchOrgActivity.class);
		((EditText) search.findViewById(R.id.editTextOrg)).setText(qyescode);
		search.findViewById(R.id.btnSearchOrg).performClick();
		Intent next = StandIn.settle(search);
		return StandIn.start(OrgInfoActivity.class, next);
	}

	/**
	 * btnOrgDisband acts by state. For an outsider it applies and closes. A second apply is
	 * refused with a toast and the screen stays open. Opened from the pending row on the cards
	 * tab, it withdraws the application.
	 */
	@Test
	public void appliesToJoinThenCancels() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000912", "secret9", "Li Si");
		String qyescode = server.addOrg("13800000912", "Delta Crafts", "1");
		OrgStandIn.loggedIn("13800000913", "Zhou Wu");

		OrgInfoActivity apply = found(qyescode);
		assertEquals(apply.getString(R.string.apply_org), ((TextView) apply.findViewById(R.id.btnOrgDisband)).getText().toString());
		apply.findViewById(R.id.btnOrgDisband).performClick();
		assertTrue(StandIn.idleUntil(apply::isFinishing));
		assertTrue(shadowOf(apply).getResultIntent().getBooleanExtra(OrgInfoActivity.FINISH, false));
		assertEquals("13800000913", server.org(qyescode).get("applicants"));
		assertNotNull(OrgApplyManager.getInstance().getOrgApplyInfo(qyescode));

		OrgInfoActivity again = found(qyescode);
		again.findViewById(R.id.btnOrgDisband).performClick();
		assertTrue(StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().contains(again.getString(R.string.org_applyed))));
		assertFalse(again.isFinishing());

		BusinessCardActivity tab = StandIn.start(BusinessCardActivity.class);
		// A pending application is listed under the organisation's name, then a space, then the
		// waiting label.
		OrgInfoActivity withdraw = OrgStandIn.tapRow(tab, R.id.orgLayout, R.id.txtName,
				"Delta Crafts " + tab.getString(R.string.org_apply_waiting), OrgInfoActivity.class);
		assertEquals("Delta Crafts", text(withdraw, R.id.txtOrgName));
		withdraw.findViewById(R.id.btnOrgDisband).performClick();
		assertTrue(StandIn.idleUntil(withdraw::isFinishing));
		// Withdrawing leaves the server's applicant list empty rather than absent, and removes the
		// local application.
		assertEquals("", server.org(qyescode).get("applicants"));
		assertNull(OrgApplyManager.getInstance().getOrgApplyInfo(qyescode));
	}

	/** Hands the answered invitation's result back to the news and waits until its row reads the status. */
	private static boolean answered(BizcardNewsActivity news, OrgInfoActivity org, String name, int status) throws Exception {
		// Hands the finished screen's result to the news screen's pending request, then polls the
		// rows. The first row whose name matches decides the poll: it counts only if its status
		// reads the given string, and later rows are not checked.
		OrgStandIn.answer(news, shadowOf(org).getResultCode(), shadowOf(org).getResultIntent());
		LinearLayout rows = (LinearLayout) news.findViewById(R.id.newsListLayout);
		return StandIn.idleUntil(() -> {
			for (int i = 0; i < rows.getChildCount(); i++) {
				View row = rows.getChildAt(i);
				if (name.equals(((TextView) row.findViewById(R.id.nameTextView)).getText().toString())) {
					return news.getString(status).equals(((TextView) row.findViewById(R.id.statusTextView)).getText().toString());
				}
			}
			return false;
		});
	}

	/**
	 * One user gets two invitations, one sent through the invite flow and one seeded on the
	 * server. The cards counter drops from 2 to 1 and is then hidden as they are answered.
	 */
	@Test
	public void acceptsOrRejectsAnInvitation() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000914", "secret9", "Wu Liu");
		String accepted = server.addOrg("13800000914", "Echo Farms", "1");
		String rejected = server.addOrg("13800000914", "Flint Mills", "1");
		server.invite(rejected, "13800000915");
		server.addUser("13800000915", "secret9", "Zheng Qi");

		// The manager finds the user by phone from the organisation's screen and invites him.
		OrgStandIn.loggedIn("13800000914", "Wu Liu");
		BusinessCardActivity tab = StandIn.start(BusinessCardActivity.class);
		OrganizationActivity org = OrgStandIn.tapRow(tab, R.id.orgLayout, R.id.txtName, "Echo Farms", OrganizationActivity.class);
		org.findViewById(R.id.btnInviteJoin).performClick();
		// getNextStartedActivity takes the invite screen's intent off the queue, and the search
		// screen is started with it.
		InputPhoneSearchActivity search = StandIn.start(InputPhoneSearchActivity.class, shadowOf(org).getNextStartedActivity());
		((EditText) search.findViewById(R.id.phoneEditText)).setText("13800000915");
		search.findViewById(R.id.btnSearch).performClick();
		SearchResultActivity found = StandIn.start(SearchResultActivity.class, StandIn.settle(search));
		found.findViewById(R.id.btnInviteJoin).performClick();
		// The success toast is formatted with the found user's name, which the test waits for.
		assertTrue(StandIn.idleUntil(() -> found.getString(R.string.invited, "Zheng Qi").equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("13800000915", server.org(accepted).get("invited"));

		// The manager logs out from the settings; the invited user logs in.
		StandIn.logout();
		StandIn.login("13800000915", "secret9");

		// The cards tab, left open behind, counts the two invitations, then each answer drops one.
		BusinessCardActivity cards = StandIn.start(BusinessCardActivity.class);
		TextView count = (TextView) cards.findViewById(R.id.st_countTextView);
		// The count arrives asynchronously after login, so the test waits for it to read 2.
		assertTrue(StandIn.idleUntil(() -> "2".equals(count.getText().toString())));
		cards.findViewById(R.id.biscard_news).performClick();
		BizcardNewsActivity news = StandIn.start(BizcardNewsActivity.class, shadowOf(cards).getNextStartedActivity());
		OrgInfoActivity accept = OrgStandIn.tapRow(news, R.id.newsListLayout, R.id.nameTextView, "Echo Farms", OrgInfoActivity.class);
		assertTrue(StandIn.idleUntil(() -> "Echo Farms".equals(text(accept, R.id.txtOrgName))));
		// For an invitee, the same bottom button accepts the invitation.
		accept.findViewById(R.id.btnOrgDisband).performClick();
		assertTrue(StandIn.idleUntil(accept::isFinishing));
		assertEquals(accept.getString(R.string.join_org_success), ShadowToast.getTextOfLatestToast());
		// Members are held as a comma-separated list, owner first and the newcomer after.
		assertEquals("13800000914,13800000915", server.org(accepted).get("members"));
		assertTrue(answered(news, accept, "Echo Farms", R.string.new_friend_agreed));
		assertTrue(StandIn.idleUntil(() -> "1".equals(count.getText().toString())));

		OrgInfoActivity reject = OrgStandIn.tapRow(news, R.id.newsListLayout, R.id.nameTextView, "Flint Mills", OrgInfoActivity.class);
		// The test waits for the refuse button to appear before tapping it.
		assertTrue(StandIn.idleUntil(() -> reject.findViewById(R.id.btnDisAgree).getVisibility() == View.VISIBLE));
		reject.findViewById(R.id.btnDisAgree).performClick();
		assertTrue(StandIn.idleUntil(reject::isFinishing));
		assertEquals("", server.org(rejected).get("invited"));
		assertEquals("13800000914", server.org(rejected).get("members"));
		// A refused organisation has no local copy.
		assertNull(OrgManager.getInstance().getOrgInfo(rejected));
		assertTrue(answered(news, reject, "Flint Mills", R.string.new_friend_refused));
		// With no invitation left, the counter is hidden rather than showing 0.
		assertTrue(StandIn.idleUntil(() -> count.getVisibility() == View.GONE));
	}

	/**
	 * The password goes into the dialog's field and the positive button sends the check; idling
	 * the main looper then runs the posted work so its toast can be asserted.
	 */
	private static void disband(OrgInfoActivity info, String password) {
		info.findViewById(R.id.btnOrgDisband).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edPwd)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * A wrong password only shows a toast and keeps the organisation. The account's password
	 * deletes it on the server and locally and closes the screen.
	 */
	@Test
	public void disbandsWithTheRightPasswordOnly() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000916", "secret9", "Feng Ba");
		String qyescode = server.addOrg("13800000916", "Grove Tech", "1");
		OrgStandIn.loggedIn("13800000916", "Feng Ba");
		OrgInfoActivity info = StandIn.start(OrgInfoActivity.class, show(qyescode));

		disband(info, "wrong1");
		assertEquals(info.getString(R.string.input_pwd_error), ShadowToast.getTextOfLatestToast());
		assertNotNull(server.org(qyescode));

		disband(info, "secret9");
		assertTrue(StandIn.idleUntil(info::isFinishing));
		assertNull(server.org(qyescode));
		assertNull(OrgManager.getInstance().getOrgInfo(qyescode));
	}

	@Test
	public void setsTheDefaultOrganisation() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000917", "secret9", "Chen Jiu");
		// The first organisation is made the main company before the second exists, so the default
		// button shows on the second one's details.
		server.setMainCompany("13800000917", server.addOrg("13800000917", "Oak", "1"), "");
		String qyescode = server.addOrg("13800000917", "Elm", "1");
		OrgStandIn.loggedIn("13800000917", "Chen Jiu");
		BusinessCardActivity tab = StandIn.start(BusinessCardActivity.class);
		OrganizationActivity org = OrgStandIn.tapRow(tab, R.id.orgLayout, R.id.txtName, "Elm", OrganizationActivity.class);
		// Tapping the organisation screen's title opens its details.
		org.findViewById(R.id.txtTitle).performClick();
		OrgInfoActivity info = StandIn.start(OrgInfoActivity.class, shadowOf(org).getNextStartedActivity());
		View button = info.findViewById(R.id.default_enterprise);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// Once the default is set the button hides, and both the server and QyesApp.mainCompany
		// hold the second organisation's code.
		assertTrue(StandIn.idleUntil(() -> button.getVisibility() == View.GONE));
		assertEquals(qyescode, server.mainCompany("13800000917"));
		assertEquals(qyescode, QyesApp.mainCompany);
	}

	@Test
	public void unfollowsASubscription() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000918", "secret9", "Chu Shi");
		// Type 3 makes the organisation a subscription, so for a member the bottom button reads as
		// unfollow; leaving it keeps only the owner among the members.
		String qyescode = server.addOrg("13800000918", "Iris Weekly", "3");
		server.addMember(qyescode, "13800000919", false);
		OrgStandIn.loggedIn("13800000919", "Wei Shiyi");
		OrgInfoActivity info = StandIn.start(OrgInfoActivity.class, show(qyescode));
		TextView button = (TextView) info.findViewById(R.id.btnOrgDisband);
		assertEquals(info.getString(R.string.cancel_follow_sub), button.getText().toString());
		button.performClick();
		assertTrue(StandIn.idleUntil(info::isFinishing));
		assertEquals("13800000918", server.org(qyescode).get("members"));
		assertNull(OrgManager.getInstance().getOrgInfo(qyescode));
	}

	/**
	 * Reads the QR image back with ZXing and checks that it decodes to the same text the screen
	 * prints: a company-type link carrying the organisation number.
	 */
	@Test
	public void showsItsQrCode() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000920", "secret9", "Jiang Er");
		String qyescode = server.addOrg("13800000920", "Jade Press", "1");
		OrgStandIn.loggedIn("13800000920", "Jiang Er");
		OrgInfoActivity info = StandIn.start(OrgInfoActivity.class, show(qyescode));
		info.findViewById(R.id.txtOrgQrcode).performClick();
		ShowQrCodeActivity qr = Robolectric.buildActivity(ShowQrCodeActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		assertEquals("thingtalk://?type=company&qyescode=" + qyescode, text(qr, R.id.qrcodeText));
		assertEquals("Jade Press", text(qr, R.id.qrcodeName));
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
		// getPixels fills a row-major ARGB array of width times height entries, which
		// RGBLuminanceSource turns into luminance.
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		BinaryBitmap scanned = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
		// PURE_BARCODE tells the reader that the image holds only the unrotated code, as the
		// generated bitmap does.
		assertEquals("thingtalk://?type=company&qyescode=" + qyescode, new QRCodeReader().decode(scanned, Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
	}
}
