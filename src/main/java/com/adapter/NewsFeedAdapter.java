/*
 * Feeds a list view with mixed rows (news and cover stories, games, a profile header, teams,
 * followers, leaderboard, empty-state and spacer rows), where each row's integer type picks its
 * layout. getView inflates one layout per type, keeps its child views in a holder stored as the
 * view tag, and rebinds that holder from the row on every call. A ClickListener bound to the row's
 * position then opens the detail, settings, fan-list or share screen for that type. The shared row
 * list is replaced by newData only when element-wise equals finds a change, and is edited in place
 * by add, addAll, changeCounts and newProfileImage, each of which then calls notifyDataSetChanged.
 */
package com.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evverel.FanList;
import com.evverel.HomeSettings;
import com.evverel.ItemDetailView;
import com.evverel.NewsFeed;
import com.evverel.R;
import com.evverel.ShareApp;
import com.evverel.YouPager;
import com.util.EqualUtil;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.ImageUtil;
import com.util.MyImageCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The row types NEWS_ITEM through COVER_ITEM must stay the contiguous values 0 to 12, because
 * getViewTypeCount reports 13 and the list recycles views by type index.
 */
public class NewsFeedAdapter extends BaseAdapter {

	public static final int NEWS_ITEM = 0;
	public static final int GAME_ITEM = 1;
	public static final int PROFILE_NAME = 2;
	public static final int ADD_TEAMS_HEADER = 3;
	public static final int TEAM_ADDED = 4;
	public static final int FOLLOW_HEADER = 5;
	public static final int FOLLOWS = 6;
	public static final int ACTIVITY_HEADER = 7;
	public static final int LEADERBOARD_HEADER = 8;
	public static final int LEADERBOARD_ENTRY = 9;
	public static final int EMPTY = 10;
	public static final int BLANK_SPACE = 11;

	/**
	 * COVER_ITEM rows are CoverItem objects, a subclass of NewsRow, so code that casts to NewsRow
	 * also accepts them.
	 */
	public static final int COVER_ITEM = 12;

	public final static String FOLLOWER = null;

	/**
	 * Gray text colour for timestamps and game times that are not live; live ones are drawn in red
	 * instead.
	 */
	static int grey = Color.rgb(153, 153, 153);
	/**
	 * Lighter gray, used only for a cover item's game time when the game is not live.
	 */
	static int lightgrey = Color.rgb(204, 204, 204);

	static int blue = Color.rgb(0, 102, 255);

	/**
	 * Dark gray for the points count while the user's own profile is still incomplete.
	 */
	static int profilegrey = Color.rgb(63, 63, 63);

	/**
	 * Used to start activities, read string resources and build image callbacks; the constructors
	 * take it from whichever screen hosts the list.
	 */
	private Activity mActivity;

	/**
	 * Application context taken from mActivity and passed to the image cache for most asynchronous
	 * loads.
	 */
	private Context mContext;
	/**
	 * Non-null only with the NewsFeed constructor; it supplies the profile-picture listener and
	 * the complete-profile dialog, and receives the clicked position.
	 */
	private NewsFeed mNewsFeed;

	/**
	 * Sent to the detail screen as "pagerPosition"; it stays 0 unless an Activity constructor sets
	 * it.
	 */
	private int mPagerPosition = 0;
	/**
	 * Profile id passed as the "id" extra when opening the following or followers list.
	 */
	private String mId;

	/**
	 * Inserted into fan-list titles, so the default gives a title such as "Fans is Following".
	 */
	private String mName = "Fans";

	/**
	 * Non-null only with the YouPager constructor; getView consults it when mNewsFeed is null.
	 */
	private YouPager mYouPager;

	/**
	 * Request code used by startActivityForResult when a news or cover row is opened; the
	 * four-argument constructor can replace the default of 4.
	 */
	private int mRequestCode = 4;

	/**
	 * The rows being shown, held by reference rather than copied, so add and addAll change the
	 * caller's list as well; clearOnExit sets it to null.
	 */
	List<NewsFeedRow> mPhotosList;

	private LayoutInflater inflater;

