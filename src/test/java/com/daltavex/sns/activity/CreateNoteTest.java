/*
 * Robolectric tests of the note editor, with ShadowMicrophone in place of the microphone. Setup
 * creates two accounts in one organisation, registers the VISIT template for the first account's
 * company, logs in and runs the sync service. The public static helpers, which EditNoteTest also
 * uses, open the editor on a template, find a field's row by its shown label and feed a receiver
 * back as the picker would return it. The main test fills each VISIT field, a receiver, a reminder
 * and a voice memo, sends the note, then checks the values the server received, the uploaded memo
 * and the note's list and detail. Other tests cover an embedded form field, a required field left
 * empty and the reminder screen's rules.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.ShadowMicrophone;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import com.daltavex.sns.timepicker.CreateAlarmActivity;
import com.daltavex.sns.timepicker.TimePicker;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing a note from a template, with a receiver, a reminder and a voice memo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophone.class)
public class CreateNoteTest {

	/**
	 * Template JSON with one field per component kind the main test fills; each "id" becomes a key
	 * of the sent note read back by noteByTitle, such as "day" or "start". Only "subject" is
	 * marked notnull, which requiredFieldLeftEmptyIsRefused relies on.
	 */
	private static final String VISIT = "{\"name\":\"Visit\",\"components\":["
			+ "{\"id\":\"subject\",\"display\":\"Subject\",\"component\":\"EditText\",\"type\":\"String\",\"notnull\":\"yes\"},"
			+ "{\"id\":\"day\",\"display\":\"Day\",\"component\":\"Date\"},"
			+ "{\"id\":\"start\",\"display\":\"Start\",\"component\":\"DateTime\"},"
			+ "{\"id\":\"kind\",\"display\":\"Kind\",\"component\":\"Spinner\",\"options\":[\"Call\",\"Meeting\"]},"
			+ "{\"id\":\"done\",\"display\":\"Done\",\"component\":\"Switch\"},"
			+ "{\"id\":\"share\",\"display\":\"Share\",\"component\":\"Percent\"},"
			+ "{\"id\":\"phone\",\"display\":\"Phone\",\"component\":\"Telephone\"},"
			+ "{\"id\":\"site\",\"display\":\"Site\",\"component\":\"Url\"},"
			+ "{\"id\":\"place\",\"display\":\"Place\",\"component\":\"Location\"}]}";

	/**
	 * Created anew in the setup of each test and shared with that test's checks.
	 */
	private SnsServer server;

	@Before
	public void accounts() throws Exception {
		server = StandIn.server();
		server.addUser("13800000021", "secret1", "Wang Fang");
		server.addUser("13800000022", "secret2", "Zhao Lei");
		// Registered under the first account's own company code, so the template shows in the
		// section for the user's own company.
		server.addFormType(server.qyescodeOf("13800000021"), VISIT);
		// The editor is for members of an organisation (with none it closes).
		server.addMember(server.addOrg("13800000021", "Harbour Trading", "1"), "13800000022", false);
		StandIn.login("13800000021", "secret1");
		// Runs after login, and the tests then open the editor expecting the template on the
		// device.
		StandIn.syncService();
	}

	/** Opens the editor and picks the template of this name in its template list. */
	public static CreateNoteActivity openWithTemplate(String name) throws Exception {
		CreateNoteActivity note = StandIn.start(CreateNoteActivity.class);
		// The focus change is signalled by hand before the template popup is read from
		// selectPopupWindow.
		note.onWindowFocusChanged(true);
		// The list has a section per organisation and one for the user's own company; a section
		// shows its templates once unfolded.
		LinearLayout sections = (LinearLayout) ((ViewGroup) note.selectPopupWindow.getContentView()).getChildAt(0);
		ArrayList<View> found = new ArrayList<>();
		// Sections are searched in order and the search stops at the first one showing a view with
		// the name; that view's parent, the template item, is then clicked. If no section has it,
		// found.get(0) throws.
		for (int i = 0; i < sections.getChildCount() && found.isEmpty(); i++) {
			View section = sections.getChildAt(i);
			// Clicking the section's name toggles it, so only a folded section is clicked;
			// clicking an open one would fold it.
			if (section.findViewById(R.id.contentLayout).getVisibility() != View.VISIBLE) {
				section.findViewById(R.id.orgName).performClick();
			}
			// Up to 40 rounds of 50 ms, about two seconds per section, idling the main looper each
			// time so that templates loaded in the background can be posted and drawn.
			for (int wait = 0; wait < 40 && found.isEmpty(); wait++) {
				ShadowLooper.idleMainLooper();
				section.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
				Thread.sleep(50);
			}
		}
		((View) found.get(0).getParent()).performClick();
		LinearLayout input = (LinearLayout) note.findViewById(R.id.inputLayout);
		// Both must hold: formName set to the picked template and at least one field row drawn.
		assertTrue(StandIn.idleUntil(() -> name.equals(note.formName) && input.getChildCount() > 0));
		return note;
	}

	/** The row of the field with this label. */
	public static View row(Activity activity, String label) {
		return row((LinearLayout) activity.findViewById(R.id.inputLayout), label);
	}

	/** The row of the field with this label among the fields of input. */
	public static View row(LinearLayout input, String label) {
		// Rows without a display view, such as separators, are skipped.
		for (int i = 0; i < input.getChildCount(); i++) {
			TextView display = (TextView) input.getChildAt(i).findViewById(R.id.display);
			// The label is compared after removing the required marker and line breaks, so
			// "*Subject\n" matches "Subject".
			if (display != null && display.getText().toString().replace("*", "").replace("\n", "").trim().equals(label)) {
				return input.getChildAt(i);
			}
		}
		// Fails the test with the missing label instead of returning null.
		throw new AssertionError("no field " + label);
	}

	/** The value view of the field with this label. */
	public static View field(Activity activity, String label) {
		// R.id.value is the input view inside a field row, an EditText for text fields.
		return row(activity, label).findViewById(R.id.value);
	}

	/** The value view of the field with this label among the fields of input. */
	public static View field(LinearLayout input, String label) {
		return row(input, label).findViewById(R.id.value);
	}

	/** Lets the receiver picker, opened from the people grid's add cell, return this person. */
	public static void pickReceiver(CreateNoteActivity note, String loginId, String name) {
		GridView people = (GridView) note.findViewById(R.id.people_gridview);
		// The add cell is the last adapter position; a view is built for it here and clicked, as a
		// tap on the grid would.
		people.getAdapter().getView(people.getAdapter().getCount() - 1, null, people).performClick();
		// getNextStartedActivityForResult takes the request off the queue; its intent is needed to
		// route the result back.
		Intent pick = shadowOf(note).getNextStartedActivityForResult().intent;
		assertEquals(ReceiverIndexableActivity.class.getName(), pick.getComponent().getClassName());
		HashMap<String, String> person = new HashMap<>();
		// The map has the fields the picker returns; type "0" marks a person entry, and the list
		// goes under the "set" extra.
		person.put("type", "0");
		person.put("loginId", loginId);
		person.put("name", name);
		ArrayList<Map<String, String>> set = new ArrayList<>();
		set.add(person);
		shadowOf(note).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("set", set));
	}

	private static void clickOk(android.app.AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's listener finish, so a dialog it opens, such as the time dialog
		// after the Start date, exists before the next step.
		ShadowLooper.idleMainLooper();
	}

	/** Opens the reminder screen of the note and picks a time days ahead (0: today) at hour:minute. */
	private static CreateAlarmActivity pickReminder(CreateNoteActivity note, int days, int hour, int minute) {
		note.findViewById(R.id.alarmBtn).performClick();
		// peek leaves the request queued, so the caller can later fetch it with getNext and return
		// the reminder result to it.
		CreateAlarmActivity alarm = StandIn.start(CreateAlarmActivity.class, shadowOf(note).peekNextStartedActivityForResult().intent);
		alarm.findViewById(R.id.time).performClick();
		TimePicker picker = (TimePicker) alarm.findViewById(R.id.timePicker);
		// The picker's children are used in order: day, hour, minute.
		NumberPicker day = (NumberPicker) picker.getChildAt(0);
		((NumberPicker) picker.getChildAt(1)).setValue(hour);
		((NumberPicker) picker.getChildAt(2)).setValue(minute);
		// NumberPicker.setValue does not notify listeners, so the day change is passed to the
		// picker's onValueChange by hand, with 0 as the old value.
		day.setValue(days);
		picker.onValueChange(day, 0, days);
		alarm.findViewById(R.id.okBtn).performClick();
		return alarm;
	}

	@Test
	public void noteIsSentWithFieldsReceiverReminderAndVoice() throws Exception {
		CreateNoteActivity note = openWithTemplate("Visit");
		((EditText) field(note, "Subject")).setText("Visit the harbour office");
		// Month 4 is zero-based, so the Day field gets May 6, which the server receives as
		// "2030-5-6" without zero padding.
		row(note, "Day").performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2030, 4, 6);
		clickOk(date);
		// A DateTime field opens a date dialog and then, after OK, a time dialog; together they
		// give "2030-5-7 09:05:00".
		row(note, "Start").performClick();
		date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2030, 4, 7);
		clickOk(date);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 5);
		clickOk(time);
		row(note, "Kind").performClick();
		// A Spinner field opens SelectEmployeeActivity, with one row per option, tagged with the
		// option text.
		Intent choose = shadowOf(note).getNextStartedActivityForResult().intent;
		SelectEmployeeActivity chooser = StandIn.start(SelectEmployeeActivity.class, choose);
		((LinearLayout) chooser.findViewById(R.id.ll_memberlist)).findViewWithTag("Meeting").performClick();
		chooser.findViewById(R.id.btnDone).performClick();
		StandIn.returnResult(chooser, note, choose);
		// The Switch's yes button sends "1".
		row(note, "Done").findViewById(R.id.yes).performClick();
		((EditText) field(note, "Share")).setText("40");
		((EditText) field(note, "Phone")).setText("02012345678");
		((EditText) field(note, "Site")).setText("http://harbour.example/office");
		// A Location field opens the map search; the name, longitude and latitude typed there come
		// back as "Pier 3:121.5,31.2".
		row(note, "Place").performClick();
		Intent place = shadowOf(note).getNextStartedActivityForResult().intent;
		PoiAroundSearchActivity map = StandIn.start(PoiAroundSearchActivity.class, place);
		((EditText) map.findViewById(R.id.poiNameEditText)).setText("Pier 3");
		((EditText) map.findViewById(R.id.longitudeEditText)).setText("121.5");
		((EditText) map.findViewById(R.id.latitudeEditText)).setText("31.2");
		map.findViewById(R.id.btnOK).performClick();
		StandIn.returnResult(map, note, place);
		pickReceiver(note, "13800000022", "Zhao Lei");

		// Reminder tomorrow at 08:30.
		CreateAlarmActivity alarm = pickReminder(note, 1, 8, 30);
		alarm.findViewById(R.id.done).performClick();
		// Returns the reminder to the request that pickReminder left queued.
		StandIn.returnResult(alarm, note, shadowOf(note).getNextStartedActivityForResult().intent);

		// Voice memo: the talk button held for two seconds.
		note.findViewById(R.id.recordBtn).performClick();
		Button talk = (Button) note.findViewById(R.id.talk_btn_of_recording);
		// A long click starts recording, and both real time and main looper time then pass before
		// the up event ends it.
		talk.performLongClick();
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// The memo button's tag holds the recording path; the file name is the part after the last
		// slash and before the first comma, for example "dir/memo.amr,2" gives "memo.amr".
		String memo = note.findViewById(R.id.audioBtn).getTag().toString();
		memo = memo.substring(memo.lastIndexOf('/') + 1, memo.indexOf(','));

		note.findViewById(R.id.send_btn).performClick();
		// The editor closes as soon as it sends; the upload is awaited on the server side.
		assertTrue(note.isFinishing());
		assertTrue(StandIn.idleUntil(() -> server.noteByTitle("Visit the harbour office") != null));
		Map<String, String> sent = server.noteByTitle("Visit the harbour office");
		assertEquals("2030-5-6", sent.get("day"));
		assertEquals("2030-5-7 09:05:00", sent.get("start"));
		assertEquals("Meeting", sent.get("kind"));
		assertEquals("1", sent.get("done"));
		assertEquals("40", sent.get("share"));
		assertEquals("02012345678", sent.get("phone"));
		assertEquals("http://harbour.example/office", sent.get("site"));
		assertEquals("Pier 3:121.5,31.2", sent.get("place"));
		assertEquals("13800000022", sent.get("receivers"));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The failure message is the actual alarm value; it must contain tomorrow's date and the
		// picked time 08:30.
		assertTrue(sent.get("alarm"), sent.get("alarm").contains(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + " 08:30"));
		// "1" is the attachment count; the voice memo is the only file.
		assertEquals("1", sent.get("files"));
		// The uploaded file must hold exactly the bytes ShadowMicrophone records: the AMR header
		// line.
		assertArrayEquals("#!AMR\n".getBytes("US-ASCII"), server.uploadedFile(memo));

		// The list's row, then the detail, which shows the fields.
		NewsService news = new NewsService(note);
		// Waits until the sent note has come back into the local news store under its msgIdentity.
		assertTrue(StandIn.idleUntil(() -> news.getNewsByRootMsgIdentity(sent.get("msgIdentity")) != null));
		NoteRows.open(null);
		// The failure message lists the rows the notes screen shows.
		assertTrue(NoteRows.shown().toString(), NoteRows.shown().contains("Visit the harbour office"));
		Map<String, String> row = news.getNewsByRootMsgIdentity(sent.get("msgIdentity"));
		NewsDetailActivity detail = StandIn.start(NewsDetailActivity.class, new Intent().putExtra("newsid", row.get("id")));
		StandIn.settle(detail);
		ArrayList<View> shown = new ArrayList<>();
		// The Url field's value must appear as text somewhere in the detail.
		detail.getWindow().getDecorView().findViewsWithText(shown, "http://harbour.example/office", View.FIND_VIEWS_WITH_TEXT);
		assertFalse(shown.isEmpty());
	}

	@Test
	public void embeddedFormFieldKeepsTheFieldsAfterIt() throws Exception {
		// A "formType" component embeds another form; the field after it must still get its own
		// text input.
		server.addFormType(server.qyescodeOf("13800000021"), "{\"name\":\"Order\",\"components\":["
				+ "{\"id\":\"lines\",\"display\":\"Lines\",\"component\":\"formType\"},"
				+ "{\"id\":\"remark\",\"display\":\"Remark\",\"component\":\"EditText\",\"type\":\"String\"}]}");
		CreateNoteActivity note = openWithTemplate("Order");
		assertTrue(field(note, "Remark") instanceof EditText);
	}

	@Test
	public void requiredFieldLeftEmptyIsRefused() throws Exception {
		CreateNoteActivity note = openWithTemplate("Visit");
		((EditText) field(note, "Site")).setText("http://harbour.example/office");
		// A receiver is set so that the empty required field is the refusal's only cause.
		pickReceiver(note, "13800000022", "Zhao Lei");
		note.findViewById(R.id.send_btn).performClick();
		// Each message line ends with a line break; with only Subject missing, the text is that
		// single line.
		assertEquals("Subject must not be empty\n", ShadowToast.getTextOfLatestToast());
		assertFalse(note.isFinishing());
	}

	@Test
	public void reminderTimeMustBeInTheFuture() throws Exception {
		CreateNoteActivity note = openWithTemplate("Visit");
		// Today at 00:00 is past (or the current minute, which is refused too).
		CreateAlarmActivity alarm = pickReminder(note, 0, 0, 0);
		alarm.findViewById(R.id.done).performClick();
		assertEquals("The reminder time must be later than now", ShadowToast.getTextOfLatestToast());
		// The reminder screen stays open after the refusal, so the user can pick another time.
		assertFalse(alarm.isFinishing());
	}

	@Test
	public void editedReminderKeepsItsContent() throws Exception {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// As a note's reminder row opens it for editing.
		Intent edit = new Intent().putExtra(CreateAlarmActivity.TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(tomorrow.getTime()))
				.putExtra(CreateAlarmActivity.CONTENT, "Call the supplier").putExtra(CreateAlarmActivity.TAG, "alarm1")
				.putExtra(CreateAlarmActivity.OPERATION, CreateAlarmActivity.EDIT);
		// TIME uses the "yyyy-MM-dd HH:mm" format, and the EDIT operation opens the screen on an
		// existing reminder.
		CreateAlarmActivity alarm = StandIn.start(CreateAlarmActivity.class, edit);
		alarm.findViewById(R.id.done).performClick();
		// Done must hand the content back unchanged in the result.
		assertEquals("Call the supplier", shadowOf(alarm).getResultIntent().getStringExtra(CreateAlarmActivity.CONTENT));
	}
}
