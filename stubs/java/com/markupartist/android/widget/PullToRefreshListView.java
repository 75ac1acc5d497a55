/*
 * Keeps the header in one of four states. A touch scroll away from the top resets it to tap. At
 * the top it switches between pull and release once the header's bottom reaches its measured
 * height plus 20 px or its top is on screen. Lifting the finger in the release state refreshes,
 * and otherwise setSelection(1) scrolls the header out of sight. While pulling, the top padding is
 * (drag − height) / 1.7, never below the original: with a height of 60 and a drag of 230 it is
 * 100. A fling that reaches the top is held at row 1 until the scroll goes idle.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/*
 * Small working replacement of johannilsson's android-pulltorefresh PullToRefreshListView:
 * a ListView whose first row is a refresh header. Pulling the list down past the header and
 * releasing it (or tapping the header) calls the OnRefreshListener; onRefreshComplete() puts
 * the header back. The header is built in code.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener mOnRefreshListener;
	private OnScrollListener mOnScrollListener;

	private LinearLayout mRefreshView;
	private TextView mRefreshViewText;
	private ProgressBar mRefreshViewProgress;

	private int mCurrentScrollState;
	private int mRefreshState;
	private int mRefreshViewHeight;
	private int mRefreshViewOriginalTopPadding;
	private int mLastMotionY;
	private boolean mBounceHack;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		int padding = (int) (10 * getResources().getDisplayMetrics().density);

		mRefreshView = new LinearLayout(context);
		mRefreshView.setOrientation(LinearLayout.HORIZONTAL);
		mRefreshView.setGravity(Gravity.CENTER);
		mRefreshView.setPadding(padding, padding, padding, padding);

		mRefreshViewProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mRefreshViewProgress.setIndeterminate(true);
		mRefreshViewProgress.setVisibility(View.GONE);
		mRefreshView.addView(mRefreshViewProgress);

		mRefreshViewText = new TextView(context);
		mRefreshViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mRefreshViewText.setPadding(padding, 0, 0, 0);
		mRefreshView.addView(mRefreshViewText);

		mRefreshView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mRefreshState != REFRESHING) {
					prepareForRefresh();
					onRefresh();
				}
			}
		});
		mRefreshViewOriginalTopPadding = mRefreshView.getPaddingTop();

		resetHeader();
		addHeaderView(mRefreshView);

		super.setOnScrollListener(this);

		mRefreshView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mRefreshViewHeight = mRefreshView.getMeasuredHeight();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setSelection(1);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		setSelection(1);
	}

	/*
	 * The list is its own scroll listener; another one gets the events passed on
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mOnScrollListener = l;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int y = (int) event.getY();
		mBounceHack = false;

		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				if (getFirstVisiblePosition() == 0 && mRefreshState != REFRESHING) {
					if ((mRefreshView.getBottom() >= mRefreshViewHeight || mRefreshView.getTop() >= 0)
							&& mRefreshState == RELEASE_TO_REFRESH) {
						// released past the header: refresh
						prepareForRefresh();
						onRefresh();
					} else {
						// not pulled far enough: hide the header again
						resetHeader();
						setSelection(1);
					}
				}
				break;
			case MotionEvent.ACTION_DOWN:
				mLastMotionY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mRefreshState == RELEASE_TO_REFRESH) {
					// stretch the header while pulling further
					int topPadding = (int) (((y - mLastMotionY) - mRefreshViewHeight) / 1.7);
					mRefreshView.setPadding(mRefreshView.getPaddingLeft(), Math.max(topPadding, mRefreshViewOriginalTopPadding),
							mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL && mRefreshState != REFRESHING) {
			if (firstVisibleItem == 0) {
				if ((mRefreshView.getBottom() >= mRefreshViewHeight + 20 || mRefreshView.getTop() >= 0)
						&& mRefreshState != RELEASE_TO_REFRESH) {
					mRefreshViewText.setText("Release to refresh...");
					mRefreshState = RELEASE_TO_REFRESH;
				} else if (mRefreshView.getBottom() < mRefreshViewHeight + 20 && mRefreshView.getTop() < 0
						&& mRefreshState != PULL_TO_REFRESH) {
					mRefreshViewText.setText("Pull to refresh...");
					mRefreshState = PULL_TO_REFRESH;
				}
			} else {
				resetHeader();
			}
		} else if (mCurrentScrollState == SCROLL_STATE_FLING && firstVisibleItem == 0
				&& mRefreshState != REFRESHING) {
			// a fling does not refresh: keep the header hidden
			setSelection(1);
			mBounceHack = true;
		} else if (mBounceHack && mCurrentScrollState == SCROLL_STATE_FLING) {
			setSelection(1);
		}

		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mCurrentScrollState = scrollState;
		if (mCurrentScrollState == SCROLL_STATE_IDLE) {
			mBounceHack = false;
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/*
	 * Shows the header as refreshing
	 */
	public void prepareForRefresh() {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshViewOriginalTopPadding,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		mRefreshViewText.setText("Loading...");
		mRefreshState = REFRESHING;
	}

	/*
	 * Asks the listener for new data
	 */
	public void onRefresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	/*
	 * Called when the new data is in: puts the header back and hides it
	 */
	public void onRefreshComplete() {
		resetHeader();
		if (mRefreshView.getBottom() > 0) {
			invalidateViews();
			setSelection(1);
		}
	}

	private void resetHeader() {
		if (mRefreshState != TAP_TO_REFRESH) {
			mRefreshState = TAP_TO_REFRESH;
			mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshViewOriginalTopPadding,
					mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
			mRefreshViewText.setText("Tap to refresh...");
			mRefreshViewProgress.setVisibility(View.GONE);
		}
	}

	public interface OnRefreshListener {
		/*
		 * Called when the list should be refreshed
		 */
		public void onRefresh();
	}
}
