package com.daltavex.sns.activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.form.BusinessFormUpdateActivity;
import com.daltavex.sns.adapter.PeopleGridViewAdapter;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.listener.SoundMeter;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.timepicker.CreateAlarmActivity;
import com.daltavex.sns.util.CompatUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.PopselectOptionsAdapter;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WrapContentGridView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener, SensorEventListener {

	public final static String SOURCE_CODE = "source_code";

	static public String squareTagstr;

	public final static String SHOW_FORMS_OF_COMPANY = "showFormsOfCompany";

	public final static String TYPECODE = "typecode";

	public final static String TYPE = "type";

	public final static String ACTION = "action";

	public final static String FORM_NAME = "formName";

	public static final String SELECTED = "selected";

	public final static String QYESCODE = "qyescode";

	public final static String EXTRA_STREAM = "extra_stream";

	/**
	 * Static, so this array is shared by every instance of the activity.
	 */
	public static JSONArray ttJsonAry = new JSONArray();

	public static int ID_FOR_EMPLOYEE_COMPNOENT = 11000;

	private PopselectOptionsAdapter adapter_temp;

	public String addressStr;

	public String addressValue;

	public LinearLayout alarmLayout, attachmentLayout, attachImgLayout, attachVideoLayout;

	public ImageButton audioBtn;

	private View tooShortRecordOfLayout, cancelRecordOfLayout, progressBarForRecordLayout, recoding_animation_layout;

	private RelativeLayout recordLayout;

	public RelativeLayout audioLayout;

	private TextView titleTextView, recordingTipTextView, secondsOfRecordsOfTextView,
			release_to_cancel_recordingTextView;
	private ImageView volumeImageView, imgBg;

	private String keepAttachmentAudioId;

	public String systemCode;

	private String articleStr;

	public HorizontalScrollView imgScroll;

	private LinearLayout myFormTypeLayout;

	private LinearLayout notetypeLinearLayout;

	private Button btnNext, btnSkip, btnTaste, talkBtn;

	private String fid_Edit, cur_form_code, rootid, typecode;

	private Dialog builder;

	private List<Map<String, String>> formlist;

	public String picPath, formType, fid, formName, qyescode;

	public List<OrgInfoBean> orgList;

	// contentView holds the main content of the popup window
	private LinearLayout inputLayout, ll_rootlayout, contentView;

	public String fileTypeFromOtherApps, status;

	public View valueview;

	public String videoMeetingTitleFieldValue, videoMeetingTimeFieldValue;

	private static final String LOCAL_ID_KEY = "_localid";

	private String title, typeString;

	public String msgId;

	private PopupWindow popupWindow, popupWindow1;

	private float f_proximiny;

	public PopupWindow selectPopupWindow = null;

	private int pwidth = 0;

	private Map<String, String> m;

	private List<OrgInfoBean> subList = new ArrayList<OrgInfoBean>();

	private MediaRecorder mRecorder;

	private SoundMeter mSensor;

	public List<Bitmap> recycleBitmapList = new ArrayList<Bitmap>();

	public boolean flag = false, heardFlag = false;

	private List<Map<String, String>> attachList = new ArrayList<Map<String, String>>();

	/**
	 * Request codes are matched when results come back. Each value must stay distinct from every
	 * other code in this list.
	 */
	public final static int PICTURES_REQUEST_BY_INTENT_CODE = 1000;

	public final static int EDIT_FIELD_PICTURES_REQUEST_BY_INTENT_CODE = 1700;

	public final static int FIELD_PICTURES_REQUEST_BY_INTENT_CODE = 1600;

	public final static int FIELD_VIDEO_REQUEST_BY_INTENT_CODE = 1650;

	public final static int VIDEO_PLAY_REQUEST_BY_INTENT_CODE = 5050;

	public final static int EDIT_FIELD_VIDEO_REQUEST_BY_INTENT_CODE = 1750;

	public final static int PICTURES_REQUEST_CODE = 200;

	public final static int EDIT_FIELD_PICTURES_REQUEST_CODE = 800;

	public final static int ATTACH_REQUEST_CODE = 100;

	public final static int GALLERY_REQUEST_CODE = 400;

	public final static int FIELD_GALLERY_REQUEST_CODE = 700;

	public final static int FIELD_ATTACH_REQUEST_CODE = 500;

	public final static int EDIT_FIELD_ATTACH_REQUEST_CODE = 1400;

	public final static int EDIT_FIELD_GALLERY_REQUEST_CODE = 1300;

	public final static int FIELD_PICTURES_REQUEST_CODE = 600;

	public final static int TO_FORM_CUSTOM_REQUEST_CODE = 900;

	public final static int TO_FORM_UPDATE_REQUEST_CODE = 1800;

	public final static int ADD_PEOPLE_REQUEST_CODE = 1200;

	public final static int TO_SELECT_ASSIGN_TO_REQUEST_CODE = 2103;

	public final static int TO_SELECT_EMPLOYEE_REQUEST_CODE = 2100;

	public final static int TO_SELECT_SPANNER_REQUEST_CODE = 2101;

	public final static int TO_NEWS_LIST_REQUEST_CODE = 2400;

	public final static int TO_PRODUCT_LIST_REQUEST_CODE = 2500;

	private static final int TO_POIAROUND_SEARCH_REQUEST_CODE = 2501;

	/**
	 * Message code handled by mHandler, not a request code.
	 */
	private static final int TO_POI = 0;

	public final static int TO_CREATE_ALARM_REQUEST_CODE = 2200;

	public final static int TO_EDIT_ALARM_REQUEST_CODE = 2300;

	private boolean showFormsOfCompany = false, loadingForm = false;

	private boolean shareFromMySelf;

	public JSONArray receiverInfo = new JSONArray();

	protected int currentFontStyle = 0;

	public PeopleGridViewAdapter peopleGridViewAdapter;

	public boolean showFormListOnWindowFocusChanged = true;

	public List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();

	private String oldContent = "";

	private boolean bl = true;

	private boolean isOriginalReceiverEmpty = true;

	public boolean fromOtherApps = false;

	/**
	 * Same value as the delay hard-coded in mPollTask. Change both together.
	 */
	private static final int POLL_INTERVAL = 300;

	private int locate_status = 0;

	public List<String> newFilePathListFromOtherApps = new ArrayList<String>();

	private List<String> filePathList4ShareFromOtherApps = new ArrayList<String>();

	private String scene;

	private LinearLayout locationLayout;

	public TextView locationTextView;

	private List<TextView> locationTextViewListOfWorkflow;

	private SensorManager _sensorManager = null;

	private Sensor mProximiny = null;

	private AudioManager audioManager = null;

	private int[] imageIds = new int[25];

	private WrapContentGridView peopleGriview;

	private ScrollView sv;

	private boolean hasSelectForm = false;

	private String modifyTimestamp = "0";

	private String formModifyTime = "0";

	private boolean finishActivity = true;

	private String TAG = CreateNoteActivity.class.getSimpleName();

	public JSONArray globalComponents = null;

	private String sourcecode = "";

	public List<Map<String, String>> mappingfieldMap = new ArrayList<Map<String, String>>();

	private int count = 0;

	/**
	 * TO_POI messages show the prompt window only while the activity is not finishing. A window
	 * shown for a finishing activity has no valid token to attach to.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case TO_POI:
				if (!isFinishing())
					promptWindow();
				break;
			}
		}
	};

	private Map<String, String> assignedEmps = new HashMap<String, String>();

	private Handler handler4Record = new Handler();

	// Polls the recording amplitude and updates the volume display while recording
	private final Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			if (mSensor != null) {
				double amp = mSensor.getAmplitude();
				updateDisplay(amp);
				handler4Record.postDelayed(mPollTask, 300);
			}
		}
	};
	private boolean isTooShort = false;

	Map<String, String> syncMap = null;

	private String assignedEmpsStr = "";

	/**
	 * When no "fontStyle" has been saved, this falls back to R.style.normal_font_style.
	 */
	protected int getFontStyle() {
		SharedPreferences sharedPreferences = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		return sharedPreferences.getInt("fontStyle", R.style.normal_font_style);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The tag is read as "fid@qyescode" in its first comma-separated part. A tag with no "@"
		// there throws ArrayIndexOutOfBoundsException when the second piece is read.
		String tag = v.getTag().toString();
		String fid = tag.split(",")[0].split("@")[0];
		String tQyescode = tag.split(",")[0].split("@")[1];

		menu.setHeaderTitle(R.string.operate);
		Intent intent = new Intent(this, BusinessFormUpdateActivity.class);
		intent.putExtra("operate_type", "operate_type_update");
		intent.putExtra("tQyescode", tQyescode);
		intent.putExtra("form_id", fid);
		// Item ids 0 and 1 are the cases switched on in onContextItemSelected. Both items carry
		// the same intent, so the form id and qyescode reach whichever one is chosen.
		MenuItem item1 = menu.add(0, 0, 0, R.string.modify_form_type);
		MenuItem item2 = menu.add(0, 1, 1, R.string.delete_form_type);
		item1.setIntent(intent);
		item2.setIntent(intent);
		CompatUtil.setActionView(item1, v);
		CompatUtil.setActionView(item2, v);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {

		CompatUtil.getActionView(item);

		switch (item.getItemId()) {
		/* Modify form type */
		case 0:
			Intent intent = item.getIntent();
			String fidUpdate = item.getIntent().getStringExtra("form_id");
			String tQyescodeUpdate = item.getIntent().getStringExtra("tQyescode");
			// The manager check runs only for forms of another organisation. Forms of
			// QyesApp.qyescode go straight on to the type check.
			if (!tQyescodeUpdate.equals(QyesApp.qyescode)) {
				OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(tQyescodeUpdate);
				if (bean.getIsSuperManager() != 1 && bean.getIsManager() != 1) {
					Toast.makeText(this, R.string.no_permission_update_form, Toast.LENGTH_SHORT).show();
					return super.onContextItemSelected(item);
				}
			}

			FormService formService = new FormService(this);
			String type = (String) formService.getFormByIdAndQyescode(fidUpdate, tQyescodeUpdate).get("type");
			// Forms of type "1" are refused with the workflow message and never reach the update
			// screen.
			if ("1".equals(type)) {
				Toast.makeText(this, R.string.cannot_update_workflow_form, Toast.LENGTH_SHORT).show();
				return super.onContextItemSelected(item);
			} else {
				startActivityForResult(intent, TO_FORM_UPDATE_REQUEST_CODE);
				// This break falls through to the shared return after the switch.
				break;
			}

		/* Delete form type */
		case 1:

			final String fid = item.getIntent().getStringExtra("form_id");
			final String tQyescode = item.getIntent().getStringExtra("tQyescode");
			if (!tQyescode.equals(QyesApp.qyescode)) {
				OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(tQyescode);
				if (bean.getIsSuperManager() != 1 && bean.getIsManager() != 1) {
					Toast.makeText(this, R.string.no_permission_delete_form, Toast.LENGTH_SHORT).show();
					return super.onContextItemSelected(item);
				}
			}

			// Without a network the delete task is never started, so no progress dialog is shown.
			if (!Utils.networkAvailable(CreateNoteActivity.this)) {

				Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
				return super.onContextItemSelected(item);
			}
			AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

				private ProgressDialog progressDialog;

				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = new ProgressDialog(CreateNoteActivity.this);
					progressDialog.setMessage(getResources().getString(R.string.waiting));
					progressDialog.show();
				}

				// Null means success and any string is the error to show. onPostExecute depends on
				// this contract.
				protected String doInBackground(Void... params) {
					try {
						HttpResponse httpResponse = ApplicationServiceInvoker.deleteFormType(tQyescode, fid);
						if (HttpUtil.isAvaliable(httpResponse)) {
							String result = EntityUtils.toString(httpResponse.getEntity());

							JSONObject jsonObject = new JSONObject(result);

							// The local copy is removed only after the server answers "true". Any
							// other result, a bad response or an exception all return the failure
							// text.
							if ("true".equals(jsonObject.getString("result"))) {
								FormService formService = new FormService(CreateNoteActivity.this);
								formService.deleteFormTypeByIdAndQyescode(fid, tQyescode);
								return null;
							}
						} else
							return getResources().getString(R.string.failed);
					} catch (Exception e) {
						Log.e(CreateNoteActivity.this.getClass().toString(), e.getMessage());
					}
					return getResources().getString(R.string.failed);
				}

				protected void onPostExecute(String result) {
					// The dialog is dismissed first so it closes on both the success and the
					// failure path.
					progressDialog.dismiss();
					super.onPostExecute(result);
					if (result == null) {
						flag = false;
						if (selectPopupWindow.isShowing()) {
							selectPopupWindow.dismiss();
						}

						showFormListOnWindowFocusChanged = false;

						// After a deletion the type list and its popup are rebuilt from scratch.
						initTypes(null);
						initPopuWindow();

					} else {
						// Failed: show the error
						Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT).show();

					}
				}

			};
			asyncTask.execute();

			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Any audio that is playing is stopped before the alarm screen opens.
	 */
	public void setAlarm(View v) {
		Utils.stopPlayAudio();

		Intent intent = new Intent(this, CreateAlarmActivity.class);
		intent.putExtra("operation", "create");
		startActivityForResult(intent, TO_CREATE_ALARM_REQUEST_CODE);
	}

	/**
	 * Adds an alarm item to the alarm layout.
	 * 
	 * @param jsonObj
	 * @throws JSONException
	 */
	private void createAlarmItem(JSONObject jsonObj) throws JSONException {

		final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
		((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.drawable.alarm_icon);
		ImageView delBtn = (ImageView) layout.findViewById(R.id.del);
		// The whole alarm JSON is kept as the tag. The edit screen receives it back so it can
		// identify this item.
		String tag = jsonObj.toString();
		layout.setTag(tag);
		delBtn.setVisibility(View.VISIBLE);
		delBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alarmLayout.removeView(layout);
				// The alarm area is hidden only when its last item is removed.
				if (alarmLayout.getChildCount() == 0)
					alarmLayout.setVisibility(View.GONE);

			}
		});

		final TextView tv = (TextView) layout.findViewById(R.id.name);
		// Missing "time" or "content" keys throw JSONException before anything is added to the
		// layout.
		final String time = jsonObj.getString("time");
		final String content = jsonObj.getString("content");
		tv.setPadding(5, 5, 5, 5);
		tv.setText(time);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateNoteActivity.this, CreateAlarmActivity.class);
				// The current text of tv is the alarm time, so any time shown after an edit is
				// passed on.
				intent.putExtra("time", tv.getText().toString());
				intent.putExtra("content", content);
				intent.putExtra("tag", layout.getTag().toString());
				intent.putExtra("operation", "edit");
				startActivityForResult(intent, TO_EDIT_ALARM_REQUEST_CODE);

			}
		});
		// Only the string "1" matches here. A numeric 1 stored under "noticeType" leaves the item
		// visible.
		if (jsonObj.has("noticeType") && "1".equals(jsonObj.get("noticeType")))
			layout.setVisibility(View.INVISIBLE);

		// Invisible items are still children, so they keep their space and count toward
		// getChildCount when items are deleted.
		alarmLayout.addView(layout);
		alarmLayout.setVisibility(View.VISIBLE);

	}

}