	/**
	 * Generic constructor for any Activity. It leaves mNewsFeed, mYouPager and mId null, so
	 * profile-header listeners are not attached and fan-list intents carry a null id.
	 */
	public NewsFeedAdapter(List<NewsFeedRow> photos, Activity activity,
			int pagerPosition) {
		mPhotosList = photos;
		mActivity = activity;
		mPagerPosition = pagerPosition;
		mContext = mActivity.getApplicationContext();
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Constructor for the NewsFeed screen, which is kept both as the Activity and as the typed
	 * host for profile callbacks; mPagerPosition keeps its default of 0.
	 */
	public NewsFeedAdapter(List<NewsFeedRow> photos, NewsFeed activity, String id) {
		mPhotosList = photos;
		mNewsFeed = activity;
		mActivity = activity;
		mId = id;
		mContext = mActivity.getApplicationContext();
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Constructor for the YouPager screen, which also sets the display name used in fan-list
	 * titles.
	 */
	public NewsFeedAdapter(List<NewsFeedRow> photos, YouPager activity,
			String id, String name) {
		mPhotosList = photos;
		mYouPager = activity;
		mActivity = activity;
		mId = id;
		mName = name;
		mContext = mActivity.getApplicationContext();
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Delegates to the three-argument constructor first, so only the request code differs from it.
	 */
	public NewsFeedAdapter(List<NewsFeedRow> photos, Activity activity,
			int pagerPosition, int requestCode) {
		this(photos, activity, pagerPosition);
		mRequestCode = requestCode;
	}

	/**
	 * Changes only the name used in titles built later by click handlers; rows already on screen
	 * are not redrawn.
	 */
	public void setUserName(String name) {
		mName = name;
	}

	/**
	 * Swaps in the new list and asks the view to redraw only when sameData finds a difference, and
	 * returns whether that happened so the caller can react.
	 */
	public boolean newData(List<NewsFeedRow> photos) {
		boolean newData = false;

		if (!sameData(photos, mPhotosList)) {
			mPhotosList = photos;
			notifyDataSetChanged();
			newData = true;
		}
		return newData;
	}

	/**
	 * Lists match only when they have the same length and each pair at the same index is equal
	 * under that row type's equals. Each equals compares only some fields, so two lists can match
	 * even when unlisted fields differ.
	 */
	public boolean sameData(List<NewsFeedRow> newList, List<NewsFeedRow> oldList) {
		if (newList.size() == oldList.size()) {
			int size = newList.size();
			for (int i = 0; i < size; i++) {
				NewsFeedRow f1 = newList.get(i);
				NewsFeedRow f2 = oldList.get(i);
				if (!f1.equals(f2)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requires row 0 to be a ProfileNameRow; otherwise the cast throws. The server's image name
	 * becomes a thumbnail URL under GlobalUtil.BASE_URL, and the redraw then reloads the picture.
	 */
	public void newProfileImage(String result) {
		ProfileNameRow row = (ProfileNameRow) getItem(0);
		row.img = GlobalUtil.BASE_URL + "image/thumb/" + result;
		notifyDataSetChanged();
	}

	/**
	 * Does nothing when the list has been cleared or the row is null, so calls after clearOnExit
	 * are ignored.
	 */
	public void add(NewsFeedRow row) {
		if (mPhotosList != null && row != null) {
			mPhotosList.add(row);
			notifyDataSetChanged();
		}
	}

	public void addAll(List<NewsFeedRow> newRows) {
		if (mPhotosList != null && newRows != null) {
			mPhotosList.addAll(newRows);
			notifyDataSetChanged();
		}
	}

	/**
	 * Empties the caller's list and then drops the reference, so getCount returns 0 afterwards and
	 * add and addAll become no-ops.
	 */
	public void clearOnExit() {
		mPhotosList.clear();
		mPhotosList = null;
		System.gc();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, which lets the list view draw nothing after clearOnExit.
		return (mPhotosList == null) ? 0 : mPhotosList.size();
	}

	@Override
	public NewsFeedRow getItem(int position) {
		// Positions past the end fall back to the first row, or to a new NewsRow when the list is
		// empty, so getItemViewType always has a row to read. For example, with 3 rows position 5
		// returns row 0, and with 0 rows it returns a NEWS_ITEM placeholder.
		return (position < getCount()) ? mPhotosList.get(position)
				: ((getCount() > 0) ? mPhotosList.get(0) : new NewsRow());
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart only by position.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Must be greater than the largest row type constant (COVER_ITEM = 12); each type gets its
		// own pool of recycled views.
		return 13;
	}

	@Override
	public int getItemViewType(int position) {
		// The type field set in each row's constructor decides both the layout in getView and the
		// action in ClickListener.
		return getItem(position).type;
	}

	/**
	 * Refreshes one news row with counts sent back from another screen. Only rows whose type is
	 * NEWS_ITEM are changed, so cover items are left alone. An empty gameScore or gameTime keeps
	 * the existing value, and the highlight is cleared.
	 */
	public void changeCounts(int position, GlobalUtil.NewDataObject counts) {
		try {
			NewsFeedRow item = getItem(position);
			if (item.type == NEWS_ITEM) {
				NewsRow row = (NewsRow) item;
				row.cheerCount = counts.cheerCount;
				row.answerCount = counts.answerCount;
				row.commentCount = counts.commentCount;
				row.userHasLiked = counts.userHasLiked;
				row.highlighted = false;
				if(!counts.gameScore.equals("")) {
					row.gameScore = counts.gameScore;
				}
				// A non-empty game time replaces the row's timestamp, because timestamp is the
				// field the collapsed news layout shows.
				if(!counts.gameTime.equals("")) {
					row.timestamp = counts.gameTime;
				}
				row.gameLive = counts.gameLive;
				row.lastAction = counts.lastAction;
				notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list view consult isEnabled row by row instead of treating
		// every row as selectable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		// News and game rows are always enabled. The team header is enabled only on the user's own
		// profile. Empty rows are enabled only for value 0 (ADD_TEAM) or 1 (INVITE_FRIENDS). All
		// other types are disabled.
		return ((type == NEWS_ITEM)
				|| (type == GAME_ITEM)
				|| (type == ADD_TEAMS_HEADER && ((AddTeamsHeader) getItem(position)).me) || (type == EMPTY && ((Empty) getItem(position)).value < 2));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final NewsFeedRow row = getItem(position);

		// Each case follows the same pattern: inflate and build a holder when there is no view to
		// recycle, otherwise reuse the holder from the tag, then bind the row. The cast of the tag
		// holds because the list view recycles views only within one view type.
		switch (getItemViewType(position)) {

		case NEWS_ITEM:
			final CollapsedNewsHolder holder;

			if (convertView == null) {
				// This layout is inflated without a parent, unlike most other types, which pass
				// the parent with attachToRoot false.
				convertView = inflater.inflate(R.layout.news_collapsed_module,
						null);
				holder = new CollapsedNewsHolder();
				holder.newsModule = (LinearLayout) convertView
						.findViewById(R.id.news_module);
				holder.newsPicture = (ImageView) convertView
						.findViewById(R.id.NewsPicture);
				holder.progress = (ProgressBar) convertView
						.findViewById(R.id.Progress);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.source = (TextView) convertView
						.findViewById(R.id.source);
				holder.timestamp = (TextView) convertView
						.findViewById(R.id.Timestamp);
				holder.upImage = (ImageView) convertView
						.findViewById(R.id.upImage);
				holder.upCount = (TextView) convertView
						.findViewById(R.id.upCount);
				holder.pollImage = (ImageView) convertView
						.findViewById(R.id.pollImage);
				holder.pollCount = (TextView) convertView
						.findViewById(R.id.pollCount);
				holder.commentCount = (TextView) convertView
						.findViewById(R.id.commentCount);
				holder.bottom = (RelativeLayout) convertView
						.findViewById(R.id.Bottom);
				holder.notificationText = (TextView) convertView
						.findViewById(R.id.NotificationText);
				holder.flame = (ImageView) convertView.findViewById(R.id.flame);
				holder.pictureUrl = "";
				holder.setTypeface();
				// One callback per holder, bound to this holder's picture and spinner, is reused
				// for every row the view later shows.
				holder.imageCallback = new MyImageCallback(mActivity,
						holder.newsPicture, holder.progress,
						MyImageCallback.THUMBNAIL,
						GlobalUtil.smallPictureSize);
				convertView.setTag(holder);
			} else {
				holder = (CollapsedNewsHolder) convertView.getTag();
			}
			// A recycled view may have been left showing its loading state, so the info block is
			// shown and the loading indicator hidden on every bind.
			convertView.findViewById(R.id.Info).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.itemLoading).setVisibility(View.GONE);
			NewsRow news = (NewsRow) row;
			// The URL is recorded on the holder before the async load starts, so the holder knows
			// which image it is currently waiting for.
			holder.pictureUrl = news.img;
			// Clearing the bitmap and showing the spinner first keeps a recycled view from showing
			// the previous row's picture while the new one loads.
			holder.newsPicture.setImageBitmap(null);
			holder.progress.setVisibility(View.VISIBLE);
			ImageUtil.imageCache.loadAsync(news.img, holder.imageCallback,
					mContext);
			holder.setTitle(news);
			break;
		case GAME_ITEM:
			final GameInfoHolder gameHolder;
			if (convertView == null) {
				gameHolder = new GameInfoHolder();

				convertView = inflater.inflate(R.layout.sectionheader, parent,
						false);

				gameHolder.gameScore = (TextView) convertView
						.findViewById(R.id.MajorText);
				gameHolder.gameTime = (TextView) convertView
						.findViewById(R.id.MinorText);
				gameHolder.setTypeface();
				convertView.setTag(gameHolder);
			} else {
				gameHolder = (GameInfoHolder) convertView.getTag();
			}
			GameRow game = (GameRow) row;
			gameHolder.setTitle(game);
			break;
		case PROFILE_NAME:
			final ProfileNameHolder profileName;
			if (convertView == null) {
				profileName = new ProfileNameHolder(mActivity);

				convertView = inflater.inflate(R.layout.profile_name, parent,
						false);

				profileName.userPicture = (ImageView) convertView
						.findViewById(R.id.UserImage);
				profileName.progress = (ProgressBar) convertView
						.findViewById(R.id.Progress);
				profileName.progressChevron = (ImageView) convertView
						.findViewById(R.id.ProgressChevron);
				profileName.completeProfileLayout = (LinearLayout) convertView
						.findViewById(R.id.CompleteProfileLayout);
				profileName.completeProfileText = (TextView) convertView
						.findViewById(R.id.CompleteProfile);
				profileName.profileCompletePercentage = (TextView) convertView
						.findViewById(R.id.ProgressText);
				profileName.profileCompleteBar = (ProgressBar) convertView
						.findViewById(R.id.ProfileCompleteBar);
				profileName.pointsCount = (TextView) convertView
						.findViewById(R.id.PointsCount);
				profileName.pointsText = (TextView) convertView
						.findViewById(R.id.PointsText);
				profileName.setTypeface();
				convertView.setTag(profileName);
			} else {
				profileName = (ProfileNameHolder) convertView.getTag();
			}
			final ProfileNameRow profile = (ProfileNameRow) row;
			// Unlike news rows, the profile picture gets a new callback on every bind instead of
			// one stored on the holder.
			profileName.userPicture.setImageBitmap(null);
			profileName.progress.setVisibility(View.VISIBLE);
			ImageUtil.imageCache.loadAsync(profile.img,
					new MyImageCallback(mActivity, profileName.userPicture,
							profileName.progress,
							MyImageCallback.THUMBNAIL,
							GlobalUtil.smallPictureSize), mContext);
			// Tap handlers are attached only on the user's own profile, and only through the first
			// non-null host: NewsFeed is checked before YouPager. The complete-profile dialog
			// opens only while progress is below 100.
			if (profile.me) {
				if (mNewsFeed != null) {
					profileName.userPicture
							.setOnClickListener(mNewsFeed.new ChangeProfilePicListener());
					profileName.completeProfileLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if (profile.completeProfileProgress < 100) {
										mNewsFeed.showCompleteDialog(profile);
									}
								}
							});
				} else if (mYouPager != null) {
					profileName.userPicture
							.setOnClickListener(mYouPager.new ChangeProfilePicListener());
					profileName.completeProfileLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if (profile.completeProfileProgress < 100) {
										mYouPager.showCompleteDialog(profile);
									}
								}
							});
				}
			}
			profileName.setTitle(profile);
			break;
		case ADD_TEAMS_HEADER:
			final TeamHeaderHolder teamHeaderHolder;
			if (convertView == null) {
				teamHeaderHolder = new TeamHeaderHolder(mActivity);

				convertView = inflater.inflate(R.layout.profile_addteamheader,
						parent, false);

				teamHeaderHolder.title = (TextView) convertView
						.findViewById(R.id.MajorText);
				teamHeaderHolder.titleAlternate = (TextView) convertView
						.findViewById(R.id.MajorTextAlternate);
				teamHeaderHolder.reports = (TextView) convertView
						.findViewById(R.id.Reports);
				teamHeaderHolder.points = (TextView) convertView
						.findViewById(R.id.Points);
				teamHeaderHolder.chevron = (ImageView) convertView
						.findViewById(R.id.chevron);
				teamHeaderHolder.setTypeface();
				convertView.setTag(teamHeaderHolder);
			} else {
				teamHeaderHolder = (TeamHeaderHolder) convertView.getTag();
			}
			// Headers and their holders take their title from the string resource loaded when the
			// holder was built; the row only decides which title view and chevron are shown.
			AddTeamsHeader header = (AddTeamsHeader) row;
			teamHeaderHolder.setTitle(header);
			break;
		case TEAM_ADDED:
			final TeamAddedHolder teamHolder;
			if (convertView == null) {
				teamHolder = new TeamAddedHolder();

				convertView = inflater.inflate(R.layout.profile_team, parent,
						false);

				teamHolder.teamName = (TextView) convertView
						.findViewById(R.id.TeamName);
				teamHolder.reports = (TextView) convertView
						.findViewById(R.id.Reports);
				teamHolder.points = (TextView) convertView
						.findViewById(R.id.Points);
				teamHolder.divider = (ImageView) convertView
						.findViewById(R.id.divider);
				teamHolder.setTypeface();

				convertView.setTag(teamHolder);
			} else {
				teamHolder = (TeamAddedHolder) convertView.getTag();
			}
			TeamAdded team = (TeamAdded) row;
			teamHolder.setTitle(team);
			break;
		case FOLLOW_HEADER:
			final FollowHeaderHolder readerHeaderHolder;
			if (convertView == null) {
				readerHeaderHolder = new FollowHeaderHolder(mActivity);
				convertView = inflater.inflate(
						R.layout.profile_addreaderheader, parent, false);

				readerHeaderHolder.title = (TextView) convertView
						.findViewById(R.id.MajorText);
				readerHeaderHolder.titleAlternate = (TextView) convertView
						.findViewById(R.id.MajorTextAlternate);
				readerHeaderHolder.chevron = (ImageView) convertView
						.findViewById(R.id.chevron);
				readerHeaderHolder.setTypeface();
				convertView.setTag(readerHeaderHolder);
			} else {
				readerHeaderHolder = (FollowHeaderHolder) convertView.getTag();
			}
			FollowHeader readerHeader = (FollowHeader) row;
			readerHeaderHolder.setTitle(readerHeader);
			break;
		case FOLLOWS:
			final GalleryHolder galleryHolder;
			if (convertView == null) {
				galleryHolder = new GalleryHolder();

				convertView = inflater.inflate(
						R.layout.profile_followersstatic, parent, false);

				galleryHolder.image1 = (RelativeLayout) convertView
						.findViewById(R.id.Image1);
				galleryHolder.image2 = (RelativeLayout) convertView
						.findViewById(R.id.Image2);
				galleryHolder.image3 = (RelativeLayout) convertView
						.findViewById(R.id.Image3);
				galleryHolder.image4 = (RelativeLayout) convertView
						.findViewById(R.id.Image4);

				ImageView i1 = (ImageView) galleryHolder.image1
						.findViewById(R.id.UserImage);
				ProgressBar p1 = (ProgressBar) galleryHolder.image1
						.findViewById(R.id.Progress);
				MyImageCallback c1 = new MyImageCallback(mActivity, i1, p1,
						MyImageCallback.THUMBNAIL,
						GlobalUtil.smallPictureSize);
				TextView t1 = (TextView) galleryHolder.image1
						.findViewById(R.id.gameStatus);

				ImageView i2 = (ImageView) galleryHolder.image2
						.findViewById(R.id.UserImage);
				ProgressBar p2 = (ProgressBar) galleryHolder.image2
						.findViewById(R.id.Progress);
				MyImageCallback c2 = new MyImageCallback(mActivity, i2, p2,
						MyImageCallback.THUMBNAIL,
						GlobalUtil.smallPictureSize);
				TextView t2 = (TextView) galleryHolder.image2
						.findViewById(R.id.gameStatus);

				ImageView i3 = (ImageView) galleryHolder.image3
						.findViewById(R.id.UserImage);
				ProgressBar p3 = (ProgressBar) galleryHolder.image3
						.findViewById(R.id.Progress);
				MyImageCallback c3 = new MyImageCallback(mActivity, i3, p3,
						MyImageCallback.THUMBNAIL,
						GlobalUtil.smallPictureSize);
				TextView t3 = (TextView) galleryHolder.image3
						.findViewById(R.id.gameStatus);

				ImageView i4 = (ImageView) galleryHolder.image4
						.findViewById(R.id.UserImage);
				ProgressBar p4 = (ProgressBar) galleryHolder.image4
						.findViewById(R.id.Progress);
				MyImageCallback c4 = new MyImageCallback(mActivity, i4, p4,
						MyImageCallback.THUMBNAIL,
						GlobalUtil.smallPictureSize);
				TextView t4 = (TextView) galleryHolder.image4
						.findViewById(R.id.gameStatus);

				galleryHolder.images = new ArrayList<UserImage>();
				galleryHolder.images.add(new UserImage(i1, p1, c1, t1));
				galleryHolder.images.add(new UserImage(i2, p2, c2, t2));
				galleryHolder.images.add(new UserImage(i3, p3, c3, t3));
				galleryHolder.images.add(new UserImage(i4, p4, c4, t4));
				galleryHolder.setTypeface();
				
				convertView.setTag(galleryHolder);
			} else {
				galleryHolder = (GalleryHolder) convertView.getTag();
			}
			FollowsRow gallery = (FollowsRow) row;
			// At most four follower slots exist, so only the first four items are shown. For
			// example, 7 items become 4.
			int size = gallery.items.size();
			if (size > 4) {
				size = 4;
			}

			// All slots are made visible before the switch hides the unused ones, because a
			// recycled view may still have slots hidden from a shorter list.
			galleryHolder.image1.setVisibility(View.VISIBLE);
			galleryHolder.image2.setVisibility(View.VISIBLE);
			galleryHolder.image3.setVisibility(View.VISIBLE);
			galleryHolder.image4.setVisibility(View.VISIBLE);
			// falls through to hide every slot past the last follower
			switch (size) {
			// With size 2 the switch enters at case 2 and hides slots 3 and 4. With size 4 no case
			// matches and every slot stays visible.
			case 0:
				galleryHolder.image1.setVisibility(View.GONE);
			case 1:
				galleryHolder.image2.setVisibility(View.GONE);
			case 2:
				galleryHolder.image3.setVisibility(View.GONE);
			case 3:
				galleryHolder.image4.setVisibility(View.GONE);
				break;
			}

			// Each visible slot is cleared and its spinner shown before its own stored callback
			// loads the picture. The image load gets the Activity here rather than the application
			// context.
			for (int i = 0; i < size; i++) {
				UserImage u = galleryHolder.images.get(i);
				FollowerItem f = gallery.items.get(i);
				u.userPicture.setImageBitmap(null);
				u.progress.setVisibility(View.VISIBLE);
				ImageUtil.imageCache.loadAsync(f.img, u.callback, mActivity);
				u.text.setText(f.firstName);
			}
			break;
			
		case ACTIVITY_HEADER:
			final ActivityHeaderHolder activityHeaderHolder;
			if (convertView == null) {
				activityHeaderHolder = new ActivityHeaderHolder();
				convertView = inflater.inflate(R.layout.profile_activityheader,
						parent, false);

				activityHeaderHolder.title = (TextView) convertView
						.findViewById(R.id.MajorText);
				activityHeaderHolder.setTypeface();
				convertView.setTag(activityHeaderHolder);
			} else {
				activityHeaderHolder = (ActivityHeaderHolder) convertView
						.getTag();
			}
			ActivityHeader activityHeader = (ActivityHeader) row;
			activityHeaderHolder.setTitle(activityHeader);
			break;
			
		case LEADERBOARD_HEADER:
			final LeaderboardHeaderHolder leaderHeaderHolder;
			if (convertView == null) {
				leaderHeaderHolder = new LeaderboardHeaderHolder();
				convertView = inflater.inflate(
						R.layout.profile_leaderboardheader, parent, false);

				leaderHeaderHolder.majorText = (TextView) convertView
						.findViewById(R.id.MajorText);
				leaderHeaderHolder.points = (TextView) convertView
						.findViewById(R.id.Points);
				leaderHeaderHolder.setTypeface();
				convertView.setTag(leaderHeaderHolder);
			} else {
				leaderHeaderHolder = (LeaderboardHeaderHolder) convertView
						.getTag();
			}
			// The leaderboard header sets only fonts when it is created; no row data is bound on
			// later calls.
			break;
		case LEADERBOARD_ENTRY:
			final LeaderboardEntryHolder leaderEntryHolder;
			if (convertView == null) {
				leaderEntryHolder = new LeaderboardEntryHolder();
				convertView = inflater.inflate(
						R.layout.profile_leaderboardentry, parent, false);

				leaderEntryHolder.ranking = (TextView) convertView
						.findViewById(R.id.Ranking);
				leaderEntryHolder.name = (TextView) convertView
						.findViewById(R.id.UserName);
				leaderEntryHolder.points = (TextView) convertView
						.findViewById(R.id.Points);
				leaderEntryHolder.divider = (ImageView) convertView
						.findViewById(R.id.divider);
				leaderEntryHolder.setTypeface();
				convertView.setTag(leaderEntryHolder);
			} else {
				leaderEntryHolder = (LeaderboardEntryHolder) convertView
						.getTag();
			}
			LeaderboardEntry leaderEntry = (LeaderboardEntry) row;
			leaderEntryHolder.setTitle(leaderEntry);
			break;

			case COVER_ITEM:
				// The cast works for the cover type because CoverItem extends NewsRow and gets its
				// type from the CoverItem constructor.
				CoverItem coverItem = (CoverItem) row;
				final CoverItemHolder coverItemHolder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.cover_item, null);
					coverItemHolder = new CoverItemHolder();
					
					coverItemHolder.newsTitle = (LinearLayout) convertView.findViewById(R.id.NewsTitle);

					coverItemHolder.newsPicture = (ImageView) convertView.findViewById(R.id.NewsPicture);
					coverItemHolder.image = (RelativeLayout) convertView.findViewById(R.id.Image);
					coverItemHolder.userImage = (ImageView) convertView.findViewById(R.id.UserImage);
					coverItemHolder.progress = (ProgressBar) convertView.findViewById(R.id.Progress);

					coverItemHolder.source = (TextView) convertView.findViewById(R.id.sourceName);
					coverItemHolder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
					coverItemHolder.title = (TextView) convertView.findViewById(R.id.title);

					coverItemHolder.gameChatTitle = (LinearLayout) convertView.findViewById(R.id.GameChatTitle);
					coverItemHolder.team1Name = (TextView) convertView.findViewById(R.id.Team1Name);
					coverItemHolder.team2Name = (TextView) convertView.findViewById(R.id.Team2Name);
					coverItemHolder.team1Score = (TextView) convertView.findViewById(R.id.Team1Score);
					coverItemHolder.team2Score = (TextView) convertView.findViewById(R.id.Team2Score);
					coverItemHolder.gameTime = (TextView) convertView.findViewById(R.id.GameTime);

					coverItemHolder.upImage = (ImageView) convertView.findViewById(R.id.upImage);
					coverItemHolder.upCount = (TextView) convertView.findViewById(R.id.upCount);
					coverItemHolder.pollImage = (ImageView) convertView.findViewById(R.id.pollImage);
					coverItemHolder.pollCount = (TextView) convertView.findViewById(R.id.pollCount);
					coverItemHolder.commentCount = (TextView) convertView.findViewById(R.id.commentCount);
					coverItemHolder.commentImage = (ImageView) convertView.findViewById(R.id.commentImage);

					coverItemHolder.flame = (ImageView) convertView.findViewById(R.id.flame);
					coverItemHolder.setTypeface();
					convertView.setTag(coverItemHolder);
				} else {
					coverItemHolder = (CoverItemHolder) convertView.getTag();
				}

				coverItemHolder.newsPicture.setImageBitmap(null);
				// The large image is loaded as a PHOTO at size 800 with no spinner (null progress
				// bar), after the old bitmap is cleared so a recycled view does not show the
				// previous cover.
				ImageUtil.imageCache.loadAsync(coverItem.imgBig,
						new MyImageCallback(mActivity, coverItemHolder.newsPicture, null, MyImageCallback.PHOTO,
								800), mContext);

				coverItemHolder.setTitle(coverItem,mActivity,mContext);
				break;

		case EMPTY:
			final EmptyHolder emptyHolder;
			if (convertView == null) {
				emptyHolder = new EmptyHolder();
				convertView = inflater
						.inflate(R.layout.profile_empty, parent, false);
				emptyHolder.background = (ImageView) convertView
						.findViewById(R.id.background);
				emptyHolder.text = (ImageView) convertView
						.findViewById(R.id.text);
				convertView.setTag(emptyHolder);
			} else {
				emptyHolder = (EmptyHolder) convertView.getTag();
			}
			Empty emptyRow = (Empty) row;
			// The row's value chooses the drawable level for both the background and the text
			// image.
			emptyHolder.setTitle(emptyRow);
			break;
		case BLANK_SPACE:
			// A spacer has no data; its holder is empty and exists only to fill the tag.
			if (convertView == null) {
				BlankHolder blankHolder = new BlankHolder();
				convertView = inflater
						.inflate(R.layout.profile_blank, parent, false);
				convertView.setTag(blankHolder);
			}
			break;
		}

		// A new listener bound to this position is attached on every bind and for every type.
		// Types with no case in onClick simply do nothing when tapped.
		convertView.setOnClickListener(new ClickListener(position));
		return convertView;
	}

