package com.obdavik.library;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Endless scrolling: calls loadMore when the last visible row comes within visibleThreshold rows
 * of the end and the list has grown since the previous call. Footer rows (the loading spinner
 * the lists add in loadMore) are not counted, so only new data rows count as growth.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {
	private int visibleThreshold;
	/**
	 * Counts loadMore calls since the last reset, so the first call passes 1.
	 */
	private int page = 0;
	private int previousTotal = 0;
	/**
	 * Starts true, so nothing loads until the list first shows rows.
	 */
	private boolean loading = true;

	public InfiniteScrollListener(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
	}

	public abstract void loadMore(int page, int totalItemsCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof ListView)
			totalItemCount -= ((ListView) view).getFooterViewsCount();
		// A shorter list (a new adapter, e.g. a category filter) starts the paging over
		if (totalItemCount < previousTotal) {
			page = 0;
			previousTotal = totalItemCount;
			// After a reset, an empty list waits for data, while a non-empty one may load at once.
			loading = (totalItemCount == 0);
		}
		if (loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
		}
		// For example, with a threshold of 5, first row 10, 8 rows visible and 23 in total: 10+8+5
		// ≥ 23, so it loads.
		if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
			loading = true;
			// loading stays true until the row count grows. A loadMore that adds no rows stops
			// further calls.
			loadMore(++page, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
