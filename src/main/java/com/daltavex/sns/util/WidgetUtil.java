/*
 * Builds, reads, validates and displays the dynamic forms of the app. Component descriptions in
 * JSON become inflated input rows: createComponent builds them for new entries and
 * createComponent4Edit for saved values. getValueFromInputLayout and
 * getValueFromInputLayout4CreateNote read those rows back into value maps and check them.
 * buildTextViewOfMsg and buildTextViewOfMsg4ProcessForm render stored form JSON as read-only rows.
 * Each input row keeps its descriptor map as its tag and has a child with id value that holds the
 * entered data, which is how the readers find it again. Row ids come from the shared static
 * counter CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT, and picker buttons store the target value
 * view in the activity's valueview field before starting a child activity.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.StandardImageXML;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.FileActivity;
import com.daltavex.sns.activity.MyDate;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.listener.RecordListener;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.CameraActivity;
import com.daltavex.sns.activity.CreateShangquanActivity;
import com.daltavex.sns.activity.EditSignatureActivity;
import com.daltavex.sns.activity.ShangquanActivity;
import com.daltavex.sns.activity.ShangquanCmtActivity;
import com.daltavex.sns.activity.WanSZLActivity;
import com.daltavex.sns.activity.WanshanOrgActivity;
import com.daltavex.sns.gallery.PictureShowerActivity;
import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import com.daltavex.sns.activity.AMapActivity;
import com.daltavex.sns.activity.ProcessHistoryActivity;
import com.daltavex.sns.activity.arcgis.LocateAddressActivity;
import com.daltavex.sns.adapter.PicturesGridViewAdapter;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import com.daltavex.sns.db.MsgService;
import android.text.util.Linkify;
import com.daltavex.sns.activity.NewsCmtUtil;
import com.daltavex.sns.activity.OcrActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.org.OrganizationActivity;
import java.io.Serializable;

/**
 * Every member is static. Several static fields (url, the credential flags) carry state from one
 * call to a later one, so results depend on which form was handled last.
 */
public class WidgetUtil {

	/**
	 * Display label of the Images row that is limited to a single picture. createComponent4Edit
	 * compares the label against the same escaped literal.
	 */
	protected static final String COVER_PICTURE = "\u5c01\u9762\u56fe\u7247";

	private static final String EDITABLE = "editable";

	/**
	 * Has the same value as the default picture cap of 9 used by the Images click handlers in both
	 * form builders.
	 */
	public static final int PICTURES_LIMI = 9;

	/**
	 * Value of takePicType that makes choosePicDialog open the in-app CameraActivity. Any other
	 * value, including TAKE_PICTURE_TYPE_INTENT or null, uses the system camera intent.
	 */
	public static final String TAKE_PICTURE_TYPE_CUSTOME = "custome";

	public static final String TAKE_PICTURE_TYPE_INTENT = "intent";

	/**
	 * Matches the literal 50000 that both Location click handlers pass to startActivityForResult
	 * when they open PoiAroundSearchActivity.
	 */
	public static final int TO_POIAROUND_SEARCH_ACTIVITY_REQUEST_CODE = 50000;

	/**
	 * Button-link value found by the most recent buildTextViewOfMsg call. That method resets it to
	 * "" at the start, and the buy-button listener reads it at click time, so the last message
	 * rendered decides where the button leads.
	 */
	static String url = "";

	private static int locationLayoutId = 123456;

	/**
	 * Whitespace-only text counts as empty: "   " trims to "" and gives true. The EditText itself
	 * must not be null.
	 */
	public static boolean isEditTextNull(EditText editText) {
		if (editText.getText() == null
				|| "".equals(editText.getText().toString().trim())) {
			return true;
		}
		return false;
	}

	/**
	 * 滚动到最低端，子view比滚动view多的多
	 *
	 * @param scroll
	 * @param inner
	 */
	public static void scrollToBottom(final View scroll, final View inner) {
		// new Handler() binds to the calling thread's Looper, so this must run on the UI thread.
		// Posting the work defers it until pending layout has run, so the measured heights it
		// reads are current.
		Handler mHandler = new Handler();

		mHandler.post(new Runnable() {
			public void run() {
				if (scroll != null && inner != null) {
					// Scrolls so that the bottom of inner lines up with the bottom of scroll. For
					// example inner 1200 px and scroll 800 px give offset 400; a 500 px inner
					// gives -300, which is clamped to 0 so the view stays at the top.
					int offset = inner.getMeasuredHeight() - scroll.getHeight();
					if (offset < 0) {
						offset = 0;
					}

					scroll.scrollTo(0, offset);
				}
			}
		});
	}

	/**
	 * 滚动到指定的child
	 *
	 * @param scroll
	 * @param inner
	 * @param index
	 *            从0开始
	 */
	public static void scrollToChild(final View scroll, final ViewGroup inner,
			final int index) {
		// Posted for the same reason as in scrollToBottom: child heights are read after layout.
		// index must not exceed inner's child count, because getChildAt returns null past the end.
		Handler mHandler = new Handler();

		mHandler.post(new Runnable() {
			public void run() {
				if (scroll != null && inner != null) {
					int height = 0;
					for (int i = 0; i < index; i++) {
						height += inner.getChildAt(i).getMeasuredHeight();
					}
					// The offset puts the top of child index at the bottom edge of the viewport.
					// For children of 100, 150 and 200 px, index 2 and a 200 px viewport: height
					// 250, offset 50. index 0 always scrolls to 0.
					int offset = height - scroll.getHeight();
					if (offset < 0) {
						offset = 0;
					}

					scroll.scrollTo(0, offset);
				}
			}
		});

	}

	private static final String IS_CURRENT_VALUE = "isCurrentValue";

	/**
	 * Credential type taken from the field with id credential_type during
	 * getValueFromInputLayout4CreateNote. It stays set after that call and is read by any later
	 * call.
	 */
	public static String zhengJianlx;

	public static String zhengJianHao;

	/**
	 * Result of the credential-number pattern check. It is only updated when the identity type is
	 * selected and the credential_no row is reached, so otherwise it keeps the result of an
	 * earlier call.
	 */
	public static boolean zjhRightOrNot = false;

	/**
	 * Set to true once the selected credential type equals the identity literal checked in
	 * getValueFromInputLayout4CreateNote. It is never reset to false in this class.
	 */
	public static boolean isShenfenZ = false;

