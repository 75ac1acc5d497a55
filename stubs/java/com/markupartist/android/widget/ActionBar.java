/*
 * Lays out, left to right, the home icon, then the title and the drop-down box, which share the
 * spare width with only one shown, then the progress spinner and the row of actions. List
 * navigation shows the adapter's view for position 0 in place of the title and rebuilds it through
 * a data-set observer. A click on it opens an AlertDialog of the adapter's drop-down views, and
 * the row picked there goes to the OnItemSelectedListener. Each action's view is tagged with its
 * Action, and removeAction matches that tag by identity. A button with an icon gets a caption made
 * from the resource entry name with a leading action_ and trailing _pressed removed and
 * underscores turned into spaces, so action_new_post becomes "new post".
 */
package com.markupartist.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/*
 * Small working replacement of johannilsson's android-actionbar (mimic-native-api branch, as
 * modified for Evverel): a bar with a home icon, a title (or a drop-down list in its place),
 * a progress spinner and a row of action buttons. Its children are built in code.
 */
public class ActionBar extends LinearLayout {

	private ImageView mHomeView;
	private TextView mTitleView;
	private FrameLayout mDropDownView;
	private View mDropDownTitle;
	private ProgressBar mProgress;
	private LinearLayout mActionsView;
	private SpinnerAdapter mDropDownAdapter;
	private AdapterView.OnItemSelectedListener mDropDownListener;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(dp(45));
		if (getBackground() == null)
			setBackgroundColor(Color.rgb(0x22, 0x22, 0x22));

		mHomeView = new ImageView(context);
		mHomeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mHomeView.setPadding(dp(6), 0, dp(6), 0);
		mHomeView.setVisibility(GONE);
		addView(mHomeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		mTitleView = new TextView(context);
		mTitleView.setTextColor(Color.WHITE);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitleView.setSingleLine(true);
		mTitleView.setEllipsize(TextUtils.TruncateAt.END);
		mTitleView.setGravity(Gravity.CENTER_VERTICAL);
		mTitleView.setPadding(dp(10), 0, dp(10), 0);
		addView(mTitleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

		mDropDownView = new FrameLayout(context);
		mDropDownView.setVisibility(GONE);
		mDropDownView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDropDown();
			}
		});
		addView(mDropDownView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(GONE);
		LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressParams.setMargins(dp(6), 0, dp(6), 0);
		addView(mProgress, progressParams);

		mActionsView = new LinearLayout(context);
		mActionsView.setOrientation(HORIZONTAL);
		addView(mActionsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}

	public void setTitleTypeface(Typeface typeface) {
		mTitleView.setTypeface(typeface);
	}

	public void setOnTitleClickListener(View.OnClickListener listener) {
		mTitleView.setOnClickListener(listener);
		mHomeView.setOnClickListener(listener);
	}

	/*
	 * Shows the application icon at the left of the title
	 */
	public void setDisplayShowHomeEnabled(boolean show) {
		int icon = getContext().getApplicationInfo().icon;
		if (show && icon != 0)
			mHomeView.setImageResource(icon);
		mHomeView.setVisibility(show ? VISIBLE : GONE);
	}

	public void setProgressBarVisibility(int visibility) {
		mProgress.setVisibility(visibility);
	}

	/*
	 * List navigation: the adapter's getView is shown in place of the title; a click on it opens
	 * the list of the adapter's drop-down views, and picking a row calls the listener.
	 */
	public void setDropDownAdapter(SpinnerAdapter adapter, AdapterView.OnItemSelectedListener listener) {
		mDropDownAdapter = adapter;
		mDropDownListener = listener;
		mDropDownView.removeAllViews();
		mDropDownTitle = null;
		refreshDropDownTitle();
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshDropDownTitle();
			}
		});
		mTitleView.setVisibility(GONE);
		mDropDownView.setVisibility(VISIBLE);
	}

	private void refreshDropDownTitle() {
		View title = mDropDownAdapter.getView(0, mDropDownTitle, mDropDownView);
		if (title != mDropDownTitle) {
			mDropDownView.removeAllViews();
			mDropDownView.addView(title);
			mDropDownTitle = title;
		}
	}

	private void showDropDown() {
		final SpinnerAdapter adapter = mDropDownAdapter;
		new AlertDialog.Builder(getContext())
			.setAdapter(new DropDownListAdapter(adapter), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ListView list = ((AlertDialog) dialog).getListView();
					View row = list.getChildAt(which - list.getFirstVisiblePosition());
					if (mDropDownListener != null)
						mDropDownListener.onItemSelected(list, row, which, adapter.getItemId(which));
				}
			})
			.show();
	}

	/*
	 * Shows the drop-down views of a SpinnerAdapter as the rows of a list
	 */
	private static class DropDownListAdapter extends BaseAdapter {
		private SpinnerAdapter mAdapter;

		DropDownListAdapter(SpinnerAdapter adapter) {
			mAdapter = adapter;
		}

		public int getCount() {
			return mAdapter.getCount();
		}

		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return mAdapter.getDropDownView(position, convertView, parent);
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}

	public Action newAction() {
		return new Action();
	}

	public void addAction(Action action) {
		addAction(action, mActionsView.getChildCount());
	}

	public void addAction(Action action, int index) {
		View view = action.createView(getContext());
		view.setMinimumWidth(dp(48));
		mActionsView.addView(view, index, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/*
	 * Removes the button of the given action; nothing happens if it is not shown
	 */
	public void removeAction(Action action) {
		for (int i = 0; i < mActionsView.getChildCount(); i++) {
			if (mActionsView.getChildAt(i).getTag() == action) {
				mActionsView.removeViewAt(i);
				return;
			}
		}
	}

	public void removeActionAt(int index) {
		if (index >= 0 && index < mActionsView.getChildCount())
			mActionsView.removeViewAt(index);
	}

	public void removeAllActions() {
		mActionsView.removeAllViews();
	}

	public int getActionCount() {
		return mActionsView.getChildCount();
	}

	/*
	 * An action shown as an icon button; a click calls its OnMenuItemClickListener
	 * (with a null MenuItem: the callers do not read it). The icons' art is a plain shape
	 * (res/drawable), so the button also shows its icon's name.
	 */
	public static class Action {
		private int mIcon;
		private MenuItem.OnMenuItemClickListener mListener;

		public Action setIcon(int drawableRes) {
			mIcon = drawableRes;
			return this;
		}

		public Action setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
			mListener = listener;
			return this;
		}

		View createView(Context context) {
			ImageButton button = new ImageButton(context);
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x44FFFFFF));
			background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
			button.setBackgroundDrawable(background);
			button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			button.setTag(this);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mListener != null)
						mListener.onMenuItemClick(null);
				}
			});
			if (mIcon == 0)
				return button;
			button.setImageResource(mIcon);
			TextView word = new TextView(context);
			word.setText(context.getResources().getResourceEntryName(mIcon)
					.replaceAll("^action_|_pressed$", "").replace('_', ' '));
			word.setTextColor(Color.WHITE);
			word.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			word.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			FrameLayout frame = new FrameLayout(context);
			frame.setTag(this);
			frame.addView(button);
			frame.addView(word);
			return frame;
		}
	}
}