	/**
	 * Keeps only a position and looks up the row when the tap happens, so it acts on whatever row
	 * is at that index at that moment.
	 */
	public class ClickListener implements View.OnClickListener {

		private int mPosition;

		public ClickListener(int pos) {
			mPosition = pos;
		}

		@Override
		public void onClick(View view) {

			NewsFeedRow row = getItem(mPosition);
			switch (getItemViewType(mPosition)) {
			// Cover items share this path because CoverItem is a NewsRow. The detail screen gets
			// the row's counts and comment-scroll hints, and the result comes back under
			// mRequestCode so the host can pass the new counts to changeCounts.
			case NEWS_ITEM:
			case COVER_ITEM:
				NewsRow news = (NewsRow) row;
				Intent detailIntent = new Intent(mActivity,
						ItemDetailView.class);
				// A static flag shared with other screens is set before launch, so the detail
				// screen can tell where it was opened from.
				GlobalUtil.detailViewFromSocial = true;
				detailIntent.putExtra("shareableid", news.id);
				detailIntent.putExtra("userHasLiked", news.userHasLiked);
				detailIntent.putExtra("upCount", news.cheerCount);
				detailIntent.putExtra("answerCount", news.answerCount);
				detailIntent.putExtra("commentCount", news.commentCount);
				detailIntent.putExtra("scrollToComment", news.isComment);
				detailIntent.putExtra("scrollToCommentVote", news.isCommentVote);
				detailIntent.putExtra("scrollToCommentVoteId", news.commentId);
				detailIntent.putExtra("position", mPosition);
				detailIntent.putExtra("pagerPosition", mPagerPosition);
				// Only the NewsFeed host records the clicked position; the other constructors
				// leave mNewsFeed null.
				if (mNewsFeed != null) {
					mNewsFeed.position = mPosition;
				}
				mActivity.startActivityForResult(detailIntent, mRequestCode);
				// Passing 0 for both animations makes the detail screen appear without a
				// transition.
				mActivity.overridePendingTransition(0, 0);
				break;
			case GAME_ITEM:
				GameRow game = (GameRow) row;
				Intent gameIntent = new Intent(mActivity, ItemDetailView.class);
				gameIntent.putExtra("gameChat", true);
				gameIntent.putExtra("gameid", game.gameId);
				gameIntent.putExtra("position", mPosition);
				gameIntent.putExtra("pagerPosition", mPagerPosition);
				// Game chats start without a request code, so no result comes back to update this
				// row.
				mActivity.startActivity(gameIntent);
				break;
			// Team header and team rows open team settings only on the user's own profile; on
			// other profiles the tap does nothing.
			case ADD_TEAMS_HEADER:
				if (((AddTeamsHeader) row).me) {
					Intent follows = new Intent(mActivity, HomeSettings.class);
					mActivity.startActivity(follows);
				}
				break;
			case TEAM_ADDED:
				if (((TeamAdded) row).me) {
					Intent follows = new Intent(mActivity, HomeSettings.class);
					mActivity.startActivity(follows);
				}
				break;
			case FOLLOW_HEADER:
				Intent follow = new Intent(mActivity, FanList.class);
				FollowHeader header = (FollowHeader) row;

				// Only subtypes FOLLOWING (0) and FOLLOWERS (1) add type, title and empty-list
				// text; any other subtype sends just the id.
				switch (header.subtype) {
				case FollowHeader.FOLLOWING:
					follow.putExtra("type", "following");
					follow.putExtra("title", mName + " is Following");
					follow.putExtra("blankText", "Not Following Anyone Yet");
					break;
				case FollowHeader.FOLLOWERS:
					follow.putExtra("type", "followers");
					follow.putExtra("title", "Followers of " + mName);
					follow.putExtra("blankText", "No Followers Yet");
					break;
				}
				follow.putExtra("id", mId);
				// An empty header builds the intent but does not start it, which matches the
				// hidden chevron drawn by FollowHeaderHolder.
				if (!header.empty) {
					mActivity.startActivity(follow);
				}

				break;
			// The follower thumbnails row builds the same extras as its header, but it always
			// opens the list, even with no followers.
			case FOLLOWS:
				FollowsRow follows = (FollowsRow) row;
				Intent allfollows = new Intent(mActivity, FanList.class);
				
				switch (follows.subtype) {
				case FollowsRow.FOLLOWING:
					allfollows.putExtra("type", "following");
					allfollows.putExtra("title", mName + " is Following");
					allfollows.putExtra("blankText", "Not Following Anyone Yet");
					break;
				case FollowsRow.FOLLOWERS:
					allfollows.putExtra("type", "followers");
					allfollows.putExtra("title", "Followers of " + mName);
					allfollows.putExtra("blankText", "No Followers Yet");
					break;
				}
				allfollows.putExtra("id", mId);
				mActivity.startActivity(allfollows);
				break;
				
			case LEADERBOARD_HEADER:
			case LEADERBOARD_ENTRY:
				Intent leaders = new Intent(mActivity, FanList.class);
				leaders.putExtra("type", "leaderboard");
				leaders.putExtra("title", "Weekly Leaderboard");
				leaders.putExtra("blankText", "No Users Found");
				// Sends the literal text "id" rather than mId, so the leaderboard list is not tied
				// to this profile.
				leaders.putExtra("id", "id");
				mActivity.startActivity(leaders);
				break;
				
			case EMPTY:
				Empty empty = (Empty) row;
				// ADD_TEAM opens team settings, and the two no-followers values open the share
				// screen. INVITE_FRIENDS and NO_TEAMS_ADDED have no action here.
				switch (empty.value) {
				case Empty.ADD_TEAM:
					Intent teams = new Intent(mActivity, HomeSettings.class);
					mActivity.startActivity(teams);
					break;
				case Empty.NO_FOLLOWERS_YET:
				case Empty.NOT_FOLLOWING_YET:
					Intent app = new Intent(mActivity, ShareApp.class);
					mActivity.startActivity(app);
					break;
				}
				break;
			}
		}
	}

