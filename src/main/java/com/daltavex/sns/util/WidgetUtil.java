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

public class WidgetUtil {

	protected static final String COVER_PICTURE = "\u5c01\u9762\u56fe\u7247";

	private static final String EDITABLE = "editable";

	public static final int PICTURES_LIMI = 9;

	public static final String TAKE_PICTURE_TYPE_CUSTOME = "custome";

	public static final String TAKE_PICTURE_TYPE_INTENT = "intent";

	public static final int TO_POIAROUND_SEARCH_ACTIVITY_REQUEST_CODE = 50000;

	static String url = "";

	private static int locationLayoutId = 123456;// 地址动态添加用的id。

	/**
	 * A null text, or one of only whitespace, counts as empty.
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
		// The Handler uses the calling thread's looper, so call this from the UI thread. The
		// scroll runs after the current pass, once the heights are measured.
		Handler mHandler = new Handler();

		mHandler.post(new Runnable() {
			public void run() {
				if (scroll != null && inner != null) {
					int offset = inner.getMeasuredHeight() - scroll.getHeight();
					// When the content is shorter than the scroll view, the offset is held at 0
					// and does not go negative.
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
		Handler mHandler = new Handler();

		mHandler.post(new Runnable() {
			public void run() {
				if (scroll != null && inner != null) {
					int height = 0;
					// This sums the heights of the children before index. The index must not be
					// more than the child count, or getChildAt returns null.
					for (int i = 0; i < index; i++) {
						height += inner.getChildAt(i).getMeasuredHeight();
					}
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

	public static String zhengJianlx; // 现正件类型

	public static String zhengJianHao;

	public static boolean zjhRightOrNot = false;

	public static boolean isShenfenZ = false;

	public static boolean checkEmail(String str) {
		Pattern pattern = Pattern
				.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	public static boolean useMatches(String phoneNum) {
		// The number is 3+8 or 4+7 digits with an optional hyphen, e.g. "010-12345678". matches()
		// needs the whole string to fit, and null gives false.
		String REG_EXP = "^([0-9]{3}-?[0-9]{8})|([0-9]{4}-?[0-9]{7})$";
		return phoneNum != null ? phoneNum.matches(REG_EXP) : false;
	}

	public static boolean isMobileNO(String mobiles) {
		// An 11-digit number starting 13 to 18, e.g. "13812345678". A null argument throws.
		Pattern p = Pattern
				.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(16[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	public static void setViewFlipper(FrameLayout flipperLayout,
			final List<String> pathes, final Context context) {
		final int count = pathes.size();
		final ViewFlipper viewFlipper = (ViewFlipper) flipperLayout
				.findViewById(R.id.flipper_attach);
		// The tag holds the zero-based index of the shown image. Flings read and update it, and
		// the dot with the same index is drawn as selected.
		viewFlipper.setTag(0); // 当前显示图片的id

		final LinearLayout dotLayout = (LinearLayout) flipperLayout // 图片指示点布局
				.findViewById(R.id.dot_flipper);

		// Only an exact NewsDetailActivity matches; a subclass does not clear the list.
		if (context.getClass().equals(NewsDetailActivity.class)) { // 在详情页面加载到详情页面中的图片
			((NewsDetailActivity) context).recyclableImageList.clear();
		}
		// 初始化小圆点指示器
		for (int i = 0; i < pathes.size(); i++) {
			ImageView dotImg = new ImageView(context);
			// The cast works because addView has already given the dot LinearLayout params.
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
			// Before layout the width is 0, so the max width is set on the first pre-draw. The
			// flag stops later draws from setting it again, and returning true lets drawing go on.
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
			if (path.startsWith("http")) {
				String url = pathes.get(i);
				// The tag keeps the url from before the "_middle" rewrite, so a single tap opens
				// the url as it was passed in.
				img.setTag(url);
				FinalBitmap fb = FinalBitmap.create(context,
						QyesApp.getCacheDir(), 2 * 1024 * 1024,
						20 * 1024 * 1024, 1);
				fb.configLoadfailImage(R.drawable.faild);
				fb.configLoadingImage(R.drawable.loading1);
				int index = url.lastIndexOf('.');
				url = url.substring(0, index) + "_" + "middle"
						+ url.substring(index);
				fb.display(img, url);
				viewFlipper.addView(img);
			} else {
				Bitmap bm = Utils.createThumbnail(
						AttachUUIDUtil.getFilePath(path), 100);
				img.setImageBitmap(bm);
				img.setTag(path);
				viewFlipper.addView(img);
			}
			((FrameLayout.LayoutParams) img.getLayoutParams()).gravity = Gravity.CENTER;

			final GestureDetector detector = new GestureDetector(
					new GestureDetector.OnGestureListener() {
						@Override
						public boolean onDown(MotionEvent e) {
							return true;
						}

						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,
								float velocityX, float velocityY) {
							// Only the horizontal distance counts, and it must be more than 20 px.
							// The index stays within 0 to count-1, so a fling at either end does
							// nothing.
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

									// All dots are redrawn, leaving only the dot at the new index
									// selected.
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
							// The drawable's bounds go to the viewer as its width and height.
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

		// label, value, id and component must be present, or getString throws JSONException.
		// showValue falls back to value. parentKey, mappingfield and parentValue fall back to "",
		// and notnull falls back to "no".
		JSONArray jarry = contentJobj.getJSONArray("content");
		JSONArray contentArray = new JSONArray();
		for (int i = 0; i < jarry.length(); i++) {
			JSONObject contentJ = new JSONObject();
			JSONObject jobj = jarry.getJSONObject(i);
			contentJ.put("label", jobj.getString("label"));
			contentJ.put("value", jobj.getString("value"));
			contentJ.put("id", jobj.getString("id"));
			contentJ.put("showValue", jobj.has("showValue") ? jobj
					.getString("showValue") : jobj.getString("value"));
			contentJ.put("parentKey", jobj.has("parentKey") ? jobj
					.getString("parentKey") : "");
			contentJ.put("mappingfield", jobj.has("mappingfield") ? jobj
					.getString("mappingfield") : "");
			contentJ.put("parentValue", jobj.has("parentValue") ? jobj
					.getString("parentValue") : "");
			// isOcr, type and multiselect are copied only when present.
			if (jobj.has("isOcr")) {
				contentJ.put("isOcr", jobj.getString("isOcr"));
			}
			if (jobj.has("notnull")) {
				contentJ.put("notnull", jobj.getString("notnull"));
			} else {
				contentJ.put("notnull", "no");
			}
			contentJ.put("component", jobj.getString("component"));
			if (jobj.has("type") && jobj.getString("type") != null) {
				contentJ.put("type", jobj.getString("type"));
			}

			// Only Spinner and Employee get options, with [] when they are missing or null.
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
		// The result is the JSON array text, e.g. "[]" for an empty content array.
		String content = contentArray.toString();

		return content;
	}

}
