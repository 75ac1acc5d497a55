/*
 * Supplies the views for an action bar spinner. The collapsed spinner always shows the one title
 * item. The open list draws each DropDownRow with one of six layouts, chosen by the row's type
 * field. Each row subclass sets that type in its constructor, and getItemViewType returns it, so
 * the framework recycles a view only between rows that share a layout. Each layout's widgets are
 * looked up once and kept in a holder stored as the view's tag. The last collapsed view is
 * remembered so setTitle can repaint it at once before observers are notified.
 */
package com.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.evverel.R;
import com.util.GlobalUtil;
import com.util.ImageUtil;
import com.util.JSONUtil;
import com.util.LoginUtil;
import com.util.MyImageCallback;

import java.util.List;

/**
 * Adapter for the action bar drop-down list.
 * 
 */
public class DropDownAdapter extends BaseAdapter implements SpinnerAdapter {

	/**
	 * Rows of the open list, held by reference and swapped whole by update; null makes getCount
	 * report zero.
	 */
	private List<DropDownRow>	mItems		= null;
	private LayoutInflater		inflater	= null;
	/**
	 * Item shown in the collapsed view; setTitle writes into its title field in place, so the
	 * object the caller passed in changes too.
	 */
	private DropDownItem		mTitle		= null;
	private Activity			mActivity	= null;
	/**
	 * Last view returned by getView; its tag is always a DropDownItemTitleHolder, which setTitle
	 * relies on when it casts.
	 */
	private View				mConvertView;

	/**
	 * This is the constructor which sets the rows, the title and the inflater.
	 * 
	 * @param activity
	 * @param title item shown as the collapsed title
	 */
	public DropDownAdapter(Activity activity, List<DropDownRow> array, DropDownItem title) {
		mItems = array;
		mTitle = title;
		mActivity = activity;
		// The inflater comes from the activity, so inflated layouts take the activity's theme.
		inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setTitle(String title) {
		// The call is ignored when there is no title item, when the new title is null or empty, or
		// when it equals the current one; for example, setTitle("") keeps the old text.
		if (mTitle != null && title != null && !title.equals(mTitle.title) && !title.equals("")) {
			mTitle.title = title;
			// The collapsed view may already be on screen, so its text is updated directly as well
			// as through notifyDataSetChanged.
			if (mConvertView != null) {
				DropDownItemTitleHolder holder = (DropDownItemTitleHolder) mConvertView.getTag();
				holder.setTitle(mTitle);
			}
			notifyDataSetChanged();
		}
	}

	public void update(List<DropDownRow> result) {
		mItems = result;
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null list counts as empty rather than throwing.
		return mItems == null ? 0 : mItems.size();
	}

	public DropDownRow getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, which matches hasStableIds returning false.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The position is not used: whatever row is selected, the collapsed view shows mTitle.
		if (convertView == null) {
			DropDownItemTitleHolder holder = new DropDownItemTitleHolder();

			convertView = inflater.inflate(R.layout.actionbar_list_dropdown_title_item, parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.Title);
			holder.setTypeface();
			convertView.setTag(holder);
		}
		DropDownItemTitleHolder holder = (DropDownItemTitleHolder) convertView.getTag();
		holder.setTitle(mTitle);
		// Kept so a later setTitle can reach the displayed view without a new getView call.
		mConvertView = convertView;
		return convertView;
	}

