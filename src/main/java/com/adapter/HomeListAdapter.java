/*
 * Adapts a list of home-screen rows to an Android list widget, rendering each row as a league
 * header, a team line or an add-team prompt according to the row's type field. The row classes
 * define value equality so that newData can compare a fresh list with the current one item by item
 * and only call notifyDataSetChanged when something differs. getView inflates a layout the first
 * time a kind of row is shown and keeps its child views in a holder stored as the view's tag, so
 * recycled views are rebound without lookups. Team rows also start an asynchronous image load into
 * their thumbnail.
 */
package com.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evverel.R;
import com.util.EqualUtil;
import com.util.FontUtil;
import com.util.ImageUtil;
import com.util.MyImageCallback;

import java.util.List;

public class HomeListAdapter extends BaseAdapter {

    /**
     * Row type codes are read back by getItemViewType; the three row classes below use the values
     * 0, 1 and 2.
     */
    public static final int HOME_ITEM_LEAGUE = 0;
    public static final int HOME_ITEM_TEAM = 1;
    public static final int ADD_TEAM = 2;
    public static final int FANTASY_NAG = 4;
    public static final int HOME_ITEM_GALLERY = 3;
    /**
     * Medium grey (153, 153, 153) used for the score and time of games that are not live.
     */
    static final int modal_grey = Color.rgb(153, 153, 153);

    /**
     * Base row; type selects the layout in getView and must be set by each subclass constructor.
     */
    public static abstract class HomeListRow {
        public int type;
        public boolean scores = false;
    }

    /**
     * Equality covers displayText, id and scores, and subtype is ignored.
     */
    public static class LeagueOldRow extends HomeListRow {
        public String displayText;
        public String id;
        public final int subtype = 1;

        public LeagueOldRow() {
            type = HOME_ITEM_LEAGUE;
            scores = false;
        }

