package com.cynerel.cadreo.ui.listener;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled near its end: onLoadMore fires once for each
 * growth of the list, and again from the start when the list was emptied for a reload.
 */
public abstract class AEndlessScrollListener implements AbsListView.OnScrollListener {
	/** How many rows may remain below the visible ones before the next page is asked for. */
	private final int visibleThreshold = 3;
	private int currentPage = 0;
	private int previousTotalItemCount = 0;
	private boolean loading = false;

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount < previousTotalItemCount) {
			currentPage = 0;
			previousTotalItemCount = totalItemCount;
			loading = false;
		}
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
			previousTotalItemCount = totalItemCount;
			currentPage++;
		}
		if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
			loading = true;
			previousTotalItemCount = totalItemCount;
			onLoadMore(currentPage + 1, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
