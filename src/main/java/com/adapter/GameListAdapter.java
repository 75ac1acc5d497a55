/*
 * Supplies the rows of a games list made of section headers and game rows, using one of two
 * layouts chosen by each row's type field. newData swaps in a new list only when sameData finds a
 * difference row by row. changeCounts patches one game's counts, scores, time and status in place
 * and then asks for a redraw. Game rows load their picture asynchronously through a callback kept
 * in the row's holder, and are greyed out while the game's discussion has not opened.
 * ClickListener opens the detail screen for an open game, or shows a toast with the time left.
 */
package com.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evverel.ItemDetailView;
import com.evverel.R;
import com.util.DateUtil;
import com.util.EqualUtil;
import com.util.GlobalUtil;
import com.util.ImageUtil;
import com.util.JSONUtil;
import com.util.MyImageCallback;

import java.util.List;

/**
 * Adapter for the list of games, grouped under section headers
 * 
 */
public class GameListAdapter extends BaseAdapter {

	/**
	 * Row types double as view types, so they must stay 0 and 1 to fit getViewTypeCount of 2.
	 */
	public static final int	SECTION	= 0;
	public static final int	GAME	= 1;

	// Default grey color
	private static int		grey;

	// List holding the section headers and games
	private List<GameListRow> mGameList = null;

	// inflater
	private LayoutInflater	inflater	= null;

	// Context
	private Context			mContext	= null;

	// Activity
	private Activity		mActivity	= null;

	/**
	 * Not used for display; passed through to the detail screen as an extra.
	 */
	private int				mPagerPosition;

	public GameListAdapter(List<GameListRow> array, Activity activity, int pagerPosition) {
		mGameList = array;
		mPagerPosition = pagerPosition;
		mActivity = activity;
		mContext = activity.getApplicationContext();
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Opaque medium grey. The field is static, so every adapter instance and every static
		// ScoreViewHolder shares it; each constructor sets it again.
		grey = Color.argb(255, 153, 153, 153);
	}

	/* 
	 * Update list with new Data if data has changed
	 */
	public void newData(List<GameListRow> array) {
		// An unchanged list causes no redraw, which avoids rebinding rows and reloading images.
		if (!sameData(array, mGameList)) {
			mGameList = array;
			notifyDataSetChanged();
		}
		
	}