	private static class GameInfoHolder {

		TextView gameScore;
		TextView gameTime;

		public void setTitle(GameRow game) {
			gameScore.setText(game.gameScore);
			gameTime.setText(game.gameTime);
			// Live games show their time in red; all others show it in gray.
			if (game.gameLive) {
				gameTime.setTextColor(Color.RED);
			} else {
				gameTime.setTextColor(grey);
			}
		}

		public void setTypeface() {
			gameScore.setTypeface(FontUtil.RobotoBold);
			gameTime.setTypeface(FontUtil.RobotoBold);
		}

	}

	/**
	 * Binds the profile header: the points total, plus either the complete-profile progress bar or
	 * the points caption, depending on ownership and progress.
	 */
	private static class ProfileNameHolder {

		ImageView userPicture;
		ProgressBar progress;
		ImageView progressChevron;
		LinearLayout completeProfileLayout;
		TextView completeProfileText;
		TextView profileCompletePercentage;
		ProgressBar profileCompleteBar;
		TextView pointsCount;
		TextView pointsText;

		private Activity mActivity;

		public ProfileNameHolder(Activity activity) {
			mActivity = activity;
		}

		public void setTitle(ProfileNameRow profile) {
			// The trailing space is part of the shown text.
			pointsCount.setText(profile.pointCount + " ");
			
			// Counts above 99999 are set to 50sp. For example, 100000 changes the size while 99999
			// keeps the layout's size; no other branch sets the size.
			if(profile.pointCount > 99999) {
				pointsCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
			}
			
			// Own profile at 100% or more: the progress block is hidden and the points are shown
			// in white. Below 100: for example, 40 fills the bar to 40, shows "40%" and draws the
			// points in dark gray.
			if (profile.me) {
				if (profile.completeProfileProgress >= 100) {
					
					completeProfileText.setText(mActivity.getString(R.string.newsProfileCompleted));

					completeProfileLayout.setVisibility(View.GONE);
					pointsText.setVisibility(View.VISIBLE);
					pointsCount.setTextColor(Color.WHITE);
				} else {
					profileCompleteBar.setProgress(profile.completeProfileProgress);
					profileCompletePercentage.setText(profile.completeProfileProgress + "%");
					completeProfileLayout.setVisibility(View.VISIBLE);
					progressChevron.setVisibility(View.VISIBLE);
					pointsText.setVisibility(View.GONE);
					pointsCount.setTextColor(profilegrey);
				}
			} else {
				completeProfileLayout.setVisibility(View.GONE);
				progressChevron.setVisibility(View.INVISIBLE);
				pointsText.setVisibility(View.VISIBLE);
				pointsCount.setTextColor(Color.WHITE);
			}
		}

