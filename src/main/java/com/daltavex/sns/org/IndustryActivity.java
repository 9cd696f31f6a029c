/*
 * Lets the user pick one main industry from the list that TMainIndustryService returns, and hands
 * the choice back to the caller. onCreate turns each row into an IndustryInfoUI whose name is cut
 * to at most five characters. It builds all rows before initView binds the list. Item clicks
 * toggle a single selection in the shared mainIndustrys list and redraw through IndustryAdapter.
 * The OK button returns the selected code and short name with result -1, or shows a toast when
 * nothing is selected.
 */
package com.daltavex.sns.org;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.db.PublicDatabaseManager;
import com.daltavex.sns.db.TMainIndustryService;
import com.daltavex.sns.entity.IndustryInfoUI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IndustryActivity extends BaseActivity {

	private ListView lvMainIndustry;
	private IndustryAdapter adapter;

	// ok
	private TextView txtOk;
	/**
	 * Holds the INDUSTRY_NAME extra on entry. On OK it is replaced by the chosen item's truncated
	 * name, which is what the caller gets back.
	 */
	private String industryname = null;

	private PublicDatabaseManager dbm;
	private Cursor mInduCursor;

	public static final String INDUSTRY = "industry";
	public static final String INDUSTRY_NAME = "industryname";
	/**
	 * Item clicks set this to the selected item's name, or to null when an item is deselected. OK
	 * replaces it with the item's code before returning it.
	 */
	private String mainIndustry = null;
	/**
	 * Shared by both click handlers and the adapter. The selected flags here are the only record
	 * of the current choice.
	 */
	private List<IndustryInfoUI> mainIndustrys = new ArrayList<IndustryInfoUI>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_industry);

		industryname = getIntent().getStringExtra(INDUSTRY_NAME);

		// init mainIndustrys
		TMainIndustryService tMI = new TMainIndustryService(this);
		List<Map<String, String>> list = tMI.getAllMainIndustry();
		if (list != null && list.size() > 0) {
			Iterator<Map<String, String>> iter = list.iterator();
			while (iter.hasNext()) {
				Map<String, String> map = iter.next();
				IndustryInfoUI i = new IndustryInfoUI();
				String industryName = map.get("name");
				// Cuts names to at most five characters. A 7-character name keeps its first 5, and
				// a 2-character name gives intdex 2 and stays whole.
				int intdex = 5;
				if (industryName.length() <=5)
					intdex = industryName.length();
				industryName = industryName.substring(0, intdex);
				i.setName(industryName);
				i.setCode(map.get("code"));

				// The comparison uses the full name from the map, not the truncated one.
				if (industryname!=null && !"".equals(industryname) && industryname.equals(map.get("name"))) {
					i.setSelected(true);
				} else {
					i.setSelected(false);
				}

				// This runs after the branch above, so every item starts unselected, whatever that
				// branch set.
				i.setSelected(false);
				mainIndustrys.add(i);
			}
		}

		initView();
	}

	private void initView() {
		lvMainIndustry = (ListView) findViewById(R.id.lvMainIndustry);
		adapter = new IndustryAdapter(this);
		lvMainIndustry.setAdapter(adapter);
		lvMainIndustry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Clicking the selected item again clears it. Clicking another item selects it,
				// and the loop below clears the rest, so at most one stays selected.
				boolean isSelected = mainIndustrys.get(position).isSelected();
				mainIndustrys.get(position).setSelected(!isSelected);
				if (mainIndustrys.get(position).isSelected()) {
					for (int i = 0; i < mainIndustrys.size(); i++) {
						if (i != position && mainIndustrys.get(i).isSelected())
							mainIndustrys.get(i).setSelected(false);
					}
					mainIndustry = mainIndustrys.get(position).getName();
				} else {
					mainIndustry = null;
				}
				adapter.notifyDataSetChanged();
			}
		});

		txtOk = (TextView) findViewById(R.id.txtOk);
		txtOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Takes the code and name of the first selected item. The single-selection rule
				// above means there is at most one.
				for (int i = 0; i < mainIndustrys.size(); i++) {
					if (mainIndustrys.get(i).isSelected()) {
						mainIndustry = mainIndustrys.get(i).getCode();
						industryname = mainIndustrys.get(i).getName();
						break;
					}
				}

				// With nothing selected, mainIndustry is null here, because deselecting also nulls
				// it. The user then gets the toast and the screen stays open.
				if (mainIndustry != null && !mainIndustry.equals("")) {
					Intent intent = new Intent();
					intent.putExtra(INDUSTRY, mainIndustry);
					intent.putExtra(INDUSTRY_NAME, industryname);

					IndustryActivity.this.setResult(-1, intent);
					IndustryActivity.this.finish();
				} else {
					Toast.makeText(IndustryActivity.this, "请选择行业",
							Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/**
	 * Draws each row from mainIndustrys. Call notifyDataSetChanged after any change to the
	 * selected flags so the icons update.
	 */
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

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			// Reuses recycled rows through the holder kept in the view tag. Name and icon are
			// reset on every call, so a recycled row never shows stale state.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(
						R.layout.item_industry, null);
				holder = new ViewHolder();
				holder.industryName = (TextView) convertView
						.findViewById(R.id.txtPrompt);
				holder.imgSelected = (ImageView) convertView
						.findViewById(R.id.imgAuOpen);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.industryName.setText(mainIndustrys.get(position).getName());
			// Swaps the row icon between the selected and unselected drawables, based on the
			// item's flag.
			holder.imgSelected
					.setBackgroundResource(mainIndustrys.get(position)
							.isSelected() ? R.drawable.selected
							: R.drawable.select);

			return convertView;
		}

		private class ViewHolder {
			private TextView industryName;
			private ImageView imgSelected;
		}

	}

}
