package com.daltavex.sns.activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.arcgis.LocateAddressActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.adapter.PicturesGridViewAdapter;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.AttachUUIDUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.daltavex.sns.util.WrapContentGridView;
import com.alibaba.fastjson.JSON;
import com.android.zhumu.MeetServiceListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends DaltavexActivity implements View.OnClickListener, SensorEventListener,IWeiboHandler.Response, MeetServiceListener, Serializable {
	public LinearLayout detailLayout;
	public LinearLayout linearLayout,first_mst_layout;
	public Map<String, String> newsMap;
	public long mid;
	public String article;
	public FrameLayout frameLayout;
	public String serverCode;
	public String fid;

	private LinearLayout alarmsLayout;//提醒
	public boolean favorite;
	private RelativeLayout cp_info_rl;
	private LinearLayout cp_layout;
	private String cp_layout_flag="0"; 
	private String cover ="";
	private int index = 0;
	private String createUserName;
	public String rootMsgIdetity;
	public String isLock = "0";
	private String msgId;
	private String url;
	private String mCreateUser;
	public static String price;
	public static boolean show_flag = true;
	public static boolean isShangquan = false;
	public static String cpSummary = "";
	public String mBizType;
	private String pcode;//产品编码
	public String creatorQyescode;
	public String summary = "";
	private Button operateBtn;
	private String fromClass;
	public TextView locationTextView;
	 
	private View view = null;
	public String sessionId = "";
	public String curMeetingId = "";

	public void buildMsg(Map msgInfo, String content, boolean favorite,
                         String mid, String attachs, String location,String bizType,String createUser,String createTime,String fid,String msgId,String isLock,String alarm,String cpcode,String sessionId) throws JSONException {

		if(QyesApp.isDlkHeart()&&!content.equals("null")){
			if(fromClass!=null&&fromClass.equals(NewsDetailActivity.class.toString())){
				JSONArray jsonn = new JSONArray(content);
				for(int j=0; j<jsonn.length(); j++){
					JSONObject jobj = jsonn.getJSONObject(j);
					if(jobj.has("label") || jobj.has("display")){
						if (jobj.has("value") && jobj.has("label") && jobj.get("label").equals("原文链接")){
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							Uri content_url = Uri.parse(jobj.getString("showValue"));
							intent.setData(content_url);
							startActivity(intent);
							finish();
							return;
						}
					}
				}
			}
		}
		this.msgId = msgId;
		this.isLock = isLock;
		this.creatorQyescode = cpcode;
		this.mBizType = bizType;
		this.mCreateUser = createUser;
		this.fid = fid;
		if(sessionId!=null&&!sessionId.equals("")){
			this.sessionId = sessionId;
		}

		if(rootMsgIdetity.startsWith("MSG-CT")){
			this.setNameOnTitle();
		}
			
		Map<String,String> newsTmp = new HashMap<String,String>();

		newsTmp.put("msgId", this.msgId);
		new NewsService(this).updateNewsByRootId(rootMsgIdetity, newsTmp);

		if(rootMsgIdetity.startsWith("MSG-SQ")){
			int index = linearLayout.indexOfChild(first_mst_layout);
			linearLayout.removeView(first_mst_layout);
			this.first_mst_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_shangquan2,null);
			first_mst_layout.setTag(0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			first_mst_layout.setLayoutParams(params);
			linearLayout.addView(first_mst_layout,index);

			MsgService service = new MsgService(this);
			Map<String,String> map = service.getMsgByRootMsgIdentity(rootMsgIdetity);
			if(map!=null && !map.isEmpty()){
				cover =ShangquanRepliesActivity.createShangquan(map.get("companyName"),
						map.get("mobileSummary"),
						map.get("createTime"),
						map.get("content"),
						map.get("location"),
						map.get("attachment"),
						this,
						map.get("cpcode"),map.get("rootid"),map.get("praiseListStr"),map.get("username"));

			}
		}else{
			 String article = (String)msgInfo.get("article");
		     if(article!=null&&!"".equals(article)){
		    	 View ar_info = findViewById(R.id.article_info_id);
		    	 ar_info.setVisibility(View.VISIBLE);
		    	 TextView anTv = (TextView)findViewById(R.id.article_name);
		    	 final com.alibaba.fastjson.JSONObject obj = JSON.parseObject(article);
		    	 anTv.setText(obj.getString("title"));
		    	 ar_info .setOnClickListener(new View.OnClickListener() {
		    		
		    		@Override
		    		public void onClick(View v) {
		    			Intent intent = new Intent(NewsDetailActivity.this, NewsDetailActivity.class);
		    			intent.putExtra("serverCode", obj.getString("qyescode"));
		    			intent.putExtra("msgId", obj.getString("code"));
		    			intent.putExtra("come_from_shangquan", true);
		    			NewsDetailActivity.this.startActivity(intent);
		    		}
		    	});
		     }
			
			((TextView) first_mst_layout.findViewById(R.id.titleTextView)).setText(this.createUserName!=null?this.createUserName:summary);
			WrapContentGridView wrapGridView = (WrapContentGridView) linearLayout.findViewById(R.id.pictures_gridview);
			LinearLayout filesLayout = (LinearLayout) linearLayout.findViewById(R.id.files);
			filesLayout.removeAllViews();
			wrapGridView.setVisibility(View.GONE);
			ImageButton audioBtn = (ImageButton) linearLayout.findViewById(R.id.audioBtn);
		    ((RelativeLayout)audioBtn.getParent()).setVisibility(View.GONE);
			audioBtn.setVisibility(View.GONE);

			this.mid = Long.parseLong(mid);
			this.favorite = favorite;
			if(this.favorite){
				this.setFavoriteBtn(1);
			}else{
				this.setFavoriteBtn(0);
			}
			 cpSummary = this.getIntent().getStringExtra("cpSummary");

			String companyName = (String) msgInfo.get("companyName");
			String u_name = (String) msgInfo.get("username");
			if(msgInfo.containsKey("rootid")&&((String)msgInfo.get("rootid")).startsWith("MSG-PD")&&show_flag&&isShangquan){
				if(cp_layout_flag.equals("0")){
					first_mst_layout.setVisibility(View.GONE);
					cp_layout.setVisibility(View.VISIBLE);
				}
				cp_info_rl = (RelativeLayout) cp_layout.findViewById(R.id.cp_info_rl);

				cp_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						cp_layout_flag = "1";
						cp_layout.setVisibility(View.GONE);
						first_mst_layout.setVisibility(View.VISIBLE);
					}
				});
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				((TextView) cp_info_rl.findViewById(R.id.time)).setText(format.format(new Date(Long.parseLong(createTime))));
				if(msgInfo.containsKey("rootid") && ((String)msgInfo.get("rootid")).startsWith("MSG-PD")){
					((TextView) cp_info_rl.findViewById(R.id.cp_number)).setText(cpSummary);
					((TextView) findViewById(R.id.title)).setText(cpSummary);
					((TextView) cp_info_rl.findViewById(R.id.companyAndUser)).setText(companyName+" - "+u_name);
					TextView view = ((TextView) cp_info_rl.findViewById(R.id.companyName));
					view.setText(companyName == null ? "":companyName);
				}else if(msgInfo.containsKey("rootid") && ((String)msgInfo.get("rootid")).startsWith("MSG-AT")){
					((TextView) cp_info_rl.findViewById(R.id.price)).setText( (String)msgInfo.get("summary") );
					((TextView) findViewById(R.id.title)).setText( (String)msgInfo.get("summary") ) ;
					((TextView) cp_info_rl.findViewById(R.id.companyAndUser)).setText( u_name);
					cp_info_rl.findViewById(R.id.companyName).setVisibility(View.INVISIBLE);
					cp_info_rl.findViewById(R.id.img).setVisibility(View.INVISIBLE);
				}
				cp_info_rl.findViewById(R.id.companyName).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(NewsDetailActivity.this,TuwenWebViewActivity.class);
						intent.putExtra("from", OrganizationActivity.class.toString());
						AppRouteService service = new AppRouteService(NewsDetailActivity.this);
						String url = service.getRoute("sc:app")+"//store?storeCode="+ NewsDetailActivity.this.serverCode+"&mtn="+ QyesApp.token+"&loginId="+ QyesApp.curAccount;
						intent.putExtra("url", url);
						startActivity(intent);
					}
				});
				JSONArray json = new JSONArray(content);
				for (int j = 0; j < json.length(); j++) {
					JSONObject jobj = json.getJSONObject(j);
					if (jobj.has("label") || jobj.has("display")) {
						if (jobj.has("value")) {
							String st = "";
							if(jobj.has("display")){
								st = jobj.getString("display");
							}else{
								st = jobj.getString("label");
							}
							String value = "";
							if(jobj.has("showValue")){
								value = jobj.getString("showValue");
							}else{
								value = jobj.getString("value");
							}
							if (st.equals("产品价格")) {
								((TextView) cp_info_rl.findViewById(R.id.price)).setText("￥ " + value);
								if (value!=null&&!value.equals(""))
									price = value;
							}
							if (st.equals("产品编码")) {
									pcode = jobj.getString("value");
							}
							if ("按钮链接".equals(st)) {
								url = value;
							}
							if ("摘要".equals(st)) {
								((TextView) cp_info_rl.findViewById(R.id.cp_number)).setText(value);
							}

							String component = jobj.getString("component");
							if (component.equals("Images")) {//显示产品图像
								ImageView imageView = (ImageView) cp_info_rl
										.findViewById(R.id.imgOfArticle);
								if (value != null && !"".equals(value.trim())
										&& !"null".equals(value)) {
									try {
										List<String> pathes = new ArrayList<String>();
										Map<String,String> shareMap = new HashMap<String,String>();
										JSONArray jsonarray = new JSONArray(value);
										if(jsonarray.length()>0){

											JSONObject json2 = jsonarray.getJSONObject(0);

											String imgUrl = "";
											// 加载图片
											if (imgUrl.equals("")) {
												if(json2.has("un_upload")){
													imgUrl = AttachUUIDUtil.getFilePath(json2.getString("path"));
													if(imgUrl.startsWith("http")){

														FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(),2097152,20971520,2);
														fb.configLoadfailImage(R.drawable.default_image);
														fb.configLoadingImage(R.drawable.default_image);
														int jj = imgUrl.lastIndexOf('.');
														imgUrl = imgUrl.substring(0,jj) + "_middle" + imgUrl.substring(jj);
														fb.display(imageView, imgUrl);
													}else{
														Bitmap bm = Utils.createThumbnail(imgUrl, 150);
														imageView.setImageBitmap(bm);
													}
												}else if(json2.has("localPath")){
													imgUrl = json2.getString("localPath");
													if(new File(json2.getString("localPath")).exists()){
														if(imgUrl.startsWith("http")){
															FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(),2097152,20971520,2);
															fb.configLoadfailImage(R.drawable.default_image);
															fb.configLoadingImage(R.drawable.default_image);
															int jj = imgUrl.lastIndexOf('.');
															imgUrl = imgUrl.substring(0,jj) + "_middle" + imgUrl.substring(jj);
															fb.display(imageView, imgUrl);
														}else{
															Bitmap bm = Utils.createThumbnail(imgUrl, 150);
															imageView.setImageBitmap(bm);
														}
													}else{
														imgUrl = ApplicationFileServiceInvoker.getImagePath(newsMap.get("serverCode"), json2.getString("cloudPath"));
														if(imgUrl.startsWith("http")){

															FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(),2097152,20971520,2);
															fb.configLoadfailImage(R.drawable.default_image);
															fb.configLoadingImage(R.drawable.default_image);

															int jj = imgUrl.lastIndexOf('.');
															imgUrl = imgUrl.substring(0,jj) + "_middle" + imgUrl.substring(jj);

															fb.display(imageView, imgUrl);
														}else{
															Bitmap bm = Utils.createThumbnail(imgUrl, 150);
															imageView.setImageBitmap(bm);
														}
													}
												}
											}

										}

									} catch (JSONException e) {
										if(QyesApp.debug){
											Toast.makeText(this, e.getMessage(),Toast.LENGTH_LONG).show();
										}else{
											Toast.makeText(this, R.string.data_wrong,Toast.LENGTH_LONG).show();
										}

									}
								}
							}
						}
					}
				}


				boolean price = false;
				if(this.price!=null&&!this.price.equals("")){
					price = true;
				}
				if(isShangquan&&price){
					View shopping_btn = cp_layout.findViewById(R.id.shopping_btn);

					if (QyesApp.isWeiSha()) {
						((Button) shopping_btn).setText("我要打样");
					}

						if(url == null || "".equals(url)){
							url = this.getIntent().getStringExtra("tmpShopUrl");
							if(url == null || "".equals(url)){
								String storeCode = this.getIntent().getStringExtra("serverCode");
								url = "https://shop.example/product/details?&pcode=" + pcode + "&storeCode="+storeCode;
							}
						}
					shopping_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(NewsDetailActivity.this,TuwenWebViewActivity.class);
							intent.putExtra("from", OrganizationActivity.class.toString());
							intent.putExtra("url", url + "&mtn=" + QyesApp.token + "&loginId=" + QyesApp.curAccount);
							startActivity(intent);
						}
					});
				}
			}
			WidgetUtil.buildTextViewOfMsg(this, detailLayout, content, location,bizType,createUser,newsMap.get("serverCode"),isShangquan,frameLayout,newsMap.get("rootid"));

			if(rootMsgIdetity.startsWith("MSG-CT")){
				first_mst_layout.setVisibility(View.GONE);
				operateBtn.setVisibility(View.INVISIBLE);
			}
			if(location != null && !"".equals(location.trim())
					&& !"null".equals(location)){
				locationTextView.setVisibility(View.VISIBLE);
				((View)locationTextView.getParent()).setVisibility(View.VISIBLE);
				final String s = WidgetUtil.parseLocationValue(location)[0];
				locationTextView.setText(s);
				locationTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (QyesApp.american){
							Intent intent = new Intent(NewsDetailActivity.this,LocateAddressActivity.class);
							intent.putExtra("address", s);
							startActivity(intent);
						}else {
							Intent intent = new Intent(NewsDetailActivity.this,AMapActivity.class);
							intent.putExtra("address", location);
							startActivity(intent);
						}
					}

				});
			}else{
				locationTextView.setText("");
				locationTextView.setVisibility(View.GONE);
				if((View)locationTextView.getParent() != null){
					((View)locationTextView.getParent()).setVisibility(View.GONE);
				}
			}

			alarmsLayout.removeAllViews();
			if(alarm != null && !"".equals(alarm.trim())
					&& alarm.startsWith("[")
					&& alarm.endsWith("]")){
				alarmsLayout.setVisibility(View.VISIBLE);
				JSONArray jsonArray = new JSONArray(alarm);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
					((ImageView) itemLayout.findViewById(R.id.icon)).setImageResource(R.drawable.alarm_icon);
					itemLayout.findViewById(R.id.del).setVisibility(View.GONE);
					TextView tv = (TextView) itemLayout.findViewById(R.id.name);
					tv.setPadding(5, 5, 5, 5);
					tv.setText(jsonObj.getString("time"));
					if(jsonObj.has("noticeType") && "1".equals(jsonObj.get("noticeType"))){
						itemLayout.setVisibility(View.GONE);
						if(jsonArray.length() == 1)
							alarmsLayout.setVisibility(View.GONE);
					}
					alarmsLayout.addView(itemLayout);
				}
			}

			//流程表单在这里隐藏定位
			if(bizType != null && "流程表单".equals(bizType)){
				locationTextView.setText("");
				locationTextView.setVisibility(View.GONE);
				if((View)locationTextView.getParent() != null){
					((View)locationTextView.getParent()).setVisibility(View.GONE);
				}
			}

			LinearLayout videoLayout = (LinearLayout) linearLayout
					.findViewById(R.id.videoLayout);
			videoLayout.removeAllViews();

			JSONArray attachment = new JSONArray(attachs);

			if(attachment.length() == 0){
			}
			if (attachment.length() > 0) {
				List<String> pathes = new ArrayList<String>();
				Map<String,String> shareMap = new HashMap<String,String>();
				for (int i = 0; i < attachment.length(); i++) {
					JSONObject attach = attachment.getJSONObject(i);
					// 未发送的消息的附件数组中没有fileNum字段
					String path = "";
					String title= "";
					if(attach.has("un_upload")){
						title = AttachUUIDUtil.getFileName(attach.getString("path"));
					}else{
						title = attach.getString("name");
					}
					path = attach.getString("path");
					if(isPicture(title)){
						if(attach.has("un_upload")){
							pathes.add(AttachUUIDUtil.getFilePath(attach.getString("path")));
							shareMap.put(AttachUUIDUtil.getFilePath(attach.getString("path")), " , ");
						}else{
							String filePath = getFilePath(attach);
							pathes.add(filePath);
							shareMap.put(filePath, attach.getString("fileNum")+","+title);
						}
					}else if(title.toLowerCase().endsWith(".amr")){
						audioBtn.setVisibility(View.VISIBLE);
						if(attach.has("un_upload")){
							((View)audioBtn.getParent()).setVisibility(View.VISIBLE);
							((RelativeLayout)audioBtn.getParent()).setVisibility(View.VISIBLE);
							Utils.bindAudioPlayer(audioBtn,AttachUUIDUtil.getFilePath(attach.getString("path")),this);
						}else{
							((View)audioBtn.getParent()).setVisibility(View.VISIBLE);
							((RelativeLayout)audioBtn.getParent()).setVisibility(View.VISIBLE);
							if(attach.has("localPath")){//本地有录音文件
								Utils.bindAudioPlayer(audioBtn,attach.getString("localPath"),this);
							}else{
							Utils.downloadAmr(attach.getString("fileNum"),
									title, audioBtn, this,
									newsMap.get("serverCode"));
							}
						}

					}else{
						if(title.toLowerCase().endsWith(".mp4")){
							if(attach.has("un_upload")){
								Utils.createVideoItem(AttachUUIDUtil.getFilePath(AttachUUIDUtil.getFilePath(attach.getString("path"))),
										null, videoLayout, this);
							}else{

							// 下载视频
							String id = attach.getString("id");
							String type = attach.getString("type");
							String fileNum = attach.getString("fileNum");
							String attachSize = attach.getString("attachSize");
							String timeLong = attach
									.getString("timeLong");
							String uuid = attach.getString("_local_uuid");
							Map<String, String> map = new HashMap<String, String>();
							map.put("path", path);
							map.put("name", title);
							map.put("fileNum", fileNum);
							map.put("attachSize", attachSize);
							map.put("timeLong", timeLong);
							map.put("type", type);
							map.put("_local_uuid", uuid);
							map.put("fileid", "$" + id);
							map.put("id", id);
							map.put("companyCode", newsMap.get("serverCode"));

							if(attach.has("localPath")){
								String localPath = attach.getString("localPath");
								if(localPath!=null)
									map.put("localPath", localPath); //已经下载后的文件路径
								Utils.createVideoItem(localPath,
										map, videoLayout, this);
							}else{
							Utils.downloadMp4(attach
											.getString("fileNum"), title,
									map, videoLayout, this,newsMap.get("serverCode"));
							}
						}
						}else{
							if(attach.has("un_upload")){
								String filepath = AttachUUIDUtil.getFilePath(attach.getString("path"));
								buildFileView(title, filesLayout, filepath,null);
							}else{
								String fileNum = attach.getString("fileNum");
								String filepath = null;
								if(attach.has("localPath")&& new File(attach.getString("localPath")).exists()){
									filepath = attach.getString("localPath");
								}
								buildFileView(title, filesLayout, filepath, fileNum);
							}
						}
					}
				}
				if (pathes.size() > 0) {
					wrapGridView.setVisibility(View.VISIBLE);

					PicturesGridViewAdapter picturesGriview = new PicturesGridViewAdapter(
							NewsDetailActivity.this, pathes);
					wrapGridView.setAdapter(picturesGriview);

					wrapGridView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,
														View arg1, int arg2, long arg3) {
									if(arg1.getTag()!=null){
										List<Map<String, String>> pathes_ = new ArrayList<Map<String, String>>();
										for(String pathItem : pathes){
											Map<String, String> map = new HashMap<String, String>();
											map.put("large", pathItem);
											//加载小图
											int i = pathItem.lastIndexOf('.');
											String smallPath = pathItem.substring(0,i) + "_middle" + pathItem.substring(i);
											map.put("small", smallPath);
											pathes_.add(map);
										}

										int position = arg2;

										arg1.getTag().toString();
										Intent intent = new Intent(
												NewsDetailActivity.this,
												StandardImageXML.class);
										intent.putExtra("pathes",
												(Serializable) pathes_);
										intent.putExtra("position", position);
										startActivity(intent);
									}
								}
							});
					wrapGridView
							.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {//图片长按分享
								@Override
								public boolean onItemLongClick(
										AdapterView<?> arg0, View arg1,
										int arg2, long arg3) {
									if(arg1.getTag()!=null){
										String path = arg1.getTag().toString();
										if (path.startsWith("http")) {
											String fileNum = shareMap.get(path).split(",")[0];
											String title = shareMap.get(path).split(",")[1];
											String dir = QyesApp.getAppDir()+ File.separator + "downloads"+ File.separator + QyesApp.curAccount+ File.separator + "share"+ File.separator+fileNum;
											if (!new File(dir).exists()) {
												if (new File(dir).mkdirs()) {
													NewsCmtUtil
															.popupShareWindow(dir
																			+ title,
																	"file",fileNum,
																	newsMap.get("serverCode"),
																	NewsDetailActivity.this,
																	false,
																	null, null, null, null, null);
												}
											} else {
												NewsCmtUtil.popupShareWindow(
														dir + title, "file",fileNum,
														newsMap.get("serverCode"),
														NewsDetailActivity.this,
														false, null, null, null,
														null, null);
											}
										} else {
											if (new File(path).exists()) {
												NewsCmtUtil.popupShareWindow(
														path, "file","","",
														NewsDetailActivity.this,
														false, null, null, null,
														null, null);
											}
										}

									}
									return true;
								}
							});
				} else {
					wrapGridView.setVisibility(View.GONE);
				}
			}

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			((TextView)first_mst_layout.findViewById(R.id.createTime)).setText(format.format(new Date(Long.parseLong(createTime))));
			((TextView)first_mst_layout.findViewById(R.id.timeTextView)).setText(format.format(new Date(Long.parseLong(createTime))));
			
			
			Button meetingBtn = (Button)first_mst_layout.findViewById(R.id.meetingBtn);
			String meetingId =(String)msgInfo.get("meetingId");
			if (!Utils.isEmpty(meetingId)) {
				this.curMeetingId = meetingId;
				if(QyesApp.curAccount.equals(createUser)){
					meetingBtn.setText(getResources().getString(R.string.start_meeting));
				}else{
					meetingBtn.setText(getResources().getString(R.string.join_meeting));
				}
				meetingBtn.setVisibility(View.VISIBLE);
			}else{
				meetingBtn.setVisibility(View.GONE);
			}
			
			meetingBtn.setTag((QyesApp.curAccount.equals(createUser)?"1":"2")
					+":"+meetingId);

			if(!rootMsgIdetity.startsWith("MSG-CT")){
				operateBtn.setVisibility(View.VISIBLE);
			}

		}
	}

}