		public void setTypeface() {
			pointsCount.setTypeface(FontUtil.LimerickExtraBoldItalic);
			pointsText.setTypeface(FontUtil.RobotoItalic);
			completeProfileText.setTypeface(FontUtil.RobotoBold);
			profileCompletePercentage.setTypeface(FontUtil.RobotoBold);
		}

	}

	/**
	 * Groups the picture, spinner, name label and reusable image callback for one follower slot in
	 * the gallery row.
	 */
	public class UserImage {
		public UserImage(ImageView iv, ProgressBar pb, MyImageCallback cb,
				TextView t) {
			userPicture = iv;
			progress = pb;
			callback = cb;
			text = t;
		}

		public ImageView userPicture;
		public ProgressBar progress;
		public MyImageCallback callback;
		public TextView text;
	}

	/**
	 * The title text is read from resources once in the constructor and reused on every bind.
	 */
	private static class TeamHeaderHolder {

		TextView title;
		TextView titleAlternate;
		TextView reports;
		TextView points;
		ImageView chevron;

		private String titleText;

		public void setTitle(AddTeamsHeader row) {
			// Own profile uses the main title with a chevron for the tappable header; otherwise
			// the alternate title view is shown and the chevron is hidden.
			if (row.me) {
				title.setText(titleText);
				title.setVisibility(View.VISIBLE);
				titleAlternate.setVisibility(View.INVISIBLE);
				chevron.setVisibility(View.VISIBLE);
			} else {
				titleAlternate.setText(titleText);
				title.setVisibility(View.INVISIBLE);
				titleAlternate.setVisibility(View.VISIBLE);
				chevron.setVisibility(View.INVISIBLE);
			}
		}

		public void setTypeface() {
			title.setTypeface(FontUtil.RobotoBold);
			titleAlternate.setTypeface(FontUtil.RobotoBold);
			reports.setTypeface(FontUtil.RobotoRegular);
			points.setTypeface(FontUtil.RobotoRegular);
		}

		public TeamHeaderHolder(Activity a) {
			titleText = a.getString(R.string.newsTeamHeaderTitle);
		}
	}

	private static class TeamAddedHolder {

		TextView teamName;
		TextView reports;
		TextView points;
		public ImageView divider;

