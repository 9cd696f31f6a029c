/*
 * Robolectric tests drive the notes tab's grid of form types against an SnsServer that is seeded
 * for each test. They check both the grid cells on screen and what FormService has stored on the
 * device. Setup builds one account from the test method's name, gives it a workflow type and a
 * two-type form package on the server, and then logs in. Each test starts from grid(). The child
 * screens are started by hand from the intent the grid fired, and their result goes back through
 * receiveResult with that same intent, which is when the grid reloads.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;
import com.daltavex.sns.activity.form.BusinessFormActivity;
import com.daltavex.sns.activity.form.BusinessFormNewActivity;
import com.daltavex.sns.activity.form.BusinessFormUpdateActivity;
import com.daltavex.sns.db.FormService;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.SnsServer;

import static com.daltavex.sns.activity.NoteRows.cell;
import static com.daltavex.sns.activity.NoteRows.choose;
import static com.daltavex.sns.activity.NoteRows.send;
import static com.daltavex.sns.activity.NoteRows.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Form types from the type grid: add, change, delete, a workflow type, a form package, the organisation's types. */
@RunWith(RobolectricTestRunner.class)
public class FormTypesTest {

	/**
	 * Supplies the running method's name, so each test gets its own account id and its own package
	 * id.
	 */
	@Rule
	public TestName test = new TestName();
	private final Application app = RuntimeEnvironment.getApplication();
	private SnsServer server;
	/**
	 * The account's code: stored() and every getFormDefine check look forms up under it.
	 */
	private String qyescode;
	/**
	 * Server id of the workflow type, used to delete it behind the device's back and to read its
	 * stored template.
	 */
	private String purchase;

	@Before
	public void account() throws Exception {
		// The method name's prefix plus "1". aFormPackageInstallsItsTypes builds the same
		// expression again to type "PKG-" + me as the package id.
		String me = NoteRows.prefix(test.getMethodName()) + "1";
		server = StandIn.server();
		server.addUser(me, "secret5", "Zhao Min");
		qyescode = server.qyescodeOf(me);
		// The isFlow value "1" makes Purchase the workflow type, and the second test expects the
		// grid to refuse to modify it.
		purchase = server.addFormType(qyescode, "{\"name\":\"Purchase\",\"isFlow\":\"1\",\"components\":[{\"display\":\"Item\",\"component\":\"EditText\"}]}");
		// Two types in one package, which is why the install toast later reads "2 form types
		// installed".
		server.addFormPackage("PKG-" + me, "{\"name\":\"Inspection\",\"components\":[{\"display\":\"Site\",\"component\":\"EditText\"}]}",
				"{\"name\":\"Handover\",\"components\":[{\"display\":\"To\",\"component\":\"EditText\"}]}");
		StandIn.login(me, "secret5");
	}

	/** The notes tab showing its type grid. */
	private static NewsActivity grid() throws InterruptedException {
		NewsActivity news = NoteRows.open(null);
		news.findViewById(R.id.tab_nine_grid).performClick();
		// Waits for "Purchase" because it is the one type known to exist after setup, so its cell
		// shows that the grid has loaded.
		assertTrue(until(() -> cell(news.getWindow().getDecorView(), "Purchase") != null));
		NoteRows.settle();
		return news;
	}

	/**
	 * Searches the whole window. As the tests use it, an empty name finds the "More" cell.
	 */
	private static View cellOf(NewsActivity news, String name) {
		return cell(news.getWindow().getDecorView(), name);
	}

	/**
	 * Linear scan of the forms stored on the device for this account, returning the first one
	 * whose "name" matches. It returns null when there is none, which the tests use to prove a
	 * rename or a delete.
	 */
	private Map<String, String> stored(String name) {
		for (Map<String, String> form : new FormService(app).getFormsByQyescode(qyescode)) {
			if (name.equals(form.get("name"))) {
				return form;
			}
		}
		return null;
	}

