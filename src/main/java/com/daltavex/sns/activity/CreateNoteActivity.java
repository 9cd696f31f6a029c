/*
 * Builds and stores a note from a form template: a template is picked per organization in a popup,
 * fields are generated from its JSON definition, and pictures, files, video, a voice clip,
 * location, alarms, tags and recipients can be added before saving a draft or sending. onCreate
 * takes one of three entries: content shared by another app, a saved note rebuilt through
 * initForm4Edit, or a new note started by initTypes and the chooser built on first window focus.
 * Missing definitions are downloaded and stored before buildForm or initForm4Edit runs.
 * saveDataToDatabase writes message and news rows for normal forms or hands workflow forms to
 * DoTaskAsyncTask; fid and qyescode name the current form throughout.
 */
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
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.async.GetMsgAsyncTask;
import com.daltavex.sns.cs.widget.ScrollTabsAdapter;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.StringUtil;
import com.igexin.sdk.PushManager;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.view.MyPopupWindow;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.util.WidgetUtil;
import android.os.Environment;
import com.daltavex.sns.util.PingYinUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import android.view.inputmethod.InputMethodManager;
import com.daltavex.sns.async.DoTaskAsyncTask;
import com.daltavex.sns.db.FormNewsService;
import com.alibaba.fastjson.JSON;
import java.util.UUID;
import com.daltavex.sns.activity.form.BusinessFormActivity;
import com.daltavex.sns.async.GetListFormTypeAsyncTask;
import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.util.BaseOptionsAdapter;
import com.daltavex.sns.util.TimeStampUtil;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import android.content.res.Resources;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import com.daltavex.sns.async.GetListPteamAsyncTask;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.view.NoScrollListView;
import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.util.FormSpinner;
import android.media.MediaPlayer;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.hardware.SensorEvent;
import com.daltavex.sns.cs.widget.GestureListener;
import com.daltavex.sns.map.MyMapLocate;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import com.amap.api.location.AMapLocation;

/**
 * Receives onSelected from the option adapters of the template chooser, and sensor events that
 * switch the audio output mode while a voice clip plays.
 */
