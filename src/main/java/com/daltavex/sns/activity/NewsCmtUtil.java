/*
 * Renders comment rows into the host activity's comment list and drives the long-press share menus
 * attached to them. buildCmt reads the list layout, duplicate-key list, picture list and
 * image-view list straight from the host's fields, so the rows it adds and the keys it records
 * change that activity's state. buildCmt and setSelectedEmotion accept only NewsDetailActivity,
 * and cast every other class to ShangquanCmtActivity. Long presses go to popupShareWindow or
 * popupShareWindow_other, which build either an article share grid or a text/file menu, and from
 * there to shareTextWithOtherApps, shareFileWithOtherApps, getArticleInfo, sendEmail, sendMessage,
 * shareWithWeixin or the comment async tasks. setSelectedEmotion fills the emotion pager from one
 * of the four drawable grids whose [row][col] indices also decode "#@" emotion comments.
 */
package com.daltavex.sns.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.arcgis.LocateAddressActivity;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.adapter.EmotionGridViewAdapter;
import com.daltavex.sns.adapter.EmotionViewPagerAdapter;
import com.daltavex.sns.async.AppendComToMsgAsyncTask;
import com.daltavex.sns.async.CancelCommentAsyncTask;
import com.daltavex.sns.async.FavoriteAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.CompatibleUtil;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so no instance is needed. The emotion grids are public static, and
 * buildCmt, the popups and setSelectedEmotion reach into the host activity's fields instead of
 * keeping per-call state here.
 */
public class NewsCmtUtil {
	
	private static int isShareNew = 1;      	//为1时，分享到群只打开文章转播页面
	/**
	 * popupShareWindow and popupShareWindow_other match type with equals against these four
	 * values. TUWEN and THING open the article share grid when the host is one of three activity
	 * classes. TEXT and FILE drive the resent button, and any other string gets no resent action.
	 */
	public static final String  SHARE_TYPE_TEXT = "text";	//分享类型 文本
	public static final String  SHARE_TYPE_FILE = "file";	//分享类型 文件
	public static final String  SHARE_TYPE_TUWEN = "tuwen";	//分享类型 图文
	public static final String  SHARE_TYPE_THING = "thing";	//分享类型 thing
	/**
	 * String.split takes a regex, but '@', '&' and ',' are not regex metacharacters, so the split
	 * matches this literal text. A joined string must carry url, title, cover, summary, width and
	 * height in that order, or the handlers that index ss[5] throw.
	 */
	public static final String SEPARATE = "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@";	//图文分享信息各字段之间的分隔符
	
	private static int share_flag = 1;
	private static LinearLayout popupwindowView;
	/**
	 * Callback that getArticleInfo fires from onPostExecute on the UI thread once the article JSON
	 * parses. codeOfArticle arrives lower-cased with everything up to its first hyphen removed,
	 * url is the built share link, and width and height are pixel sizes chosen from which of
	 * title, summary and cover are present.
	 */
	interface OnObtainedArticleInfoListener {
		void onObtainedArticleInfo(String titleOfArticle, String codeOfArticle,String summaryOfArticle , String qyescode, String coverOfArticle, String url, int width, int height);
	}
	
	/**
	 * Builds one comment row, adds it to the host's linearLayout and returns it. Returns null when
	 * the comment is split into several rows (each built by a recursive call), when its dedupe key
	 * was seen before, or when a local image file is empty. Returns the row without adding it when
	 * the local path file is missing. A malformed attach string, or an attachment lacking path,
	 * name or type, throws JSONException, and a non-numeric createTime throws
	 * NumberFormatException.
	 */
	public static LinearLayout buildCmt(String createUser,String companycode, String username,String summary,String attach,String createTime,long mid,String path,int cmt_position,Object location, String seconds,String status,String cmtId,String cmtType,Activity activity,String name_ver,String avatar_ver, final String article) throws JSONException{
		LinearLayout item_layout;
		String CMT_STATUS_SENDING;
		String CMT_STATUS_FAILED;
		List<String> cmtList;
		String dateStr;
		LinearLayout linearLayout;
		EditText remarkEditText;
		Map<String, String> newsMap;
		List<String> picList;
		List<ImageView> distroyImgs;

		// Matching on the class name means only NewsDetailActivity itself takes this branch; any
		// other host, a subclass included, is cast to ShangquanCmtActivity and fails if it is not
		// one. The lists and layout are the activity's own objects, so additions below change its
		// state, while dateStr is copied, so reassigning it here does not reach the activity.
		if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
			cmtList = ((NewsDetailActivity)activity).cmtList;
			dateStr = ((NewsDetailActivity)activity).dateStr;
			linearLayout = ((NewsDetailActivity)activity).linearLayout;
			CMT_STATUS_FAILED = "failed";
			CMT_STATUS_SENDING = "un_send";
			remarkEditText = ((NewsDetailActivity)activity).remarkEditText;
			newsMap = ((NewsDetailActivity)activity).newsMap;
			picList = ((NewsDetailActivity)activity).picList;
			distroyImgs = ((NewsDetailActivity)activity).distroyImgs;
		}else{
			cmtList = ((ShangquanCmtActivity)activity).cmtList;
			dateStr = ((ShangquanCmtActivity)activity).dateStr;
			linearLayout = ((ShangquanCmtActivity)activity).linearLayout;
			CMT_STATUS_FAILED = "failed";
			CMT_STATUS_SENDING = "un_send";
			remarkEditText = ((ShangquanCmtActivity)activity).remarkEditText;
			// ShangquanCmtActivity supplies no newsMap, so a one-entry map is built here. Every
			// later map.get("serverCode") for downloads and sharing from this host returns that
			// fixed entry.
			newsMap = new HashMap<String, String>();
			newsMap.put("serverCode", "默认值");
		    picList = ((ShangquanCmtActivity)activity).picList;
		    distroyImgs = ((ShangquanCmtActivity)activity).distroyImgs;
		}
		
		boolean addPicUrl = true;
		JSONArray attachment = null;
		// An attach value counts only when it is non-null, not blank and not the empty JSON array
		// "[]". Otherwise attachment stays null and the row shows only text, location, article or
		// a local file.
		if(attach!=null && !attach.trim().equals("") && !"[]".equals(attach.trim())){
            int cnt1 = 0;//文字
            // Text counts as one element unless summary is empty or is exactly one of the four
            // bracketed markers, which are treated as having no text.
            if(!Utils.isEmpty(summary) && !summary.equals("[picture]") && !summary.equals("[video]") && !summary.equals("[voice]")  && !summary.equals("[file]")){
                cnt1 = 1;
			}
			attachment = new JSONArray(attach);
			int cnt2 = 0; //附件
			if(attachment == null){
				cnt2 = 0;
			}else{
				cnt2 = attachment.length();
			}
			// More than one element splits the comment. Example: summary "hi" with two attachments
			// gives 1 + 2 = 3, so three recursive calls build a text-only row (attach null) and
			// two rows holding one attachment each, and this call returns null. A single element,
			// such as "[picture]" with one attachment, falls through and is drawn here.
			if(cnt1 + cnt2 > 1){//一个评论有多个元素，每个元素单独显示一条评论
                if(cnt1 > 0 ){
					buildCmt(createUser, companycode, username, summary, null, createTime, mid, path, cmt_position, location, seconds, status, cmtId, cmtType, activity, name_ver, avatar_ver,article);
                }
				for (int i = 0; i < cnt2; i++) {
					JSONObject fileJsonObj = attachment.getJSONObject(i);
					// Each attachment row gets an empty summary and the path "attas:0", "attas:1"
					// and so on. The index keeps their dedupe keys apart, and the "attas:" prefix
					// stops the local-file block from treating the path as a file on disk.
					buildCmt(createUser, companycode, username, "", new JSONArray().put(fileJsonObj).toString(), createTime, mid, "attas:"+ i, cmt_position, location, seconds, status, cmtId, cmtType, activity, name_ver, avatar_ver,article);
				}
				// Callers must accept null here; the split rows were already added to linearLayout
				// by the recursive calls.
				return null;
			}
			
		}
		
		//去掉结尾的"~~##"标识及其前面的逗号
		if(summary != null && summary.endsWith("~~##")){
			// Example: "ok,~~##" becomes "ok," and then "ok"; only one trailing comma is removed.
			summary = summary.substring(0, summary.length() - 4);
			if(summary.endsWith(",")){
				summary = summary.substring(0, summary.length() - 1);
			}
		}
		
		// Dedupe key built by plain concatenation with no separators, so null parts appear as
		// "null". Example: user "u1", summary "hi", createTime "123", mid 4 and path null give
		// "u1hi1234null".
		String cmtStr = createUser + summary + createTime +mid + path;

		// Locking on cmtList makes the contains check and the add one step for any code that locks
		// the same list, so two builds of the same comment cannot both pass.
		synchronized(cmtList){
			// A key already present ends the call with null before any view is made or added. Keys
			// are not removed here, so a comment is drawn once while its key stays in the list.
			if (cmtList.contains(cmtStr))
				return null;
			cmtList.add(cmtStr);

		}
			
		
		
		// TimeUtils.long2DateStr turns the epoch milliseconds into the day label used for headers;
		// the same label is compared again when the row is placed.
		String tempDate = TimeUtils.long2DateStr(Long.parseLong(createTime),activity);
		TextView dateTextView;
		// A header is considered only when the row's day differs from dateStr. It is added only if
		// no view tagged "time:"+day exists yet, so a row arriving out of order for a day already
		// shown reuses that header.
		if(!tempDate.equals(dateStr)){
		
			dateStr = tempDate;
			if(linearLayout.findViewWithTag("time:"+dateStr) == null){
				dateTextView = new TextView(activity);
				dateTextView.setBackgroundResource(R.drawable.gray_border);
				dateTextView.setText(dateStr);
				// In append mode the header goes at the end. With a position, the header goes at a
				// fixed index, 0 for ShangquanCmtActivity and 2 otherwise, while the row itself
				// goes at cmt_position or cmt_position+1 further down.
				if(cmt_position == -1){
					linearLayout.addView(dateTextView);
				}else{
					if(activity.getClass().toString().equals(ShangquanCmtActivity.class.toString()))
						linearLayout.addView(dateTextView, 0);
					else
						linearLayout.addView(dateTextView, 2);
				}
				
				
				// This tag is what the findViewWithTag lookup above matches, so a change to its
				// format must be made in both places.
				dateTextView.setTag("time:"+dateStr);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				params.gravity = 17;
				params.setMargins(0, 20, 0, 5);
				dateTextView.setLayoutParams(params);
				dateTextView.setTextColor(Color.parseColor("#808080"));
				dateTextView.setPadding(5, 5, 5, 5);

				dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}
	       		
		}
		
		
		// Rows by the signed-in account use cmt_right and all others cmt_left. The same comparison
		// later decides whether audio padding goes on the left or on the right.
		if(createUser.equals(QyesApp.curAccount)){	
			item_layout = (LinearLayout) activity.getLayoutInflater().inflate( R.layout.cmt_right, null);
		}else{
			item_layout = (LinearLayout) activity.getLayoutInflater().inflate( R.layout.cmt_left, null);
		}

		String fSummary = summary;
		// A failed row gets its error marker only under NewsDetailActivity, through setCmtError,
		// which receives "" as the location when location is null. Under ShangquanCmtActivity a
		// failed row looks like a sent one.
		if(status.equals(CMT_STATUS_FAILED)){
			
			if(NewsDetailActivity.class.toString().equals(activity.getClass().toString())){
				((NewsDetailActivity)activity).setCmtError(item_layout,path,seconds,cmtId,fSummary,location==null?"":location.toString(),cmtType);
			}
		}else if(status.equals(CMT_STATUS_SENDING)){
			//sending
			ImageView statusImg =  (ImageView) item_layout.findViewById(R.id.send_status);
			// The animation drawable is set as the background first and then read back and
			// started, because an AnimationDrawable does not play on its own. The time view stays
			// hidden while the row is still sending.
			statusImg.setBackgroundResource(R.anim.animation_loading);
			statusImg.setVisibility(View.VISIBLE);
			AnimationDrawable drawable = (AnimationDrawable)statusImg.getBackground();
			drawable.start();
			View v = item_layout.findViewById(R.id.time);
			v.setVisibility(View.GONE);
		}
		

