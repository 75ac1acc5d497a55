/*
 * A pull-to-refresh list that notices when its last item scrolls into view, switches that row to a
 * loading state and asks each attached screen (news feed, channel list fragment, user fragment) to
 * fetch more. Scroll events that are not at the end go to the parent class.
 */
package com.evverel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.markupartist.android.widget.PullToRefreshListView;

public class EvverelListView extends PullToRefreshListView{

    /**
     * First visible index at the last load request. It starts at -1 so the first arrival at the
     * end always fires.
     */
    private int priorFirst = -1;
    private NewsFeed mNewsFeed = null;
    private ChannelPager.ChannelListFragment mChannelFragment = null;
    private YouPager.MyFragment mFragment = null;

    public EvverelListView(Context context) {
        super(context);
    }

    public EvverelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EvverelListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setActivity(NewsFeed newsFeed) {
        mNewsFeed  = newsFeed;
    }

    public void setFragment(ChannelPager.ChannelListFragment myListFragment) {
        mChannelFragment = myListFragment;
    }

    public void setFragment(YouPager.MyFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // The end is only reached when the list is longer than the screen: with 20 items, 5
        // visible and first 15, 15 + 5 = 20 triggers.
        if ((visibleItemCount < totalItemCount) && (firstVisibleItem+visibleItemCount == totalItemCount)) {
            // Skips a repeat at the same position or one row further on, so with priorFirst 15 a
            // first index of 15 or 16 makes no new request.
            if ((firstVisibleItem != priorFirst) && (firstVisibleItem != (priorFirst + 1))) {
                priorFirst = firstVisibleItem;
                onLastListItemDisplayed(totalItemCount, visibleItemCount);
            }
        } else {
            // Reached only away from the end, so at the end the parent never sees the scroll.
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

    }

    /**
     * Hides the info view and shows the loading view of the last visible child, then asks for
     * more. Any exception, such as a missing child or view, is swallowed and skips the requests
     * after it.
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
            if (mChannelFragment != null) {
                mChannelFragment.requestMore();
            }
            if (mFragment != null) {
                mFragment.requestMore();
            }
        } catch (Exception e) {}
    }
}
