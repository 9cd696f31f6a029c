package com.daltavex.sns.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.SelectEmployeeActivity;
import com.daltavex.sns.activity.ShangquanActivity;
import com.daltavex.sns.activity.ShangtanShowByGroupActivity;
import com.daltavex.sns.activity.subscription.SubscriptionListActivity;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.util.MyScrollView;

import org.json.JSONException;

/**
 * Pull-to-refresh around a MyScrollView. A finished pull asks the hosting screen to load: pull
 * down reloads from the first page, pull up loads the next page. The screen ends the gesture with
 * dataLoaded(). The query of the list is kept here by the host through setParamters.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	private String paramters;

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParamters(String paramters) {
		this.paramters = paramters;
	}

	public String getParamters() {
		return paramters;
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		MyScrollView scrollView = new MyScrollView(context);
		scrollView.setFillViewport(true);
		return scrollView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ScrollView scrollView = getRefreshableView();
		View child = scrollView.getChildAt(0);
		if (child == null) {
			return true;
		}
		return scrollView.getScrollY() >= child.getHeight() - scrollView.getHeight();
	}

	@Override
	protected void onRefreshStarted(boolean fromStart) {
		Context context = getContext();
		if (context instanceof NewsActivity) {
			NewsActivity activity = (NewsActivity) context;
			if (getId() == R.id.shangtanTypesScrollView) {
				// The type grid has no pages: a pull down downloads it again, a pull up just ends.
				if (fromStart) {
					activity.queryShangtanType(this);
				} else {
					dataLoaded();
				}
			} else {
				if (fromStart) {
					activity.pullupRowNumers = 0;
				}
				activity.load(paramters, fromStart, this, false, activity.progressLayout);
			}
		} else if (context instanceof ShangquanActivity) {
			if (fromStart) {
				((ShangquanActivity) context).pullDownToFresh(this);
			} else {
				((ShangquanActivity) context).pullUpToLoadMore(this);
			}
		} else if (context instanceof SelectEmployeeActivity) {
			if (fromStart) {
				((SelectEmployeeActivity) context).pullDownToRefresh(this);
			} else {
				((SelectEmployeeActivity) context).pullUpToLoadMore(this);
			}
		} else if (context instanceof ShangtanShowByGroupActivity) {
			if (fromStart) {
				((ShangtanShowByGroupActivity) context).pullDownToFresh();
			} else {
				((ShangtanShowByGroupActivity) context).pullUpToLoadMore();
			}
		} else if (context instanceof NewsList4TuwenActivity) {
			NewsList4TuwenActivity activity = (NewsList4TuwenActivity) context;
			if (fromStart) {
				activity.start = 0;
			}
			activity.load(this);
		} else if (context instanceof SubscriptionListActivity) {
			// The list comes whole from the server, so both directions reload it.
			((SubscriptionListActivity) context).load(false, this);
		} else if (context instanceof NewsDetailActivity) {
			// The comments are newest first: either pull appends the next older page after the
			// oldest shown (1 is the first page only).
			try {
				((NewsDetailActivity) context).pageBuildingCmt(-1, this);
			} catch (JSONException e) {
				dataLoaded();
			}
		} else {
			dataLoaded();
		}
	}
}