		ImageView header_img_cmt =  (ImageView) item_layout.findViewById(R.id.img);
		// Tapping the avatar opens BizcardShowActivity for createUser, except when both the user
		// and the company code are "system". The showMore and showFavBtn extras are added only for
		// other people's rows.
		header_img_cmt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//系统用户不打开名片
				if(createUser!=null && "system".equals(createUser) && companycode!=null&&"system".equals(companycode)){
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("accountId", createUser);
				if(!createUser.equals( QyesApp.curAccount ) ){
					intent.putExtra("showMore", "yes");
					intent.putExtra("showFavBtn", "yes");
				}
				intent.setClass(activity, BizcardShowActivity.class);
				intent.putExtra("fLoginId", createUser);
				intent.putExtra("fQyescode", companycode);
				intent.putExtra("bizcard_type", "person_bizcard");
				// tQyescode is added only when the last hyphen in rootMsgIdetity sits at index 3,
				// as in "abc-123". "abc-1-2" has its last hyphen at index 5 and gets none.
				if(activity.getClass().toString().equals(NewsDetailActivity.class.toString()) && ((NewsDetailActivity)activity).rootMsgIdetity.lastIndexOf("-")==3){
					intent.putExtra("tQyescode", ((NewsDetailActivity)activity).serverCode);
				}
				activity.startActivity(intent);
			}
		});
		final EditText text = remarkEditText;
		// Long-pressing the avatar appends "@name " to the reply box when the host has one. It
		// returns true so no other long-press handling follows.
		header_img_cmt.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				System.out.println("momo>>>>275>>>>");
				if(text!=null){
					text.append("@"+username+" ");
				}
				return true;
			}
		});
		String summary_cmt = summary;
		// Emotion codes are replaced before newlines become <br/>, because Html.fromHtml treats
		// plain newlines as spaces.
		summary_cmt = Utils.replaceEmotionalChars(summary_cmt);

		summary_cmt = summary_cmt.replace("\n", "<br/>");
		TextView smryTextView = (TextView)item_layout.findViewById(R.id.summary);
        ImageView emotionView = (ImageView)item_layout.findViewById(R.id.cmtEmotionImageView);
		TextView meeting = (TextView)item_layout.findViewById(R.id.meeting);
		// The meeting view exists only in some row layouts. The listener is attached only when
		// curMeetingId is non-empty at build time, but the id passed to joinMeeting is read at tap
		// time.
		if(meeting!=null && activity instanceof NewsDetailActivity){
			final NewsDetailActivity ac = (NewsDetailActivity)activity;
			if(!"".equals(ac.curMeetingId)){
				meeting.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ac.joinMeeting(ac.curMeetingId);
					}
				});
			}
		}


        // Long-pressing the summary opens popupShareWindow_other with the text shown at that
        // moment. Long-pressing the emotion opens popupShareWindow with the text "ImageView",
        // which hides the copy, resent, cancel and append buttons.
        textViewOnLongClick(smryTextView, activity, cmtId);
        emotionViewOnLongClick(emotionView, activity, cmtId);

		TextView nameTextView = (TextView) item_layout.findViewById(R.id.name);
        ImageView emotionImageView = (ImageView)item_layout.findViewById(R.id.cmtEmotionImageView);
		LinearLayout bubbleLayout = (LinearLayout) item_layout.findViewById(R.id.cmtBubbleLayout);
		LinearLayout locationLayout = (LinearLayout)item_layout.findViewById(R.id.cmtLocationLayout);
		LinearLayout alarmLayout = (LinearLayout) item_layout.findViewById(R.id.alarmLayout);

		TextView locationText = (TextView) item_layout.findViewById(R.id.cmtLocationText);
		// Content is chosen in this order: location, then article, then summary text, and each
		// earlier match hides the summary view. location is compared as an Object, so only a
		// String equal to "" or "null" is rejected.
		if(location!=null && !"".equals(location) && !"null".equals(location)){
			smryTextView.setVisibility(View.GONE);
			locationLayout.setVisibility(View.VISIBLE);
			// Only the first part returned by WidgetUtil.parseLocationValue is shown. The full
			// value is kept in the tag, and the tap handlers pass that value on as "address".
			locationText.setText(WidgetUtil.parseLocationValue(String.valueOf(location))[0]);
			locationText.setTag(String.valueOf(location));
			// QyesApp.american selects LocateAddressActivity, started plainly; otherwise
			// AMapActivity is started for a result with request code 1000.
			locationLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String address = String.valueOf(locationText.getTag());
					if(QyesApp.american){
						Intent intent = new Intent(activity,LocateAddressActivity.class);
						intent.putExtra("address", address);
						activity.startActivity(intent);
					}else{
						Intent intent = new Intent(activity,AMapActivity.class);
						intent.putExtra("address", address);
						activity.startActivityForResult(intent, 1000);
					}
				}
			});
			// locationText needs its own tap handler because the textViewOnLongClick call below
			// makes it long-clickable, and a long-clickable view consumes touches that would
			// otherwise reach locationLayout.
			locationText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String address = locationText.getTag().toString();
					if(QyesApp.american){
						Intent intent = new Intent(activity,LocateAddressActivity.class);
						intent.putExtra("address", address);
						activity.startActivity(intent);
					}else{
						Intent intent = new Intent(activity,AMapActivity.class);
						intent.putExtra("address", address);
						activity.startActivityForResult(intent, 1000);
					}
				}
			});
			NewsCmtUtil.textViewOnLongClick(locationText,activity,cmtId);
		}else if(article!=null && !"".equals(article.trim())){
			// Article rows hand the raw article string to ShangquanActivity.showTuWenLayout, which
			// fills articleLayout.
			smryTextView.setVisibility(View.GONE);
			LinearLayout articleLayout = (LinearLayout) item_layout.findViewById(R.id.articleLayout);
			ShangquanActivity.showTuWenLayout(article,articleLayout,activity);
		}else if(summary != null && !"".equals(summary) && !summary.equals("null") && !summary.equals("[picture]") && !summary.equals("[video]") && !summary.equals("[voice]") && !summary.equals("[file]")){
			smryTextView.setVisibility(View.VISIBLE);
			// The marker test looks for "#@" anywhere in summary_cmt, but parsing drops the first
			// two characters of the raw summary, so it expects summary to begin with "#@".
			// Example: "#@qp,1,2" splits into "qp", "1", "2" and shows imageIdsOfQP[1][2].
			if(summary_cmt.contains("#@")){				
				try{
					String emotionStr = summary.substring(2);
					String[] temps = emotionStr.split(",");
					int imageId = 0;
					int row = Integer.parseInt(temps[1]);
					int col = Integer.parseInt(temps[2]);
					if(temps[0].equals("qp")){
						imageId = imageIdsOfQP[row][col];
					}else if(temps[0].equals("yellow")){
						imageId = imageIdsOfYellow[row][col];
					}else if(temps[0].equals("blue")){
						imageId = imageIdsOfBlue[row][col];
					}else if(temps[0].equals("mt")){
						imageId = imageIdsOfMT[row][col];
					}
                    // An unrecognised set name leaves imageId at 0, and the bubble is still
                    // swapped for the emotion view.
                    emotionImageView.setVisibility(View.VISIBLE);
					bubbleLayout.setVisibility(View.GONE);

					emotionImageView.setImageResource(imageId);
				}catch (Exception e) {
                    // Any failure while decoding falls back to showing the text as HTML. Example:
                    // "#@qp,2,5" fails because row 2 of the QP grid has only four entries.
                    smryTextView.setText(Html.fromHtml(summary_cmt, createImageGetter(activity), null));
				}
			}else if(isAlarmSummary(summary_cmt)){
				// Alarm rows split on the comma. The part before it holds a date and a time
				// separated by a space: the date goes to alarmDateTextView and the time to
				// alarmTimeTextView. The part after the comma is the content. isAlarmSummary has
				// already required exactly two comma parts.
				smryTextView.setVisibility(View.GONE);
				alarmLayout.setVisibility(View.VISIBLE);
				String dateString = summary_cmt.split(",")[0];
				((TextView)alarmLayout.findViewById(R.id.alarmTimeTextView)).setText(dateString.split(" ")[1]);
				((TextView)alarmLayout.findViewById(R.id.alarmDateTextView)).setText(dateString.split(" ")[0]);
				((TextView)alarmLayout.findViewById(R.id.alarmContentTextView)).setText(summary_cmt.split(",")[1]);
				NewsCmtUtil.textViewOnLongClick((TextView)alarmLayout.findViewById(R.id.alarmTimeTextView),activity,cmtId);
				NewsCmtUtil.textViewOnLongClick((TextView)alarmLayout.findViewById(R.id.alarmDateTextView),activity,cmtId);
				NewsCmtUtil.textViewOnLongClick((TextView)alarmLayout.findViewById(R.id.alarmContentTextView),activity,cmtId);


			}else{
				smryTextView.setText(Html.fromHtml(summary_cmt, createImageGetter(activity),null));
			}
		}else{
			smryTextView.setVisibility(View.GONE);
		}
		// The display name is cut at the first "<" and then kept to at most four characters.
		// Example: "abcdefg<x>" becomes "abcdefg" and then "abcd"; a name of four characters or
		// fewer is kept whole.
		String str = username;
		if(str.contains("<")){
			str = str.substring(0, str.indexOf("<"));
		}
		if(str.length() > 4)
			str = str.substring(0, 4);

		// CacheUtil.getNameCache may replace the shortened name only when both version strings are
		// given. A memoCache entry for createUser then overrides either result.
		if(null!=name_ver && null!=avatar_ver){
			str = CacheUtil.getNameCache(createUser, name_ver, str, avatar_ver, companycode, activity);	
		}
		
		// The avatar loader caches under QyesApp.getCacheDir with sizes of 2 MB and 20 MB in
		// bytes. It shows myhead while loading and on failure, and requests the small head icon at
		// 50 by 50.
		FinalBitmap fb_cmt = FinalBitmap.create(activity,QyesApp.getCacheDir(), 1024 * 1024 * 2, 1024 * 1024*20,2);  
		fb_cmt.configLoadfailImage(R.drawable.myhead);
		fb_cmt.configLoadingImage(R.drawable.myhead);
		fb_cmt.display(header_img_cmt, ApplicationFileServiceInvoker.getUserHeadIconSmall(companycode, createUser),50,50);
		nameTextView.setText(str);
		
		if(QyesApp.memoCache.get(createUser) != null ){
			nameTextView.setText(QyesApp.memoCache.get(createUser));
		}
		NewsCmtUtil.textViewOnLongClick(nameTextView,activity,cmtId);
		int timeLong = 0;
		LinearLayout attchLayout = (LinearLayout) item_layout.findViewById(R.id.cmt_attachLayout);

		// Set only by the remote video branch, so that row skips the local-file block below. Other
		// remote attachments still run that block when path is a real file path.
		boolean hasHandled = false;
		// At most one element reaches here, because larger arrays were split off above. An empty
		// array written with spaces, such as "[ ]", passes the "[]" check and makes
		// getJSONObject(0) throw.
		if(attachment != null){
			final JSONObject fileJsonObj = attachment.getJSONObject(0);
			final String fileName = fileJsonObj.getString("path");

			final String displayName = fileJsonObj.getString("name");
			String type = fileJsonObj.getString("type");
			if("1".equals(type)){
				// 是图片
				ImageView pictureImg = (ImageView) item_layout.findViewById(R.id.attachimg);
				pictureImg.setVisibility(View.VISIBLE);
				CompatibleUtil.setBackGround(item_layout.findViewById(R.id.cmtBubbleLayout), null);
				FinalBitmap fb_pic = FinalBitmap.create( activity, QyesApp.getCacheDir(), 2 * 1024 * 1024, 20 * 1024 * 1024,2);
				fb_pic.configLoadfailImage( R.drawable.faild );
				fb_pic.configLoadingImage( R.drawable.loading1 );
				// The middle-size name inserts "_middle" before the last dot, so "img/a.jpg"
				// becomes "img/a_middle.jpg". A path with no dot makes substring throw.
				int i = fileName.lastIndexOf('.');
				String name = fileName.substring(0, i) + "_middle" + fileName.substring(i);

				String pictureUrl_middle;
				final String pictureUrl;
				// NewsDetailActivity resolves URLs per company through
				// ApplicationFileServiceInvoker; the other host uses WebsiteFileServiceInvoker
				// with the name alone.
				if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
					pictureUrl_middle = ApplicationFileServiceInvoker.getImagePath(companycode, name);
					pictureUrl = ApplicationFileServiceInvoker.getImagePath(companycode, fileName);
				}else{
					pictureUrl_middle = WebsiteFileServiceInvoker.getImagePath(name);
					pictureUrl = WebsiteFileServiceInvoker.getImagePath(fileName);
				}
				// The view loads the middle image at up to 1000 by 1000, while its tag keeps the
				// full-size URL for the click handler, which is the host activity itself.
				fb_pic.display(pictureImg, pictureUrl_middle,1000,1000);
				// 填下图片Url
				pictureImg.setClickable(true);
				pictureImg.setTag(pictureUrl);
				if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
					pictureImg.setOnClickListener((NewsDetailActivity)activity);
				}else{
					pictureImg.setOnClickListener((ShangquanCmtActivity)activity);
				}
				final JSONArray attachment1 = attachment;
				final Map<String, String> map = newsMap;
				pictureImg.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View arg0) {
						System.out.println("momo>>>>463>>>>");
						// The image long-press works only when the attachment has fileNum. It
						// targets downloads/<account>/share/<fileNum>/<name>, creating the
						// directory first when it is missing, and opens the share popup with
						// serverCode as qyescode. If mkdirs fails, nothing opens.
						if(fileJsonObj.has("fileNum")){
							try {
								String dir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount + File.separator + "share" + File.separator +lastPathSegment(fileJsonObj.getString("fileNum"));
								if(!new File(dir).exists()){
									if(new File(dir).mkdirs()){
										popupShareWindow(dir+File.separator+lastPathSegment(displayName),SHARE_TYPE_FILE,fileJsonObj.getString("fileNum"),map.get("serverCode"),activity, false,cmtId,attachment1,companycode,map,path);
									}
								}else{
									popupShareWindow(dir+File.separator+lastPathSegment(displayName),SHARE_TYPE_FILE,fileJsonObj.getString("fileNum"),map.get("serverCode"),activity, false,cmtId,attachment1,companycode,map,path);

								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						return true;
					}
					
				});
				// The remote full-size URL joins picList, and addPicUrl turns false so the
				// local-path block cannot add a second entry for this row.
				picList.add(pictureUrl);
				addPicUrl = false;
			}else if(displayName.endsWith(".amr")){
				
				// Audio length defaults to 1 second. "timeLong" is parsed as a double and
				// truncated, so "12.7" gives 12. A missing or unparsable value is logged and keeps
				// 1, and -1 also becomes 1.
				int timeOfAudio = 1;
				try{
					timeOfAudio = Double.valueOf(Double.parseDouble(fileJsonObj.getString("timeLong"))).intValue();
				}catch (Exception e) {
					Log.e("buildCmt", e.getMessage());
				}
				if(timeOfAudio==-1){
					timeOfAudio = 1;
				}
				
				ImageButton audioBtn = (ImageButton) item_layout.findViewById(R.id.audioBtn);
				LinearLayout audioLayout = (LinearLayout) audioBtn.getParent();
				audioBtn.setVisibility(View.VISIBLE);
				audioLayout.setVisibility(View.VISIBLE);
				TextView time = ( (TextView) audioLayout.findViewById(R.id.cmt_seconds) );
				time.setText(timeOfAudio+"\"");
				
				// Longer clips get a wider bubble through padding in steps of 30: 10 to 19 seconds
				// gives 30, 20 to 29 gives 60, and so on up to 150 at 50 or more. Under 10 seconds
				// the layout keeps its own padding. Example: 35 seconds gives 90. Own rows pad on
				// the left, others on the right.
				if(timeOfAudio>=50){
					if (createUser.equals(QyesApp.curAccount)) {
						audioLayout.setPadding(150, 0, 0, 0);
					} else {
						audioLayout.setPadding(0, 0, 150, 0);
					}
				}else if(timeOfAudio>=40){
					if (createUser.equals(QyesApp.curAccount)) {
						audioLayout.setPadding(120, 0, 0, 0);
					} else {
						audioLayout.setPadding(0, 0, 120, 0);
					}
				}else if(timeOfAudio>=30){
					if (createUser.equals(QyesApp.curAccount)) {
						audioLayout.setPadding(90, 0, 0, 0);
					} else {
						audioLayout.setPadding(0, 0, 90, 0);
					}
				}else if(timeOfAudio>=20){
					if (createUser.equals(QyesApp.curAccount)) {
						audioLayout.setPadding(60, 0, 0, 0);
					} else {
						audioLayout.setPadding(0, 0, 60, 0);
					}
				}else if(timeOfAudio>=10){
					if (createUser.equals(QyesApp.curAccount)) {
						audioLayout.setPadding(30, 0, 0, 0);
					} else {
						audioLayout.setPadding(0, 0, 30, 0);
					}
				}
				// Only the part after the last separator names the local copy, which is kept under
				// audio/<account>/ in the app directory.
				String filename = displayName;
				if(displayName.contains(File.separator)){
					filename = displayName.substring(displayName.lastIndexOf(File.separator) + 1);
				}
				String audioPath = QyesApp.getAppDir() + File.separator + "audio" + File.separator + QyesApp.curAccount + File.separator + filename;
				File f = new File(audioPath);
				if(f.exists()){
					Utils.bindAudioPlayer(audioBtn, f.getAbsolutePath(),activity);
				}else{
					File f1 = new File(audioPath);
					if(f1.exists()){
						Utils.bindAudioPlayer(audioBtn, f1.getAbsolutePath(),activity);
					}else if(!fileJsonObj.has("fileNum")){
						if(QyesApp.debug){
							Toast.makeText(activity, "回复  附件  fileName=" + filename + ",path" + fileName + ",没有fileNum", Toast.LENGTH_SHORT).show();
						}
					}else{
						// 在Audio目录下无该音频文件，需要从服务端下载
						String fileNum = fileJsonObj.getString("fileNum");
						// When the clip is missing locally and the attachment has fileNum,
						// Utils.downloadAmr receives fileNum, the name, audioBtn and the host's
						// serverCode. Without fileNum, only debug builds show a toast.
						Utils.downloadAmr(fileNum, filename, audioBtn, activity,newsMap.get("serverCode"));
					}
				}
				
			}else if(displayName.endsWith(".mp4")){
				LinearLayout videoLayout = (LinearLayout)item_layout.findViewById(R.id.cmt_video);
				videoLayout.setVisibility(View.VISIBLE);
				ImageView thumbnail = (ImageView)videoLayout.findViewById(R.id.videoThumb);
				FinalBitmap fb = FinalBitmap.create(activity, QyesApp.getCacheDir(), 2 * 1024 * 1024, 20 * 1024 * 1024,2);
				fb.configLoadfailImage( R.drawable.faild );
				fb.configLoadingImage( R.drawable.loading1 );
				// String.replace swaps every ".mp4" for ".jpg", so "v/a.mp4" requests "v/a.jpg".
				// The thumbnail URL always comes from ApplicationFileServiceInvoker with the
				// host's serverCode, whichever host this is.
				String thumbnailPath = fileName.replace(".mp4", ".jpg");
				String picUrl = ApplicationFileServiceInvoker.getVideoThumbnailPath(newsMap.get("serverCode"), thumbnailPath);
				
				fb.display(thumbnail, picUrl,150,150);
				final Map<String, String> map = newsMap;
				// A tap plays video/<account>/<name> from the app directory when that file exists.
				// Otherwise it downloads by fileNum through Utils.downloadMp4, or shows a debug
				// toast when there is no fileNum.
				thumbnail.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String filename = displayName;
						if(displayName.contains(File.separator)){
							filename = displayName.substring(displayName.lastIndexOf(File.separator) + 1);
						}
						String videoPath  = QyesApp.getAppDir() + File.separator + "video" + File.separator + QyesApp.curAccount + File.separator + filename;
						File f = new File(videoPath);
						if(f.exists()){
							Utils.playVideo(videoPath, activity);
						}else if(!fileJsonObj.has("fileNum")){
							if(QyesApp.debug){
								Toast.makeText(activity, "回复  附件  fileName=" + filename + ",path" + fileName + ",没有fileNum", Toast.LENGTH_SHORT).show();
							}
						}else{
							try {
								// 在video目录下无该视频文件，需要从服务端下载
								String fileNum = fileJsonObj.getString("fileNum");
								Utils.downloadMp4(fileNum, filename,null,null,activity,map.get("serverCode"));
							} catch (JSONException e) {
								Log.e("VIDEO", "get fileNum error", e);
							}
						}
					}
				});
				hasHandled = true;
			}else{
				// 是附件
				attchLayout.setVisibility(View.VISIBLE);
				
				
				// The file icon is chosen by Utils.getFileTypeImg from the display name.
				ImageView file_type_img = (ImageView) attchLayout.findViewById( R.id.file_type_img );
				file_type_img.setImageResource( Utils.getFileTypeImg( displayName ) );
				
				TextView filenameTextView = (TextView) attchLayout.findViewById(R.id.filename);
				filenameTextView.setText(displayName);
				if (fileJsonObj .has("attachSize")) {
					String size = fileJsonObj.getString("attachSize");
					// A size without a KB or MB suffix is read as bytes and divided by 1000, so
					// "2048" shows "2.048KB". A non-numeric value is shown as given.
					if(!size.endsWith("KB") && !size.endsWith("MB")){
						try{
							size = Long.parseLong(size)/1000.0 + "KB";
						}catch (NumberFormatException e) {
							
						}
					}
					((TextView) attchLayout.findViewById(R.id.size)).setText(size);
				} else {
					((TextView) attchLayout.findViewById(R.id.size)).setText(R.string.unknown);
				}
				
				ProgressBar progressBar = (ProgressBar) attchLayout.findViewById(R.id.progress);
				// Downloads are stored as downloads/<account>/<fileNum>_<name>. Without "fileNum"
				// the attachment is shown as not downloaded.
				if(fileJsonObj.has("fileNum") && new File(QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount + File.separator +
						lastPathSegment(fileJsonObj.getString("fileNum")) + "_" + lastPathSegment(displayName)).exists()){
					((TextView) attchLayout.findViewById(R.id.status)).setText(R.string.downloaded);
					// A file that is already downloaded hides the progress bar. Otherwise the bar
					// stays visible and is handed to Utils.downloadAttachment on tap.
					progressBar.setVisibility(View.INVISIBLE);
				}else{
					((TextView) attchLayout.findViewById(R.id.status)).setText(R.string.not_download);
				}
				
				final ProgressBar progressBar_a = progressBar;
				final Map<String, String> map = newsMap;
				attchLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// The path is built before the existence check, so reading a missing
							// fileNum throws here, and the empty outer catch ends the tap with
							// nothing shown.
							String path = QyesApp.getAppDir() + File.separator + "downloads" + File.separator+ QyesApp.curAccount + File.separator + lastPathSegment(fileJsonObj.getString("fileNum")) + "_" + lastPathSegment(displayName);
							if(new File(path).exists()){
								Utils.openFile(path,activity);
							}else if(!fileJsonObj.has("fileNum")){
								if(QyesApp.debug){
									Toast.makeText(activity, "回复  附件  fileName=" + displayName + ",path" + fileName + ",没有fileNum", Toast.LENGTH_SHORT).show();
								}
							}else{//下载
								try {
									String fileNum = fileJsonObj.getString("fileNum");
									// The download receives the same lastPathSegment name that the
									// downloaded check above pairs with fileNum.
									Utils.downloadAttachment(fileNum, lastPathSegment(displayName), activity, progressBar_a,map.get("serverCode"));
								} catch (JSONException e) {
									Log.e("buildCmt", e.getMessage());
									if(QyesApp.debug){
										Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
									}
								}
							}
						} catch (JSONException e) {
							
						}
						
					}
				});
				final JSONArray attachment1 = attachment;
				// Long-pressing the attachment shares it the same way as the image long-press: the
				// target is share/<fileNum>/<name> under downloads, and the directory is created
				// when it is missing.
				attchLayout.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View arg0) {
						System.out.println("momo>>>>666>>>>");
						if(fileJsonObj.has("fileNum")){
							try {
								String dir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount + File.separator + "share" + File.separator +lastPathSegment(fileJsonObj.getString("fileNum"));
								if(!new File(dir).exists()){
									if(new File(dir).mkdirs()){
										popupShareWindow(dir+File.separator+lastPathSegment(displayName),SHARE_TYPE_FILE,fileJsonObj.getString("fileNum"),map.get("serverCode"),activity, false,cmtId,attachment1,companycode,map,path);
									}
								}else{
									popupShareWindow(dir+File.separator+lastPathSegment(displayName),SHARE_TYPE_FILE,fileJsonObj.getString("fileNum"),map.get("serverCode"),activity, false,cmtId,attachment1,companycode,map,path);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						return true;
					}
				});
			}
		}
		
		if(hasHandled){
			//已经处理过了，不需要再处理
		}else if(path != null && !path.startsWith("attas:") ){
			//本地文件
			File file = new File(path);
			// A missing local file returns the row unplaced and without its time or tag, although
			// a day header may already have been added above.
			if(!file.exists()){
				return item_layout;
			}else{
				// Image extensions are matched case-insensitively, while the .mp4 and .amr checks
				// below are case-sensitive, so "A.MP4" is treated as a plain attachment.
				if(path.toLowerCase().endsWith(".jpg")
						|| path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".gif")
						|| path.toLowerCase().endsWith(".jpeg")){ //是图片
					ImageView pictureImg = (ImageView) item_layout.findViewById(R.id.attachimg);
					// A zero-length image is deleted and the row is dropped with null, although
					// its dedupe key stays in cmtList.
					if(file.length()<=0){
						file.delete();
						return null;
					}
					if(addPicUrl){
						picList.add(path);
						// Utils.loadImage runs on the calling thread. The view is also added to
						// distroyImgs, which belongs to the host.
						Bitmap bm = Utils.loadImage(path);
						pictureImg.setImageBitmap(bm);
						pictureImg.setClickable(true);
						pictureImg.setTag(path);
						if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
							pictureImg.setOnClickListener((NewsDetailActivity)activity);
						}else{
							pictureImg.setOnClickListener((ShangquanCmtActivity)activity);
						}
						pictureImg.setVisibility(View.VISIBLE);
						CompatibleUtil.setBackGround(item_layout.findViewById(R.id.cmtBubbleLayout), null);
						((View)pictureImg.getParent()).setVisibility(View.VISIBLE);
						distroyImgs.add(pictureImg);
						final JSONArray attachment1 = attachment;
						final Map<String, String> map = newsMap;
						pictureImg.setOnLongClickListener(new OnLongClickListener() {
							public boolean onLongClick(View arg0) {
								System.out.println("momo>>>>715>>>>");
								// Local images are shared by path with no fileNum or qyescode. The
								// resent action can share the file directly, but save-to-local
								// returns without saving because it has nothing to download by.
								popupShareWindow(path,SHARE_TYPE_FILE,null,null,activity,false,cmtId,attachment1,companycode,map,path);
								return true;
							}
						});
					}
				}else if(path.endsWith(".mp4")){
					LinearLayout videoLayout = (LinearLayout)item_layout.findViewById(R.id.cmt_video);
					videoLayout.setVisibility(View.VISIBLE);
					ImageView thumbnail = (ImageView)videoLayout.findViewById(R.id.videoThumb);
					String thumbnailPath = path.replace(".mp4", ".jpg");
					Bitmap bitmap;
					// The thumbnail JPEG is made once next to the video and then reused.
					// Utils.createThumbnail reads it with 150 as its size argument.
					if(!new File(thumbnailPath).exists()){
						bitmap = ThumbnailUtils.createVideoThumbnail(path,1);
						Utils.saveBitmapToDiskAsJPG(bitmap,thumbnailPath);
					}
					bitmap = Utils.createThumbnail(thumbnailPath,150);
					
					thumbnail.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Utils.playVideo(path, activity);
						}
					});
					thumbnail.setImageBitmap(bitmap);
					
				}else if(path.endsWith(".amr")){
					// Local voice rows hide the text and take their length from seconds. A blank
					// value leaves the length label unset, and any non-numeric value parses to 0.
					smryTextView.setVisibility(View.GONE);
					ImageButton audioBtn = (ImageButton) item_layout.findViewById(R.id.audioBtn);
					LinearLayout audioLayout = (LinearLayout) audioBtn.getParent();
					audioBtn.setVisibility(View.VISIBLE);
					audioLayout.setVisibility(View.VISIBLE);
					if(seconds != null && !"".equals(seconds.trim())){
						TextView time = ( (TextView) audioLayout.findViewById(R.id.cmt_seconds) );
						time.setText(seconds+"\"");
					}
					timeLong = 0;
					try{
						timeLong = Integer.parseInt(seconds);
					}catch (NumberFormatException e) {
										
					}
					// Same steps as the remote audio ladder, except that anything under 20
					// seconds, 0 included, gets 30 padding.
					if(timeLong>=50){
						if (createUser.equals(QyesApp.curAccount)) {
							audioLayout.setPadding(150, 0, 0, 0);
						} else {
							audioLayout.setPadding(0, 0, 150, 0);
						}
					}else if(timeLong>=40){
						if (createUser.equals(QyesApp.curAccount)) {
							audioLayout.setPadding(120, 0, 0, 0);
						} else {
							audioLayout.setPadding(0, 0, 120, 0);
						}
					}else if(timeLong>=30){
						if (createUser.equals(QyesApp.curAccount)) {
							audioLayout.setPadding(90, 0, 0, 0);
						} else {
							audioLayout.setPadding(0, 0, 90, 0);
						}
					}else if(timeLong>=20){
						if (createUser.equals(QyesApp.curAccount)) {
							audioLayout.setPadding(60, 0, 0, 0);
						} else {
							audioLayout.setPadding(0, 0, 60, 0);
						}
					}else{
						if (createUser.equals(QyesApp.curAccount)) {
							audioLayout.setPadding(30, 0, 0, 0);
						} else {
							audioLayout.setPadding(0, 0, 30, 0);
						}
					}
					Utils.bindAudioPlayer(audioBtn, path,activity);
				}else{
					// 是附件
					attchLayout.setVisibility(View.VISIBLE);
					String name = path.substring(path.lastIndexOf(File.separator) + 1);
					ImageView file_type_img = (ImageView) attchLayout.findViewById( R.id.file_type_img );
					file_type_img.setImageResource( Utils.getFileTypeImg( name ) );
					
					((TextView) attchLayout.findViewById(R.id.filename)).setText(name);
					textViewOnLongClick((TextView) attchLayout.findViewById(R.id.filename),activity,cmtId);

					File f = new File(path);
					attchLayout.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
					// A tap opens the local attachment with Utils.openFile. A long-press opens the
					// file share popup with the path as both text and path.
					if(f.exists()){
						// The size is the file length divided by 1000, so 1500 bytes shows
						// "1.5KB".
						double size = f.length()/1000.0;
						((TextView) attchLayout.findViewById(R.id.size)).setText(size + "KB");
						((TextView) attchLayout.findViewById(R.id.status)).setText("");
						
						attchLayout.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Utils.openFile(path,activity);
							}
						});
						final JSONArray attachment1 = attachment;
						final Map<String, String> map = newsMap;
						attchLayout.setOnLongClickListener(new OnLongClickListener() {
							public boolean onLongClick(View arg0) {
								System.out.println("momo>>>>818>>>>");
									popupShareWindow(path,SHARE_TYPE_FILE,null,null,activity, false,cmtId,attachment1,companycode,map,path);
								return true;
							}
						});
					}else{
						((TextView) attchLayout.findViewById(R.id.size)).setText(R.string.unknown) ;
						((TextView) attchLayout.findViewById(R.id.status)).setText(R.string.deleted);
					}
				}
			}
		}
		// The time view's tag holds the build time in milliseconds as a string. The label shows
		// only the hour and minute of createTime in the default time zone, because the day appears
		// in the header.
		final TextView timeTextView_cmt = (TextView) item_layout.findViewById(R.id.time);
		timeTextView_cmt.setTag(String.valueOf(System.currentTimeMillis()));
		Date date = new Date(Long.parseLong(createTime));
		SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
		String todayStr = format2.format(new Date());
		try {
			format2.parse(todayStr).getTime();
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			timeTextView_cmt.setText(format.format(date));
		
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// The row tag follows getCmtTag, for example cmt@7:u1:hi:123 for id 7, user u1, summary hi
		// and time 123.
		item_layout.setTag(getCmtTag(cmtId, createUser, createTime, summary));

		if(cmt_position == -1){
			// dateStr equals tempDate by this point on every path, so an appended row goes just
			// before the current last child whenever the layout has any children. With 5 children
			// it lands at index 4.
			if(tempDate.equals(dateStr)  && linearLayout.getChildCount()>0){
				linearLayout.addView(item_layout,linearLayout.getChildCount()-1);
			}else{
				linearLayout.addView(item_layout);
			}
		}else{
			// Positioned rows go at cmt_position in ShangquanCmtActivity and one index further
			// down in other hosts.
			if(activity.getClass().toString().equals(ShangquanCmtActivity.class.toString()))
				linearLayout.addView(item_layout,cmt_position);
			else
				linearLayout.addView(item_layout,cmt_position+1);
		}

		final View contentLayout = item_layout.findViewById(R.id.contentLayout);
		final View headLayout = item_layout.findViewById(R.id.headLayout);
		final View timeTextView = item_layout.findViewById(R.id.time);
		final LinearLayout parentLayout = (LinearLayout) contentLayout.getParent();
		
		//内容过宽时收窄内容区域，给表情和时间留出位置
		timeTextView.post(new Runnable() {
			// Runs after the row is laid out, so the widths are real. Example: parent 1000,
			// emotion 60, content 900 and time 120 px sum to 1080, so the content is pinned to
			// 1000 - 60 - 120 = 820 px. When the sum fits, the layout params stay as they are.
			public void run() {
				int pw = parentLayout.getWidth();
				int hw=headLayout.getWidth();
				int ew=new Float(activity.getResources().getDimension(R.dimen.emotion_size)).intValue();
				int cw=contentLayout.getWidth();
				int tw=new Float(activity.getResources().getDimension(R.dimen.time_width)).intValue();
				if( ew + cw + tw > pw ){
					contentLayout.setLayoutParams(new LinearLayout.LayoutParams(pw-ew-tw,LayoutParams.WRAP_CONTENT));

				}
			}
		});
		
		return item_layout;
		
	}
	/**
	 * Shares plain text through the system chooser and refuses with a toast when offline. The
	 * shareFromMySelf flag is committed to the shangtan_cn preferences before the chooser starts,
	 * and commit writes it synchronously.
	 */
	private static void shareTextWithOtherApps(String text, Activity activity) {
		if (!Utils.networkAvailable(activity)) {
			Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		SharedPreferences sharedPref = activity.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		sharedPref.edit().putBoolean("shareFromMySelf", true).commit();
		Intent chooserIntent = Intent.createChooser(intent, "");
		intent.setPackage("com.daltavex.sns");
		activity.startActivity(chooserIntent);
	}

	/**
	 * 分享文件<br>
	 * 
	 * @param path<br>			
	 *            文件在本地的路径 <br>
	 * @param fileNum<br>
	 *            文件的fileNum <br>
	 * @param qyescode<br>			
	 *            公司号 <br>
	 * @param activity<br>
	 *            当前activity<br>
	 * @param saveToLocal<br>
	 *            保存到本地<br>
	 */
	private static void shareFileWithOtherApps(final String path, final String fileNum, final String qyescode,
			final Activity activity, final boolean saveToLocal) {
		// When offline the method stops before it even checks for a local copy.
		if (!Utils.networkAvailable(activity)) {
			Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT).show();
			return;
		}

		// 先判断本地是否有
		if (new File(path).exists()) {
			// A local file named "<digits>_<name>" is copied without the number before sharing, so
			// "123_report.pdf" is shared as "report.pdf". "a1_x.pdf" and "_x.pdf" are shared
			// unchanged, and a failed copy keeps the original path.
			String newPath = path;
			String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
			if (fileName.contains("_")) {
				int end = fileName.indexOf("_");
				String str = fileName.substring(0, end);
				if (str.length() > 0) {
					boolean flag = true;
					// Every character of the prefix must be a digit from 0 to 9 for the copy to
					// happen.
					for (int i = 0; i < str.length(); i++) {
						String s = String.valueOf(str.charAt(i));
						if (!(s.equals("0") || s.equals("1") || s.equals("2") || s.equals("3") || s.equals("4")
								|| s.equals("5") || s.equals("6") || s.equals("7") || s.equals("8") || s.equals("9"))) {
							flag = false;
						}
					}
					if (flag) {
						if (FileUtil.copyFile(new File(path).getAbsolutePath(), path.replace(str + "_", ""))) {
							newPath = path.replace(str + "_", "");
						}
					}
				}

			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			String mimeType = Utils.getFileMime(newPath);
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(newPath)));
			// When no app can take the intent, the method ends without a message.
			if (!Utils.isValidableIntent(intent, activity)) {
				
			} else {
				SharedPreferences sharedPref = activity.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
				sharedPref.edit().putBoolean("shareFromMySelf", true).commit();
				Intent chooserIntent = Intent.createChooser(intent, "");
				intent.setPackage("com.daltavex.sns");
				activity.startActivity(chooserIntent);
			}
		} else {
			// With no local copy, both fileNum and qyescode must be non-blank; otherwise the
			// method returns silently.
			if (fileNum == null || "".equals(fileNum.trim())) {
				return;
			}

			if (qyescode == null || "".equals(qyescode.trim())) {
				return;
			}
			String geturl = "";
			// NewsDetailActivity asks ApplicationServiceInvoker for the link per company; other
			// hosts use WebsiteServiceInvoker with fileNum alone.
			if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
				 geturl = ApplicationServiceInvoker.getFileDownloadURL(fileNum, qyescode);
			}else{
				 geturl = WebsiteServiceInvoker.getFileDownloadUrl(fileNum);
			}
			FinalHttp fh = new FinalHttp();
			fh.get(geturl, new AjaxCallBack() {
				// The progress dialog belongs to the outer callback and is shared with the inner
				// download callback, which updates and dismisses it.
				ProgressDialog pDialog = new ProgressDialog(activity);
				@Override
				public void onStart() {
					super.onStart();
					pDialog.setMessage(activity.getResources().getString(R.string.waiting));
					pDialog.setCancelable(false);
					pDialog.show();
				}

				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					try {
						// The first response is either the download URL itself or JSON whose
						// content field holds the URL. The JSON form is recognised by the text
						// "result":true.
						String url = t.toString();
						if(t.toString().contains("\"result\":true")){
							JSONObject jsonObj = new JSONObject(t.toString());
							url = jsonObj.getString("content");
						}
						
						FinalHttp fh = new FinalHttp();
						// The file downloads straight to path, the same path that is later shared
						// or saved.
						fh.download(url, path, new AjaxCallBack() {
							public void onLoading(long count, long current) {
								// Percent done, for example 250 of 1000 bytes gives 25.
								int result = (int) ((current * 100D) / count);
								pDialog.setProgress(result);
							}
							public void onSuccess(Object t) {
								super.onSuccess(t);
								pDialog.dismiss();
								// Saving refreshes the gallery for the new file and shows a
								// confirmation. Sharing first copies the file to a name without
								// its "<fileNum>_" prefix, much as the local branch does for digit
								// prefixes.
								if (saveToLocal) {
									Utils.refreshGallery(activity, path);
									Toast.makeText(activity, R.string.save_successfully, Toast.LENGTH_SHORT).show();
								} else {
									String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
									String newPath = path;
									if (fileName.contains(fileNum + "_")) {
										if (FileUtil.copyFile(path, path.replace(fileNum + "_", ""))) {
											newPath = path.replace(fileNum + "_", "");
										}
									}
									Intent intent = new Intent(Intent.ACTION_SEND);
									String mimeType = Utils.getFileMime(newPath);
									intent.setType(mimeType);
									intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(newPath)));
									if (!Utils.isValidableIntent(intent, activity)) {
									} else {
										SharedPreferences sharedPref = activity.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
										sharedPref.edit().putBoolean("shareFromMySelf", true).commit();
										activity.startActivity(Intent.createChooser(intent, ""));
									}
								}
							}
	
							public void onFailure(Throwable t, int errorNo, String strMsg) {
								// A failed download deletes whatever was written at path, so a
								// later call does not find a partial file and share it as a local
								// copy.
								new File(path).delete();
								pDialog.dismiss();
								Log.e("shareFileWithOtherApps download onFailure", strMsg);
								Toast.makeText(activity, strMsg, Toast.LENGTH_LONG).show();
								super.onFailure(t, errorNo, strMsg);
							}
							
						});
					} catch (JSONException e) {
						// A link response that looks like success JSON but fails to parse only
						// closes the dialog.
						e.printStackTrace();
						pDialog.dismiss();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// When the link request fails, the dialog is dismissed, the error is logged
					// and the message is shown.
					pDialog.dismiss();
					Log.e("shareFileWithOtherApps download onFailure", strMsg);
					Toast.makeText(activity, strMsg, Toast.LENGTH_LONG).show();
					super.onFailure(t, errorNo, strMsg);
				}
			});
		}
	}
	
	/**
	 * 为TextView绑定长按事件->分享
	 * @param tv
	 * @param activity
	 * @param cmtId
	 */
	public static void textViewOnLongClick(final TextView tv,final Activity activity,final String cmtId){
		tv.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View arg0) {
				// The text is read when the long-press happens, so later setText calls are
				// reflected. No file, attachment or path is passed.
				popupShareWindow_other(tv.getText().toString(), SHARE_TYPE_TEXT, null, null, activity, false, cmtId, null, null, null, null);
				return true;
			}
		});
	}

    /**
     * Binds the emotion image's long-press to popupShareWindow with the text "ImageView".
     * popupShareWindow checks for that value at its end to hide copy, resent, cancel and append.
     */
    public static void emotionViewOnLongClick(final ImageView iv,final Activity activity,final String cmtId){
        iv.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View arg0) {
				System.out.println("momo>>>>1075>>>>");
                popupShareWindow("ImageView",SHARE_TYPE_TEXT, null, null, activity, false, cmtId, null, null, null, null);
                return true;
            }
        });
    }
	
	private static void setFavoriteImg(Activity activity){}
	
	/**
	 * Shows a share menu anchored under the host's title bar. TUWEN or THING from
	 * NewsDetailActivity, ShangquanRepliesActivity or ShangquanCmtActivity builds the share grid,
	 * where text is a SEPARATE-joined field list and fileNum carries the article string. Any other
	 * case builds the comment menu with cancel, append, resent, save and copy, where text is the
	 * plain text or the file path.
	 */
	public static void  popupShareWindow( String text, String type, String fileNum, String qyescode, Activity activity, boolean loadArticleLazily,String cmtId,JSONArray attachment,String companycode,Map<String, String> newsMap,String path){
		LinearLayout popupwindowView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.delete_cmt__popwindow_layout, null);
		((TextView)popupwindowView.findViewById(R.id.resent)).setText(R.string.share);
		// Width -1 and height -2 are MATCH_PARENT and WRAP_CONTENT, and the window is focusable.
		// The background drawable lets outside touches dismiss the window.
		final PopupWindow popupwindow = new PopupWindow(popupwindowView, -1,-2,true);
		popupwindow.setOutsideTouchable(true);
		popupwindow.setAnimationStyle(R.style.resend_animation);
		popupwindow.setBackgroundDrawable(new BitmapDrawable());
		// ShangquanCmtActivity anchors the popup to its title view; other hosts anchor it to
		// titleLayout.
		View titleLayout = null;
		if(activity.getClass().toString().equals(ShangquanCmtActivity.class.toString())){
			titleLayout = activity.findViewById(R.id.title);
		}else{
			titleLayout = activity.findViewById(R.id.titleLayout);
		}
		if(cmtId != null){//判断分享的是否是评论 且是否可以撤销评论 否则撤销评论按钮隐藏
			// Cancel stays visible only when the stored comment's username equals
			// QyesApp.employeeName. Append stays visible only when the root message was created by
			// the signed-in account.
			CmtService cmtService = new CmtService(activity);
			Map<String, String> cmtMap = cmtService.getCmtById(cmtId);
			//评论的创建者必须是自己  才可以撤销
			if(!cmtMap.get("username").equals(QyesApp.employeeName)){
				popupwindowView.findViewById(R.id.cancelComment).setVisibility(View.GONE);
			}
			//信息的创建者才可以追加评论到信息
			MsgService msgService = new MsgService(activity);
			Map<String,String> msgMap = msgService.getMsgByRootMsgIdentity(cmtMap.get("rootMId"));
			if(!msgMap.get("createUser").equals(QyesApp.curAccount)){
				popupwindowView.findViewById(R.id.appendCommentToMessage).setVisibility(View.GONE);
			}
		}else{
			popupwindowView.findViewById(R.id.cancelComment).setVisibility(View.GONE);
			popupwindowView.findViewById(R.id.appendCommentToMessage).setVisibility(View.GONE);
		}
		
		// The popup is shown before the buttons are wired. The listeners set below still work
		// because they go on views already inside the shown window.
		popupwindow.showAsDropDown(titleLayout,0,0);

		// Class names are compared exactly again, so subclasses of these three hosts do not get
		// the share grid.
		boolean flag = false;
		String classStr = activity.getClass().toString();
		if(classStr.equals(NewsDetailActivity.class.toString()) || classStr.equals(ShangquanRepliesActivity.class.toString()) || classStr.equals(ShangquanCmtActivity.class.toString())){
			flag = true;
		}
		if((type.equals(SHARE_TYPE_TUWEN) || type.equals(SHARE_TYPE_THING)) && flag){
			Button toHuaTiBtn = (Button) popupwindowView.findViewById(R.id.cancel);
			toHuaTiBtn.setText(R.string.share_with_huati);
			LinearLayout huati_layout = (LinearLayout)popupwindowView.findViewById(R.id.huati_layout);
			huati_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					popupwindow.dismiss();
					// THING passes fileNum as the article with ISARTICLEGET set and waits for a
					// result. TUWEN either loads the article first or passes fileNum directly.
					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							Intent intent = new Intent(activity, NewsList4TuwenActivity.class);
							intent.putExtra("qyescode", qyescode);
							String article = fileNum;
							intent.putExtra("article", article);
							intent.putExtra(NewsList4TuwenActivity.ISARTICLEGET,true);
							intent.putExtra("from", NewsDetailActivity.class.toString()); 
							activity.startActivityForResult(intent, 2502);
						}
					}else{
						// Lazy loading applies only to NewsDetailActivity. It fetches the article
						// by rootMsgIdetity from WebsiteServiceInvoker before opening
						// NewsList4TuwenActivity.
						if(loadArticleLazily && activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
							new AsyncTask<Void, Void, String>(){
								private String articleStr;
								private ProgressDialog progressDialog;
								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									progressDialog = new ProgressDialog(activity);
									progressDialog.setMessage(activity.getResources().getString(R.string.waiting));
									progressDialog.show();
								}
								@Override
								protected String doInBackground(Void... arg0) {
									
									// Returns null on success with articleStr set. It returns the
									// failed string when the response is unavailable, when result
									// is not "true", or when anything throws.
									try {
										HttpResponse httpResponse = WebsiteServiceInvoker.getArticleInfo(((NewsDetailActivity)activity).rootMsgIdetity);
										if(HttpUtil.isAvaliable(httpResponse)){
											String result = EntityUtils.toString(httpResponse.getEntity());
											JSONObject jsonObj = new JSONObject(result);
											if(jsonObj.has("result") && "true".equals(jsonObj.getString("result"))){
												articleStr = jsonObj.getJSONObject("content").toString();
												return null;
											}
										}
									} catch (Exception e) {
										if(e!=null && e.getMessage()!=null){
											Log.e(activity.getClass().toString(), e.getMessage());
										}
									}
									return activity.getResources().getString(R.string.failed);
								}
								@SuppressLint("NewApi")
								@Override
								protected void onPostExecute(String result) {
									progressDialog.dismiss();
									super.onPostExecute(result);
									// The network is checked again after loading. On success the
									// list opens with startActivity, not for a result as on the
									// direct path.
									if(result==null){
										if(!Utils.networkAvailable(activity)){
											Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
										}else{
											Intent intent = new Intent(activity, NewsList4TuwenActivity.class);
											intent.putExtra("qyescode", qyescode);
											intent.putExtra("article", articleStr);
											activity.startActivity(intent);
										}
									}else{
										Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
									}
								}
							}.execute();
						}else{
							if(!Utils.networkAvailable(activity)){
								Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
							}else{
								Intent intent = new Intent(activity, NewsList4TuwenActivity.class);
								intent.putExtra("qyescode", qyescode);
								intent.putExtra("from", NewsDetailActivity.class.toString());
								String article = fileNum;
								intent.putExtra("article", article);
								activity.startActivityForResult(intent, 2502);
								
							}
						}
						
					}
					
				}
			});
			if("dlk_xb".equals("dlk_heart") && NewsDetailActivity.isShangquan){
				popupwindowView.findViewById(R.id.colloction_layout).setVisibility(View.GONE);
			}

			final TextView favText = (TextView) popupwindowView.findViewById(R.id.collecotion_tv);
			final ImageView favIv = (ImageView) popupwindowView.findViewById(R.id.collotion_iv);
			// The favorite icon reflects a single "coll" flag in the shangtan_cn preferences, not
			// the message's own favorite value, until the item is tapped.
			final SharedPreferences sharedPref = activity.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
			boolean flag_coll = sharedPref.getBoolean("coll", false);
			
			if(!flag_coll){  
				favIv.setBackgroundResource(R.drawable.sharecolletion);
				favText.setText(R.string.favorite);

			}else{
				favIv.setBackgroundResource(R.drawable.favorite_selected);
				favText.setText(R.string.favorite_cancel);

			}
			LinearLayout coll_layout = (LinearLayout) popupwindowView.findViewById(R.id.colloction_layout);
			
			coll_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String rootId = ((NewsDetailActivity)activity).rootMsgIdetity;
					MsgService service = new MsgService(activity);
					Map<String, String> msgMap = service.getMsgByRootMsgIdentity(rootId);
					// A tap flips the favorite value in the map read for the host's root message
					// and starts FavoriteAsyncTask with "add" or "del". It then stores the new
					// state in "coll" and updates the icon. The tap casts the host to
					// NewsDetailActivity.
					if (!"true".equals(msgMap.get("favorite"))) {
						msgMap.put("favorite", "true");
						FavoriteAsyncTask asyncTask = new FavoriteAsyncTask(activity,((NewsDetailActivity)activity).rootMsgIdetity , "", "add");
						asyncTask.execute();
					} else {
						msgMap.put("favorite", "false");
						
						FavoriteAsyncTask asyncTask = new FavoriteAsyncTask(activity,((NewsDetailActivity)activity).rootMsgIdetity, "", "del");
						asyncTask.execute();
					}
	
					if(!"true".equals(msgMap.get("favorite"))){
						sharedPref.edit().putBoolean("coll", false).commit();
						favIv.setBackgroundResource(R.drawable.sharecolletion);
						favText.setText(R.string.favorite);
					}else{
						sharedPref.edit().putBoolean("coll", true).commit();
						favIv.setBackgroundResource(R.drawable.favorite_selected);
						favText.setText(R.string.favorite_cancel);
					}
				
					
				}
			});
	
			// This menu hides bt_layout and shows share_layout; popupShareWindow_other keeps
			// share_layout hidden.
			LinearLayout bt_layout = (LinearLayout) popupwindowView.findViewById(R.id.bt_layout);
			bt_layout.setVisibility(View.GONE);
			popupwindowView.findViewById(R.id.share_layout).setVisibility(View.VISIBLE);
			
			Button toShangquanBtn = (Button) popupwindowView.findViewById(R.id.resent);
			toShangquanBtn.setText(R.string.share_with_shangquan);//分享到群
			
			// The label depends on QyesApp.isDlkHeart, and the visibility on QyesApp.isDoulaikan.
			if(QyesApp.isDlkHeart()){
				toShangquanBtn.setText(R.string.share_with_heart);
			}
			toShangquanBtn.setVisibility(View.VISIBLE);

			if(!QyesApp.isDoulaikan()){
				toShangquanBtn.setVisibility(View.GONE);
			}
			LinearLayout find_layout = (LinearLayout)popupwindowView.findViewById(R.id.find_layout);
			// Opens ArticleAiringActivity and passes msgIdentity only when the host is
			// NewsDetailActivity. Whether anything more happens depends on isShareNew.
			find_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					popupwindow.dismiss();
					Intent intent = new Intent(activity,ArticleAiringActivity.class);
					if(activity instanceof NewsDetailActivity){
						intent.putExtra("msgIdentity", ((NewsDetailActivity)activity).rootMsgIdetity);
					}
			        activity.startActivity(intent);
			        if(isShareNew== 1){
			        	
			        }else{
						if(type.equals(SHARE_TYPE_THING)){
							if(!Utils.networkAvailable(activity)){
								Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
							}else{
								if(activity instanceof NewsDetailActivity){
									((NewsDetailActivity)activity).article = fileNum;
								}else if(activity instanceof ShangquanRepliesActivity){
									((ShangquanRepliesActivity)activity).article = fileNum;
								}
								CreateShangquanActivity.popupChooseScopeDialog(activity);
							}
						}else{
							if(loadArticleLazily && activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
								new AsyncTask<Void, Void, String>(){
									private String articleStr;
									private ProgressDialog progressDialog;
									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										progressDialog = new ProgressDialog(activity);
										progressDialog.setMessage(activity.getResources().getString(R.string.waiting));
										progressDialog.show();
									}
									@Override
									protected String doInBackground(Void... arg0) {
										
										try {
											
											HttpResponse httpResponse = ApplicationServiceInvoker.getArticleInfo(((NewsDetailActivity)activity).rootMsgIdetity,qyescode);
											if(HttpUtil.isAvaliable(httpResponse)){
												String result = EntityUtils.toString(httpResponse.getEntity());
												JSONObject jsonObj = new JSONObject(result);
												if(jsonObj.has("result") && "true".equals(jsonObj.getString("result"))){
													articleStr = jsonObj.getJSONObject("content").toString();
													return null;
												}
											}
										} catch (Exception e) {
											if(e!=null && e.getMessage()!=null){
												Log.e(activity.getClass().toString(), e.getMessage());
											}
										}
										return activity.getResources().getString(R.string.failed);
									}
									@SuppressLint("NewApi")
									@Override
									protected void onPostExecute(String result) {
										progressDialog.dismiss();
										super.onPostExecute(result);
										if(result==null){
											if(!Utils.networkAvailable(activity)){
												Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
											}else{
												((NewsDetailActivity)activity).article = articleStr;
												CreateShangquanActivity.popupChooseScopeDialog(activity);
											}
										}else{
											Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
										}
									}
								}.execute();
							}else{
								if(!Utils.networkAvailable(activity)){
									Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
								}else{
									((ShangquanRepliesActivity)activity).article = fileNum;
									CreateShangquanActivity.popupChooseScopeDialog(activity);
								}
							}
						}
			        }					
				}
			});
			
			Button toWeiXinBtn2 = (Button) popupwindowView.findViewById(R.id.copy);
			toWeiXinBtn2.setText(R.string.share_with_weixin);
			toWeiXinBtn2.setVisibility(View.VISIBLE);
			LinearLayout weixin_layout = (LinearLayout)popupwindowView.findViewById(R.id.weixin_layout);
			// THING splits text into url, title, cover, summary, width and height, and parses the
			// last two as ints. Other types go through shareWithWeixin with scene 0.
			weixin_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					popupwindow.dismiss();

					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							String title = ss[1];
							String coverUrl = ss[2];
							String summary = ss[3];
							String width = ss[4];
							String height = ss[5];
							TuwenWebViewActivity.shareWithWeixin(
									activity,
									url,
									title,
									coverUrl,
									summary,
									Integer.parseInt(width),
									Integer.parseInt(height),
									((QYESApplication)QYESApplication.getInstance()).api,
									0);
						}
					}else{
						// shareWithWeixin acts only when loadArticleLazily is true and the host is
						// NewsDetailActivity; otherwise it does nothing beyond its network toast.
						NewsCmtUtil.shareWithWeixin(qyescode, activity, loadArticleLazily, popupwindow, 0);
					}
				}
			});
			
			final Button button = (Button)popupwindowView.findViewById(R.id.shareWithTimeLine);
			LinearLayout friend_layout = (LinearLayout)popupwindowView.findViewById(R.id.friend_layout);
			// Same as the entry above but with scene 1, the value that shareWithWeixin documents
			// for sharing to the circle of friends.
			friend_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					popupwindow.dismiss();
					
					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							String title = ss[1];
							String coverUrl = ss[2];
							String summary = ss[3];
							String width = ss[4];
							String height = ss[5];
							TuwenWebViewActivity.shareWithWeixin(
									activity,
									url,
									title,
									coverUrl,
									summary,
									Integer.parseInt(width),
									Integer.parseInt(height),
									((QYESApplication)QYESApplication.getInstance()).api,
									1);
							
						}
						
					}else{
						NewsCmtUtil.shareWithWeixin(qyescode, activity, loadArticleLazily, popupwindow, 1);
					}
									
				}
			});
			
			final Button button1 = (Button)popupwindowView.findViewById(R.id.sendEmail);
			LinearLayout email_layout = (LinearLayout)popupwindowView.findViewById(R.id.email_layout);
			// The email subject is the title, or the summary when the title is blank, and the body
			// holds only the link.
			email_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();
					
				
					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							String title = ss[1];
							String coverUrl = ss[2];
							String summary = ss[3];
							String width = ss[4];
							String height = ss[5];
							String message = "图文链接："+url;
							sendEmail(message, activity,title == null || "".equals(title.trim()) ? summary : title);
						}
						
					}else{
						// Non-THING types fetch the article through getArticleInfo, which casts
						// the host to NewsDetailActivity.
						getArticleInfo(activity, qyescode, new OnObtainedArticleInfoListener() {
							
							@Override
							public void onObtainedArticleInfo(String titleOfArticle,
									String codeOfArticle, String summaryOfArticle, String qyescode,
									String coverOfArticle, String url, int width, int height) {
								
								
								String message = "图文链接："+url;
								sendEmail(message, activity, titleOfArticle == null || "".equals(titleOfArticle.trim()) ? summaryOfArticle : titleOfArticle);
							}
						});
					}
				}
			});
			
			final Button button2 = (Button)popupwindowView.findViewById(R.id.sendMessage);
			LinearLayout text_layout = (LinearLayout)popupwindowView.findViewById(R.id.text_layout);
			// The SMS body is the title followed directly by the link text.
			text_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();
					
					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							String title = ss[1];
							String coverUrl = ss[2];
							String summary = ss[3];
							String width = ss[4];
							String height = ss[5];
							sendMessage(title + "图文链接："+url, activity);
						}
						
					}else{
						getArticleInfo(activity, qyescode, new OnObtainedArticleInfoListener() {
							
							@Override
							public void onObtainedArticleInfo(String titleOfArticle,
									String codeOfArticle, String summaryOfArticle, String qyescode,
									String coverOfArticle, String url, int width, int height) {
								
								sendMessage(titleOfArticle + "图文链接："+url, activity);
								
							}
						});
					}
					
				}
			});

			
			LinearLayout cancle_layout = (LinearLayout)popupwindowView.findViewById(R.id.cancle_layout);
			cancle_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupwindow.dismiss();
				}
			});
			
			LinearLayout copy_layout = (LinearLayout)popupwindowView.findViewById(R.id.copy_layout);
			// Copying puts only the url field on the clipboard, and only for THING; other types
			// just close the menu.
			copy_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupwindow.dismiss();
					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							
							ClipboardManager myClipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData myClip = ClipData.newPlainText("url", url);
							myClipboard.setPrimaryClip(myClip);
						    Toast.makeText(activity, "复制成功", Toast.LENGTH_SHORT).show();
						}
						
					}
				}
			});
			
			final Button button3 = (Button)popupwindowView.findViewById(R.id.shareWithWeibo);
			LinearLayout weibo_layout = (LinearLayout)popupwindowView.findViewById(R.id.weibo_layout);
			// Sharing goes through the host's shareWithWeibo, so the host must be
			// NewsDetailActivity. THING reads the fields from text, and other types fetch them
			// first.
			weibo_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					popupwindow.dismiss();
					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							String title = ss[1];
							String coverUrl = ss[2];
							String summary = ss[3];
							String width = ss[4];
							String height = ss[5];
							((NewsDetailActivity)activity).shareWithWeibo(coverUrl, title, summary, url);
						}
					}else{
						NewsCmtUtil.getArticleInfo(activity, qyescode, new OnObtainedArticleInfoListener() {
							@Override
							public void onObtainedArticleInfo(String titleOfArticle, String codeOfArticle,String summaryOfArticle , String qyescode, String coverOfArticle, String url, int width, int height) {
								((NewsDetailActivity)activity).shareWithWeibo(coverOfArticle, titleOfArticle, summaryOfArticle, url);
							}
						});
					}

				}
			});
		

			// When the article is not loaded lazily, the buttons inside the grid items also get
			// direct handlers that read every field from text. text must then be a SEPARATE-joined
			// string with at least six fields for the two scene shares, four for weibo and email,
			// and two for SMS.
			if(!loadArticleLazily){
				if(text != null){
					Button toWeiXinBtn = (Button) popupwindowView.findViewById(R.id.copy);
					toWeiXinBtn.setText(R.string.share_with_weixin);
					toWeiXinBtn.setVisibility(View.VISIBLE);
					toWeiXinBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							popupwindow.dismiss();
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							String title = ss[1];
							String coverUrl = ss[2];
							String summary = ss[3];
							String width = ss[4];
							String height = ss[5];
							TuwenWebViewActivity.shareWithWeixin(
									activity,
									url,
									title,
									coverUrl,
									summary,
									Integer.parseInt(width),
									Integer.parseInt(height),
									((QYESApplication)QYESApplication.getInstance()).api,
									0);
						}
					});
				}
				
				Button sendEmailBtn = (Button) popupwindowView.findViewById(R.id.sendEmail);
				sendEmailBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						popupwindow.dismiss();
						String[] ss = text.split(SEPARATE);
						String url = ss[0];
						String title = ss[1];
						String summary = ss[3];
						String message = "图文链接："+url;
						sendEmail(message, activity, title == null || "".equals(title.trim()) ? summary : title);
					}
				});
				
				Button sendMessageBtn = (Button) popupwindowView.findViewById(R.id.sendMessage);
				sendMessageBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						popupwindow.dismiss();
						String[] ss = text.split(SEPARATE);
						String url = ss[0];
						String title = ss[1];
						sendMessage(title + "图文链接："+url, activity);
					}
				});
				
				Button shareWithWeiboBtn = (Button) popupwindowView.findViewById(R.id.shareWithWeibo);
				shareWithWeiboBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						popupwindow.dismiss();
						String[] ss = text.split(SEPARATE);
						String url = ss[0];
						String title = ss[1];
						String coverUrl = ss[2];
						String summary = ss[3];
						((NewsDetailActivity)activity).shareWithWeibo(coverUrl, title, summary, url);
					}
				});
				
				Button toWeiXinTimeLineBtn = (Button) popupwindowView.findViewById(R.id.shareWithTimeLine);
				toWeiXinTimeLineBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						popupwindow.dismiss();
						String[] ss = text.split(SEPARATE);
						String url = ss[0];
						String title = ss[1];
						String coverUrl = ss[2];
						String summary = ss[3];
						String width = ss[4];
						String height = ss[5];
						
						TuwenWebViewActivity.shareWithWeixin(
								activity,
								url,
								title,
								coverUrl,
								summary,
								Integer.parseInt(width),
								Integer.parseInt(height),
								((QYESApplication)QYESApplication.getInstance()).api,
								1);
					}
				});

			}
			
			
		}else{
			// In the comment menu, cancel reads the stored createTime and sends the request only
			// within 120000 ms of it. Example: 90 s after sending, 90000 < 120000 runs
			// CancelCommentAsyncTask; at 150 s a dialog is shown instead.
			popupwindowView.findViewById(R.id.cancelComment).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(cmtId != null){
						CmtService cmtService = new CmtService(activity);
						Map<String, String> cmtMap = cmtService.getCmtById(cmtId);
						String createTime = cmtMap.get("createTime");
						Long timeSent = Long.parseLong(createTime);
						//发出两分钟内才可以撤销
						if(System.currentTimeMillis() - timeSent < 120000L){
							// serverCode is read from the host cast to NewsDetailActivity.
							String fQyescode = ((NewsDetailActivity)activity).serverCode;
							String msgIdentity = cmtMap.get("rootMId");
							String cmtIdentity = cmtMap.get("cmtIdentity");
							// This passes the popup's activity.
							CancelCommentAsyncTask cancelCom = new CancelCommentAsyncTask(fQyescode, msgIdentity, cmtIdentity, activity, cmtId);
							cancelCom.execute();
							popupwindow.dismiss();
						}else{
							popupwindow.dismiss();
							new AlertDialog.Builder(activity).setCancelable(false)
									.setMessage(R.string.cancelCommentDialog)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
						}
					}
				}
			});
			// Append passes the comment's root message and identity to AppendComToMsgAsyncTask,
			// together with this popup's company code, attachment, news map, path and type.
			popupwindowView.findViewById(R.id.appendCommentToMessage).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(cmtId != null){
						CmtService cmtService = new CmtService(activity);
						Map<String, String> cmtMap = cmtService.getCmtById(cmtId);
						String fQyescode = ((NewsDetailActivity)activity).serverCode;
						String msgIdentity = cmtMap.get("rootMId");
						String cmtIdentity = cmtMap.get("cmtIdentity");
						AppendComToMsgAsyncTask appendComToMsg = new AppendComToMsgAsyncTask(fQyescode, msgIdentity, cmtIdentity, activity, cmtId, companycode, attachment, newsMap, path, type);
						appendComToMsg.execute();
						popupwindow.dismiss();
					}
				}
			});
			popupwindowView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();
				}
			});
			popupwindowView.findViewById(R.id.resent).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();
					// TEXT shares text as plain text. FILE treats text as the local path, and
					// shareFileWithOtherApps downloads it when the file is missing and fileNum and
					// qyescode are set. Other types do nothing here.
					if(type.equals(SHARE_TYPE_TEXT)){
						shareTextWithOtherApps(text, activity);
					}
					if(type.equals(SHARE_TYPE_FILE)){
						shareFileWithOtherApps(text, fileNum, qyescode, activity, false);
					}
				}
			});
			if(!SHARE_TYPE_TEXT.equals(type)){
				popupwindowView.findViewById(R.id.saveToLocal).setVisibility(View.VISIBLE);
				popupwindowView.findViewById(R.id.saveToLocal).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						popupwindow.dismiss();
						// Saved copies go to shangtan_pictures on external storage, and the folder
						// is created when it is absent.
						String downloadPath = Environment.getExternalStorageDirectory() + File.separator + "shangtan_pictures";
						File dir = new File(downloadPath);
						if(!dir.exists()){
							dir.mkdirs();
						}
						String fileName = text.substring(text.lastIndexOf(File.separator) + 1);
						//重名时在文件名后加序号
						int i = 0;
						// On a name clash the suffixes go "a.jpg", "a(1).jpg", "a(2).jpg" and so
						// on; a name with no '.' just gets the number.
						String savePath = downloadPath + File.separator + fileName;
						while(new File(savePath).exists()){
							i++;
							int dot = fileName.lastIndexOf(".") >= 0 ? fileName.lastIndexOf(".") : fileName.length();
							savePath = downloadPath + File.separator + fileName.substring(0, dot) + "(" + i + ")" + fileName.substring(dot);
						}
						// savePath is chosen so that it does not exist, so shareFileWithOtherApps
						// always takes its download branch here. With a null fileNum or qyescode,
						// as from the local-file long-presses, it returns without saving.
						shareFileWithOtherApps(savePath, fileNum, qyescode, activity, true);
					}
				});
			}
			// Copy appears only for non-blank TEXT and puts the exact text on the clipboard
			// through CompatibleUtil.
			if(SHARE_TYPE_TEXT.equals(type) && !"".equals(text.trim())){
				popupwindowView.findViewById(R.id.copy).setVisibility(View.VISIBLE);
				popupwindowView.findViewById(R.id.copy).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						CompatibleUtil.setTextToClipboard(text, activity);
						Toast.makeText(activity, R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
					}
				});
			}
        }
		
		// Runs after both menus are wired, so the emotion long-press ends with copy, resent,
		// cancel and append hidden, whichever menu was built.
		if(text != null && text.equals("ImageView")){
			popupwindowView.findViewById(R.id.copy).setVisibility(View.GONE);
			popupwindowView.findViewById(R.id.resent).setVisibility(View.GONE);
			popupwindowView.findViewById(R.id.cancel).setVisibility(View.GONE);
			popupwindowView.findViewById(R.id.appendCommentToMessage).setVisibility(View.GONE);
		}
		return;
	}
	
	/**
	 * Same menu logic as popupShareWindow, used for text long-presses. It inflates
	 * delete_cmt__popwindow_layout_01, keeps share_layout hidden in the share grid and has no
	 * collection-layout rule. The button wiring and visibility rules are otherwise the same.
	 */
	public static void popupShareWindow_other( String text, String type, String fileNum, String qyescode, Activity activity, boolean loadArticleLazily,String cmtId,JSONArray attachment,String companycode,Map<String, String> newsMap,String path){
		LinearLayout popupwindowView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.delete_cmt__popwindow_layout_01, null);
		((TextView)popupwindowView.findViewById(R.id.resent)).setText(R.string.share);
		final PopupWindow popupwindow = new PopupWindow(popupwindowView, -1,-2,true);
		popupwindow.setOutsideTouchable(true);
		popupwindow.setAnimationStyle(R.style.resend_animation);
		popupwindow.setBackgroundDrawable(new BitmapDrawable());
		View titleLayout = null;
		if(activity.getClass().toString().equals(ShangquanCmtActivity.class.toString())){
			titleLayout = activity.findViewById(R.id.title);
		}else{
			titleLayout = activity.findViewById(R.id.titleLayout);
		}
		if(cmtId != null){//判断分享的是否是评论 且是否可以撤销评论 否则撤销评论按钮隐藏
			CmtService cmtService = new CmtService(activity);
			Map<String, String> cmtMap = cmtService.getCmtById(cmtId);
			//评论的创建者必须是自己  才可以撤销
			if(!cmtMap.get("username").equals(QyesApp.employeeName)){
				popupwindowView.findViewById(R.id.cancelComment).setVisibility(View.GONE);
			}
			//信息的创建者才可以追加评论到信息
			MsgService msgService = new MsgService(activity);
			Map<String,String> msgMap = msgService.getMsgByRootMsgIdentity(cmtMap.get("rootMId"));
			if(!msgMap.get("createUser").equals(QyesApp.curAccount)){
				popupwindowView.findViewById(R.id.appendCommentToMessage).setVisibility(View.GONE);
			}
		}else{
			popupwindowView.findViewById(R.id.cancelComment).setVisibility(View.GONE);
			popupwindowView.findViewById(R.id.appendCommentToMessage).setVisibility(View.GONE);
		}
		popupwindow.showAsDropDown(titleLayout,0,0);

		boolean flag = false;
		String classStr = activity.getClass().toString();
		if(classStr.equals(NewsDetailActivity.class.toString()) || classStr.equals(ShangquanRepliesActivity.class.toString()) || classStr.equals(ShangquanCmtActivity.class.toString())){
			flag = true;
		}
		// The share grid needs TUWEN or THING from one of the three hosts. textViewOnLongClick
		// always passes TEXT, so that caller reaches the comment menu below.
		if((type.equals(SHARE_TYPE_TUWEN) || type.equals(SHARE_TYPE_THING)) && flag){
			Button toHuaTiBtn = (Button) popupwindowView.findViewById(R.id.cancel);
			toHuaTiBtn.setText(R.string.share_with_huati);
			LinearLayout huati_layout = (LinearLayout)popupwindowView.findViewById(R.id.huati_layout);
			huati_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					popupwindow.dismiss();
					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							Intent intent = new Intent(activity, NewsList4TuwenActivity.class);
							intent.putExtra("qyescode", qyescode);
							String article = fileNum;
							intent.putExtra("article", article);
							intent.putExtra(NewsList4TuwenActivity.ISARTICLEGET,true);
							intent.putExtra("from", NewsDetailActivity.class.toString()); 
							activity.startActivityForResult(intent, 2502);
						}
					}else{
						if(loadArticleLazily && activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
							new AsyncTask<Void, Void, String>(){
								private String articleStr;
								private ProgressDialog progressDialog;
								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									progressDialog = new ProgressDialog(activity);
									progressDialog.setMessage(activity.getResources().getString(R.string.waiting));
									progressDialog.show();
								}
								@Override
								protected String doInBackground(Void... arg0) {
									
									try {
										// The lazy article fetch here also uses
										// WebsiteServiceInvoker, keyed only by rootMsgIdetity.
										HttpResponse httpResponse = WebsiteServiceInvoker.getArticleInfo(((NewsDetailActivity)activity).rootMsgIdetity);
										if(HttpUtil.isAvaliable(httpResponse)){
											String result = EntityUtils.toString(httpResponse.getEntity());
											JSONObject jsonObj = new JSONObject(result);
											if(jsonObj.has("result") && "true".equals(jsonObj.getString("result"))){
												articleStr = jsonObj.getJSONObject("content").toString();
												return null;
											}
										}
									} catch (Exception e) {
										if(e!=null && e.getMessage()!=null){
											Log.e(activity.getClass().toString(), e.getMessage());
										}
									}
									return activity.getResources().getString(R.string.failed);
								}
								@SuppressLint("NewApi")
								@Override
								protected void onPostExecute(String result) {
									progressDialog.dismiss();
									super.onPostExecute(result);
									if(result==null){
										if(!Utils.networkAvailable(activity)){
											Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
										}else{
											Intent intent = new Intent(activity, NewsList4TuwenActivity.class);
											intent.putExtra("qyescode", qyescode);
											intent.putExtra("article", articleStr);
											activity.startActivity(intent);
										}
									}else{
										Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
									}
								}
							}.execute();
						}else{
							if(!Utils.networkAvailable(activity)){
								Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
							}else{
								Intent intent = new Intent(activity, NewsList4TuwenActivity.class);
								intent.putExtra("qyescode", qyescode);
								intent.putExtra("from", NewsDetailActivity.class.toString());
								String article = fileNum;
								intent.putExtra("article", article);
								activity.startActivityForResult(intent, 2502);
							}
						}
						
					}
					
				}
			});
			final TextView favText = (TextView) popupwindowView.findViewById(R.id.collecotion_tv);
			final ImageView favIv = (ImageView) popupwindowView.findViewById(R.id.collotion_iv);
			final SharedPreferences sharedPref = activity.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
			boolean flag_coll = sharedPref.getBoolean("coll", false);
			
			if(!flag_coll){  
				favIv.setBackgroundResource(R.drawable.sharecolletion);
				favText.setText(R.string.favorite);

			}else{
				favIv.setBackgroundResource(R.drawable.favorite_selected);
				favText.setText(R.string.favorite_cancel);

			}
			LinearLayout coll_layout = (LinearLayout) popupwindowView.findViewById(R.id.colloction_layout);
			
			coll_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String rootId = ((NewsDetailActivity)activity).rootMsgIdetity;
					MsgService service = new MsgService(activity);
					Map<String, String> msgMap = service.getMsgByRootMsgIdentity(rootId);
					if (!"true".equals(msgMap.get("favorite"))) {
						msgMap.put("favorite", "true");
						FavoriteAsyncTask asyncTask = new FavoriteAsyncTask(activity,((NewsDetailActivity)activity).rootMsgIdetity , "", "add");
						asyncTask.execute();
					} else {
						msgMap.put("favorite", "false");
						
						FavoriteAsyncTask asyncTask = new FavoriteAsyncTask(activity,((NewsDetailActivity)activity).rootMsgIdetity, "", "del");
						asyncTask.execute();
					}
	
					if(!"true".equals(msgMap.get("favorite"))){
						sharedPref.edit().putBoolean("coll", false).commit();
						favIv.setBackgroundResource(R.drawable.sharecolletion);
						favText.setText(R.string.favorite);
					}else{
						sharedPref.edit().putBoolean("coll", true).commit();
						favIv.setBackgroundResource(R.drawable.favorite_selected);
						favText.setText(R.string.favorite_cancel);
					}
				
					
				}
			});
	
			LinearLayout bt_layout = (LinearLayout) popupwindowView.findViewById(R.id.bt_layout);
			bt_layout.setVisibility(View.GONE);
			// share_layout stays hidden in this variant, unlike popupShareWindow.
			popupwindowView.findViewById(R.id.share_layout).setVisibility(View.GONE);
			
			Button toShangquanBtn = (Button) popupwindowView.findViewById(R.id.resent);
			toShangquanBtn.setText(R.string.share_with_shangquan);//分享到群
			if(QyesApp.isDlkHeart()){
				toShangquanBtn.setText(R.string.share_with_heart);
			}
			toShangquanBtn.setVisibility(View.VISIBLE);
			if(!QyesApp.isDoulaikan()){

				toShangquanBtn.setVisibility(View.GONE);
			}
			LinearLayout find_layout = (LinearLayout)popupwindowView.findViewById(R.id.find_layout);
			find_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					popupwindow.dismiss();
					Intent intent = new Intent(activity,ArticleAiringActivity.class);
					if(activity instanceof NewsDetailActivity){
						intent.putExtra("msgIdentity", ((NewsDetailActivity)activity).rootMsgIdetity);
					}
			        activity.startActivity(intent);
			        if(isShareNew== 1){
			        	
			        }else{
						if(type.equals(SHARE_TYPE_THING)){
							if(!Utils.networkAvailable(activity)){
								Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
							}else{
								if(activity instanceof NewsDetailActivity){
									((NewsDetailActivity)activity).article = fileNum;
								}else if(activity instanceof ShangquanRepliesActivity){
									((ShangquanRepliesActivity)activity).article = fileNum;
								}
								CreateShangquanActivity.popupChooseScopeDialog(activity);
							}
						}else{
							if(loadArticleLazily && activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
								new AsyncTask<Void, Void, String>(){
									private String articleStr;
									private ProgressDialog progressDialog;
									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										progressDialog = new ProgressDialog(activity);
										progressDialog.setMessage(activity.getResources().getString(R.string.waiting));
										progressDialog.show();
									}
									@Override
									protected String doInBackground(Void... arg0) {
										
										try {
											
											HttpResponse httpResponse = ApplicationServiceInvoker.getArticleInfo(((NewsDetailActivity)activity).rootMsgIdetity,qyescode);
											if(HttpUtil.isAvaliable(httpResponse)){
												String result = EntityUtils.toString(httpResponse.getEntity());
												JSONObject jsonObj = new JSONObject(result);
												if(jsonObj.has("result") && "true".equals(jsonObj.getString("result"))){
													articleStr = jsonObj.getJSONObject("content").toString();
													return null;
												}
											}
										} catch (Exception e) {
											if(e!=null && e.getMessage()!=null){
												Log.e(activity.getClass().toString(), e.getMessage());
											}
										}
										return activity.getResources().getString(R.string.failed);
									}
									@SuppressLint("NewApi")
									@Override
									protected void onPostExecute(String result) {
										progressDialog.dismiss();
										super.onPostExecute(result);
										if(result==null){
											if(!Utils.networkAvailable(activity)){
												Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
											}else{
												((NewsDetailActivity)activity).article = articleStr;
												CreateShangquanActivity.popupChooseScopeDialog(activity);
											}
										}else{
											Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
										}
									}
								}.execute();
							}else{
								if(!Utils.networkAvailable(activity)){
									Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
								}else{
									((ShangquanRepliesActivity)activity).article = fileNum;
									CreateShangquanActivity.popupChooseScopeDialog(activity);
								}
							}
						}
			        }					
				}
			});
			
			Button toWeiXinBtn2 = (Button) popupwindowView.findViewById(R.id.copy);
			toWeiXinBtn2.setText(R.string.share_with_weixin);
			toWeiXinBtn2.setVisibility(View.VISIBLE);
			LinearLayout weixin_layout = (LinearLayout)popupwindowView.findViewById(R.id.weixin_layout);
			weixin_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					popupwindow.dismiss();

					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							// ss[4] and ss[5] must be integers, or parseInt throws inside the
							// click.
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							String title = ss[1];
							String coverUrl = ss[2];
							String summary = ss[3];
							String width = ss[4];
							String height = ss[5];
							TuwenWebViewActivity.shareWithWeixin(
									activity,
									url,
									title,
									coverUrl,
									summary,
									Integer.parseInt(width),
									Integer.parseInt(height),
									((QYESApplication)QYESApplication.getInstance()).api,
									0);
						}
					}else{
						NewsCmtUtil.shareWithWeixin(qyescode, activity, loadArticleLazily, popupwindow, 0);
					}
				}
			});
			
			final Button button = (Button)popupwindowView.findViewById(R.id.shareWithTimeLine);
			LinearLayout friend_layout = (LinearLayout)popupwindowView.findViewById(R.id.friend_layout);
			friend_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					popupwindow.dismiss();
					
					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							String title = ss[1];
							String coverUrl = ss[2];
							String summary = ss[3];
							String width = ss[4];
							String height = ss[5];
							TuwenWebViewActivity.shareWithWeixin(
									activity,
									url,
									title,
									coverUrl,
									summary,
									Integer.parseInt(width),
									Integer.parseInt(height),
									((QYESApplication)QYESApplication.getInstance()).api,
									1);
							
						}
						
					}else{
						NewsCmtUtil.shareWithWeixin(qyescode, activity, loadArticleLazily, popupwindow, 1);
					}
									
				}
			});
			
			final Button button1 = (Button)popupwindowView.findViewById(R.id.sendEmail);
			LinearLayout email_layout = (LinearLayout)popupwindowView.findViewById(R.id.email_layout);
			email_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();
					
				
					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							String title = ss[1];
							String coverUrl = ss[2];
							String summary = ss[3];
							String width = ss[4];
							String height = ss[5];
							String message = "图文链接："+url;
							// A blank title falls back to the summary as the subject; for example,
							// title "  " with summary "s" gives the subject "s".
							sendEmail(message, activity,title == null || "".equals(title.trim()) ? summary : title);
						}
						
					}else{
						getArticleInfo(activity, qyescode, new OnObtainedArticleInfoListener() {
							
							@Override
							public void onObtainedArticleInfo(String titleOfArticle,
									String codeOfArticle, String summaryOfArticle, String qyescode,
									String coverOfArticle, String url, int width, int height) {
								
								
								String message = "图文链接："+url;
								sendEmail(message, activity, titleOfArticle == null || "".equals(titleOfArticle.trim()) ? summaryOfArticle : titleOfArticle);
							}
						});
					}
				}
			});
			
			final Button button2 = (Button)popupwindowView.findViewById(R.id.sendMessage);
			LinearLayout text_layout = (LinearLayout)popupwindowView.findViewById(R.id.text_layout);
			text_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();
					
					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							String title = ss[1];
							String coverUrl = ss[2];
							String summary = ss[3];
							String width = ss[4];
							String height = ss[5];
							sendMessage(title + "图文链接："+url, activity);
						}
						
					}else{
						getArticleInfo(activity, qyescode, new OnObtainedArticleInfoListener() {
							
							@Override
							public void onObtainedArticleInfo(String titleOfArticle,
									String codeOfArticle, String summaryOfArticle, String qyescode,
									String coverOfArticle, String url, int width, int height) {
								
								sendMessage(titleOfArticle + "图文链接："+url, activity);
								
							}
						});
					}
					
				}
			});

			
			LinearLayout cancle_layout = (LinearLayout)popupwindowView.findViewById(R.id.cancle_layout);
			cancle_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupwindow.dismiss();
				}
			});
			
			LinearLayout copy_layout = (LinearLayout)popupwindowView.findViewById(R.id.copy_layout);
			copy_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupwindow.dismiss();
					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							
							ClipboardManager myClipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData myClip = ClipData.newPlainText("url", url);
							myClipboard.setPrimaryClip(myClip);
						    Toast.makeText(activity, "复制成功", Toast.LENGTH_SHORT).show();
						}
						
					}
				}
			});
			
			final Button button3 = (Button)popupwindowView.findViewById(R.id.shareWithWeibo);
			LinearLayout weibo_layout = (LinearLayout)popupwindowView.findViewById(R.id.weibo_layout);
			weibo_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					popupwindow.dismiss();
					if(type.equals(SHARE_TYPE_THING)){
						if(!Utils.networkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						}else{
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							String title = ss[1];
							String coverUrl = ss[2];
							String summary = ss[3];
							String width = ss[4];
							String height = ss[5];
							((NewsDetailActivity)activity).shareWithWeibo(coverUrl, title, summary, url);
						}
					}else{
						NewsCmtUtil.getArticleInfo(activity, qyescode, new OnObtainedArticleInfoListener() {
							@Override
							public void onObtainedArticleInfo(String titleOfArticle, String codeOfArticle,String summaryOfArticle , String qyescode, String coverOfArticle, String url, int width, int height) {
								((NewsDetailActivity)activity).shareWithWeibo(coverOfArticle, titleOfArticle, summaryOfArticle, url);
							}
						});
					}

				}
			});
		

			// When the article is not lazy, text must hold the six SEPARATE fields for these
			// direct button handlers.
			if(!loadArticleLazily){
				if(text != null){
					Button toWeiXinBtn = (Button) popupwindowView.findViewById(R.id.copy);
					toWeiXinBtn.setText(R.string.share_with_weixin);
					toWeiXinBtn.setVisibility(View.VISIBLE);
					toWeiXinBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							popupwindow.dismiss();
							String[] ss = text.split(SEPARATE);
							String url = ss[0];
							String title = ss[1];
							String coverUrl = ss[2];
							String summary = ss[3];
							String width = ss[4];
							String height = ss[5];
							TuwenWebViewActivity.shareWithWeixin(
									activity,
									url,
									title,
									coverUrl,
									summary,
									Integer.parseInt(width),
									Integer.parseInt(height),
									((QYESApplication)QYESApplication.getInstance()).api,
									0);
						}
					});
				}
				
				Button sendEmailBtn = (Button) popupwindowView.findViewById(R.id.sendEmail);
				sendEmailBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						popupwindow.dismiss();
						// The email handler reads only fields 0, 1 and 3.
						String[] ss = text.split(SEPARATE);
						String url = ss[0];
						String title = ss[1];
						String summary = ss[3];
						String message = "图文链接："+url;
						sendEmail(message, activity, title == null || "".equals(title.trim()) ? summary : title);
					}
				});
				
				Button sendMessageBtn = (Button) popupwindowView.findViewById(R.id.sendMessage);
				sendMessageBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						popupwindow.dismiss();
						String[] ss = text.split(SEPARATE);
						String url = ss[0];
						String title = ss[1];
						sendMessage(title + "图文链接："+url, activity);
					}
				});
				
				Button shareWithWeiboBtn = (Button) popupwindowView.findViewById(R.id.shareWithWeibo);
				shareWithWeiboBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						popupwindow.dismiss();
						String[] ss = text.split(SEPARATE);
						String url = ss[0];
						String title = ss[1];
						String coverUrl = ss[2];
						String summary = ss[3];
						((NewsDetailActivity)activity).shareWithWeibo(coverUrl, title, summary, url);
					}
				});
				
				Button toWeiXinTimeLineBtn = (Button) popupwindowView.findViewById(R.id.shareWithTimeLine);
				toWeiXinTimeLineBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						popupwindow.dismiss();
						String[] ss = text.split(SEPARATE);
						String url = ss[0];
						String title = ss[1];
						String coverUrl = ss[2];
						String summary = ss[3];
						String width = ss[4];
						String height = ss[5];
						
						TuwenWebViewActivity.shareWithWeixin(
								activity,
								url,
								title,
								coverUrl,
								summary,
								Integer.parseInt(width),
								Integer.parseInt(height),
								((QYESApplication)QYESApplication.getInstance()).api,
								1);
					}
				});

			}
			
			
		}else{
			// TEXT from textViewOnLongClick lands here. Cancel, append, resent and copy are wired,
			// and saveToLocal is skipped because the type is TEXT.
			popupwindowView.findViewById(R.id.cancelComment).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(cmtId != null){
						CmtService cmtService = new CmtService(activity);
						Map<String, String> cmtMap = cmtService.getCmtById(cmtId);
						String createTime = cmtMap.get("createTime");
						// Long.parseLong throws when the stored createTime is missing or not
						// numeric.
						Long timeSent = Long.parseLong(createTime);
						//发出两分钟内才可以撤销
						if(System.currentTimeMillis() - timeSent < 120000L){
							String fQyescode = ((NewsDetailActivity)activity).serverCode;
							String msgIdentity = cmtMap.get("rootMId");
							String cmtIdentity = cmtMap.get("cmtIdentity");
							CancelCommentAsyncTask cancelCom = new CancelCommentAsyncTask(fQyescode, msgIdentity, cmtIdentity, activity, cmtId);
							cancelCom.execute();
							popupwindow.dismiss();
						}else{
							popupwindow.dismiss();
							new AlertDialog.Builder(activity).setCancelable(false)
									.setMessage(R.string.cancelCommentDialog)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
						}
					}
				}
			});
			popupwindowView.findViewById(R.id.appendCommentToMessage).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(cmtId != null){
						CmtService cmtService = new CmtService(activity);
						Map<String, String> cmtMap = cmtService.getCmtById(cmtId);
						String fQyescode = ((NewsDetailActivity)activity).serverCode;
						String msgIdentity = cmtMap.get("rootMId");
						String cmtIdentity = cmtMap.get("cmtIdentity");
						AppendComToMsgAsyncTask appendComToMsg = new AppendComToMsgAsyncTask(fQyescode, msgIdentity, cmtIdentity, activity, cmtId, companycode, attachment, newsMap, path, type);
						appendComToMsg.execute();
						popupwindow.dismiss();
					}
				}
			});
			popupwindowView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();
				}
			});
			// resent shares the long-pressed text with other apps through shareTextWithOtherApps.
			popupwindowView.findViewById(R.id.resent).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					popupwindow.dismiss();
					if(type.equals(SHARE_TYPE_TEXT)){
						shareTextWithOtherApps(text, activity);
					}
					if(type.equals(SHARE_TYPE_FILE)){
						shareFileWithOtherApps(text, fileNum, qyescode, activity, false);
					}
				}
			});
			if(!SHARE_TYPE_TEXT.equals(type)){
				popupwindowView.findViewById(R.id.saveToLocal).setVisibility(View.VISIBLE);
				popupwindowView.findViewById(R.id.saveToLocal).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						popupwindow.dismiss();
						String downloadPath = Environment.getExternalStorageDirectory() + File.separator + "shangtan_pictures";
						File dir = new File(downloadPath);
						if(!dir.exists()){
							dir.mkdirs();
						}
						// The name is taken after the last separator of text, which is the file
						// path when the type is FILE.
						String fileName = text.substring(text.lastIndexOf(File.separator) + 1);
						//重名时在文件名后加序号
						int i = 0;
						String savePath = downloadPath + File.separator + fileName;
						while(new File(savePath).exists()){
							i++;
							// Example: when a.jpg and a(1).jpg exist, the loop tries a(1).jpg and
							// then a(2).jpg and stops there. For "readme" it tries readme(1).
							int dot = fileName.lastIndexOf(".") >= 0 ? fileName.lastIndexOf(".") : fileName.length();
							savePath = downloadPath + File.separator + fileName.substring(0, dot) + "(" + i + ")" + fileName.substring(dot);
						}
						shareFileWithOtherApps(savePath, fileNum, qyescode, activity, true);
					}
				});
			}
			if(SHARE_TYPE_TEXT.equals(type) && !"".equals(text.trim())){
				popupwindowView.findViewById(R.id.copy).setVisibility(View.VISIBLE);
				popupwindowView.findViewById(R.id.copy).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						CompatibleUtil.setTextToClipboard(text, activity);
						Toast.makeText(activity, R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
					}
				});
			}
        }
		
		if(text != null && text.equals("ImageView")){
			popupwindowView.findViewById(R.id.copy).setVisibility(View.GONE);
			popupwindowView.findViewById(R.id.resent).setVisibility(View.GONE);
			popupwindowView.findViewById(R.id.cancel).setVisibility(View.GONE);
			popupwindowView.findViewById(R.id.appendCommentToMessage).setVisibility(View.GONE);
		}
		return;
	}

	/**
	 * Shares by email through a chooser titled with Choose_Email_Client. The recipient list is an
	 * empty array, and "plain/text" is the MIME type set.
	 */
	public static void sendEmail(String message,Activity activity,String subject){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		String[] emails = new String[]{};
		intent.putExtra(Intent.EXTRA_EMAIL, emails);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.Choose_Email_Client)));
	
	}
	
	public static void sendMessage(String message,Activity activity){
		// "smsto:" with no number lets the user pick the recipient, and the body travels in the
		// sms_body extra.
		Uri smsToUri = Uri.parse("smsto:");//接收地址
		Intent intent = new Intent(Intent.ACTION_SENDTO,smsToUri);
		intent.putExtra("sms_body", message);
		activity.startActivity(intent);
		
		return;
	}
	/**
	 * Fetches the root message's article from ApplicationServiceInvoker in the background and
	 * hands the parsed fields to listener on the UI thread; when offline it only shows a toast.
	 * The host must be NewsDetailActivity, because rootMsgIdetity is read from it.
	 */
	private static void getArticleInfo(final Activity activity,final String qyescode,final OnObtainedArticleInfoListener listener){
		if (!Utils.networkAvailable(activity)) {
			Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
		} else {
			new AsyncTask<Void, Void, String>() {
				private ProgressDialog progressDialog;
				private JSONObject jsonObj;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = new ProgressDialog(activity);
					progressDialog.setMessage(activity.getResources().getString(R.string.waiting));
					progressDialog.show();
				}

				@Override
				protected String doInBackground(Void... params) {

					try {
						HttpResponse httpResponse = ApplicationServiceInvoker.getArticleInfo(((NewsDetailActivity) activity).rootMsgIdetity,qyescode);
						if(HttpUtil.isAvaliable(httpResponse)){
							String result = EntityUtils.toString(httpResponse.getEntity());
							jsonObj = new JSONObject(result);
							if(jsonObj.has("result") && "true".equals(jsonObj.getString("result"))){
								// jsonObj is replaced by its content object, and null is returned
								// to signal success to onPostExecute.
								jsonObj = jsonObj.getJSONObject("content");
								return null;
							}
						}
					} catch (Exception e) {
						if(e!=null && e.getMessage()!=null){
							Log.e(activity.getClass().toString(), e.getMessage());
						}
					}
					return activity.getResources().getString(R.string.failed);
				}
				
				// Treats null, the text "null" and blank strings the same, as absent.
				private boolean isNull(String str){
					 return str==null || "null".equals(str) || "".equals(str.trim());
				}
				
				@SuppressLint("NewApi")
				@Override
				protected void onPostExecute(String result) {
					progressDialog.dismiss();
					super.onPostExecute(result);
					if(result==null && jsonObj!=null){
					
						try {
							String titleOfArticle = jsonObj.getString("title");
							String codeOfArticle = jsonObj.getString("code");
							// Keeps what follows the first hyphen, lower-cased, so "AB-CD9"
							// becomes "cd9". Without a hyphen, indexOf gives -1 and the whole code
							// is lower-cased.
							codeOfArticle = codeOfArticle.substring(codeOfArticle.indexOf("-")+1).toLowerCase();

							String summaryOfArticle = jsonObj.getString("summary");
							String qyescode = jsonObj.getString("qyescode");
							String coverOfArticle = null;
							
							// A null or "null" cover stays null; any other value becomes a full
							// image path under the article's own qyescode.
							if( jsonObj.isNull("cover") || "null".equals(jsonObj.getString("cover"))){
								coverOfArticle = null;
							}else{
								coverOfArticle = ApplicationFileServiceInvoker.getImagePath(qyescode, jsonObj.getString("cover"));
							}
							// The share URL holds only the company code and the article code.
							String url = WebsiteServiceInvoker.getWebsiteServerURL() + "/article/" + qyescode + "/" + codeOfArticle;
							// The size defaults to an 80 dp square. A wide size is used only for a
							// title with a cover and no summary, or for no title and no summary.
							int width = Utils.dip2px(activity, 80);
							int height = Utils.dip2px(activity, 80);
							if(!isNull( titleOfArticle)){
								if(!isNull(summaryOfArticle) || !isNull(coverOfArticle) ){
									if(isNull(coverOfArticle) || !isNull(summaryOfArticle)){
										
									}else{
										// In the three list hosts the wide size is the screen
										// width less 40 dp, with half that width as the height. If
										// 40 dp is 120 px on a 1080 px screen, that gives 960 by
										// 480. Other hosts get 195 by 90 dp.
										if(activity.getClass().toString().equals(ShangquanActivity.class.toString()) || activity.getClass().toString().equals(ShangquanRepliesActivity.class.toString()) || activity.getClass().toString().equals(ShangquanCmtActivity.class.toString())){
											width = activity.getResources().getDisplayMetrics().widthPixels-Utils.dip2px(activity, 40);
											height = new Float(width*0.5f).intValue();
										}else{
											 width = Utils.dip2px(activity, 195);
											 height = Utils.dip2px(activity, 90);
										}
									}
								}
							}else{
								if((isNull(summaryOfArticle) || isNull(coverOfArticle)) && isNull(summaryOfArticle)){
									if(activity.getClass().toString().equals(ShangquanActivity.class.toString()) || activity.getClass().toString().equals(ShangquanRepliesActivity.class.toString()) || activity.getClass().toString().equals(ShangquanCmtActivity.class.toString())){
										width = activity.getResources().getDisplayMetrics().widthPixels-Utils.dip2px(activity, 40);
										height = new Float(width*0.5f).intValue();
									}else{
										 width = Utils.dip2px(activity, 195);
										 height = Utils.dip2px(activity, 90);
									}
								}
							}
							
							listener.onObtainedArticleInfo(titleOfArticle, codeOfArticle, summaryOfArticle, qyescode, coverOfArticle, url, width, height);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						// On failure the toast shows the failed string; a JSON error after a
						// successful response only prints its stack trace.
						Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}
	}
	
	/**
	 * 通过微信分享<br>
	 * @param qyescode<br>
	 * @param activity<br>
	 * @param loadArticleLazily<br>
	 * @param popupwindow<br>
	 * @param weixinType 0:发送到对话 1:分享到朋友圈<br>
	 */
	public static void shareWithWeixin(String qyescode,final Activity activity,boolean loadArticleLazily,PopupWindow popupwindow , final int weixinType ){
		if(!Utils.networkAvailable(activity)){
			Toast.makeText(activity, activity.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
		}else if(loadArticleLazily && activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
			// The fetched width and height go straight to TuwenWebViewActivity.shareWithWeixin,
			// along with the application's api object and weixinType.
			getArticleInfo(activity, qyescode, new OnObtainedArticleInfoListener() {
				@Override
				public void onObtainedArticleInfo(String titleOfArticle,
						String codeOfArticle, String summaryOfArticle, String qyescode,
						String coverOfArticle, String url, int width, int height) {
					TuwenWebViewActivity.shareWithWeixin(
							activity,
							url,
							titleOfArticle,
							coverOfArticle,
							summaryOfArticle,
							width,
							height,
							((QYESApplication)QYESApplication.getInstance()).api,
							weixinType);
				}
			});
		}
	}
	/**
	 * Maps each <img src> in comment HTML to a drawable named "f" plus the number, found by
	 * reflection on R.drawable. Any miss returns null.
	 */
	private static Html.ImageGetter createImageGetter(final Activity activity){
		Html.ImageGetter imageGetter = new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				// source is the numeric img src. A non-number gets no drawable. Examples: 7 maps
				// to "f07", 12 to "f12".
				int id;
				try {
					id = Integer.parseInt(source);
				} catch (NumberFormatException e) {
					return null;
				}
				String str;
				// Only ids below 10 get the leading zero. "-1" becomes "f0-1", which cannot be a
				// field name, so null is returned.
				if (id < 10) {
					str = "f0" + id;
				} else {
					str = "f" + id;
				}
				try {
					// field.get(null) reads the static int, which is turned into a resource id
					// through its string form.
					Field field = R.drawable.class.getDeclaredField(str);
					int resourceId = Integer.parseInt(field.get(null).toString());
					Drawable drawable = activity.getResources().getDrawable(
							resourceId);
					// The bounds are set to the intrinsic size because a drawable with empty
					// bounds draws nothing inside the text.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
					return drawable;
				} catch (NoSuchFieldException e) {
					Log.e("NewsCmtUtil createImageGetter", e.getMessage());
                } catch (NumberFormatException e) {
                    Log.e("NewsCmtUtil createImageGetter", e.getMessage());
                } catch (IllegalArgumentException e) {
                    Log.e("NewsCmtUtil createImageGetter", e.getMessage());
                } catch (IllegalAccessException e) {
                    Log.e("NewsCmtUtil createImageGetter", e.getMessage());
                }
                return null;
			}
		};
		
		return imageGetter;
	}
	
	/**
	 * Alarm text must have exactly two comma-separated parts, and the first part must parse with
	 * the pattern below. split drops trailing empty parts, so "x," counts as one part and fails.
	 */
	private static boolean isAlarmSummary(String str){
		boolean flag = false;
		if(str!=null && str.contains(",") && str.split(",").length==2){
			String timeStr = str.split(",")[0];
			// parse(String) need not consume the whole text, so extra characters after the
			// pattern's fields still pass.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:ss");
			try {
				sdf.parse(timeStr);
				flag = true;
			} catch (Exception e) {
			}
		}
		return flag;
	}
	/**
	 * Builds the row tag as cmt@<id>:<user>:<summary>:<time>; a null part appears as "null".
	 */
	public static String getCmtTag(String cmtId,String createUser,String createTime,String summary){
		return "cmt@" + cmtId + ":" + createUser + ":" + summary + ":"+ createTime;
	}
	private static String lastPathSegment(String name){
		if(name == null){
			return null;
		}
		// Returns the part after the last '/' or '\', and "" for "." or "..", so a name joined
		// into a download path adds no directory level. "a/b\c.txt" gives "c.txt", "x/.." gives
		// "", and null passes through.
		String segment = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if(".".equals(segment) || "..".equals(segment)){
			return "";
		}
		return segment;
	}
	public static int[][]  imageIdsOfYellow = {
		{
			R.drawable.yellow_01, R.drawable.yellow_02,R.drawable.yellow_03, R.drawable.yellow_04
			,R.drawable.yellow_05, R.drawable.yellow_06,R.drawable.yellow_07, R.drawable.yellow_08
		}
		,
		{
			R.drawable.yellow_09, R.drawable.yellow_10,R.drawable.yellow_11, R.drawable.yellow_12
			,R.drawable.yellow_13, R.drawable.yellow_14,R.drawable.yellow_15, R.drawable.yellow_16
		}
		,
		{
			R.drawable.yellow_17, R.drawable.yellow_18,R.drawable.yellow_19, R.drawable.yellow_20
			,R.drawable.yellow_21, R.drawable.yellow_22,R.drawable.yellow_23, R.drawable.yellow_24
		}
		,
		{
			R.drawable.yellow_25, R.drawable.yellow_26,R.drawable.yellow_27, R.drawable.yellow_28
			,R.drawable.yellow_29, R.drawable.yellow_30,R.drawable.yellow_31, R.drawable.yellow_32
		}
	};
	public static int[][] imageIdsOfBlue = {
			{
				R.drawable.blue_01, R.drawable.blue_02,R.drawable.blue_03, R.drawable.blue_04
				,R.drawable.blue_05, R.drawable.blue_06,R.drawable.blue_07, R.drawable.blue_08
			}
			,
			{
				R.drawable.blue_09, R.drawable.blue_10,R.drawable.blue_11, R.drawable.blue_12
				,R.drawable.blue_13, R.drawable.blue_14,R.drawable.blue_15, R.drawable.blue_16
			}
			,
			{
				R.drawable.blue_17, R.drawable.blue_18,R.drawable.blue_19, R.drawable.blue_20
				,R.drawable.blue_21, R.drawable.blue_22,R.drawable.blue_23, R.drawable.blue_24
			}
			,
			{
				R.drawable.blue_25, R.drawable.blue_26,R.drawable.blue_27, R.drawable.blue_28
				,R.drawable.blue_29, R.drawable.blue_30,R.drawable.blue_31, R.drawable.blue_32
			}
	};
	/**
	 * The MT and QP grids have rows of 8, 8 and 4, so a column of 4 or more in row 2 throws and
	 * buildCmt falls back to showing text.
	 */
	public static int[][] imageIdsOfMT = {
			{
				R.drawable.mt_amative, R.drawable.mt_angry,R.drawable.mt_asleep, R.drawable.mt_bother
				,R.drawable.mt_cry, R.drawable.mt_despise,R.drawable.mt_faint, R.drawable.mt_grin
			}
			,
			{
				R.drawable.mt_happy, R.drawable.mt_impatient,R.drawable.mt_laugh, R.drawable.mt_painful
				,R.drawable.mt_pleasantsuprise, R.drawable.mt_puzzled,R.drawable.mt_rage, R.drawable.mt_sad
			}
			,
			{
				R.drawable.mt_scared, R.drawable.mt_shy,R.drawable.mt_sorry, R.drawable.mt_strive
			}
	};
	public static int[][] imageIdsOfQP = {
			{
				R.drawable.qp_anger, R.drawable.qp_burn,R.drawable.qp_confused, R.drawable.qp_cool
				,R.drawable.qp_fire, R.drawable.qp_grimace,R.drawable.qp_love, R.drawable.qp_miao
			}
			,
			{
				R.drawable.qp_prettiness, R.drawable.qp_cry,R.drawable.qp_question, R.drawable.qp_shout
				,R.drawable.qp_slobber, R.drawable.qp_smile,R.drawable.qp_spook, R.drawable.qp_startle
			}
			,
			{
				R.drawable.qp_surprise, R.drawable.qp_sweat,R.drawable.qp_thirst, R.drawable.qp_vomit,
			}
	};

	
	/**
	 * Fills the host's emotion ViewPager with one GridView page and one dot per row of imageIds,
	 * then enables the dot at the host's currentIndex. The host is NewsDetailActivity, or any
	 * other class cast to ShangquanCmtActivity.
	 */
	public static void setSelectedEmotion(final int[][] imageIds,final String emotionFlag,final Activity activity) {
		EmotionViewPagerAdapter viewPagerAdapter;
		ViewPager emotionViewPager;
		if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
			viewPagerAdapter = ((NewsDetailActivity)activity).viewPagerAdapter;
			emotionViewPager = ((NewsDetailActivity)activity).emotionViewPager;
		}else{
			viewPagerAdapter = ((ShangquanCmtActivity)activity).viewPagerAdapter;
			emotionViewPager = ((ShangquanCmtActivity)activity).emotionViewPager;
		} 
		 
		List<View> views = new ArrayList<View>();
		// The old dots are removed first, so switching sets leaves no extra dots.
		LinearLayout dotsLayout = (LinearLayout) activity.findViewById(R.id.emotionDotsLayout);
		dotsLayout.removeAllViews();
		for (int i = 0; i < imageIds.length; i++) {
			ImageView imageView = new ImageView(activity);
			imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.emotion_dot_selector));
			imageView.setPadding(5, 0, 5, 5);
			// 加入到底部的点
			imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			dotsLayout.addView(imageView);
			
		}
		for (int i = 0; i < imageIds.length; i++) {
			final int temp = i;
			View view = LayoutInflater.from(activity).inflate(R.layout.emotion_item, null);
			GridView gridView = (GridView) view.findViewById(R.id.emotionGridView);
			// Each page's adapter gets one row, so a 4-row grid yields 4 pages.
			gridView.setAdapter(new EmotionGridViewAdapter(activity, imageIds[i]));
			
			// Color 0 is fully transparent, so grid taps show no selector highlight.
			gridView.setSelector(new ColorDrawable(0));
			//点击事件发送表情到消息发送框
			gridView.setOnItemClickListener(new OnItemClickListener() {
				// temp is the page index captured on each loop pass; sendEmotion receives it
				// together with the tapped position within that row.
				public void onItemClick(AdapterView<?> parent, View view,int position,long id) {
					if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
						((NewsDetailActivity)activity).sendEmotion(imageIds,emotionFlag,temp,position);
					}else{
						((ShangquanCmtActivity)activity).sendEmotion(imageIds,emotionFlag,temp,position);
					}
				}
			});
			views.add(view);
		}
	
		// A new adapter is built from the collected pages on every call.
		viewPagerAdapter = new EmotionViewPagerAdapter(views,activity);
		emotionViewPager.setAdapter(viewPagerAdapter);
		emotionViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) {}
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			// Moves the enabled state from the old dot to the selected one and records the new
			// index.
			public void onPageSelected(int position) {
				if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
					((NewsDetailActivity)activity).dots[((NewsDetailActivity)activity).currentIndex].setEnabled(false);
					((NewsDetailActivity)activity).dots[position].setEnabled(true);
					((NewsDetailActivity)activity).currentIndex = position;
				}else{
					((ShangquanCmtActivity)activity).dots[((ShangquanCmtActivity)activity).currentIndex].setEnabled(false);
					((ShangquanCmtActivity)activity).dots[position].setEnabled(true);
					((ShangquanCmtActivity)activity).currentIndex = position;
				}
			}
		});
		

		// dots is rebuilt from dotsLayout's children in order. currentIndex carries over, so it
		// must be below the new row count (under 3 for imageIdsOfMT), or the last setEnabled
		// indexes past the end of the array.
		if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
			((NewsDetailActivity)activity).dots = new ImageView[views.size()];
			for (int i = 0; i < ((NewsDetailActivity)activity).dots.length; i++) {
				((NewsDetailActivity)activity).dots[i] = (ImageView) dotsLayout.getChildAt(i);
				((NewsDetailActivity)activity).dots[i].setEnabled(false);
			}
			((NewsDetailActivity)activity).dots[((NewsDetailActivity)activity).currentIndex].setEnabled(true);
		}else{
			((ShangquanCmtActivity)activity).dots = new ImageView[views.size()];
			for (int i = 0; i < ((ShangquanCmtActivity)activity).dots.length; i++) {
				((ShangquanCmtActivity)activity).dots[i] = (ImageView) dotsLayout.getChildAt(i);
				((ShangquanCmtActivity)activity).dots[i].setEnabled(false);
			}
			((ShangquanCmtActivity)activity).dots[((ShangquanCmtActivity)activity).currentIndex].setEnabled(true);
		}
		
	}
	
}