	public void changeCounts(int position, GlobalUtil.NewDataObject counts) {
		// Any exception, such as an index out of range or a null field in counts, is caught and
		// ignored; fields already assigned keep their new values.
		try {
			GameListRow item = getItem(position);			
			if (item.type == GAME) {
				JSONUtil.Game row = (JSONUtil.Game) item;
				row.answerCount = counts.answerCount;
				row.commentCount = counts.commentCount;
				// An empty time or status means no new value, so the old one stays; counts and
				// scores are always overwritten.
				if (!counts.gameTime.equals(""))
					row.gameTime = counts.gameTime;
				if (!counts.gameStatus.equals(""))
					row.gameStatus = counts.gameStatus;
				row.team1Score = counts.team1Score ;
				row.team2Score = counts.team2Score;
				notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}

	public boolean sameData(List<GameListRow> newList, List<GameListRow> oldList) {
		// Lists of different sizes are unequal at once. Otherwise rows are compared in order with
		// their own equals, so a SectionRow matches only another SectionRow with the same header.
		// Both lists must be non-null.
		if (newList.size() == oldList.size()) {
			int length = newList.size();
			for (int i = 0; i < length; i++) {
				GameListRow newRow = newList.get(i);
				GameListRow oldRow = oldList.get(i);
				if (!newRow.equals(oldRow)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}

	}

	/*
	 * Remove all the data when the activity is exiting
	 */
	public void clearOnExit() {
		// The list is held by reference, so this also empties the caller's list; afterwards
		// getCount returns 0.
		mGameList.clear();
		mGameList = null;
		System.gc();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mGameList == null ? 0 : mGameList.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public GameListRow getItem(int position) {
		return mGameList.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int item) {
		return 0;
	}

	/*
	 * Only game rows can be clicked
	 */
	@Override
	public boolean isEnabled(int position) {
		// Only game rows accept clicks; section headers are disabled.
		int type = getItemViewType(position);
		if (type == GAME) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		return getItem(position).type;
	}

	/**
	 * Method called each time an item is displayed, sets the section header or the game views.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GameListRow row = getItem(position);
		switch (getItemViewType(position)) {
			case SECTION:
				// Views are inflated and their widgets looked up only when no recycled view is
				// given; a recycled view comes from the same type, so its tag holds the matching
				// holder.
				if (convertView == null) {
					SectionHolder holder = new SectionHolder();
					convertView = inflater.inflate(R.layout.sectionheader, parent, false);
					holder.sectionHeader = (TextView) convertView.findViewById(R.id.MajorText);
					holder.sectionHeader.setTypeface(com.util.FontUtil.RobotoBold);
					convertView.setTag(holder);
				}
				SectionHolder sectionHolder = (SectionHolder) convertView.getTag();
				SectionRow sectionRow = (SectionRow) row;
				sectionHolder.sectionHeader.setText(sectionRow.sectionHeader);
				break;
			case GAME:
				if (convertView == null) {
					// Inflated with no parent, so the row layout's own root layout parameters are
					// not applied from the list.
					convertView = inflater.inflate(R.layout.league_game_row, null);
					ScoreViewHolder holder = new ScoreViewHolder();
					holder.row = (LinearLayout) convertView.findViewById(R.id.ListItem);
					holder.score1 = (TextView) holder.row.findViewById(R.id.Team1Score);
					holder.score2 = (TextView) holder.row.findViewById(R.id.Team2Score);
					holder.team1 = (TextView) holder.row.findViewById(R.id.Team1Name);
					holder.team2 = (TextView) holder.row.findViewById(R.id.Team2Name);
					holder.newsImage = (ImageView) holder.row.findViewById(R.id.NewsImage);
					holder.darkLayer = (ImageView) holder.row.findViewById(R.id.DarkLayer);
					holder.progress = (ProgressBar) holder.row.findViewById(R.id.Progress);
					holder.gameTime = (TextView) holder.row.findViewById(R.id.GameTime);
					holder.answerCount = (TextView) holder.row.findViewById(R.id.pollCount);
					holder.commentCount = (TextView) holder.row.findViewById(R.id.commentCount);
					holder.counts = (LinearLayout) holder.row.findViewById(R.id.Counts);
					holder.imageCallback = new MyImageCallback(mActivity, holder.newsImage, holder.progress, MyImageCallback.THUMBNAIL, GlobalUtil.smallPictureSize);
					holder.setTypeface();
					convertView.setTag(holder);
				}

				ScoreViewHolder scoreHolder = (ScoreViewHolder) convertView.getTag();

				/*
				 * Load the image, then set the game data
				 */
				JSONUtil.Game game = (JSONUtil.Game) row;
				// The old bitmap is cleared and the spinner shown first, so a recycled row does
				// not show the previous game's picture while the new one loads.
				scoreHolder.newsImage.setImageBitmap(null);
				scoreHolder.progress.setVisibility(View.VISIBLE);
				ImageUtil.imageCache.loadAsync(game.img, scoreHolder.imageCallback, mContext);
				
				scoreHolder.setTitle(game);
				break;
		}
		return convertView;
	}

	public class ClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			try {
				// The clicked position is lowered by one before indexing, so list position 1 reads
				// adapter row 0. A section row there fails the cast, and the exception is
				// swallowed, so the click does nothing.
				JSONUtil.Game row = (JSONUtil.Game) getItem(position-1);
				// An empty string means the discussion has started, which is the condition for
				// opening the detail screen.
				String text = DateUtil.returnTimeLeft(row.discussionStart);
				if (text.equals("")) {
					Intent i = new Intent(mActivity, ItemDetailView.class);
					i.putExtra("gameChat", true);
					i.putExtra("gameid", row.id);
					i.putExtra("position", position-1);
					i.putExtra("pagerPosition", mPagerPosition);
					// Request code 4, with the row and pager positions as extras, lets the result
					// that comes back identify which row to update.
					mActivity.startActivityForResult(i, 4);
					mActivity.overridePendingTransition(0, 0);
				} else {
					Toast toast = Toast.makeText(mContext, mContext.getString(R.string.toastGameDiscussionNotOpen) + "\n\n" + text, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} catch (Exception e) {
			}
		}
	}

	// Define section row
	public static class SectionRow extends GameListRow {
		public String	sectionHeader;

		public SectionRow() {
			super();
			this.type = SECTION;

		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof SectionRow))
				return false;
			SectionRow that = (SectionRow) obj;
			// Equality depends only on the header text, and hashCode uses the same field to stay
			// consistent.
			return EqualUtil.areEqual(sectionHeader, that.sectionHeader);
		}

		@Override
		public int hashCode() {
			return sectionHeader.hashCode();
		}
	}

	public static abstract class GameListRow {
		/**
		 * Holds SECTION or GAME and drives both getItemViewType and the cast in getView.
		 */
		public int type;
	}

	// View holder for team section header
	public static class SectionHolder {
		public TextView	sectionHeader;
	}

	private static class ScoreViewHolder {
		public LinearLayout			row;
		public TextView				team1;
		public TextView				score1;
		public TextView				team2;
		public TextView				score2;
		public TextView				answerCount;
		public TextView				commentCount;
		public ImageView			newsImage;
		public ImageView			darkLayer;
		public ProgressBar			progress;
		public TextView				gameTime;
		public LinearLayout			counts;
		/**
		 * Created once per holder with that holder's image view and spinner, and reused for each
		 * game the recycled row shows.
		 */
		private MyImageCallback		imageCallback;

		// Method to set all the font types
		public void setTypeface() {
			Typeface roboto = com.util.FontUtil.RobotoBold;
			team1.setTypeface(roboto);
			team2.setTypeface(roboto);
			score1.setTypeface(roboto);
			score2.setTypeface(roboto);
			gameTime.setTypeface(com.util.FontUtil.RobotoRegular);
			commentCount.setTypeface(com.util.FontUtil.RobotoRegular);
			answerCount.setTypeface(com.util.FontUtil.RobotoRegular);
		}

		// Set the text for the different items
		public void setTitle(JSONUtil.Game game) {
			try {
				team1.setText(game.team1Name);
				score1.setText(game.team1Score);
				team2.setText(game.team2Name);
				score2.setText(game.team2Score);
				gameTime.setText(game.gameTime);
				answerCount.setText("" + game.answerCount);
				commentCount.setText("" + game.commentCount);

				// Sets only the score and time colours, and only for these three status strings.
				if (game.gameStatus.equals("Final")) {
					gameFinal();
				} else if (game.gameStatus.equals("In-Progress")) {
					gameInProgress();

				} else if (game.gameStatus.equals("Pre-Game")) {
					preGame();
				}
				
				// Runs after the status colours, so for a game whose discussion has not opened,
				// the grey team and score text overrides the white scores set above; the game time
				// keeps its status colour.
				String text = DateUtil.returnTimeLeft(game.discussionStart);
				if (text.equals("")) {
					darkLayer.setVisibility(View.INVISIBLE);
					team1.setTextColor(Color.WHITE);
					team2.setTextColor(Color.WHITE);
					score1.setTextColor(Color.WHITE);
					score2.setTextColor(Color.WHITE);
					counts.setVisibility(View.VISIBLE);
				} else {
					darkLayer.setVisibility(View.VISIBLE);
					team1.setTextColor(grey);
					team2.setTextColor(grey);
					score1.setTextColor(grey);
					score2.setTextColor(grey);
					counts.setVisibility(View.INVISIBLE);
				}
				
			} catch (Exception e) {

			}

		}

		public void gameFinal() {
			score1.setTextColor(Color.WHITE);
			score2.setTextColor(Color.WHITE);
			gameTime.setTextColor(grey);
		}

		public void preGame() {
			score1.setTextColor(Color.WHITE);
			score2.setTextColor(Color.WHITE);
			gameTime.setTextColor(grey);
		}

		public void gameInProgress() {
			score1.setTextColor(Color.WHITE);
			score2.setTextColor(Color.WHITE);
			gameTime.setTextColor(Color.RED);
		}

	}

}