		public void setTitle(TeamAdded team) {
			teamName.setText(team.displayName);
			reports.setText(team.reports + "");
			points.setText(team.points + "");
			// The divider is hidden under the last team so the list does not end with a separator.
			if (!team.last) {
				divider.setVisibility(View.VISIBLE);
			} else {
				divider.setVisibility(View.GONE);
			}
		}

		public void setTypeface() {
			teamName.setTypeface(FontUtil.RobotoRegular);
			reports.setTypeface(FontUtil.RobotoRegular);
			points.setTypeface(FontUtil.RobotoRegular);
		}

	}

	private static class FollowHeaderHolder {

		TextView title;
		TextView titleAlternate;
		ImageView chevron;
		private Activity mActivity;
		
		public FollowHeaderHolder(Activity activity) {
			mActivity = activity;
		}

		/**
		 * The title is the string for the subtype followed by a space and the count; for example,
		 * count 12 yields the followers text then " 12". Any other subtype leaves the title empty.
		 */
		public void setTitle(FollowHeader row) {
			String titleText = "";

			if (row.subtype == FollowHeader.FOLLOWERS) {
				titleText = mActivity.getString(R.string.newsReaderHeaderTitleMultiple) + " " + row.count;
			} else if (row.subtype == FollowHeader.FOLLOWING) {
				titleText = mActivity.getString(R.string.newsFollowingHeaderTitleMultiple) + " " + row.count;
			}

			title.setText(titleText);
			title.setVisibility(View.VISIBLE);
			titleAlternate.setVisibility(View.INVISIBLE);
			// The chevron is shown only when the list is not empty, matching the click handler,
			// which opens the list only in that case.
			if (row.empty) {
				chevron.setVisibility(View.INVISIBLE);
			} else {
				chevron.setVisibility(View.VISIBLE);
			}
		}

		public void setTypeface() {
			title.setTypeface(FontUtil.RobotoBold);
			titleAlternate.setTypeface(FontUtil.RobotoBold);
		}

	}

	private static class ActivityHeaderHolder {

		TextView title;

		public void setTitle(ActivityHeader row) {
		}

		public void setTypeface() {
			title.setTypeface(FontUtil.RobotoBold);
		}

	}

	/**
	 * Holds the views of a collapsed news row plus the image callback created once per view and
	 * the URL last requested for it.
	 */
	public static class CollapsedNewsHolder {

		LinearLayout newsModule;

		TextView content;
		TextView source;
		TextView notificationText;
		ImageView newsPicture;
		TextView timestamp;
		RelativeLayout pictureFrame;
		RelativeLayout bottom;

		ImageView flame;

		ImageView upImage;
		TextView upCount;
		ImageView pollImage;
		TextView pollCount;

		TextView commentCount;
		MyImageCallback imageCallback;
		ProgressBar progress;

		String pictureUrl;

		public void setTypeface() {
			source.setTypeface(FontUtil.RobotoRegular);
			content.setTypeface(FontUtil.RobotoBold);

			commentCount.setTypeface(FontUtil.RobotoRegular);
			upCount.setTypeface(FontUtil.RobotoRegular);
			pollCount.setTypeface(FontUtil.RobotoRegular);
			timestamp.setTypeface(FontUtil.RobotoRegular);
			notificationText.setTypeface(FontUtil.RobotoRegular);
		}

		public void setTitle(NewsRow news) {

			// Game-chat rows show the game score in place of the story text.
			if (news.gameChat) {
				content.setText(news.gameScore);
			} else {
				content.setText(news.content);
			}

			source.setText(news.source);
			timestamp.setText(news.timestamp);

			if (news.gameLive) {
				timestamp.setTextColor(Color.RED);
			} else {
				timestamp.setTextColor(grey);
			}

			timestamp.setText(news.timestamp);

			// The source is finally shown as HTML-rendered text, replacing the plain text set
			// above.
			source.setText(Html.fromHtml(news.source));

			// The selector background is set again on every bind so a recycled view always has it.
			newsModule.setBackgroundResource(R.drawable.rowitemselector);

			// The notification line is hidden but keeps its space, while the bottom bar with the
			// counts is always shown.
			notificationText.setVisibility(View.INVISIBLE);
			bottom.setVisibility(View.VISIBLE);
			if(news.onFire) {
				flame.setVisibility(View.VISIBLE);				
			} else {
				flame.setVisibility(View.GONE);				
			}

			// Polls show the answer icon and count instead of the cheer icon and count. All three
			// counts are still written, so the hidden views also hold current values.
			if (news.isPoll) {
				upImage.setVisibility(View.GONE);
				upCount.setVisibility(View.GONE);
				pollImage.setVisibility(View.VISIBLE);
				pollCount.setVisibility(View.VISIBLE);
			} else {
				upImage.setVisibility(View.VISIBLE);
				upCount.setVisibility(View.VISIBLE);
				pollImage.setVisibility(View.GONE);
				pollCount.setVisibility(View.GONE);
			}

			upCount.setText(news.cheerCount + "");
			pollCount.setText(news.answerCount + "");
			commentCount.setText(news.commentCount + "");
		}

	}

	public static class CoverItemHolder {
		public LinearLayout newsTitle;
		public RelativeLayout image;

		public ImageView newsPicture;
		public TextView source;
		public TextView timestamp;
		public TextView title;

		public ImageView userImage;
		public ProgressBar progress;

		public LinearLayout gameChatTitle;
		public TextView team1Score;
		public TextView team1Name;
		public TextView team2Score;
		public TextView team2Name;

		public TextView gameTime;

		public ImageView upImage;
		public TextView upCount;
		public ImageView pollImage;
		public TextView pollCount;
		public ImageView commentImage;
		public TextView commentCount;

		public ImageView flame;

		public void setTypeface() {
			Typeface boldcond = FontUtil.LimerickExtraBoldItalic;
			source.setTypeface(FontUtil.RobotoBold);
			title.setTypeface(boldcond);
			timestamp.setTypeface(FontUtil.RobotoRegular);
			commentCount.setTypeface(FontUtil.RobotoRegular);
			upCount.setTypeface(FontUtil.RobotoRegular);
			pollCount.setTypeface(FontUtil.RobotoRegular);
			team1Name.setTypeface(boldcond);
			team2Name.setTypeface(boldcond);
			team1Score.setTypeface(boldcond);
			team2Score.setTypeface(boldcond);
			gameTime.setTypeface(FontUtil.RobotoRegular);


		}

		/**
		 * Shows either the game-chat score block or the news title block, then sets the flame and
		 * the cheer, poll and comment counts the same way as collapsed news rows.
		 */
		public void setTitle(CoverItem news, Activity activity, Context context) {

			if (news.gameChat) {
				gameChatTitle.setVisibility(View.VISIBLE);
				newsTitle.setVisibility(View.GONE);
				
				// Team names and scores are uppercased, and each score gets a trailing space.
				// These fields default to empty strings in NewsRow.
				team1Name.setText(news.team1Name.toUpperCase());
				team2Name.setText(news.team2Name.toUpperCase());
				team1Score.setText(news.team1Score.toUpperCase() + " ");
				team2Score.setText(news.team2Score.toUpperCase() + " ");

				gameTime.setText(news.gameTime);

				if (news.gameLive) {
					gameTime.setTextColor(Color.RED);
				} else {
					gameTime.setTextColor(lightgrey);
				}
			} else {
				gameChatTitle.setVisibility(View.GONE);
				newsTitle.setVisibility(View.VISIBLE);
				source.setText(news.sourceCover);
				timestamp.setText(news.timestamp);
				title.setText(news.content.toUpperCase() + " ");
				// Titles are limited to three lines.
				title.setMaxLines(3);
				// A friend picture equal to the empty string hides the whole avatar area.
				// Otherwise the avatar is cleared and loaded at half the usual thumbnail size.
				if(news.friendPicture.equals("")) {
					image.setVisibility(View.GONE);
					userImage.setVisibility(View.GONE);
					progress.setVisibility(View.GONE);
				} else {
					image.setVisibility(View.VISIBLE);
					userImage.setVisibility(View.VISIBLE);
					userImage.setImageBitmap(null);
					progress.setVisibility(View.VISIBLE);
					ImageUtil.imageCache.loadAsync(news.friendPicture,
							new MyImageCallback(activity, userImage, progress,
									MyImageCallback.THUMBNAIL, GlobalUtil.smallPictureSize/2), context);
				}
			}


			if(news.onFire) {
				flame.setVisibility(View.VISIBLE);				
			} else {
				flame.setVisibility(View.GONE);				
			}

			if (news.isPoll) {
				upImage.setVisibility(View.GONE);
				upCount.setVisibility(View.GONE);
				pollImage.setVisibility(View.VISIBLE);
				pollCount.setVisibility(View.VISIBLE);
			} else {
				upImage.setVisibility(View.VISIBLE);
				upCount.setVisibility(View.VISIBLE);
				pollImage.setVisibility(View.GONE);
				pollCount.setVisibility(View.GONE);
			}

			upCount.setText(news.cheerCount + "");
			pollCount.setText(news.answerCount + "");
			commentCount.setText(news.commentCount + "");
		}

	}


