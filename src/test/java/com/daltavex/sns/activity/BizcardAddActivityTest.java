/*
 * Exercises each entry point of the add hub. Its search box sends a phone number to the result
 * screen and other text to an organisation search; the hub also leads to a phone-search screen, an
 * address-book screen, a WX text invite and a QR scan. Each test creates users on the server from
 * StandIn, logs one in, clicks a view and follows the next started intent into the next screen. On
 * the result screen, a registered number gets an in-app invite button and an unknown number an SMS
 * invite, and toasts report existing friends and unknown organisations.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.qrcode.EntranceFromWebSiteActivity;
import com.daltavex.sns.activity.qrcode.MipcaActivityCapture;
import com.daltavex.sns.invite.InputPhoneSearchActivity;
import com.daltavex.sns.invite.InviteFromAddressActivity;
import com.daltavex.sns.invite.SearchResultActivity;
import com.daltavex.sns.org.SearchOrgActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add hub and the search results it leads to. */
@RunWith(RobolectricTestRunner.class)
public class BizcardAddActivityTest {

	/** Searches the phone on the add hub and opens the result screen it leads to. */
	private static SearchResultActivity search(String phone) throws Exception {
		BizcardAddActivity add = StandIn.start(BizcardAddActivity.class);
		((EditText) add.findViewById(R.id.search_edittext)).setText(phone);
		add.findViewById(R.id.searchImageView).performClick();
		// settle hands back the intent the hub started after the click, and the next line checks
		// it, so a wrong route fails here rather than in the caller.
		Intent result = StandIn.settle(add);
		assertEquals(SearchResultActivity.class.getName(), result.getComponent().getClassName());
		return StandIn.start(SearchResultActivity.class, result);
	}

