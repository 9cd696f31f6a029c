/*
 * Checks the editor of the logged-in user's own card: saving fields, refusing a malformed QQ
 * number, uploading a cropped head photo and changing the bound mobile with a sent code.
 * editOwnCard registers and logs in a user, opens the personal card, waits for it to load and
 * follows its info row into the editor, asserting own-card mode. Saved values are compared on the
 * server, in the local FriendService store, in a reopened editor and in shared preferences.
 * Gallery, crop, area and mobile-change results are fed back by hand with receiveResult, in the
 * order the editor started those screens.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.db.FriendService;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing one's own card and its head photo. */
@RunWith(RobolectricTestRunner.class)
public class BizcardEditActivityTest {

	/** Logs in, opens the own card and from it the editor. */
	private static BizcardEditActivity editOwnCard(String loginId) throws Exception {
		StandIn.server().addUser(loginId, "secret1", "Han Meimei");
		StandIn.login(loginId, "secret1");
		Intent intent = new Intent();
		intent.putExtra(BizcardShowActivity.F_LOGIN_ID, loginId);
		intent.putExtra(BizcardShowActivity.BICARD_TYPE, BizcardShowActivity.PERSONAL_BIZCARD);
		final BizcardShowActivity card = StandIn.start(BizcardShowActivity.class, intent);
		// Waits for the name to load before the info row is clicked.
		assertTrue(StandIn.idleUntil(() -> !((TextView) card.findViewById(R.id.nameTextView)).getText().toString().isEmpty()));
		card.findViewById(R.id.person_infomation).performClick();
		Intent edit = shadowOf(card).getNextStartedActivity();
		// IS_MYSELF must be true, so that the editor handles the own card rather than a member's.
		assertTrue(edit.getBooleanExtra(BizcardEditActivity.IS_MYSELF, false));
		return StandIn.start(BizcardEditActivity.class, edit);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void ownCardIsSaved() throws Exception {
		BizcardEditActivity edit = editOwnCard("13900000201");
		type(edit, R.id.cardNameTextEdit, "Han Xiaomei");
		type(edit, R.id.cardPositionTextEdit, "Designer");
		type(edit, R.id.cardTelNumTextEdit, "02112345678");
		type(edit, R.id.bizcardQqText, "12345");
		type(edit, R.id.cardWebSiteTextEdit, "http://www.example.com");
		type(edit, R.id.companyTextEdit, "Example Ltd");
		type(edit, R.id.editSignature, "Hi all");
		edit.findViewById(R.id.bizcardAreaLayout).performClick();
		// Answers the area picker with result code 2 and an areaName of two parts joined by a
		// comma.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), 2, new Intent().putExtra("areaName", "Guangdong,Shenzhen"));
		type(edit, R.id.cardAddressTextEdit, "Road 1");
		edit.findViewById(R.id.bizcardEditOkBtn).performClick();
		// Saving goes through the server, so the editor finishes only after the reply; its result
		// intent then carries updated=true.
		assertTrue(StandIn.idleUntil(edit::isFinishing));
		assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("updated", false));

		Map<String, Object> server = StandIn.server().card("13900000201");
		assertEquals("Han Xiaomei", server.get("name"));
		// The text typed into the position field is read back under the mail key, both here and in
		// the local store below.
		assertEquals("Designer", server.get("mail"));
		assertEquals("02112345678", server.get("tel_phone"));
		assertEquals("Example Ltd", server.get("company"));
		assertEquals("Hi all", server.get("signature"));
		// The comma of the area becomes a space, and the street follows after a comma: A,B and
		// Road 1 give A B,Road 1.
		assertEquals("Guangdong Shenzhen,Road 1", server.get("address"));
		Map<String, String> local = new FriendService(edit).getPersonalBizcardInfo("13900000201");
		assertEquals("Han Xiaomei", local.get("name"));
		assertEquals("Designer", local.get("mail"));
		assertEquals("12345", local.get("qq"));
		assertEquals("Guangdong Shenzhen,Road 1", local.get("address"));
		// Reopened with the same intent, the editor splits the stored address at its comma back
		// into area and street.
		BizcardEditActivity again = StandIn.start(BizcardEditActivity.class, edit.getIntent());
		assertEquals("Guangdong Shenzhen", ((TextView) again.findViewById(R.id.cardAreaTextEdit)).getText().toString());
		assertEquals("Road 1", ((TextView) again.findViewById(R.id.cardAddressTextEdit)).getText().toString());
		// The saved name is also written to the shangtan_cn preferences under employeeName.
		assertEquals("Han Xiaomei", edit.getSharedPreferences("shangtan_cn", 0).getString("employeeName", null));
	}