	private static class LeaderboardHeaderHolder {

		TextView majorText;
		TextView points;

		public void setTypeface() {
			majorText.setTypeface(FontUtil.RobotoBold);
			points.setTypeface(FontUtil.RobotoRegular);
		}

	}

	private static class LeaderboardEntryHolder {

		public TextView ranking;
		public TextView name;
		public TextView points;
		public ImageView divider;

		public void setTitle(LeaderboardEntry leaderEntry) {
			// Rankings above 9999 are shortened. For example, 10000 shows "10K+" while 9999 shows
			// "9999".
			if(leaderEntry.ranking > 9999) {
				ranking.setText("10K+");
			} else {
				ranking.setText(leaderEntry.ranking + "");
			}
			name.setText(leaderEntry.name);
			points.setText(leaderEntry.points + "");
			// The last entry has no divider under it.
			if (leaderEntry.last) {
				divider.setVisibility(View.GONE);
			} else {
				divider.setVisibility(View.VISIBLE);
			}
		}

		public void setTypeface() {
			ranking.setTypeface(FontUtil.RobotoRegular);
			name.setTypeface(FontUtil.RobotoRegular);
			points.setTypeface(FontUtil.RobotoRegular);
		}

	}

	private static class EmptyHolder {

		ImageView background;
		ImageView text;

		public void setTitle(Empty empty) {
			// The row's value (0 to 4) is used as the drawable level, so each empty-state kind
			// selects its own image in both views.
			background.setImageLevel(empty.value);
			text.setImageLevel(empty.value);
		}

	}

	private static class BlankHolder {
	}

	/**
	 * Base for every row; type must be one of the adapter's view type constants and is set by each
	 * subclass constructor.
	 */
	public static abstract class NewsFeedRow {
		public int type;
	}

	public static class NewsRow extends NewsFeedRow {
		public String id;
		public String content;
		public String img;
		public String score;
		/**
		 * Defaults to the empty string, the value CoverItemHolder checks to hide the friend
		 * avatar.
		 */
		public String friendPicture = "";
		public String time;
		public String source;
		public boolean noGame = false;
		public String gameScore;
		public boolean gameLive = false;
		public String timestamp;
		public boolean userHasLiked = false;
		public int cheerCount = 0;
		public int commentCount = 0;
		public boolean useTimestamp = false;
		public boolean highlighted = false;
		public boolean isComment = false;
		public boolean isCommentVote = false;
		public String notificationText;
		public String notificationUserId = "";
		public String friendUserId;
		public String commentId = "";
		public boolean isPoll = false;
		public String imgBig;
		public String sourceCover;
		public String photoId;
		public String photoType;
		public int answerCount = 0;
		public boolean gameChat = false;
		public String gameTime = "";
		public String team1Name = "";
		public String team2Name = "";
		public String team1Score = "";
		public String team2Score = "";
		public String lastAction = "";
		public boolean onFire;

		public NewsRow() {
			type = NEWS_ITEM;
		}

		public static final int LIKE = 0;
		public static final int COMMENT = 1;
		public static final int CALL_OUT = 2;

		public int subtype;

		/**
		 * Compares only content, score, time, id, source, live state, the three counts, highlight,
		 * notification text, poll flag and fire flag. Changes to fields such as gameScore,
		 * timestamp, userHasLiked or lastAction alone do not count as new data in sameData. The
		 * type is not compared, so a CoverItem can equal a NewsRow.
		 */
		@Override
		public boolean equals(Object item) {
			if (item instanceof NewsRow) {
				NewsRow comp = (NewsRow) item;
				return (
					EqualUtil.areEqual(this.content, comp.content) && 
					EqualUtil.areEqual(this.score, comp.score)
					&&
					EqualUtil.areEqual(this.time, comp.time) && 
					EqualUtil.areEqual(this.id, comp.id)
					&&
					EqualUtil.areEqual(this.source, comp.source) &&
					EqualUtil.areEqual(this.gameLive, comp.gameLive)
					&&
					EqualUtil.areEqual(this.cheerCount,	comp.cheerCount) && 
					EqualUtil.areEqual(this.answerCount,comp.answerCount)
					&&
					EqualUtil.areEqual(this.commentCount, comp.commentCount) &&
					EqualUtil.areEqual(this.highlighted, comp.highlighted)
					&&
					EqualUtil.areEqual(this.notificationText, comp.notificationText) &&
					EqualUtil.areEqual(this.isPoll, comp.isPoll)
					&&
					EqualUtil.areEqual(this.onFire, comp.onFire) 
					);
				}
			return false;
		}

		/**
		 * Sums hashes of fields that equals also compares, so equal rows get equal hashes.
		 * Booleans add 1 or 2, and answerCount is counted twice.
		 */
		@Override
		public int hashCode() {
			int base = content.hashCode() + score.hashCode() + id.hashCode();
			base = base + source.hashCode() + (gameLive ? 1 : 2);
			base = base + cheerCount + (answerCount * 2) + commentCount;
			base = base + (highlighted ? 1 : 2);
			base = base + notificationText.hashCode();
			base = base + (onFire ? 1 : 2);
			return base;
		}

	}

	public static class ProfileNameRow extends NewsFeedRow {

		public String displayName;
		public String img;
		public boolean me = false;
		public boolean following = false;

		public boolean profilePic = false;
		public boolean addTeams = false;
		public boolean twitter = false;
		public boolean facebook = false;
		public boolean addFriends = false;
		public int completeProfileProgress;
		
		public int pointCount;
		public String id;

		public boolean showProgress = false;
		public int completed = 0;
		public int count = 5;

		public ProfileNameRow() {
			type = PROFILE_NAME;
		}

		/**
		 * The id, showProgress and count fields are not compared, so changes to them alone do not
		 * trigger a refresh.
		 */
		@Override
		public boolean equals(Object item) {
			if (item instanceof ProfileNameRow) {
				ProfileNameRow comp = (ProfileNameRow) item;
				return (EqualUtil.areEqual(this.displayName, comp.displayName)
						&& EqualUtil.areEqual(this.completeProfileProgress,
								comp.completeProfileProgress)
						&& EqualUtil.areEqual(this.addFriends, comp.addFriends)
						&& EqualUtil.areEqual(this.addTeams, comp.addTeams)
						&& EqualUtil.areEqual(this.facebook, comp.facebook)
						&& EqualUtil.areEqual(this.twitter, comp.twitter)
						&& EqualUtil.areEqual(this.profilePic, comp.profilePic)
						&& EqualUtil.areEqual(this.completed, comp.completed)
						&& EqualUtil.areEqual(this.following, comp.following)
						&& EqualUtil.areEqual(this.img, comp.img)
						&& EqualUtil.areEqual(this.pointCount, comp.pointCount));
			}
			return false;
		}

		/**
		 * Uses a subset of the fields compared in equals, which keeps equal rows at equal hashes.
		 */
		@Override
		public int hashCode() {
			int base = displayName.hashCode() + completeProfileProgress;
			base = base + img.hashCode();
			base = base + (following ? 1 : 2);
			base = base + pointCount;
			return base;
		}

	}

	public static class AddTeamsHeader extends NewsFeedRow {
		public boolean me = false;
		public int count = 0;
		public AddTeamsHeader() {
			type = ADD_TEAMS_HEADER;
		}

		/**
		 * Two team headers match when both ownership and team count match.
		 */
		@Override
		public boolean equals(Object item) {
			if (item instanceof AddTeamsHeader) {
				AddTeamsHeader comp = (AddTeamsHeader) item;
				return (EqualUtil.areEqual(this.me, comp.me) 
						&& EqualUtil.areEqual(
						this.count, comp.count));
			}
			return false;
		}

