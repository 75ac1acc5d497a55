/*
 * A list without pull-to-refresh that, on reaching its last item, puts that row into a loading
 * state and asks the attached news feed, user fragment or fan list to fetch more. Scroll events
 * away from the end are dropped, and scroll-state changes do nothing.
 */
package com.evverel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

public class EvverelListViewNoPull extends GetMoreList {

    private int priorFirst = -1;
    private NewsFeed mNewsFeed = null;
    private FanList mFanList;
    private YouPager.MyFragment mFragment;

    public EvverelListViewNoPull(Context context) {
        super(context);
    }

    public EvverelListViewNoPull(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EvverelListViewNoPull(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setActivity(NewsFeed newsFeed) {
        mNewsFeed  = newsFeed;
    }

    public void setActivity(FanList fanList) {
        mFanList  = fanList;
    }

    public void setFragment(YouPager.MyFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Same end test as the pull list, so no request is made while all items fit on screen.
        if ((visibleItemCount < totalItemCount) && (firstVisibleItem+visibleItemCount == totalItemCount))   {
            // priorFirst starts at -1 so the first arrival at the end fires. After that, the same
            // index or one more is skipped.
            if ((firstVisibleItem != priorFirst) && (firstVisibleItem != (priorFirst + 1))) {
                priorFirst = firstVisibleItem;
                onLastListItemDisplayed(totalItemCount, visibleItemCount);
            }

        }

    }

    /**
     * Any exception, such as getChildAt returning null, is swallowed and leaves the later requests
     * unsent.
     */
    protected void onLastListItemDisplayed(int totalItemCount, int visibleItemCount) {
        int index = visibleItemCount - 1;

        try {
            View lastVisibleView = getChildAt(index);
            lastVisibleView.findViewById(R.id.Info).setVisibility(View.GONE);
            lastVisibleView.findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
            if (mNewsFeed != null) {
                mNewsFeed.requestMore();
            }
            if (mFragment != null) {
                mFragment.requestMore();
            }
            if (mFanList != null) {
                mFanList.requestMore();
            }
        } catch (Exception e) {}
    }

    /**
     * The empty body replaces GetMoreList's own handling of scroll-state changes.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
