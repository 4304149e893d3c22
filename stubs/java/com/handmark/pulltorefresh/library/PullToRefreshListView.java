// Stands in for Android-PullToRefresh's PullToRefreshListView: a ListView with one header row (the
// refreshing label), so the adapter's items start at position 1.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FrameLayout row = new FrameLayout(context);
		row.addView(mLabel, LayoutParams.MATCH_PARENT, (int) (48 * getResources().getDisplayMetrics().density));
		getRefreshableView().addHeaderView(row, null, false);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context, attrs);
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView l = getRefreshableView();
		return l.getFirstVisiblePosition() == 0 && (l.getChildCount() == 0 || l.getChildAt(0).getTop() >= l.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView l = getRefreshableView();
		int n = l.getChildCount();
		return l.getLastVisiblePosition() >= l.getCount() - 1 && (n == 0 || l.getChildAt(n - 1).getBottom() <= l.getHeight() - l.getPaddingBottom());
	}

	/**
	 * A later OnScrollListener set on the list drops this one, whereas the library keeps its own
	 * scroll listener and forwards to one the app sets.
	 */
	public void setOnLastItemVisibleListener(final OnLastItemVisibleListener listener) {
		getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int state) {
				if (state == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1)
					listener.onLastItemVisible();
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		});
	}
}