		@Override
		public int hashCode() {
			int base = count;
			base = base + (me ? 1 : 2);
			return base;
		}	   
	}

	public static class ActivityHeader extends NewsFeedRow {
		public ActivityHeader() {
			type = ACTIVITY_HEADER;
		}
		
		/**
		 * Every activity header equals every other one, so replacing it never counts as new data;
		 * the hash is constant for the same reason.
		 */
		@Override
		public boolean equals(Object item) {
			if (item instanceof ActivityHeader) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return 8;
		}

	}
	
	public static class LeaderboardHeader extends NewsFeedRow {
		public LeaderboardHeader() {
			type = LEADERBOARD_HEADER;
		}
		
		/**
		 * Every leaderboard header equals every other one, which keeps the constant hash
		 * consistent.
		 */
		@Override
		public boolean equals(Object item) {
			if (item instanceof LeaderboardHeader) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return 1;
		}

	}
	
	public static class LeaderboardEntry extends NewsFeedRow {
		public String name;
		public int ranking;
		public int points;

		public boolean last = false;
		public LeaderboardEntry() {
			type = LEADERBOARD_ENTRY;
		}
		
		/**
		 * The last flag is not compared, so moving the divider alone does not trigger a refresh.
		 */
		@Override
		public boolean equals(Object item) {
			if (item instanceof LeaderboardEntry) {
				LeaderboardEntry comp = (LeaderboardEntry) item;
				return (EqualUtil.areEqual(this.points, comp.points) 
						&& EqualUtil.areEqual(this.ranking, comp.ranking)
						&& EqualUtil.areEqual(this.name, comp.name));
			}
			return false;
		}

		@Override
		public int hashCode() {
			return name.hashCode() + points + ranking;
		}

	}

	public static class FollowsRow extends NewsFeedRow {
		public List<FollowerItem> items;
		public int subtype;

		public static final int FOLLOWING = 0;
		public static final int FOLLOWERS = 1;

		public FollowsRow() {
			type = FOLLOWS;
		}
		/**
		 * Equal when both hold the same number of followers and each pair at the same index is
		 * equal. The subtype is not compared.
		 */
		@Override
		public boolean equals(Object row) {
			if (row instanceof FollowsRow) {
				FollowsRow comp = (FollowsRow) row;
				if(items.size() == comp.items.size()) {
					int size = items.size();
					for(int i = 0; i < size; i++) {
						FollowerItem f1 = items.get(i);
						FollowerItem f2 = comp.items.get(i);
						if(!f1.equals(f2)) {
							return false;
						}
					}
					return true;
				}
			} 
			return false;
		}

		/**
		 * The sum of the items' hashes matches equals, which compares the same items in order.
		 */
		@Override
		public int hashCode() {
			int base = 0;
			int size = items.size();
			for(int i = 0; i < size; i++) {
				base = base + items.get(i).hashCode();
			}
			return base;
		}	   

	}

	public static class Empty extends NewsFeedRow {

		public Empty() {
			type = EMPTY;
		}
		
		/**
		 * Chooses the empty-state image level and the tap action; values 0 and 1 are also the only
		 * ones isEnabled treats as enabled.
		 */
		public int value = 0;
		public static final int ADD_TEAM = 0;
		public static final int INVITE_FRIENDS = 1;
		public static final int NO_TEAMS_ADDED = 2;
		public static final int NO_FOLLOWERS_YET = 3;
		public static final int NOT_FOLLOWING_YET = 4;
		
		@Override
		public boolean equals(Object item) {
			if (item instanceof Empty) {
				return ((Empty) item).value == value;
			}
			return false;
		}

		/**
		 * A constant hash stays consistent with equals, which compares only value.
		 */
		@Override
		public int hashCode() {
			return 7;
		}

	}

	public static class GameRow extends NewsFeedRow {
		public GameRow() {
			type = GAME_ITEM;
		}
		public String gameScore;
		public String gameTime;
		public String gameId;
		public boolean gameLive = false;
		
		/**
		 * All four fields are compared, so any change in score, time, id or live state counts as
		 * new data.
		 */
		@Override
		public boolean equals(Object item) {
			if (item instanceof GameRow) {
				GameRow comp = (GameRow) item;
				return (EqualUtil.areEqual(this.gameScore, comp.gameScore) 
						&& EqualUtil.areEqual(this.gameTime, comp.gameTime)
						&& EqualUtil.areEqual(this.gameId, comp.gameId)
						&& EqualUtil.areEqual(this.gameLive, comp.gameLive));
			}
			return false;
		}

		@Override
		public int hashCode() {
			int base = gameScore.hashCode() + gameTime.hashCode();
			base = base + gameId.hashCode();
			return base + (gameLive ? 1 : 2); 
		}

	}

	/**
	 * Has no equals override, so a new BlankSpace never equals an earlier instance, and sameData
	 * treats a list containing one as changed.
	 */
	public static class BlankSpace extends NewsFeedRow {
		public BlankSpace() {
			type = BLANK_SPACE;
		}
	}
	
	/**
	 * Reuses every NewsRow field, equals and hashCode; only the type differs, which routes it to
	 * the cover layout.
	 */
	public static class CoverItem extends NewsRow {
		public CoverItem() {
			type = COVER_ITEM;
		}
	}

	public static class TeamAdded extends NewsFeedRow {
		public String displayName;
		public int reports;
		public int points;

		public boolean last = false;
		public boolean me = false;

		public TeamAdded() {
			type = TEAM_ADDED;
		}
		
		/**
		 * The last and me flags are not compared, so a change in either alone does not refresh the
		 * list.
		 */
		@Override
		public boolean equals(Object item) {
			if (item instanceof TeamAdded) {
				TeamAdded comp = (TeamAdded) item;
				return (EqualUtil.areEqual(this.points, comp.points) 
						&& EqualUtil.areEqual(this.reports, comp.reports)
						&& EqualUtil.areEqual(this.displayName, comp.displayName));
			}
			return false;
		}

		@Override
		public int hashCode() {
			return displayName.hashCode() + points + reports;
		}

	}

	public static class FollowHeader extends NewsFeedRow {
		public FollowHeader() {
			type = FOLLOW_HEADER;
		}

		public int count = 0;
		public boolean me = false;
		public static final int FOLLOWING = 0;
		public static final int FOLLOWERS = 1;

		public int subtype;
		public boolean empty = false;
		/**
		 * Only ownership and count are compared; subtype and empty are not, so changing just those
		 * does not refresh the list.
		 */
		@Override
		public boolean equals(Object item) {
			if (item instanceof FollowHeader) {
				FollowHeader comp = (FollowHeader) item;
				return (EqualUtil.areEqual(this.me, comp.me) && EqualUtil.areEqual(this.count, comp.count));
			}
			return false;
		}

		@Override
		public int hashCode() {
			return count + (me ? 1 : 2);
		}
	}

	/**
	 * Keeps the four slot containers for showing and hiding, and their UserImage parts in the same
	 * order so index i matches follower i.
	 */
	private class GalleryHolder {

		public RelativeLayout image1;
		public RelativeLayout image2;
		public RelativeLayout image3;
		public RelativeLayout image4;
		public ArrayList<UserImage> images;

		public void setTypeface() {
			for (UserImage u : images) {
				u.text.setTypeface(FontUtil.RobotoRegular);
			}
		}
	}

	public static class FollowerItem {
		public String img;
		public String firstName;
		public String displayName;
		public String id;
		public boolean following = false;

		/**
		 * Returns 1 for a follower being followed and 0 otherwise.
		 */
		public int getButtonState() {
			return following ? 1 : 0;
		}

		/**
		 * The firstName shown in the gallery is not compared, so a change to it alone does not
		 * trigger a refresh.
		 */
		@Override
		public boolean equals(Object item) {
			if (item instanceof FollowerItem) {
				FollowerItem comp = (FollowerItem) item;
				return (EqualUtil.areEqual(this.displayName, comp.displayName)
						&& EqualUtil.areEqual(this.img, comp.img)
						&& EqualUtil.areEqual(this.id, comp.id) && EqualUtil
							.areEqual(this.following, comp.following));
			}
			return false;
		}

		/**
		 * Uses exactly the fields compared in equals, so equal items hash the same.
		 */
		@Override
		public int hashCode() {
			int base = displayName.hashCode() + img.hashCode();
			base = base + id.hashCode();
			base = base + (following ? 1 : 2);
			return base;
		}

	}

}