	@Test
	public void wrongQqIsRefused() throws Exception {
		BizcardEditActivity edit = editOwnCard("13900000211");
		type(edit, R.id.cardNameTextEdit, "Han Xiaomei");
		type(edit, R.id.bizcardQqText, "12a");
		// 12a contains a letter, so the save stops at the input_qq toast, and the server name
		// stays unchanged.
		edit.findViewById(R.id.bizcardEditOkBtn).performClick();
		assertEquals(edit.getString(R.string.input_qq), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertEquals("Han Meimei", StandIn.server().card("13900000211").get("name"));
	}

	/** Picks a picture from the gallery and crops it to crop.jpg holding these bytes; the upload follows. */
	private static void chooseHeadPhoto(BizcardEditActivity edit, byte[] cropped) throws Exception {
		edit.findViewById(R.id.cardHeadImage_ll).performClick();
		// The head row opens a popup, and its choose button starts the gallery pick.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.chooseBtnOfHead).performClick();
		Intent gallery = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		// The picked file only has to exist; headPhotoIsUploaded compares the server picture with
		// the crop output, not with these three bytes.
		Files.write(picture.toPath(), new byte[]{1, 2, 3});
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(edit).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop intent names its output file in EXTRA_OUTPUT, and the bytes are written there
		// before RESULT_OK is delivered.
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(output.getPath()).toPath(), cropped);
		// No data intent is passed, because the output location was already given to the crop
		// screen.
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
	}

	@Test
	public void headPhotoIsUploaded() throws Exception {
		final BizcardEditActivity edit = editOwnCard("13900000221");
		byte[] picture = "a head picture".getBytes("UTF-8");
		chooseHeadPhoto(edit, picture);
		// changeHead turns true once the upload has succeeded, so it is the signal to wait on.
		assertTrue(StandIn.idleUntil(() -> edit.changeHead));
		assertArrayEquals(picture, StandIn.server().headPicture("13900000221"));
	}

	@Test
	public void refusedUploadTellsSo() throws Exception {
		BizcardEditActivity edit = editOwnCard("13900000231");
		// A zero-byte crop is refused: the failed toast shows, changeHead stays false and no
		// picture is stored.
		chooseHeadPhoto(edit, new byte[0]);
		assertTrue(StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(edit.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.changeHead);
		assertNull(StandIn.server().headPicture("13900000231"));
	}

	@Test
	public void boundMobileIsChangedWithTheCodeSentToIt() throws Exception {
		BizcardEditActivity edit = editOwnCard("13900000241");
		edit.findViewById(R.id.bizcardMobileLayout).performClick();
		Intent change = shadowOf(edit).getNextStartedActivity();
		assertEquals("mobile", change.getStringExtra("actionType"));
		MailMobileChangeOneActivity mobile = StandIn.start(MailMobileChangeOneActivity.class, change);
		type(mobile, R.id.mailMobileChangeText, "13900000249");
		mobile.findViewById(R.id.mailMobileChangeBtn).performClick();
		// The code field appears only after the send step, so a non-null lookup marks that the
		// code was sent.
		assertTrue(StandIn.idleUntil(() -> mobile.findViewById(R.id.validCodeEditText) != null));

		// Chooses a code sure to differ from the one sent: 111111 if 000000 was sent, otherwise
		// 000000.
		type(mobile, R.id.validCodeEditText, "000000".equals(StandIn.server().lastCode("13900000249")) ? "111111" : "000000");
		mobile.findViewById(R.id.btnOK).performClick();
		assertTrue(StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast().equals(mobile.getString(R.string.failed))));
		// A wrong code keeps the screen open for another try.
		assertFalse(mobile.isFinishing());

		type(mobile, R.id.validCodeEditText, StandIn.server().lastCode("13900000249"));
		mobile.findViewById(R.id.btnOK).performClick();
		assertTrue(StandIn.idleUntil(mobile::isFinishing));
		assertEquals("13900000249", StandIn.server().card("13900000241").get("mobile_phone"));
		// Delivers the change screen's RESULT_OK to the editor by hand, which then shows the new
		// number.
		shadowOf(edit).receiveResult(change, Activity.RESULT_OK, null);
		assertEquals("13900000249", ((TextView) edit.findViewById(R.id.bizcardMobileNumText)).getText().toString());
	}
}