	@Test
	public void phoneSearchFindsAUserToAsk() throws Exception {
		final SnsServer server = StandIn.server();
		server.addUser("13900000301", "secret1", "Han Meimei");
		server.addUser("13900000302", "secret2", "Li Lei");
		StandIn.login("13900000301", "secret1");

		SearchResultActivity found = search("13900000302");
		// The typed number belongs to a registered user who is not yet a friend, and the in-app
		// invite button is enabled for that case.
		assertTrue(found.findViewById(R.id.btnInviteJoin).isEnabled());
		found.findViewById(R.id.btnInviteJoin).performClick();
		// The invitation goes to the server, so the toast appears only later and is polled for
		// before its text is compared.
		assertTrue(StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(found.getString(R.string.invited, "Li Lei"), ShadowToast.getTextOfLatestToast());
		// The server now holds a request from the logged-in user to the found one, with status 0.
		assertEquals("0", server.friendRequestStatus("13900000301", "13900000302"));
	}

	/** The name on the first registered user's row of the result screen. */
	static String firstFound(SearchResultActivity found) {
		// Reads the name view of child 0 of the registered-users list; each caller searches a
		// single number, so that row is the one match.
		LinearLayout rows = (LinearLayout) found.findViewById(R.id.llRegisterUsers);
		return ((TextView) rows.getChildAt(0).findViewById(R.id.txtMemberName)).getText().toString();
	}

	@Test
	public void phoneSearchScreenShowsItsResults() throws Exception {
		StandIn.server().addUser("13900000371", "secret1", "Han Meimei");
		StandIn.server().addUser("13900000372", "secret2", "Li Lei");
		StandIn.login("13900000371", "secret1");

		BizcardAddActivity add = StandIn.start(BizcardAddActivity.class);
		add.findViewById(R.id.toBizcardSearch).performClick();
		InputPhoneSearchActivity search = StandIn.start(InputPhoneSearchActivity.class, shadowOf(add).getNextStartedActivity());
		((EditText) search.findViewById(R.id.phoneEditText)).setText("13900000372");
		search.findViewById(R.id.btnSearch).performClick();
		// The phone-search screen ends on the same result screen as the hub's box, so its first
		// row must show the server name of the typed number's owner.
		assertEquals("Li Lei", firstFound(StandIn.start(SearchResultActivity.class, StandIn.settle(search))));
	}

	@Test
	public void addressBookInviteShowsItsResults() throws Exception {
		StandIn.server().addUser("13900000381", "secret1", "Han Meimei");
		StandIn.server().addUser("13900000382", "secret2", "Li Lei");
		StandIn.login("13900000381", "secret1");
		RoboCursor contacts = new RoboCursor();
		// Only the number and display name columns are supplied, which is all the invite screen
		// needs to read here.
		contacts.setColumnNames(List.of(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		// The number is written with dashes and the contact name differs from the server name, so
		// the result proves matching by number.
		contacts.setResults(new Object[][] {{"139-0000-0382", "Lei"}});
		// The shadow content resolver answers queries on the phone-data URI with this cursor, so
		// the invite screen lists exactly this one contact.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contacts);

		BizcardAddActivity add = StandIn.start(BizcardAddActivity.class);
		add.findViewById(R.id.toBizcardContact).performClick();
		InviteFromAddressActivity invite = StandIn.start(InviteFromAddressActivity.class, shadowOf(add).getNextStartedActivity());
		((ListView) invite.findViewById(R.id.contactListView)).setItemChecked(0, true);
		// Row 0 is checked first, as a user would tick the contact before pressing OK.
		invite.findViewById(R.id.btnOK).performClick();
		// The server name, not the address-book name, comes back, so the dashed number has been
		// matched to the registered user.
		assertEquals("Li Lei", firstFound(StandIn.start(SearchResultActivity.class, StandIn.settle(invite))));
	}

	@Test
	public void askingAFriendTellsSo() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13900000311", "secret1", "Han Meimei");
		server.addUser("13900000312", "secret2", "Li Lei");
		StandIn.login("13900000311", "secret1");

		SearchResultActivity found = search("13900000312");
		// The friendship is made after the result screen has loaded, so the invite button is still
		// offered when clicked.
		server.befriend("13900000312", "13900000311");
		found.findViewById(R.id.btnInviteJoin).performClick();
		assertTrue(StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		// The toast is the found name with the is_your_friend string appended directly, with no
		// separator.
		assertEquals("Li Lei" + found.getString(R.string.is_your_friend), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void phoneOfNoUserIsInvitedBySms() throws Exception {
		StandIn.server().addUser("13900000321", "secret1", "Han Meimei");
		StandIn.login("13900000321", "secret1");

		// No user owns this number, so the result screen offers the SMS invite instead of the
		// in-app one.
		SearchResultActivity found = search("13900000329");
		assertTrue(found.findViewById(R.id.btnInviteSms).isEnabled());
		found.findViewById(R.id.btnInviteSms).performClick();
		Intent sms = StandIn.settle(found);
		assertNotNull(sms);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS screen is opened by ACTION_VIEW with the mms-sms type, and the number is carried
		// in the address extra.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("13900000329", sms.getStringExtra("address"));
	}

	@Test
	public void weChatInviteSendsTheText() throws Exception {
		StandIn.server().addUser("13900000331", "secret1", "Han Meimei");
		StandIn.login("13900000331", "secret1");

		BizcardAddActivity add = StandIn.start(BizcardAddActivity.class);
		add.findViewById(R.id.toBizcardFromWX).performClick();
		// The request the click sent is read back with getLastRequest and cast to a send-message
		// request.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		assertEquals(0, req.scene);
		// The invite text carries the sender's own login id in parentheses.
		assertTrue(((WXTextObject) req.message.mediaObject).text.contains("(13900000331)"));
	}

	@Test
	public void scannedCardLinkOpensTheEntrance() throws Exception {
		StandIn.server().addUser("13900000341", "secret1", "Han Meimei");
		StandIn.server().addUser("13900000342", "secret2", "Li Lei");
		StandIn.login("13900000341", "secret1");

		BizcardAddActivity add = StandIn.start(BizcardAddActivity.class);
		add.findViewById(R.id.scanQrCodeRow).performClick();
		Intent scan = shadowOf(add).getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
		MipcaActivityCapture capture = StandIn.start(MipcaActivityCapture.class, scan);
		((EditText) capture.findViewById(R.id.scanResultEditText)).setText("thingtalk://?type=card&loginId=13900000342");
		// The scan result is typed into its field and confirmed with OK, without decoding a camera
		// image.
		capture.findViewById(R.id.btnOK).performClick();
		Intent entrance = shadowOf(capture).getNextStartedActivity();
		assertEquals(EntranceFromWebSiteActivity.class.getName(), entrance.getComponent().getClassName());
		// The loginId query parameter of the link becomes the loginId extra of the entrance
		// screen.
		assertEquals("13900000342", entrance.getStringExtra("loginId"));

		// The link opens the card it names.
		Intent card = StandIn.settle(StandIn.start(EntranceFromWebSiteActivity.class, entrance));
		assertEquals(BizcardShowActivity.class.getName(), card.getComponent().getClassName());
		final BizcardShowActivity shown = StandIn.start(BizcardShowActivity.class, card);
		// The card fills its name after it starts, so the test waits until it reads the scanned
		// user's name.
		assertTrue(StandIn.idleUntil(() -> "Li Lei".equals(((TextView) shown.findViewById(R.id.nameTextView)).getText().toString())));
	}

	@Test
	public void otherTextSearchesOrganizations() throws Exception {
		StandIn.server().addUser("13900000351", "secret1", "Han Meimei");
		// addOrg returns the organisation's qyescode, which then serves as non-phone search text.
		String qyescode = StandIn.server().addOrg("13900000351", "Example Trading", "1");
		StandIn.login("13900000351", "secret1");

		BizcardAddActivity add = StandIn.start(BizcardAddActivity.class);
		((EditText) add.findViewById(R.id.search_edittext)).setText(qyescode);
		add.findViewById(R.id.searchImageView).performClick();
		Intent found = StandIn.settle(add);
		assertEquals(SearchOrgActivity.class.getName(), found.getComponent().getClassName());
		// The found organisation travels as a serializable OrgInfoBean under the orgInfo extra.
		assertEquals(qyescode, ((OrgInfoBean) found.getSerializableExtra("orgInfo")).getQyescode());
	}

	@Test
	public void unknownOrganizationIsNotFound() throws Exception {
		StandIn.server().addUser("13900000361", "secret1", "Han Meimei");
		StandIn.login("13900000361", "secret1");

		BizcardAddActivity add = StandIn.start(BizcardAddActivity.class);
		((EditText) add.findViewById(R.id.search_edittext)).setText("nosuchorg");
		add.findViewById(R.id.searchImageView).performClick();
		assertTrue(StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(add.getString(R.string.org_not_exist), ShadowToast.getTextOfLatestToast());
		// An unknown organisation shows only the org_not_exist toast and starts no screen.
		assertNull(shadowOf(add).getNextStartedActivity());
	}
}