	// ==========================================================================================
	// DATA OBSERVER METHODS
	// ==========================================================================================

	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
	}

	// ==========================================================================================
	// OTHER METHODS
	// ==========================================================================================

	public boolean hasStableIds() {
		return false;
	}

	public int getItemViewType(int position) {
		// The type must lie in 0..5 because getViewTypeCount is 6; the framework hands a recycled
		// view back only to a row of the same type.
		return getItem(position).type;
	}

	public int getViewTypeCount() {
		return 6;
	}

	public boolean isEmpty() {
		return mItems.isEmpty();
	}


	// Constant for the different types of item layouts
	static public final int	SEARCH_ITEM	= 0;
	static public final int	PROFILE		= 1;
	static public final int	FAVORITE_HEADER	= 2;
	static public final int BLANK_FAVORITE = 3;
	static public final int SPORTS_HEADER = 4;
	static public final int	ITEM	= 5;

	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		DropDownRow item = getItem(position);

		// Each case inflates its layout only when no recycled view is given; a recycled view
		// always comes from the same type, so its tag holder matches the cast in that case.
		switch (getItemViewType(position)) {
			case SEARCH_ITEM:
				if (convertView == null) {
					DropDownItemSearchHolder holder = new DropDownItemSearchHolder();

					convertView = inflater.inflate(R.layout.actionbar_list_dropdown_search, parent, false);
					convertView.setTag(holder);
				}

				// The search row binds no per-row data, so a recycled view is returned as is.
				break;
			case PROFILE:
				if (convertView == null) {
					DropDownYouHolder holder = new DropDownYouHolder();

					convertView = inflater.inflate(R.layout.actionbar_list_dropdown_you, parent, false);
					holder.title = (TextView) convertView.findViewById(R.id.Title);
					holder.icon = (ImageView) convertView.findViewById(R.id.DropDownIcon);
					holder.notificationCount = (TextView) convertView.findViewById(R.id.NotificationCount);
					holder.setTypeface();
					convertView.setTag(holder);
				}
				DropDownYouHolder youHolder = (DropDownYouHolder) convertView.getTag();
				youHolder.setTitle((ProfileItem) item);
				String url = LoginUtil.getUserImage();
				// With a login and a non-empty picture URL, the user's picture is loaded
				// asynchronously into the icon on a white background. Otherwise the title set just
				// above is replaced by fixed text, and the icon falls back to the default drawable
				// on a transparent background.
				if (GlobalUtil.loggedIn && url != null && !url.equals("")) {
					ImageUtil.imageCache.loadAsync(url, new MyImageCallback(mActivity, youHolder.icon, null, MyImageCallback.THUMBNAIL, GlobalUtil.smallPictureSize), mActivity);
					youHolder.icon.setBackgroundColor(Color.WHITE);
				} else {
					youHolder.icon.setBackgroundColor(Color.TRANSPARENT);
					youHolder.title.setText("My teams/players");
					youHolder.icon.setImageResource(R.drawable.you_square);
				}

				break;
			case FAVORITE_HEADER:

				if (convertView == null) {
					DropDownItemFavoriteHeaderHolder holder = new DropDownItemFavoriteHeaderHolder();

					convertView = inflater.inflate(R.layout.actionbar_list_dropdown_favorite_header, parent, false);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.editButton = (ImageView) convertView.findViewById(R.id.EditButton);
					holder.setTypeface();
					convertView.setTag(holder);
				}

				// Header and blank rows show only what their layouts contain, so nothing is bound
				// per row.
				break;
			case BLANK_FAVORITE:

				if (convertView == null) {
					DropDownItemBlankFavoriteHolder holder = new DropDownItemBlankFavoriteHolder();

					convertView = inflater.inflate(R.layout.actionbar_list_dropdown_blank_favorite, parent, false);
					convertView.setTag(holder);
				}

				break;
			case SPORTS_HEADER:

				if (convertView == null) {
					DropDownItemSportsHeaderHolder holder = new DropDownItemSportsHeaderHolder();

					convertView = inflater.inflate(R.layout.actionbar_list_dropdown_sports_header, parent, false);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.setTypeface();
					convertView.setTag(holder);
				}

				break;

			case ITEM:

				if (convertView == null) {
					DropDownItemHolder holder = new DropDownItemHolder();

					convertView = inflater.inflate(R.layout.actionbar_list_dropdown_item, parent, false);
					holder.title = (TextView) convertView.findViewById(R.id.Title);
					holder.summary = (TextView) convertView.findViewById(R.id.Summary);
					holder.setTypeface();
					convertView.setTag(holder);
				}
				DropDownItemHolder itemHolder = (DropDownItemHolder) convertView.getTag();
				// Made visible on every bind so a recycled view shows whatever visibility was set
				// on it before.
				convertView.setVisibility(View.VISIBLE);

				itemHolder.setTitle((DropDownItem) item);
				break;

		}
		return convertView;
	}

	// ==========================================================================================
	// PUBLIC STATIC CLASSES FOR DIFFERENT LIST ROW TYPES
	// ==========================================================================================

	public abstract static class DropDownRow {

		/**
		 * Set by each subclass constructor to one of the adapter's type constants; getItemViewType
		 * and getDropDownView switch on it.
		 */
		public int	type;
	}

	public static class SearchItem extends DropDownRow {

		public SearchItem() {
			super();
			this.type = SEARCH_ITEM;
		}
	}

	public static class ProfileItem extends DropDownRow {

		public String	name			= "My teams/players";
		public String	image			= null;
		public String	id				= null;
		/**
		 * Only the constructor that takes a user sets this to true, and the notification badge
		 * appears only when it is true.
		 */
		private boolean	loggedIn		= false;
		public int		notificationCount	= 0;

		public ProfileItem() {
			super();
			this.type = PROFILE;
			this.name = "Home";
		}

		/**
		 * Copies the user's picture URL and id and marks the row as logged in; the name ends up as
		 * "Home" because the second assignment overwrites the display name.
		 */
		public ProfileItem(JSONUtil.UserObject user) {
			super();
			this.type = PROFILE;
			this.name = user.displayName;
			this.name = "Home";
			this.image = user.profilePictureUrl;
			this.id = user.id;
			this.loggedIn = true;
		}
	}

	public static class FavoriteHeader extends DropDownRow {

		public FavoriteHeader() {
			super();
			this.type = FAVORITE_HEADER;
		}

	}
	
	public static class BlankFavorite extends DropDownRow {

		public BlankFavorite() {
			super();
			this.type = BLANK_FAVORITE;
		}
		
	}
	
	public static class SportsHeader extends DropDownRow {
		
		public SportsHeader() {
			super();
			this.type = SPORTS_HEADER;
		}
		
	}

	public static class DropDownItem extends DropDownRow {

		/**
		 * Text fields default to empty strings; summary must not be null because the item holder
		 * calls equals on it.
		 */
		public String	title			= "";
		public String	summary			= "";
		public String	pageDisplayName;
		public boolean	isLive			= false;
		public String	id				= "";
		public String	subtype			= "";
		public String	url				= "";
		public boolean	noFav			= false;

		public DropDownItem(String title, String summary, boolean isLive, String id) {
			super();
			this.type = ITEM;
			this.title = title;
			this.summary = summary;
			this.isLive = isLive;
			this.id = id;
		}

	}

	// ==========================================================================================
	// ==========================================================================================
	// INNER CLASSES FOR HOLDER PATTERN
	// ==========================================================================================
	// ==========================================================================================

	public class DropDownItemSearchHolder {
	}

	public class DropDownYouHolder {

		TextView	title;
		ImageView	icon;
		TextView	notificationCount;

		// Method to set all the font types
		public void setTypeface() {
			title.setTypeface(com.util.FontUtil.RobotoBold);
			notificationCount.setTypeface(com.util.FontUtil.RobotoBold);
		}
		public void setTitle(ProfileItem profile) {
			title.setText(profile.name);
			// The badge shows only for a logged-in profile with a positive count. Counts below ten
			// are padded with a space on each side, so 7 becomes " 7 " while 12 stays "12".
			if (profile.loggedIn && profile.notificationCount > 0) {
				notificationCount.setVisibility(View.VISIBLE);
				String countText = "";
				if (profile.notificationCount < 10) {
					countText = " " + profile.notificationCount + " ";
				} else {
					countText = "" + profile.notificationCount;
				}
				notificationCount.setText(countText);
			} else {
				// INVISIBLE rather than GONE keeps the badge's space in the layout.
				notificationCount.setVisibility(View.INVISIBLE);
			}
		}
	}

	public class DropDownItemFavoriteHeaderHolder {
		public TextView		title;
		public ImageView	editButton;

		public void setTypeface() {
			title.setTypeface(com.util.FontUtil.RobotoBold);
		}
	}

	public class DropDownItemBlankFavoriteHolder {
	}

	public class DropDownItemSportsHeaderHolder {
		public TextView		title;

		public void setTypeface() {
			title.setTypeface(com.util.FontUtil.RobotoBold);
		}
	}
	
	public class DropDownItemHolder {

		TextView	title;
		TextView	summary;

		// Method to set all the font types
		public void setTypeface() {
			title.setTypeface(com.util.FontUtil.RobotoBold);
			summary.setTypeface(com.util.FontUtil.RobotoRegular);

		}

		// Set the text for the different items
		public void setTitle(DropDownItem item) {
			title.setText(item.title);
			// An empty summary collapses its view so the title takes the row alone.
			if (item.summary.equals(""))
				summary.setVisibility(View.GONE);
			else
				summary.setVisibility(View.VISIBLE);
			// The summary is parsed as HTML, so it may carry markup such as bold or line breaks.
			summary.setText(Html.fromHtml(item.summary));

		}
	}

	public class DropDownItemTitleHolder {

		TextView	title;

		// Method to set all the font types
		public void setTypeface() {
			title.setTypeface(com.util.FontUtil.RobotoBold);
		}

		// Set the title
		public void setTitle(DropDownItem item) {
			// Used for the collapsed spinner view, which shows only the title of the DropDownItem.
			title.setText(item.title);
		}
	}
}
