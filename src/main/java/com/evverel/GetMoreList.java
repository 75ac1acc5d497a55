package com.evverel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/*
 * A ListView that listens to its own scrolling, so that subclasses
 * (EvverelListViewNoPull) can load the next page when the last row shows
 */
public class GetMoreList extends ListView implements AbsListView.OnScrollListener {

	public GetMoreList(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public GetMoreList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public GetMoreList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
