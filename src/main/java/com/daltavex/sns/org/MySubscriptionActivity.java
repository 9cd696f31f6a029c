/*
 * Shows the user's subscribed organisations and a second list of other organisations, with an
 * industry filter. onCreate loads the industries (names cut to at most five characters) into a
 * filter list and starts GetListPteamAsyncTask with an empty industry code. The public methods
 * initMySubscription and initMySubRemList rebuild the two row containers. processSubscription
 * moves or drops a row, found by its pteamNo tag. Each row's icon starts ApplyOrgAsyncTask or
 * CancelFollowSubAsyncTask. The "all" label and the adapter share textviewFlag and the label
 * colours to show which filter is active.
 */
package com.daltavex.sns.org;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.async.ApplyOrgAsyncTask;
import com.daltavex.sns.async.CancelFollowSubAsyncTask;
import com.daltavex.sns.async.GetListPteamAsyncTask;
import com.daltavex.sns.async.SearchOrgAsyncTask;
import com.daltavex.sns.db.TMainIndustryService;
import com.daltavex.sns.entity.IndustryInfoUI;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MySubscriptionActivity extends BaseActivity {
	private ListView lvMainIndustry;
	private IndustryAdapter adapter;
	private List<IndustryInfoUI> mainIndustrys = new ArrayList<IndustryInfoUI>();
	private TextView all;
	/**
	 * Last selected industry TextView that the adapter built. The "all" handler greys it. It is
	 * null until some industry is drawn as selected.
	 */
	private TextView textviewFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_subscription);

		// init mainIndustrys
		TMainIndustryService tMI = new TMainIndustryService(this);
		List<Map<String, String>> list = tMI.getAllMainIndustry();
		if (list != null && list.size() > 0) {
			Iterator<Map<String, String>> iter = list.iterator();
			while (iter.hasNext()) {
				Map<String, String> map = iter.next();
				IndustryInfoUI i = new IndustryInfoUI();
				String industryName = map.get("name");
				i.setName(industryName.substring(0, industryName.length() > 5 ? 5 : industryName.length()));
				i.setCode(map.get("code"));
				i.setSelected(false);
				mainIndustrys.add(i);
			}
		}

		initIndustryView();

		// An empty industry code is the same request the "all" label sends, so the first load
		// shows every industry.
		new com.daltavex.sns.async.GetListPteamAsyncTask(MySubscriptionActivity.this, QyesApp.qyescode, "").execute();
	}

	/**
	 * Its public (View) signature lets a layout bind it as an onClick handler. Only a zero-length
	 * key is refused, so a key of only spaces still starts a search.
	 */
	public void search(View v) {
		EditText et = (EditText) findViewById(R.id.search_edittext);
		String key = et.getText().toString();
		if (key == null || key.length() == 0) {
			Toast.makeText(MySubscriptionActivity.this, getResources().getString(R.string.input_org_key), Toast.LENGTH_SHORT).show();
		} else {
			SearchOrgAsyncTask sot = new SearchOrgAsyncTask(this, key, "3");
			sot.execute();
		}
	}

	/**
	 * Rows are found by tag, which initSubBaseMsg sets to pteamNo. If no row has that tag, nothing
	 * changes. Adding moves the row from the second container into the subscribed one and switches
	 * its icon to "reduce". Removing takes the row out of the subscribed container and switches
	 * its icon to "add". The row is not put back into the second container.
	 */
	public void processSubscription(String pteamNo, String qyescode, boolean isAdd) {
		LinearLayout my_layout = (LinearLayout) findViewById(R.id.my_subscription_id);
		LinearLayout rem_layout = (LinearLayout) findViewById(R.id.my_subscription_rem_id);
		if (isAdd) { // 添加代表关注，将子元素移入我的订阅
			final View cur = rem_layout.findViewWithTag(pteamNo);
			if (cur != null) {
				final ImageView tv = (ImageView) cur.findViewById(R.id.add_or_decrease);
				rem_layout.removeView(cur);
				my_layout.addView(cur);
				setReduceTo(tv, qyescode, pteamNo);
			}
		} else { // 去掉代表取消关注，将子元素从我的订阅中移除
			final View cur = my_layout.findViewWithTag(pteamNo);
			if (cur != null) {
				final ImageView tv = (ImageView) cur.findViewById(R.id.add_or_decrease);
				my_layout.removeView(cur);
				setAddTo(tv, qyescode, pteamNo);
			}
		}

	}

	/**
	 * Each call replaces any earlier listener on the icon. A click builds an OrgInfoBean holding
	 * only the code and pteamNo, and starts the apply task with it.
	 */
	private void setAddTo(ImageView tv, final String qyescode, final String pteamNo) {
		tv.setImageResource(R.drawable.add);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrgInfoBean orgInfo = new OrgInfoBean();
				orgInfo.setQyescode(qyescode);
				orgInfo.setPteamNo(pteamNo);
				ApplyOrgAsyncTask aoat = new ApplyOrgAsyncTask(MySubscriptionActivity.this, qyescode, orgInfo);
				aoat.execute();
			}
		});
	}

	/**
	 * Sets the "reduce" icon. A click starts the cancel task for this organisation.
	 */
	private void setReduceTo(ImageView tv, final String qyescode, final String pteamNo) {
		tv.setImageResource(R.drawable.reduce);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CancelFollowSubAsyncTask asyncTask = new CancelFollowSubAsyncTask(MySubscriptionActivity.this, qyescode, pteamNo);
				asyncTask.execute();
			}
		});
	}

	/**
	 * Clears the subscribed container and rebuilds it with "reduce" icons on every row.
	 */
	public void initMySubscription(final List<OrgInfoBean> listSubs) {
		LinearLayout my_layout = (LinearLayout) findViewById(R.id.my_subscription_id);
		my_layout.removeAllViews();

		initSubBaseMsg(listSubs, false, my_layout);
	}

	/**
	 * remove=true gives rows an "add" icon (second list), and false gives a "reduce" icon
	 * (subscribed list). Each row is tagged with its pteamNo so processSubscription can find it
	 * later. If two rows share a pteamNo, findViewWithTag returns the first one.
	 */
	private void initSubBaseMsg(final List<OrgInfoBean> list, final boolean remove, final LinearLayout my_layout) {
		for (final OrgInfoBean pt : list) {

			LinearLayout sub_Child = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.subscription_item, null);
			sub_Child.setTag(pt.getPteamNo());

			TextView sub_name = (TextView) sub_Child.findViewById(R.id.subscription_name);

			sub_name.setText(pt.getOrgShortName());

			TextView sub_number = (TextView) sub_Child.findViewById(R.id.subscription_number);
			ImageView tv = (ImageView) sub_Child.findViewById(R.id.add_or_decrease);
			if (remove) {
				setAddTo(tv, pt.getQyescode(), pt.getPteamNo());
			} else {
				setReduceTo(tv, pt.getQyescode(), pt.getPteamNo());
			}
			sub_number.setText(pt.getQyescode());

			String head_url = ApplicationFileServiceInvoker.getOrgHeadIconSmall(pt.getQyescode());

			ImageView imgOrgIcon = (ImageView) sub_Child.findViewById(R.id.picture_left);

			// Loaded icons are cached in memory and on disk. The placeholder appears both while
			// loading and on failure, and RGB_565 uses 2 bytes per pixel where ARGB_8888 uses 4.
			DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.showImageOnLoading(R.drawable.subscription_icon)
					.showImageOnFail(R.drawable.subscription_icon)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();

			ImageLoader.getInstance().displayImage(head_url, imgOrgIcon, displayOptions);

			my_layout.addView(sub_Child);

			final OrgInfoBean org = pt;
			sub_Child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the detail screen with search_type "3", the same value search uses,
					// and with cancelSubFollow set to true.
					Intent intent = new Intent();
					intent.setClass(MySubscriptionActivity.this, SubInfoActivity.class);
					intent.putExtra("status", 0);
					intent.putExtra("orginfo", org);
					intent.putExtra("search_type", "3");
					intent.putExtra("qyescode", org.getQyescode());
					intent.putExtra("cancelSubFollow", true);
					MySubscriptionActivity.this.startActivity(intent);
				}
			});
		}
	}

	/**
	 * Clears the second container and rebuilds it with "add" icons on every row.
	 */
	public void initMySubRemList(final List<OrgInfoBean> list) {
		LinearLayout my_layout = (LinearLayout) findViewById(R.id.my_subscription_rem_id);
		my_layout.removeAllViews();
		initSubBaseMsg(list, true, my_layout);
	}

	private void initIndustryView() {

		// all industry
		all = (TextView) findViewById(R.id.all);
		// Resets the filter: highlights "all", greys the last selected industry, clears every flag
		// and requests again with an empty code. Unlike an industry click, it leaves the current
		// rows in place.
		all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				all.setTextColor(getResources().getColor(R.color.myorange));
				if(textviewFlag!=null)
					textviewFlag.setTextColor(MySubscriptionActivity.this.getResources().getColor(R.color.mygray));
				for (IndustryInfoUI industry : mainIndustrys) {
					industry.setSelected(false);
				}
				adapter.notifyDataSetChanged();
				new com.daltavex.sns.async.GetListPteamAsyncTask(MySubscriptionActivity.this, QyesApp.qyescode, "").execute();
			}
		});
		
		findViewById(R.id.create).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MySubscriptionActivity.this, CreateOrgActivity.class);
				intent.putExtra(CreateOrgActivity.SEARCH_TYPE, CreateOrgActivity.TYPE_SUB);
				MySubscriptionActivity.this.startActivity(intent);
			}
		});

		lvMainIndustry = (ListView) findViewById(R.id.lvMainIndustry);
		// Divider height is in pixels. When QyesApp.isDlkHeart() is true, INVISIBLE hides the list
		// but keeps its space in the layout.
		lvMainIndustry.setDividerHeight(60);
		if(QyesApp.isDlkHeart()){
			lvMainIndustry.setVisibility(View.INVISIBLE);
		}
		lvMainIndustry.setVerticalFadingEdgeEnabled(true);
		adapter = new IndustryAdapter(this);
		lvMainIndustry.setAdapter(adapter);
		lvMainIndustry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				IndustryInfoUI industryInfo = mainIndustrys.get(position);
				// Clicking the industry that is already selected does nothing. Any other click
				// selects only that industry, asks for its organisations by code, and empties both
				// containers right after starting the request.
				if(!industryInfo.isSelected()){
					industryInfo.setSelected(true);
					for (int i = 0; i < mainIndustrys.size(); i++) {
						if (i != position && mainIndustrys.get(i).isSelected())
							mainIndustrys.get(i).setSelected(false);
					}
					adapter.notifyDataSetChanged();
					// query data by type
					new com.daltavex.sns.async.GetListPteamAsyncTask(MySubscriptionActivity.this,
							QyesApp.qyescode, industryInfo.getCode()).execute();
					
					LinearLayout my_layout = (LinearLayout) findViewById(R.id.my_subscription_id);
					my_layout.removeAllViews();
					
					LinearLayout my_layoutRem = (LinearLayout) findViewById(R.id.my_subscription_rem_id);
					my_layoutRem.removeAllViews();
				}
			}
		});

	}

	private class IndustryAdapter extends BaseAdapter {
		private Context context;

		public IndustryAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return mainIndustrys.size();
		}

		@Override
		public Object getItem(int position) {
			return mainIndustrys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new TextView on every call and ignores convertView. Drawing the selected item
		 * stores it in textviewFlag and greys "all", so highlight state changes during layout as
		 * well as on clicks.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			TextView tv = new TextView(MySubscriptionActivity.this);
			tv.setTextSize(16);
			tv.setText(mainIndustrys.get(position).getName());
			if(mainIndustrys.get(position).isSelected()) {	
				tv.setTextColor(getResources().getColor(R.color.myorange));
				textviewFlag = tv;
				all.setTextColor(MySubscriptionActivity.this.getResources().getColor(R.color.mygray));	
			}
			else {
				tv.setTextColor(getResources().getColor(R.color.mygray));
			}
			return tv;
		}

	}
}
