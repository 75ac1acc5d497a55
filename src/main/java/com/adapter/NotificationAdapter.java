package com.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evverel.ItemDetailView;
import com.evverel.R;
import com.util.EqualUtil;
import com.util.FontUtil;
import com.util.GlobalUtil;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {
	private List<NotificationItem> list;
	private LayoutInflater inflater;
	private Activity mActivity;
	/**
	 * Grey 0xFF999999 marks read items. The two blues are used only for fresh items.
	 */
	static int grey = Color.rgb(153, 153, 153);
	static int blue = Color.rgb(76, 121, 197);
	static int backgroundBlue = Color.rgb(29, 34, 42);

	public NotificationAdapter(List<NotificationItem> items, Activity activity) {
		mActivity = activity;
		list = items;
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Always notifies, unlike HomeListAdapter.newData, which first checks for changes.
	 */
	public void newData(List<NotificationItem> items) {
		list = items;
		notifyDataSetChanged();
	}

	public static class NotificationItem {

		public String title;
		public String notificationText;
		public String shareableId;
		public String timestamp;
		public String commentId;
		public boolean isComment;
		public boolean fresh;
		public boolean isCommentVote;

		@Override
		public boolean equals(Object item) {
			if (item instanceof NotificationItem) {
				NotificationItem that = (NotificationItem) item;
				if (EqualUtil.areEqual(title, that.title) && EqualUtil.areEqual(fresh, that.fresh)
						&& EqualUtil.areEqual(notificationText, that.notificationText)
						&& EqualUtil.areEqual(shareableId, that.shareableId)
						&& EqualUtil.areEqual(timestamp, that.timestamp)
						&& EqualUtil.areEqual(isComment, that.isComment)
						&& EqualUtil.areEqual(isCommentVote, that.isCommentVote)
						&& EqualUtil.areEqual(commentId, that.commentId)
						) {
					return true;
				}
			}
			return false;
		}

		/**
		 * All four string fields must be non-null here. Each flag adds 1 or 2, so a true and a
		 * false value change the sum differently.
		 */
		@Override
		public int hashCode() {
			int ret = title.hashCode();
			ret += notificationText.hashCode();
			ret += shareableId.hashCode();
			ret += timestamp.hashCode();
			ret += (fresh) ? 1 : 2;
			ret += (isComment) ? 1 : 2;
			ret += (isCommentVote) ? 1 : 2;
			ret += commentId.hashCode();
			return ret;
		}

	}

	/**
	 * Marks the item read in place and redraws it in grey. Any exception, such as a position out
	 * of range, is caught and ignored.
	 */
	public void changeCounts(int position, GlobalUtil.NewDataObject counts) {
		try {
			NotificationItem item = getItem(position);
			item.fresh = false;
			notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	public class ClickListener implements View.OnClickListener {
		private NotificationItem mItem;
		private int mPosition;

		public ClickListener(NotificationItem item, int position) {
			mItem = item;
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity, ItemDetailView.class);
			GlobalUtil.detailViewFromSocial = true;
			intent.putExtra("shareableid", mItem.shareableId);
			intent.putExtra("scrollToComment", mItem.isComment);
			intent.putExtra("scrollToCommentVote", mItem.isCommentVote);
			intent.putExtra("scrollToCommentVoteId", mItem.commentId);
			intent.putExtra("position", mPosition);
			// Request code 5 and the position extra come back with the activity result.
			mActivity.startActivityForResult(intent, 5);
		}

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public NotificationItem getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		NotificationHolder holder;
		if (row == null) {
			holder = new NotificationHolder();
			row = inflater.inflate(R.layout.notification_item, parent, false);
			holder.title = (TextView) row.findViewById(R.id.title);
			holder.text = (TextView) row.findViewById(R.id.text);
			holder.timestamp = (TextView) row.findViewById(R.id.timestamp);
			holder.layout = row;
			holder.setTypeface();
			row.setTag(holder);
		} else {
			holder = (NotificationHolder) row.getTag();
		}
		holder.setTitle(getItem(position));
		// A new listener is set on every bind because a recycled row must open the item now shown,
		// not the one it was built for.
		row.setOnClickListener(new ClickListener(getItem(position), position));
		return row;
	}

	public class NotificationHolder {
		public TextView title;
		public TextView text;
		public TextView timestamp;
		public View layout;

		public void setTypeface() {
			title.setTypeface(FontUtil.RobotoBold);
			text.setTypeface(FontUtil.RobotoRegular);
			timestamp.setTypeface(FontUtil.RobotoRegular);
		}

		/**
		 * Both branches set every color and the background, so a recycled row keeps no colors from
		 * its previous item.
		 */
		public void setTitle(NotificationItem item) {
			title.setText(item.title);
			// notificationText is parsed as HTML, so its markup is rendered, not shown as text.
			text.setText(Html.fromHtml(item.notificationText));
			timestamp.setText(item.timestamp);
			if (item.fresh) {
				title.setTextColor(Color.WHITE);
				text.setTextColor(blue);
				layout.setBackgroundColor(backgroundBlue);
			} else {
				title.setTextColor(grey);
				text.setTextColor(grey);
				layout.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
}
