/*
 * Builds a floating "add" menu dialog whose entries launch note, chat, contact and organisation
 * screens from the host activity. onCreateView first wires a fixed set of default buttons, then
 * may fetch the owner company name in the background, and only after that calls getMenuList.
 * getMenuList makes sure the menu config from the "tabMenuList" preference has been handed to
 * QyesApp, then calls initForm. initForm builds one row per entry in the shared static
 * QyesApp.formList, or falls back to role-specific shortcuts when that list is empty.
 */
package com.daltavex.sns.weisha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardAddActivity;
import com.daltavex.sns.activity.BusinessCardActivity;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.ShangquanActivity;
import com.daltavex.sns.async.ToChatAsyncTask;
import com.daltavex.sns.org.SearchOrgActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AddFragment extends DialogFragment{
	/**
	 * Host activity, used to start intents and read preferences; onAttach replaces it with the
	 * attached activity.
	 */
	private Activity ac;
	private LinearLayout form_container;
	/**
	 * Passed on to BizcardAddActivity as the "flag" extra.
	 */
	private String flag;
	/** For the framework when it restores the menu; the flag comes back from the arguments. */
	public AddFragment() {
	}

    /**
     * Copies the flag into the arguments bundle as well, so onAttach can restore it when the
     * framework recreates the fragment through the empty constructor.
     */
    public AddFragment(Activity this_,String flag) {
		this.ac=this_;
		this.flag=flag;
		Bundle args = new Bundle();
		args.putString("flag", flag);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.ac = activity;
		// With no arguments the field keeps whatever value it already has.
		this.flag = getArguments() == null ? flag : getArguments().getString("flag");
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		 final View  view = inflater.inflate(R.layout.weisha_float_add, null);
		 // A ColorDrawable of 0 is fully transparent, so only the inflated layout is drawn and the
		 // dialog frame's background is not.
		 getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		 form_container=((LinearLayout)view.findViewById(R.id.form_container));
		 
		 view.findViewById(R.id.img_cancel).setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					fragmentDismiss();
					
				}
			
		    });
		 view.findViewById(R.id.st_need_id).setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent=new Intent(ac,CreateNoteActivity.class);
					intent.putExtra("activity",ShangquanActivity.class.getName());
					startActivity(intent);
					fragmentDismiss();
				}
			
		    });
		 view.findViewById(R.id.st_public_id).setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					
					// Publishing is only wired for these two host types; from any other host the
					// click does nothing and the dialog stays open.
					if(ac instanceof ShangquanActivity){
						((ShangquanActivity)ac).add(v);
						fragmentDismiss();
					 }else if(ac instanceof NewsActivity){
						((NewsActivity)ac).addShangquan(v);
						fragmentDismiss();
					 }
				 
				}
			
		    });
		 // Sets the text and then hides the view, so on this build the label is not visible at
		 // all.
		 if(QyesApp.isWeiSha()){
			((TextView)view.findViewById(R.id.new_thing_txt_id)).setText(R.string.ws_new_thing_work);	
			view.findViewById(R.id.new_thing_txt_id).setVisibility(View.GONE);
		 }
		 view.findViewById(R.id.st_chat_id).setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ac,CreateNoteActivity.class);
					startActivity(intent);
					fragmentDismiss();
				}
			
		    });
		view.findViewById(R.id.st_friend_id).setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ac,BizcardAddActivity.class);
					intent.putExtra("flag", flag);
					startActivity(intent);
					fragmentDismiss();
				}
			
		});
		view.findViewById(R.id.st_org_id).setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ac,SearchOrgActivity.class);
					startActivity(intent);
					fragmentDismiss();
				}
			
		});
		view.findViewById(R.id.st_talk_id).setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// The same button opens a note with source code "st_form001" on this build,
					// and the business card screen in "to chat" mode otherwise.
					if (QyesApp.isWeiSha()) {
						Intent intent = new Intent(ac,
								CreateNoteActivity.class);
						intent.putExtra("source_code", "st_form001");
						startActivity(intent);
					} else {
						Intent intent = new Intent(ac,
								BusinessCardActivity.class);
						intent.putExtra(BusinessCardActivity.fromToChat, true);
						startActivity(intent);
					}
					fragmentDismiss();
			  }
			
		});	 
		 // The owner company is looked up at most while it is still null, and only when there is a
		 // main company; otherwise the menu is built right away.
		 if(QyesApp.ownerCompany == null&&QyesApp.isDlkHeart()&&QyesApp.mainCompany!=null){
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							try{
								HttpResponse response = WebsiteServiceInvoker.getOwnerCompany();
								if(HttpUtil.isAvaliable(response)){
									String resulttt = EntityUtils.toString(response.getEntity());
									JSONObject jsonObt = new JSONObject(resulttt);
									String res = jsonObt.getString("result");
									// The server's "result" field is compared as the string
									// "true"; on success "content" is stored in the static
									// QyesApp.ownerCompany for later dialogs.
									if (res.equals("true")) {
										String companyName = jsonObt.getString("content");
										QyesApp.ownerCompany = companyName;
									}
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}
						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							// onPostExecute runs on the main thread, which is where the menu views
							// can be changed.
							getMenuList(view);
						}
					}.execute();
			}else{
				getMenuList(view);
			}		 
		return view;
	}
    /**
     * Cached config in "shangtan_cn"/"tabMenuList" is applied at once; when it is empty, it is
     * first loaded through QyesApp.getAppConfig on a background thread.
     */
    protected void getMenuList(final View view) {
		SharedPreferences sharedPreferences =
				ac.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
				String list=sharedPreferences.getString("tabMenuList", "");
				if(list!=null&&!list.equals("")){
					QyesApp.setAppConfig(list, ac);
					initForm(view);
				}else{
					new AsyncTask<Void, Void, String>() {
				    	@Override
				    	protected void onPreExecute() {
				    		super.onPreExecute();
				    	}
						@Override
						protected String doInBackground(Void... params) {
							// getAppConfig is expected to fill the preference, which is then read
							// back and applied; if it stays empty, setAppConfig gets "".
							QyesApp.getAppConfig(ac);

							SharedPreferences sharedPreferences = ac.getSharedPreferences(
									"shangtan_cn", Context.MODE_PRIVATE);
							String list = sharedPreferences.getString(
									"tabMenuList", "");

							QyesApp.setAppConfig(list, ac);
							return null;
						}
						@Override
						protected void onPostExecute(String result) {
							
							super.onPostExecute(result);
							// doInBackground always returns null, so initForm always runs once the
							// background load ends.
							if(result==null){
								initForm(view);
							}

						}
					}.execute();
				}
	
	}
	private void initForm(View view){
		// A second chance to fill formList from preferences, in case it was cleared since
		// getMenuList applied the config.
		if(QyesApp.formList.size() == 0){
			SharedPreferences sharedPreferences2 =
					ac.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);

					String list=sharedPreferences2.getString("tabMenuList", "");

					if(list!=null&&!list.equals("")){
						QyesApp.setAppConfig(list, ac);
					}
		}

		if(QyesApp.formList.size()>0){	
			
			// Sorts the shared list in place by descending "index": indices 1, 3, 2 become 3, 2,
			// 1. Every entry needs an integer "index".
			Collections.sort(QyesApp.formList, new Comparator<Map<String, String>>(){

				@Override
				public int compare(Map<String, String> lhs, Map<String, String> rhs) {
					return Integer.valueOf(rhs.get("index")) -Integer.valueOf(lhs.get("index")) ;
				}
				
			});
			// Clears earlier rows so that repeated builds don't stack duplicates.
			form_container.removeAllViews();
			for (int i = 0; i < QyesApp.formList.size(); i++) {
				// 新建xml + load 一个新建的xml  加到 form_container
				LinearLayout item = (LinearLayout) ac.getLayoutInflater().inflate(R.layout.form_item,null);
				
				Map<String,String> map = QyesApp.formList.get(i);
				String content = map.get("loc");
				String type = map.get("type");
				final String sourceCode = map.get("sourceCode");
				final String image = map.get("image");
				
				ImageView menu_item_img = (ImageView) item.findViewById(R.id.img);
				
				// The image name is resolved against the website server's "/app_imgs/" path.
				// Images are cached in memory and on disk, and decoded as RGB_565 to halve memory
				// per pixel.
				String imgUrl = WebsiteServiceInvoker.getWebsiteServerURL()+"/app_imgs/" +image;
				 DisplayImageOptions options = new DisplayImageOptions.Builder()
		            .cacheInMemory(true)
		            .cacheOnDisk(true)
		            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		            .bitmapConfig(Bitmap.Config.RGB_565 )
		            .build();
		        ImageLoader.getInstance().displayImage(imgUrl,menu_item_img,options);
		        ((TextView)item.findViewById(R.id.text1)).setText(content);
		        ((TextView)item.findViewById(R.id.text2)).setText(content);
		        // "chats" entries open a chat with the entry's loginId, qyescode and name, after
		        // the dialog is dismissed.
		        if(type!=null&&type.equals("chats")){
		        	
					String loginId = map.get("loginId");
	            	final Map<String,String> chatmMap = new HashMap<String,String>();
	            	chatmMap.put("loginId", loginId);
	            	chatmMap.put("qyescode", map.get("qyescode"));
	        		chatmMap.put("name", map.get("name"));
	        		item.setOnClickListener(new OnClickListener(){
	        			@Override
	        			public void onClick(View v) {
	        				fragmentDismiss();
	        				new ToChatAsyncTask(ac,chatmMap).execute();
	        			}
	        		});
		            
		            form_container.addView(item);
		        }else if("custom_publish".equals(type)){
		        	item.setOnClickListener(new OnClickListener(){
	        			@Override
	        			public void onClick(View v) {
	        				Intent intent = new Intent(ac,CreateNoteActivity.class);
	        				intent.putExtra("source_code", sourceCode);
	        				intent.putExtra("come_from_shangquan", true);
	        				startActivity(intent);
							fragmentDismiss();
	        			}
	        		});
		        	form_container.addView(item);
		        }else{
		        	// Any other type uses the row itself as the button, because formList is
		        	// non-empty here; "more" opens a note without a source code, and other types
		        	// pass their sourceCode.
		        	if(type!=null&&type.equals("more")){
		        		quickClickHandler(item, 0, null);
			        }else{
			        	quickClickHandler(item, 0, sourceCode);
			        }
		        	
		            form_container.addView(item);
		        }
			}
			
		}else{
			// With no configured entries, each role check runs on its own, so a user with several
			// roles gets each matching set of shortcuts.
			initDoctorQuick(view);			
			initPatientQuick(view);
			initAssistantQuick(view);
		}
	}

	/**
	 * Hides all six default buttons wired in onCreateView, leaving only role shortcuts visible.
	 */
	private void hideDefaultQuick(View view){
		view.findViewById(R.id.st_need_id).setVisibility(View.GONE);	
		view.findViewById(R.id.st_public_id).setVisibility(View.GONE);
		view.findViewById(R.id.st_chat_id).setVisibility(View.GONE);	
		view.findViewById(R.id.st_org_id).setVisibility(View.GONE);	
		view.findViewById(R.id.st_friend_id).setVisibility(View.GONE);
		view.findViewById(R.id.st_talk_id).setVisibility(View.GONE);
	}
	private void initAssistantQuick(View view){
		if(QyesApp.isAssistant()){
			hideDefaultQuick(view);
			// Assistants get "more" plus two shortcuts that open notes with fixed form source
			// codes.
			quickClickHandler(view, R.id.patient_more, null);
			quickClickHandler(view, R.id.pai_bing_li_patient, "st_form055");
			quickClickHandler(view, R.id.tian_jia_patient, "st_form060");			
		}
	}
	private void initPatientQuick(View view){
		if(QyesApp.isPatient()){
			hideDefaultQuick(view);
			quickClickHandler(view, R.id.patient_more, null);
			quickClickHandler(view, R.id.yu_yue_gua_hao_id, "st_form056");	
			// This shortcut opens the business card screen rather than a note, so it is wired
			// directly instead of through quickClickHandler.
			View tempView = (View)view.findViewById(R.id.zi_xun_yi_sheng_id);
			tempView.setVisibility(View.VISIBLE);
			tempView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent=new Intent(ac,BusinessCardActivity.class);
					startActivity(intent);
					fragmentDismiss();
				}
				
			});
			quickClickHandler(view, R.id.shang_chuan_bing_li_patient, "st_form055");	
			// The health log shortcut opens a note tagged with ShangquanActivity as its
			// originating activity.
			tempView = (View)view.findViewById(R.id.jian_kang_ri_zhi_id);
			tempView.setVisibility(View.VISIBLE);
			tempView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent=new Intent(ac,CreateNoteActivity.class);
					intent.putExtra("activity",ShangquanActivity.class.getName());
					startActivity(intent);
					fragmentDismiss();
				}
				
			});
		}
	}
	private void initDoctorQuick( View view){
		if(QyesApp.isDoctor() ){
			hideDefaultQuick(view);
			// Doctors get "more" plus three form shortcuts; the "fa_bu_zhi_shi" entry below opens
			// a note tagged with ShangquanActivity.
			quickClickHandler(view, R.id.more, null);
			quickClickHandler(view, R.id.sui_zhen_jl, "st_form057");
			quickClickHandler(view, R.id.fu_zhen_jia_hao, "st_form056");
			quickClickHandler(view, R.id.shang_chuan_bing_li, "st_form055");
			View tempView = (View)view.findViewById(R.id.fa_bu_zhi_shi);
			tempView.setVisibility(View.VISIBLE);
			tempView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent=new Intent(ac,CreateNoteActivity.class);
					intent.putExtra("activity",ShangquanActivity.class.getName());
					startActivity(intent);
					fragmentDismiss();
				}
				
			});
		}
	}
	/**
	 * Opens CreateNoteActivity, adding "source_code" only when par is non-null, then dismisses the
	 * dialog.
	 */
	private void quickClickHandler(View view,int key,final String par){
		View tempView; 
		// When formList has entries, the given view is the menu row itself and key is ignored.
		// Otherwise key names a hidden shortcut inside the dialog layout, which is made visible
		// here.
		if(QyesApp.formList!=null &&QyesApp.formList.size()>0){
			tempView = view;
		}else{
			tempView = (View)view.findViewById(key);
			tempView.setVisibility(View.VISIBLE);
		}
		
		tempView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ac,CreateNoteActivity.class);
				if(par!=null){
					intent.putExtra("source_code", par);
				}
				startActivity(intent);
				fragmentDismiss();
				
			}
			
		});
	}
    /**
     * Every menu action ends here, so the dialog closes after starting the chosen screen.
     */
    private void fragmentDismiss(){
    	dismiss();
    }
}
