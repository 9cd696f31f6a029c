/*
 * Two end-to-end flows over hospital data. In the first, a doctor account goes from the cards
 * screen to a disease, then to its patients, its follow-up plans and the intent that opens one
 * patient's info. In the second, a patient account picks a disease, and the birthday passed in
 * shows unchanged on the info screen. Each test seeds its own fixed account ids and data on the
 * server and logs in. It then starts each activity with the intent the previous one fired, waiting
 * with idleUntil for the asynchronous loads.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A doctor opens a disease of the hospital from the cards tab and sees the patients under it and its follow-up plans. */
@RunWith(RobolectricTestRunner.class)
public class PatientInDiseaseTest {

	@Test
	public void listsThePatientsAndOpensOne() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000981", "secret9", "Dr Lin");
		server.addUser("13800000982", "secret9", "Patient Wang");
		server.addUser("13800000983", "secret9", "Patient Zhou");
		String hospital = server.addOrg("13800000981", "Lin Hospital", "1");
		// The doctor's main company is the hospital, which is how the cards screen comes to list
		// the single disease.
		server.setMainCompany("13800000981", hospital, "doctor");
		server.addDisease("D-981", hospital, "Heart failure");
		server.addPatient("D-981", "13800000982");
		server.addPatient("D-981", "13800000983");
		// The records under D-other show that lists are filtered by disease: two patients and one
		// plan are expected, not three and two.
		server.addPatient("D-other", "13800000981");
		server.addFollowUpPlan("D-981", "First check-up", "7", "Blood pressure");
		server.addFollowUpPlan("D-other", "Other plan", "30", "");
		StandIn.login("13800000981", "secret9");

		BusinessCardActivity cards = StandIn.start(BusinessCardActivity.class);
		LinearLayout diseases = (LinearLayout) cards.findViewById(R.id.diseaseLayout);
		assertTrue(StandIn.idleUntil(() -> diseases.getChildCount() == 1));
		diseases.getChildAt(0).performClick();
		Intent intent = shadowOf(cards).getNextStartedActivity();
		// The disease's name travels in the hosName extra.
		assertEquals("Heart failure", intent.getStringExtra("hosName"));
		PatientInDiseaseActivity list = StandIn.start(PatientInDiseaseActivity.class, intent);
		LinearLayout patients = (LinearLayout) list.findViewById(R.id.patients);
		assertTrue(StandIn.idleUntil(() -> patients.getChildCount() == 2));
		assertEquals("Patient Wang", ((TextView) patients.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
		assertEquals("Patient Zhou", ((TextView) patients.getChildAt(1).findViewById(R.id.item_name)).getText().toString());

		list.findViewById(R.id.suizhen).performClick();
		SuiZhenActivity plans = StandIn.start(SuiZhenActivity.class, shadowOf(list).getNextStartedActivity());
		LinearLayout planList = (LinearLayout) plans.findViewById(R.id.contentLayout);
		assertTrue(StandIn.idleUntil(() -> planList.getChildCount() == 1));
		// Each field of a plan shows as name: value on its own line.
		assertEquals("planName: First check-up\ndays: 7\ncontent: Blood pressure", ((TextView) planList.getChildAt(0)).getText().toString());

		// Clicking the second patient opens that patient's info with both the login id and the
		// disease id in the intent.
		patients.getChildAt(1).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(PatientInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("13800000983", open.getStringExtra("fLoginId"));
		assertEquals("D-981", open.getStringExtra("diseaseId"));
	}

	@Test
	public void aPatientPicksADiseaseAndTheBirthdayGoesAsTyped() throws Exception {
		SnsServer server = StandIn.server();
		server.addUser("13800000985", "secret9", "Dr Fan");
		server.addUser("13800000986", "secret9", "Patient Ye");
		String hospital = server.addOrg("13800000985", "Fan Hospital", "1");
		server.addMember(hospital, "13800000986", false);
		server.addDisease("D-985", hospital, "Asthma");
		StandIn.login("13800000986", "secret9");

		// The birthday extra is free text; the test expects it to reach the info screen exactly as
		// typed.
		ChangeDiseaseActivity change = StandIn.start(ChangeDiseaseActivity.class, new Intent().putExtra("birthday", "7 March 1990"));
		ListView diseases = (ListView) change.findViewById(R.id.diseaseListView);
		assertTrue(StandIn.idleUntil(() -> diseases.getAdapter() != null && diseases.getAdapter().getCount() == 1));
		shadowOf(diseases).performItemClick(0);
		// Picking the disease finishes the screen; the wait ensures the choice was handled before
		// the info screen is opened.
		assertTrue(StandIn.idleUntil(change::isFinishing));
		PatientInfoActivity info = StandIn.start(PatientInfoActivity.class, new Intent().putExtra("fLoginId", "13800000986"));
		LinearLayout shown = (LinearLayout) info.findViewById(R.id.contentLayout);
		assertTrue(StandIn.idleUntil(() -> shown.getChildCount() == 1));
		assertTrue(((TextView) shown.getChildAt(0)).getText().toString().contains("birthday: 7 March 1990"));
	}
}