public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener, SensorEventListener {

	/**
	 * Name of the extra that onCreate reads, under the same literal, into cur_form_code; a
	 * non-empty value makes the first window focus skip the chooser and open the form with that
	 * source code through heardFormShow.
	 */
	public final static String SOURCE_CODE = "source_code";

	/**
	 * Text of the option last tapped in the tag popup built by initPopuptWindow; static, so the
	 * choice is shared by every instance of this screen.
	 */
	static public String squareTagstr;

	/**
	 * Extra read in onCreate; when true, initTypes keeps the given qyescode instead of asking
	 * FormService for the latest used one, and setShowStatusFormTypesOfOrg hides every
	 * organization section except the one being expanded.
	 */
	public final static String SHOW_FORMS_OF_COMPANY = "showFormsOfCompany";

	/**
	 * Extra that limits the note to the single form with this typecode: initTypes loads only that
	 * form, the template trigger is hidden, and a saved note is also written through
	 * FormNewsService with the code attached.
	 */
	public final static String TYPECODE = "typecode";

	public final static String TYPE = "type";

	public final static String ACTION = "action";

	public final static String FORM_NAME = "formName";

	public static final String SELECTED = "selected";

	public final static String QYESCODE = "qyescode";

	public final static String EXTRA_STREAM = "extra_stream";

	/**
	 * Thing-tag objects chosen for the note. buildForm and initForm4Edit replace it with an empty
	 * array; save appends the tag object of each focusable tag button each time it runs.
	 */
	public static JSONArray ttJsonAry = new JSONArray();

	public static int ID_FOR_EMPLOYEE_COMPNOENT = 11000;

	/**
	 * Adapter of the organization section whose code equals qyescode once initPopuWindow ends;
	 * onWindowFocusChanged hands it to updateForm so a refreshed form list lands in the open
	 * section.
	 */
	private PopselectOptionsAdapter adapter_temp;

	public String addressStr;

	public String addressValue;

	/**
	 * Each child of these layouts carries its data in its tag, which saveDataToDatabase reads:
	 * alarm children hold alarm JSON text, while attachment, picture and video children hold
	 * either a local path string or an uploaded-file map.
	 */
	public LinearLayout alarmLayout, attachmentLayout, attachImgLayout, attachVideoLayout;

	/**
	 * Its tag is either a "path,seconds" string for a clip recorded here or an uploaded-file map;
	 * a null tag means the note has no voice clip.
	 */
	public ImageButton audioBtn;

	/**
	 * Overlays inside the recording panel; switchRecordView hides all four and then shows at most
	 * the one it is given.
	 */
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

	/**
	 * cur_form_code holds the source-code extra until typeClick clears it; rootid, taken from the
	 * edited news row, selects the thread lookup in onCreate and keeps the reply text off replies
	 * in saveDataToDatabase.
	 */
	private String fid_Edit, cur_form_code, rootid, typecode;

	/**
	 * Emoji dialog opened by emotion and closed after one pick.
	 */
	private Dialog builder;

	private List<Map<String, String>> formlist;

	/**
	 * picPath is the camera target path, kept across recreation by onSaveInstanceState. formType
	 * is "0" for a normal form and "1" for a workflow form; fid and qyescode together identify the
	 * current form in every FormService call.
	 */
	public String picPath, formType, fid, formName, qyescode;

	public List<OrgInfoBean> orgList;

	// contentView holds the main content of the popup window
	private LinearLayout inputLayout, ll_rootlayout, contentView;

	/**
	 * MIME type of the intent that shared content; createFileItemFromOtherApp treats a value
	 * starting with "image/" as pictures and anything else as files.
	 */
	public String fileTypeFromOtherApps, status;

	/**
	 * Target of field-level results: the create*OfField methods and addResult add items into it,
	 * addResult expects its tag to be the list of uploaded-file maps (or the view to be an
	 * ImageButton for audio), and request 2500 writes into the value text of its parent.
	 */
	public View valueview;

	public String videoMeetingTitleFieldValue, videoMeetingTimeFieldValue;

	private static final String LOCAL_ID_KEY = "_localid";

	/**
	 * title starts as the form name and is replaced in save by the title WidgetUtil derives from
	 * the fields; typeString is read from the value_type field by send.
	 */
	private String title, typeString;

	/**
	 * Id of the stored message behind this note; null or "-1" means no row exists yet, so
	 * saveDataToDatabase inserts one and stores the new id here.
	 */
	public String msgId;

	/**
	 * popupWindow is the first-use guide built by promptPopupwindow; popupWindow1 is the small
	 * tag-type dropdown built by initPopuptWindow.
	 */
	private PopupWindow popupWindow, popupWindow1;

	private float f_proximiny;

	/**
	 * Template chooser; it stays null until initPopuWindow runs, and its dismiss listener finishes
	 * the screen unless a form was chosen, a source code is pending or finishActivity is false.
	 */
	public PopupWindow selectPopupWindow = null;

	private int pwidth = 0;

	private Map<String, String> m;

	/**
	 * Organizations parsed by loadSubScription on its worker thread and then read by the UI update
	 * it posts.
	 */
	private List<OrgInfoBean> subList = new ArrayList<OrgInfoBean>();

	private MediaRecorder mRecorder;

	private SoundMeter mSensor;

	/**
	 * Thumbnails created for this screen; recycleBitmap frees them after a normal-form save and in
	 * onDestroy.
	 */
	public List<Bitmap> recycleBitmapList = new ArrayList<Bitmap>();

	/**
	 * flag is true once the chooser has been built; code that needs a fresh chooser resets it to
	 * false. heardFlag records that the source-code form has been opened, so onWindowFocusChanged
	 * does that only once.
	 */
	public boolean flag = false, heardFlag = false;

	/**
	 * Maps for uploaded attachments added by addResult; clearFormLayout empties it and the delete
	 * buttons remove the matching entry by its "$"-prefixed file id.
	 */
	private List<Map<String, String>> attachList = new ArrayList<Map<String, String>>();

	/**
	 * Request codes for startActivityForResult. onActivityResult compares literal numbers with the
	 * same values, for example 1000 for this camera capture of a note picture, 400 for the gallery
	 * and 100 for a file.
	 */
	public final static int PICTURES_REQUEST_BY_INTENT_CODE = 1000;

	/**
	 * 1700 is a camera capture for a picture field of an edited note; the result is compressed in
	 * place and added through createImgItemOfField4Edit.
	 */
	public final static int EDIT_FIELD_PICTURES_REQUEST_BY_INTENT_CODE = 1700;

	/**
	 * 1600 is a camera capture for a picture field of a new note; the result goes through
	 * createImgItemOfField.
	 */
	public final static int FIELD_PICTURES_REQUEST_BY_INTENT_CODE = 1600;

	public final static int FIELD_VIDEO_REQUEST_BY_INTENT_CODE = 1650;

	public final static int VIDEO_PLAY_REQUEST_BY_INTENT_CODE = 5050;

	public final static int EDIT_FIELD_VIDEO_REQUEST_BY_INTENT_CODE = 1750;

	public final static int PICTURES_REQUEST_CODE = 200;

	/**
	 * 800 returns a list of picked pictures under "pathes" for a field of an edited note.
	 */
	public final static int EDIT_FIELD_PICTURES_REQUEST_CODE = 800;

	public final static int ATTACH_REQUEST_CODE = 100;

	public final static int GALLERY_REQUEST_CODE = 400;

	/**
	 * 700 returns gallery picks under "path_list" for a picture field; each is compressed into the
	 * images folder before it is shown.
	 */
	public final static int FIELD_GALLERY_REQUEST_CODE = 700;

	public final static int FIELD_ATTACH_REQUEST_CODE = 500;

	public final static int EDIT_FIELD_ATTACH_REQUEST_CODE = 1400;

	public final static int EDIT_FIELD_GALLERY_REQUEST_CODE = 1300;

	public final static int FIELD_PICTURES_REQUEST_CODE = 600;

	/**
	 * 900 returns from BusinessFormActivity after a form type was added; onActivityResult rebuilds
	 * the chooser for the returned tQyescode.
	 */
	public final static int TO_FORM_CUSTOM_REQUEST_CODE = 900;

	/**
	 * 1800 returns from BusinessFormUpdateActivity; the form list and chooser are rebuilt and the
	 * chooser is opened again.
	 */
	public final static int TO_FORM_UPDATE_REQUEST_CODE = 1800;

	/**
	 * 1200 returns the chosen recipients as a serialized list under "set".
	 */
	public final static int ADD_PEOPLE_REQUEST_CODE = 1200;

	/**
	 * 2103 returns the assignMap of employees chosen for the workflow assign row built in
	 * buildTaskForm.
	 */
	public final static int TO_SELECT_ASSIGN_TO_REQUEST_CODE = 2103;

	/**
	 * 2100 and 2101 return a value for a FormSpinner field identified by componentId; both also
	 * show or hide dependent fields through mappingfieldMap.
	 */
	public final static int TO_SELECT_EMPLOYEE_REQUEST_CODE = 2100;

	public final static int TO_SELECT_SPANNER_REQUEST_CODE = 2101;

	/**
	 * 2400 returns from the picture-and-text list; a true "close" extra finishes this screen too.
	 */
	public final static int TO_NEWS_LIST_REQUEST_CODE = 2400;

	public final static int TO_PRODUCT_LIST_REQUEST_CODE = 2500;

	/**
	 * 2501 returns an address picked on the place search started by locate(0); TO_POI (0) is a
	 * Handler message code, not a request code.
	 */
	private static final int TO_POIAROUND_SEARCH_REQUEST_CODE = 2501;

	private static final int TO_POI = 0;

	/**
	 * 2200 returns the time and content of a new alarm; 2300 returns an edited one together with
	 * the tag that locates its row.
	 */
	public final static int TO_CREATE_ALARM_REQUEST_CODE = 2200;

	public final static int TO_EDIT_ALARM_REQUEST_CODE = 2300;

	/**
	 * loadingForm is set while updateForm or expandListView downloads form types, so a second
	 * download is not started at the same time.
	 */
	private boolean showFormsOfCompany = false, loadingForm = false;

	/**
	 * Read from the preferences when a share arrives; after the shared note is stored, true
	 * relaunches the app's start screen and removes the preference, false asks whether to return
	 * to the other app.
	 */
	private boolean shareFromMySelf;

	/**
	 * Selected recipients as JSON objects, rebuilt by setReceivers; send refuses an empty array
	 * for normal forms outside the square scene.
	 */
	public JSONArray receiverInfo = new JSONArray();

	protected int currentFontStyle = 0;

	public PeopleGridViewAdapter peopleGridViewAdapter;

	/**
	 * When true, the first window focus opens the chooser; editing a saved note, restoring state
	 * and refreshing after a form change clear it.
	 */
	public boolean showFormListOnWindowFocusChanged = true;

	/**
	 * Recipient grid data; after initPeopleGrid and after result 1200 its last entry is an empty
	 * map, so a size of one means no people.
	 */
	public List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();

	/**
	 * Concatenation of the stored content, attachment, location and receivers captured by
	 * initForm4Edit.
	 */
	private String oldContent = "";

	private boolean bl = true;

	/**
	 * Set by setUpReceiverEmpty from the stored receivers of an edited note; when true, saving a
	 * draft stores "[]" as receivers.
	 */
	private boolean isOriginalReceiverEmpty = true;

	/**
	 * True when content came from another app, directly or after login; initTypes then offers only
	 * type "0" forms of the company returned by getQyescodeUsedOfNormalFormLatest, and buildForm
	 * attaches the shared files.
	 */
	public boolean fromOtherApps = false;

	private static final int POLL_INTERVAL = 300;

	/**
	 * Progress of the automatic locate: 1 while locating, 2 after a fix, 3 after failure; the
	 * workflow submit check reads it to choose its message.
	 */
	private int locate_status = 0;

	/**
	 * Paths of the copies made in the app's temp folder; the next list holds the original paths,
	 * and the two lists are paired by index.
	 */
	public List<String> newFilePathListFromOtherApps = new ArrayList<String>();

	private List<String> filePathList4ShareFromOtherApps = new ArrayList<String>();

	private String scene;

	private LinearLayout locationLayout;

	public TextView locationTextView;

	/**
	 * Location text fields created for a workflow form by buildTaskForm; a location fix fills
	 * every one of them.
	 */
	private List<TextView> locationTextViewListOfWorkflow;

	private SensorManager _sensorManager = null;

	private Sensor mProximiny = null;

	private AudioManager audioManager = null;

	/**
	 * Drawable ids of the 25 emoji, filled by createGridView through reflection.
	 */
	private int[] imageIds = new int[25];

	private WrapContentGridView peopleGriview;

	private ScrollView sv;

	/**
	 * Set by onSelected before it dismisses the chooser, so the dismiss listener keeps the screen
	 * open.
	 */
	private boolean hasSelectForm = false;

	/**
	 * Timestamps copied from an edited message and stored again with it; a new note keeps "0".
	 */
	private String modifyTimestamp = "0";

	private String formModifyTime = "0";

	/**
	 * Read by the chooser's dismiss listener; false keeps the screen open even when no form was
	 * chosen.
	 */
	private boolean finishActivity = true;

	private String TAG = CreateNoteActivity.class.getSimpleName();

	/**
	 * Components array last passed to WidgetUtil.createComponent by buildForm.
	 */
	public JSONArray globalComponents = null;

	/**
	 * Source code of the form opened by heardFormShow; save compares it with
	 * QyesApp.TJBRsourceCode.
	 */
	private String sourcecode = "";

	/**
	 * Entries with componentId, mappingfield, parentKey and parentValue, cleared in onCreate;
	 * results 2100 and 2101 use them to show or hide fields that depend on a spinner.
	 */
	public List<Map<String, String>> mappingfieldMap = new ArrayList<Map<String, String>>();

	/**
	 * Page counter of the guide popup; each tap on the image or on Next moves one page.
	 */
	private int count = 0;

	/**
	 * Handles message 0 (TO_POI), sent 500 ms after onResume, by calling promptWindow while the
	 * screen is not finishing.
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

	/**
	 * Employee id to name map from the assign picker; assignedEmpsStr holds the ids joined by
	 * commas for DoTaskAsyncTask.
	 */
	private Map<String, String> assignedEmps = new HashMap<String, String>();

	private Handler handler4Record = new Handler();

	// Polls the recording amplitude and updates the volume display while recording
	private final Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			if (mSensor != null) {
				// Samples the meter, updates the volume picture and reposts itself every 300 ms;
				// stopRecord removes the pending post, which ends the loop.
				double amp = mSensor.getAmplitude();
				updateDisplay(amp);
				handler4Record.postDelayed(mPollTask, 300);
			}
		}
	};

	/**
	 * Set when a recording was too short; the long-press handler ignores presses until record()
	 * resets it.
	 */
	private boolean isTooShort = false;

	/**
	 * Sync request filled by saveDataToDatabase with type "message", the msgId and status
	 * "unhandled", then handed to NewsService.tryAddSync.
	 */
	Map<String, String> syncMap = null;

	private String assignedEmpsStr = "";

	/**
	 * Reads the saved font theme from the "shangtan_cn" preferences, falling back to
	 * R.style.normal_font_style; onCreate applies it before super.onCreate so the inflated views
	 * use it.
	 */
	protected int getFontStyle() {
		SharedPreferences sharedPreferences = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		return sharedPreferences.getInt("fontStyle", R.style.normal_font_style);
	}

	/**
	 * Chooser rows carry tags of the form "fid@qyescode,name". Example: "12@A01,Daily" gives fid
	 * "12" and tQyescode "A01"; both menu items get the same intent, so onContextItemSelected
	 * reads the ids back from it.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		String tag = v.getTag().toString();
		String fid = tag.split(",")[0].split("@")[0];
		String tQyescode = tag.split(",")[0].split("@")[1];

		menu.setHeaderTitle(R.string.operate);
		Intent intent = new Intent(this, BusinessFormUpdateActivity.class);
		intent.putExtra("operate_type", "operate_type_update");
		intent.putExtra("tQyescode", tQyescode);
		intent.putExtra("form_id", fid);
		// Item id 0 modifies and id 1 deletes; onContextItemSelected switches on these ids.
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
			// Forms of the login company need no check; for another organization the user must be
			// a super manager or a manager there.
			if (!tQyescodeUpdate.equals(QyesApp.qyescode)) {
				OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(tQyescodeUpdate);
				if (bean.getIsSuperManager() != 1 && bean.getIsManager() != 1) {
					Toast.makeText(this, R.string.no_permission_update_form, Toast.LENGTH_SHORT).show();
					return super.onContextItemSelected(item);
				}
			}

			FormService formService = new FormService(this);
			// Workflow forms (type "1") cannot be edited here; any other type opens the update
			// screen with request 1800.
			String type = (String) formService.getFormByIdAndQyescode(fidUpdate, tQyescodeUpdate).get("type");
			if ("1".equals(type)) {
				Toast.makeText(this, R.string.cannot_update_workflow_form, Toast.LENGTH_SHORT).show();
				return super.onContextItemSelected(item);
			} else {
				startActivityForResult(intent, TO_FORM_UPDATE_REQUEST_CODE);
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

			// Deletion happens on the server first, so it needs a network.
			if (!Utils.networkAvailable(CreateNoteActivity.this)) {

				Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
				return super.onContextItemSelected(item);
			}
			// Returns null on success and a failure text otherwise; the local form row is deleted
			// only after the server answered result "true".
			AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

				private ProgressDialog progressDialog;

				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = new ProgressDialog(CreateNoteActivity.this);
					progressDialog.setMessage(getResources().getString(R.string.waiting));
					progressDialog.show();
				}

				protected String doInBackground(Void... params) {
					try {
						HttpResponse httpResponse = ApplicationServiceInvoker.deleteFormType(tQyescode, fid);
						if (HttpUtil.isAvaliable(httpResponse)) {
							String result = EntityUtils.toString(httpResponse.getEntity());

							JSONObject jsonObject = new JSONObject(result);

							// Any other result value falls through to the failure text returned
							// after the try block.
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
					progressDialog.dismiss();
					super.onPostExecute(result);
					if (result == null) {
						// flag is cleared so the chooser will be built again, and
						// showFormListOnWindowFocusChanged is cleared so the next focus does not
						// reopen it; initTypes(null) then picks a new default form and
						// initPopuWindow rebuilds the chooser content.
						flag = false;
						if (selectPopupWindow.isShowing()) {
							selectPopupWindow.dismiss();
						}

						showFormListOnWindowFocusChanged = false;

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
	 * Opens the alarm editor in create mode; request 2200 returns its time and content.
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

		// The row's tag is the alarm's JSON text. saveDataToDatabase parses each tag back, and
		// request 2300 finds the row again by that exact text, so the tag must be replaced
		// whenever the alarm changes.
		final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
		((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.drawable.alarm_icon);
		ImageView delBtn = (ImageView) layout.findViewById(R.id.del);
		String tag = jsonObj.toString();
		layout.setTag(tag);
		delBtn.setVisibility(View.VISIBLE);
		delBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removing the last alarm hides the whole alarm area.
				alarmLayout.removeView(layout);
				if (alarmLayout.getChildCount() == 0)
					alarmLayout.setVisibility(View.GONE);

			}
		});

		final TextView tv = (TextView) layout.findViewById(R.id.name);
		final String time = jsonObj.getString("time");
		final String content = jsonObj.getString("content");
		tv.setPadding(5, 5, 5, 5);
		tv.setText(time);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The shown time, the content captured when the row was made and the current tag
				// go to the editor in edit mode; request 2300 brings them back.
				Intent intent = new Intent(CreateNoteActivity.this, CreateAlarmActivity.class);
				intent.putExtra("time", tv.getText().toString());
				intent.putExtra("content", content);
				intent.putExtra("tag", layout.getTag().toString());
				intent.putExtra("operation", "edit");
				startActivityForResult(intent, TO_EDIT_ALARM_REQUEST_CODE);

			}
		});
		// get returns the stored object, so only the string "1" matches, not the number 1. Such
		// rows, made for video meetings, stay invisible but still count as children and are saved.
		if (jsonObj.has("noticeType") && "1".equals(jsonObj.get("noticeType")))
			layout.setVisibility(View.INVISIBLE);

		alarmLayout.addView(layout);
		alarmLayout.setVisibility(View.VISIBLE);

	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
		// The theme must be set before super.onCreate and setContentView, or the inflated views
		// would not use it.
		currentFontStyle=getFontStyle();
    	this.setTheme(currentFontStyle);
        super.onCreate(savedInstanceState);
        mappingfieldMap.clear();
        SharedPreferences sp = getSharedPreferences("shangtan_cn",Context.MODE_PRIVATE);
        // A pending logout closes this screen before anything is built.
        boolean shouldLogout = sp.getBoolean("logout_flag", false);
        if(shouldLogout){
        	this.finish();
        	return;
        }
		Intent intent = getIntent();
		boolean has = intent.getBooleanExtra("come_from_shangquan",
			false);
		// scene "postToSquare" leaves out the login company's own forms, keeps only column forms,
		// hides the send-to row and drops the recipient requirement on send.
		if (has) {
			scene = "postToSquare";
		}
        String action = intent.getAction();
        String type = intent.getType();
        fileTypeFromOtherApps=type;
        cur_form_code=intent.getStringExtra("source_code");
        // Share entry: an ACTION_SEND or ACTION_SEND_MULTIPLE intent with a MIME type.
        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))
         		 && type != null) {
        	shareFromMySelf = sp.getBoolean("shareFromMySelf", false);
        	articleStr=intent.getStringExtra(Intent.EXTRA_TEXT);
              // Something must be shared, either text or one or more streams; otherwise the screen
              // closes.
              if (articleStr != null || intent.getParcelableExtra(Intent.EXTRA_STREAM) != null
             				|| intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) {
           		List<Uri>imageUris = new ArrayList<Uri>();
           		// Streams are collected only when no text was shared; with text the list stays
           		// empty and only the article is forwarded.
           		if(articleStr==null){
           		if (Intent.ACTION_SEND.equals(action)) {
           			Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
           				imageUris.add(imageUri);
           		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
           			imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
           		}
           		}
         		
           		// At most 9 files are accepted; more closes the screen after a message.
           		if(imageUris.size()>9){
           			Toast.makeText(this, R.string.picture_limit_desc, Toast.LENGTH_SHORT).show();
           			this.finish();
           			return;
           		}
           		// Resolves each URI to a file path: the URI path if that file exists, else the
           		// MediaStore DATA column, else the raw path with a "/storage/" prefix rewritten to
           		// "/mnt/". Example: a missing "/storage/x/a.jpg" with no cursor becomes
           		// "/mnt/x/a.jpg".
           		for(Uri imageUri:imageUris){
           			   String p=null;
           			   p=imageUri.getPath();
	                  if(p!=null&&new File(p).exists()){
	                  }else{
	                       String[] proj = { MediaStore.Images.Media.DATA };
	                       Cursor cursor = managedQuery( imageUri, proj, null, null, null );
	                       if(cursor == null) {//暂定为文件路径
	                    	   String temp=imageUri.getPath();
	                    	   File temFile=new File(temp);
	                    	   if(temFile.exists()){
	                    		   p=temp;
	                    	   }
	                    	   else if(temp.startsWith("/storage/")){
		   	                    	 p=temp.replace("/storage/","/mnt/");
		   	                       }
	                       } else {
		                   int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		                   cursor.moveToFirst();
		                   p=cursor.getString(column_index);
		                   // Below API level 14 the cursor is closed here; on later levels it is
		                   // left open, since managedQuery cursors are managed by the activity.
		                   if(Integer.parseInt(Build.VERSION.SDK) < 14) {
  		                      cursor.close();
		                   }
	                       }
	                      // The resolved path must name an existing file, otherwise the whole
	                      // share is refused.
	                      File temFile =new File(p);
	                  if(!temFile.exists()){
	                	  Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
	    	   				this.finish();
	    	   				return;
	                      }
	                  }

                  // Files inside the app's private data folder are refused with the same message
                  // as a missing file.
                  if(isPrivateFile(p)){
                	  Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
	   				this.finish();
	   				return;
                  }

                  // 6*1024*1024 is 6,291,456 bytes; a larger file ends the share.
                  if((new File(p)).length()>6*1024*1024){
                	  Toast.makeText(this, R.string.file_size_exceed, Toast.LENGTH_SHORT).show();
	   				this.finish();
	   				return;
				  }

                   filePathList4ShareFromOtherApps.add(p);  
                 
           	}
           		// Copies each file into appDir/downloads/<account>/temp/<yyyyMMdd_hhmmss>/ under
           		// its own name; hh is a 12-hour clock. Pictures are recompressed and rotated and
           		// count as copied only when compressPicAndRotate returns exactly the target path;
           		// other files are copied unchanged. Any failure closes the screen.
           		for(String path :filePathList4ShareFromOtherApps){
           		String newPath = QyesApp.getAppDir()+ File.separator + "downloads"+File.separator+QyesApp.curAccount+File.separator+"temp"+File.separator+DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
           		boolean flag;
           		if(!new File(newPath).exists()){
           			boolean cre_ok_flag=new File(newPath).mkdirs();
               		if(cre_ok_flag){
               			newPath = newPath+ File.separator+path.substring(path.lastIndexOf(File.separator)+1);
               			if(NewsDetailActivity.isPicture(path)){
               				String tempPath = Utils.compressPicAndRotate(path, newPath);
               				if(tempPath!=null&&tempPath.equals(newPath)){
               					flag=true;
               				}
               				else flag=false;
               			}else
               				flag =  FileUtil.copyFile(path,newPath);
               			if(!flag){
               				this.finish();
               				return;
               			}
               		}
           		}
                else {
                	newPath = newPath+ File.separator+path.substring(path.lastIndexOf(File.separator)+1);
           			if(NewsDetailActivity.isPicture(path)){
           				String tempPath = Utils.compressPicAndRotate(path, newPath);
           				if(tempPath!=null&&tempPath.equals(newPath)){
           					flag=true;
           				}
           				else flag=false;
           			}else
           				flag =  FileUtil.copyFile(path,newPath);
           			if(!flag){
           				this.finish();
           				return;
           			}
               		}
                // Copies are listed in the same order as the originals in
                // filePathList4ShareFromOtherApps.
                newFilePathListFromOtherApps.add(newPath);  	
           		}
           		fromOtherApps = true;
           		// Without a logged-in account the share is handed to LoginActivity with both path
           		// lists and the MIME type; push is turned off unless JPUSH is used, the saved
           		// password is removed, and the caller gets RESULT_OK with "close" so it closes
           		// too.
           		if(QyesApp.curAccount==null){
					QyesApp.curAccount=null;
					QyesApp.token=null;
					if(QyesApp.PUSH_TYPE!=QyesApp.JPUSH){
						PushManager.getInstance().turnOffPush(this);
					}
		    		QyesApp.stopPush = true;
		    		QyesApp.radioBtnId = R.id.activity_group_radioButton0;
		    		sp.edit().remove("password").commit();
		    		Intent in = new Intent(this,LoginActivity.class);
		    		in.putExtra("fromOtherApps", true);
		    		in.putExtra("filePathFromOtherApps", (Serializable)filePathList4ShareFromOtherApps);
		    		in.putExtra("newPath4ShareFromOtherApps", (Serializable)newFilePathListFromOtherApps);
		    		in.putExtra("fileTypeFromOtherApps", fileTypeFromOtherApps);
		    		this.startActivity(in);
					Intent intent4News = new Intent();
	        		intent4News.putExtra("close", true);   		
	        		this.setResult(RESULT_OK, intent4News);
	        		this.finish();
					return;
				}
           		// With an account, the copies go on to the picture-and-text list with request
           		// 2400, whose "close" result finishes this screen.
           		Intent toNewsIntent = new Intent(this,
      					NewsList4TuwenActivity.class);
      			toNewsIntent.putExtra("fromCreateNoteActivity", true);
      			toNewsIntent.putExtra("file_path",
      					(Serializable)newFilePathListFromOtherApps);
      			toNewsIntent.putExtra("qyescode", QyesApp.qyescode);
      			toNewsIntent.putExtra("shareFromMySelf",shareFromMySelf);
      			toNewsIntent.putExtra("article", articleStr);
      			this.startActivityForResult(toNewsIntent, 2400);
              }else {
           		this.finish();
           		return;
    		}
        }else {
        	// Re-entry carrying the path lists from login: each file of one list must still exist
        	// and none of the other may be private before the paths go to the picture-and-text
        	// list.
        	fromOtherApps = intent.getBooleanExtra("fromOtherApps", false);
        	
    		if (fromOtherApps) {
    			newFilePathListFromOtherApps = (List<String>) intent
    					.getSerializableExtra("filePathFromOtherApps");
    			fileTypeFromOtherApps = intent
    					.getStringExtra("fileTypeFromOtherApps");
    			filePathList4ShareFromOtherApps = (List<String>) intent
    					.getSerializableExtra("newPath4ShareFromOtherApps");
    			if(newFilePathListFromOtherApps!=null&&newFilePathListFromOtherApps!=null){
    				for(String p : newFilePathListFromOtherApps){
    					if(!(new File(p)).exists()){
    						Toast.makeText(this, R.string.file_not_exist,
    								Toast.LENGTH_SHORT).show();
    						this.finish();
    						return;
    					}
    				}
    			}
    			if(filePathList4ShareFromOtherApps!=null){
    				for(String p : filePathList4ShareFromOtherApps){
    					if(isPrivateFile(p)){
    						Toast.makeText(this, R.string.file_not_exist,
    								Toast.LENGTH_SHORT).show();
    						this.finish();
    						return;
    					}
    				}
    			}
    			
    			Intent toNewsIntent = new Intent(this,
    					NewsList4TuwenActivity.class);
    			toNewsIntent.putExtra("fromCreateNoteActivity", true);
    			toNewsIntent.putExtra("file_path",
    					(Serializable)filePathList4ShareFromOtherApps);
    			toNewsIntent.putExtra("qyescode", QyesApp.qyescode);
    			toNewsIntent.putExtra("shareFromMySelf",shareFromMySelf);
    			toNewsIntent.putExtra("article", articleStr);
    			this.startActivityForResult(toNewsIntent, 2400);
    		}
        }
    	
    
    	Utils.initUserConfig(this);
        // After recreation the chosen form is restored; picPath and the video path come back in
        // onRestoreInstanceState.
        if (savedInstanceState != null) {
            fid = savedInstanceState.getString("fid");
            qyescode = savedInstanceState.getString("qyescode");
        }
        setContentView(R.layout.create_note);
        findViewById(R.id.scroll).setLongClickable(true);
        alarmLayout = (LinearLayout) findViewById(R.id.alarmLayout);
        ll_rootlayout = (LinearLayout) findViewById(R.id.rootLayout);
   		imgScroll = (HorizontalScrollView) findViewById(R.id.imgScroll);
        notetypeLinearLayout = (LinearLayout) findViewById(R.id.top);
        titleTextView = (TextView) findViewById(R.id.title);
      
        inputLayout = (LinearLayout) findViewById(R.id.inputLayout);
     	attachmentLayout = (LinearLayout) findViewById(R.id.attachmentLayout);
     	attachImgLayout = (LinearLayout) findViewById(R.id.imgLayout);
     	attachVideoLayout = (LinearLayout) findViewById(R.id.videoLayout);
		locationTextView= (TextView) findViewById(R.id.location);
        audioBtn = (ImageButton) findViewById(R.id.audioBtn);
        audioLayout = (RelativeLayout) findViewById(R.id.audioLayout);
        locationLayout = (LinearLayout) findViewById(R.id.locationLayout);
        peopleGriview = (WrapContentGridView) findViewById(R.id.people_gridview);
		peopleGriview.setOnItemClickListener(null);
		// Editing a saved note: the news row gives the company (serverCode), the title and the
		// link to its message, and the chooser is not opened on focus.
		String newsId = getIntent().getStringExtra("newsid");
		if (!StringUtil.isNull(newsId)) {
			findViewById(R.id.bullshit).setVisibility(View.INVISIBLE);
			showFormListOnWindowFocusChanged = false;
			NewsService service = new NewsService(this);
			MsgService msgService = new MsgService(this);
			m = service.getNewsById(newsId);
			qyescode=m.get("serverCode");
			if(getIntent().getBooleanExtra("fromNewsDetailActivity",false)){
				findViewById(R.id.sendTo).setVisibility(View.GONE);;
			}
			String sendStatus = (String)m.get("sendStatus");
			// An already-sent note can only be saved again: sending and the recipient grid are
			// hidden and the save button is relabelled.
			if("true".equals(sendStatus)){//如果已发送替换操作
				findViewById(R.id.send_btn).setVisibility(View.GONE);
				Button saveBtn = (Button)findViewById(R.id.save_btn);
				saveBtn.setText(getResources().getString(R.string.baocun));
				peopleGriview.setVisibility(View.GONE);
				findViewById(R.id.sendTo).setVisibility(View.GONE);
				findViewById(R.id.belowPeople_gridview).setVisibility(View.GONE);
			}
			String smry = (String) m.get("smry");		
			titleTextView.setText(smry);
			findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
			findViewById(R.id.typeClick).setOnClickListener(null);
			msgId=(String)m.get("msgId");
			rootid=m.get("rootid");
			// A note in a thread is found by its root id. If the message is not stored locally,
			// GetMsgAsyncTask fetches it; otherwise the news row is pointed at the local message
			// id before the form, recipients and grid are rebuilt.
			if(rootid!=null){
				Map<String,String>temp=msgService.getMsgByRootMsgIdentity(rootid);
				if(temp.size()==0){
					GetMsgAsyncTask gta = new GetMsgAsyncTask(this, rootid,m.get("ownerQyescode"));
					gta.execute();
				}else {

					try {
						
						msgId=temp.get("id");
						Map<String,String>newsTmp=new HashMap<String,String>();
						newsTmp.put("msgId",msgId);
						service.updateNewsByRootId(rootid, newsTmp);
						
						initForm4Edit(temp);
						String receiverInfo_str=temp.get("receiverInfo");
						receiverInfo = new JSONArray(receiverInfo_str);
						setUpReceiverEmpty(receiverInfo_str);
						initPeopleGrid(receiverInfo);
			
						setReceivers(peopleList);
					} catch (JSONException e) {
						if (QyesApp.debug) {
							Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
						Log.e(TAG, e.getMessage());
					}
				}
				
			}else {
				
			// Without a root id the message is read by msgId; an empty result means it was
			// removed, so the screen shows a message and closes.
			Map<String,String>temp=msgService.getMsgById(msgId);
			if(temp.size()==0){
				Toast.makeText(this, "该笔记已被清除", Toast.LENGTH_SHORT).show();
				this.finish();
				return;	
			}
			try {
				initForm4Edit(temp);
				receiverInfo = new JSONArray(temp.get("receiverInfo"));
				setUpReceiverEmpty(temp.get("receiverInfo"));
				initPeopleGrid(receiverInfo);
				setReceivers(peopleList);
			} catch (JSONException e) {
				if (QyesApp.debug) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				Log.e(TAG, e.getMessage());
			}
			}
			
		} else {
			// New note: a typecode hides the template trigger and the R.id.bullshit layout; the
			// default form and recipient grid are built now only when no source code is waiting,
			// since heardFormShow handles that case on first focus.
			showFormsOfCompany = getIntent().getBooleanExtra(
					"showFormsOfCompany", false);

			typecode = (String) getIntent().getStringExtra(
					"typecode");
			if(typecode!=null){
				findViewById(R.id.bullshit).setVisibility(View.INVISIBLE);
				findViewById(R.id.typeClick).setVisibility(View.GONE);
			}			
			qyescode = (String) getIntent().getStringExtra(
					"qyescode");
			if(cur_form_code==null||cur_form_code.equals("")||heardFlag){
			
				initTypes(null);
				initPeopleGrid(receiverInfo);
				
			
			}
			
		}
		// The recording panel is the R.id.bullshit layout; its overlays are looked up inside it.
		recordLayout = (RelativeLayout) findViewById(R.id.bullshit);
		recoding_animation_layout = recordLayout
				.findViewById(R.id.recoding_animation_layout);
		progressBarForRecordLayout = recordLayout
				.findViewById(R.id.progressBarForRecordLayout);
		cancelRecordOfLayout = recordLayout
				.findViewById(R.id.cancelRecordOfLayout);
		tooShortRecordOfLayout = recordLayout
				.findViewById(R.id.tooShortRecordOfLayout);

		recordingTipTextView = (TextView) recoding_animation_layout
				.findViewById(R.id.recordingTipTextView);

		volumeImageView = (ImageView) recoding_animation_layout
				.findViewById(R.id.sound_wave_anim_imageview);
		talkBtn = (Button) recordLayout.findViewById(R.id.talk_btn_of_recording);

		release_to_cancel_recordingTextView = (TextView) recoding_animation_layout
				.findViewById(R.id.release_to_cancel_recordingTextView);
		secondsOfRecordsOfTextView = (TextView) recoding_animation_layout
				.findViewById(R.id.secondsOfRecordsOfTextView);
		// SoundMeter records the voice clip; the sensor and audio manager serve onSensorChanged.
		mSensor = new SoundMeter();
		_sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		mProximiny = _sensorManager.getDefaultSensor(8);
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		 // The save button starts hidden; buildForm, formShowAfter and initForm4Edit decide the
		 // buttons later.
		 findViewById(R.id.save_btn).setVisibility(View.GONE);
        
    }

    /**
     * Builds a "fid@qyescode,name" label per form of the login company into a ScrollTabsAdapter.
     */
    void initTabs() {
		ScrollTabsAdapter adapter = new ScrollTabsAdapter(this);
		FormService formService = new FormService(this);
		List<Map<String, String>> data = formService.getFormsByQyescode(QyesApp.qyescode);
		adapter.clear();
		for (Map<String, String> m : data) {
			String tv2 = (String) m.get("fid") + "@"
					+ (String) m.get("qyescode") + ","
					+ (String) m.get("name");
			adapter.add(m.get("name"), tv2);
		}
		
	}

	/**
	 * null, "", "[]" and "null" all count as no earlier receivers.
	 */
	public void setUpReceiverEmpty(String receiverInfo){
		if (receiverInfo == null || "".equals(receiverInfo)||"[]".equals(receiverInfo)||"null".equals(receiverInfo))
			isOriginalReceiverEmpty=true;
		else isOriginalReceiverEmpty=false;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. A file under the app's own folder
	 * is allowed; a file under the app's private data folder is refused. The added separator keeps
	 * "/data/data/pkg2/x" from matching "/data/data/pkg". A null path is not private; a path that
	 * cannot be resolved counts as private.
	 */
	private boolean isPrivateFile(String path){
		if(path==null){
			return false;
		}
		try {
			String canonical = new File(path).getCanonicalPath();
			String appDir = new File(String.valueOf(QyesApp.getAppDir())).getCanonicalPath();
			if(canonical.equals(appDir)||canonical.startsWith(appDir+File.separator)){
				return false;
			}
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir)||canonical.startsWith(dataDir+File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	private void promptWindow(){
		if (MyPreferences.activityIsGuided(this, getClass().getName())) {
		}
	}

	/**
	 * Guide popup: each tap on the image or Next moves one of five pages; on the fifth page Skip
	 * and Next give way to a finish button, and a further image tap closes it. Closing by image,
	 * finish, Skip or Back records that the guide was seen.
	 */
	private void promptPopupwindow() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View showView = layoutInflater.inflate(R.layout.layout_prompt_note, null);

		popupWindow = MyPopupWindow.createPromptPopupWindow(CreateNoteActivity.this, ll_rootlayout, showView, false);
		imgBg = (ImageView) showView.findViewById(R.id.img_note_bg);
        imgBg.setBackgroundResource(R.drawable.bg_note01);
		imgBg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// count 1 to 4 selects pages two to five; past 4, the image tap closes the guide.
				count++;
				if(count==1){
					imgBg.setBackgroundResource(R.drawable.bg_note02);
				}else if(count ==2){
					imgBg.setBackgroundResource(R.drawable.bg_note03);
				}else if( count ==3){
					imgBg.setBackgroundResource(R.drawable.bg_note04);
				}else if(count==4){
					imgBg.setBackgroundResource(R.drawable.bg_note05);
					btnSkip.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					btnTaste.setVisibility(View.VISIBLE);
				}else{
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						
						MyPreferences.setIsGuided(getApplicationContext(),CreateNoteActivity.this.getClass().getName());
					}
				}
			}
		});

		btnTaste = (Button) showView.findViewById(R.id.btn_note_taste);
		btnTaste.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					
					MyPreferences.setIsGuided(getApplicationContext(),CreateNoteActivity.this.getClass().getName());
				}
			}
		});
		btnSkip = (Button) showView.findViewById(R.id.btn_note_skip);
		btnSkip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					
					MyPreferences.setIsGuided(getApplicationContext(),CreateNoteActivity.this.getClass().getName());
				}
			}
		});
		
		btnNext = (Button) showView.findViewById(R.id.btn_note_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				count++;
				if(count==1){
					imgBg.setBackgroundResource(R.drawable.bg_note02);
				}else if(count ==2){
					imgBg.setBackgroundResource(R.drawable.bg_note03);
				}else if( count ==3){
					imgBg.setBackgroundResource(R.drawable.bg_note04);
				}else if(count==4){
					imgBg.setBackgroundResource(R.drawable.bg_note05);
					btnSkip.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					btnTaste.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		showView.setFocusable(true);
		showView.setFocusableInTouchMode(true);
		showView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {

				if (arg2.getAction() == KeyEvent.ACTION_DOWN && arg1 == KeyEvent.KEYCODE_BACK) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						
						MyPreferences.setIsGuided(getApplicationContext(),CreateNoteActivity.this.getClass().getName());
					}
				}

				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered here and removed in onPause, so it only runs while the screen
		// is in the foreground.
		_sensorManager.registerListener(this, mProximiny, android.hardware.SensorManager.SENSOR_DELAY_FASTEST);
			// Without an open guide, message 0 follows after 500 ms.
			if(popupWindow==null&&!isFinishing()){
				mHandler.sendEmptyMessageDelayed(0 , 500);
			}

	}

	/**
	 * @param receiverInfo
	 *            该属性中存放的是之前用户选择的接收人员信息
	 */
	public void initPeopleGrid(JSONArray receiverInfo) {
		// Stored receivers are shown as selected; with none, the recent contacts of qyescode are
		// offered unselected instead.
		if (receiverInfo.length() > 0) {
			try {
				for (int i = 0; i < receiverInfo.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					JSONObject json = receiverInfo.getJSONObject(i);
					if (json.has("type")) {
						map.put("type", json.getString("type"));
					}
					if (json.has("tLoginId")) {
						map.put("tLoginId", json.getString("tLoginId"));
					}
					if (json.has("tQyescode")) {
						map.put("tQyescode", json.getString("tQyescode"));
					}
					if (json.has("loginId")) {
						map.put("loginId", json.getString("loginId"));
					}
					if (json.has("qyescode")) {
						map.put("qyescode", json.getString("qyescode"));
					}
					if (json.has("name")) {
						map.put("name", json.getString("name"));
					}
					if (json.has("deptId")) {
						map.put("deptId", json.getString("deptId"));
					}
					if (json.has("type")) {
						map.put("type", json.getString("type"));
					}
					if (json.has("pyszm")) {
						map.put("pyszm", json.getString("pyszm"));
					}
					if (json.has("position")) {
						map.put("position", json.getString("position"));
					}
					if (json.has("id")) {
						map.put("id", json.getString("id"));
					}
					map.put("selected", "true");
					peopleList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			FriendService friendService = new FriendService(this);
			List<Map<String, String>> recentList = friendService.getRecentContactsByTQyescode(qyescode);
			// When qyescode differs from QyesApp.curAccount, a type "1" contact whose loginId also
			// appears on a type "0" contact is collected here and dropped below, so that person is
			// listed once.
			List<Map<String, String>> temp_List = new ArrayList<Map<String, String>>();

			// 外部用户
			if (!qyescode.equals(QyesApp.curAccount)) {
				List<Map<String, String>> orgFriendList = new ArrayList<Map<String, String>>();
				for (int i = 0; i < recentList.size(); i++) {
					Map<String, String> map = recentList.get(i);
					if (map.get("type").equals("0")) {
						orgFriendList.add(map);
					}
				}
				for (int i = 0; i < recentList.size(); i++) {
					Map<String, String> map = recentList.get(i);
					if (map.get("type").equals("1")) {
						for (int j = 0; j < orgFriendList.size(); j++) {
							Map<String, String> map2 = orgFriendList.get(j);
							if (map.get("loginId").equals(map2.get("loginId"))) {
								temp_List.add(map);
							}
						}
					}
				}
			}

			for (Map<String, String> map : temp_List) {
				recentList.remove(map);
			}
			for (Map<String, String> map : recentList) {
				map.put("selected", "false");
				peopleList.add(map);
			}
		}

		// The empty map closes every list; setReceivers and saveDataToDatabase skip empty maps and
		// read size 1 as no people.
		Map<String, String> addMap = new HashMap<String, String>();
		peopleList.add(addMap);
		peopleGridViewAdapter = new PeopleGridViewAdapter(this,peopleList);
		peopleGriview.setAdapter(peopleGridViewAdapter);
	}

	/**
	 * Rebuilds a stored message for editing. Without a local form row the form type is fetched
	 * first and this method runs again; with one, fields come from the message content, and the
	 * stored definition supplies extra buttons and thing tags, or buildFormFromNet4Edit fetches it
	 * and calls back here.
	 */
	public void initForm4Edit(final Map<String, String> map) throws JSONException {
		// Previously chosen tags are dropped; the tag buttons built below show the stored choice
		// again.
		ttJsonAry = new JSONArray();
		msgId = map.get("id");
		title =map.get("mobileSummary");
		// The mobile summary is preferred as title; summary is the fallback.
		if(title ==null){
			title =map.get("summary");
		}
		formName = title;
		fid = map.get("fid");
		systemCode = map.get("systemcode");
		if (map.get("modifyTimestamp") != null) {
			modifyTimestamp = map.get("modifyTimestamp");
		}
		if (map.get("formModifyTime") != null) {
			formModifyTime = map.get("formModifyTime");
		}

		FormService formService = new FormService(this);
		Map<String, String> formMap = formService.getFormByIdAndQyescode(fid, qyescode);
		
		
		if (formMap == null) {
			new AsyncTask<String, Integer, String>() {
				private ProgressDialog dialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(CreateNoteActivity.this);
					dialog.setMessage(getResources().getString(R.string.waiting));
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected String doInBackground(String... params) {
					// flag "2" stores the downloaded definition, and true also stores a form row
					// from topictype when present, so the repeated call finds both.
					return getFormType(fid, qyescode, "2", true);
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					// 表单不存在或者表单没有权限
					if (result != null) {
						// A non-null result is failure text: the form is missing or not permitted.
						Toast.makeText(CreateNoteActivity.this, R.string.form_not_exsit, Toast.LENGTH_SHORT).show();
						return;
					} else {
						 try {
							initForm4Edit(map);
						} catch (JSONException e) {
							if (QyesApp.debug) {
								Toast.makeText(CreateNoteActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
							Log.e(TAG, e.getMessage());
						}
					}
				}
			}.execute();
		} else {
			String formPermission = formMap.get("formPermission");
			// With no permission, the fields are still built below, but saving and sending are
			// hidden. The template chooser opens only if selectPopupWindow exists; it is never
			// built when a saved note is edited (newsid).
			if ("0".equals(formPermission)) {
				Toast.makeText(this, getResources().getString(R.string.no_form_permission), Toast.LENGTH_SHORT).show();
				findViewById(R.id.save_btn).setVisibility(View.INVISIBLE);
				findViewById(R.id.send_btn).setVisibility(View.INVISIBLE);
				
				findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
				titleTextView.setText(R.string.choose_note_template);
				if (selectPopupWindow != null)
					selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
			}else{
				findViewById(R.id.send_btn).setVisibility(View.VISIBLE);
			}
			
			formType = formMap.get("type");
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			// A message without content was cleared, so nothing is built.
			if (map.get("content") == null) {
				Toast.makeText(this, getResources().getString(R.string.note_cleared), Toast.LENGTH_SHORT).show();
			} else {
				String oldMark = map.get("content") + map.get("attachment") + map.get("location") + map.get("receivers");
				oldContent = oldMark;
				JSONArray jarray = new JSONArray(map.get("content"));

				// content with all article fields is shown as a picture-and-text note
				if ((jarray.toString().contains(QyesApp.COVER) && jarray.toString().contains(QyesApp.ARTICLE_LINK) && jarray.toString().contains(QyesApp.RELATED_PRODUCT)
						&& jarray.toString().contains(QyesApp.SUMMARY) && jarray.toString().contains(QyesApp.PICTURE_LIST) && jarray.toString().contains(
						QyesApp.TITLE))) {
					formName = QyesApp.TUWEN;

				}
				// Each content object becomes a row map for WidgetUtil.createComponent4Edit:
				// display falls back to "label", a missing id, value or showValue becomes "", and
				// notnull defaults to "no".
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject jobj = jarray.getJSONObject(i);
					Map<String, String> m = new HashMap<String, String>();
					m.put("id", jobj.has("id") ? jobj.getString("id") : "");
					m.put("display", jobj.has("display") ? jobj.getString("display") : jobj.getString("label"));
					m.put("value", jobj.has("value") ? jobj.getString("value") : "");
					m.put("showValue", jobj.has("showValue") ? jobj.getString("showValue") : "");
					if (jobj.has("parentKey")) {
						m.put("parentKey", jobj.getString("parentKey"));
					}
					if (jobj.has("mappingfield")) {
						m.put("mappingfield", jobj.getString("mappingfield"));
					}
					if (jobj.has("parentValue")) {
						m.put("parentValue", jobj.getString("parentValue"));
					}
					if (jobj.has("notnull")) {
						m.put("notnull", jobj.getString("notnull"));
					} else {
						m.put("notnull", "no");
					}
					String component = "";
					if (jobj.has("component")) {
						component = jobj.getString("component");
					}
					m.put("component", component);
					// Spinner and Employee fields must carry "options". Otherwise getString throws.
					if ("EditText".equals(component)) {
						m.put("type", jobj.has("type") ? jobj.getString("type") : "");
					}
					if ("Spinner".equals(component) || "Employee".equals(component)) {
						m.put("options", jobj.getString("options"));
					}
					if (jobj.has("multiselect")) {
						m.put("multiselect", jobj.getString("multiselect"));
					}
					list.add(m);
				}
				FormService service = new FormService(this);
				Map<String, String> form_map = service.getFormDefine(fid, qyescode);
				if (form_map == null) {// 表单的定义,构造form_map
					// With no local definition, it is fetched first; the note is then built again
					// from its message map.
					buildFormFromNet4Edit(fid, qyescode, map);
				} else {
					// The note-level location, alarms, fields and attachments are rebuilt before
					// the definition's extras are added.
					buildForm4Edit(list, map.get("attachment"), map.get("location"), map.get("alarm"));
					// Buttons with optype "" or "update" are added below the fields and hide send;
					// a button with another optype shows send. Each button overrides the one
					// before, so with buttons [update, add] send ends visible.
					if (form_map != null && form_map.containsKey("buttons")) {
						JSONArray buttons = new JSONArray(form_map.get("buttons"));
						for (int i = 0; i < buttons.length(); i++) {
							JSONObject btnJson = buttons.getJSONObject(i);
							String key = btnJson.getString("key");
							Button btn = (Button) getLayoutInflater().inflate(R.layout.process_btn_submit, null);
							if (btnJson.has("optype") && (btnJson.getString("optype").equals("") || btnJson.getString("optype").equals("update"))) {
								findViewById(R.id.send_btn).setVisibility(View.GONE);
								btn.setText(btnJson.getString("display"));
								btn.setPadding(0, 5, 0, 5);
								btn.setTextColor(Color.WHITE);
								btn.setGravity(Gravity.CENTER);

								inputLayout.addView(btn);
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
								params.topMargin = 20;
								setClickOnBtnOfButtonCode(btn, key, this);
							} else {
								findViewById(R.id.send_btn).setVisibility(View.VISIBLE);
							}
						}
					}
					if (form_map != null && form_map.containsKey("thingTag")) {
						List<String> ttList = new ArrayList<String>();
						// Ids of the tags stored with the message, used to mark their buttons as
						// chosen.
						if(map.get("thingTag")!=null){
							JSONArray ttArray = new JSONArray(map.get("thingTag").toString());
							for (int i = 0; i < ttArray.length(); i++) {
								JSONObject obj =(JSONObject) ttArray.getJSONObject(i);
								ttList.add(obj.getString("id"));
							}
						}
						
						JSONArray tTag;
						tTag = new JSONArray(form_map.get("thingTag"));

						if (tTag.length() > 0) {
							LinearLayout thingtag_container = (LinearLayout) findViewById(R.id.thingtag_container);
							thingtag_container.setVisibility(View.VISIBLE);
							int width;
							// Fewer than 5 tags get a fifth of the screen width each, more get an
							// equal share. Example: 1080 px with 3 tags gives 216 px each; with 8
							// tags, 135 px.
							if (tTag.length() < 5) {
								 width = getWindowManager().getDefaultDisplay().getWidth() / 5;
								thingtag_container.setWeightSum(width);	
							}else{
								 width = getWindowManager().getDefaultDisplay().getWidth() / tTag.length();
									thingtag_container.setWeightSum(width);
							}
							
							int height =  (int)getResources().getDimension(R.dimen.header_footer_left_right_padding);
							LinearLayout.LayoutParams params   ;


							for (int i = 0; i < tTag.length(); i++) {
								JSONObject tTagObj = (JSONObject) tTag.getJSONObject(i);
								final Button btn = (Button) getLayoutInflater().inflate(R.layout.thingtag_btn, null);
							    params = new LinearLayout.LayoutParams(width,height);
								params.leftMargin = 5;
								params.rightMargin = 5;
								btn.setLayoutParams(params);
								btn.setText(tTagObj.getString("tag"));
								thingtag_container.addView(btn);
								btn.setTag(tTagObj);
								// A chosen tag is marked by being focusable and orange; save
								// collects focusable buttons, so focus state is the selection.
								if(ttList.contains(tTagObj.get("id").toString())){
									btn.setFocusable(true);	
									btn.setBackgroundColor(getResources().getColor(R.color.btn_bg_orange_color_selected));
								}
								// focusable marks the tag as selected
								btn.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (btn.isFocusable()) {
											btn.setFocusable(false);
											btn.setBackgroundColor(getResources().getColor(R.color.white));
										} else {
											btn.setFocusable(true);
											btn.setBackgroundColor(getResources().getColor(R.color.btn_bg_orange_color_selected));
										}
									}
								});
							}
						}
					}
				}

			}
		}

		
	}

	/**
	 * Picks the form list: shared content uses the company from getQyescodeUsedOfNormalFormLatest
	 * and only type "0" forms; typecode uses that single form; an explicit code uses its forms;
	 * otherwise getQyescodeUsedLatest, unless showFormsOfCompany keeps the given code. A missing
	 * company returns without building anything.
	 */
	public void initTypes(String qyescode_) {
		FormService service = new FormService(this);
		if(fromOtherApps){
			qyescode = service.getQyescodeUsedOfNormalFormLatest();
			if(qyescode == null){
				return ;
			}
			formlist = service.getFormsByTypeAndQyescode("0", qyescode);
		}else if (typecode != null) {
			formlist = new ArrayList<Map<String, String>>();
			Map<String, String> map = service.getFormsByTypecode(typecode);
			if (map != null) {
				formlist.add(map);
			}
		} else if (qyescode_ != null) {
			qyescode = qyescode_;
			formlist = service.getFormsByQyescode(qyescode);
		} else {
			if (!showFormsOfCompany) {
				qyescode = service.getQyescodeUsedLatest();
				if(qyescode == null)
				{	
					return;
				}
			}
			formlist = service.getFormsByQyescode(qyescode);
		}
		
		// No forms: the layout is cleared and the title emptied.
		if (formlist.size() == 0) {
			clearFormLayout(null, "");
		}
		// The first form becomes the default; a missing definition is downloaded without a
		// progress dialog and built afterwards.
		if (formlist.size() > 0) {
			Map<String, String> map = formlist.get(0);
			fid = map.get("fid");
			qyescode = map.get("qyescode");
			if (!service.formDefineExists(fid, qyescode)) {
				buildFormFromNet(fid, qyescode, false);
			} else {
				Map<String, String> formMap = service.getFormByIdAndQyescode(fid, qyescode);
				buildForm(fid, formMap.get("name"), formMap.get("type"), formMap.get("qyescode"));
			}
		}
	}

	/**
	 * Shows a form chosen by id: stores its identity and title, clears the layout, then builds
	 * from the stored definition; nothing is built after clearing when no definition is stored.
	 */
	private void buildForm(final String fid, String name, String formType, String qyescode) {
		ttJsonAry = new JSONArray();//重新初始化
		this.fid = fid;
		formName = name;
		this.title= formName;
		this.formType=formType;
		titleTextView.setText(title);
		this.qyescode = qyescode;
		clearFormLayout(fid, formName);
		FormService formService = new FormService(this);
		Map<String, String> map = formService.getFormDefine(this.fid, this.qyescode);
		if (map != null) {
			systemCode = map.get("systemcode");
			if ("1".equals(formType)) {// 1系统表单
				// A workflow form uses its own buttons, so tools, save, send, recipients and the
				// send-to row are hidden around buildTaskForm.
				findViewById(R.id.toolsLayout).setVisibility(View.GONE);
				findViewById(R.id.save_btn).setVisibility(View.GONE);
				findViewById(R.id.send_btn).setVisibility(View.GONE);
				findViewById(R.id.people_gridview).setVisibility(View.GONE);
				buildTaskForm(map);
				findViewById(R.id.sendTo).setVisibility(View.GONE);
			} else {
				String formPermission=map.get("formPermission");
				// Permission "0" hides saving and sending and reopens the template chooser.
				// The chooser is shown only once selectPopupWindow exists.
				if("0".equals(formPermission)){
					Toast.makeText(this, getResources().getString(R.string.no_form_permission),Toast.LENGTH_SHORT).show();
					findViewById(R.id.save_btn).setVisibility(View.GONE);
					findViewById(R.id.send_btn).setVisibility(View.GONE);
					findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
					titleTextView.setText(R.string.choose_note_template);
					if (selectPopupWindow != null)
						selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
				}
				else
				{
					findViewById(R.id.send_btn).setVisibility(View.VISIBLE);
				}
				// The save button stays hidden for a normal form built here; send or the
				// button-code buttons store it.
				findViewById(R.id.save_btn).setVisibility(View.GONE);
				JSONArray components=null;
				try {
					if (map.containsKey("thingTag")) {
						JSONArray tTag=new JSONArray(map.get("thingTag"));
						if(tTag.length()>0){
							LinearLayout thingtag_container=(LinearLayout) findViewById(R.id.thingtag_container);
							thingtag_container.setVisibility(View.VISIBLE);
							int width;

							// Same width rule as in initForm4Edit: a fifth of the screen for fewer
							// than 5 tags, else an equal share.
							if(tTag.length()<5) {
								width = getWindowManager().getDefaultDisplay().getWidth() / 5;
								thingtag_container.setWeightSum(width);
							} else {
								width = getWindowManager().getDefaultDisplay().getWidth() / tTag.length();
								thingtag_container.setWeightSum(width);
							}
							int height= (int) getResources().getDimension(R.dimen.header_footer_left_right_padding);
							for(int i=0;i<tTag.length();i++) {
								JSONObject tTagObj = tTag.getJSONObject(i);
								final Button btn = (Button) CreateNoteActivity.this.getLayoutInflater().inflate(R.layout.thingtag_btn, null);
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
								params.leftMargin = 5;
								params.rightMargin = 5;
								btn.setLayoutParams(params);
								btn.setText(tTagObj.getString("tag"));
								thingtag_container.addView(btn);
								// Tapping toggles the tag: focusable and orange means chosen,
								// which save reads.
								btn.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {

										if (btn.isFocusable()){
											btn.setFocusable(false);
											btn.setBackgroundColor(getResources().getColor(R.color.white));
										} else {
											btn.setFocusable(true);
											btn.setBackgroundColor(getResources().getColor(R.color.btn_bg_orange_color_selected));

										}
									}
								});

							}
						}

					}

					// topictype isMsg "0" hides the recipient grid; any other value shows it.
					if (map.containsKey("topictype")) {
						if (map.get("topictype")!=null){

							JSONObject obj=new JSONObject(map.get("topictype").toString());
							String isMsg=obj.getString("isMsg");
							if (isMsg!=null && isMsg.equals("0")){
								peopleGriview.setVisibility(View.GONE);
							}else{
								peopleGriview.setVisibility(View.VISIBLE);
							}
						}
					}
					// Fields are generated from the components array into inputLayout.
					components = new JSONArray(map.get("components"));
					globalComponents = components;
					WidgetUtil.createComponent(components, inputLayout,CreateNoteActivity.this,this.qyescode);
					if ("dlk_xb".equals("dlk_weisha")){
						JSONObject typename= null;
						typename = new JSONObject(map.get("topictype"));
						if (typename.get("typename").equals("新发布")){
							final LinearLayout layout=(LinearLayout) findViewById(R.id.my_news_type);

							layout.setVisibility(View.VISIBLE);
							ImageView imageViewmore=(ImageView) layout.findViewById(R.id.icon);

							final EditText tGroupsView = (EditText) layout.findViewById(R.id.value_type);
							tGroupsView.setEnabled(false);
							imageViewmore.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									getPopupWindowfortape(CreateNoteActivity.this, (EditText) layout.findViewById(R.id.value_type));

									popupWindow1.showAsDropDown(v);

								}
							});
						}
					}
					// The form's row is stamped as used now.
					setRecentUsedForm();
					// Shared files are attached only after the fields exist.
					if(fromOtherApps){
						createFileItemFromOtherApp();
					}
				} catch (JSONException e) {
					// A JSON error skips the remaining steps with a message; the button-code
					// buttons below the catch are still built.
					if (QyesApp.debug) {
						ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
								"Client",components!=null? components.toString() : "null",null);
					}
					Toast.makeText(this, R.string.create_from_failed,Toast.LENGTH_SHORT).show();
				}
				// 创建规范码表单的按钮
				buildBttonCodeForm(map);

			}
		}
	}

	/**
	 * An existing dropdown is only dismissed; otherwise initPopuptWindow creates one. Each option
	 * tap clears popupWindow1, so the next call creates a fresh window.
	 */
	private void getPopupWindowfortape(Activity activity,EditText eText) {

		if (popupWindow1 != null) {
			popupWindow1.dismiss();
		}else {
			initPopuptWindow(activity,eText);

		}
	}

	/**
	 * Both options copy their label into eText and squareTagstr and close the dropdown; touching
	 * the dropdown elsewhere only closes it.
	 */
	private void initPopuptWindow(Activity activity,EditText eText) {

		// 获取布局文件activity_thing_type的视图
		final View popupWindow_view = activity.getLayoutInflater().inflate(R.layout.activity_thing_type,null, false);
		// 创建PopupWindow实例,宽高自适应内容
		popupWindow1 = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow_view.findViewById(R.id.delete).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						eText.setText(((TextView)popupWindow_view.findViewById(R.id.delete)).getText());
						popupWindow1.dismiss();
						popupWindow1 = null;
						squareTagstr=eText.getText().toString();

					}
				});
		popupWindow_view.findViewById(R.id.replace).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						eText.setText(((TextView)popupWindow_view.findViewById(R.id.replace)).getText());
						popupWindow1.dismiss();
						popupWindow1 = null;
						squareTagstr=eText.getText().toString();
					}
				});
		// 自定义view添加触摸事件
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (popupWindow1 != null && popupWindow1.isShowing()) {
					popupWindow1.dismiss();
					popupWindow1 = null;
				}
				return false;
			}
		});

	}

	/**
	 * Adds one button per button-code entry. Entries with optype "" or "add" get their display
	 * text and a key "key###optype###display", which save splits again. Example: key "B1", optype
	 * "add", display "Go" gives "B1###add###Go". Other entries keep the bare key. Any button hides
	 * send.
	 */
	private void buildBttonCodeForm(Map<String, String> map) {
		// An absent, "null" or empty buttons value adds nothing.
		if (map.get("buttons") != null && !"null".equals(map.get("buttons")) && !"".equals(map.get("buttons"))) {
			try {
				JSONArray buttons = new JSONArray(map.get("buttons"));
				for (int i = 0; i < buttons.length(); i++) {
					JSONObject btnJson = buttons.getJSONObject(i);
					Button btn = (Button) this.getLayoutInflater().inflate(R.layout.process_btn_submit, null);
					String key = btnJson.getString("key");
					if(btnJson.has("optype") && (btnJson.getString("optype").equals("") || btnJson.getString("optype").equals("add"))){//添加规范码
						btn.setText(btnJson.getString("display"));
						key = key+"###"+btnJson.getString("optype")+"###"+btnJson.getString("display");

					}
					btn.setPadding(0, 5, 0, 5);
					btn.setTextColor(Color.WHITE);
					btn.setGravity(Gravity.CENTER);
					inputLayout.addView(btn);
					((LinearLayout.LayoutParams) btn.getLayoutParams()).topMargin = 20;
					setClickOnBtnOfButtonCode(btn, key,this);
				}
				if (buttons.length() > 0) {
					findViewById(R.id.send_btn).setVisibility(View.GONE);
				} else {
					findViewById(R.id.send_btn).setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				if (QyesApp.debug) {
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
							"Client",map.get("current_node") + "\n" + map.get("components") + "\n" + map.get("buttons"),null);
				}
				Toast.makeText(this, R.string.create_from_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Stores the note with the button's key: picture-and-text notes must pass checkTuwen first,
	 * and the call uses fromSaveBtn true, so a new note is stored unsent.
	 */
	private void setClickOnBtnOfButtonCode(Button btn, final String key, final CreateNoteActivity ac) {
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 禁止快速重复点击
				if (Utils.isFastClick())
					return;
				if (formName != null && !QyesApp.TUWEN.equals(formName)) {
					if(QyesApp.isDlkHeart()){
					}

				}
				// Picture-and-text notes are checked before anything is stored.
				if (formName != null && QyesApp.TUWEN.equals(formName)) {
					String ret = checkTuwen();
					if (ret != null) {
						Toast.makeText(CreateNoteActivity.this, ret, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// The button is disabled around the synchronous save and enabled again after it
				// returns.
				v.setEnabled(false);
				setRecentUsedForm();
				CreateNodeActivityHelper.maintainDefaultNoteValue(ac,ac.inputLayout, ac.attachImgLayout,
						ac.attachVideoLayout, ac.attachmentLayout, ac.audioBtn, ac.locationTextView);
				save(key, null,true,true);
				v.setEnabled(true);

			}
		});
	}

	/**
	 * Pictures are shown from the copied paths. For other files, item i shows the name from the
	 * first list and stores the path from the second; items without a partner are skipped.
	 */
	public void createFileItemFromOtherApp(){
		if(fileTypeFromOtherApps.startsWith("image/")){//图片
			for (String path : newFilePathListFromOtherApps) {
				createImgItem(path);
			}
		} else {//文件
			for (int i=0;i<newFilePathListFromOtherApps.size();i++){
				if(filePathList4ShareFromOtherApps.size()>i){
					createFileItem(newFilePathListFromOtherApps.get(i),filePathList4ShareFromOtherApps.get(i));
				}
			}
		}
	}

	/**
	 * Resets the note for a new form. The title changes only while the chooser exists and is
	 * closed, so an open chooser keeps its prompt. Note-level attachments, the voice clip,
	 * location and alarms are removed, and audio stops.
	 */
	private void clearFormLayout(String fid, String name) {
		titleTextView.setTag(fid);
		if (selectPopupWindow != null && !selectPopupWindow.isShowing()) {
			titleTextView.setText(name);
		}
		this.title= name;
		findViewById(R.id.toolsLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.send_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.people_gridview).setVisibility(View.VISIBLE);
		inputLayout.removeAllViews();
		attachmentLayout.removeAllViews();
		attachImgLayout.removeAllViews();
		attachVideoLayout.removeAllViews();
		imgScroll.setVisibility(View.GONE);
		attachList.clear();
		locationLayout.setVisibility(View.GONE);
		locationTextView.setText("");
		audioBtn.setTag(null);
		audioLayout.setVisibility(View.GONE);
		Utils.stopPlayAudio();
		alarmLayout.removeAllViews();
		alarmLayout.setVisibility(View.GONE);
	}

	/**
	 * Builds a workflow form. buttons, type, current_node, islocation and isrequired must all be
	 * present and not "null" or "", otherwise nothing is added and no message is shown.
	 */
	private void buildTaskForm(Map<String, String> map) {
		try {
			
			if (map.get("buttons") != null && !"null".equals(map.get("buttons")) && !"".equals(map.get("buttons")) && map.get("type") != null
					&& !"null".equals(map.get("type")) && !"".equals(map.get("type")) && map.get("current_node") != null
					&& !"null".equals(map.get("current_node")) && !"".equals(map.get("current_node"))&& map.get("islocation") != null
					&& !"null".equals(map.get("islocation")) && !"".equals(map.get("islocation"))&& map.get("isrequired") != null
					&& !"null".equals(map.get("isrequired")) && !"".equals(map.get("isrequired"))) {
				// 任务类型表单当前节点
				String current_node = map.get("current_node");
				JSONArray input_items = new JSONArray(map.get("components"));
				// createComponent returns the location fields of the form, which a later fix
				// fills.
				locationTextViewListOfWorkflow = WidgetUtil.createComponent(input_items, inputLayout, this,this.qyescode);
				//判断流程任务是否进行定位操作
				if(map.get("islocation").equals("true")){
					// islocation "true" starts automatic locating at once.
					locate(1);
				}
				
				final String chooseEmpsStr = map.get("chooseEmpsStr");
				// chooseEmpsStr lists candidate employees separated by commas; a row tagged "skip"
				// opens the picker, and result 2103 writes the chosen names into it.
				if (chooseEmpsStr != null && !"null".equals(chooseEmpsStr) && !"".equals(chooseEmpsStr.trim())) {
					final LinearLayout layout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.spinner, null);
					layout.setTag("skip");
					((TextView) layout.findViewById(R.id.display)).setText(R.string.assign_to);
					layout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(CreateNoteActivity.this, SelectEmployeeActivity.class);
							intent.putExtra("assignMap", (Serializable) assignedEmps);
							intent.putExtra("TYPE",3);
							String[] ss = chooseEmpsStr.split(",");
							if (ss.length > 0) {
								List<String> list = new ArrayList<String>();
								for (String s : ss) {
									list.add(s);
								}
								intent.putExtra("spannerList", (Serializable) list);
								startActivityForResult(intent, 2103);

							}
						}
					});

					inputLayout.addView(layout);
				}

				JSONArray buttons = new JSONArray(map.get("buttons"));
				String formPermission=map.get("formPermission");
				// Without permission no buttons are added and the chooser opens again.
				if("0".equals(formPermission)){
					Toast.makeText(this, getResources().getString(R.string.no_form_permission),Toast.LENGTH_SHORT).show();
					findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
					titleTextView.setText(R.string.choose_note_template);
					selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
				}
				else {

					for (int i = 0; i < buttons.length(); i++) {
						final JSONObject btnJson = buttons.getJSONObject(i);
						final Button btn = (Button) this.getLayoutInflater().inflate(R.layout.process_btn_submit,
								null);
						final String key = btnJson.getString("key");
						btn.setText(btnJson.getString("display"));
						btn.setPadding(0, 5, 0, 5);
						inputLayout.addView(btn);
						((LinearLayout.LayoutParams) btn.getLayoutParams()).topMargin = 20;
						// isrequired "true" makes the button refuse to submit until a location is
						// shown.
						setClickOnBtnOfTaskForm(btn, key, current_node, map.get("isrequired").equals("true") ? true : false);
					}
				}
				setRecentUsedForm();
			}
		} catch (JSONException e) {
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
						"Client",map.get("current_node") + "\n" + map.get("components") + "\n" + map.get("buttons"),null);
			}
			Toast.makeText(this, R.string.create_from_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A required location must have text; otherwise the message depends on locate_status: 1 means
	 * still locating, anything else means failed. Submitting stores with fromSaveBtn false, which
	 * marks the note as sent.
	 */
	private void setClickOnBtnOfTaskForm(Button btn, final String key, final String current_node, final boolean isrequired) {
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 必须确定定位正常后才能提交
				if (isrequired) {
					if (locationTextView.getText() == null || locationTextView.getText().toString().trim().equals("")) {
						if (locate_status == 1) {
							Toast.makeText(CreateNoteActivity.this, R.string.locating, Toast.LENGTH_LONG).show();
						}else {
							Toast.makeText(CreateNoteActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
						}
						return;
					}
				}
				setRecentUsedForm();
				save(key, current_node,true,false);

			}
		});

	}

	/**
	 * Maps the amplitude to seven pictures with bounds 0.2, 0.3, 0.5, 0.8, 1.0 and 1.2; amp7
	 * covers 1.2 and above. Example: 0.4 is below 0.5 but not below 0.3, so amp3.
	 */
	private void updateDisplay(double signalEMA) {
		if (mSensor != null) {
			if (signalEMA < 0.2) {
				volumeImageView.setImageResource(R.drawable.amp1);
			} else if (signalEMA < 0.3) {
				volumeImageView.setImageResource(R.drawable.amp2);
			} else if (signalEMA < 0.5) {
				volumeImageView.setImageResource(R.drawable.amp3);
			} else if (signalEMA < 0.8) {
				volumeImageView.setImageResource(R.drawable.amp4);
			} else if (signalEMA < 1.0) {
				volumeImageView.setImageResource(R.drawable.amp5);
			} else if (signalEMA < 1.2) {
				volumeImageView.setImageResource(R.drawable.amp6);
			} else {
				volumeImageView.setImageResource(R.drawable.amp7);
			}
		}
	}

	/**
	 * Ends polling and the meter and resets the panel to its idle texts; onPause calls it too,
	 * whether or not a recording runs.
	 */
	private void stopRecord() {
		handler4Record.removeCallbacks(mPollTask);
		mSensor.stop();
		volumeImageView.setImageResource(R.drawable.amp1);
		talkBtn.setText(R.string.press_to_record);
		recordingTipTextView
				.setText(R.string.glide_up_to_cancel_sending);
		secondsOfRecordsOfTextView.setText("");
		recordLayout.setVisibility(View.GONE);
		switchRecordView(null);
	}

	private void startRecord(){
		talkBtn.setText(R.string.release_to_stop);
		// The progress view shows first, and the volume animation replaces it after 300 ms.
		switchRecordView(progressBarForRecordLayout);
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				switchRecordView(recoding_animation_layout);
			}
		}, 300);

		// Clips go to appDir/audio/<account>/, named by the current time down to milliseconds with
		// the .amr extension, so two clips in the same second get different names.
		final String audioPath = QyesApp.getAppDir()+File.separator+"audio"+File.separator+QyesApp.curAccount;
		if(!new File(audioPath).exists()){new File(audioPath).mkdirs();} 
		String fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S").format(new Date())+".amr";
		String localPath = audioPath+File.separator+fileName;
		
		mSensor.start(localPath,new SoundMeter.OnRecordListener() {
			@Override
			public void onProgress(String str, String path, int second) {
				// A missing file while recording means the recorder failed, so the clip is stopped
				// with a message.
				if(path != null) {
					File f = new File(path);
					if(!f.exists()) {
						Toast.makeText(CreateNoteActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT).show();
						stopRecord();
						return;
					}
				}
				secondsOfRecordsOfTextView.setText(str);
			}
			@Override
			public void onTimeUp() {
				stopRecord();
			}
		});
		
		handler4Record.postDelayed(mPollTask, 300);
	}

	private void switchRecordView(View v) {
		progressBarForRecordLayout.setVisibility(View.GONE);
		recoding_animation_layout.setVisibility(View.GONE);
		cancelRecordOfLayout.setVisibility(View.GONE);
		tooShortRecordOfLayout.setVisibility(View.GONE);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the recording panel and wires press-and-hold recording. Once a long press starts a
	 * clip, the long-press handler is swapped for one that consumes further presses, so one hold
	 * makes one clip.
	 */
	public void record(View view) {
		Utils.stopPlayAudio();
		isTooShort = false;
		
		recordLayout.setVisibility(View.VISIBLE);
		recordLayout.setBackgroundColor(Color.parseColor("#33122211"));
		talkBtn.setVisibility(View.VISIBLE);
		talkBtn.setText(R.string.press_to_record);

		talkBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// After a too-short clip, presses are ignored until this method runs again.
				if(!isTooShort) {
					if (!Environment.getExternalStorageDirectory().exists()) {
						Toast.makeText(CreateNoteActivity.this, "No SDCard",
								Toast.LENGTH_SHORT).show();
					} else {
						startRecord();
						talkBtn.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view){
								return true;
							}
						});
					}
				}
				return false;
			}
		});
		
		talkBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				float x = event.getX();
	            float y = event.getY();
	            int w = view.getWidth();
	            // The cancel zone begins 100 px above the button and 50 px below it. Example: a
	            // 200×100 button cancels at y = -120 or y = 160 and keeps recording at y = -80.
	            int h = view.getHeight() + 50;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
		            if(x < 0 || x > w || y < -100 || y > h){
		            	switchRecordView(cancelRecordOfLayout);
		            	talkBtn.setText(R.string.release_to_cancel_sending);
		            	recordingTipTextView.setText(R.string.release_to_cancel_sending);
					}else{
					   talkBtn.setText(R.string.glide_up_to_cancel_sending);
					   recordingTipTextView.setText(R.string.glide_up_to_cancel_sending);
					   switchRecordView(recoding_animation_layout);
					}
					return true;
				case MotionEvent.ACTION_CANCEL:
					break;
				case MotionEvent.ACTION_OUTSIDE:
					break;
				case MotionEvent.ACTION_UP:
					// A clip the meter calls too short is deleted and the too-short view shows for
					// a second.
					if (mSensor != null && mSensor.isTooShort()) {
						if (mSensor.getPath() != null) {
							File f = new File(mSensor.getPath());
							f.delete();
						}
						tooShort4Recording();
						return true;
					}
					stopRecord();
					// Releasing outside the zone deletes the clip.
					if(x < 0 || x > w || y < -100 || y > h){
						File file = new File(mSensor.getPath());
						file.delete();
						stopRecord();
						break;
					}
					createAudio();
					break;
				default:
					break;
				}
				return false;
			}
			// A non-empty file becomes the note's clip with the tag "path,seconds"; its delete
			// button clears the tag. An empty or missing file is deleted with a message.
			private void createAudio() {
				File f = new File(mSensor.getPath());
				if (f.exists() && f.length() != 0) {
					audioLayout.setVisibility(View.VISIBLE);
					audioBtn.setVisibility(View.VISIBLE);
					audioBtn.setTag(mSensor.getPath() + "," + mSensor.getSeconds());
					Utils.bindAudioPlayer(audioBtn,mSensor.getPath(),CreateNoteActivity.this);
					audioLayout.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							audioBtn.setTag(null);
							audioLayout.setVisibility(View.GONE);
							Utils.stopPlayAudio();
						}
					});
				} else {
					f.delete();
					Toast.makeText(CreateNoteActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT).show();
				}
			};
		});
	}

	/**
	 * 随便录录的保存事件
	 * @param v
	 * @throws JSONException
	 */
	public void save(View v)throws JSONException{
		// Save button handler. A picture-and-text note is sent to the user alone: receiverInfo is
		// replaced by one entry for the current account and send runs. Any other note is stored as
		// a draft through save(null, null, true, true). Fast repeat clicks are ignored.
		if (!Utils.isFastClick()) {
			if(formName != null && QyesApp.TUWEN.equals(formName)) {
				String ret = checkTuwen();
				if(ret != null) {
					Toast.makeText(this, ret, Toast.LENGTH_SHORT).show();
				}else {
					receiverInfo = new JSONArray();
					JSONObject json = new JSONObject();
					json.put("tLoginId",QyesApp.curAccount);
					json.put("tQyescode","");
					json.put("loginId",QyesApp.curAccount);
					json.put("qyescode",QyesApp.qyescode);
					json.put("name",QyesApp.employeeName);
					json.put("deptId","");
					json.put("type","");
					json.put("pyszm",PingYinUtil.getPingYin(QyesApp.employeeName));
					json.put("position","");
					receiverInfo.put(json);
					send(new View(this));
				}
			}
			else {
				v.setEnabled(false);
				new MsgService(this);
				setRecentUsedForm();
				CreateNodeActivityHelper.maintainDefaultNoteValue(this, inputLayout, attachImgLayout, attachVideoLayout,attachmentLayout, audioBtn, locationTextView);
				save(null, null, true, true);
				v.setEnabled(true);
			}
		}
	}

	/**
	 * Marks the clip too short, shows the warning without the talk button, and closes the panel
	 * after 1000 ms.
	 */
	private void tooShort4Recording() {
		isTooShort = true;
		switchRecordView(tooShortRecordOfLayout);
		talkBtn.setVisibility(View.GONE);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopRecord();
			}
		}, 1000);
	}

	/**
	 * Returns null when a picture-and-text note is complete, else a message. The title, summary,
	 * cover and article-link fields must exist; at least one of title, summary or cover must be
	 * filled, and at least one of product, article link or picture list.
	 */
	public String checkTuwen(){
		String ret = null;
		boolean titleIsNull = true;
		boolean summaryIsNull = true;
		boolean coverIsNull = true;
		boolean productIsNull = true;
		boolean articleLinkIsNull = true;
		boolean piclistIsNull = true;
		View tv_component = inputLayout.findViewById(R.id.tuwen_title_component_id);
		View ts_component = inputLayout.findViewById(R.id.tuwen_summary_component_id);
		View tc_component = inputLayout.findViewById(R.id.tuwen_cover_component_id);
		View tp_component = inputLayout.findViewById(R.id.tuwen_product_component_id);
		View tal_component = inputLayout.findViewById(R.id.tuwen_article_link_component_id);
		View tpl_component = inputLayout.findViewById(R.id.tuwen_piclist_component_id);
		
		if(tv_component == null || ts_component == null || tc_component == null || tal_component == null) {
			ret = getResources().getString(R.string.data_wrong);
		}
		else {
			View titleView = tv_component.findViewById(R.id.value);
			String title = ((EditText)titleView).getText().toString();
			if(!StringUtil.isNull(title)) {
				titleIsNull = false;
			}
			View summaryView = ts_component.findViewById(R.id.value);
			String summary = ((EditText)summaryView).getText().toString();
			if(!StringUtil.isNull(summary)) {
				summaryIsNull = false;
			}
			View coverView = tc_component.findViewById(R.id.value);
			int c = ((LinearLayout)coverView).getChildCount();
			if(c > 0) {
				coverIsNull = false;
			}
			
			if(titleIsNull && summaryIsNull && coverIsNull) {
				ret = getResources().getString(R.string.tuwen_title_summary_cover_must_be_filled_out);
			}
			else {
				if(tp_component != null) {
					Object productObj = tp_component.findViewById(R.id.value).getTag();
					// A product tag that is empty or holds only "<=@=>" once, twice or three times
					// counts as no product.
					if(productObj != null && !productObj.equals("") && !productObj.equals("<=@=>") && !productObj.equals("<=@=><=@=>") && !productObj.equals("<=@=><=@=><=@=>")) {
						productIsNull = false;
					}
				}
				String articleLink =  ((EditText)tal_component.findViewById(R.id.value)).getText().toString();
				if(!StringUtil.isNull(articleLink)) {
					articleLinkIsNull = false;
				}
				
				View plView = tpl_component.findViewById(R.id.value);
				int plc = ((LinearLayout)plView).getChildCount();
				if(plc > 0) {
					piclistIsNull = false;
				}
				
				if(articleLinkIsNull && productIsNull && piclistIsNull) {
					ret = getResources().getString(R.string.choose_product_or_article_link);
				}
			}
		}
		return ret;
	}

	/**
	 * 发送按钮的事件
	 * @param v
	 * @throws JSONException
	 */
	public void send(View v)throws JSONException{
		
		// Send button handler. Recipients are required unless the form is picture-and-text,
		// QyesApp.isDlkHeart() is true, the scene is "postToSquare" or formName is null. Storing
		// uses fromSaveBtn false, which marks the note as sent.
		typeString = ((EditText)findViewById(R.id.value_type)).getText().toString();
		if("dlk_xb".equals("dlk_weisha")&&typeString.length()==0&&((LinearLayout)findViewById(R.id.my_news_type)).getVisibility()==View.VISIBLE){
			Toast.makeText(CreateNoteActivity.this, getResources().getString(R.string.inputtype), Toast.LENGTH_SHORT).show();
		}else if(formName != null && !QyesApp.TUWEN.equals(formName) && !QyesApp.isDlkHeart() && receiverInfo.length()==0&&!"postToSquare".equals(scene)){
			Toast.makeText(CreateNoteActivity.this, getResources().getString(R.string.people_not_empty), Toast.LENGTH_SHORT).show();
		}
		else
		{	
			if(formName != null && QyesApp.TUWEN.equals(formName)) {
				String ret = checkTuwen();
				if(ret != null) {
					Toast.makeText(this, ret, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			CreateNodeActivityHelper.maintainDefaultNoteValue(this, inputLayout, attachImgLayout,
					attachVideoLayout, attachmentLayout, audioBtn, locationTextView);
		setRecentUsedForm();
		save(null, null, true, false);
		}
	}

	/**
	 * 最近使用表单
	 */
	private void setRecentUsedForm() {
		// Writes the current time into the "recent" column of the form's row; a row for (fid,
		// qyescode) must exist, since the returned map is used directly.
		FormService formService = new FormService(this);
		Map<String, String> formmap=formService.getFormByIdAndQyescode(fid,qyescode);
		formmap.put("recent", String.valueOf(System.currentTimeMillis()));
		formService.updateForm(fid, formmap,qyescode);
	}

	/**
	 * Collects the field values and hands them to saveDataToDatabase. key is a button code,
	 * possibly "key###optype###display"; current_node is the workflow step; fromSaveBtn true
	 * stores a new note as unsent.
	 */
	private void save(String key,String current_node,boolean recentContact,boolean fromSaveBtn){
		String location;
		// The location tag holds "desc:longitude,latitude"; no tag means no location.
		if(locationTextView.getTag()==null){
			location = "";
		}else{
			location = locationTextView.getTag().toString();
		}
		
		Map<String, Object> resultMap = new  LinkedHashMap<String, Object>();
		try{
			// A JSON error while reading fields stops the save; the message is shown only in debug
			// builds.
			resultMap = WidgetUtil.getValueFromInputLayout4CreateNote(this,inputLayout);
		}catch(JSONException e1){
			if(QyesApp.debug){
				Log.e(TAG, e1.getMessage());
				Toast.makeText(this,e1.getMessage(), Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// Each focusable tag button is chosen; its tag object joins ttJsonAry.
		LinearLayout thingtag_container = (LinearLayout)findViewById(R.id.thingtag_container);
		for(int i =0;i<thingtag_container.getChildCount();i++){
			Button btn = (Button) thingtag_container.getChildAt(i);
			if(btn.isFocusable()){
				JSONObject obj = (JSONObject) btn.getTag();
				ttJsonAry.put(obj);
			}
		}
		// When QyesApp.TJBRsourceCode is not empty and equals sourcecode, and
		// WidgetUtil.isShenfenZ is true while WidgetUtil.zjhRightOrNot is false, a message is
		// shown and nothing is saved.
		if(!QyesApp.TJBRsourceCode.equals("")&&QyesApp.TJBRsourceCode.equals(sourcecode)&&WidgetUtil.isShenfenZ&&!WidgetUtil.zjhRightOrNot){
			Toast.makeText(this, "身份证号不合法，请重新输入！",	Toast.LENGTH_SHORT).show();
		}else if(resultMap.get("errors")!=null){
			Toast.makeText(this,resultMap.get("errors").toString(),	Toast.LENGTH_SHORT).show();
		}else{
			// A null formType saves nothing. A normal form ("0") with every field empty is
			// refused.
			if(formType != null){
				Boolean empty = (Boolean)resultMap.get("empty");
				if(empty && formType.equals("0") ){
					Toast.makeText(this, getResources().getString(R.string.field_not_empty),Toast.LENGTH_SHORT).show();
				}else{
					title = resultMap.get("title").toString();
					JSONArray ary = (JSONArray) resultMap.get("contentValue");
					if(ary != null && !ary.equals("")){
						// The button code travels as one more object at the end of the content:
						// buttonCode alone, or buttonCode, optype and display when the key has
						// three "###" parts.
						if(key != null){
							try{
								JSONObject jsonObj = new JSONObject();
								String[] ary2 = key.split("###");
								if (ary2.length==3) {
									String keyyy = ary2[0];
									String optype = ary2[1];
									String display = ary2[2];
									jsonObj.put("buttonCode", keyyy);
									jsonObj.put("optype", optype);
									jsonObj.put("display", display);
								}else{
									jsonObj.put("buttonCode", key);
								}
								
								ary.put(jsonObj);
							}catch(JSONException e){
								e.printStackTrace();
							}
						}
						saveDataToDatabase(ary, location, fromSaveBtn, recentContact, key, current_node);
					}else{
						Toast.makeText(this, R.string.failed,Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Reopens the chooser: hides the keyboard, drops any pending source code, shows the
	 * R.id.bullshit layout behind the chooser (its dismiss listener hides it again), and expands
	 * the section of the current company.
	 */
	public void typeClick(View v) {
		if (getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
		cur_form_code = null;
		recordLayout.setVisibility(View.VISIBLE);
		createSelectPopwindow();
		selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
		titleTextView.setText(R.string.choose_note_template);
		findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
		rebuildContentViewOfFormTypePopWindow(null);
		expandListView(qyescode);
	}

	/**
	 * Writes the note. msgMap is the message row; newsMap and myNewsMap are the two news rows that
	 * list it. Normal forms are stored and synced locally; workflow forms go to DoTaskAsyncTask,
	 * which needs a network.
	 */
	private void saveDataToDatabase(JSONArray contentValue, String location,
			boolean fromSaveBtn, boolean recentContact, String key,
			String current_node) {
		Map<String, String> msgMap = new HashMap<String, String>();
		Map<String, String> newsMap = new HashMap<String, String>();
		Map<String, String> myNewsMap = new HashMap<String, String>();

		msgMap.put("receiverInfo", receiverInfo.toString());
		msgMap.put("cpcode", qyescode);
		msgMap.put("fromType", "1");
		msgMap.put("fid", fid);
		msgMap.put("title", title);
		msgMap.put("location", location);
		msgMap.put("modifyTimestamp", modifyTimestamp);
		msgMap.put("formModifyTime", formModifyTime);
		msgMap.put("scene", scene);

		FormService formService = new FormService(this);
		Map<String, String> formMap = formService
				.getFormByIdAndQyescode(fid, qyescode);
		// systemcode "10.22" marks the form as a video meeting, which gets one hidden alarm
		// (noticeType "1") kept in step with its start-time field.
		boolean isVideoMeeting = "10.22".equals(formMap.get("systemcode"));
		org.json.JSONObject vmAlarm = null;
		int count = alarmLayout.getChildCount();
		JSONArray alarmJsonArray = new JSONArray();
		for (int i = 0; i < count; i++) {
			try {
				// Alarm rows whose tag is not valid JSON are skipped.
				JSONObject jobj = new JSONObject(alarmLayout.getChildAt(i)
						.getTag().toString());
				if (isVideoMeeting && jobj.has("noticeType")
						&& "1".equals(jobj.getString("noticeType"))) {
					vmAlarm = jobj;
				}
				alarmJsonArray.put(jobj);
			} catch (JSONException e1) {
			}
		}
		if (isVideoMeeting) { // 获取 视频会议的两个必填字段
			try {
				String content = "", time = "", uuid = UUID.randomUUID()
						.toString();
				for (int i = 0; i < contentValue.length(); i++) {
					JSONObject field = contentValue.getJSONObject(i);
					String label = field.getString("display");
					// The two fields are found by their fixed display labels, so renaming them in
					// the form definition stops this lookup from finding them.
					if ("会议名称".equals(label)) {
						content = field.getString("value");
					} else if ("会议开始时间".equals(label)) {
						time = field.getString("value");
					}
				}
				// A time ending in ":00" loses those three characters. Example: "09:30:00" becomes
				// "09:30".
				if (time != null && time.endsWith(":00")) {
					time = time.substring(0, time.length() - 3);
				}
				// The first save creates the hidden alarm with a new uuid and adds its row; later
				// saves only change its time when it differs.
				if (vmAlarm == null) {
					vmAlarm = new JSONObject();
					vmAlarm.put("content", content);
					vmAlarm.put("time", time);
					vmAlarm.put("uuid", uuid);
					vmAlarm.put("noticeType", "1");
					alarmJsonArray.put(vmAlarm);
					createAlarmItem(vmAlarm);
				} else {
					String oldTime = vmAlarm.getString("time");
					if (!oldTime.equals(time)) {
						vmAlarm.put("time", time);
					}
				}
			} catch (JSONException e1) {
				Log.e("", "", e1);
			}

		}
		msgMap.put("alarm",
				alarmJsonArray.toString());

		msgMap.put("status", "working");
		newsMap.put("status", "working");
		myNewsMap.put("status", "working");

		// Sending marks all three rows sent. A save button marks only a new note unsent and keeps
		// an edited note's status; it also stores "[]" as receivers when there is no thread or the
		// note had none.
		if (!fromSaveBtn) {
			msgMap.put("sendStatus", "true");
			newsMap.put("sendStatus", "true");
			myNewsMap.put("sendStatus", "true");
		} else {
			if (msgId == null || "-1".equals(msgId)) {
				msgMap.put("sendStatus", "false");
				newsMap.put("sendStatus", "false");
				myNewsMap.put("sendStatus", "false");
			}
			if (StringUtil.isNull(rootid) || isOriginalReceiverEmpty) {
				msgMap.put("receiverInfo", "[]");
			}
		}
		msgMap.put("createTime", String.valueOf(System.currentTimeMillis()));
		msgMap.put("username", QyesApp.employeeName);
		msgMap.put("summary", titleTextView.getText().toString());
		msgMap.put("content", contentValue.toString());
		msgMap.put("createUser", QyesApp.curAccount);
		msgMap.put("favorite", "false");
		msgMap.put("lock", "true");
		// 创建说说附件的JSONArray
		JSONArray attarr = new JSONArray();
		// Each attachment becomes a JSON object: a path string is a local file still to upload
		// (un_upload true), a map is an uploaded file serialized with fastjson.
		try {
			// 获取所有的文件附件
			int attach_count = attachmentLayout.getChildCount();
			for (int i = 0; i < attach_count; i++) {
				Object obj = attachmentLayout.getChildAt(i).getTag();
				if (obj != null) {
					if (obj instanceof String) {
						JSONObject jobj = new JSONObject();
						jobj.put("un_upload", true);
						jobj.put("path", obj.toString());
						attarr.put(jobj);
					} else if (obj instanceof Map) {
						JSONObject jobj = new JSONObject(JSON.toJSONString(obj));
						attarr.put(jobj);
					}
				}
			}
			// 获取所有的图像附件
			int img_count = attachImgLayout.getChildCount();
			for (int i = 0; i < img_count; i++) {
				Object obj = attachImgLayout.getChildAt(i).getTag();
				if (obj != null) {
					if (obj instanceof String) {
						JSONObject jobj = new JSONObject();
						jobj.put("un_upload", true);
						jobj.put("path", obj.toString());
						attarr.put(jobj);
					} else if (obj instanceof Map) {
						JSONObject jobj = new JSONObject(JSON.toJSONString(obj));
						attarr.put(jobj);
					}
				}
			}
			// 获取所有的视频附件
			int video_count = attachVideoLayout.getChildCount();
			for (int i = 0; i < video_count; i++) {
				Object obj = attachVideoLayout.getChildAt(i).getTag();
				if (obj != null) {
					if (obj instanceof String) {
						JSONObject jobj = new JSONObject();
						jobj.put("un_upload", true);
						jobj.put("path", obj.toString());
						attarr.put(jobj);
					} else if (obj instanceof Map) {
						JSONObject jobj = new JSONObject(JSON.toJSONString(obj));
						attarr.put(jobj);
					}
				}
			}
			// 获取音频附件
			Object obj = audioBtn.getTag();
			if (obj != null) {
				if (obj instanceof String) {
					JSONObject jobj = new JSONObject();
					jobj.put("un_upload", true);
					String str = obj.toString();
					// The clip tag splits at its first comma. Example: "/a/b.amr,7" gives path
					// "/a/b.amr" and timeLong "7".
					jobj.put("path", str.substring(0, str.indexOf(",")));
					jobj.put("timeLong", str.substring(str.indexOf(",") + 1));
					attarr.put(jobj);
				} else if (obj instanceof Map) {
					JSONObject jobj = new JSONObject(JSON.toJSONString(obj));
					attarr.put(jobj);
				}
			}
		} catch (JSONException e1) {
			Log.e("CreateNoteActivity", e1.getMessage());
			Toast.makeText(this, "创建附件JSONArray失败", Toast.LENGTH_SHORT).show();
			return;
		}
		String theNewsSummary = title;
		msgMap.put("attachment", attarr.toString());
		newsMap.put("unread", "0");
		// Only a note that starts a thread gets the reply text "name:summary".
		if (rootid == null || "".equals(rootid)) {
			newsMap.put("reply", QyesApp.employeeName + ":" + theNewsSummary);
			myNewsMap
					.put("reply", QyesApp.employeeName + ":" + theNewsSummary);
		}
		newsMap.put("summary", theNewsSummary);
		newsMap.put("createUserName", QyesApp.employeeName);
		newsMap.put("smry", titleTextView.getText().toString());
		// cpcode is the login company; serverCode is the company that owns the form.
		newsMap.put("cpcode", QyesApp.qyescode);
		newsMap.put("updateTime",
				String.valueOf(System.currentTimeMillis()));
		newsMap.put("createTime",
				String.valueOf(System.currentTimeMillis()));
		newsMap.put("createUser", QyesApp.curAccount);
		newsMap.put("serverCode", qyescode);

		myNewsMap.put("unread", "0");
		myNewsMap.put("summary", theNewsSummary);
		myNewsMap.put("createUser", QyesApp.curAccount);
		myNewsMap.put("createUserName", QyesApp.employeeName);
		myNewsMap.put("smry", titleTextView.getText().toString());
		myNewsMap.put("cpcode", QyesApp.qyescode);
		myNewsMap.put("updateTime",
				String.valueOf(System.currentTimeMillis()));
		myNewsMap.put("createTime",
				String.valueOf(System.currentTimeMillis()));
		myNewsMap.put("createUser", QyesApp.curAccount);
		myNewsMap.put("serverCode", qyescode);

		MsgService msgService = new MsgService(this);
		NewsService newsService = new NewsService(this);
		// Normal form: external "2", or "4" for picture-and-text notes, and the rows are locked.
		if (formType.equals("0")) {
			newsMap.put("external", "2");
			myNewsMap.put("external", "2");
			if (formName.equals(QyesApp.TUWEN)) {
				newsMap.put("external", "4");
				myNewsMap.put("external", "4");
			}

			newsMap.put("lock", "true");
			myNewsMap.put("lock", "true");
			syncMap = new HashMap<String, String>();
			syncMap.put("type", "message");
			// An existing message is updated along with both news rows; otherwise a new message is
			// inserted and both news rows point to its id.
			if (msgId != null && !"-1".equals(msgId)) {
				msgService.getMsgById(msgId);
				msgService.updateMsg(msgId, msgMap);
				newsMap.put("msgId", String.valueOf(msgId));
				Log.i("time",
						"saveDataToDatabase+++++++++"
								+ System.currentTimeMillis());
				newsService.updateNewsByMsgId(msgId, newsMap);
				myNewsMap.put("msgId", String.valueOf(msgId));
				newsService.updateMyNewsByMsgId(msgId, myNewsMap);

			} else {
				long temp = msgService.saveMsg(msgMap);
				// -1 from saveMsg means the insert failed; nothing else is written.
				if (temp == -1) {
					Toast.makeText(this, "保存失败,插入时发生数据库错误",
							Toast.LENGTH_SHORT).show();
					return;
				}
				msgId = String.valueOf(temp);
				newsMap.put("msgId", String.valueOf(msgId));
				newsService.saveNews(newsMap);
				myNewsMap.put("msgId", String.valueOf(msgId));
				// 保存到"我的"
				newsService.saveMyNews(myNewsMap);
				// With a typecode the news row is also stored with that code through
				// FormNewsService.
				if (typecode != null) {
					FormNewsService formNewsService = new FormNewsService();
					Map<String, String> map = new HashMap<String, String>();
					map.putAll(newsMap);
					map.put("typecode", typecode);
					formNewsService.saveFormNews(map);
				}
			}
			syncMap.put("msgId", String.valueOf(msgId));
			syncMap.put("status", "unhandled");

			newsService.tryAddSync(syncMap);
			// More than one entry means at least one person beside the empty closing map; each
			// selected person gets usedTime now and the list updates the recent contacts.
			if (peopleList.size() > 1) {

				if (recentContact) {
					List<Map<String, String>> recentList = new ArrayList<>();
					for (Map<String, String> map : peopleList) {
						if (!map.isEmpty() && map.containsKey("selected")
								&& "true".equals(map.get("selected"))) {
							map.put("usedTime", String.valueOf(System
									.currentTimeMillis()));
							recentList.add(map);
						}
					}
					FriendService friendService = new FriendService(this);
					friendService.batchUpdatingFriend(recentList);
				}
			}
			// The caller gets RESULT_OK, and two broadcasts announce the msgId before the screen
			// leaves.
			setResult(RESULT_OK);
			// 向newslistActivity发送广播刷新界面
			NewsUtils.sendBroadCastToNewsListActivity(this, msgId);
			Intent intent2 = new Intent();
			intent2.setAction("com.daltavex.sns.receiver.FormNewsReceiver");
			intent2.putExtra("msgId", msgId);
			sendBroadcast(intent2);
			recycleBitmap();
			// Content from another app: a share started from this app reopens its start screen;
			// otherwise a dialog offers going back to the other app, which records "logined" and
			// closes, or staying, which reopens the start screen.
			if (fromOtherApps) {
				if (shareFromMySelf) {
					getSharedPreferences("shangtan_cn",
							Activity.MODE_PRIVATE).edit()
							.remove("shareFromMySelf").commit();
					Intent intent = getBaseContext().getPackageManager()
							.getLaunchIntentForPackage(
									getBaseContext().getPackageName());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					final Dialog dialog = new Dialog(this,
							R.style.confirm_dialog);
					LinearLayout layout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.dialog_from_del_or_update, null);
					TextView tv = (TextView) layout
							.findViewById(R.id.modify_form_type);
					tv.setText(R.string.go_back_to_other_app);
					tv = (TextView) layout
							.findViewById(R.id.delete_form_type);
					tv.setText(R.string.stay_in_thingtalk);
					dialog.setContentView(layout);
					dialog.show();
					layout.findViewById(R.id.modify_form_type)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									SharedPreferences sharedPref = getSharedPreferences(
											"shangtan_cn", Activity.MODE_PRIVATE);
									sharedPref.edit()
											.putBoolean("logined", true)
											.commit();
									finish();
								}
							});
					layout.findViewById(R.id.delete_form_type)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									Intent intent = getBaseContext().getPackageManager()
											.getLaunchIntentForPackage(
													getBaseContext().getPackageName());
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								}
							});
				}
			} else {
				finish();
			}
		} else {
			// Workflow form: external "3", unlocked, with bizType set; DoTaskAsyncTask submits it
			// with the key, step, assigned employees and scene.
			newsMap.put("external", "3");
			myNewsMap.put("external", "3");
			newsMap.put("lock", "false");
			myNewsMap.put("lock", "false");
			msgMap.put("bizType", "流程表单");
			msgMap.put("lock", "false");
			if (Utils.networkAvailable(this)) {
				DoTaskAsyncTask doTask = new DoTaskAsyncTask(this, fid, null,
						location, key, current_node, msgMap, newsMap,
						myNewsMap, title, "new", null, qyescode,
						assignedEmpsStr, "0", this.scene);
				doTask.execute(contentValue.toString());

			} else {
				// 提示无网络
				Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	/**
	 * 释放控件引用的bitmap防止内存溢出
	 */
	public void recycleBitmap() {
		// Every bitmap in the list is recycled once; the isRecycled check lets a later call, such
		// as onDestroy after a save, skip those already freed.
		for (Bitmap bm : recycleBitmapList) {
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		}
		System.gc();
	}

	/**
	 * Returns the first field's value cut to 30 characters. Example: a 45-character value gives
	 * its first 30. Any JSON error gives "".
	 */
	private String getSmaryFromContent(JSONArray arr) {
		String string = "";
		try {
			string = arr.getJSONObject(0).getString("value");
			if (string.length() >= 30) {
				string = string.substring(0, 30);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}

	/***
	 * 从用户最终填写的表单中获取数据映射表
	 * 
	 * @param contentValue
	 * @return
	 * @throws org.json.JSONException
	 */
	private HashMap<String, String> getContentMap(JSONArray contentValue) throws JSONException {
		// Maps each field id to its value; a repeated id keeps the last value.
		HashMap<String, String> contentMap = new HashMap<String, String>();
		for (int i = 0; i < contentValue.length(); i++) {
			JSONObject o = (JSONObject) contentValue.get(i);
			contentMap.put(o.getString("id"), o.getString("value"));
		}
		return contentMap;
	}

	/**
	 * Incremental refresh of a company's form types, skipped offline or while another download
	 * runs. The server answers relative to the stored timestamp; on new data each listed form is
	 * updated or inserted, rows missing from this batch are deleted, and the adapter gets the new
	 * list.
	 */
	@SuppressWarnings("unchecked")
	public void updateForm(final BaseOptionsAdapter optionAdapter, final String qyescode) {
		if(Utils.networkAvailable(this)&&!this.loadingForm) {
			FormService service = new FormService(this);
			List<Map<String,String>> list = service.getFormsByQyescode(qyescode);
			final JSONArray formJson = new JSONArray();
			for(Map<String,String> m:list) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("formTypeId", m.get("fid"));
					obj.put("lastTime", m.get("updateTime"));
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					return;
				}
				formJson.put(obj);
			}
			new AsyncTask<Object, Integer, String>(){
				private BaseOptionsAdapter optionsAdapter;
				private List<String> formTypes = new ArrayList<String>();
				private boolean hasChanged = false;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					loadingForm = true;
				}

				@Override
				protected String doInBackground(Object... params) {
					String result=null;
					try {
					optionsAdapter = (BaseOptionsAdapter) params[1];
					String lastTime = new TimeStampUtil().getTimeStamp(CreateNoteActivity.this,QyesApp.curAccount, "listFormType",qyescode, "");
					HttpResponse httpResponse = ApplicationServiceInvoker.listFormType(qyescode, null, "1", lastTime);
					if(HttpUtil.isAvaliable(httpResponse)){
						String resultStr = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(resultStr);
						if(!jsonObj.getString("result").equals("true")){
							return "请求异常";
						}
						String hasNewData = jsonObj.getJSONObject("extra").getString("hasNewData");
						if("true".equals(hasNewData)){
							hasChanged = true;
							lastTime = jsonObj.getJSONObject("extra").getString("lastTime");
							FormService service = new FormService(CreateNoteActivity.this);
							JSONArray formArray = jsonObj.getJSONArray("content");
							if(formArray.length()<=0) {
								return "没有更新表单";
							}
							String batch = String.valueOf(System.currentTimeMillis());
							for (int i = 0; i < formArray.length(); i++) {
								JSONObject formJson = formArray.getJSONObject(i);
								String fid = formJson.getString("id");
								String name = formJson.getString("name");
								String s2 = "0".equals(formJson.getString("isFlow")) ? "0":"1";
								String updateTime =formJson.getString("lastTime");
								Map<String,String> mmUpdate = new HashMap<String, String>();
								mmUpdate.put("flag", "1");
								mmUpdate.put("updateTime", updateTime);
								mmUpdate.put("type", s2);
								mmUpdate.put("batchno", batch);
								// Known forms are marked flag "1" so their definition is refreshed
								// when picked; unknown ones are inserted with flag "2" so it is
								// downloaded.
								int updateNum = service.updateForm(fid, mmUpdate, qyescode);
								if(updateNum<1){
									Map<String, String> mm = new HashMap<String, String>();
									mm.put("fid", fid);
									mm.put("name", name);
									mm.put("updateTime", updateTime);
									mm.put("flag", "2");
									mm.put("type", s2);
									mm.put("qyescode", qyescode);
									mm.put("batchno", batch);
									if(formJson.has("iscolumns")) {
										mm.put("iscolumns", formJson.getString("iscolumns"));
									}
									if(formJson.has("typecode")) {
										mm.put("typecode", formJson.getString("typecode"));
									}
									if(formJson.has("systemcode")) {
										mm.put("systemcode", formJson.getString("systemcode"));
									}
									if(jsonObj.has("sourcecode")) {
										mm.put("sourcecode", jsonObj.getString("sourcecode"));
									}
									if(formJson.has("formPermission")) {
										mm.put("formPermission", formJson.getString("formPermission"));
									}
									service.saveForm(mm);
								}
							}
							// Every row still carrying an older batch number was not in this
							// response and is removed.
							DBHolder.execSQL("delete from bisform where qyescode=? and batchno<>?", new String[]{qyescode,batch});
							formlist = service.getFormsByQyescode(qyescode);
							for (int i = 0; i < formlist.size(); i++) {
								Map<String, String> map = formlist.get(i);
								formTypes.add(map.get("fid")+"@"+map.get("qyescode")+","+map.get("name"));
							}
							// The new timestamp is saved only after the rows are written, so a
							// failure before this point repeats the same request next time.
							new TimeStampUtil().saveTimeStamp(CreateNoteActivity.this,QyesApp.curAccount, "listFormType", qyescode, "",lastTime);
						}
						}
					} catch (ClientProtocolException e) {
						if(e!=null&&e.getMessage()!=null) {
							Log.e(TAG, e.getMessage());
							result = e.getMessage();
						}else {
							result = getResources().getString(R.string.network_failed);
						}
						
					} catch (ParseException e) {
						if(e!=null&&e.getMessage()!=null) {
							Log.e(TAG, e.getMessage());
							result = e.getMessage();
						}else {
							result = getResources().getString(R.string.network_failed);
						}
					} catch (IOException e) {
						if(e!=null&&e.getMessage()!=null) {
							Log.e(TAG, e.getMessage());
							result = e.getMessage();
						}else {
							result = getResources().getString(R.string.network_failed);
						}
					} catch (JSONException e) {
						if(e!=null&&e.getMessage()!=null) {
							Log.e(TAG, e.getMessage());
							result = e.getMessage();
						}else {
							result = getResources().getString(R.string.network_failed);
						}
					}catch(Exception e) {
						// Every failure returns its message, or the network-failed text when the
						// message is null; onPostExecute shows it.
						if(e!=null&&e.getMessage()!=null) {
							Log.e(TAG, e.getMessage());
							result = e.getMessage();
						}else {
							result = getResources().getString(R.string.network_failed);
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					loadingForm = false;
					if(result!=null) {
						Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT).show();
					}else {
						if(hasChanged) {
							optionsAdapter.setList(formTypes);
							optionsAdapter.notifyDataSetChanged();
						}
					}
				}
				
			}.execute(formJson.toString(),optionAdapter);
			formJson.toString();
		}
	}

	public void pteamInitForm(){
	}

	/**
	 * 重新构建formtype弹出框
	 */
	@SuppressWarnings("unchecked")
	public void rebuildContentViewOfFormTypePopWindow(List<OrgInfoBean> orgList){
		// Adds a section per organization to the chooser: non-subscribers first, then subscribers;
		// with none stored, loadSubScription fetches them. Outside the square scene the login
		// company is put first. Sections are found by their qyescode tag and reused, or created;
		// with only the login company, its header is hidden.
		List<OrgInfoBean> orgInfos = OrgManager.getInstance().getEnterprisesByIsSubscriber("false");
		orgInfos.addAll(OrgManager.getInstance().getEnterprisesByIsSubscriber("true"));
		if(orgInfos.size() <= 0){
			loadSubScription();
			return;
		}else{
			if(!"postToSquare".equals(scene)){
				OrgInfoBean myself = new OrgInfoBean();
				myself.setQyescode(QyesApp.qyescode);
				orgInfos.add(0,myself);
			}
			
			if("postToSquare".equals(scene) || orgInfos.size() > 1){
				//分别显示各公司的待选表单集合
				for (int i = 0; i < orgInfos.size(); i++) {
					OrgInfoBean bean = orgInfos.get(i);
					if(contentView.findViewWithTag(String.valueOf(bean.getQyescode())) != null){
						showAddFormType(bean.getQyescode(),(LinearLayout) contentView.findViewWithTag(String.valueOf(bean.getQyescode())));
					}else{
						LinearLayout orgFormTypeLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popselect_options, null);
						((TextView)orgFormTypeLayout.findViewById(R.id.orgName)).setText(bean.getOrgShortName());
						orgFormTypeLayout.setTag(String.valueOf(bean.getQyescode()));
						showAddFormType(bean.getQyescode(),orgFormTypeLayout);
						contentView.addView(orgFormTypeLayout);
					}
				}
			}else{
				myFormTypeLayout.findViewById(R.id.orgName).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The add-form link shows for the login company and for organizations where the user is a
	 * manager or super manager. It opens BusinessFormActivity with request 900 and clears flag so
	 * the chooser is rebuilt afterwards.
	 */
	private void showAddFormType(final String qyescode,LinearLayout orgFormTypeLayout) {
		OrgInfoBean bean = null;
		if(qyescode.equals(QyesApp.qyescode)){
			bean = new OrgInfoBean();
			bean.setIsManager(1);
			bean.setIsSuperManager(1);
		}else{
			IOrgManager orgMgr = OrgManager.getInstance();
			bean = orgMgr.getOrgInfo(qyescode);
		}
		View addFormTypeLink = orgFormTypeLayout.findViewById(R.id.add_formtype);
		if(bean!=null && (bean.getIsSuperManager()==1||bean.getIsManager()==1)){
			addFormTypeLink.setVisibility(View.VISIBLE);
			addFormTypeLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Utils.networkAvailable(CreateNoteActivity.this)){
						
						flag = false;
						CreateNoteActivity.this.qyescode = qyescode;
						Intent intent = new Intent(CreateNoteActivity.this, BusinessFormActivity.class);
						intent.putExtra("tQyescode", qyescode);
						CreateNoteActivity.this.startActivityForResult(intent, 900);
					}else {
						Toast.makeText(CreateNoteActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}else {
			addFormTypeLink.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据sourcecode显示对应的表单
	 * @param sourcecode
	 */
	public void heardFormShow(String sourcecode){
		// Opens the form with this source code for the main company, or, with no main company set,
		// for the first subscriber organization or else the first other one. A stored form goes
		// through onSelected(null, null); a missing one is fetched by GetListFormTypeAsyncTask.
		if(!Utils.networkAvailable(this)){
			finish();
		}
		String subscription=QyesApp.mainCompany;
		this.sourcecode = sourcecode;
		// The fallback runs when mainCompany is null or empty. Subscriber companies are
		// listed first, so one of them is preferred.
		if(subscription == null || subscription.equals("")){
			final List<OrgInfoBean> orgList = OrgManager.getInstance().getEnterprisesByIsSubscriber("true");
			orgList.addAll(OrgManager.getInstance().getEnterprisesByIsSubscriber("false"));
			if(orgList.size()>0){
				OrgInfoBean bean = orgList.get(0);
				subscription =bean.getQyescode();
			}
		}
		if(subscription == null || subscription.equals("")){
			Toast.makeText(this, getResources().getString(R.string.no_subscription), Toast.LENGTH_SHORT).show();
			finish();
		}else{
			FormService formService = new FormService(this);
			Map<String, String> map = formService.getFormsBySourcecode(sourcecode, subscription);
			if(map == null){
				new GetListFormTypeAsyncTask(CreateNoteActivity.this, subscription,sourcecode).execute();
			}else{
				fid = map.get("fid");
				qyescode = map.get("qyescode");
				onSelected(null,null);
			}
		}
		
	}

	//从选中的formType中构建表单布局
	@Override
	public void onSelected(String option,BaseOptionsAdapter optionsAdapter) {
		// hasSelectForm must be set before the chooser is dismissed, or its dismiss listener would
		// close the screen.
		this.hasSelectForm = true;
		// option has the form "fid@qyescode,name". Example: "12@A01,Daily" sets title "Daily", fid
		// "12" and qyescode "A01".
		if(option!=null&&option.split(",").length>1) {
			this.title = option.split(",")[1];
		}
		selectPopupWindow.dismiss();
		if(option != null){
			fid = option.split(",")[0].split("@")[0];
			qyescode = option.split(",")[0].split("@")[1];
		}else{
			// A null option comes from heardFormShow: the form is looked up by sourcecode in the
			// main company.
			FormService formService = new FormService(this);
			Map<String, String> map = formService.getFormsBySourcecode(sourcecode,QyesApp.mainCompany);
			if(map != null&&sourcecode!=null){
				fid = map.get("fid");
				qyescode = map.get("qyescode");
			}
		}
		//清空人员集合
		this.peopleList.clear();
		// Recipients are reset for the new form, leaving only recent contacts.
		this.initPeopleGrid(new JSONArray());
		FormService formService = new FormService(this);
		if(!formService.formDefineExists(fid,qyescode)){
			//如果(fid,qyescode)的表单定义不存在，则从后台拉取
			buildFormFromNet(fid,qyescode,true);
		}else{
			Map<String, String> map = formService.getFormByIdAndQyescode(fid,qyescode);
			//如果(fid,qyescode)存在，则判断表单定义是否需要更新，需要则更新，不需要创建表单
			String flag = map.get("flag");
			// flag "2" (new) or "1" (changed) means the definition must be fetched before the form
			// is built.
			if(flag != null && (flag.equals("2") || flag.equals("1"))){
				updateOrAddFormType(optionsAdapter,map);
			}else{
				buildForm(map.get("fid"), map.get("name"), map.get("type"),map.get("qyescode"));
				if(optionsAdapter != null){
					optionsAdapter.setFlag(fid);
				}
			}
		}
		formShowAfter();
	}

	/**
	 * Keeps save hidden; for QyesApp.isDlkHeart() or the square scene the send-to row is hidden
	 * and send gets the active style without recipients.
	 */
	private void formShowAfter() {
		//保存按钮不可见
		findViewById(R.id.save_btn).setVisibility(View.GONE);
		if(QyesApp.isDlkHeart()||"postToSquare".equals(scene)){
			//发送至不可见
			findViewById(R.id.sendTo).setVisibility(View.GONE);
			((TextView)findViewById(R.id.send_btn)).setTextColor(0xffffffff);
			findViewById(R.id.send_btn).setBackgroundResource(R.drawable.btn_new_friends_bg);
		}
	}

	/**
	 * 更新表单定义
	 * @param map 当前的表单
	 */
	public void updateOrAddFormType(BaseOptionsAdapter optionsAdapter,Map<String, String> map) {
		 // Fetches the definition of a form whose flag is "1" or "2", marks its row flag "0", then
		 // builds the form and points the adapter at fid@qyescode; a failure shows its text
		 // instead.
		 new AsyncTask<String, Integer, String>(){
			 private String fid;
			 private String flag;
			 private String formType;
			 private String name;
			 private String qyescode;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected String doInBackground(String ... params) {
					fid = params[0];
					name = params[1];
					flag = params[2];
					formType=params[3];
					qyescode=params[4];
					return getFormType(fid, qyescode, flag, false);
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if(result!=null) {
						Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT).show();
					}else {
						buildForm(fid, name, formType,qyescode);
						if(optionsAdapter != null){
								optionsAdapter.setFlag(fid+"@"+qyescode);
						}
					}
				}
			}.execute(map.get("fid"), map.get("name"),map.get("flag"),map.get("type"),map.get("qyescode"));

	}

	/**
	 * 从服务器获取某个表单信息
	 */
	private String getFormType(String fid,String qyescode,String flag,boolean saveFormType) {
		// Downloads one form definition and returns null on success, failure text otherwise. flag
		// "1" updates the stored definition, "2" inserts it. With saveFormType false the form row
		// gets flag "0"; with true a form row built from topictype is saved.
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.getFormType(fid,qyescode);
			boolean isAvaliable = HttpUtil.isAvaliable(httpResponse);
			if (isAvaliable) {
				String resultStr = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(resultStr);
				String result = jsonObj.getString("result");
				if ("true".equals(result)) {
					JSONObject content = null;
					content = jsonObj.getJSONObject("content");
					Map<String, String> m = new HashMap<String, String>();
					m.put("fid", fid);
					if (content.has("topictype"))
						m.put("topictype", content.getJSONObject("topictype").toString());
					if (content.has("components")){
						JSONArray components = content.getJSONArray("components");
						m.put("components", components.toString());
					}else{
						m.put("components", new JSONArray().toString());
					}
					m.put("type", formType);
					if (content.has("current_node")) {
						m.put("current_node", content.getString("current_node"));
					}
					if (content.has("buttons")) {
						m.put("buttons", content.getJSONArray("buttons").toString());
					}
					if (content.has("thingTag")) {
						m.put("thingTag", content.getJSONArray("thingTag").toString());
					}
					if (content.has("isrequired")) {
						m.put("isrequired", content.getString("isrequired").toString());
					}
					if(content.has("islocation")){
						m.put("islocation", content.getString("islocation").toString());
					}
					if (content.has("chooseEmpsStr")) {
						m.put("chooseEmpsStr", content.getString("chooseEmpsStr").toString());
					}
					if (content.has("formPermission")) {
						m.put("formPermission", content.getString("formPermission"));
					}
					m.put("qyescode", qyescode);
					// 只更新flag
					Map<String, String> flagMap = new HashMap<String, String>();
					flagMap.put("flag", "0");
					FormService service = new FormService(this);
					if (flag != null && "1".equals(flag)) {// 更新表单定义
						service.updateFormDefine(fid, m);
					}
					if (flag != null && "2".equals(flag)) {// 保存表单定义
						service.saveFormDefine(m);
					}
					if (!saveFormType) {
						service.updateForm(fid, flagMap, qyescode);
					} else {
						if (content.has("topictype")) {
							JSONObject topictype = content.getJSONObject("topictype");
							Map<String, String> map = new HashMap<String, String>();
							map.put("fid", fid);
							map.put("name", topictype.getString("typename"));
							map.put("flag", "0");
							map.put("isMsg", topictype.getString("isMsg"));
							String type = topictype.getString("isflow");
							// isflow "@multi,0" makes a workflow form (type "1"); any other value
							// a normal one.
							if ("@multi,0".equals(type)) {
								map.put("type", "1");
							} else {
								map.put("type", "0");
							}
							if (topictype.has("typecode")) {
								map.put("typecode", topictype.getString("typecode"));
							}
							if (topictype.has("systemcode")) {
								map.put("systemcode", topictype.getString("systemcode"));
							}
							if (content.has("sourcecode")) {
								map.put("sourcecode", content.getString("sourcecode"));
							}
							map.put("updateTime", topictype.getString("lastmodifytime"));
							map.put("qyescode", qyescode);
							if (content.has("formPermission")) {
								map.put("formPermission", content.getString("formPermission"));
							}
							service.saveForm(map);
						}
					}
					// Only a "true" result returns null; any other answer falls through to the
					// failure text.
					return null;
				}

			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
		} catch (ParseException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", "", "");
			return e.getMessage();
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (QyesApp.debug)
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", "", "");
			return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
		}
		return getResources().getString(R.string.failed);
	}

	// 异步获取下载该表单详细信息
	private void buildFormFromNet(final String formTypeId, final String tQyescode,final boolean showDialog) {
		// Downloads and stores a form definition, then builds the form. The form row must already
		// exist, since its type is copied into the definition; showDialog decides whether the
		// progress dialog appears.
		FormService formService = new FormService(this);
		final Map<String, String> map = formService.getFormByIdAndQyescode(formTypeId, tQyescode);
		final String type = map.get("type");
		if (Utils.networkAvailable(this)) {
			new AsyncTask<Void, Void, String>() {

				private ProgressDialog dialog;
				private Map<String, String> m;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(CreateNoteActivity.this);
					dialog.setMessage(getResources().getString(R.string.waiting));
					dialog.setCancelable(false);
					if(showDialog){
						dialog.show();
					}
				}

				@Override
				protected String doInBackground(Void... params) {
					try {
						HttpResponse httpResponse = ApplicationServiceInvoker.getFormType(formTypeId,tQyescode);
						boolean isAvaliable = HttpUtil.isAvaliable(httpResponse);
						if (isAvaliable) {
							String resultStr = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(resultStr);
							String result = jsonObj.getString("result");
							if ("true".equals(result)) {
								m = new HashMap<String, String>();
								JSONObject content = null;
								content = jsonObj.getJSONObject("content");
								if (content.has("topictype"))
									m.put("topictype", content.getJSONObject("topictype").toString());
								// The definition is stored only when the answer has components.
								if (content.has("components")) {									
									m.put("fid", formTypeId);
									m.put("components", content.getJSONArray("components").toString());
									m.put("type", type);
									if (content.has("current_node")) {
										m.put("current_node", content.getString("current_node"));
									}
									if (content.has("buttons")) {
										m.put("buttons", content.getJSONArray("buttons").toString());
									}
									if (content.has("thingTag")) {
										m.put("thingTag", content.getJSONArray("thingTag").toString());
									}
									if (content.has("isrequired")) {
										m.put("isrequired", content.getString("isrequired").toString());
									}
                                    if(content.has("islocation")){
                                    	   m.put("islocation", content.getString("islocation").toString());
                                    }
									if(content.has("chooseEmpsStr")){
										 m.put("chooseEmpsStr", content.getString("chooseEmpsStr").toString());
									}
									m.put("qyescode", tQyescode);
									if (content.has("formPermission")) {
										m.put("formPermission", content.getString("formPermission"));
									}
									FormService service = new FormService(CreateNoteActivity.this);
									service.saveFormDefine(m);
									service.getFormDefine(CreateNoteActivity.this.fid, CreateNoteActivity.this.qyescode);
								}
							}
						} else {
							return getResources().getString(R.string.failed);
						}
					} catch (ParseException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (Resources.NotFoundException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (IOException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (JSONException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (Exception e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if(dialog!=null) dialog.dismiss();
					// On success the form is built from the stored row; otherwise the failure text
					// shows.
					if (result == null) {
						buildForm(map.get("fid"), map.get("name"),
								map.get("type"),map.get("qyescode"));
					} else {
						Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		} else {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 异步获取该表单信息
	 */
	private void buildFormFromNet4Edit(final String formTypeId, final String tQyescode, final Map<String, String> form_map) {
		FormService formService = new FormService(this);
		final Map<String, String> map = formService.getFormByIdAndQyescode(formTypeId, tQyescode);
		final String type = map.get("type");
		if (Utils.networkAvailable(this)) {
			// Same download and save as buildFormFromNet, but the dialog is always shown and
			// success leads to initForm4Edit with the caller's message map (form_map).
			new AsyncTask<Void, Void, String>() {

				private ProgressDialog dialog;
				private Map<String, String> m;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(CreateNoteActivity.this);
					dialog.setMessage(getResources().getString(R.string.waiting));
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected String doInBackground(Void... params) {
					try {
						HttpResponse httpResponse = ApplicationServiceInvoker.getFormType(formTypeId,tQyescode);
						boolean isAvaliable = HttpUtil.isAvaliable(httpResponse);
						if (isAvaliable) {
							String resultStr = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(resultStr);
							String result = jsonObj.getString("result");
							if ("true".equals(result)) {
								m = new HashMap<String, String>();
								JSONObject content = null;
								content = jsonObj.getJSONObject("content");
								if (content.has("topictype"))
									m.put("topictype", content.getJSONObject("topictype").toString());
								if (content.has("components")) {
									m.put("fid", formTypeId);
									m.put("components", content.getJSONArray("components").toString());
									m.put("type", type);
									if (content.has("current_node")) {
										m.put("current_node", content.getString("current_node"));
									}
									if (content.has("buttons")) {
										m.put("buttons", content.getJSONArray("buttons").toString());
									}
									if (content.has("thingTag")) {
										m.put("thingTag", content.getJSONArray("thingTag").toString());
									}
									if (content.has("isrequired")) {
										m.put("isrequired", content.getString("isrequired").toString());
									}
									if(content.has("islocation")){
                                   	   m.put("islocation", content.getString("islocation").toString());
                                    }
									if (content.has("chooseEmpsStr")) {
										m.put("chooseEmpsStr", content.getString("chooseEmpsStr").toString());
									}
									m.put("qyescode", tQyescode);
									if (content.has("formPermission")) {
										m.put("formPermission", content.getString("formPermission"));
									}
									FormService service = new FormService(CreateNoteActivity.this);
									service.saveFormDefine(m);
									service.getFormDefine(CreateNoteActivity.this.fid, CreateNoteActivity.this.qyescode);
								}
							} else {
								// A result other than "true" is reported as a missing form.
								return getResources().getString(R.string.form_not_exsit);
							}
						} else {
							return getResources().getString(R.string.failed);
						}
					} catch (ParseException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (Resources.NotFoundException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (IOException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (JSONException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (Exception e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					if (result == null) {
						try {
							initForm4Edit(form_map);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		} else {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on focus changes, only when no typecode is set. A new note builds the chooser on first
	 * focus, when the layouts have their sizes, opens it and refreshes its list; a pending source
	 * code opens that form once instead.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (typecode == null) {
			String paraNewsId = getIntent().getStringExtra("newsid");
			if (StringUtil.isNull(paraNewsId)) {
				if (!flag) {
					createSelectPopwindow();
					flag = true;
					if (showFormListOnWindowFocusChanged) {
						findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
						titleTextView.setText(R.string.choose_note_template);
						selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
						updateForm(adapter_temp, qyescode);
					}
				}
			}
			if (cur_form_code != null && !cur_form_code.equals("") && !heardFlag) {
				heardFlag = true;
				if (selectPopupWindow != null) {
					selectPopupWindow.dismiss();
				}
				heardFormShow(cur_form_code);
			}
		}
	}

	/**
	 * Builds the chooser only when flag is false, then sets it.
	 */
	private void createSelectPopwindow() {
		if (!flag) {
			initWedget();
			flag = true;
		}
	}

	private void initWedget() {
		int width = notetypeLinearLayout.getWidth();
		pwidth = width;
		initPopuWindow();
	}

	/**
	 * Pteam organizations followed by each enterprise organization (org type "1") whose code is
	 * not already listed.
	 */
	private List<OrgInfoBean> initHeartFormList() {
		Map<String, String> map = new HashMap<String, String>();
		List<OrgInfoBean> list = OrgManager.getInstance().getPTeamList();
		if (list == null) {
			list = new ArrayList<OrgInfoBean>();
		}

		if (list.size() > 0) {
			for (OrgInfoBean bean : list) {
				map.put(bean.getQyescode(), "");
			}
		}

		List<OrgInfoBean> tempList = OrgManager.getInstance()
				.getEnterprisesByOrgType("1");
		if (tempList != null && tempList.size() > 0) {
			for (OrgInfoBean temp : tempList) {
				if (!map.containsKey(temp.getQyescode())) {
					list.add(temp);
				}
			}
		}
		return list;
	}

    // 该popuwindow主要用于用户选择表单
    @SuppressWarnings("deprecation")
    public void initPopuWindow() {
        // Chooser content: a scroll view holding one section per organization, with 45 dp kept
        // free at the top; sections are matched to organizations by their qyescode tag.
        sv = new ScrollView(this);
        sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView = new LinearLayout(this);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sv.addView(contentView);

        // 异步请求组织
        new GetListPteamAsyncTask(this, QyesApp.qyescode, "").execute();

        // 我的表单
        contentView.setPadding(0, Utils.dp2px(CreateNoteActivity.this, 45), 0, 0);// ×××保留区域××

        // 下面是初始化
        myFormTypeLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popselect_options, null);
        // The login company's section is tagged with its code so lookups by tag find it.
        myFormTypeLayout.setTag(QyesApp.qyescode);
        // 为当前用户的所在组织的加号设置一个事件
        myFormTypeLayout.findViewById(R.id.add_formtype).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFormType(QyesApp.qyescode, myFormTypeLayout);
            }
        });

        //广场的表单不显示登陆账户的表单
        if (!"postToSquare".equals(scene)) {
            contentView.addView(myFormTypeLayout);// ×××当前账户的所在企业的组织×××
        }

        // 将当前组织的表单放到View里面去
        rebuildContentViewOfFormTypePopWindow(null);

        List<OrgInfoBean> orgList;
        String fromActivity = getIntent().getStringExtra("activity");
        // Which organizations get form lists depends on the account: initHeartFormList when
        // QyesApp.isPatient() is true, pteams on entry from ShangquanActivity, enterprises
        // otherwise; the login company is appended in every case.
        if (QyesApp.isPatient()) {
            // 如果是患者账号需要特殊处理
            // 先填充心脏事件表单进去
            orgList = initHeartFormList();
        } else if (fromActivity != null && fromActivity.equals(ShangquanActivity.class.getName())) {
            //如果是从商圈进入的话
            orgList = OrgManager.getInstance().getPTeamList();
        }else {
            // 获取类型为企业的组织
            orgList = OrgManager.getInstance().getEnterprisesByOrgType("1");
        }

        OrgInfoBean orgInfo = new OrgInfoBean();
        orgInfo.setQyescode(QyesApp.qyescode);
        orgList.add(orgInfo);

        Map<String, PopselectOptionsAdapter> adapters = new HashMap<String, PopselectOptionsAdapter>();
        for (int i = 0; i < orgList.size(); i++) {
            OrgInfoBean bean = orgList.get(i);
            // The first organization's code becomes qyescode, so the chooser opens on it.
            if (i == 0) {
                qyescode = bean.getQyescode();
            }
            // Only organizations that already have a section get their form list and adapter.
            LinearLayout codeView = (LinearLayout) contentView.findViewWithTag(bean.getQyescode());

            // 构建属于组织过来的表单(这其中包含了当前账户登录的组织表单)
            if (codeView != null) {
                PopselectOptionsAdapter adapter = buildFormTypesOfOrg(bean.getQyescode(), codeView);
                adapters.put(bean.getQyescode(), adapter);
            }
        }
        // The login company's section is moved to the end, or left out for the square scene.
        contentView.removeView(myFormTypeLayout);
        if (!"postToSquare".equals(scene)) {
            contentView.addView(myFormTypeLayout);
        }

        // 这个方法很重要,可以突出打开之前默认显示哪个组织表单
        if (qyescode == null) {
            qyescode = new FormService(this).getQyescodeUsedLatest();
        }
        setShowStatusFormTypesOfOrg(qyescode);

        // 给adapter_temp赋值
        for (Map.Entry<String, PopselectOptionsAdapter> entry : adapters.entrySet()) {
            String key = entry.getKey();
            PopselectOptionsAdapter value = entry.getValue();
            if (key.equals(qyescode)) {
                adapter_temp = value;
                break;
            }
        }

        // 下面是初始化popuwindow的一些属性和行为
        selectPopupWindow = new PopupWindow(sv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        selectPopupWindow.setOutsideTouchable(true);
        selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        selectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (hasSelectForm || cur_form_code != null || finishActivity == false) {
                    findViewById(R.id.bullshit).setVisibility(View.INVISIBLE);
                    findViewById(R.id.typeClick).setVisibility(View.VISIBLE);
                    titleTextView.setText(title);
                } else {
                    finish();
                }
            }
        });

    }

    /**
     * 展开组织表单
     */
    private BaseOptionsAdapter expandListView(final String qyescode) {
        // With several sections, an empty list for this company triggers a full download ("0" as
        // last time) that replaces its stored forms before the list is built; a filled list only
        // gets the incremental updateForm. With one section the incremental refresh runs. Returns
        // null.
        if (contentView.getChildCount() > 1) {
            LinearLayout child = (LinearLayout) contentView.findViewWithTag(qyescode);
            ListView listView = (ListView) child.findViewById(R.id.list);

            setShowStatusFormTypesOfOrg(qyescode);
            int childCountOfListView = listView.getAdapter().getCount();
            if (childCountOfListView == 0) {
                if (Utils.networkAvailable(this) && !loadingForm) {
                    // 用AsyncTask网其子表单
                    new AsyncTask<String, Void, String>() {

                        private ProgressDialog progressDio;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            loadingForm = true;
                            progressDio = new ProgressDialog(CreateNoteActivity.this);
                            progressDio.setMessage(getResources().getString(R.string.waiting) + "...");
                            progressDio.show();
                        }

                        @Override
                        protected String doInBackground(String... params) {
                            String message = null;
                            try {
                                // 调用该方法将组织编码传过去,方法返回一串Json字符串
                                HttpResponse httpResponse = ApplicationServiceInvoker.listFormType(qyescode, null,
                                        "1", "0");
                                if (HttpUtil.isAvaliable(httpResponse)) {
                                    String resultStr = EntityUtils.toString((httpResponse.getEntity()));
                                    JSONObject jsonObj = new JSONObject(resultStr);
                                    if ("true".equals(jsonObj.getString("result")) && jsonObj.has("content")
                                            && !jsonObj.isNull("content")) {
                                        final String hasNewData = jsonObj.getJSONObject("extra").getString("hasNewData");
                                        if ("true".equals(hasNewData)) {
                                            final String lastTime = jsonObj.getJSONObject("extra")
                                                    .getString("lastTime");
                                            JSONArray formArray = jsonObj.getJSONArray("content");
                                            // 得到json数组,解析它
                                            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                                            for (int i = 0; i < formArray.length(); i++) {
                                                Map<String, String> map = new HashMap<String, String>();
                                                jsonObj = formArray.getJSONObject(i);
                                                map.put("fid", jsonObj.getString("id"));
                                                map.put("name", jsonObj.getString("name"));
                                                map.put("flag", "0");

                                                map.put("type", "0".equals(jsonObj.getString("isFlow")) ? "0" : "1");
                                                map.put("qyescode", qyescode);
                                                map.put("updateTime", jsonObj.getString("lastTime"));
                                                if (jsonObj.has("iscolumns")) {
                                                    map.put("iscolumns", jsonObj.getString("iscolumns"));
                                                }
                                                if (jsonObj.has("typecode")) {
                                                    map.put("typecode", jsonObj.getString("typecode"));
                                                }
                                                if (jsonObj.has("systemcode")) {
                                                    map.put("systemcode", jsonObj.getString("systemcode"));
                                                }
                                                if (jsonObj.has("sourcecode")) {
                                                    map.put("sourcecode", jsonObj.getString("sourcecode"));
                                                }
                                                if (jsonObj.has("formPermission")) {
                                                    map.put("formPermission", jsonObj.getString("formPermission"));
                                                }
                                                list.add(map);
                                            }

                                            // 数据库操作,保存/更新表单
                                            FormService formService = new FormService(CreateNoteActivity.this);
                                            // All stored forms of the company are deleted first,
                                            // then the downloaded list is saved.
                                            formService.deleteAllFormTypeByQyescode(qyescode);// 首先清除
                                            formService.batchSavingFormType(list);// 然后重新填入
                                            new TimeStampUtil().saveTimeStamp(CreateNoteActivity.this,
                                                    QyesApp.curAccount, "listFormType", qyescode, "",
                                                    lastTime);
                                        }
                                    } else {
                                        message = getResources().getString(R.string.failed);
                                    }
                                } else {
                                    message = getResources().getString(R.string.failed);
                                }
                            } catch (ParseException e) {
                                Log.e(TAG, String.valueOf(e.getMessage()));
                                message = e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
                            } catch (Resources.NotFoundException e) {
                                Log.e(TAG, String.valueOf(e.getMessage()));
                                message = e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
                            } catch (IOException e) {
                                Log.e(TAG, String.valueOf(e.getMessage()));
                                message = e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                                message = e.getMessage();
                            } catch (Exception e) {
                                if (e != null && e.getMessage() != null) {
                                    Log.e(TAG, e.getMessage());
                                    message = e.getMessage();
                                } else {
                                    message = getResources().getString(R.string.failed);
                                }
                            }
                            return message;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            loadingForm = false;
                            if (result == null) {
                                LinearLayout orgFormTypeLayout = (LinearLayout) contentView.findViewWithTag(qyescode);
                                // 将事件表单写进去
                                if (orgFormTypeLayout != null) {
                                    buildFormTypesOfOrg(qyescode, orgFormTypeLayout);
                                    setShowStatusFormTypesOfOrg(qyescode);
                                }
                            } else {
                                Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT).show();
                            }
                            progressDio.dismiss();
                        }
                    }.execute();
                }
            } else {
                setShowStatusFormTypesOfOrg(qyescode);
                BaseOptionsAdapter optionAdapter = (BaseOptionsAdapter) ((ListView) contentView.findViewWithTag(
                        qyescode).findViewById(R.id.list)).getAdapter();
                updateForm(optionAdapter, qyescode);
            }
        } else {
            setShowStatusFormTypesOfOrg(qyescode);
            BaseOptionsAdapter optionAdapter = (BaseOptionsAdapter) ((ListView) contentView.findViewWithTag(qyescode)
                    .findViewById(R.id.list)).getAdapter();
            updateForm(optionAdapter, qyescode);
        }
        return null;
    }

    /**
     * 用于设置组织展开或收缩状态
     */
    public BaseOptionsAdapter setShowStatusFormTypesOfOrg(String qyescode) {
        // Collapses every section, and with showFormsOfCompany hides them too, then shows and
        // expands the section of qyescode. Returns its adapter, or null when the company has no
        // section.
        int count = contentView.getChildCount();
        for (int i = 0; i < count; i++) {
            LinearLayout child = (LinearLayout) contentView.getChildAt(i);
            collapseFormTypes(child);
            if (showFormsOfCompany) {
                child.setVisibility(View.GONE);
            }
        }

        LinearLayout child = (LinearLayout) contentView.findViewWithTag(qyescode);
        if (child == null) {
            return null;
        }
        child.setVisibility(View.VISIBLE);

        return expandFormTypes(child, qyescode);
    }

    /**
     * Tag "1" on the header marks a collapsed section and "2" an expanded one; the header's click
     * handler reads it. setCompoundDrawables uses the drawable's bounds, so they are set first.
     */
    public void collapseFormTypes(LinearLayout child) {
        child.findViewById(R.id.contentLayout).setVisibility(View.GONE);
        ((TextView) child.findViewById(R.id.orgName)).setTag("1");
        Drawable img_arrow_up = getResources().getDrawable(R.drawable.arrow_up_formtype);
        img_arrow_up.setBounds(0, 0, img_arrow_up.getMinimumWidth(), img_arrow_up.getMinimumHeight());
        ((TextView) child.findViewById(R.id.orgName)).setCompoundDrawables(null, null, img_arrow_up, null);
    }

    /**
     * Shows the section's list and passes the current form, fid@qyescode, to its adapter.
     */
    public BaseOptionsAdapter expandFormTypes(LinearLayout child, String qyescode) {
        child.findViewById(R.id.contentLayout).setVisibility(View.VISIBLE);
        Drawable img_arrow_down = getResources().getDrawable(R.drawable.arrow_down_formtype);
        img_arrow_down.setBounds(0, 0, img_arrow_down.getMinimumWidth(), img_arrow_down.getMinimumHeight());
        ((TextView) child.findViewById(R.id.orgName)).setCompoundDrawables(null, null, img_arrow_down, null);
        ((TextView) child.findViewById(R.id.orgName)).setTag("2");
        ListView listView = (ListView) contentView.findViewWithTag(qyescode).findViewById(R.id.list);
        ((BaseOptionsAdapter) listView.getAdapter()).setFlag(fid + "@" + this.qyescode);
        ((BaseOptionsAdapter) listView.getAdapter()).notifyDataSetChanged();
        return (BaseOptionsAdapter) listView.getAdapter();
    }

    /**
     * 放进组织的子表单
     */
    private PopselectOptionsAdapter buildFormTypesOfOrg(final String qyescode, final LinearLayout orgFormTypeLayout) {
        // 获得组织的按钮以及它的监听器(意味着按下事件才执行)
        TextView orgNameLayout = (TextView) orgFormTypeLayout.findViewById(R.id.orgName);
        // Tapping the header collapses an expanded section or expands it through expandListView.
        orgNameLayout.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 根据加减按钮来判断应该显示还是隐藏, tag就是加减标志
                if (v.getTag().toString().equals("2")) {
                    // 隐藏
                    collapseFormTypes(orgFormTypeLayout);

                } else {
                    // 显示
                    expandListView(qyescode);
                }
            }
        });

        // 获取该组织的表单数据
        FormService formService = new FormService(CreateNoteActivity.this);
        List<Map<String, String>> orgFormTypeList = formService.getFormsByQyescode(qyescode);
        NoScrollListView optionListView = (NoScrollListView) orgFormTypeLayout.findViewById(R.id.list);
        // 列表展示
        List<String> formTypeStrList = new ArrayList<String>();

        // The square scene lists only column forms (iscolumns "1").
        for (Map<String, String> map : orgFormTypeList) {
            //广场的表单只显示栏目
            if ("postToSquare".equals(scene) && !"1".equals(map.get("iscolumns"))) {
                continue;
            }
            formTypeStrList.add((String) map.get("fid") + "@"
                    + (String) map.get("qyescode") + ","
                    + (String) map.get("name"));
        }

        // 构造适配器
        PopselectOptionsAdapter optionsAdapter = new PopselectOptionsAdapter(CreateNoteActivity.this, formTypeStrList,
                CreateNoteActivity.this);
        // The adapter reports picks to this screen's onSelected.
        optionsAdapter.setFlag(fid + "@" + this.qyescode);
        optionListView.setAdapter(optionsAdapter);

        return optionsAdapter;
    }

    // 加载表情
    public void emotion(View v) {
        // Inserts an emoji into the focused text field: position picks imageIds[position % 25] for
        // the picture and Utils.getCharacter(position + 1) for the text, which an ImageSpan covers
        // completely.
        builder = new Dialog(this);
        GridView gridView = createGridView();
        builder.setContentView(gridView);
        builder.setTitle(getResources().getString(R.string.emotion));
        builder.show();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // 添加表情的行为
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        imageIds[position % imageIds.length]);
                // 图片
                ImageSpan imageSpan = new ImageSpan(CreateNoteActivity.this, bitmap);
                // 字符串
                String faceStr = Utils.getCharacter(position + 1);

                SpannableString spannableString = new SpannableString(faceStr);
                // 用ImageSpan替换faceStr
                spannableString.setSpan(imageSpan, 0, faceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                View curFocusView = getCurrentFocus();
                // Nothing is inserted when no text field has focus.
                if (curFocusView != null && curFocusView instanceof EditText) {
                    ((EditText) curFocusView).append(spannableString);
                }
                builder.dismiss();
            }
        });
    }

    private GridView createGridView() {
        GridView gridView = new GridView(this);

        // 加载表情
        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        // Looks up R.drawable fields f01 to f25 by name; numbers below 10 get a leading zero, so 7
        // gives "f07" and 12 gives "f12". A missing field leaves the id at its old value.
        for (int i = 1; i <= 25; i++) {
            // 通过反射从R.drawable中取表情资源id
            int resId = 0;
            String fieldKey;
            if (i < 10) {
                fieldKey = "f0" + i;
            } else {
                fieldKey = "f" + i;
            }
            try {
                resId = Integer.parseInt((R.drawable.class.getDeclaredField(fieldKey)).get(null).toString());
                imageIds[i - 1] = resId;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("image", imageIds[i - 1]);
            listItems.add(listItem);
        }
        // 生成适配器
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems, R.layout.team_layout_single_expression_cell,
                new String[]{"image"}, new int[]{R.id.image});
        // Six columns hold the 25 icons in five rows, the last with one icon.
        gridView.setAdapter(simpleAdapter);

        // 设置参数
        gridView.setNumColumns(6);
        gridView.setHorizontalSpacing(1);
        gridView.setVerticalSpacing(1);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView.setGravity(Gravity.CENTER);
        // 设置GridView的背景颜色（白色）
        gridView.setBackgroundColor(Color.WHITE);
        return gridView;
    }

    // 相机
    public void camera(View v) {
        Utils.stopPlayAudio();
        if (getCurrentFocus() != null) {// 照相机展示图片时，如果底部键盘没收起，添加图片时出现界面刷新不了，要把当前获得焦点id去掉
            getCurrentFocus().clearFocus();
        }
        int childCount = attachImgLayout.getChildCount();
        // The note allows 9 pictures; the picker gets 1000 for the camera, 400 for the gallery and
        // the count already added.
        if (childCount < 9) {
            WidgetUtil.choosePicDialog(1000, 400, childCount,
                    CreateNoteActivity.this, "intent", picPath, 9);
        } else {
            Toast.makeText(this, I18NUtil.getMessage(R.string.picture_limit_desc, new Object[]{9}), Toast.LENGTH_SHORT).show();
        }
    }

    // 录像
    public void recordVideo(View v) {
        Utils.recordVideo(this);
    }

    // 保存数据
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // fid and qyescode are read back in onCreate; picPath and videoPath in
        // onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        outState.putString("picPath", picPath);
        outState.putString("videoPath", (String) getPublicData("videoPath"));
        outState.putString("fid", fid);
        outState.putString("qyescode", qyescode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        picPath = (String) savedInstanceState.getString("picPath");
        setPublicData("videoPath", (String) savedInstanceState.getString("videoPath"));
        // A restored screen does not reopen the chooser on focus.
        showFormListOnWindowFocusChanged = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Thumbnails are freed when the screen is destroyed.
        recycleBitmap();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; each branch matches one request code.
		if (resultCode == RESULT_OK) {
			// 100: the picked file is copied to a timestamped temp folder; the row shows the
			// original name and stores the copy's path.
			if (requestCode == 100) {
				// 附加文件
				String filePath = data.getStringExtra("filePath");
				String desDir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator
						+ QyesApp.curAccount + File.separator + "temp" + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
				if (!new File(desDir).exists()) {
					// If the folder cannot be made, the file is dropped without a message.
					if (!new File(desDir).mkdirs()) {
						return;
					}
				}
				desDir = desDir + File.separator + filePath.substring(filePath.lastIndexOf(File.separator) + 1);
				boolean copyed = FileUtil.copyFile(filePath, desDir);
				// 如果复制成功,则创建一个条目
				if (copyed) {
					createFileItem(filePath, desDir);
				}
			} else if (requestCode == 200) {
				// 附加图片
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) data.getSerializableExtra("pathes");
				for (String path : pathes) {
					createImgItem(path);
				}
			} else if (requestCode == 300) {
				// 待办
				Intent myIntent = new Intent();
				// 300 has no named constant; it returns the msgId to the caller and closes.
				myIntent.putExtra("msgId", msgId);
				this.setResult(RESULT_OK, myIntent);
				this.finish();
			} else if (requestCode == 400) {
				// 返回相册数据
				if (data != null) {
					// 400: each gallery pick is compressed into the images folder as
					// <yyyyMMdd_hhmmss>-<index><extension>. Example: the third pick "a.png" ends
					// in "-2.png". Picks whose result file is missing are skipped.
					@SuppressWarnings("unchecked")
					ArrayList<String> path_list = (ArrayList<String>) data.getSerializableExtra("path_list");
					if (path_list != null) {
						for (int i = 0; i < path_list.size(); i++) {
							String place = path_list.get(i);
							String filename = place.substring(place.lastIndexOf("."));
							String desdir = QyesApp.getImagesDir() + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
									+ "-" + i + filename;
							place = Utils.compressPicAndRotate(place, desdir);
							File f = new File(place);
							if (f.exists()) {
								createImgItem(place);
							}
						}

					}
				}
			} else if (requestCode == 500) {
				// 附加文件
				String filePath = data.getStringExtra("filePath");
				String desDir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator
						+ QyesApp.curAccount + File.separator + "temp" + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
				if (!new File(desDir).exists()) {
					if (!new File(desDir).mkdirs()) {
						return;
					}
				}
				desDir = desDir + File.separator + filePath.substring(filePath.lastIndexOf(File.separator) + 1);
				boolean copyed = FileUtil.copyFile(filePath, desDir);
				// 如果复制成功,则创建一个条目
				if (copyed) {
					createFileItemOfField(filePath, desDir);
				}
			} else if (requestCode == 600) {
				// 附加图片
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) data.getSerializableExtra("pathes");
				for (String path : pathes) {
					createImgItemOfField(path);
				}
			} else if (requestCode == 700) {
				// 返回相册数据
				if (data != null) {
					@SuppressWarnings("unchecked")
					ArrayList<String> path_list = (ArrayList<String>) data.getSerializableExtra("path_list");
					if (path_list != null) {
						for (int i = 0; i < path_list.size(); i++) {
							String place = path_list.get(i);
							String filename = place.substring(place.lastIndexOf("."));
							String desdir = QyesApp.getImagesDir() + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
									+ "-" + i + filename;
							place = Utils.compressPicAndRotate(place, desdir);
							File f = new File(place);
							if (f.exists()) {
								createImgItemOfField(place);
							}
						}

					}
				}
			} else if (requestCode == 800) {
				// 附加图片
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) data.getSerializableExtra("pathes");
				for (String path : pathes) {
					createImgItemOfField4Edit(path);
				}
			} else if (requestCode == 900) {
				// 从消息列表中选择消息类型返回数据
				finishActivity = true;
				// 900: after a form type was added, the types and chooser are rebuilt for the
				// returned company and shown again.
				if (data != null) {
					String qyescode = data.getStringExtra("tQyescode");
					if (qyescode != null) {
						initTypes(qyescode);
						initPopuWindow();
						typeClick(new View(this));
					}
				}
			} else if (requestCode == 1200) {
				// 选择参与人返回数据
				@SuppressWarnings("unchecked")
				List<Map<String, String>> peopleSet = (List<Map<String, String>>) data.getSerializableExtra("set");
				// 1200: every returned person is selected, the closing empty map is added back,
				// and receiverInfo is rebuilt.
				for (Map<String, String> m : peopleSet) {
					m.put("selected", "true");
				}
				peopleList.clear();
				peopleList.addAll(peopleSet);
				peopleList.add(new HashMap<String, String>());
				peopleGridViewAdapter.setList(peopleList);
				peopleGridViewAdapter.notifyDataSetChanged();
				// 从新设置参与人
				setReceivers(peopleList);
			} else if (requestCode == 1300) {
				// 返回相册数据
				if (data != null) {
					@SuppressWarnings("unchecked")
					ArrayList<String> path_list = (ArrayList<String>) data.getSerializableExtra("path_list");
					if (path_list != null) {
						for (int i = 0; i < path_list.size(); i++) {
							String place = path_list.get(i);
							String filename = place.substring(place.lastIndexOf("."));
							String desdir = QyesApp.getImagesDir() + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
									+ "-" + i + filename;
							place = Utils.compressPicAndRotate(place, desdir);
							File f = new File(place);
							if (f.exists()) {
								createImgItemOfField4Edit(place);
							}
						}

					}
				}
			} else if (requestCode == 1400) {
				// 编辑协同的文件添加一个附件
				String filePath = data.getStringExtra("filePath");
				String desDir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator
						+ QyesApp.curAccount + File.separator + "temp" + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
				if (!new File(desDir).exists()) {
					if (!new File(desDir).mkdirs()) {
						return;
					}
				}
				desDir = desDir + File.separator + filePath.substring(filePath.lastIndexOf(File.separator) + 1);
				boolean copyed = FileUtil.copyFile(filePath, desDir);
				// 如果复制成功,则创建一个条目
				if (copyed) {
					createFileItemOfField4Edit(filePath, desDir);
				}
			} else if (requestCode == 1000) {
				// 拍照返回
				if (picPath != null && new File(picPath).exists()) {
					// 1000: the photo is compressed and rotated in place and added to the gallery
					// before its thumbnail is shown.
					Utils.compressPicAndRotate(picPath, picPath);
					Utils.refreshGallery(CreateNoteActivity.this, picPath);
					createImgItem(picPath);
				}
			} else if (requestCode == 1600) {
				// 协同的拍照
				if (picPath != null && new File(picPath).exists()) {
					Utils.compressPicAndRotate(picPath, picPath);
					Utils.refreshGallery(CreateNoteActivity.this, picPath);
					createImgItemOfField(picPath);
				}
			} else if (requestCode == 1700) {
				// 编辑协同的拍照
				if (picPath != null && new File(picPath).exists()) {
					Utils.compressPicAndRotate(picPath, picPath);
					Utils.refreshGallery(CreateNoteActivity.this, picPath);
					createImgItemOfField4Edit(picPath);
				}
			} else if (requestCode == 1800) {
				// 创建或编辑协同中返回回来的刷新
				flag = false;
				// 1800: same refresh as after deleting a form type, then the chooser opens again.
				if (selectPopupWindow.isShowing()) {
					selectPopupWindow.dismiss();
				}
				showFormListOnWindowFocusChanged = false;
				initTypes(null);
				initPopuWindow();
				// 选择默认窗口
				typeClick(new View(this));
			} else if (requestCode == 2100) {
				// 协同匹配返回时候填数据
				if (data != null) {
					// 2100: a spinner field gets an employee value; "@@@" or null means cleared.
					int componentId = data.getIntExtra("componentId", -1);
					if (componentId != -1) {
						View tempCimponent = inputLayout.findViewById(componentId);
						if (tempCimponent != null && tempCimponent instanceof FormSpinner) {
							FormSpinner fp = (FormSpinner) inputLayout.findViewById(componentId);
							String current = data.getStringExtra("current");
							// 为null的时候表示空
							if (current != null && !current.equals("@@@")) {
								String selectedName = data.getStringExtra("selectedName");
								String selectedKey = data.getStringExtra("selectedKey");
								fp.setEmployeeValue(current + "-" + selectedName);
								// Example: current "E7", name "N" and key "K" store options
								// ["E7-NK"] in the field's tag.
								Map<String, String> m = (Map<String, String>) fp.getTag();
								// 根据条目选择的值展示不同的信息,同时要指明展示字段的ID是什么
								m.put("options", "[\"" + current + "-" + selectedName + selectedKey + "\"]");
								m.put("showValue", selectedName);
								m.put("selectedKey", selectedKey);
								fp.setTag(m);
							} else {
								// 说明当前选择的是空
								fp.setEmployeeValue(null);
								Map<String, String> m = (Map<String, String>) fp.getTag();
								m.put("options", "[]");
								fp.setTag(m);
							}
							// 根据条目的值判断父类的显示和隐藏
							// 当前值
							String currentValue = ((TextView) fp.findViewById(R.id.value)).getText().toString();
							// 当前组件的mappingfield
							String componentMappingField = "";
							// The last mapping entry for this component gives its mappingfield.
							for (Map<String, String> _m : mappingfieldMap) {
								String compid = _m.get("componentId");
								String mappingfield = _m.get("mappingfield");
								if (String.valueOf(componentId).equals(compid)) {
									componentMappingField = mappingfield;
								}
							}

							for (Map<String, String> _m : mappingfieldMap) {
								String compid = _m.get("componentId");
								String parentKey = _m.get("parentKey");
								String parentValue = _m.get("parentValue");
								if (parentKey != null && parentValue != null && componentMappingField != null && currentValue != null) {
									// A dependent field shows when its parentKey equals the
									// current value and its parentValue equals this component's
									// mappingfield; a field whose parentKey equals the
									// mappingfield is otherwise hidden and its value cleared.
									if (parentKey.equals(currentValue) && parentValue.equals(componentMappingField) && !parentKey.equals("") && !componentMappingField.equals(""))
										inputLayout.findViewById(Integer.valueOf(compid)).setVisibility(View.VISIBLE);
									else if (parentKey.equals(componentMappingField) && !parentKey.equals("") && !componentMappingField.equals("")) {
										inputLayout.findViewById(Integer.valueOf(compid)).setVisibility(View.GONE);
										View view = inputLayout.findViewById(Integer.valueOf(compid)).findViewById(R.id.value);
										if (view instanceof LinearLayout) {
											((LinearLayout) view).removeAllViews();
										}
										if (view instanceof ImageView) {
											((ImageView) view).setImageBitmap(null);
											((ImageView) view).setImageDrawable(null);
										}
										if (view instanceof TextView) {
											((TextView) view).setText(null);
										}
									}
								}
							}
						}
					}
				}
			} else if (requestCode == 2101) {
				// 匹配之后的返回(单选框,无匹配)
				if (data != null) {
					// 2101: a single-choice spinner; only the selected key is kept in the tag.
					int componentId = data.getIntExtra("componentId", -1);
					if (componentId != -1) {
						if (inputLayout.findViewById(componentId) != null && inputLayout.findViewById(componentId) instanceof FormSpinner) {
							FormSpinner fp = (FormSpinner) inputLayout.findViewById(componentId);
							String current = data.getStringExtra("current");
							// 为null的时候表示空
							if (current != null && !current.equals("@@@")) {
								String selectedName = data.getStringExtra("selectedName");
								String selectedKey = data.getStringExtra("selectedKey");
								Map<String, String> m = (Map<String, String>) fp.getTag();
								m.put("selectedKey", selectedKey);
								fp.setTag(m);
								fp.setSpannerValue(selectedName);
							} else {
								// 说明当前选择的是空
								fp.setSpannerValue("");
							}
							// 根据条目的值判断父类的显示和隐藏
							// 当前值
							String currentValue = ((TextView) fp.findViewById(R.id.value)).getText().toString();
							// 当前组件的mappingfield
							String componentMappingField = "";
							for (Map<String, String> _m : mappingfieldMap) {
								String compid = _m.get("componentId");
								String mappingfield = _m.get("mappingfield");
								if (String.valueOf(componentId).equals(compid)) {
									componentMappingField = mappingfield;
								}
							}

							for (Map<String, String> _m : mappingfieldMap) {
								String compid = _m.get("componentId");
								String parentKey = _m.get("parentKey");
								String parentValue = _m.get("parentValue");
								if (parentKey != null && parentValue != null && componentMappingField != null && currentValue != null) {
									// Here the roles are the other way round: parentValue must
									// equal the current value and parentKey the mappingfield for
									// the field to show.
									if (parentValue.equals(currentValue) && parentKey.equals(componentMappingField) && !parentKey.equals("") && !componentMappingField.equals(""))
										inputLayout.findViewById(Integer.valueOf(compid)).setVisibility(View.VISIBLE);
									else if (parentKey.equals(componentMappingField) && !parentKey.equals("") && !componentMappingField.equals("")) {
										inputLayout.findViewById(Integer.valueOf(compid)).setVisibility(View.GONE);
										View view = inputLayout.findViewById(Integer.valueOf(compid)).findViewById(R.id.value);
										if (view instanceof LinearLayout) {
											((LinearLayout) view).removeAllViews();
										}
										if (view instanceof ImageView) {
											((ImageView) view).setImageBitmap(null);
											((ImageView) view).setImageDrawable(null);
										}
										if (view instanceof TextView) {
											((TextView) view).setText(null);
										}
									}
								}
							}
						}
					}
				}
			}else if(requestCode == 2103) {
				//选择工作流人员之后的处理. data里有assignMap对象
				if(data != null) {
					LinearLayout skipLl = (LinearLayout) inputLayout.findViewWithTag("skip");
					assignedEmps = (Map<String, String>)data.getSerializableExtra("assignMap");
					StringBuilder empIdsSb = new StringBuilder();
					StringBuilder empNamesSb = new StringBuilder();
					// Ids and names are joined with a leading comma that substring(1) removes.
					// Example: {e1=A, e2=B} gives "e1,e2" and "A,B", in the map's iteration order.
					for (Map.Entry<String, String> entry : assignedEmps.entrySet()) {
						String empId = entry.getKey();
						String empName = entry.getValue();
						empIdsSb.append(",").append(empId);
						empNamesSb.append(",").append(empName);
					}
					if(empIdsSb.length() > 0) {
						assignedEmpsStr = empIdsSb.substring(1);
						((TextView)skipLl.findViewById(R.id.value)).setText(empNamesSb.substring(1));
					}else {
						assignedEmpsStr = "";
						((TextView)skipLl.findViewById(R.id.value)).setText("");
					}
				}	
			}else if (requestCode == 2200) {
				// 添加提醒返回后的处理
				if (data != null) {
					// 2200: a new alarm gets a random uuid, so rows with equal time and content
					// still have distinct tags.
					String time = data.getStringExtra("time");
					String content = data.getStringExtra("content");
					// 创建一个Item
					String uuid = UUID.randomUUID().toString();
					JSONObject jo = new JSONObject();
					try {
						jo.put("content", content);
						jo.put("time", time);
						jo.put("uuid", uuid);
						createAlarmItem(jo);
					} catch (JSONException e) {
					}
				}
			} else if (requestCode == 2300) {
				// 编辑提醒返回后的处理
				if (data != null) {
					String time = data.getStringExtra("time");
					String content = data.getStringExtra("content");
					String tag = data.getStringExtra("tag");
					try {
						// 2300: the returned tag, the row's old JSON text, finds the row; its time
						// label and tag are replaced with the edited JSON.
						JSONObject jo = new JSONObject(tag);
						jo.put("content", content);
						jo.put("time", time);
						if (alarmLayout.findViewWithTag(tag) != null && alarmLayout.findViewWithTag(tag) instanceof LinearLayout) {
							((TextView) alarmLayout.findViewWithTag(tag).findViewById(R.id.name)).setText(time);
							alarmLayout.findViewWithTag(tag).setTag(jo.toString());
						}
					} catch (JSONException e) {
					}
				}
			} else if (requestCode == 2400) {
				// 添加主题
				if (data != null) {
					boolean close = data.getBooleanExtra("close", false);
					if (close) {
						finish();
					}
				}
			} else if (requestCode == 2500) {
				// 发起项目返回的Id name
				if (data != null) {
					String pname = data.getStringExtra("pname");
					String plink = data.getStringExtra("plink");
					if (pname != null && plink != null) {
						// 2500: the picked product's name goes into the value text beside
						// valueview and its link into that text's tag.
						if (valueview != null && valueview instanceof TextView) {
							LinearLayout ll = (LinearLayout) valueview.getParent();
							TextView tv = (TextView) ll.findViewById(R.id.value);
							tv.setText(pname);
							tv.setTag(plink);
						}
					}
				}
			} else if (requestCode == 2501) {
				// 发起任务中地点返回后的处理
				if (data != null) {
					String address = data.getStringExtra("address");
					if (address != null) {
						if (((QYESApplication) getApplication()).getParameter4transferActivity() != null && ((QYESApplication) getApplication()).getParameter4transferActivity() instanceof View[]) {
							View[] views = (View[]) ((QYESApplication) getApplication()).getParameter4transferActivity();
							View locationLayout = views[0];
							TextView locationTextView= (TextView) views[1];
							locationLayout.setVisibility(View.VISIBLE);
							locationTextView.setVisibility(View.VISIBLE);
							// 2501: the address has the form "desc:rest"; the text before the
							// first colon is shown and the whole address kept as tag. The views
							// come from the application, where locate(0) stored them.
							String desc = address.substring(0, address.indexOf(":"));
							locationTextView.setText(desc);
							locationTextView.setTag(address);
						}
					}
				}
			} else if (requestCode == 50000) {
				if (data != null) {
					String address = data.getStringExtra("address");
					if (address != null) {
						// 50000 has no named constant; the target TextView alone was passed
						// through the application.
						if (((QYESApplication) getApplication()).getParameter4transferActivity() != null && ((QYESApplication) getApplication()).getParameter4transferActivity() instanceof View) {
							TextView locationTextView= (TextView) ((QYESApplication) getApplication()).getParameter4transferActivity();
							String desc = address.substring(0, address.indexOf(":"));
							locationTextView.setText(desc);
							locationTextView.setTag(address);
						}
					}
				}
			} else if(requestCode == 1050) {
				// 1050: the stored video path replaces any earlier video.
				String videoPath = (String)getPublicData("videoPath");
				if(videoPath != null && new File(videoPath).exists()) {
					attachVideoLayout.removeAllViews();
					Utils.createVideoItem(videoPath, null, attachVideoLayout, this);
				}
			}
		}
	}

	/**
	 * Adds a file row to the field in valueview for an edited note; tapping opens the copy when
	 * its type can be opened, and delete removes the row from the layout three levels above the
	 * delete button.
	 */
	private void createFileItemOfField4Edit(String filePath, String newPath) {
		final LinearLayout itemLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.item_attachment, null);
		itemLayout.setTag(newPath);
		TextView tv = (TextView) itemLayout.findViewById(R.id.name);
		tv.setText(filePath.substring(filePath.lastIndexOf(File.separator) + 1));
		tv.setTag(newPath);

		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.canOpenFileType(v.getTag().toString())) {
					Utils.openFile(v.getTag().toString(), CreateNoteActivity.this);
				} else {
					Toast.makeText(
							CreateNoteActivity.this,
							getResources().getString(R.string.cannot_open_file)
									+ v.getTag().toString(), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		itemLayout.findViewById(R.id.del).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout parent = (LinearLayout) v.getParent().getParent()
								.getParent();
						parent.removeView(itemLayout);
					}
				});

		((LinearLayout) valueview).addView(itemLayout);
		valueview.setFocusable(true);
		valueview.requestFocus();
	}

	/**
	 * Same row as createFileItemOfField4Edit, for a field of a new note.
	 */
	private void createFileItemOfField(String filePath, String newPath) {
		final LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
		itemLayout.setTag(newPath);
		TextView tv = (TextView) itemLayout.findViewById(R.id.name);
		tv.setText(filePath.substring(filePath.lastIndexOf(File.separator) + 1));
		tv.setTag(newPath);

		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.canOpenFileType(v.getTag().toString())) {
					Utils.openFile(v.getTag().toString(), CreateNoteActivity.this);
				} else {
					Toast.makeText(
							CreateNoteActivity.this,
							getResources().getString(R.string.cannot_open_file) + v.getTag().toString(), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		itemLayout.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout parent = (LinearLayout) v.getParent().getParent().getParent();
						parent.removeView(itemLayout);
					}
				});

		((LinearLayout) valueview).addView(itemLayout);
		valueview.setFocusable(true);
		valueview.requestFocus();
	}

	/**
	 * Adds a note-level file row at the top, so the newest file comes first; the delete button
	 * holds the row in its tag.
	 */
	private void createFileItem(String filePath, String newPath) {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
		ImageView delBtn = (ImageView) layout.findViewById(R.id.del);
		delBtn.setTag(layout);
		layout.setTag(newPath);
		delBtn.setVisibility(View.VISIBLE);
		delBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attachmentLayout.removeView((View) v.getTag());
			}
		});

		TextView tv = (TextView) layout.findViewById(R.id.name);
		tv.setText(filePath.substring(filePath.lastIndexOf(File.separator) + 1));
		tv.setTag(newPath);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.canOpenFileType(v.getTag().toString())) {
					Utils.openFile(v.getTag().toString(),
							CreateNoteActivity.this);
				} else {
					Toast.makeText(
							CreateNoteActivity.this,
							getResources().getString(
									R.string.cannot_open_file)
									+ v.getTag().toString(),
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		attachmentLayout.addView(layout, 0);
	}

	/**
	 * Adds a thumbnail of size 100 to a picture field of an edited note; the path stays in the tag
	 * for saving and the bitmap joins recycleBitmapList.
	 */
	private void createImgItemOfField4Edit(String path) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater().inflate(R.layout.item_img, null);
		Bitmap bm = Utils.createThumbnail(path, 100);
		recycleBitmapList.add(bm);

		((ImageView) itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
		itemLayouyt.setTag(path);

		itemLayouyt.findViewById(R.id.del).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout parent = (LinearLayout) itemLayouyt
								.getParent();
						parent.removeView(itemLayouyt);
					}
				});

		((LinearLayout) valueview).addView(itemLayouyt);
		valueview.setFocusable(true);
		valueview.requestFocus();
	}

	/**
	 * Same as createImgItemOfField4Edit, for a new note.
	 */
	private void createImgItemOfField(String path) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater().inflate(R.layout.item_img, null);
		Bitmap bm = Utils.createThumbnail(path, 100);
		recycleBitmapList.add(bm);

		((ImageView) itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
		itemLayouyt.setTag(path);

		itemLayouyt.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout parent = (LinearLayout) itemLayouyt.getParent();
						parent.removeView(itemLayouyt);
					}
				});

		((LinearLayout) valueview).addView(itemLayouyt);
		valueview.setFocusable(true);
		valueview.requestFocus();
	}

	/**
	 * Adds a note-level picture; the scroll row shows while any remain and hides after the last
	 * one is removed.
	 */
	private void createImgItem(String path) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater().inflate(R.layout.item_img, null);
		Bitmap bm = Utils.createThumbnail(path, 100);
		recycleBitmapList.add(bm);
		((ImageView) itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);

		itemLayouyt.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						attachImgLayout.removeView(itemLayouyt);
						if (attachImgLayout.getChildCount() == 0) {
							imgScroll.setVisibility(View.GONE);
						}
					}
				});

		itemLayouyt.setTag(path);
		attachImgLayout.addView(itemLayouyt);
		imgScroll.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds receiverInfo from the selected, non-empty entries, only when the list holds more than
	 * the closing empty map, and styles send white when anyone is chosen, grey otherwise.
	 */
	public void setReceivers(List<Map<String, String>> people) {
		JSONArray jsonArray = new JSONArray();
		if (people.size() > 1) {
			for (Map<String, String> map : people) {
				if (!map.isEmpty() && map.containsKey("selected")
						&& "true".equals(map.get("selected"))) {
					try {
						JSONObject json = new JSONObject();
						json.put("tLoginId", map.get("tLoginId"));
						json.put("tQyescode", map.get("tQyescode"));
						json.put("loginId", map.get("loginId"));
						json.put("qyescode", map.get("qyescode"));
						json.put("name", map.get("name"));
						json.put("deptId", map.get("deptId"));
						json.put("type", map.get("type"));
						json.put("pyszm", map.get("pyszm"));
						json.put("position", map.get("position"));
						jsonArray.put(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		receiverInfo = jsonArray;
		if (receiverInfo.length() > 0) {
			((TextView) findViewById(R.id.send_btn)).setTextColor(Color.WHITE);
			findViewById(R.id.send_btn).setBackgroundResource(
					R.drawable.btn_new_friends_bg);
		} else {
			((TextView) findViewById(R.id.send_btn)).setTextColor(Color
					.parseColor("#808080"));
			findViewById(R.id.send_btn).setBackgroundResource(
					R.drawable.people_selected_border);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The sensor listener, any recording and any playing audio are stopped whenever the
		// screen leaves the foreground.
		_sensorManager.unregisterListener(this);
		stopRecord();
		Utils.stopPlayAudio();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while the chooser is open first refreshes a pending form definition. Back with the
		// guide open closes it only when isAboveAnchor; back with the recording panel visible
		// hides it; anything else is handled normally.
		boolean bl;

		// 针对弹出列表框
		if (keyCode == KeyEvent.KEYCODE_BACK && selectPopupWindow != null
				&& selectPopupWindow.isShowing()) {
			String flag;
			FormService service = new FormService(this);
			// A stored row for (fid, qyescode) is needed here.
			Map<String, String> map = service.getFormByIdAndQyescode(fid,qyescode);
			flag = (String) map.get("flag");

			if (flag != null && (flag.equals("2") || flag.equals("1"))) {
				updateOrAddFormType(null, map);
			}
		}

		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null) {
			if (popupWindow.isAboveAnchor()) {
				popupWindow.dismiss();
				popupWindow = null;
				MyPreferences.setIsGuided(getApplicationContext(), getClass()
						.getName());
				bl = true;

			} else {
				bl = super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& recordLayout.getVisibility() == View.VISIBLE) {
			recordLayout.setVisibility(View.GONE);
			bl = true;
		} else {
			bl = super.onKeyDown(keyCode, event);
		}

		return bl;
	}

	/**
	 * Shows an uploaded file. flag 1 adds a picture to the field in valueview, 2 a file, 3 the
	 * field's voice clip; each is ignored without a fileNum and, for 1 and 2, recorded in the list
	 * held by valueview's tag. Any other flag adds a note-level attachment to attachList and the
	 * matching layout.
	 */
	public void addResult(String fileid, String filePath, String cloudPath,
			String fileNum, String cloudType, int flag, int timeLong) {
		// The name is everything after the last underscore. Example: "/x/1_a_photo.jpg" gives
		// "photo.jpg".
		String filename = filePath.substring(filePath.lastIndexOf("_") + 1);

		if (flag == 1) {
			if (fileNum == null || "".equals(fileNum.trim())) {
				return;
			}
			final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
					.inflate(R.layout.item_img, null);
			Bitmap bm = Utils.createThumbnail(filePath, 100);
			((ImageView) itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);

			final List<Map<String, String>> list = (List<Map<String, String>>) valueview
					.getTag();
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", cloudType);
			m.put("localPath", filePath);
			list.add(m);

			itemLayouyt.findViewById(R.id.del).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							list.remove(m);
							((LinearLayout) valueview).removeView(itemLayouyt);
						}
					});

			((LinearLayout) valueview).addView(itemLayouyt);
			valueview.setFocusable(true);
			valueview.requestFocus();
		} else if (flag == 2) {
			if (fileNum == null || "".equals(fileNum.trim())) {
				return;
			}
			final LinearLayout itemLayout = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.item_attachment, null);
			((TextView) itemLayout.findViewById(R.id.name)).setText(filename);

			final List<Map<String, String>> list = (List<Map<String, String>>) valueview
					.getTag();
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", "file");
			m.put("localPath", filePath);
			list.add(m);

			itemLayout.findViewById(R.id.del).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							list.remove(m);
							((LinearLayout) valueview).removeView(itemLayout);
						}
					});

			((LinearLayout) valueview).addView(itemLayout);
			valueview.setFocusable(true);
			valueview.requestFocus();
		} else if (flag == 3) {
			if (fileNum == null || "".equals(fileNum.trim())) {
				return;
			}
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", "audio");
			m.put("localPath", filePath);
			((ImageButton) valueview).setTag(m);

			final RelativeLayout parent = (RelativeLayout) valueview.getParent();
			parent.setVisibility(View.VISIBLE);
			Utils.bindAudioPlayer((ImageButton) valueview, filePath, this);
			parent.findViewById(R.id.del).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							parent.findViewById(R.id.value).setTag(null);
							parent.setVisibility(View.INVISIBLE);
							Object obj = parent.getTag();
							if (obj != null) {
								MediaPlayer player = (MediaPlayer) obj;
								player.stop();
							}
						}
					});
			valueview.setFocusable(true);
			valueview.requestFocus();
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("path", cloudPath);
			map.put("name", filename);
			map.put("fileNum", fileNum);
			map.put("localPath", filePath);
			map.put("attachSize", String.valueOf((new File(filePath)).length()));

			// type "1" marks jpg, png and gif pictures, "2" everything else; the "$" prefix on
			// fileid lets the delete buttons find this map with containsValue.
			String type = "2";
			if (filename.toLowerCase().endsWith(".jpg")
					|| filename.toLowerCase().endsWith(".png")
					|| filename.toLowerCase().endsWith(".gif")) {
				type = "1";
			}

			map.put("type", type);
			map.put("fileid", '$' + fileid);
			map.put("id", fileid);
			map.put("timeLong", String.valueOf(timeLong));
			map.put("companyCode", qyescode);
			attachList.add(map);

			// 图片附件
			if (filename.toLowerCase().endsWith(".jpg")
					|| filename.toLowerCase().endsWith(".png")
					|| filename.toLowerCase().endsWith(".gif")) {
				final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
						.inflate(R.layout.item_img, null);

				Bitmap bm = Utils.createThumbnail(filePath, 100);
				((ImageView) itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
				attachImgLayout.addView(itemLayouyt);
				imgScroll.setVisibility(View.VISIBLE);

				itemLayouyt.findViewById(R.id.del).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								attachImgLayout.removeView(itemLayouyt);

								if (attachImgLayout.getChildCount() == 0) {
									imgScroll.setVisibility(View.GONE);
								}

								// 从已经存储的attachList中删排除
								for (Map<String, String> map : attachList) {
									if (map.containsValue("$" + fileid)) {
										attachList.remove(map);
										break;
									}
								}
							}
						});
			} else {// 非图片附件，包括视频等
				// An mp4 replaces the current video; an amr with a known length becomes the voice
				// clip; anything else becomes a file row.
				if (filePath.toLowerCase().endsWith(".mp4")) {
					attachVideoLayout.removeAllViews();
					Utils.createVideoItem(filePath, map, attachVideoLayout, this);
				} else if (filePath.toLowerCase().endsWith(".amr") && timeLong != -1) {
					audioLayout.setVisibility(View.VISIBLE);
					audioBtn.setVisibility(View.VISIBLE);
					Utils.bindAudioPlayer(audioBtn, filePath, this);

					audioLayout.findViewById(R.id.del).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									audioLayout.setVisibility(View.GONE);
									Object obj = audioLayout.getTag();
									if (obj != null) {
										MediaPlayer player = (MediaPlayer) obj;
										player.stop();
									}
									// 从已经存储的attachList中删排除
									for (Map<String, String> map : attachList) {
										if (map.containsValue("$" + fileid)) {
											attachList.remove(map);
											break;
										}
									}
								}
							});

				} else {
					LinearLayout layout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.item_attachment, null);
					ImageView delBtn = (ImageView) layout.findViewById(R.id.del);
					delBtn.setTag(layout);
					delBtn.setVisibility(View.VISIBLE);
					delBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							attachmentLayout.removeView((View) v.getTag());
						}
					});
					((TextView) layout.findViewById(R.id.name)).setText(filename);
					attachmentLayout.addView(layout, 0);
				}
			}
		}
	}

	/**
	 * Opens the file picker; request 100 copies and attaches the result.
	 */
	public void addAttachment(View v) {
		Utils.stopPlayAudio();
		if (getCurrentFocus() != null)
			getCurrentFocus().clearFocus();

		Intent intent = new Intent(this, FileActivity.class);
		startActivityForResult(intent, 100);
	}

	/**
	 * 点击定位
	 * @param v
	 */
	public void locate(View v) {
		Utils.stopPlayAudio();
		locate(0);
	}

	/**
	 * 0 opens the place search, passing the location row and text through the application; any
	 * other value locates automatically, still trying after the no-network message.
	 */
	private void locate(int status) {
		if (status == 0) {
			Intent i = new Intent(this, PoiAroundSearchActivity.class);
			i.putExtra("fromCreateNoteActivity", true);
			View[] pairs = { locationLayout, locationTextView};
			((QYESApplication) getApplication()).setParameter4transferActivity(pairs);
			startActivityForResult(i, 2501);
		} else {
			if (!Utils.networkAvailable(CreateNoteActivity.this)) {
				Toast.makeText(CreateNoteActivity.this,
						R.string.check_network, Toast.LENGTH_SHORT).show();
			}
			new MyMapLocate(this,false) {

				@Override
				public void onLocateionReady() {
					// Status 1 disables the locate button while the fix is pending.
					locate_status=1;
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(false);
				}

				@Override
				public void onLocationOK(AMapLocation locationBean) {
					locationLayout.setVisibility(View.VISIBLE);
					locationTextView.setVisibility(View.VISIBLE);
					locationTextView.setText(locationBean.getExtras().getString("desc"));
					Double longitude = locationBean.getLongitude();
					Double latitude = locationBean.getLatitude();
					// The tag stores "desc:longitude,latitude", for example "Gate:12.5,34.5",
					// which save sends as the location.
					locationTextView.setTag(locationBean.getExtras().getString("desc") + ":" + longitude + "," + latitude);
					// Workflow forms hide the note-level location row; their own location fields
					// are filled below.
					if(formType!=null&&"1".equals(formType)){
						locationLayout.setVisibility(View.GONE);
						locationTextView.setVisibility(View.GONE);
					}

					for (TextView locationTextView_in : locationTextViewListOfWorkflow) {
						locationTextView_in.setTag(locationBean.getExtras().getString("desc") + ":" + longitude + "," + latitude);
						locationTextView_in.setText(locationBean.getExtras().getString("desc"));
					}
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(true);
					locate_status=2;
					stopLocation();
				}

				@Override
				public void onLocationError() {
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(true);
					Toast.makeText(CreateNoteActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
					stopLocation();
					locate_status=3;
				}

				@Override
				public void onStopLocationByHandler() {
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(true);
					Toast.makeText(CreateNoteActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
					stopLocation();
					locate_status=3;
				}
			}.startLocation(5000,10,10000);
		}
	}

	/**
	 * Restores location, alarms, fields and attachments of an edited note. The shown location is
	 * the first part parsed from the value with " : " removed, while the tag keeps the stored
	 * value unchanged.
	 */
	private void buildForm4Edit(List<Map<String, String>> rows,
			String attachment, String location, String alarmJson) throws JSONException {
		
		if (location != null && !"".equals(location) && !"null".equals(location)) {
			String trimmedLocation = location.replace(" : ", "");
			String[] locationArr = WidgetUtil.parseLocationValue(trimmedLocation);
			locationTextView.setText(locationArr[0]);
			locationTextView.setTag(location);
			locationTextView.setVisibility(View.VISIBLE);
			((View) locationTextView.getParent()).setVisibility(View.VISIBLE);
		} else {
			locationTextView.setVisibility(View.GONE);
			((View) locationTextView.getParent()).setVisibility(View.GONE);
		}
		if (alarmJson != null && !"".equals(alarmJson) && !"null".equals(alarmJson)) {
			JSONArray alarmJsonArray = new JSONArray(alarmJson);
			if (alarmJsonArray.length() == 0) {
				alarmLayout.setVisibility(View.GONE);
			} else {
				for (int i = 0; i < alarmJsonArray.length(); i++) {
					JSONObject jsonObj = alarmJsonArray.getJSONObject(i);
					createAlarmItem(jsonObj);
				}
			}
		} else {
			alarmLayout.setVisibility(View.GONE);
		}
		WidgetUtil.createComponent4Edit(rows, inputLayout, this,qyescode);
		WidgetUtil.createAttachment4Edit(attachment, this,attachImgLayout, attachVideoLayout,attachmentLayout,qyescode);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// A reading at or above the sensor's maximum range sets ringtone mode; a lower one sets
		// in-call mode and calls Utils.replayAudio.
		f_proximiny=event.values[0];
		if(f_proximiny>=mProximiny.getMaximumRange()){
            //扬声器外放   
			audioManager.setMode(AudioManager.MODE_RINGTONE);
		}else{           
            //听筒播放   
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			//重新播最后一条语音信息
			Utils.replayAudio();
		}
	}

	/**
	 * Fetches the user's organizations on a worker thread, replaces the stored organizations with
	 * them, then adds chooser sections on the UI thread. An empty list closes the screen; any
	 * exception ends the fetch silently.
	 */
	void loadSubScription() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					HttpResponse response = ApplicationServiceInvoker
							.listCompanyOfUser(QyesApp.qyescode);
					if (HttpUtil.isAvaliable(response)) {
						String result = EntityUtils.toString(response
								.getEntity());
						JSONObject json = new JSONObject(result);
						if ("true".equals(json.getString("result"))) {
							if (json.isNull("content")) {
								return;
							}

							JSONArray subscriptions = json
									.getJSONArray("content");

							String parse_result;

							IOrgManager orgMgr = OrgManager.getInstance();
							// Stored organizations are deleted and the list cleared before
							// parsing; batchedSave stores the new set.
							orgMgr.deleteAll();
							subList.clear();

							for (int i = 0; i < subscriptions.length(); i++) {
								json = subscriptions.getJSONObject(i);
								OrgInfoBean info = new OrgInfoBean();

								if (json.has("pteamName")) {
									parse_result = json.getString("pteamName");
									info.setPteamName(parse_result);
								}

								if (json.has("mainIndustry")) {
									parse_result = json
											.getString("mainIndustry");
									info.setMainIndustry(parse_result);
								}

								if (json.has("pteamNo")) {
									parse_result = json.getString("pteamNo");
									info.setPteamNo(parse_result);
								}

								if (json.has("tQyescode")) {
									parse_result = json.getString("tQyescode");// 订阅机构的Qyescode
									info.setQyescode(parse_result);
								}

								if (json.has("isSubscriber")) {
									parse_result = json.get("isSubscriber").toString();
									info.setIsSubscriber(parse_result);
								}

								if (json.has("companyName")) {
									parse_result = json.getString("companyName");
									info.setOrgname(parse_result);
								}

								if (json.has("shortName")) {
									parse_result = json.getString("shortName");
									info.setOrgShortName(parse_result);
								}
								if (json.has("tCompanyId")) {
									parse_result = json.getString("tCompanyId");// 订阅机构的id
									info.setCompanyId(parse_result);
								}

								if (json.has("tLoginId")) {
									parse_result = json.getString("tLoginId");
									info.setLoginId(parse_result);
								}

								if (json.has("brmurl")) {
									parse_result = json.getString("brmurl");
									info.setBrmurl(parse_result);
								}

								if (json.has("brmfileurl")) {
									parse_result = json.getString("brmfileurl");
									info.setBrmfileurl(parse_result);
								}

								if (json.has("isCompanyAdmin")) {
									parse_result = json
											.getString("isCompanyAdmin");// 是否是超级权限管理员
									// The admin flags must be integer text; a parseInt failure
									// ends the fetch through the outer catch.
									info.setIsSuperManager(Integer
											.parseInt(parse_result));
								}

								if (json.has("isAdmin")) {
									parse_result = json.getString("isAdmin");// 是否是普通权限管理员
									info.setIsManager(Integer
											.parseInt(parse_result));
								}
								if (json.has("invitePermission")) {
									parse_result = json
											.getString("invitePermission");// 是否拥有邀请权限
									info.setInviteAuthority(parse_result);
								}

								if (json.has("orgType")) {
									parse_result = json.getString("orgType");
									info.setOrgType(parse_result);
								}
								if (json.has("isEc")) {
									parse_result = json.getString("isEc");
									info.setIsEc(parse_result);
								}

								subList.add(info);
							}
							orgMgr.batchedSave(subList);

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									if (subList.size() <= 0) {
										Toast.makeText(CreateNoteActivity.this,
												getResources().getString(R.string.no_subscription), Toast.LENGTH_SHORT)
												.show();
										CreateNoteActivity.this.finish();
									} else {
										if(!"postToSquare".equals(scene)){
											OrgInfoBean item = new OrgInfoBean();
											item.setQyescode(QyesApp.qyescode);
											subList.add(0, item);
										}
										// Outside the square scene, a list holding only the login
										// company hides its header; otherwise each organization
										// gets a section, reused when its tag already exists.
										if(!"postToSquare".equals(scene) && subList.size()<=1){
											View orgNameView = myFormTypeLayout
													.findViewById(R.id.orgName);
											orgNameView.setVisibility(View.GONE);
										}else{
											for (int i = 0; i < subList.size(); i++) {
												OrgInfoBean orgInfoBean = subList.get(i);
												if (contentView
														.findViewWithTag(String
																.valueOf(orgInfoBean
																		.getQyescode())) != null) {
													showAddFormType(
															orgInfoBean.getQyescode(),
															(LinearLayout) contentView
																	.findViewWithTag(String
																			.valueOf(orgInfoBean
																					.getQyescode())));
												}else{
													LinearLayout formTypeLayout = (LinearLayout) getLayoutInflater()
															.inflate(
																	R.layout.popselect_options,
																	null);
					
													TextView orgNameTextView = (TextView) formTypeLayout
															.findViewById(R.id.orgName);
					
													orgNameTextView.setText(orgInfoBean
															.getOrgShortName());
					
													formTypeLayout.setTag(String
															.valueOf(orgInfoBean.getQyescode()));
													
													showAddFormType(orgInfoBean.getQyescode(),
															formTypeLayout);
													
													contentView.addView(formTypeLayout);
												}
											}						
										}
									}
								}
								
							});
						}

					}
				} catch (Exception e) {
				}
			}
		}).start();

	}

	/**
	 * Swipe listener that logs the direction and returns GestureListener's own result.
	 */
	private class NoteLeftSlideListener extends GestureListener {
		public NoteLeftSlideListener(Context act) {
			super(act);
		}

		@Override
		public boolean left() {
			Log.e(">>>>>", "向左滑");
			return super.left();
		}

		@Override
		public boolean right() {
			Log.e(">>>>>", "向右滑");
			return super.right();

		}
	}
}