	public static boolean checkEmail(String str) {
		Pattern pattern = Pattern
				.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	public static boolean useMatches(String phoneNum) {
		// String.matches tests the whole string, so the anchors add nothing. It accepts 3 digits,
		// an optional hyphen and 8 digits, or 4 digits, an optional hyphen and 7 digits:
		// "010-12345678" and "07551234567" match, while "12345" does not. null gives false.
		String REG_EXP = "^([0-9]{3}-?[0-9]{8})|([0-9]{4}-?[0-9]{7})$";
		return phoneNum != null ? phoneNum.matches(REG_EXP) : false;
	}

	public static boolean isMobileNO(String mobiles) {
		// Exactly 11 digits whose first two are 13 to 18. For example "13812345678" matches, while
		// "19012345678" and "1381234567" (10 digits) do not. A null argument throws
		// NullPointerException.
		Pattern p = Pattern
				.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(16[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	public static void setViewFlipper(FrameLayout flipperLayout,
			final List<String> pathes, final Context context) {
		// count fixes the last valid index for the fling handler. Each path adds one indicator dot
		// and one ImageView, so calling this again on the same layout adds more of both.
		final int count = pathes.size();
		final ViewFlipper viewFlipper = (ViewFlipper) flipperLayout
				.findViewById(R.id.flipper_attach);
		// The flipper's tag holds the index of the image on screen and is the only position state
		// the fling handler reads. It starts at 0 because the flipper shows its first child and
		// the first dot is drawn selected.
		viewFlipper.setTag(0); // 当前显示图片的id

		final LinearLayout dotLayout = (LinearLayout) flipperLayout // 图片指示点布局
				.findViewById(R.id.dot_flipper);

		// Exact class match, so only NewsDetailActivity itself, not a subclass, has its recyclable
		// image list cleared before new images are added.
		if (context.getClass().equals(NewsDetailActivity.class)) { // 在详情页面加载到详情页面中的图片
			((NewsDetailActivity) context).recyclableImageList.clear();
		}
		// 初始化小圆点指示器
		for (int i = 0; i < pathes.size(); i++) {
			ImageView dotImg = new ImageView(context);
			// The dot is added to its parent first because getLayoutParams returns null until
			// addView has given it LinearLayout params; only then can the margin be set.
			dotLayout.addView(dotImg);
			((LinearLayout.LayoutParams) dotImg.getLayoutParams()).leftMargin = 10;

			if (0 == i) {
				dotImg.setImageResource(R.drawable.dot_selected_flipper);
			} else {
				dotImg.setImageResource(R.drawable.dot_normal_flipper);
			}

			final String path = pathes.get(i);
			final ImageView img = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			img.setLayoutParams(params);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// A width of 0 means the flipper has not been laid out yet. The max width is then set
			// on the first pre-draw callback, when the measured width is known. hasMeasured makes
			// later callbacks do nothing, and returning true lets each draw go ahead.
			if (viewFlipper.getWidth() == 0) {
				ViewTreeObserver vto = viewFlipper.getViewTreeObserver();
				vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					boolean hasMeasured = false;

					@Override
					public boolean onPreDraw() {
						if (!hasMeasured) {
							int height = viewFlipper.getMeasuredHeight();
							int width = viewFlipper.getMeasuredWidth();
							img.setMaxWidth(width);
							hasMeasured = true;
						}
						return true;
					}
				});
			} else {
				img.setMaxWidth(viewFlipper.getWidth());
			}
			img.setPadding(5, 5, 5, 5);
			// Any path starting with "http" (https too) is loaded from the network. The tag keeps
			// the original url for the full-screen viewer, while the flipper shows a "_middle"
			// variant.
			if (path.startsWith("http")) {
				String url = pathes.get(i);
				img.setTag(url);
				// A new FinalBitmap is created for each remote image, using the app cache
				// directory and sizes of 2 MB and 20 MB, with loading and failure placeholders
				// configured before display.
				FinalBitmap fb = FinalBitmap.create(context,
						QyesApp.getCacheDir(), 2 * 1024 * 1024,
						20 * 1024 * 1024, 1);
				fb.configLoadfailImage(R.drawable.faild);
				fb.configLoadingImage(R.drawable.loading1);
				int index = url.lastIndexOf('.');
				url = url.substring(0, index) + "_" + "middle"
						+ url.substring(index);
				fb.display(img, url);
				// Once added, the flipper (a FrameLayout) has swapped the LinearLayout params for
				// FrameLayout.LayoutParams, which is why the gravity line below can cast to that
				// type.
				viewFlipper.addView(img);
			} else {
				// Local paths are resolved through AttachUUIDUtil.getFilePath and shown as a
				// thumbnail built with the value 100. The tag keeps the path as given, not the
				// resolved one.
				Bitmap bm = Utils.createThumbnail(
						AttachUUIDUtil.getFilePath(path), 100);
				img.setImageBitmap(bm);
				img.setTag(path);
				viewFlipper.addView(img);
			}
			((FrameLayout.LayoutParams) img.getLayoutParams()).gravity = Gravity.CENTER;

			// A detector per image turns raw touches into flings and taps. onDown returns true so
			// the detector keeps getting the rest of the gesture; without it no fling would be
			// reported.
			final GestureDetector detector = new GestureDetector(
					new GestureDetector.OnGestureListener() {
						@Override
						public boolean onDown(MotionEvent e) {
							return true;
						}

						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,
								float velocityX, float velocityY) {
							// A drag of more than 20 px to the right goes back one image. For
							// example, at index 2 of 4 it calls showPrevious, sets the tag to 1
							// and redraws the dots so only dot 1 is selected. At index 0 nothing
							// happens.
							if ((e2.getX() - e1.getX()) > 20) {// 左向右滑动，显示前一张图片
								int index = (Integer) viewFlipper.getTag();
								if (index > 0) {
									viewFlipper
											.setInAnimation(AnimationUtils
													.loadAnimation(context,
															R.anim.push_right_in));
									viewFlipper
											.setOutAnimation(AnimationUtils
													.loadAnimation(context,
															R.anim.push_right_out));
									viewFlipper.showPrevious();
									viewFlipper.setTag(--index);

									int dotCount = dotLayout.getChildCount();
									for (int i = 0; i < dotCount; i++) {
										ImageView dotImg = (ImageView) dotLayout
												.getChildAt(i);
										if (i == index) {
											dotImg.setImageResource(R.drawable.dot_selected_flipper);
										} else {
											dotImg.setImageResource(R.drawable.dot_normal_flipper);
										}
									}
								}
							} else if ((e1.getX() - e2.getX()) > 20) {// 右向左滑动，显示后一张图片
								int index = (Integer) viewFlipper.getTag();
								// The guard stops at the last image, so a left fling there does
								// nothing, even though ViewFlipper.showNext on its own would wrap
								// to the first child.
								if (index < count - 1) {
									viewFlipper
											.setInAnimation(AnimationUtils
													.loadAnimation(context,
															R.anim.push_left_in));
									viewFlipper
											.setOutAnimation(AnimationUtils
													.loadAnimation(context,
															R.anim.push_left_out));
									viewFlipper.showNext();
									viewFlipper.setTag(++index);

									int dotCount = dotLayout.getChildCount();
									for (int i = 0; i < dotCount; i++) {
										ImageView dotImg = (ImageView) dotLayout
												.getChildAt(i);
										if (i == index) {
											dotImg.setImageResource(R.drawable.dot_selected_flipper);
										} else {
											dotImg.setImageResource(R.drawable.dot_normal_flipper);
										}
									}
								}
							}

							return false;
						}

						@Override
						public void onLongPress(MotionEvent e) {

						}

						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {

							return false;
						}

						@Override
						public void onShowPress(MotionEvent e) {

						}

						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							// A tap opens StandardImageXML with the image's tag (the original url
							// or local path, not the "_middle" variant), the cache dir name, and
							// the bounds of the drawable shown at that moment.
							Drawable drawable = img.getDrawable();
							int w = drawable.getBounds().width();
							int h = drawable.getBounds().height();
							String url = img.getTag().toString();
							Intent intent = new Intent(context,
									StandardImageXML.class);
							intent.putExtra("url", url);
							intent.putExtra("cacheName",
									QyesApp.getCacheDir());

							intent.putExtra("width", w);
							intent.putExtra("height", h);
							context.startActivity(intent);

							return false;
						}
					});
			// Every touch on the image goes to its detector, whose return value decides whether
			// the event is consumed.
			img.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return detector.onTouchEvent(event);
				}
			});
		}
	}

	/**
	 * 将mobile端传过来的JSONObject转化为String
	 *
	 * @return
	 * @throws JSONException
	 */
	public static String getContentFromMobileContent(JSONObject contentJobj)
			throws JSONException {

		// Rebuilds each entry of the "content" array into a normalised object. label, value, id
		// and component are required (getString throws JSONException when one is missing), while
		// the other keys get defaults. For
		// {"label":"A","value":"1","id":"f1","component":"Spinner"} the result adds showValue "1",
		// empty parentKey, mappingfield and parentValue, notnull "no" and options [].
		JSONArray jarry = contentJobj.getJSONArray("content");
		JSONArray contentArray = new JSONArray();
		for (int i = 0; i < jarry.length(); i++) {
			JSONObject contentJ = new JSONObject();
			JSONObject jobj = jarry.getJSONObject(i);
			contentJ.put("label", jobj.getString("label"));
			contentJ.put("value", jobj.getString("value"));
			contentJ.put("id", jobj.getString("id"));
			// showValue falls back to value, so readers that prefer showValue always find
			// something.
			contentJ.put("showValue", jobj.has("showValue") ? jobj
					.getString("showValue") : jobj.getString("value"));
			contentJ.put("parentKey", jobj.has("parentKey") ? jobj
					.getString("parentKey") : "");
			contentJ.put("mappingfield", jobj.has("mappingfield") ? jobj
					.getString("mappingfield") : "");
			contentJ.put("parentValue", jobj.has("parentValue") ? jobj
					.getString("parentValue") : "");
			if (jobj.has("isOcr")) {
				contentJ.put("isOcr", jobj.getString("isOcr"));
			}
			// A missing notnull becomes "no", which is the value validateField treats as not
			// required.
			if (jobj.has("notnull")) {
				contentJ.put("notnull", jobj.getString("notnull"));
			} else {
				contentJ.put("notnull", "no");
			}
			contentJ.put("component", jobj.getString("component"));
			if (jobj.has("type") && jobj.getString("type") != null) {
				contentJ.put("type", jobj.getString("type"));
			}

			// Only Spinner and Employee entries carry options. A missing or JSON-null list becomes
			// an empty array, so later getJSONArray or option loops on these entries do not fail.
			if ("Spinner".equals(jobj.getString("component"))
					|| "Employee".equals(jobj.getString("component"))) {
				if (jobj.has("options") && !jobj.isNull("options")) {
					contentJ.put("options", jobj.getJSONArray("options"));
				} else {
					contentJ.put("options", new JSONArray("[]"));
				}
			}
			if (jobj.has("multiselect")) {
				contentJ.put("multiselect", jobj.getString("multiselect"));
			}
			contentArray.put(contentJ);
		}
		String content = contentArray.toString();

		return content;
	}

	/**
	 * Turns each descriptor into an input row appended to inputLayout. A row's id comes from the
	 * shared counter, its tag is a map of the descriptor keys, and its value child holds the data.
	 * The returned list holds the value TextViews of Location rows marked isCurrentValue, for the
	 * caller to fill with the current location.
	 */
	public static List<TextView> createComponent(JSONArray components,
			LinearLayout inputLayout, final Activity activity, final String fQyescode) throws JSONException {
		List<TextView> locationTextViewListOfWorkflow = new ArrayList<TextView>();
		String formName = null;
		View valueview = null;
		// Exact class checks: only CreateNoteActivity supplies a formName, so the LongText height
		// rule further down never applies to other activities.
		if(activity.getClass().equals(CreateNoteActivity.class)){
			formName = ((CreateNoteActivity)activity).formName;
			valueview = ((CreateNoteActivity)activity).valueview;
		}else if(activity.getClass().equals(NewsDetailActivity.class)){
			valueview = ((NewsDetailActivity)activity).valueview;
		}
		// Only the first EditText of type String or the first LongText row asks for focus. flag is
		// cleared after that so later rows leave the focus alone.
		boolean flag = true;

		for (int i = 0; i < components.length(); i++) {
			final JSONObject com = components.getJSONObject(i);
			boolean isNotNullFlag = false;
			// notnull "yes" makes the label start with "*" and is also copied into the row tag for
			// validateField.
			if(com.has("notnull") && "yes".equals(com.getString("notnull"))){
				isNotNullFlag = true;
			}
			String defaultValue = null;
			if(com.has("default")){
				defaultValue = com.getString("default");
			}
			
			String value = null;
			if(com.has("value")){
				value = com.getString("value");
			}
			String parentKey  = "";
			if(com.has("parentKey")){
				parentKey = com.getString("parentKey");
			}
			// A descriptor without a component key produces no row at all. It is neither added to
			// inputLayout nor given an id.
			if (com.has("component")) {
				boolean editable = true;
				boolean isCurrentValue = false;
				// Only the exact string "false" disables a row. A missing, JSON-null or any other
				// value leaves it editable.
				if (com.has("editable") && !com.isNull("editable") && com.getString("editable").equals("false")) {
					editable = false;
				}
				if (com.has("isCurrentValue") && com.getString("isCurrentValue").equals("true")) {
					isCurrentValue = true;
				}
				final String component = com.getString("component");
				String id = null;
				// display is required; getString throws JSONException when it is missing, which
				// ends the whole build.
				String display = com.getString("display");
				String type = "";
				JSONArray options = null;
				if (com.has("type")) {
					type = com.getString("type");
				}

				LinearLayout fInputLayout = null;
				// Int and Money types use the digit layout. Any other type, including none, uses
				// the plain text layout.
				if (component.equals("EditText")) {
					if ("Int".equals(type) || "Money".equals(type)) {
						fInputLayout = (LinearLayout) activity
								.getLayoutInflater().inflate(
										R.layout.digitaledittext, null);
					} else {
						fInputLayout = (LinearLayout) activity
								.getLayoutInflater().inflate(
										R.layout.edittext, null);
					}
					if(!editable){
						((EditText) fInputLayout.findViewById(R.id.value))
						.setEnabled(false);
					}
					((EditText) fInputLayout.findViewById(R.id.value))
							.setText(value);
					// In the tuwen form of CreateNoteActivity the title row gets a fixed resource
					// id so the activity can find it. Other EditText rows in that form get no id
					// and no setLayoutFlag entry at all.
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())
							&& ((CreateNoteActivity)activity).formName!=null && QyesApp.TUWEN.equals(((CreateNoteActivity)activity).formName)){
						if(QyesApp.TITLE.equals(display)){
							fInputLayout.setId(R.id.tuwen_title_component_id);
						}
					}else{
						// The id string is read before the post-increment. With the counter at
						// 1000, the row gets id 1000, setLayoutFlag records 1000, and the counter
						// moves on to 1001.
						id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
						fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
					}
					
				} else if (component.equals("LongText")) {
					// A form whose only component is this LongText uses the vertical layout;
					// otherwise the inline one.
					if(components.length() == 1){
						fInputLayout = (LinearLayout) activity
								.getLayoutInflater().inflate(
										R.layout.longtext_vertical, null);
					}else{
						fInputLayout = (LinearLayout) activity
								.getLayoutInflater().inflate(
										R.layout.longtext, null);
					}
					if(!editable){
						((EditText) fInputLayout.findViewById(R.id.value))
						.setEnabled(false);
					}
					((EditText) fInputLayout.findViewById(R.id.value))
							.setText(value);
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())
							&& ((CreateNoteActivity)activity).formName!=null && QyesApp.TUWEN.equals(((CreateNoteActivity)activity).formName)){
						if(QyesApp.SUMMARY.equals(display)){
							fInputLayout.setId(R.id.tuwen_summary_component_id);
						}
					}else{
						id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
						fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
					}
					
				} else if (component.equals("Percent")) {
					fInputLayout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.percent, null);
					if(!editable){
						((EditText) fInputLayout.findViewById(R.id.value))
						.setEnabled(false);
					}
					((EditText) fInputLayout.findViewById(R.id.value))
							.setText(value);
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("Url")) {
					fInputLayout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.url, null);
					if(!editable){
						((EditText) fInputLayout.findViewById(R.id.value))
						.setEnabled(false);
					}
					// The fixed article-link id is used only in the tuwen form for the matching
					// display label. Every other Url row draws a counter id.
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())
							&& QyesApp.ARTICLE_LINK.equals(display) && ((CreateNoteActivity)activity).formName!=null && QyesApp.TUWEN.equals(((CreateNoteActivity)activity).formName)){
						fInputLayout.setId(R.id.tuwen_article_link_component_id);
					}else{
						id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
						fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
					}
					
					((EditText) fInputLayout.findViewById(R.id.value))
							.setText(value);
				} else if (component.equals("Date")) {
					
					// MyDate with true is the date-only picker. Disabling removes the row's click
					// listener, which stops the picker from opening.
					fInputLayout = new MyDate(activity, true);
					if(!editable){
						fInputLayout.setOnClickListener(null);
					}
					// isCurrentValue locks the row and fills it with today's date as yyyy-MM-dd,
					// ignoring any given value.
					if(isCurrentValue){
						fInputLayout.setOnClickListener(null);
						Date date = new Date();
						SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
						String dateString = dateFormat.format(date);
						((TextView) fInputLayout.findViewById(R.id.value))
						.setText(dateString);
					}else{
						((TextView) fInputLayout.findViewById(R.id.value))
						.setText(value);
					}
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("Location")) {
					// Location reuses the date row layout; its icon and click behaviour are set
					// after the row is added.
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.date, null);
					final View valueView = fInputLayout.findViewById(R.id.value);
					
					if(!editable){
						fInputLayout.setOnClickListener(null);
					}
					if(isCurrentValue){
						fInputLayout.setOnClickListener(null);
						// Rows that take the current location are collected for the caller. The
						// second pass below checks contains before adding, so each view is listed
						// once.
						locationTextViewListOfWorkflow.add((TextView) fInputLayout.findViewById(R.id.value));
					}else{
						((TextView) valueView).setText(value);
					}
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("Telephone")) {
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.digitaledittext, null);
					if(!editable){
						((EditText) fInputLayout.findViewById(R.id.value))
						.setEnabled(false);
					}
					((EditText) fInputLayout.findViewById(R.id.value))
					.setText(value);
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("DateTime")) {
					// MyDate with false is the date-and-time picker. The current value is
					// formatted as yyyy-MM-dd HH:mm:ss.
					fInputLayout = new MyDate(activity, false);
					if(!editable){
						fInputLayout.setOnClickListener(null);
					}
					if(isCurrentValue){
						fInputLayout.setOnClickListener(null);
						Date date = new Date();
						SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateString = dateFormat.format(date);
						((TextView) fInputLayout.findViewById(R.id.value))
						.setText(dateString);
					}else{
						// Either branch sets the same text, because EditText extends TextView and
						// the first check already matches it.
						View vet = fInputLayout.findViewById(R.id.value);
						if(vet instanceof TextView){
							((TextView) fInputLayout.findViewById(R.id.value))
							.setText(value);
						}
						else if(vet instanceof EditText){
							((EditText) fInputLayout.findViewById(R.id.value))
							.setText(value);
						}
					}
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("Attachment")) {
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.attachment, null);
					if(!editable){
						fInputLayout.findViewById(R.id.icon).setOnClickListener(null);
					}
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("Record")) {
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.record, null);
					if(!editable){
						fInputLayout.findViewById(R.id.icon).setOnClickListener(null);
					}
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("Images")) {
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.images, null);
					if(!editable){
						fInputLayout.findViewById(R.id.icon).setOnClickListener(null);
					}
					// In the tuwen form the cover and picture-list rows get fixed resource ids.
					// Other Images rows in that form are left without an id.
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())
							&& ((CreateNoteActivity)activity).formName!=null && QyesApp.TUWEN.equals(((CreateNoteActivity)activity).formName)){
						if(QyesApp.COVER.equals(display)){
							fInputLayout.setId(R.id.tuwen_cover_component_id);
						}else if(QyesApp.PICTURE_LIST.equals(display)){
							fInputLayout.setId(R.id.tuwen_piclist_component_id);
							
						}
					}else{
						id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
						fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
					}
					
				} else if (component.equals("Spinner")) {
					// Only "yes" enables multiple selection.
					boolean multi = false;
					if(com.has("multiselect") && "yes".equals(com.getString("multiselect"))){
						multi = true;
					}
					// options is required for Spinner rows; getJSONArray throws when it is missing
					// or not an array.
					options = com.getJSONArray("options");
						List<String> list = new ArrayList<String>();
						StringBuilder sb = new StringBuilder();
						for (int j = 0; j < options.length(); j++) {
							list.add(options.getString(j));
							sb.append("-"+options.getString(j));
						}
						// The counter is advanced before FormSpinner is built because the spinner
						// receives the id as a string. The same number then becomes the row's view
						// id.
						id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
						CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++;
						fInputLayout = new FormSpinner(activity,
									com.getString("id"), list, false, multi, id);
						fInputLayout.setId(Integer.parseInt(id));
						setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
						
						if(!editable){
							fInputLayout.setOnClickListener(null);
						}
						((TextView) fInputLayout.findViewById(R.id.value))
						.setText(value);
				} else if (component.equals("Employee")) {
					// An Employee row starts with an empty option list. options may be replaced
					// below when a default is given.
					options = new JSONArray("[]");
					List<String> list = new ArrayList<String>();
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++;
					fInputLayout = new FormSpinner(activity, com.getString("id"),
							list, true, id);
					fInputLayout.setId(Integer.parseInt(id));
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
					
					if(!editable){
						fInputLayout.setOnClickListener(null);
						
					}
					// A current-value Employee row is locked, shows the signed-in employee's name,
					// and gets a fixed tag. getValueFromInputLayout reads that tag as the field
					// value.
					if(isCurrentValue){
						fInputLayout.setOnClickListener(null);
						((TextView)fInputLayout.findViewById(R.id.value)).setTag("123");
						((TextView)fInputLayout.findViewById(R.id.value)).setText(QyesApp.employeeName);
					}
				} else if (component.equals("Product")) {
					// A Product row is a date-style row with a product icon. Its value view's tag
					// is filled by the activity when the product list returns.
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.date, null);
					((ImageView) fInputLayout.findViewById(R.id.icon))
					.setImageResource(R.drawable.u18);
					final View valueView = fInputLayout.findViewById(R.id.value);
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())
							&& QyesApp.RELATED_PRODUCT.equals(display) && ((CreateNoteActivity)activity).formName!=null && QyesApp.TUWEN.equals(((CreateNoteActivity)activity).formName)){
						fInputLayout.setId(R.id.tuwen_product_component_id);
					}else{
						id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
						fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
					}
					// The chosen product comes back through onActivityResult with request code
					// 2500. The activity's valueview is pointed at this row first so the result
					// can be put into it. Any activity that is not CreateNoteActivity is cast to
					// NewsDetailActivity.
					fInputLayout.findViewById(R.id.icon).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(activity, NewsList4TuwenActivity.class);
									intent.putExtra("isProductList", true);
									intent.putExtra("qyescode", fQyescode);
									if(activity.getClass().equals(CreateNoteActivity.class)){
										((CreateNoteActivity)activity).valueview = valueView;
									}else{
										((NewsDetailActivity)activity).valueview = valueView;
									}
									
									if(activity.getClass().equals(CreateNoteActivity.class)){
										activity.startActivityForResult(intent, 2500);
									}else{
										activity.startActivityForResult(intent, 2500);
									}
									
								}
							});
					if(!editable){
						fInputLayout.findViewById(R.id.icon).setOnClickListener(null);
					}
				} else if (component.equals("Switch")) {
					// A Switch stores its state as the value view's tag, "1" or "0", which is what
					// getValueFromLayoutComponent reads. With no default the tag stays null and
					// the value read back is "".
					fInputLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(R.layout.switch_component, null);
					
					final View valueView = fInputLayout.findViewById(R.id.value);
					// A default of "1" checks yes; any other non-blank default that is not "null"
					// checks no. For example "0" and "true" both give tag "0".
					if(defaultValue!=null && !defaultValue.trim().equals("") && !defaultValue.trim().equals("null")){
						
						if(defaultValue.equals("1")){
							((RadioButton)fInputLayout.findViewById(R.id.yes)).setChecked(true);
							valueView.setTag("1");
						}else{
							((RadioButton)fInputLayout.findViewById(R.id.no)).setChecked(true);
							valueView.setTag("0");
						}
						
					}
					((RadioGroup)fInputLayout.findViewById(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						
						// Keeps the tag in step with the checked button so the stored value
						// follows the user's choice.
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if(checkedId==R.id.yes){
								valueView.setTag("1");
							}else{
								valueView.setTag("0");
							}
						}
					});
					// With the listener removed, changing the buttons no longer updates the tag,
					// so the default stays as the value that is read back.
					if(!editable){
						((RadioGroup)fInputLayout.findViewById(R.id.radioGroup)).setOnCheckedChangeListener(null);
					}
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					fInputLayout.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else if (component.equals("formType")) {
					// formType rows draw a counter id like the others but are built as a ChildForm
					// with the multiselect flag and the company code.
					id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT + "";
					CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++;
					boolean multiselect = false;
					if(com.has("multiselect") && "yes".equals(com.getString("multiselect"))){
						multiselect = true;
					}
					// multiselect may be missing; ChildForm does not read this value.
					String formTypeId = com.optString("multiselect");
					fInputLayout = new ChildForm(activity, multiselect ,formTypeId ,fQyescode);
					fInputLayout.setId(Integer.parseInt(id));
					setLayoutFlag(activity, com, Integer.parseInt(id), fInputLayout);
				} else {
					// RichText and unknown components are not rendered
					continue;
				}
				
				// The first text-like row gets focus. A later EditText with another type, or with
				// no type, is not considered.
				if(((component.equals("EditText") && "String".equals(type)) || (component.equals("LongText")))
						&& flag
						){
					fInputLayout.findViewById(R.id.value).requestFocus();
					flag = false;
				}
				
				setFieldLabel(fInputLayout, display, isNotNullFlag);
				
				// A default counts only when it is non-blank and not the text "null".
				if(defaultValue!=null && !defaultValue.trim().equals("") && !defaultValue.trim().equals("null")){
					if(component.equals("Employee")){
						if(defaultValue!=null && !defaultValue.contains(",")){
							// Looks up options of the form "key-name" whose key equals the
							// default, then shows the name and keeps the key as the tag. Each
							// option must contain a dash, because optionNameArray[1] is read.
							JSONArray optionsList = com.getJSONArray("options");
							if (optionsList.length() > 0) {
								for(int k=0;k<optionsList.length();k++){
									String optionName = optionsList.getString(k);
									String[] optionNameArray = optionName.split("-");
									if(defaultValue.equals(optionNameArray[0])){
										((TextView)fInputLayout.findViewById(R.id.value)).setText(optionNameArray[1]);
										((TextView)fInputLayout.findViewById(R.id.value)).setTag(optionNameArray[0]);
									}
									
								}
								
							}
						}
						// A default of "key,name" is used directly: for "7,Name7" the text becomes
						// "Name7", the tag "7", and options is replaced by ["7-Name7"] so the row
						// tag can resolve the key later. Without a comma options becomes empty.
						if(defaultValue.contains(",")){
							((TextView)fInputLayout.findViewById(R.id.value)).setText(com.getString("default").split(",")[1]);
							((TextView)fInputLayout.findViewById(R.id.value)).setTag(com.getString("default").split(",")[0]);
							options = new JSONArray("[\""+com.getString("default").split(",")[0]+"-"+com.getString("default").split(",")[1]+"\"]");
						}else{
							options = new JSONArray("[]");
						}
							
					}else{
						// Other components show the default as text if their value view is a
						// TextView. A default containing "Service#" also hides the whole row.
						View valueView = fInputLayout.findViewById(R.id.value);
						if(valueView instanceof TextView){
							((TextView)valueView).setText(com.getString("default"));
						}
						if(defaultValue.contains("Service#")){
							fInputLayout.setVisibility(View.GONE);
						}
							
					}
				}
				// This map becomes the row's tag, and the readers rely on it.
				// getValueFromInputLayout* looks up component, type, notnull and options in it,
				// and transFormIntentListToJsonArray turns it into the stored JSON.
				Map<String, String> mm = new HashMap<String, String>();
				mm.put("display", com.getString("display"));
				mm.put("id", com.getString("id"));
				mm.put("component", component);
				if(!Utils.isEmpty(type)){
					mm.put("type", type);
				}
				// notnull is read without a has check, so a descriptor lacking it throws
				// JSONException here.
				mm.put("notnull", com.getString("notnull"));
				// Only Spinner and Employee set options, so other rows have no options key.
				// getValueFromInputLayout4CreateNote then always stores their value.
				if(options!=null)
					mm.put("options", options.toString());
				if(com.has("multiselect")){
					mm.put("multiselect", com.getString("multiselect"));
				}
				if(com.has("dealType") && "1".equals(com.getString("dealType"))){
					mm.put("dealType", "1");
				}
				if(com.has("isOcr")){
					mm.put("isOcr", com.getString("isOcr"));
				}
				if(com.has("parentKey")){
					mm.put("parentKey", com.getString("parentKey"));
				}
				
				if(com.has("mappingfield")){
					mm.put("mappingfield", com.getString("mappingfield"));
				}
				if(com.has("parentValue")){
					mm.put("parentValue", com.getString("parentValue"));
				}
				// Replaces any earlier tag on the row, so this descriptor map is what the readers
				// find.
				fInputLayout.setTag(mm);

				// Layout params exist only after addView. The first row skips fetching them here,
				// and the Location, Record and Images branches fetch them lazily when param is
				// still null.
				inputLayout.addView(fInputLayout);
				LinearLayout.LayoutParams param = null;
				if(i>0){
					param = (LinearLayout.LayoutParams) fInputLayout
							.getLayoutParams();
				}
				
				if (component.equals("EditText")) {
					
				} else if (component.equals("LongText")) {
					// The extra minimum height applies only to LongText rows of the
					// CreateNoteActivity form with this exact name.
					if (formName != null && formName.equals("工作事情")) {
						EditText editText = (EditText) fInputLayout.findViewById(R.id.value);
						editText.setMinHeight(200);
					}
				} else if (component.equals("Percent")) {
				} else if (component.equals("Url")) {
				} else if (component.equals("Date")) {
				} else if (component.equals("Location")) {
					((ImageView) fInputLayout.findViewById(R.id.icon))
							.setImageResource(R.drawable.u42);
					if (param == null) {
						param = (LinearLayout.LayoutParams) fInputLayout
								.getLayoutParams();
					}
					// Float.intValue truncates, so a dimension of 48.7 px becomes 48.
					param.height = new Float(activity.getResources()
							.getDimension(R.dimen.item_form_height)).intValue();
					// The Location value TextView is handed to the application object so
					// PoiAroundSearchActivity can write the chosen place into it. The result
					// returns with request code 50000.
					fInputLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, PoiAroundSearchActivity.class);
							intent.putExtra("fromCreateNoteActivity", true);
							((QYESApplication) activity.getApplication())
									.setParameter4transferActivity(v.findViewById(R.id.value));
							activity.startActivityForResult(intent, 50000);
						}
					});
					
					if(!editable){
						fInputLayout.setOnClickListener(null);
					}
					if(isCurrentValue){
						fInputLayout.setOnClickListener(null);
						// A row that the first pass already added is not listed again.
						if (!locationTextViewListOfWorkflow.contains(fInputLayout.findViewById(R.id.value))) {
							locationTextViewListOfWorkflow.add((TextView) fInputLayout.findViewById(R.id.value));
						}
					}
				} else if (component.equals("Telephone")) {
				} else if (component.equals("DateTime")) {
				} else if (component.equals("Attachment")) { 
					// The value view's tag starts as an empty list. getValueFromInputLayout turns
					// that list into the Attachment value, so a row with no files gives "[]".
					final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					fInputLayout.findViewById(R.id.value).setTag(list);
					if(activity.getClass().equals(CreateNoteActivity.class)){
						((ImageView) fInputLayout.findViewById(R.id.icon))
						.setTag(((CreateNoteActivity)activity).valueview);
					}else {
						((ImageView) fInputLayout.findViewById(R.id.icon))
						.setTag(((NewsDetailActivity)activity).valueview);
					}
					final LinearLayout fLayout = fInputLayout;
					((ImageView) fInputLayout.findViewById(R.id.icon))
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Pointing the activity's valueview at this row before
									// starting FileActivity tells the result handler (request 500)
									// which row gets the chosen file.
									if(activity.getClass().equals(CreateNoteActivity.class)){
										((CreateNoteActivity)activity).valueview = fLayout.findViewById(R.id.value);
									}else{
										((NewsDetailActivity)activity).valueview = fLayout.findViewById(R.id.value);
									}
									Intent intent  = new Intent(activity,FileActivity.class);
									if(activity.getClass().equals(CreateNoteActivity.class)){
										activity.startActivityForResult(intent , 500);
									}else{
										activity.startActivityForResult(intent , 500);
									}
									
								}
							});
					if(!editable){
						fInputLayout.findViewById(R.id.icon).setOnClickListener(null);
					}
				} else if (component.equals("Record")) {  //录音按钮
					// Record rows get the fixed form-item height whether or not they are first.
					if (param == null) {
						param = (LinearLayout.LayoutParams) fInputLayout
								.getLayoutParams();
					}
					param.height = new Float(activity.getResources()
							.getDimension(R.dimen.item_form_height)).intValue();
					// The value child is the playback button. Its tag holds what was recorded and
					// is what the readers turn into the Record value.
					final ImageButton audioBtn = (ImageButton)fInputLayout.findViewById(R.id.value);
					final LinearLayout fLayout  = fInputLayout;
					((ImageView) fInputLayout.findViewById(R.id.icon))
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Each tap inflates a fresh recording panel in its own dialog,
									// so no dialog state is shared between recordings.
									final RelativeLayout panel_layout=(RelativeLayout)activity.getLayoutInflater().inflate(R.layout.record_panel, null);
									final Button btn = (Button) panel_layout.findViewById(R.id.btn);
									final TextView timeTextView = (TextView) panel_layout.findViewById(R.id.seconds);
									
									final AlertDialog dialog  = new AlertDialog.Builder(activity)
									.setView(panel_layout).create();
									Window window = dialog.getWindow();
									window.setGravity(Gravity.CENTER);
									window.setWindowAnimations(R.style.mystyle);
									WindowManager.LayoutParams lp = window.getAttributes();
									// Makes the recording dialog half-transparent; the null
									// background removes the default dialog frame.
									lp.alpha = 0.5f;
									window.setAttributes(lp);
									window.setBackgroundDrawable(null);
									// Only NewsDetailActivity has its valueview pointed at this
									// row before recording starts.
									if(activity.getClass().equals(NewsDetailActivity.class)){
										NewsDetailActivity newsDetailActivity = ((NewsDetailActivity)activity);
										newsDetailActivity.valueview = fLayout.findViewById(R.id.value);
									}
									dialog.show();
									
									// RecordListener drives recording from the button's touch
									// events and reports through the callback: the elapsed-time
									// text, the button caption and the finished file.
									btn.setOnTouchListener(new RecordListener(activity, new RecordListener.Callback() {
										
										@Override
										public void updateTime(String updateString) {
											timeTextView.setText(updateString);
										}
										
										@Override
										public void setBtnText(String string) {
											btn.setText(string);
										}
										
										@Override
										public void onRecordFinished(final String name, final int timeLong) {
											// After recording, the file name becomes the button's
											// tag and the delete icon appears. CreateNoteActivity
											// binds local playback and focuses the button, while
											// other activities upload the file right away with the
											// recorded length and the company code.
											dialog.dismiss();
											audioBtn.setVisibility(View.VISIBLE);
											audioBtn.setTag(name);
											fLayout.findViewById(R.id.del).setVisibility(View.VISIBLE);
											if(activity.getClass().equals(CreateNoteActivity.class)){
												fLayout.setVisibility(View.VISIBLE);
												Utils.bindAudioPlayer(audioBtn, name, activity);
												audioBtn.setFocusable(true);
												audioBtn.requestFocus();
											}else{
												Uploader.upload(name, 3, activity, timeLong, fQyescode);
											}
											
										}
									}));
								}
							});
					((ImageView) fInputLayout.findViewById(R.id.del))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Clearing the tag makes the readers produce "{}", which isFieldEmpty
							// treats as empty. Playback of the shared app player is stopped if it
							// is running.
							audioBtn.setTag(null);
							audioBtn.setVisibility(View.INVISIBLE);
							v.setVisibility(View.INVISIBLE);
							if(QyesApp.player!=null && QyesApp.player.isPlaying()){
								QyesApp.player.stop();
							}
						}
					});
					if(!editable){
						fInputLayout.findViewById(R.id.icon).setOnClickListener(null);
						fInputLayout.findViewById(R.id.del).setOnClickListener(null);
					}
				} else if (component.equals("Images")) {  //图片点击事件处理
					// The value child of an Images row holds one thumbnail per picture, and its
					// child count is what the picture cap is checked against.
					ImageView btn = ((ImageView) fInputLayout.findViewById(R.id.icon));
					final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					fInputLayout.findViewById(R.id.value).setTag(list);
					if (param == null) {
						param = (LinearLayout.LayoutParams) fInputLayout
								.getLayoutParams();
					}
					param.height = new Float(activity.getResources()
							.getDimension(R.dimen.item_form_height)).intValue();
					final LinearLayout fLayout = fInputLayout;
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(activity.getClass().equals(CreateNoteActivity.class)){
								((CreateNoteActivity)activity).valueview = fLayout.findViewById(R.id.value);
								// The cap is 9, or 1 for the cover-picture label. For example, a
								// cover row already holding 1 picture fails 1 < 1 and shows the
								// limit toast instead of the chooser.
								int count = 9;
								if(display!=null && "封面图片".equals(display)){
									count = 1;
								}
								if (((LinearLayout)((CreateNoteActivity)activity).valueview).getChildCount() < count) {
									// Camera results return with request code 1600 and gallery
									// results with 700. The current child count is passed so the
									// gallery knows how many are already chosen.
									WidgetUtil.choosePicDialog(1600, 700, 
											((LinearLayout)((CreateNoteActivity)activity).valueview).getChildCount(), activity, "intent", ((CreateNoteActivity)activity).picPath, count);
								} else {
									Toast.makeText(activity, I18NUtil.getMessage(R.string.picture_limit_desc, new Object[]{count}), Toast.LENGTH_SHORT)
											.show();
								}
							}else{
								((NewsDetailActivity)activity).valueview = fLayout.findViewById(R.id.value);
								int count = 9;
								if(display!=null && "封面图片".equals(display)){
									count = 1;
								}
								if (((LinearLayout)((NewsDetailActivity)activity).valueview).getChildCount() < count) {
									WidgetUtil.choosePicDialog(1600, 700, 
											((LinearLayout)((NewsDetailActivity)activity).valueview).getChildCount(), activity, "intent", ((NewsDetailActivity)activity).picPath, count);
								} else {
									Toast.makeText(activity, R.string.picture_limit_desc, Toast.LENGTH_SHORT)
											.show();
								}
							}
							
						}
					});
					// Clearing the icon's listener is the only thing that makes an Images row
					// read-only.
					if(!editable){
						btn.setOnClickListener(null);
					}
				} else if (component.equals("Spinner")) {
				} else if (component.equals("Employee")) {
				}

				
					
			}
			
		}
		return locationTextViewListOfWorkflow;
	}

	/**
	 * The row must contain a TextView with id display. Required fields get a leading "*", so a
	 * required "Name" label becomes "*" followed by the wrapped label.
	 */
	private static void setFieldLabel(LinearLayout l, String label, boolean notnull) throws JSONException {
		TextView display = (TextView) l.findViewById(R.id.display);
		label = Utils.plusTextViewWrap(label);
		if (notnull) {
			display.setText("*" + label);
		} else {
			display.setText(label);
		}
	}

	/**
	 * Two-button chooser: the positive button opens PictureShowerActivity with the current count
	 * and the max, and the negative button takes a photo. Results return through the caller's
	 * onActivityResult with the gallery or camera request code.
	 */
	public static void choosePicDialog(final int camera_request_code,
			final int gallery_request_code, final int count,
			final Activity activity,final String takePicType,final String picPath,final int max) {
		new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(R.string.choice))
				.setPositiveButton(
						activity.getResources().getString(R.string.gallery),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The dialog is closed before the picker starts, so the dialog is
								// not left on screen behind the started activity.
								dialog.dismiss();
								dialog.cancel();
								Intent intent = new Intent(
										activity,
										PictureShowerActivity.class);
								intent.putExtra("path_count", count);
								intent.putExtra("max", max);
								activity.startActivityForResult(intent,
										gallery_request_code);
							}
						})
				.setNegativeButton(
						activity.getResources().getString(R.string.takePic),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								dialog.cancel();
								// Only the exact value "custome" uses CameraActivity; anything
								// else, including null, goes through the system camera intent.
								if (takePicType != null && takePicType.equals("custome")) {
									takePictureByCustomCamera(camera_request_code,count,activity);
								} else {
									takePictureByIntent(camera_request_code,activity);
								}
								
							}
						}).create().show();
	}

	/**
	 * 
	 * 自定义照相机
	 * 
	 * @param request_code
	 * @param count 可拍照次数
	 * @param activity
	 */
	public static void takePictureByCustomCamera(int request_code,int count,Activity activity) {
		// count is passed to CameraActivity as the "count" extra. The result returns with
		// request_code.
		Intent intent = new Intent(activity,CameraActivity.class);
		intent.putExtra("count", count);
		activity.startActivityForResult(intent, request_code);
	}

	/**
	 * 
	 * 使用系统相机
	 * 
	 * @param request_code
	 * @param activity
	 */
	public static void takePictureByIntent(int request_code,Activity activity) {
		// Clears the current focus, if any, before the camera is launched.
		if (activity.getCurrentFocus() != null) {
			activity.getCurrentFocus().clearFocus();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		DateFormat df = new DateFormat();
		// The file name is the current local time as yyyyMMdd_hhmmss followed by ".jpg". Two
		// captures in the same second get the same name, so the second overwrites the first.
		String picName = df.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";

		File file = new File(QyesApp.getImagesDir(), picName);

		// With EXTRA_OUTPUT the camera writes to this file, so the caller must remember the path
		// to find the photo in onActivityResult. The first six checks need the exact class, while
		// the last two also accept subclasses. Any other activity does not get the path recorded.
		if (activity.getClass().equals(CreateNoteActivity.class)) {
			((CreateNoteActivity) activity).picPath = file.getAbsolutePath();
		} else if (activity.getClass().equals(NewsDetailActivity.class)) {
			((NewsDetailActivity) activity).picPath = file.getAbsolutePath();
		} else if (activity.getClass().equals(CreateShangquanActivity.class)) {
			((CreateShangquanActivity) activity).picPath = file.getAbsolutePath();
		} else if (activity.getClass().equals(ShangquanCmtActivity.class)) {
			((ShangquanCmtActivity) activity).picPath = file.getAbsolutePath();
		}else if (activity.getClass().equals(EditSignatureActivity.class)) {
			((EditSignatureActivity) activity).picPath = file.getAbsolutePath();
		} else if (activity.getClass().equals(BizcardShowActivity.class)) {
			((BizcardShowActivity) activity).picPath = file.getAbsolutePath();
		} else if (activity instanceof WanshanOrgActivity) {
			((WanshanOrgActivity) activity).picPath = file.getAbsolutePath();
		}else if (activity instanceof WanSZLActivity) {
			((WanSZLActivity) activity).picPath = file.getAbsolutePath();
		}

		Uri uri = Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, request_code);
	}

	/**
	 * Reads the first count children of inputLayout. Button children and rows tagged "skip" are
	 * passed over; every other child must be a LinearLayout whose tag is the descriptor map. Valid
	 * fields are put into contentMap (id to value) and intentlist. The result map carries title,
	 * empty and, when present, errors.
	 */
	public static Map<String, Object> getValueFromInputLayout(int count,Map<String,String> contentMap,List<Map<String,String>> intentlist,String title,LinearLayout inputLayout) throws JSONException {
		Boolean empty = true;
		List<String> errors = new ArrayList<String>();
		for(int j =0; j <count; j++){
			if (!inputLayout.getChildAt(j).getClass().equals(Button.class)) {
				LinearLayout layout = (LinearLayout) inputLayout.getChildAt(j);
				if (layout.getTag() != null
						&& "skip".equals(layout.getTag().toString())) {
					continue;
				}
				View valueView = layout.findViewById(R.id.value);
				String value = "";
				Map<String,String> intentMap = (Map<String, String>) layout.getTag();
				String component = intentMap.get("component");
				if (component.equals("EditText")) {
					if (component.equals("EditText")&&
							("Int".equals(intentMap.get("type")) || "Money".equals(intentMap.get("type"))) 
							&& "".equals(value.trim())) {
					}
					value = ((EditText) valueView).getText().toString();
				} else if (component.equals("Spinner")) {
					value = ((TextView) valueView).getText().toString();
				} else if (component.equals("Employee")) {
					// Employee rows give their tag (the key set from a default or option) rather
					// than the visible name.
					if (valueView.getTag() != null) {
						value = valueView.getTag().toString();
					}

				} else if (component.equals("Date")) {
					value = ((TextView) valueView).getText().toString();
				} else if (component.equals("DateTime")) {
					value = ((TextView) valueView).getText().toString();
				} else if (component.equals("LongText")) {
					value = ((EditText) valueView).getText().toString();
				} else if (component.equals("Location")) {
					value = ((TextView) valueView).getText().toString();
				} else if (component.equals("Telephone")) {
					value = ((EditText) valueView).getText().toString();
				} else if (component.equals("Attachment")) {
					// Here Attachment and Images read the List tag that createComponent put on the
					// value view. Each map is copied into a JSON object with four keys, and an
					// empty list gives "[]".
					if (valueView.getTag()!=null) {
						List<Map<String,String>> list = (List<Map<String, String>>) valueView.getTag();
						JSONArray paramArray = new JSONArray();
						for (Map<String,String> m : list) {
							JSONObject json = new JSONObject();
							json.put("fileNum", m.get("fileNum"));
							json.put("cloudPath", m.get("cloudPath"));
							json.put("cloudType", m.get("cloudType"));
							json.put("localPath", m.get("localPath"));
							paramArray.put(json);
						}
						value = paramArray.toString();
					}
				} else if (component.equals("Images")) {
					if (valueView.getTag()!=null) {
						List<Map<String,String>> list = (List<Map<String, String>>) valueView.getTag();
						JSONArray paramArray = new JSONArray();
						for (Map<String,String> m : list) {
							JSONObject json = new JSONObject();
							json.put("fileNum", m.get("fileNum"));
							json.put("cloudPath", m.get("cloudPath"));
							json.put("cloudType", m.get("cloudType"));
							json.put("localPath", m.get("localPath"));
							paramArray.put(json);
						}
						value = paramArray.toString();
					}
				}  else if (component.equals("Record")) {
					// Record gives "{}" when nothing is tagged, which isFieldEmpty treats as
					// empty.
					JSONObject json = new JSONObject();
					if (valueView.getTag()!=null) {
						Map<String,String> m = (Map<String, String>) valueView.getTag();
						json.put("fileNum", m.get("fileNum"));
						json.put("cloudPath", m.get("cloudPath"));
						json.put("cloudType", m.get("cloudType"));
						json.put("localPath", m.get("localPath"));
					}
					value = json.toString();
				} else if (component.equals("Url")) {
					value = ((EditText) valueView).getText().toString();
				} else if (component.equals("Percent")) {
					value = ((EditText) valueView).getText().toString();
				}else if (component.equals("Product")) {
					// A Product tag made only of separators (one, two or three "<=@=>") is treated
					// as no selection and leaves value "".
					if (valueView.getTag() != null
							&& !valueView.getTag().equals("")
							&& !"<=@=>".equals(valueView
									.getTag().toString())
							&& !"<=@=><=@=>"
									.equals(valueView.getTag().toString())
							&& !"<=@=><=@=><=@=>"
									.equals(valueView.getTag().toString())) {
						value = valueView.getTag().toString();
					}
				}
				
				
				
				// Only fields that pass validation are recorded. A field that fails adds its
				// message to errors and is left out of contentMap and intentlist.
				boolean currentFieldEmpty = isFieldEmpty(intentMap, value);
				if (validateField(errors, intentMap, value, currentFieldEmpty)) {
					// empty stays true only while every valid field read so far is empty.
					if (!currentFieldEmpty) {
						empty = false;
					}
					
						intentMap.put("value", value);
						intentlist.add(intentMap);
						contentMap.put(intentMap.get("id"), value);
						// The first child decides the title. Media fields give a placeholder such
						// as "[picture]", Employee gives the visible name, and the rest give the
						// raw value.
						if (j == 0) {
							if (component.equals("Employee")) {
								title = ((TextView) valueView).getText().toString();
							} else if (component.equals("Attachment")) {
								if (!"".equals(value)) {
									title="[file]";
								}
							} else if (component.equals("Images")) {
								if (!"".equals(value)) {
									title="[picture]";
								}
							}  else if (component.equals("Video")) {
								if (!"".equals(value)) {
									title="[video]";
								}
							} else if (component.equals("Record")) {
								if (!"{}".equals(value)) {
									title="[voice]";
								}
							} else {
								title = value;
							}
						}
				}
			}
		}
		// title is returned through the map, because assigning the parameter above does not reach
		// the caller.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("empty", empty);
		// Each message is followed by a newline, so two errors give "msgA\nmsgB\n".
		if (errors.size() > 0) {
			StringBuilder errs = new StringBuilder();
			for(String err: errors) {
				errs.append(err + "\n");
			}
			map.put("errors", errs.toString());
		}
		return map;

	
	}

	/**
	 * Reads every row of inputLayout in order and builds the stored JSON under "contentValue". It
	 * also updates the static credential fields while reading. Rows are read through
	 * getValueFromLayoutComponent, which reads the child tags of media rows rather than a List
	 * tag.
	 */
	public static Map<String,Object> getValueFromInputLayout4CreateNote(CreateNoteActivity activity,LinearLayout inputLayout) throws JSONException {
		
		List<Map<String, String>> intentlist = new ArrayList<Map<String, String>>();
		Boolean empty = true;
		String title = "";
		List<String> errors = new ArrayList<String>();
		Boolean isWindow = "10.22".equals(activity.systemCode);
		for (int j = 0; j < inputLayout.getChildCount(); j++) {// 控件的校验
			// Buttons placed among the rows are not form fields and are passed over.
			if (inputLayout.getChildAt(j).getClass().equals(Button.class)) {
				continue;
			}
			LinearLayout layout = (LinearLayout) inputLayout.getChildAt(j);

			if (layout.getTag() != null
					&& "skip".equals(layout.getTag().toString())) {
				continue;
			}
			View valueView = layout.findViewById(R.id.value);
					
			Map<String,String> intentMap = (Map<String, String>) layout.getTag();
			String component = intentMap.get("component");
			
			String value = getValueFromLayoutComponent(valueView, component);
			boolean currentFieldEmpty = isFieldEmpty(intentMap, value);
			if (validateField(errors, intentMap, value, currentFieldEmpty)) {

				if (!currentFieldEmpty) {
					empty = false;
				}
				
				// When the options contain "Service#", the read value is not written to value.
				// transFormIntentListToJsonArray then falls back to the row's selectedKey entry
				// for that field.
				if (intentMap.containsKey("options")) {
					String options = intentMap.get("options");
					if (!options.contains("Service#")) {
						intentMap.put("value", value);
					}

				} else {
					intentMap.put("value", value);
				}
				// showValue always gets what the row displayed, even when value was kept back
				// above.
				intentMap.put("showValue", value);//记录显示的值value
				intentlist.add(intentMap);
				if (j == 0) { // 第一个控件
					// Only the first child, if valid, sets the title; later rows leave it alone.
					title = getTitleFromField(component, valueView, value);
				}
				
				//获得证件类型id
				if (intentMap.get("id").equals("credential_type")) {
					// The credential type must come before the number row in the layout, because
					// the number check below reads zhengJianlx when it reaches the number row.
					zhengJianlx =value;
				}
				
				if(activity instanceof CreateNoteActivity){
					String fid = activity.fid;
					//校验证件号、证件类型
					if (zhengJianlx !=null && zhengJianlx.equals("身份证号")) {
						isShenfenZ = zhengJianlx.equals("身份证号");
						if (intentMap.get("id").equals("credential_no")) {
							// Accepts 14 digits plus one letter or digit (15 characters), or 17
							// digits plus one (18). For example 17 digits followed by "X" matches,
							// and 16 digits do not.
							Pattern idNumPattern = Pattern.compile("(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])");  
							Matcher m = idNumPattern.matcher(value); 
							zjhRightOrNot = m.matches();
						}
					}
				}
				
			}

		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("empty", empty);
		if (errors.size() > 0) {
			StringBuilder errs = new StringBuilder();
			for(String err: errors) {
				errs.append(err + "\n");
			}
			map.put("errors", errs.toString());
		}
		
		// contentValue is null if building any JSON object fails, since the conversion then stops
		// and returns null.
		JSONArray jsonArr = transFormIntentListToJsonArray(intentlist);
		map.put("contentValue", jsonArr);
		return map;
	}

	/**
	 * Media fields also count as empty when they hold the serialised empty form: "[]" for
	 * Attachment and Images, "{}" for Record. Everything else defers to Utils.isStrictlyEmpty.
	 */
	private static boolean isFieldEmpty(Map<String, String> intentMap,
			String value) {
		boolean isEmpty = false;
		String component = intentMap.get("component");
		if ("Attachment".equals(component)) {
			if (Utils.isStrictlyEmpty(value) || "[]".equals(value)) {
				isEmpty = true;
			}
		} else if ("Images".equals(component)) {
			if (Utils.isStrictlyEmpty(value) || "[]".equals(value)) {
				isEmpty = true;
			}
		} else if ("Record".equals(component)) {
			if (Utils.isStrictlyEmpty(value) || "{}".equals(value)) {
				isEmpty = true;
			}
		} else {
			isEmpty = Utils.isStrictlyEmpty(value);
		}
		return isEmpty;
	}

	/**
	 * Turns each recorded field map into a JSON object. With org.json, put with a null value
	 * removes the key, so a map without display, showValue or multiselect simply leaves that key
	 * out. Any JSONException drops the whole array and returns null.
	 */
	private static JSONArray transFormIntentListToJsonArray(
			List<Map<String, String>> intentlist) {
		JSONArray jArray = new JSONArray();
		for (Map<String, String> m : intentlist) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("display", m.get("display"));
				// value falls back to selectedKey, which covers the fields whose value was kept
				// back because their options contain "Service#".
				jsonObj.put("value", m.containsKey("value")? m.get("value"): m.get("selectedKey"));
				jsonObj.put("showValue", m.get("showValue")); //添加显示的值
				jsonObj.put("id", m.get("id"));
				jsonObj.put("notnull", m.get("notnull"));
				jsonObj.put("component", m.get("component"));
				if (m.get("parentKey") != null)
					jsonObj.put("parentKey", m.get("parentKey"));
				if (m.get("parentValue") != null)
					jsonObj.put("parentValue",
							m.get("parentValue"));
				if (m.get("mappingfield") != null)
					jsonObj.put("mappingfield",
							m.get("mappingfield"));
				if (m.get("dealType") != null)
					jsonObj.put("dealType", m.get("dealType"));
				if (m.get("type") != null)
					jsonObj.put("type", m.get("type"));
				// options is written only for Spinner and Employee, matching the rows that carry
				// it.
				if ("Spinner".equals(m.get("component"))
						|| "Employee".equals(m.get("component"))) {
					jsonObj.put("options", m.get("options"));
				}
				jsonObj.put("multiselect", m.get("multiselect"));
				jArray.put(jsonObj);
			} catch (JSONException e) {
				Log.e("CreateNoteActivity", e.getMessage());
				jArray = null;
				break;
			}
		}
		return jArray;
	}

	/**
	 * Title text for the first field: the visible name for Employee, a bracketed placeholder for
	 * media fields that hold anything, and the raw value otherwise. For example a Record value
	 * "{}" gives "", and any other Record value gives "[voice]".
	 */
	private static String getTitleFromField(String component, View valueView,
			String value) {
		String title = "";
		if (component.equals("Employee")) {
			title = ((TextView) valueView).getText().toString();
		} else if (component.equals("Attachment")) {
			if (!"".equals(value)) {
				title = "[file]";
			}
		} else if (component.equals("Images")) {
			if (!"".equals(value)) {
				title = "[picture]";
			}
		} else if (component.equals("Video")) {
			if (!"".equals(value)) {
				title = "[video]";
			}
		} else if (component.equals("Record")) {
			if (!"{}".equals(value)) {
				title = "[voice]";
			}
		} else {
			title = value;
		}
		return title;
	}

	/**
	 * Reads one row's value. Text rows use their text; Employee, Location, Switch and Record use
	 * the value view's tag; Attachment and Images turn each child's tag into JSON; Product joins
	 * text and tag. Components not listed give "".
	 */
	private static String getValueFromLayoutComponent(View valueView, String component)
			throws JSONException {
		String value = "";
		if (component.equals("EditText")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Spinner")) {
			value = ((TextView) valueView).getText().toString();
		} else if (component.equals("Employee")) {
			if (valueView.getTag() != null) {
				value = valueView.getTag().toString();
			}

		} else if (component.equals("Date")) {
			value = ((TextView) valueView).getText().toString();
		} else if (component.equals("DateTime")) {
			value = ((TextView) valueView).getText().toString();
		} else if (component.equals("LongText")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Location")) {
			// Location gives its tag, the full "address:lat,lon" string, rather than the address
			// text shown. Without a tag it gives "".
			if (valueView.getTag() != null) {
				value = ((TextView) valueView).getTag().toString();
			} else {
				value = "";
			}
		} else if (component.equals("Telephone")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Attachment")) {
			LinearLayout parent = ((LinearLayout) valueView);
			int n = parent.getChildCount();
			JSONArray paramArray = new JSONArray();
			// Each child of the value layout is one attachment. A String tag is a local path not
			// yet uploaded, a Map tag is an uploaded file, and children with no tag are skipped.
			// For example a single pending "/d/a.pdf" gives
			// [{"un_upload":true,"path":"/d/a.pdf","type":"file"}].
			for (int i = 0; i < n; i++) {
				Object obj = parent.getChildAt(i).getTag();
				if(obj == null) {
					continue;
				}
				if(obj instanceof String) { 
					//未上传，tag中保存的是本地路径
					JSONObject json = new JSONObject();
					json.put("un_upload", true);
					json.put("path", obj.toString());
					json.put("type", "file");
					paramArray.put(json);
				} else if(obj instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String> m = (Map<String, String>) obj;
					JSONObject json = new JSONObject();
					json.put("fileNum", m.get("fileNum"));
					json.put("cloudPath", m.get("cloudPath"));
					json.put("cloudType", m.get("cloudType"));
					json.put("localPath", m.get("localPath"));
					json.put("_local_uuid", m.get("_local_uuid"));
					paramArray.put(json);
				}
			}
			value = paramArray.toString();
		} else if (component.equals("Images")) {
			LinearLayout parent = (LinearLayout) valueView;
			int n = parent.getChildCount();
			JSONArray paramArray = new JSONArray();
			// Same scheme as attachments, with type "image". These objects are what
			// createComponent4Edit reads back when the form is edited again.
			for (int i = 0; i < n; i++) {
				Object obj = parent.getChildAt(i).getTag();
				if(obj == null) {
					continue;
				}
				if(obj instanceof String) { 
					//未上传，tag中保存的是本地路径
					JSONObject json = new JSONObject();
					json.put("un_upload", true);
					json.put("type", "image");
					json.put("path", obj.toString());
					paramArray.put(json);
				} else if(obj instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String> m = (Map<String, String>) obj;
					JSONObject json = new JSONObject();
					json.put("fileNum", m.get("fileNum"));
					json.put("cloudPath", m.get("cloudPath"));
					json.put("cloudType", m.get("cloudType"));
					json.put("localPath", m.get("localPath"));
					json.put("_local_uuid", m.get("_local_uuid"));
					paramArray.put(json);
				}
			}
			value = paramArray.toString();
		} else if (component.equals("Record")) {
			// A String tag (a freshly recorded file name) is marked un_upload with type audio. A
			// Map tag carries the uploaded file's keys. No tag gives "{}".
			JSONObject json = new JSONObject();
			Object obj = valueView.getTag();
			if (obj != null) {
				if(obj instanceof String) {
					json.put("un_upload", true);
					json.put("type", "audio");
					json.put("path", obj.toString());
				} else if(obj instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String> m = (Map<String, String>) obj;
					json.put("fileNum", m.get("fileNum"));
					json.put("cloudPath", m.get("cloudPath"));
					json.put("cloudType", m.get("cloudType"));
					json.put("localPath", m.get("localPath"));
					json.put("_local_uuid", m.get("_local_uuid"));
				}
				
			}
			value = json.toString();
		} else if (component.equals("Url")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Percent")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Product")) {
			// Product value is the shown text, then "<=@=>", then the tag. For example text
			// "Widget" and tag "p42" give "Widget<=@=>p42".
			if (valueView.getTag() != null) {
				value = ((TextView) valueView).getText() + "<=@=>"
						+ valueView.getTag().toString();
			}
		}else if(component.equals("Switch")){
			if(valueView.getTag()!=null){
				value = valueView.getTag().toString();
			}
			
		}
		return value;
	}

    // 校验单个表单字段，出错时把提示加入 errors 并返回 false
    private static boolean validateField(List<String> errors, Map<String, String> intentMap, String value, boolean isFieldEmpty) {
        // A required field that is empty fails at once. A non-required empty field still goes
        // through the format checks below, which pass for "".
        boolean isRequired = "yes".equals(intentMap.get("notnull"));
        boolean valid;
        if (isRequired && isFieldEmpty) {
            errors.add(I18NUtil.getMessage(R.string.value_no_allow_blank, new Object[]{intentMap.get("display")}));
            valid = false;
        } else {
            if ("EditText".equals(intentMap.get("component"))) {
                if (intentMap.containsKey("type")) {
                    String type = intentMap.get("type");
                    // A lone "." in an Int or Money EditText counts as a format error and returns
                    // at once.
                    if ((type.equals("Int") || type.equals("Money")) && value.equals(".")) {
                        errors.add(I18NUtil.getMessage(R.string.field_format_wrong, new Object[]{intentMap.get("display")}));
                        return false;
                    }
                }
                // EditText values are limited to 255 characters; a 256-character value adds the
                // length message and fails.
                if (value.length() > 255) {
                    errors.add(I18NUtil.getMessage(R.string.value_no_exceed_count, new Object[]{intentMap.get("display"), Integer.valueOf(255)}));
                    return false;
                }
            }
            if (intentMap.get("component").equals("Percent") && value.equals(".")) {
                errors.add(I18NUtil.getMessage(R.string.field_format_wrong, new Object[]{intentMap.get("display")}));
                valid = false;
            } else if ("Url".equals(intentMap.get("component")) && !value.trim().equals("") && !Checker.isURL(value)) {
                errors.add((String) intentMap.get("display") + ",请输入正确的网址");
                valid = false;
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Renders stored process-form JSON as read-only rows in layout. The activity must be
     * NewsDetailActivity or ProcessHistoryActivity, since any other class fails the cast in the
     * else branch. Each entry becomes one row plus a 1 px divider, and the separate location line
     * is shown or hidden last.
     */
    public static void buildTextViewOfMsg4ProcessForm(String json, String location, String formValue, String create_user_account, final Activity activity, LinearLayout layout, final String qyescode) throws JSONException {
        String TAG = null;
        LinearLayout first_mst_layout = null;
        TextView locationTextView = null;
        if (activity.getClass().equals(NewsDetailActivity.class)) {
            first_mst_layout = ((NewsDetailActivity) activity).first_mst_layout;
            TAG = "NewsDetailActivity";
            locationTextView = ((NewsDetailActivity) activity).locationTextView;
        } else {
            TAG = "ProcessHistoryActivity";
            locationTextView = ((ProcessHistoryActivity) activity).locationTextView;
        }

        // Clearing first means each call replaces the rows rather than appending to them.
        layout.removeAllViews();
        //修改按钮
        if (first_mst_layout != null && (!create_user_account.equals(QyesApp.curAccount) || formValue.equals("文本消息"))) {
            first_mst_layout.findViewById(R.id.modify).setVisibility(View.INVISIBLE);
        }
        if (formValue.equals("文本消息")) {
            activity.getLayoutInflater();
            LinearLayout tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);

            // Plain text messages are rendered as HTML after emoticon replacement, with newlines
            // turned into <br>, and without a label.
            String s = Utils.replaceEmotionalChars(json);
            if (s != null) {
                s = s.replace("\n", "<br>");
            }
            ((TextView) tvlayout.findViewById(R.id.value)).setText(Html.fromHtml(s, Utils.createImageGetter(activity), null));
            ((TextView) tvlayout.findViewById(R.id.display)).setVisibility(View.GONE);

            ((TextView) tvlayout.findViewById(R.id.value)).getText().toString();
            ((TextView) tvlayout.findViewById(R.id.display)).getText().toString();
            layout.addView(tvlayout);
        } else {
            JSONArray json2 = new JSONArray(json);

            String display = null;
            for (int j = 0; j < json2.length(); j++) {
                JSONObject jobj = json2.getJSONObject(j);
                // Entries need a label or display and a value; others are not rendered.
                if ((jobj.has("label") || jobj.has("display")) && jobj.has("value")) {
                    String st;
                    if (jobj.has("display")) {
                        st = jobj.getString("display");
                    } else {
                        st = jobj.getString("label");
                    }
                    display = Utils.plusTextViewWrap(st);
                    String id_temp = null;
                    if (jobj.has("id")) {
                        id_temp = jobj.getString("id");
                    }
                    final String id = id_temp;
                    final String value = jobj.getString("value");
                    String component = jobj.getString("component");
                    LinearLayout tvlayout = null;
                    if (component.equals("Record")) {
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.record, null);
                        // Record rows use the second form-item height and hide their record and
                        // delete controls, so they only play back.
                        int h = new Float(activity.getResources().getDimension(R.dimen.item_form_height2)).intValue();
                        tvlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
                        tvlayout.setBackgroundDrawable(null);
                        tvlayout.findViewById(R.id.icon).setVisibility(View.GONE);
                        ((View) tvlayout.findViewById(R.id.del)).setVisibility(View.GONE);
                        ImageButton audioBtn = (ImageButton) tvlayout.findViewById(R.id.value);
                        try {
                            ((TextView) tvlayout.findViewById(R.id.display)).setText(jobj.has("display") ? jobj.getString("display") : jobj.getString("label"));
                            if (value != null && !"".equals(value) && !"null".equals(value)) {
                                JSONObject json3 = new JSONObject(value);
                                if (json3.has("localPath")) {    // 流程表单录音
                                    audioBtn.setVisibility(View.VISIBLE);
                                    ((RelativeLayout)(audioBtn.getParent())).setVisibility(View.VISIBLE);//语音所在布局可见
                                    // A local copy is played directly. Otherwise the file is
                                    // downloaded by fileNum under the name taken from cloudPath,
                                    // which keeps its leading separator ("/a/b/c.amr" gives
                                    // "/c.amr").
                                    if (new File(json3.getString("localPath")).exists()) {
                                        Utils.bindAudioPlayer(audioBtn, new File(json3.getString("localPath")).getAbsolutePath(), activity);
                                    } else {
                                        String cloudPath = json3.getString("cloudPath");
                                        String displayName = cloudPath.substring(cloudPath.lastIndexOf(File.separator));
                                        // In debug mode a missing fileNum shows a toast, and
                                        // continue skips adding this row and its divider.
                                        if (!json3.has("fileNum") && QyesApp.debug) {
                                            Toast.makeText(activity, "表单字段 录音   fileName=" + displayName + ",path" + cloudPath + ",没有fileNum", Toast.LENGTH_SHORT).show();
                                            continue;
                                        } else {
                                            Utils.downloadAmr(json3.getString("fileNum"), displayName, audioBtn, activity, qyescode);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                            if (QyesApp.debug) {
                                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, R.string.data_wrong, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (component.equals("Attachment")) {// 附件
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.attachment, null);
                        tvlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        tvlayout.setBackgroundDrawable(null);
                        tvlayout.findViewById(R.id.icon).setVisibility(View.GONE);
                        try {
                            ((TextView) tvlayout.findViewById(R.id.display)).setText(jobj.has("display") ? jobj.getString("display") : jobj.getString("label"));
                            if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                                JSONArray paramArray = new JSONArray(value);
                                // Each array element gets its own item row, added before the entry
                                // is checked, so an element without localPath leaves an item with
                                // no name or click action.
                                for (int i = 0; i < paramArray.length(); i++) {
                                    activity.getLayoutInflater();
                                    LinearLayout itemLayou = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.item_attachment, null);
                                    ((LinearLayout) tvlayout.findViewById(R.id.value)).addView(itemLayou);
                                    itemLayou.findViewById(R.id.del).setVisibility(View.GONE);

                                    JSONObject json3 = paramArray.getJSONObject(i);

                                    TextView tv = (TextView) itemLayou.findViewById(R.id.name);
                                    if (json3.has("localPath")) {
                                        final String localPath = json3.getString("localPath");
                                        if (new File(localPath).exists()) {
                                            // The shown name drops everything up to the first
                                            // underscore: "123_my_report.pdf" becomes
                                            // "my_report.pdf".
                                            String name = localPath.substring(localPath.lastIndexOf(File.separator) + 1);
                                            String fileName = name;
                                            if (name.contains("_")) {
                                                fileName = name.substring(name.indexOf("_") + 1);
                                            }
                                            tv.setText(fileName);
                                            tv.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Utils.openFile(localPath, activity);
                                                }
                                            });
                                        } else {
                                            final String cloudPath = json3.getString("cloudPath");
                                            // When the local file is gone, the name after the last
                                            // "/" of cloudPath is shown and a tap downloads by
                                            // fileNum.
                                            String displayName = cloudPath.substring(cloudPath.lastIndexOf("/") + 1);
                                            tv.setText(displayName);
                                            if (!json3.has("fileNum") && QyesApp.debug) {
                                                Toast.makeText(activity, "表单字段  附件  fileName=" + displayName + ",path" + cloudPath + ",没有fileNum", Toast.LENGTH_SHORT).show();
                                            } else {
                                                final String fileNum = json3.getString("fileNum");
                                                tv.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Utils.downloadAttachment(fileNum, displayName, activity, qyescode);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                            if (QyesApp.debug) {
                                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, R.string.data_wrong, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (component.equals("Images")) {// 图片
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.imgview_wrapgridview, null);
                        WrapContentGridView gridView = (WrapContentGridView) tvlayout.findViewById(R.id.flipper_attach);
                        try {
                            ((TextView) tvlayout.findViewById(R.id.display)).setText(jobj.has("display") ? jobj.getString("display") : jobj.getString("label"));
                            if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                                List<String> pathes = new ArrayList<String>();

                                JSONArray jsonarray = new JSONArray(value);
                                for (int i = 0; i < jsonarray.length(); i++) {
                                    JSONObject json3 = jsonarray.getJSONObject(i);
                                    // Images with an existing local copy show from disk; otherwise
                                    // the server image path built from cloudPath is used. Elements
                                    // without localPath are skipped.
                                    if (json3.has("localPath")) {
                                        if (new File(json3.getString("localPath")).exists()) {
                                            pathes.add(json3.getString("localPath"));
                                        } else {
                                            pathes.add(ApplicationFileServiceInvoker.getImagePath(qyescode, json3.getString("cloudPath")));
                                        }
                                    }
                                }

                                if (pathes.size() > 0) {
                                    gridView.setVisibility(View.VISIBLE);
                                    PicturesGridViewAdapter picturesGriview = new PicturesGridViewAdapter(activity, pathes);
                                    gridView.setAdapter(picturesGriview);
                                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // A tap opens the full-screen viewer with the tapped
                                            // item's tag.
                                            if (view.getTag() != null) {
                                                String url = view.getTag().toString();
                                                Intent intent = new Intent(activity, StandardImageXML.class);
                                                intent.putExtra("url", url);
                                                activity.startActivity(intent);
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                            if (QyesApp.debug) {
                                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, R.string.data_wrong, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (component.equals("Telephone")) {
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        TextView tv = (TextView) tvlayout.findViewById(R.id.value);
                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            // Phone values are shown formatted but dialled as stored. The CALL
                            // action places the call directly, which requires the CALL_PHONE
                            // permission.
                            tv.setText(Utils.formatPhoneNumber(value));
                            tv.setTextColor(Color.BLUE);
                            tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
                            tv.setClickable(true);
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog dlg = new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.call) + ":" + value).setPositiveButton(
                                            activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + value));
                                                    activity.startActivity(phoneIntent);
                                                }
                                            }).setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                                    dlg.show();
                                }
                            });
                        }
                    } else if (component.equals("Location")) {
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        /** 长文本不换行问题 */
                        if (QyesApp.american) {
                            // 适用于英文自动换行
                            ((TextView) tvlayout.findViewById(R.id.display)).setLayoutParams(new LinearLayout.LayoutParams(new Float(activity.getResources().getDimension(R.dimen.textviewweidth_american)).intValue(), LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        TextView tv = (TextView) tvlayout.findViewById(R.id.value);

                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            // The row shows only the address part. A tap passes the full stored
                            // value to the map screen, which is LocateAddressActivity when the
                            // american flag is set and AMapActivity otherwise.
                            tv.setText(parseLocationValue(value)[0]);
                            tv.setTextColor(Color.BLUE);
                            tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
                            tv.setClickable(true);
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (QyesApp.american) {// 海外填 选择地址
                                        Intent intent = new Intent(activity, LocateAddressActivity.class);
                                        intent.putExtra("address", value);
                                        activity.startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(activity, AMapActivity.class);
                                        intent.putExtra("isShowMe", "Y");
                                        intent.putExtra("address", value);
                                        activity.startActivity(intent);
                                    }
                                }
                            });
                        }
                    } else if (component.equals("Employee")) {// 人员类型
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            // ProcessHistoryActivity shows the raw key first, and a matching
                            // option's name then replaces it. Matching uses key plus dash, so
                            // value "7" matches "7-Name7" but not "70-Other".
                            if (activity.getClass().equals(ProcessHistoryActivity.class)) {
                                ((TextView) tvlayout.findViewById(R.id.value)).setText(value);
                            }
                            if (jobj.has("options")) {
                                JSONArray options = new JSONArray(jobj.getString("options"));
                                for (int i = 0; i < options.length(); i++) {
                                    String option = options.getString(i);
                                    if (option.startsWith(value + "-")) {
                                        ((TextView) tvlayout.findViewById(R.id.value)).setText(option.substring(option.indexOf("-") + 1));
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (component.equals("Percent")) {// 百分比
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            ((TextView) tvlayout.findViewById(R.id.value)).setText(value + "%");
                        }
                    } else if (component.equals("Switch")) {// 开关
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            // "1" shows the yes string; any other non-blank value shows no.
                            if (value.equals("1")) {
                                ((TextView) tvlayout.findViewById(R.id.value)).setText(R.string.yes);
                            } else {
                                ((TextView) tvlayout.findViewById(R.id.value)).setText(R.string.no);
                            }
                        }
                    } else if (component.equals("Url")) {// 网址
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            ((TextView) tvlayout.findViewById(R.id.value)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
                            ((TextView) tvlayout.findViewById(R.id.value)).setText(value);
                            ((TextView) tvlayout.findViewById(R.id.value)).setTextColor(Color.parseColor("#ff9500"));
                            ((TextView) tvlayout.findViewById(R.id.value)).setClickable(true);
                        }
                    } else {
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            String s = Utils.replaceEmotionalChars(value);
                            if (s != null) {
                                s = s.replace("\n", "<br>");
                            }
                            ((TextView) tvlayout.findViewById(R.id.value)).setText(Html.fromHtml(s, Utils.createImageGetter(activity), null));
                        }
                    }
                    // Each rendered row is tagged with the field id (null when the entry has
                    // none).
                    tvlayout.setTag(id);
                    layout.addView(tvlayout);

                    View underline = new View(activity);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    underline.setBackgroundColor(Color.parseColor("#CCCCCC"));
                    params.rightMargin = 10;
                    underline.setLayoutParams(params);
                    layout.addView(underline);
                } else if (jobj.has("fid")) {
                    String topictypeid = jobj.getString("topictypeid");
                }
            }
        }
        // The location line shows only the address part and opens the matching map screen on tap.
        // With no location it is cleared and hidden together with its parent.
        if (location != null && !"".equals(location.trim()) && !"null".equals(location)) {
            locationTextView.setVisibility(View.VISIBLE);
            ((View) (locationTextView.getParent())).setVisibility(View.VISIBLE);//地址所在父布局可见
            String s = parseLocationValue(location)[0];
            locationTextView.setText(s);
            locationTextView.setTextColor(Color.parseColor("#0173d4"));
            locationTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (QyesApp.american) {// 海外填 选择地址
                        Intent intent = new Intent(activity, LocateAddressActivity.class);
                        intent.putExtra("address", location);
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, AMapActivity.class);
                        intent.putExtra("address", location);
                        activity.startActivity(intent);
                    }
                }
            });
        } else {
            locationTextView.setText("");
            locationTextView.setVisibility(View.GONE);
            if(((View) (locationTextView.getParent()))!=null){
                ((View) (locationTextView.getParent())).setVisibility(View.GONE);//地址所在父布局不可见
            }
        }

        // Process forms always hide the location line, even if the block above just showed it.
        if (formValue != null && "流程表单".equals(formValue)) {
            locationTextView.setText("");
            locationTextView.setVisibility(View.GONE);
            if(((View) (locationTextView.getParent()))!=null){
                ((View) (locationTextView.getParent())).setVisibility(View.GONE);//地址所在父布局不可见
            }
        }
    }

	/**
	 * Rebuilds editable rows from saved field maps, as when an entry is edited. Rows are built as
	 * in createComponent, then given their saved values and media items. The map itself becomes
	 * each row's tag, so the readers see the saved keys, including value and showValue.
	 */
	public static void createComponent4Edit(List<Map<String, String>> values,
			LinearLayout edittextLayout, final Activity activity, final String qyescode)
			throws JSONException {

		// Only CreateNoteActivity supplies the bitmap list. Pending Images entries add to it, so
		// that path requires CreateNoteActivity.
		final List<Bitmap> recycleBitmapList = activity.getClass().equals(CreateNoteActivity.class) ? ((CreateNoteActivity)activity).recycleBitmapList : null;
		
		Drawable error_drawable = activity.getResources().getDrawable(R.drawable.error);
		error_drawable.setBounds(0, 0, error_drawable.getMinimumWidth(),
				error_drawable.getMinimumHeight());
		for (int i = 0; i < values.size(); i++) {
			Map<String, String> childList = values.get(i);
			// The map is wrapped as JSON only so setLayoutFlag can read its keys.
			final JSONObject componentJson = new JSONObject(childList);
			if (childList.containsKey("component")
					&& childList.get("component") != null) {
				
				boolean enabale_flag = true;
				// Only an editable entry of exactly "false" disables the row.
				if(childList.containsKey("editable") && childList.get("editable").equals("false")){
					enabale_flag = false;
				}
				
				String component = childList.get("component");
				String type = childList.get("type");
				String label = childList.containsKey("display")?childList.get("display"):childList.get("label");
				LinearLayout view = null;
				List<String> finalSpinList = null;
				if (component.equals("EditText")) {
					if("Int".equals(type) || "Money".equals(type))
						view = (LinearLayout) activity.getLayoutInflater()
								.inflate(R.layout.digitaledittext, null);
					else
						view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.edittext, null);
					if(!enabale_flag){
						((EditText)view.findViewById(R.id.value)).setEnabled(false);					
					}
						
					// In the tuwen form of CreateNoteActivity, only the title row gets an id (a
					// fixed one) and the others get none. Every other activity or form draws a
					// counter id and is recorded by setLayoutFlag.
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())){
						if(((CreateNoteActivity) activity).formName != null && QyesApp.TUWEN.equals(((CreateNoteActivity) activity).formName)){
							if(QyesApp.TITLE.equals(label)){
								view.setId(R.id.tuwen_title_component_id);
							}
						}
						else{
							view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
							setLayoutFlag(activity, componentJson,view.getId(),view);
						}
					}
					else{
						view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, componentJson,view.getId(),view);
					}
				} else if (component.equals("LongText")) {
					// The vertical LongText layout is used when the saved form has exactly one
					// field.
					if(values.size()==1){
						view = (LinearLayout) activity.getLayoutInflater()
								.inflate(R.layout.longtext_vertical, null);
					}else{
						view = (LinearLayout) activity.getLayoutInflater()
								.inflate(R.layout.longtext, null);
					}
					
					if(!enabale_flag){
						((EditText)view.findViewById(R.id.value)).setEnabled(false);					
					}
					
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())){
						if(((CreateNoteActivity) activity).formName != null && QyesApp.TUWEN.equals(((CreateNoteActivity) activity).formName)){
							if(QyesApp.SUMMARY.equals(label)){
								view.setId(R.id.tuwen_summary_component_id);
							}
						}
						else{
							view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
							setLayoutFlag(activity, componentJson,view.getId(),view);
						}
					}
					else{
						view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, componentJson,view.getId(),view);
					}
				} else if (component.equals("Percent")) {
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.percent, null);
					if(!enabale_flag){
						((EditText)view.findViewById(R.id.value)).setEnabled(false);					
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
				} else if (component.equals("Url")) {
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.url, null);
					
					if(!enabale_flag){
						((EditText)view.findViewById(R.id.value)).setEnabled(false);					
					}
					
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())){
						if(QyesApp.ARTICLE_LINK.equals(label) && ((CreateNoteActivity) activity).formName != null && QyesApp.TUWEN.equals(((CreateNoteActivity) activity).formName)){
							view.setId(R.id.tuwen_article_link_component_id);
						}
						else{
							view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
							setLayoutFlag(activity, componentJson,view.getId(),view);
						}
					}
					else{
						view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, componentJson,view.getId(),view);
					}					
				} else if (component.equals("Date")) {
					view = new MyDate(activity, true);
					if(!enabale_flag){
						view.setOnClickListener(null);
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
				} else if (component.equals("Location")) {
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.date, null);
					if(!enabale_flag){
						view.setOnClickListener(null);
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
				} else if (component.equals("Telephone")) {
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.digitaledittext, null);
					if(!enabale_flag){
						((EditText)view.findViewById(R.id.value)).setEnabled(false);					
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
				} else if (component.equals("DateTime")) {
					view = new MyDate(activity, false);
					if(!enabale_flag){
						view.setOnClickListener(null);
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
				} else if (component.equals("Attachment")) {
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.attachment, null);
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);			
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
				}
				else if(component.equals("Record")){
					view = (LinearLayout)activity.getLayoutInflater().inflate(
							R.layout.record, null);
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);
					}
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
					setLayoutFlag(activity, componentJson,view.getId(),view);
					
				}
				else if (component.equals("Images")) {					
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.images, null);
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);			
					}
					
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())){
						if(((CreateNoteActivity) activity).formName != null && QyesApp.TUWEN.equals(((CreateNoteActivity) activity).formName)){
							if(QyesApp.COVER.equals(label)){
								view.setId(R.id.tuwen_cover_component_id);
							}
							else if(QyesApp.PICTURE_LIST.equals(label)){
								view.setId(R.id.tuwen_piclist_component_id);
							}
						}
						else{
							view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
							setLayoutFlag(activity, componentJson,view.getId(),view);
						}
					}
					else{
						view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, componentJson,view.getId(),view);
					}
				} else if (component.equals("Spinner")) {
					
					final boolean multi_flag = "yes".equals(childList
							.get("multiselect")) ? true : false;

					// options must hold a JSON array string, because it is parsed without a check.
					JSONArray array = new JSONArray(childList.get("options"));
					List<String> spinList = new ArrayList<String>();
					
					for (int j = 0; j < array.length(); j++) {
						spinList.add(array.getString(j));
					}

						// Post-increment takes the current counter as this spinner's id, and the
						// same number is passed to FormSpinner as text and set as the view id.
						int id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++;
						view = new FormSpinner(activity,childList.get("id"), spinList, false, multi_flag,String.valueOf(id));						
						
						view.setId(id);
						setLayoutFlag(activity, componentJson,id,view);
						// The option list is kept so the Employee branch below can map the saved
						// key to a name.
						finalSpinList = spinList;

					if(!enabale_flag){
						view.setOnClickListener(null);				
					}
				} else if (component.equals("Employee")) {
					JSONArray array = new JSONArray(childList.get("options"));
					List<String> spinList = new ArrayList<String>();

					for (int j = 0; j < array.length(); j++) {
						spinList.add(array.getString(j));
					}
						int id = CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++;
						view = new FormSpinner(activity,childList.get("id"), spinList, true,String.valueOf(id));						
						
						view.setId(id);						
						setLayoutFlag(activity, componentJson,id,view);
						finalSpinList = spinList;

						if(!enabale_flag){
							view.setOnClickListener(null);					
						}
				}
				else if(component.equals("Product")){					
					view = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.date, null);		
					((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.u18);
					final View valueview = view.findViewById(R.id.value);
					// The tag is set only for a real product value, not for separator-only
					// strings, so getValueFromLayoutComponent gives "" for those.
					if (childList.get("value") != null && !childList.get("value").equals("") && !"null".equals(childList.get("value")) && !"<=@=>".equals(childList.get("value")) && !"<=@=><=@=>".equals(childList.get("value")) && !"<=@=><=@=><=@=>".equals(childList.get("value"))) {
						valueview.setTag(childList.get("value"));
					}
					
					if(activity.getClass().toString().equals(CreateNoteActivity.class.toString())){
						if(QyesApp.RELATED_PRODUCT.equals(label) && ((CreateNoteActivity) activity).formName != null && QyesApp.TUWEN.equals(((CreateNoteActivity) activity).formName)){
							view.setId(R.id.tuwen_product_component_id);
						}
						else{
							view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
							setLayoutFlag(activity, componentJson,view.getId(),view);
						}
					}
					else{
						view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT++);
						setLayoutFlag(activity, componentJson,view.getId(),view);
					}
					
					view.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {			
							Intent intent = new Intent(activity,NewsList4TuwenActivity.class);
							intent.putExtra("isProductList", true);
							intent.putExtra("qyescode", qyescode);
							if(activity.getClass().equals(CreateNoteActivity.class))
								((CreateNoteActivity)activity).valueview = valueview;
							else
								((NewsDetailActivity)activity).valueview = valueview;
							if(activity.getClass().equals(CreateNoteActivity.class))
								activity.startActivityForResult(intent, 2500);
							else
								activity.startActivityForResult(intent, 2500);
						}
					
					});
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);
					}
				}
				else if(component.equals("Switch")){

					view = (LinearLayout)activity.getLayoutInflater().inflate(
							R.layout.switch_component, null);		
					final View valueview = view.findViewById(R.id.value);
					// A saved "1" checks yes and tags "1". Any other non-null value, including "",
					// checks no and tags "0". null or "null" leaves both unchecked with no tag.
					if (childList.get("value") != null && !"null".equals(childList.get("value"))) {
						String value_component_enable = childList.get("value");			
						if(value_component_enable.equals("1")){					
							RadioButton yes = (RadioButton)view.findViewById(R.id.yes);
							yes.setChecked(true);
							valueview.setTag("1");
						}else{
							RadioButton no = (RadioButton)view.findViewById(R.id.no);
							no.setChecked(true);
							valueview.setTag("0");
						}
					}
					
					((RadioGroup)view.findViewById(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

						@Override
						public void onCheckedChanged(RadioGroup group, int checkId) {
							if(checkId == R.id.yes){
								valueview.setTag("1");
							}
							else{
								valueview.setTag("0");
							}
						}
						
					});
					
					if(!enabale_flag){
						((RadioGroup)view.findViewById(R.id.radioGroup)).setOnCheckedChangeListener(null);
					}
			
					view.setId(CreateNoteActivity.ID_FOR_EMPLOYEE_COMPNOENT ++);
					setLayoutFlag(activity, componentJson,view.getId(),view);					
				}
				else{
					// RichText and unknown components are not rendered
					continue;
				}
				// notnull "yes" gives the "*" prefix, the same rule as in createComponent.
				setFieldLabel(view, label,
						"yes".equals(childList.get("notnull")));
				if (childList.get("value") != null && !"null".equals(childList.get("value"))) {
					if (component.equals("Employee") && !"".equals(childList.get("value").trim())) {

						String value = childList.get("value");
						
						// Finds the option whose key is the saved value. For "7" and options
						// ["7-Name7"] the text becomes "Name7" and the tag "7". Without a match
						// the row stays blank.
						for (String str : finalSpinList) {
							if (str.startsWith(value + "-")) {
								((TextView) view.findViewById(R.id.value))
										.setText(str.substring(
												str.indexOf("-") + 1));
								view.findViewById(R.id.value).setTag(childList.get("value"));
								break;
							}
						}
					}
					else if(component.equals("Location")){
						((TextView) view.findViewById(R.id.value))
						.setText(WidgetUtil.parseLocationValue(childList
								.get("value"))[0]);
						((TextView) view.findViewById(R.id.value)).setTag(childList
								.get("value"));
					}
					else if(component.equals("Product")){
						String value = childList.get("value");
						// Only values that split into at least two parts are shown:
						// "Widget<=@=>p42" shows "Widget" and keeps the full value as tag. Values
						// containing two or more separators in a row are ignored.
						if(value != null && !value.equals("") && !value.equals("<=@=>") && !value.contains("<=@=><=@=>") && !value.contains("<=@=><=@=><=@=>")){
							String[] parts = value.split("<=@=>");
							if(parts.length>1){
								((TextView) view.findViewById(R.id.value)).setText(parts[0]);	
								((TextView) view.findViewById(R.id.value)).setTag(value);
							}
						}
					}
					else{	
						// Other rows show showValue when present, else value. Spinner rows also
						// keep it as the tag.
						final View valueview = view.findViewById(R.id.value);
						if (valueview instanceof TextView) {					
								((TextView)valueview).setText(childList.containsKey("showValue")?childList.get("showValue"):childList.get("value"));
						}
						if(component.equals("Spinner")){
							((TextView)valueview).setTag(childList.containsKey("showValue")?childList.get("showValue"):childList.get("value"));							
						}
					}
				}

				// The saved map becomes the row tag, so readers find the original id, component
				// and notnull keys.
				view.setTag(childList);
				
				edittextLayout.addView(view);
				LinearLayout.LayoutParams p = null;
				// Rows after the first get a 20 px top margin here, unlike createComponent.
				if (i > 0) {
					p = (LinearLayout.LayoutParams) view.getLayoutParams();
					p.topMargin = 20;
				}
				if(component.equals("EditText") || component.equals("LongText")|| component.equals("Date") || component.equals("Spinner") || component.equals("Percent") || component.equals("Url")){
				}
				else if (component.equals("Location")) {
					((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.u42);
					if (p == null) {
						p = (LinearLayout.LayoutParams) view.getLayoutParams();
					}
					p.height = new Float(activity.getResources()
							.getDimension(R.dimen.item_form_height)).intValue();

					// As in createComponent, the application object passes the value TextView to
					// PoiAroundSearchActivity, and the result comes back with code 50000.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity,
									PoiAroundSearchActivity.class);
							intent.putExtra("fromCreateNoteActivity",
									true);
							((QYESApplication) activity
									.getApplication())
									.setParameter4transferActivity(v
											.findViewById(R.id.value));	
							activity.startActivityForResult(
									intent, 50000);
						}
					});
					if(!enabale_flag){
						view.setOnClickListener(null);					
					}
				} else if (component.equals("Telephone") || component.equals("DateTime")) {
				} else if (component.equals("Attachment")) {
					// Each saved attachment becomes an item whose tag is read again by
					// getValueFromLayoutComponent. A pending file keeps its path string, and an
					// uploaded file keeps a map of its server keys.
					final LinearLayout valueLayout = (LinearLayout) view.findViewById(R.id.value);
					if (childList.get("value") != null && !"".equals(childList.get("value").trim()) && !"null".equals(childList.get("value"))) {
						
						JSONArray jsonarray = new JSONArray(childList.get("value"));					
						
						for (int k = 0; k < jsonarray.length(); k++) {
							JSONObject json = jsonarray.getJSONObject(k);							
							final LinearLayout itemLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.item_attachment, null);
							valueLayout.addView(itemLayout);
							
							//未上传的文件
							if(json.has("un_upload")){
								// Pending items show the last path segment and open through
								// getFilePathToOpen, which casts the activity to
								// CreateNoteActivity.
								final String path = json.getString("path");
								itemLayout.setTag(path);
								
								TextView tv = (TextView)itemLayout.findViewById(R.id.name);
								tv.setText(path.substring(path.lastIndexOf(File.separator)+1));
								tv.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View v) {
										String filePath = getFilePathToOpen((CreateNoteActivity)activity, ((CreateNoteActivity)activity).msgId, path);
										if(Utils.canOpenFileType(filePath)){							
											Utils.openFile(filePath, activity);
										}
										else{
											Toast.makeText(activity, activity.getResources().getString(R.string.cannot_open_file)+path, Toast.LENGTH_SHORT).show();
										}										
									}
									
								});
							}
							else{
								// Uploaded entries must have all five keys, since each getString
								// throws when one is missing.
								final String fileNum = json.getString("fileNum");	
								final String cloudPath = json.getString("cloudPath");
								String cloudType = json.getString("cloudType");
								final String localPath = json.getString("localPath");
								String uuid = json.getString("_local_uuid");
								TextView tv = (TextView)itemLayout.findViewById(R.id.name);
								Map<String,String> valueMap = new HashMap<String,String>();
								valueMap.put("fileNum", fileNum);
								valueMap.put("cloudPath", cloudPath);
								valueMap.put("cloudType", cloudType);
								valueMap.put("localPath", localPath);	
								valueMap.put("_local_uuid", uuid);
								itemLayout.setTag(valueMap);
								
								// An existing local copy opens directly. Otherwise the name after
								// the last "/" of cloudPath is shown, keeping the "/", and a tap
								// downloads it if the type can be opened.
								if(new File(localPath).exists()){//本地文件存在
									tv.setText(localPath.substring(localPath.lastIndexOf(File.separator)+1));
									tv.setOnClickListener(new View.OnClickListener(){

										@Override
										public void onClick(View v) {
											if(Utils.canOpenFileType(localPath)){							
												Utils.openFile(localPath, activity);
											}
											else{
												Toast.makeText(activity, activity.getResources().getString(R.string.cannot_open_file)+localPath, Toast.LENGTH_SHORT).show();
											}										
										}
										
									});
								}
								else{									
									final String displayName =  cloudPath.substring(cloudPath.lastIndexOf("/"));
									tv.setText(displayName);
									tv.setOnClickListener(new View.OnClickListener(){

										@Override
										public void onClick(View v) {
											if(Utils.canOpenFileType(cloudPath)){
												Utils.downloadAttachment(fileNum, displayName, activity, qyescode);												
											}
											else{
												Toast.makeText(activity, activity.getResources().getString(R.string.cannot_open_file) + displayName, Toast.LENGTH_SHORT).show();
											}
										}
										
									});
								}
								
							}
							
							// Read-only rows hide each item's delete icon, but the listener below
							// is still attached.
							if(!enabale_flag){
								itemLayout.findViewById(R.id.del).setVisibility(View.GONE);
							}
							
							// Removing the item removes it from the value too, since the readers
							// only see remaining children.
							itemLayout.findViewById(R.id.del).setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									valueLayout.removeView(itemLayout);
								}
								
							});
						}
					}
					// The attachment icon returns the chosen file with code 1400, after pointing
					// CreateNoteActivity's valueview at this row's item list.
					view.setMinimumHeight(new Float(activity.getResources()
						.getDimension(R.dimen.item_form_height)).intValue());
					((ImageView)view.findViewById(R.id.icon)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {							
							Intent intent = new Intent(activity,
									FileActivity.class);
							((CreateNoteActivity) activity).valueview = valueLayout;
							activity.startActivityForResult(intent,
									1400);
						}
					});
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);
					}
				} else if (component.equals("Images")) {
					if (p == null) {
						p = (LinearLayout.LayoutParams) view.getLayoutParams();
					}
					p.height = new Float(activity.getResources()
							.getDimension(R.dimen.item_form_height)).intValue();
					final LinearLayout valueLayout = (LinearLayout) view.findViewById(R.id.value);
					final String label2 = label;
					if (childList.get("value") != null && !"".equals(childList.get("value").trim()) && !"null".equals(childList.get("value"))) {
						JSONArray jsonarray = new JSONArray(childList.get("value")
								.toString());
						for (int k = 0; k < jsonarray.length(); k++) {
							final JSONObject json = jsonarray.getJSONObject(k);							
							// Each saved image becomes a thumbnail item whose tag (path or map) is
							// read back by getValueFromLayoutComponent.
							final FrameLayout itemLayouyt = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.item_img, null);
							valueLayout.addView(itemLayouyt);
							
							if(json.has("un_upload")){
								String path = json.getString("path");
								itemLayouyt.setTag(path);
								ImageView imgView = (ImageView)itemLayouyt.findViewById(R.id.img);
								// Pending images are decoded from their resolved local path, and
								// the bitmap is recorded so the activity can recycle it.
								Bitmap bm = Utils.loadImage(AttachUUIDUtil.getFilePath(path));
								recycleBitmapList.add(bm);
								imgView.setImageBitmap(bm);
							}
							else{
								Map<String,String> map = new HashMap<String, String>();	
								map.put("fileNum", json.getString("fileNum"));
								map.put("cloudPath", json.getString("cloudPath"));
								map.put("cloudType", json.getString("cloudType"));
								map.put("localPath",json.getString("localPath"));	
								map.put("_local_uuid", json.getString("_local_uuid"));
								ImageView imgView = (ImageView)itemLayouyt.findViewById(R.id.img);
								if(new File(json.getString("localPath")).exists()){
									// Local copies load without memory or disk caching and with
									// RGB_565, which takes two bytes per pixel instead of four.
									DisplayImageOptions options = new DisplayImageOptions.Builder()  
				  						.showImageOnLoading(R.drawable.friends_sends_pictures_no)  
				  						.showImageOnFail(R.drawable.friends_sends_pictures_no)  
				  						.cacheInMemory(false)  
				  						.cacheOnDisk(false)    
				  						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				  						.bitmapConfig(Bitmap.Config.RGB_565)
				  						.build();
									String imgUri = ImageDownloader.Scheme.FILE.wrap(json.getString("localPath"));
									ImageLoader.getInstance().displayImage(imgUri, imgView, options);
								}
								else{
							    	String url = ApplicationFileServiceInvoker.getImagePath(qyescode, json.getString("cloudPath"));  
							    	FinalBitmap fb = FinalBitmap.create(activity, QyesApp.getCacheDir(), 1024 * 1024 * 2,1024 * 1024 * 20,2);
							    	
									fb.configLoadfailImage(R.drawable.faild);
									fb.configLoadingImage(R.drawable.loading1);
									// Remote thumbnails ask for the "_min" variant shown at 50 by
									// 50: ".../a.jpg" becomes ".../a_min.jpg".
									int j = url.lastIndexOf('.');
									String min_url = url.substring(0, j) + "_min"
											+ url.substring(j);
									fb.display(imgView,min_url,50,50);
								}										
								itemLayouyt.setTag(map);
							}
							
							if(!enabale_flag){
								itemLayouyt.findViewById(R.id.del).setVisibility(View.GONE);
							}
							
							itemLayouyt.findViewById(R.id.del).setClickable(true);
							itemLayouyt.findViewById(R.id.del).setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									valueLayout.removeView(itemLayouyt);
								}
								
							});							
						}
					}
				
					((ImageView)view.findViewById(R.id.icon)).setOnClickListener(new View.OnClickListener() {		
						
						@Override
						public void onClick(View v) {
							if(activity.getClass().equals(CreateNoteActivity.class)){
								// The Images icon acts only in CreateNoteActivity. The cap is 9,
								// or 1 for the cover label, and the result codes are 1700 for
								// camera and 1300 for gallery.
								int MaxImgNum = 9;//default
								
								((CreateNoteActivity) activity).valueview = valueLayout;
								
								if(label2 !=null && label2.equals("\u5c01\u9762\u56fe\u7247")){
									MaxImgNum = 1;
								}
								
								if (((LinearLayout) ((CreateNoteActivity) activity).valueview).getChildCount() < MaxImgNum) {//设置总量
									WidgetUtil.choosePicDialog(
											1700,
											1300,
											((LinearLayout) ((CreateNoteActivity) activity).valueview).getChildCount(),
											activity, "intent",
											((CreateNoteActivity) activity).picPath,MaxImgNum);
								}
								else{
									Toast.makeText(activity, I18NUtil.getMessage(R.string.picture_limit_desc,new Object[] {MaxImgNum}), Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);					
					}
				}
				else if(component.equals("Record")){
					// Only a saved recording (not blank, "null" or "{}") shows the button and
					// delete icon and sets the tag.
					if(childList.get("value") != null && !"".equals(childList.get("value").trim()) && !"null".equals(childList.get("value")) && !"{}".equals(childList.get("value"))){	
						final JSONObject json = new JSONObject(childList.get("value"));
						
						view.setVisibility(View.VISIBLE);
						view.getChildAt(1).setVisibility(View.VISIBLE);
						
						final ImageButton audioBtn = (ImageButton)view.findViewById(R.id.value);
						
						// A pending recording keeps its path string as the tag and plays from the
						// resolved path.
						if(json.has("un_upload")){
							view.findViewById(R.id.value).setTag(json.getString("path"));
							Utils.bindAudioPlayer(audioBtn,AttachUUIDUtil.getFilePath(json.getString("path")), activity);
						}				
						else if(json.has("fileNum")){										
							// An uploaded recording keeps its server keys as a map tag. It plays
							// locally when the copy exists, otherwise downloads by fileNum with a
							// name that keeps the leading separator.
							Map<String,String> mm = new HashMap<String,String>();
							mm.put("fileNum", json.getString("fileNum"));
							mm.put("cloudPath", json.getString("cloudPath"));
							mm.put("cloudType", json.getString("cloudType"));
							mm.put("localPath", json.getString("localPath"));
							mm.put("_local_uuid", json.getString("_local_uuid"));
							view.findViewById(R.id.value).setTag(mm);//mm为服务器下载
							
							if(new File(json.getString("localPath")).exists()){
								Utils.bindAudioPlayer(audioBtn,json.getString("localPath"),activity);
							}
							else{
								String cloudPath = json.getString("cloudPath");
								cloudPath = cloudPath.substring(cloudPath.lastIndexOf(File.separator));
								String displayName = cloudPath;						
								Utils.downloadAmr(json.getString("fileNum"),displayName , audioBtn, activity,qyescode);
							}				
						}
						
						view.findViewById(R.id.del).setVisibility(View.VISIBLE);
					}
					
					if (p == null) {
						p = (LinearLayout.LayoutParams) view.getLayoutParams();
					}
					p.height = new Float(activity.getResources().getDimension(R.dimen.item_form_height)).intValue();	

					final ImageButton audioBtn = (ImageButton)view.findViewById(R.id.value);
					final LinearLayout fLayout = view;
					((ImageView)view.findViewById(R.id.icon)).setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							RelativeLayout panel_layout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.record_panel, null);
	
							final Button btn = (Button)panel_layout.findViewById(R.id.btn);
							final TextView timeTextView = (TextView) panel_layout.findViewById(R.id.seconds);

							final AlertDialog dialog = new AlertDialog.Builder(activity).setView(panel_layout).create();
							Window window = dialog.getWindow();   
							WindowManager.LayoutParams lp;
							// This recording dialog sits at the bottom, while the one in
							// createComponent is centred.
							window.setGravity(Gravity.BOTTOM); 
							window.setWindowAnimations(R.style.mystyle);

							lp = window.getAttributes();          
							lp.alpha = 0.5f ;                           
							window.setAttributes(lp); 
							window.setBackgroundDrawable(null);
							dialog.show();
							
							btn.setOnTouchListener(new RecordListener(activity,new RecordListener.Callback() {
								
								@Override
								public void updateTime(String timer) {
									timeTextView.setText(timer);
								}
								
								@Override
								public void setBtnText(String text) {
									btn.setText(text);										
								}
								
								// A new recording replaces the tag with its file name, which the
								// readers treat as a pending upload.
								@Override
								public void onRecordFinished(String fileName,int time_long) {
									dialog.dismiss();
									audioBtn.setVisibility(View.VISIBLE);
									fLayout.findViewById(R.id.del).setVisibility(View.VISIBLE);
									audioBtn.setTag(fileName);
									Utils.bindAudioPlayer(audioBtn, fileName,activity);
									audioBtn.setFocusable(true);
									audioBtn.requestFocus();
								}
								
							}));
						}						
					});
					
					((ImageView)view.findViewById(R.id.del)).setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// Clearing the tag makes the Record value "{}", that is empty, and
							// stops the shared player.
							audioBtn.setTag(null);
							audioBtn.setVisibility(View.INVISIBLE);
							v.setVisibility(View.INVISIBLE);
							if(QyesApp.player != null && QyesApp.player.isPlaying()){
						    	QyesApp.player.stop();
						    }
						}
						
					});
					
					if(!enabale_flag){
						view.findViewById(R.id.icon).setOnClickListener(null);
						view.findViewById(R.id.del).setOnClickListener(null);
					}
				}

			}
		}
	}

	// create Attachments For modify Note
	public static void createAttachment4Edit(final String attachStr,
			final Activity activity,
			final LinearLayout attachImgLayout,
			final LinearLayout attachVideoLayout,
			final LinearLayout attachmentLayout,
			final String qyescode) throws JSONException {
		// Rebuilds a saved entry's attachments into CreateNoteActivity's layouts, sorted by file
		// extension. Images go to a thumbnail strip, .mp4 to the video layout, .amr to the single
		// audio button, and everything else to the attachment list. Item tags are a path string
		// for pending files or a map of server keys for uploaded ones.
		JSONArray attachment = new JSONArray(attachStr);
		// The activity must be CreateNoteActivity, since its fields are read with a cast.
		HorizontalScrollView imgScroll = ((CreateNoteActivity)activity).imgScroll;
		List<Bitmap> recycleBitmapList = ((CreateNoteActivity)activity).recycleBitmapList;
		final RelativeLayout audioLayout = ((CreateNoteActivity)activity).audioLayout;
		final ImageButton audioBtn = ((CreateNoteActivity)activity).audioBtn;
		if (attachment.length()>0) {
			for (int i = 0; i < attachment.length(); i++) {
				JSONObject attachJobj = attachment.getJSONObject(i);
				String name = "";
				// Pending entries take their name from the path; uploaded ones need a "name" key.
				if (attachJobj.has("un_upload")){
					String path = attachJobj.getString("path");
					name = path.substring(path.lastIndexOf(File.separator)+1);
				}else{
					name = attachJobj.getString("name");
				}
				// Extension checks ignore case, so "A.JPG" counts as an image.
				if (name.toLowerCase().endsWith(".jpg")||
						name.toLowerCase().endsWith(".png")||
						name.toLowerCase().endsWith(".gif")||
						name.toLowerCase().endsWith(".jpeg")) {
					final FrameLayout itemLayouyt = (FrameLayout) activity
							.getLayoutInflater().inflate(
									R.layout.item_img,
									null);
					// The strip and the image layout are made visible as soon as one image is
					// found.
					imgScroll.setVisibility(View.VISIBLE);
					attachImgLayout.setVisibility(View.VISIBLE);
					attachImgLayout.addView(itemLayouyt);
					if (attachJobj.has("un_upload")){
						Bitmap bm = Utils.createThumbnail(AttachUUIDUtil.getFilePath(attachJobj.getString("path"))
								, 100);
						recycleBitmapList.add(bm);
						((ImageView) itemLayouyt
								.findViewById(R.id.img))
								.setImageBitmap(bm);
						itemLayouyt.setTag(attachJobj.getString("path"));
					}else{
						final String id = attachJobj.getString("id");
						final String path = attachJobj.getString("path");
						final String type = attachJobj.getString("type");
						name = attachJobj.getString("name");
						final String fileNum = attachJobj
								.getString("fileNum");
						final String attachSize = attachJobj
								.getString("attachSize");
						final String timeLong = attachJobj
								.getString("timeLong");
						final String uuid = attachJobj
								.getString("_local_uuid");
						String localPath_temp = null;
						if (attachJobj.has("localPath")) {
							localPath_temp = attachJobj
									.getString("localPath");
						}
						final String localPath = localPath_temp;
						final Map<String, String> map = new HashMap<String, String>();
						map.put("path", path);
						map.put("name", name);
						map.put("fileNum", fileNum);
						if (localPath != null) {
							map.put("localPath", localPath);
						}
						map.put("_local_uuid", uuid);
						map.put("attachSize", attachSize);
						map.put("timeLong", timeLong);
						map.put("type", type);
						// fileid is the id with a "$" prefix; id is also kept as is.
						map.put("fileid", "$" + id);
						map.put("id", id);
						itemLayouyt.setTag(map);
						// With a local copy the thumbnail is decoded from it and tracked for
						// recycling. Otherwise the server "_min" variant is loaded at 50 by 50.
						if (localPath != null) {
							Bitmap bm = Utils.createThumbnail(localPath, 100);
							recycleBitmapList.add(bm);
							((ImageView) itemLayouyt
									.findViewById(R.id.img))
									.setImageBitmap(bm);
						}else{
							ImageView imgView = (ImageView) itemLayouyt
									.findViewById(R.id.img);
							FinalBitmap fb = FinalBitmap.create(activity,QyesApp.getCacheDir(),2*1024*1024,20*1024*1024,2);
							fb.configLoadfailImage(R.drawable.faild);
					    	fb.configLoadingImage(R.drawable.loading1);
							String picUrl = ApplicationFileServiceInvoker.getImagePath(qyescode, path);
					    	int j=picUrl.lastIndexOf('.');
					    	String min_url = picUrl.substring(0,j)+"_min"+picUrl.substring(j);
					    	fb.display(imgView, min_url,50,50);
						}
					}
					itemLayouyt.findViewById(R.id.del).setClickable(true);
					itemLayouyt.findViewById(R.id.del).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									attachImgLayout.removeView(itemLayouyt);
								}
							});
				} else if (name.toLowerCase().endsWith(".mp4")) {
					if (attachJobj.has("un_upload")){
						String path = AttachUUIDUtil.getFilePath(attachJobj.getString("path"));
						Utils.createVideoItem(
								AttachUUIDUtil.getFilePath(path),
								null, attachVideoLayout, activity);
					}else{
						String id = attachJobj.getString("id");
						String path = attachJobj.getString("path");
						String type = attachJobj.getString("type");
						name = attachJobj.getString("name");
						String fileNum = attachJobj.getString("fileNum");
						String attachSize = attachJobj
								.getString("attachSize");
						String timeLong = attachJobj
								.getString("timeLong");
						String uuid = attachJobj
								.getString("_local_uuid");
						String localPath_temp = null;
						if (attachJobj.has("localPath")) {
							localPath_temp = attachJobj
									.getString("localPath");
						}
						final String localPath = localPath_temp;
						Map<String, String> map = new HashMap<String, String>();
						map.put("path", path);
						map.put("name", name);
						map.put("fileNum", fileNum);
						if (localPath != null) {
							map.put("localPath", localPath);
						}
						map.put("attachSize", attachSize);
						map.put("timeLong", timeLong);
						map.put("type", type);
						map.put("_local_uuid", uuid);
						map.put("fileid", "$" + id);
						map.put("id", id);
						map.put("companyCode", qyescode);
						if (localPath != null) {
							Utils.createVideoItem(localPath,
									map, attachVideoLayout, activity);
						} else {
							Utils.downloadMp4(
									fileNum, name, map, attachVideoLayout, activity,qyescode);
						}
					}
				} else if (name.toLowerCase().endsWith(".amr")) {
					audioLayout.setVisibility(View.VISIBLE);
					if (attachJobj.has("un_upload")){
						String path = AttachUUIDUtil.getFilePath(attachJobj.getString("path"));
						// Pending audio gets the tag "path,timeLong" when a length is saved; for
						// example "/x/a.amr" with length 12 gives "/x/a.amr,12".
						audioBtn.setTag(path+
								(attachJobj.has("timeLong")?","+attachJobj.getString("timeLong"):""));
						Utils.bindAudioPlayer(audioBtn, AttachUUIDUtil.getFilePath(path),
								activity);
					}else{
						String id = attachJobj.getString("id");
						String path = attachJobj.getString("path");
						String type = attachJobj.getString("type");
						name = attachJobj.getString("name");
						String fileNum = attachJobj.getString("fileNum");
						String attachSize = attachJobj
								.getString("attachSize");
						String timeLong = attachJobj
								.getString("timeLong");
						String uuid = attachJobj
								.getString("_local_uuid");
						String localPath_temp = null;
						if (attachJobj.has("localPath")) {
							localPath_temp = attachJobj
									.getString("localPath");
						}
						final String localPath = localPath_temp;
						Map<String, String> map = new HashMap<String, String>();
						map.put("path", path);
						map.put("name", name);
						map.put("fileNum", fileNum);
						if (localPath != null) {
							map.put("localPath", localPath);
						}
						map.put("attachSize", attachSize);
						map.put("timeLong", timeLong);
						map.put("type", type);
						map.put("_local_uuid", uuid);
						map.put("fileid", "$" + id);
						map.put("id", id);
						audioBtn.setTag(map);
						if (localPath != null) {
							Utils.bindAudioPlayer(audioBtn, localPath,
									activity);
						} else {
							Utils.downloadAmr(
									fileNum, name, audioBtn, activity,qyescode);
						}
					}
					// Deleting clears the tag and hides the audio area, so no audio is read back.
					audioLayout.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							audioBtn.setTag(null);
							audioLayout.setVisibility(View.GONE);
						}
					});
				} else {
					// Other files become name rows in the attachment list.
					final LinearLayout itemLayouyt = (LinearLayout) activity
							.getLayoutInflater().inflate(
									R.layout.item_attachment,
									null);
					if (attachJobj.has("un_upload")){
						final String path = attachJobj.getString("path");
						TextView tv = (TextView) itemLayouyt
								.findViewById(R.id.name);
						tv.setText(name);
						tv.setTag(path);
						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Pending files open through getFilePathToOpen so a uuid in the
								// path can be resolved from the database.
								String filepath = getFilePathToOpen((CreateNoteActivity)activity, ((CreateNoteActivity)activity).msgId, path);
								if (Utils.canOpenFileType(filepath)) {
									Utils.openFile(filepath,
											activity);
								}else{
									Toast.makeText(activity,
											activity
											.getResources()
											.getString(
													R.string.cannot_open_file)
											+ filepath,
											Toast.LENGTH_SHORT)
											.show();
								}
							}
						});
						itemLayouyt.setTag(path);
					}else{
						final String id = attachJobj.getString("id");
						final String path = attachJobj.getString("path");
						final String type = attachJobj.getString("type");
						name = attachJobj.getString("name");
						final String fileNum = attachJobj.getString("fileNum");
						final String attachSize = attachJobj
								.getString("attachSize");
						final String timeLong = attachJobj
								.getString("timeLong");
						final String uuid = attachJobj.getString("_local_uuid");
						String localPath_temp = null;
						if (attachJobj.has("localPath")) {
							localPath_temp = attachJobj.getString("localPath");
						}
						final String localPath = localPath_temp;
						Map<String, String> map = new HashMap<String, String>();
						map.put("path", path);
						map.put("name", name);
						map.put("fileNum", fileNum);
						if (localPath != null) {
							map.put("localPath", localPath);
						}
						map.put("attachSize", attachSize);
						map.put("timeLong", timeLong);
						map.put("type", type);
						map.put("_local_uuid", uuid);
						map.put("fileid", "$" + id);
						map.put("id", id);
						itemLayouyt.setTag(map);
						TextView tv = (TextView) itemLayouyt
								.findViewById(R.id.name);
						tv.setText(name);
						// The name view's tag is the local path, or null when the entry has no
						// localPath, which the click handler below uses to choose between opening
						// and downloading.
						tv.setTag(localPath);
						String companyCode_temp = null;
						if (attachJobj.has("companyCode")){
							companyCode_temp = attachJobj.getString("companyCode");
						}
						final String companyCode = companyCode_temp;
						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (v.getTag() != null) {
									if (Utils
											.canOpenFileType(v.getTag()
													.toString())) {
										Utils.openFile(
												v.getTag().toString(),
												activity);
									} else {
										Toast.makeText(
												activity,
												activity
														.getResources()
														.getString(
																R.string.cannot_open_file)
														+ v.getTag()
																.toString(),
												Toast.LENGTH_SHORT).show();
									}
								} else {
									// Without a local path the file is looked up at
									// appDir/downloads/<account>/<fileNum>_<name>. It opens if
									// present and is downloaded with the saved company code
									// otherwise.
									String path = QyesApp.getAppDir()+ File.separator + "downloads"
											+ File.separator + QyesApp.curAccount+ File.separator
											+ fileNum + "_"+ ((TextView) v).getText()
											.toString();
									File f = new File(path);
									if (!f.exists()) {
										Utils.downloadAttachment(fileNum, ((TextView)v)
												.getText().toString(), activity, companyCode);
									} else {
										Utils.openFile(
												path,
												activity);
									}
								}
							}
						});
					}
					ImageView delBtn = (ImageView) itemLayouyt
							.findViewById(R.id.del);
					delBtn.setVisibility(View.VISIBLE);
					delBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							attachmentLayout.removeView(itemLayouyt);
						}
					});
					// Inserting at index 0 reverses the saved order: entries A, B, C are shown as
					// C, B, A.
					attachmentLayout.addView(itemLayouyt, 0);
				}
			}
		}
	}

	// get file path to open or send; the uuid is checked first
	protected static String getFilePathToOpen(CreateNoteActivity activity,String msgId,String pathwithuuid){
		// get uuid first
		String filePath = "";
		// Paths without a uuid resolve through AttachUUIDUtil directly. With a uuid the message
		// database is asked first, and the plain resolution is used only when it finds nothing.
		String uuid = AttachUUIDUtil.getUUIDFromPath(pathwithuuid);
		if (StringUtil.isNull(uuid)){
			filePath = AttachUUIDUtil.getFilePath(pathwithuuid);
		}else{
			// search file
			MsgService msgService = new MsgService(activity);
			filePath = msgService.getFilePathFromDatabase(msgId, uuid);
			if (StringUtil.isNull(filePath)){
				// not found in the database, fall back to the normal path
				filePath = AttachUUIDUtil.getFilePath(pathwithuuid);
			}
		}
		
		return filePath;
	}

	/**
	 * Splits "address:lat,lon" into {address, lat, lon}. "Main St:30.1,120.2" gives {"Main
	 * St","30.1","120.2"}. Only text before the first colon counts as address, and missing or
	 * malformed coordinates leave "" entries.
	 */
	public static String[] parseLocationValue(String location){
		String[] info = new String[3];
		info[0] = "";
		info[1] = "";
		info[2] = "";
		if (!Utils.isEmpty(location)){
			String[] locationInfo = location.split(":");
			info[0] = locationInfo[0];
			if (locationInfo.length>1){
				// Coordinates are taken only when exactly two comma-separated parts follow the
				// colon; "30.1" alone leaves both empty.
				String[] latAndLon = locationInfo[1].split(",");
				if (latAndLon.length==2){
					info[1] = latAndLon[0];
					info[2] = latAndLon[1];
				}
			}
		}
		return info;
	}

	/**
	 * Renders a message's form JSON as read-only rows in detailLayout. Along the way it records
	 * the button-link value in url and the price value in NewsDetailActivity.price. For a shanquan
	 * entry it also wires the buy button in frameLayout, which opens the recorded link.
	 */
	public static void buildTextViewOfMsg(final Activity activity,
			LinearLayout detailLayout, String contentStr, String listId,
			String category, String createUser, final String qyescode,
			boolean isShanquan, View frameLayout, final String msgId)
			throws JSONException {
		// Clears earlier rows and the previous link, so each call starts fresh.
		detailLayout.removeAllViews();
		url = "";

		// The caller's class name, checked later so that long-press sharing works only from
		// NewsDetailActivity.
		final String fromClass = activity.getClass().toString();

		// 非本人发送的单子、文本消息或聊天不允许修改
		if (!createUser.equals(QyesApp.curAccount) || category.equals("文本消息")
				|| category.equals("聊天")) {
			// The modify button is looked up from the root view and hidden for messages by another
			// account or of the text and chat categories.
			detailLayout.getRootView().findViewById(R.id.modify)
					.setVisibility(View.INVISIBLE);
		}

		// Text messages render as one HTML row with emoticons, with long-press handling from
		// NewsCmtUtil and no label.
		if (category.equals("文本消息")) {
			LayoutInflater inflater = activity.getLayoutInflater();
			LinearLayout tvlayout = (LinearLayout) inflater.from(activity)
					.inflate(R.layout.textview1, null);
			String source = Utils.replaceEmotionalChars(contentStr);
			((TextView) tvlayout.findViewById(R.id.value)).setText(Html
					.fromHtml(source, Utils.createImageGetter(activity), null));
			NewsCmtUtil.textViewOnLongClick(
					(TextView) tvlayout.findViewById(R.id.value),
					(Activity) activity, null);
			((TextView) tvlayout.findViewById(R.id.display))
					.setVisibility(View.GONE);
			detailLayout.addView(tvlayout);
		} else {
			// Empty content hides NewsDetailActivity's first message block and returns before any
			// buy button is wired.
			if (contentStr == null || "".equals(contentStr.trim())) {
				if (activity.getClass().equals(NewsDetailActivity.class)) {
					Activity newsDetail = (NewsDetailActivity) activity;
					((NewsDetailActivity) newsDetail).first_mst_layout
							.setVisibility(View.GONE);
				}
				return;
			}
			JSONArray json = new JSONArray(contentStr);
			for (int j = 0; j < json.length(); j++) {
				JSONObject jobj = json.getJSONObject(j);
				// Entries need a label or display and a showValue or value. id is then required,
				// since getString throws without it.
				if ((jobj.has("label") || jobj.has("display"))
						&& (jobj.has("showValue") || jobj.has("value"))) {
					String component = "";
					String st;
					if (jobj.has("display")) {
						st = jobj.getString("display");
					} else {
						st = jobj.getString("label");
					}
					String display = Utils.plusTextViewWrap(st);
					final String id = jobj.getString("id");
					// showValue is preferred, so rows display what the form showed when it was
					// saved.
					final String value = jobj.has("showValue") ? jobj.getString("showValue") : jobj.getString("value");
					component = jobj.getString("component");

					// The button-link row's value is kept in the static url for the link row and
					// the buy button.
					if ("按钮链接".equals(st)) {
						url = value;
					}
					// A price row's non-empty value goes into the static NewsDetailActivity.price.
					if (st.startsWith("产品价格")) {
						if (value != null && !value.equals("")) {
							NewsDetailActivity.price = value;
						}
					}

					LinearLayout tvlayout;
					// Record rows play only; the record and delete controls are hidden.
					if (component.equals("Record")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.record, null);
						int h = new Float(activity.getResources().getDimension(
								R.dimen.item_form_height2)).intValue();
						tvlayout.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, h));
						tvlayout.setBackgroundDrawable(null);
						tvlayout.findViewById(R.id.icon).setVisibility(
								View.GONE);
						tvlayout.findViewById(R.id.del).setVisibility(
								View.GONE);
						final ImageButton audioBtn = (ImageButton) tvlayout
								.findViewById(R.id.value);
						try {
							((TextView) tvlayout.findViewById(R.id.display))
									.setText(jobj.has("display") ? jobj
											.getString("display") : jobj
											.getString("label"));
							if (value != null && !"".equals(value)
									&& !"null".equals(value)) {
								JSONObject json2 = new JSONObject(value);
								// A pending recording plays from its path without changing
								// visibility. The other branches make the button, the row and its
								// second child visible.
								if (json2.has("un_upload")) {
									Utils.bindAudioPlayer(
											audioBtn,
											new File(json2.getString("path"))
													.getAbsolutePath(),
											activity);
								} else if (json2.has("localPath")
										&& new File(json2
												.getString("localPath"))
												.exists()) {
									audioBtn.setVisibility(View.VISIBLE);
									tvlayout.setVisibility(View.VISIBLE);
									tvlayout.getChildAt(1).setVisibility(
											View.VISIBLE);
									Utils.bindAudioPlayer(
											audioBtn,
											new File(json2
													.getString("localPath"))
													.getAbsolutePath(),
											activity);
								} else if (json2.has("cloudPath")) {
									// The name sent to downloadAmr keeps the leading separator of
									// cloudPath.
									final String path = json2
											.getString("cloudPath");
									final String fileName = path
											.substring(path
													.lastIndexOf(File.separator));
									// The download runs when fileNum is present or when not in
									// debug mode. In debug mode a missing fileNum shows a toast
									// and skips the row.
									if (json2.has("fileNum") || !QyesApp.debug) {
										audioBtn.setVisibility(View.VISIBLE);
										tvlayout.setVisibility(View.VISIBLE);
										tvlayout.getChildAt(1).setVisibility(
												View.VISIBLE);
										Utils.downloadAmr(
												json2.getString("fileNum"),
												fileName, audioBtn, activity,
												qyescode);
									} else {
										Toast.makeText(activity,
												"表单字段 录音   fileName="
														+ fileName + ",path"
														+ fileName + ",没有fileNum",
												Toast.LENGTH_SHORT).show();
										// 缺少 fileNum 时不显示该字段
										continue;
									}
								}
							}
						} catch (JSONException e) {
							Log.e(activity.getClass().toString(),
									e.getMessage());
							if (QyesApp.debug) {
								Toast.makeText(activity, e.getMessage(),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(activity, R.string.data_wrong,
										Toast.LENGTH_LONG).show();
							}
						}
					} else if (component.equals("Attachment")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.attachment, null);
						tvlayout.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						tvlayout.setBackgroundDrawable(null);
						tvlayout.findViewById(R.id.icon).setVisibility(
								View.GONE);
						try {
							((TextView) tvlayout.findViewById(R.id.display))
									.setText(jobj.has("display") ? jobj
											.getString("display") : jobj
											.getString("label"));
							if (value != null && !"".equals(value.trim())
									&& !"null".equals(value)) {
								JSONArray paramArray = new JSONArray(value);
								for (int i = 0; i < paramArray.length(); i++) {
									inflater = activity.getLayoutInflater();
									LinearLayout itemLayou = (LinearLayout) inflater
											.from(activity)
											.inflate(R.layout.item_attachment,
													null);
									((LinearLayout) tvlayout
											.findViewById(R.id.value))
											.addView(itemLayou);
									itemLayou.findViewById(R.id.del)
											.setVisibility(View.GONE);

									TextView tv = (TextView) itemLayou
											.findViewById(R.id.name);
									final JSONObject json2 = paramArray
											.getJSONObject(i);
									if (json2.has("un_upload")) {
										final String localPath = json2
												.getString("path");
										if (new File(localPath).exists()) {
											String fileName = localPath
													.substring(localPath
															.lastIndexOf(File.separator) + 1);
											// The shown name keeps only what follows the last
											// underscore: "123_my_report.pdf" becomes
											// "report.pdf".
											if (fileName.contains("_")) {
												fileName = fileName
														.substring(fileName
																.lastIndexOf("_") + 1);
											}
											tv.setText(fileName);
											tv.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													Utils.openFile(localPath,
															activity);
												}
											});
											// Long-press shares the local file, but only when it
											// still exists and the caller is NewsDetailActivity.
											tv.setOnLongClickListener(new View.OnLongClickListener() {
												@Override
												public boolean onLongClick(View arg0) {
													if (new File(localPath)
															.exists()
															&& fromClass
																	.equals(NewsDetailActivity.class
																			.toString())) {
														NewsCmtUtil.popupShareWindow(
																localPath,
																"file",
																"",
																"",
																activity,
																false,
																null, null, null, null, null);
													}
													return true;
												}
											});
										}
									} else if (json2.has("localPath")) {

										final String localPath = json2
												.getString("localPath");
										if (new File(localPath).exists()) {
											String fileName = localPath
													.substring(localPath
															.lastIndexOf(File.separator) + 1);
											if (fileName.contains("_")) {
												fileName = fileName
														.substring(fileName
																.lastIndexOf("_") + 1);
											}
											tv.setText(fileName);
											tv.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													Utils.openFile(localPath,
															activity);
												}
											});
											tv.setOnLongClickListener(new View.OnLongClickListener() {
												@Override
												public boolean onLongClick(View arg0) {
													if (new File(localPath)
															.exists()
															&& fromClass
																	.equals(NewsDetailActivity.class
																			.toString())) {
														NewsCmtUtil.popupShareWindow(
																localPath,
																"file",
																"",
																"",
																activity,
																false,
																null, null, null, null, null);
													}
													return true;
												}
											});
										} else {
											// When the local copy is missing, the row shows the
											// local file name, downloads by fileNum on tap, and
											// uses the name from cloudPath.
											String cloudPath = json2
													.getString("cloudPath");
											final String displayName = cloudPath.substring(cloudPath
													.lastIndexOf("/") + 1);
											final String fileName = localPath
													.substring(localPath
															.lastIndexOf(File.separator) + 1);
											tv.setText(fileName);
											if (json2.has("fileNum")
													|| !QyesApp.debug) {
												final String fileNum = json2
														.getString("fileNum");
												tv.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														Utils.downloadAttachment(
																fileNum,
																displayName,
																activity,
																qyescode);
													}
												});
												tv.setOnLongClickListener(new View.OnLongClickListener() {
													@Override
													public boolean onLongClick(View arg0) {
														if (fromClass
																.equals(NewsDetailActivity.class
																		.toString())) {
															// Sharing a remote file goes through
															// downloads/<account>/share/<fileNum>. The directory
															// is created when missing, and if mkdirs fails no
															// share window opens.
															String dir = QyesApp
																	.getAppDir()
																	+ File.separator
																	+ "downloads"
																	+ File.separator
																	+ QyesApp.curAccount
																	+ File.separator
																	+ "share"
																	+ File.separator
																	+ fileNum;
															if (!new File(dir)
																	.exists()) {
																if (new File(
																		dir)
																		.mkdirs()) {
																	NewsCmtUtil.popupShareWindow(
																			dir
																					+ File.separator
																					+ fileName,
																			"file",
																			fileNum,
																			qyescode,
																			activity,
																			false,
																			null, null,
																			null, null, null);
																}
															} else {
																NewsCmtUtil.popupShareWindow(
																		dir
																				+ File.separator
																				+ fileName,
																		"file",
																		fileNum,
																		qyescode,
																		activity,
																		false,
																		null, null,
																		null, null, null);
															}
														}
														return true;
													}
												});
											} else {
												Toast.makeText(
														activity,
														"表单字段  附件  fileName="
																+ displayName
																+ ",path"
																+ cloudPath
																+ ",没有fileNum",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								}
							}
						} catch (JSONException e) {
							Log.e(activity.getClass().toString(),
									e.getMessage());
							if (QyesApp.debug) {
								Toast.makeText(activity, e.getMessage(),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(activity, R.string.data_wrong,
										Toast.LENGTH_LONG).show();
							}
						}
					} else if (component.equals("Images")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.pictures_gridview,
								null);
						WrapContentGridView gridview = (WrapContentGridView) tvlayout
								.findViewById(R.id.gridview);
						try {
							// The field id is kept as the image type for the OCR screen.
							final String ocrId = jobj.getString("id");
							((TextView) tvlayout.findViewById(R.id.display))
									.setText(jobj.has("display") ? jobj
											.getString("display") : jobj
											.getString("label"));
							if (value != null && !"".equals(value.trim())
									&& !"null".equals(value)) {
								final List<String> imgs = new ArrayList<String>();
								// Maps each shown image to share data: local images map to " , ",
								// and remote image urls map to "fileNum,name" so a long-press can
								// split them.
								final Map<String, String> shareMap = new HashMap<String, String>();
								JSONArray jsonarray = new JSONArray(value);
								for (int i = 0; i < jsonarray.length(); i++) {
									JSONObject json2 = jsonarray
											.getJSONObject(i);
									if (json2.has("un_upload")) {
										imgs.add(AttachUUIDUtil
												.getFilePath(json2
														.getString("path")));
										shareMap.put(
												AttachUUIDUtil
														.getFilePath(json2
																.getString("path")),
												" , ");

									} else if (json2.has("localPath")) {
										if (new File(
												json2.getString("localPath"))
												.exists()) {
											imgs.add(json2
													.getString("localPath"));
											shareMap.put(
													json2.getString("localPath"),
													" , ");
										} else {
											// Remote images use the server path built from
											// cloudPath, and their name is the part after the last
											// "/".
											imgs.add(ApplicationFileServiceInvoker
													.getImagePath(qyescode,
															json2.getString("cloudPath")));
											String name = json2.getString("cloudPath");
											name = name.substring(json2
													.getString("cloudPath")
													.lastIndexOf("/") + 1);
											shareMap.put(
													ApplicationFileServiceInvoker
															.getImagePath(
																	qyescode,
																	json2.getString("cloudPath")),
													(json2.getString("fileNum")+","+name));
										}
									}
								}
								if (imgs.size() > 0) {
									gridview.setVisibility(View.VISIBLE);
									PicturesGridViewAdapter picturesGriview = new PicturesGridViewAdapter(
											activity, imgs);
									gridview.setAdapter(picturesGriview);
									// The viewer gets every image as an equal large and small pair
									// plus the tapped position, so it can page through all of
									// them.
									gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> arg0, View arg1,
												int arg2, long arg3) {
											if (arg1.getTag() != null) {
												Intent intent = new Intent(
														activity,
														StandardImageXML.class);
												List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
												for (String path : imgs) {
													Map<String, String> map = new HashMap<String, String>();
													map.put("large", path);
													map.put("small", path);
													pathes.add(map);
												}
												intent.putExtra("pathes",
														(Serializable) pathes);
												intent.putExtra("position",
														arg2);
												activity.startActivity(intent);
											}
										}
									});
									gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
										@Override
										public boolean onItemLongClick(
												AdapterView<?> arg0, View arg1,
												int arg2, long arg3) {
											if (fromClass
													.equals(NewsDetailActivity.class
															.toString())) {
												if (arg1.getTag() != null) {
													String path = arg1.getTag()
															.toString();
													// Remote images (urls starting with "http") are
													// shared through the download share folder using the
													// fileNum and name from shareMap. Local ones are
													// shared directly if the file exists.
													if(path.startsWith("http")){ //网络图片，分享走下载目录
														String fileNum = shareMap.get(path).split(",")[0];
														String displayName = shareMap.get(path).split(",")[1];
														String dir = QyesApp.getAppDir() + File.separator
																+ "downloads" + File.separator
																+ QyesApp.curAccount + File.separator
																+ "share" + File.separator
																+ fileNum;
														if (!new File(dir).exists()) {
															if(new File(dir).mkdirs()){
																NewsCmtUtil.popupShareWindow(
																		dir + File.separator + displayName,
																		"file", fileNum,
																		qyescode, activity,
																		false,
																		null, null, null, null, null);
															}
														} else {
															NewsCmtUtil.popupShareWindow(
																	dir + File.separator + displayName,
																	"file", fileNum, qyescode,
																	activity,
																	false,
																	null, null, null, null, null);
														}
													}else{
														if (new File(path)
																.exists()) {
															NewsCmtUtil.popupShareWindow(
																	path, "file",
																	"", "",
																	activity,
																	false,
																	null, null, null, null, null);
														}
													}
												}
												return true;
											} else {
												return false;
											}
										}
									});

									String s = jobj.has("isOcr") ? jobj
											.getString("isOcr") : "";
									// The OCR arrow appears only when isOcr is "1" and at least
									// one image was found. It opens OcrActivity for this message
									// and field.
									if (imgs.size() > 0 && s.equals("1")) {
										tvlayout.findViewById(R.id.arrow_right)
												.setVisibility(View.VISIBLE);

										tvlayout.findViewById(R.id.arrow_right)
												.setOnClickListener(
														new View.OnClickListener() {
															public void onClick(
																	View v) {
																Intent intent = new Intent(
																		activity,
																		OcrActivity.class);
																intent.putExtra(
																		"messageId",
																		msgId);
																intent.putExtra(
																		"imageType",
																		ocrId);
																activity.startActivity(intent);
															}
														});
									}
								} else {
									// Hidden when the value held no usable image entries.
									gridview.setVisibility(View.GONE);
								}
							}
						} catch (JSONException e) {
							Log.e(activity.getClass().toString(),
									e.getMessage());
							if (QyesApp.debug) {
								Toast.makeText(activity, e.getMessage(),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(activity, R.string.data_wrong,
										Toast.LENGTH_LONG).show();
							}
						}
					} else if (component.equals("Telephone")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						TextView tv = (TextView) tvlayout
								.findViewById(R.id.value);

						// Long-press handling is attached even when the value is blank.
						NewsCmtUtil.textViewOnLongClick(tv,
								(Activity) activity, null);

						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							// As in the process form, the number is shown formatted and dialled as
							// stored.
							tv.setText(Utils.formatPhoneNumber(value));
							tv.setTextColor(Color.parseColor("#ff9500"));
							tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
							tv.setClickable(true);
							tv.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									new AlertDialog.Builder(activity)
											.setTitle(
													activity.getResources()
															.getString(
																	R.string.call)
															+ ":" + value)
											.setPositiveButton(
													activity.getResources()
															.getString(
																	R.string.ok),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															dialog.dismiss();
															Intent phoneIntent = new Intent(
																	"android.intent.action.CALL",
																	Uri.parse("tel:"
																			+ value));
															activity.startActivity(phoneIntent);
														}
													})
											.setNegativeButton(
													activity.getResources()
															.getString(
																	R.string.cancel),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															dialog.dismiss();
														}
													}).create().show();
								}
							});
						}
					} else if (component.equals("Location")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						if(QyesApp.american){
							tvlayout.findViewById(R.id.display)
							.setLayoutParams(
									new LinearLayout.LayoutParams(
											new Float(
													activity.getResources()
															.getDimension(
																	R.dimen.textviewweidth_american))
													.intValue(),
													LinearLayout.LayoutParams.WRAP_CONTENT ));
						}
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						final TextView tv = (TextView) tvlayout
								.findViewById(R.id.value);

						NewsCmtUtil.textViewOnLongClick(tv,
								(Activity) activity, null);

						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							// Only the address part is shown. A tap passes the full stored value
							// to the map screen.
							String locationValue = parseLocationValue(value)[0];
							tv.setText(locationValue);
							tv.setTextColor(Color.parseColor("#ff9500"));
							tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
							tv.setClickable(true);
							tv.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if(QyesApp.american){
										Intent intent = new Intent(activity, LocateAddressActivity.class);
										intent.putExtra("address", value);
										activity.startActivity(intent);
									}else{
										Intent intent = new Intent(activity,
												AMapActivity.class);
										intent.putExtra("isShowMe", "Y");
										intent.putExtra("address", value);
										activity.startActivity(intent);
									}
								}
							});
						}
					} else if (component.equals("Employee")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							// options must be present for a non-blank Employee value; the option
							// whose key plus dash begins it supplies the name.
							JSONArray options = new JSONArray(
									jobj.getString("options"));
							for (int i = 0; i < options.length(); i++) {
								String option = options.getString(i);
								if (option.startsWith(value + "-")) {
									((TextView) tvlayout
											.findViewById(R.id.value))
											.setText(option
													.substring(option
															.indexOf("-") + 1));
									((TextView) tvlayout
											.findViewById(R.id.value))
											.setTextColor(Color
													.parseColor("#222222"));
									NewsCmtUtil.textViewOnLongClick(
											(TextView) tvlayout
													.findViewById(R.id.value),
											(Activity) activity, null);
									break;
								}
							}
						}
					} else if (component.equals("Percent")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							((TextView) tvlayout.findViewById(R.id.value))
									.setText(value + "%");
							((TextView) tvlayout.findViewById(R.id.value))
									.setTextColor(Color.parseColor("#222222"));
							NewsCmtUtil
									.textViewOnLongClick(
											(TextView) tvlayout
													.findViewById(R.id.value),
											(Activity) activity, null);
						}
					} else if (component.equals("Switch")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							if (value.equals("1")) {
								((TextView) tvlayout.findViewById(R.id.value))
										.setText(R.string.yes);
							} else {
								((TextView) tvlayout.findViewById(R.id.value))
										.setText(R.string.no);
							}
						}
					} else if (component.equals("Product")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							// Only values containing the separator that split into at least two
							// parts are shown. The name part is displayed and the full value kept
							// as tag.
							if (value.contains("<=@=>")) {
								String[] ss = value.split("<=@=>");
								if (ss.length > 1) {
									((TextView) tvlayout
											.findViewById(R.id.value))
											.setText(ss[0]);
									((TextView) tvlayout
											.findViewById(R.id.value))
											.setTag(value);
									((TextView) tvlayout
											.findViewById(R.id.value))
											.setTextColor(Color
													.parseColor("#222222"));
								}
							}
						}
					} else if (component.equals("RichText")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						// Non-empty rich text shows a "see all" link that opens the HTML in
						// TuwenWebViewActivity with show_type 0.
						if (st != null) {
							if (value != null && !"null".equals(value)
									&& !"".equals(value)) {
								((TextView) tvlayout.findViewById(R.id.value))
										.setText(R.string.see_all_article);
								((TextView) tvlayout.findViewById(R.id.value))
										.setTextColor(Color
												.parseColor("#0173d4"));
								tvlayout.setPadding(0, 7, 0, 7);
								tvlayout.setClickable(true);
								tvlayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent intent = new Intent(activity,
												TuwenWebViewActivity.class);
										intent.putExtra("show_type", 0);
										intent.putExtra("html_text", value);
										activity.startActivity(intent);
									}
								});
							}
						}
					} else if (component.equals("Url")) {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							((TextView) tvlayout.findViewById(R.id.value))
									.getPaint()
									.setFlags(Paint.UNDERLINE_TEXT_FLAG);
							((TextView) tvlayout.findViewById(R.id.value))
									.setText(value);
							((TextView) tvlayout.findViewById(R.id.value))
									.setTextColor(Color.parseColor("#ff9500"));
							((TextView) tvlayout.findViewById(R.id.value))
									.setClickable(true);
							NewsCmtUtil.textViewOnLongClick(
									(TextView) tvlayout.findViewById(R.id.value),
									(Activity) activity, null);
						}
					} else {
						LayoutInflater inflater = activity.getLayoutInflater();
						tvlayout = (LinearLayout) inflater.from(
								activity).inflate(R.layout.textview1, null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						// The body-label row is treated like rich text: the full HTML opens in the
						// web view.
						if (st != null && "正文".equals(st)) {
							if (value != null && !"null".equals(value)
									&& !"".equals(value)) {
								((TextView) tvlayout.findViewById(R.id.value))
										.setText(R.string.see_all_article);
								((TextView) tvlayout.findViewById(R.id.value))
										.setTextColor(Color
												.parseColor("#0173d4"));
								tvlayout.setPadding(0, 7, 0, 7);
								tvlayout.setClickable(true);
								tvlayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent intent = new Intent(activity,
												TuwenWebViewActivity.class);
										intent.putExtra("show_type", 0);
										intent.putExtra("html_text", value);
										activity.startActivity(intent);
									}
								});
							}
						} else {
							if (value != null && !"".equals(value.trim())
									&& !"null".equals(value)) {
								String source = Utils
										.replaceEmotionalChars(value);

								if (source != null) {
									source = source.replace("\n", "<br>");
								}

								TextView msgView = (TextView) tvlayout
										.findViewById(R.id.value);
								// The link row shows the static url rather than its own formatted
								// text and opens it in the web view when tapped.
								if (st.equals("按钮链接")) {
									msgView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
									msgView.setText(url);
									msgView.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											Intent intent = new Intent(
													activity,
													TuwenWebViewActivity.class);
											intent.putExtra("from",
													OrganizationActivity.class
															.toString());
											// The token and login id go only to the app's own hosts.
											intent.putExtra(
													"url",
													ShangquanActivity.isAppHost(activity, url) ? url
															+ "&mtn="
															+ QyesApp.token
															+ "&loginId="
															+ QyesApp.curAccount : url);
											activity.startActivity(intent);

										}
									});

								} else {
									msgView.setText(Html.fromHtml(
											source,
											Utils.createImageGetter(activity),
											null));
								}
							}
						}
					}
					tvlayout.setTag(id);
					detailLayout.addView(tvlayout);
					// Image grid rows get a 4 px right margin once added, since layout params
					// exist only after addView.
					if (component.equals("Images")) {
						((LinearLayout.LayoutParams) tvlayout.getLayoutParams()).rightMargin = 4;
					}

					// A 1 px divider follows each rendered row.
					View underline = new View(activity);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					// Eight hex digits parse as ARGB, so this divider colour has an alpha of 0xE4.
					underline.setBackgroundColor(Color.parseColor("#e4e4e4e4"));
					params.rightMargin = 10;
					underline.setLayoutParams(params);
					detailLayout.addView(underline);
				}
			}
		}

		// The buy button reads the static url at click time and does nothing while it is empty.
		// Unlike the link row, it adds no account parameters.
		if (isShanquan && frameLayout != null) {// 是闪圈
			final View toBuy = frameLayout.findViewById(R.id.now_to_buy);
			toBuy.setVisibility(View.VISIBLE);
			toBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (url != null && !"".equals(url)) {
						Intent intent = new Intent(activity,
								TuwenWebViewActivity.class);
						intent.putExtra("from", OrganizationActivity.class
								.toString());
						intent.putExtra("url", url);
						activity.startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Records one entry per call in the activity's mappingfieldMap: value, parentKey, mappingfield
	 * and parentValue (each "" when absent) plus the row id. Building the same form again adds
	 * more entries. Only CreateNoteActivity, NewsDetailActivity and their subclasses are affected.
	 */
	public static void setLayoutFlag(Activity activity, JSONObject item,
			int id, View layout) {
		try {
			if (activity instanceof CreateNoteActivity
					|| activity instanceof NewsDetailActivity) {
				String parentKey;
				if (item.has("parentKey")) {
					parentKey = item.getString("parentKey");
				} else {
					parentKey = "";
				}

				String mappingfield;
				if (item.has("mappingfield")) {
					mappingfield = item.getString("mappingfield");
				} else {
					mappingfield = "";
				}
				String parentValue;
				if (item.has("parentValue")) {
					parentValue = item.getString("parentValue");
				} else {
					parentValue = "";
				}
				String s;
				if (item.has("value")) {
					s = item.getString("value");
				} else {
					s = "";
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("value", s);
				map.put("parentKey", parentKey);
				map.put("mappingfield", mappingfield);
				map.put("parentValue", parentValue);
				// componentId ties the entry to the row's view id so the activity can find and
				// show the row later.
				map.put("componentId", String.valueOf(id));
				if (activity instanceof CreateNoteActivity) {
					((CreateNoteActivity) activity).mappingfieldMap.add(map);
				}
				if (activity instanceof NewsDetailActivity) {
					((NewsDetailActivity) activity).mappingfieldMap.add(map);
				}
				// Rows with a real parentKey (not "" and not "null") start hidden, since they
				// depend on another field.
				if (!parentKey.equals("") && !parentKey.equals("null")) {
					layout.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			// A JSON read error only prints a stack trace; the row is still built without an
			// entry.
			e.printStackTrace();
		}
	}
}
