/*
 * Checks that a device picture picked in original size ends up in a new note as an exact copy.
 * Setup logs in a user with an organisation, writes two small JPEGs to DCIM and registers them
 * with DeviceGallery. The test passes through the note, the gallery grid and the photo preview.
 * StandIn.returnResult hands each screen's result back to the one that started it, in order, so
 * the path list reaches the note.
 */
package com.daltavex.sns.gallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.daltavex.sns.DeviceGallery;
import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.CreateNoteActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.SnsServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking pictures of the device for a note. */
@RunWith(RobolectricTestRunner.class)
public class PictureShowerTest {

	/**
	 * Files written in setup, used to locate the grid position and compare bytes.
	 */
	private File harbour;
	private File crane;

	@Before
	public void device() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000051", "secret1", "Lin Qing");
		server.addOrg("13800000051", "Lin Imports", "1");
		StandIn.login("13800000051", "secret1");
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// mkdirs makes sure DCIM exists, so the pictures can be written into it.
		dcim.mkdirs();
		harbour = picture(new File(dcim, "harbour.jpg"));
		crane = picture(new File(dcim, "crane.jpg"));
		DeviceGallery.with(harbour, crane);
	}

	private static File picture(File f) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank 40 by 30 bitmap at JPEG quality 90 is enough for a readable picture file.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	@Test
	public void pickedPictureInOriginalSizeIsAddedToTheNote() throws Exception {
		CreateNoteActivity note = StandIn.start(CreateNoteActivity.class);
		StandIn.settle(note);
		note.findViewById(R.id.cameraBtn).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.idleUntil(() -> shadowOf(note).peekNextStartedActivityForResult() != null);
		Intent galleryIntent = shadowOf(note).getNextStartedActivityForResult().intent;
		PictureShowerActivity gallery = StandIn.start(PictureShowerActivity.class, galleryIntent);
		GridView grid = (GridView) gallery.findViewById(R.id.child_grid);
		assertTrue(StandIn.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
		// The grid's order of the two files is not assumed, so harbour's position is looked up (0
		// or 1).
		int at = harbour.getAbsolutePath().equals(grid.getAdapter().getItem(0)) ? 0 : 1;
		grid.performItemClick(grid.getChildAt(at), at, at);
		Intent preview = shadowOf(gallery).getNextStartedActivityForResult().intent;
		PhotoActivity photo = StandIn.start(PhotoActivity.class, preview);
		// The original-size option is set before selecting and sending, which adds the "+++yuanTu"
		// suffix to the path below.
		photo.findViewById(R.id.yuantu_radioBtn).performClick();
		photo.findViewById(R.id.choosed).performClick();
		photo.findViewById(R.id.send).performClick();
		// The preview result goes back to the gallery for the preview request, and the gallery
		// then finishes with its own result.
		StandIn.returnResult(photo, gallery, preview);
		assertTrue(gallery.isFinishing());
		assertEquals(Arrays.asList(harbour.getAbsolutePath() + "+++yuanTu"),
				shadowOf(gallery).getResultIntent().getStringArrayListExtra(PictureShowerActivity.PATH_LIST));
		StandIn.returnResult(gallery, note, galleryIntent);
		// The note holds a copy of the picture in its original size.
		LinearLayout images = (LinearLayout) note.findViewById(R.id.imgLayout);
		assertEquals(1, images.getChildCount());
		// The image view's tag holds the path of the note's copy, whose bytes must equal the
		// original file's, so no resizing took place.
		assertArrayEquals(Files.readAllBytes(harbour.toPath()), Files.readAllBytes(new File(images.getChildAt(0).getTag().toString()).toPath()));
	}
}