        @Override
        public boolean equals(Object row) {
            if (row instanceof LeagueOldRow) {
                LeagueOldRow that = (LeagueOldRow) row;
                if (EqualUtil.areEqual(displayText, that.displayText) && EqualUtil.areEqual(id, that.id)
                        && EqualUtil.areEqual(scores, that.scores)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Requires displayText and id to be non-null; adds 1 when scores is true and 2 otherwise.
         */
        @Override
        public int hashCode() {
            int ret = displayText.hashCode();
            ret += id.hashCode();
            ret += (scores) ? 1 : 2;
            return ret;
        }
    }

    /**
     * Equality compares all eight display fields, so any change in score, time, live state, news
     * text or image counts as new data.
     */
    public static class TeamOldRow extends HomeListRow {
        public String displayText;
        public String img;
        public String id;
        public int subtype = 2;
        public String time;
        public String score;
        public String newsText;
        public boolean gameLive;
        public boolean noGame = false;

        public TeamOldRow() {
            type = HOME_ITEM_TEAM;
        }

        @Override
        public boolean equals(Object row) {
            if (row instanceof TeamOldRow) {
                TeamOldRow that = (TeamOldRow) row;
                if (EqualUtil.areEqual(displayText, that.displayText) && EqualUtil.areEqual(id, that.id)
                        && EqualUtil.areEqual(score, that.score) && EqualUtil.areEqual(time, that.time)
                        && EqualUtil.areEqual(gameLive, that.gameLive) && EqualUtil.areEqual(newsText, that.newsText)
                        && EqualUtil.areEqual(img, that.img) && EqualUtil.areEqual(noGame, that.noGame)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * When noGame is set only displayText and id are hashed, so score and time may be null;
         * otherwise all four strings must be non-null. Equal rows share every field, so this stays
         * consistent with equals.
         */
        @Override
        public int hashCode() {
            int ret;
            if (noGame) {
                ret = displayText.hashCode();
                ret += id.hashCode();
            } else {
                ret = displayText.hashCode();
                ret += id.hashCode();
                ret += score.hashCode();
                ret += time.hashCode();
                ret += (gameLive) ? 1 : 2;
            }
            return ret;
        }

    }

    /**
     * Carries no data: every instance equals every other and all share the constant hash 10.
     */
    public static class AddTeamOldRow extends HomeListRow {
        public AddTeamOldRow() {
            type = ADD_TEAM;
        }

        @Override
        public boolean equals(Object item) {
            return item instanceof AddTeamOldRow;
        }

        @Override
        public int hashCode() {
            return 10;
        }

    }

    /**
     * Current rows; replaced as a whole by newData, never modified here.
     */
    private List<HomeListRow> mList;
    private Activity mHomeList;
    private LayoutInflater inflater;

    public HomeListAdapter(List<HomeListRow> list, Activity homeList) {
        mList = list;
        mHomeList = homeList;
        inflater = (LayoutInflater) mHomeList.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Skipping the notify when the lists match avoids redrawing the list for identical data.
     */
    public void newData(List<HomeListRow> newList) {
        if (!sameData(newList, mList)) {
            mList = newList;
            notifyDataSetChanged();
        }
    }

    /**
     * Order-sensitive element-wise comparison using the new item's equals; lists of different
     * length differ at once, and two empty lists count as the same.
     */
    public boolean sameData(List<HomeListRow> newList, List<HomeListRow> oldList) {
        if (newList.size() == oldList.size()) {
            int count = newList.size();
            for (int i = 0; i < count; i++) {
                HomeListRow newItem = newList.get(i);
                HomeListRow oldItem = oldList.get(i);
                if (!newItem.equals(oldItem)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public HomeListRow getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across data changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Covers the three type codes used by the row classes, letting the widget keep separate
        // recycling pools per layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Because the pools are split by this value, a recycled v passed to getView always came
        // from the same case, so the tag casts below hold.
        return getItem(position).type;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        final HomeListRow data = getItem(position);
        final int type = getItemViewType(position);
        switch (type) {
            /** League header row showing the league title. **/
            case HOME_ITEM_LEAGUE:
                TitleViewHolder titleHolder;
                final LeagueOldRow leagueRow = (LeagueOldRow) data;
                if (v == null) {
                    titleHolder = new TitleViewHolder();
                    v = inflater.inflate(R.layout.leagueheader, parent, false);
                    titleHolder.leagueLabel = (TextView) v.findViewById(R.id.MajorText);
                    titleHolder.scores = (TextView) v.findViewById(R.id.MinorText);
                    titleHolder.rightChevron = (ImageView) v.findViewById(R.id.RightChevron);
                    titleHolder.rightChevron.setVisibility(View.VISIBLE);
                    titleHolder.leagueLabel.setTypeface(FontUtil.RobotoBold);
                    titleHolder.scores.setTypeface(FontUtil.RobotoBold);
                    v.setTag(titleHolder);
                } else {
                    titleHolder = (TitleViewHolder) v.getTag();
                }
                // Reset on every bind, including the chevron made visible at creation, so header
                // rows never show the minor text or chevron.
                titleHolder.scores.setVisibility(View.INVISIBLE);
                titleHolder.rightChevron.setVisibility(View.INVISIBLE);
                titleHolder.leagueLabel.setText(leagueRow.displayText);
                break;

            /** Team row with score, game time, news line and image. **/
            case HOME_ITEM_TEAM:
                final TeamOldRow teamRow = (TeamOldRow) data;
                TeamViewHolder teamHolder;
                if (v == null) {
                    teamHolder = new TeamViewHolder();
                    v = inflater.inflate(R.layout.league_item_row, parent, false);
                    teamHolder.newsImage = (ImageView) v.findViewById(R.id.NewsImage);
                    teamHolder.teamName = (TextView) v.findViewById(R.id.TeamName);
                    teamHolder.score = (TextView) v.findViewById(R.id.score);
                    teamHolder.time = (TextView) v.findViewById(R.id.time);
                    teamHolder.newsLine = (TextView) v.findViewById(R.id.TeamNews);
                    teamHolder.progress = (ProgressBar) v.findViewById(R.id.Progress);
                    teamHolder.imageCallback = new MyImageCallback(mHomeList, teamHolder.newsImage, teamHolder.progress, MyImageCallback.THUMBNAIL, 200);
                    teamHolder.setTypeface();
                    v.setTag(teamHolder);

                } else {
                    teamHolder = (TeamViewHolder) v.getTag();
                }
                teamHolder.teamName.setText(teamRow.displayText);
                teamHolder.newsLine.setText(teamRow.newsText);
                // Rows without a game blank the score and time; their text colour is left as it
                // was since nothing is drawn.
                if (!teamRow.noGame) {
                    teamHolder.score.setText(teamRow.score);
                    teamHolder.time.setText(teamRow.time);
                    // Example: a live game shows a white score and a red time, while a finished or
                    // upcoming one shows both in grey.
                    if (teamRow.gameLive) {
                        teamHolder.score.setTextColor(Color.WHITE);
                        teamHolder.time.setTextColor(Color.RED);
                    } else {
                        teamHolder.score.setTextColor(modal_grey);
                        teamHolder.time.setTextColor(modal_grey);
                    }
                } else {
                    teamHolder.score.setText("");
                    teamHolder.time.setText("");
                }
                // A recycled view still holds the previous team's image, so it is cleared and the
                // spinner shown before the load starts, then the callback made once per holder
                // receives the result for this row's img.
                teamHolder.newsImage.setImageBitmap(null);
                teamHolder.progress.setVisibility(View.VISIBLE);
                ImageUtil.imageCache.loadAsync(teamRow.img, teamHolder.imageCallback, mHomeList);
                break;

            case ADD_TEAM:
				// Inflated fresh on every call and any recycled v is discarded, since this row
				// holds no data to rebind.
				v = inflater.inflate(R.layout.add_team_nag, parent, false);
				v.setEnabled(true);
                break;
        }
        return v;
    }

    /**
     * Cached child views of a league header row.
     */
    private class TitleViewHolder {
        TextView leagueLabel;
        TextView scores;
        ImageView rightChevron;
    }

    /**
     * Cached child views of a team row, plus the image callback bound to its image view and
     * progress bar.
     */
    private class TeamViewHolder {
        ImageView newsImage;
        TextView teamName;
        TextView score;
        TextView time;
        TextView newsLine;
        ProgressBar progress;
        MyImageCallback imageCallback;

        public void setTypeface() {
            teamName.setTypeface(FontUtil.RobotoBold);
            score.setTypeface(FontUtil.RobotoRegular);
            time.setTypeface(FontUtil.RobotoRegular);
            newsLine.setTypeface(FontUtil.RobotoRegular);
        }

    }

}