	@Test
	public void addChangeAndDeleteAFormType() throws Exception {
		NewsActivity news = grid();
		// "More": a new form type of the notebook.
		cellOf(news, "").performClick();
		// Kept as a variable because receiveResult has to be given this same intent before the
		// grid takes the result.
		Intent add = shadowOf(news).getNextStartedActivity();
		BusinessFormActivity form = StandIn.start(BusinessFormActivity.class, add);
		((EditText) form.findViewById(R.id.formNameEditText)).setText("Repairs");
		((EditText) form.findViewById(R.id.fieldsEditText)).setText("Machine\nFault");
		form.findViewById(R.id.btnSave).performClick();
		assertTrue(until(form::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The fid stays the same through the rename below, so the same id is used later to read
		// the changed template.
		String fid = stored("Repairs").get("fid");
		assertTrue(new FormService(app).getFormDefine(fid, qyescode).get("components").contains("Fault"));
		// The grid shows "Repairs" only after this result arrives.
		shadowOf(news).receiveResult(add, Activity.RESULT_OK, null);
		assertTrue(until(() -> cellOf(news, "Repairs") != null));

		choose(cellOf(news, "Repairs"), news.getString(R.string.modify_form_type));
		Intent change = shadowOf(news).getNextStartedActivity();
		BusinessFormUpdateActivity update = StandIn.start(BusinessFormUpdateActivity.class, change);
		EditText fields = (EditText) update.findViewById(R.id.fieldsEditText);
		// The update screen fills the fields box one line per component, each with a trailing
		// newline. It fills the box asynchronously, so the test waits before typing over it.
		assertTrue(until(() -> "Machine\nFault\n".equals(fields.getText().toString())));
		((EditText) update.findViewById(R.id.formNameEditText)).setText("RepairOrders");
		fields.setText("Machine\nFault\nCost");
		update.findViewById(R.id.btnSave).performClick();
		assertTrue(until(update::isFinishing));
		// After the rename the old name is gone, while the same fid now holds "Cost": the type was
		// changed in place rather than added again.
		assertNull(stored("Repairs"));
		assertTrue(new FormService(app).getFormDefine(fid, qyescode).get("components").contains("Cost"));
		shadowOf(news).receiveResult(change, Activity.RESULT_OK, null);
		assertTrue(until(() -> cellOf(news, "RepairOrders") != null));

		// choose opens the cell's menu and picks the delete item, and a confirmation dialog
		// follows.
		choose(cellOf(news, "RepairOrders"), news.getString(R.string.delete_form_type));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> cellOf(news, "RepairOrders") == null));
		assertNull(stored("RepairOrders"));
	}

	@Test
	public void aWorkflowTypeIsNotChangedAndAFailedDeleteKeepsTheType() throws Exception {
		NewsActivity news = grid();
		// Purchase is a workflow type, so the modify action only shows a toast and starts no
		// screen.
		choose(cellOf(news, "Purchase"), news.getString(R.string.modify_form_type));
		assertEquals(news.getString(R.string.workflow_form_not_allow_to_delete), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(news).getNextStartedActivity());

		// Deleted on another device already: the server refuses, the type stays here.
		send("shangtan", "deleteFormType", "&formTypeId=" + purchase);
		choose(cellOf(news, "Purchase"), news.getString(R.string.delete_form_type));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> news.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast())));
		// After the refusal the type is still both in the grid and in the device store.
		assertNotNull(cellOf(news, "Purchase"));
		assertNotNull(stored("Purchase"));
	}

	@Test
	public void aFormPackageInstallsItsTypes() throws Exception {
		NewsActivity news = grid();
		// "More", then a form package instead of a new form type: its screen answers the grid.
		cellOf(news, "").performClick();
		Intent add = shadowOf(news).getNextStartedActivity();
		BusinessFormActivity form = StandIn.start(BusinessFormActivity.class, add);
		// Download finishes the form screen at once, without waiting.
		form.findViewById(R.id.btnDownload).performClick();
		assertTrue(form.isFinishing());
		Intent next = shadowOf(form).getNextStartedActivity();
		assertEquals(BusinessFormNewActivity.class.getName(), next.getComponent().getClassName());
		// FLAG_ACTIVITY_FORWARD_RESULT sends the package screen's result to the grid that started
		// the now finished form screen.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		BusinessFormNewActivity install = StandIn.start(BusinessFormNewActivity.class, next);
		((EditText) install.findViewById(R.id.packageIdEditText)).setText("PKG-unknown");
		install.findViewById(R.id.btnOK).performClick();
		assertTrue(until(() -> install.getString(R.string.form_info_download_error).equals(ShadowToast.getTextOfLatestToast())));

		((EditText) install.findViewById(R.id.packageIdEditText)).setText("PKG-" + NoteRows.prefix(test.getMethodName()) + "1");
		install.findViewById(R.id.btnOK).performClick();
		assertTrue(until(install::isFinishing));
		assertEquals("2 form types installed", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(install).getResultCode());
		// Each installed type is on the device with its template, before the grid asks again.
		assertTrue(new FormService(app).getFormDefine(stored("Inspection").get("fid"), qyescode).get("components").contains("Site"));
		assertTrue(new FormService(app).getFormDefine(stored("Handover").get("fid"), qyescode).get("components").contains("To"));
		shadowOf(news).receiveResult(add, Activity.RESULT_OK, null);
		assertTrue(until(() -> cellOf(news, "Inspection") != null));
		assertNotNull(cellOf(news, "Handover"));

		// Installed again: each type stays once, on the device and in the grid.
		BusinessFormNewActivity again = StandIn.start(BusinessFormNewActivity.class, next);
		((EditText) again.findViewById(R.id.packageIdEditText)).setText("PKG-" + NoteRows.prefix(test.getMethodName()) + "1");
		again.findViewById(R.id.btnOK).performClick();
		assertTrue(until(again::isFinishing));
		// Counting by name shows that the second install updated the stored type instead of adding
		// a duplicate.
		assertEquals(1, new FormService(app).getFormsByQyescode(qyescode).stream().filter(f -> "Inspection".equals(f.get("name"))).count());
		shadowOf(news).receiveResult(add, Activity.RESULT_OK, null);
		NoteRows.settle();
		ArrayList<View> cells = new ArrayList<>();
		// Collects every view whose text contains "Inspection", so exactly one cell shows that the
		// grid holds no duplicate either.
		news.getWindow().getDecorView().findViewsWithText(cells, "Inspection", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, cells.size());
	}

	@Test
	public void theOrganisationsFormTypesAreFetched() throws Exception {
		NewsActivity news = grid();
		// Fetched twice: the second fetch updates the types stored by the first.
		for (int i = 0; i < 2; i++) {
			cellOf(news, "").performClick();
			BusinessFormActivity form = StandIn.start(BusinessFormActivity.class, shadowOf(news).getNextStartedActivity());
			form.findViewById(R.id.btnDownload).performClick();
			BusinessFormNewActivity install = StandIn.start(BusinessFormNewActivity.class, shadowOf(form).getNextStartedActivity());
			install.findViewById(R.id.btnOrgFormTypes).performClick();
			assertTrue(until(install::isFinishing));
			// The exact toast text the fetch shows on success.
			assertEquals("添加成功!", ShadowToast.getTextOfLatestToast());
			assertEquals(Activity.RESULT_OK, shadowOf(install).getResultCode());
		}
		assertTrue(new FormService(app).getFormDefine(purchase, qyescode).get("components").contains("Item"));
		// One "Purchase" after two fetches, so the second fetch replaced the stored copy.
		assertEquals(1, new FormService(app).getFormsByQyescode(qyescode).stream().filter(f -> "Purchase".equals(f.get("name"))).count());
		CreateNoteTest.openWithTemplate(FormService.DEFAULT_FORM_TYPE_NAME);
	}
}
