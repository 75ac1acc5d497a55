/*
 * An activity that lists the user's leagues as groups in a drag-reorderable expandable list, loads
 * each league's teams when its group is first opened, and lets the user follow or unfollow a team
 * by tapping it. Each resume fetches the group rows and builds a new adapter. Expanding a group
 * starts requestLeagueList, whose result newChildData stores at that group's index. Dragging
 * collapses the groups, and dropping reorders the adapter's parallel per-group lists and posts the
 * new league order. Follow taps update the row at once; FollowHandler flips the change back when
 * it gets a message with what equal to 0.
 */
package com.evverel;

import static com.util.GlobalUtil.addSearchAction;
import static com.util.GlobalUtil.logHeap;
import static com.util.NetworkUtil.executeHTTPGet_homeDataOld;
import static com.util.NetworkUtil.executeHTTPGet_leagueListData;
import static com.util.NetworkUtil.executeHTTPPost_newOrder;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.commonsware.cwac.tlv.TouchListView.DropListener;
import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.ActionBar;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.JSONUtil;
import com.util.JSONUtil.LeagueData;
import com.util.JSONUtil.TeamInLeagueList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeSettings extends ExpandableListActivity {

    static final String LOG_TAG = "HomeSettings Activity";

	private LayoutInflater inflater;

	/**
	 * Replaced by a new adapter each time requestHomeSettings succeeds, so expanded groups and
	 * loaded teams do not survive a resume.
	 */
	private HomeExpandableAdapter adapter;
	
	/**
	 * The activity itself, kept so the background tasks can pass it as a context to the network
	 * and dialog helpers.
	 */
	private HomeSettings mHomeSettings;
	
	/**
	 * Holds the launching intent until an unauthorized fantasy group is expanded, after which it
	 * holds the auth-page intent; the fromYahooAuth check after each reload reads whichever one is
	 * current.
	 */
	private Intent intent; 

	private TouchListView list;
	
	public static final int LEAGUE_ROW = 0;
	public static final int FANTASY_ROW = 1;
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    // Opens an analytics session for the visible period; onStop closes it with the matching
	    // end call.
	    FlurryAgent.onStartSession(this, GlobalUtil.FLURRY);
	}
	 
	@Override
	public void onStop()
	{
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		logHeap(this.getClass(), "HomeSettings onCreate");
        super.onCreate(savedInstanceState);
		setContentView(R.layout.homesettings);
		
		// Kept for the adapter's getGroupView and getChildView, which inflate rows long after
		// onCreate returns.
		inflater = getLayoutInflater();
		mHomeSettings = this;
		setupViews();
	}

	@SuppressWarnings("deprecation")
	private void setupViews(){
		
		intent = getIntent();
		
		final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(getString(R.string.homeSettingsTitle));
		actionBar.setTitleTypeface(FontUtil.RobotoBold);		
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setOnTitleClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        // Tapping the title simply leaves the screen.
		        finish();
		    }
		});
		
		addSearchAction(actionBar, this);
		
		// The save icon only finishes the activity; reorders and follow toggles are already sent
		// to the server as they happen.
		ActionBar.Action doneAction = actionBar.newAction()
			.setIcon(R.drawable.save)
			.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					finish();
					return true;
				}
			});
		actionBar.addAction(doneAction);
		
		// The layout's expandable list is a TouchListView, so this cast gives access to its drag
		// and drop callbacks.
		list = (TouchListView) getExpandableListView();
		list.setDropListener(onDrop);
        list.setDragListener(new TouchListView.DragListener()
        {
            public void drag(int from, int to)
            {
            	// The list is collapsed while dragging so only group rows move. collapseAllGroups
            	// marks each group it actually collapsed, letting drop turn the flat drag
            	// positions back into group indices. Groups that are already collapsed return
            	// false, so repeated drag callbacks leave the marks alone.
            	adapter.collapseAllGroups(list);
            }
        });
        list.setDivider(getResources().getDrawable(
				R.color.transparent));
        list.setChildDivider(getResources().getDrawable(
				R.drawable.white_black_divider));
        list.setDividerHeight(2);
		list.setOnGroupExpandListener(new OnGroupExpandListener(){
			//unauthed fantasy rows open the auth page, otherwise request the team list for that group
			@Override
			public void onGroupExpand(int groupPosition) {
				LeagueSettingRow row = adapter.getGroup(groupPosition);
				if (row.fantasy && !row.authed) {

					intent = new Intent(HomeSettings.this, AuthPage.class);
			    	intent.putExtra("url", row.url);
			    	
			    	startActivity(intent);

				}
				else if (adapter.children.get(groupPosition).isEmpty()) {
					// Only a group with no loaded teams is fetched. A league whose team list came
					// back empty is therefore fetched again on every expansion.
					new requestLeagueList(row.id, row.stringType, groupPosition).execute();
					// The flag is read by getGroupView to show the spinner; requestLeagueList
					// clears it when the fetch finishes, whether it succeeded or not.
					adapter.getGroup(groupPosition).showProgressBar = true;
				}
			}
		});
		list.setOnChildClickListener(new OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				JSONUtil.TeamInLeagueList childData = adapter.getChild(groupPosition, childPosition);
				// The favorite map and the holder are looked up by position, so the toggle updates
				// the same map and row view that getChildView last drew.
				HashMap<String, Boolean> teamArray = adapter.teamFavoritedArray.get(groupPosition);
				ItemViewHolder holder = adapter.viewHolders.get(new Point(groupPosition, childPosition));
				toggleFollow(childData.stringType, childData.id, holder, childData.displayName, teamArray, groupPosition);	
				return true;
			}

		});
	}
	
	private DropListener onDrop = new DropListener() {
		@Override
		public void drop(int from, int to) {
			adapter.drop(from, to);
		}
	};

	public void onResume(){
		super.onResume();
		// Runs on every resume, including the return from the auth page, so authorization and
		// counts are refreshed each time.
		new requestHomeSettings().execute();
	}

	private class requestHomeSettings extends AsyncTask<Void, Integer, List<LeagueSettingRow>>{

		@Override
		protected List<LeagueSettingRow> doInBackground(Void... params) {	
			List<LeagueSettingRow> mList = null;
			try{
				mList = JSONUtil.homeSettings(executeHTTPGet_homeDataOld(true, mHomeSettings));				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Null on any failure in fetching or parsing, which onPostExecute shows as the
			// no-network dialog.
			return mList;
		}
		protected void onProgressUpdate(Integer... progress){

		}
		protected void onPostExecute(List<LeagueSettingRow> mList){
			if (mList != null) {
				adapter = new HomeExpandableAdapter(mList);
				list.setAdapter(adapter);				
				if (intent.getBooleanExtra("fromYahooAuth", false)) {
					// After returning from authorization, the last group is opened automatically.
					list.expandGroup(adapter.getGroupCount()-1);
				}
			} else {
				GlobalUtil.displayNoNetworkDialog(mHomeSettings);
			}
		}
	}

	public class HomeExpandableAdapter extends BaseExpandableListAdapter{
		/**
		 * groups, children and teamFavoritedArray are parallel lists indexed by group position;
		 * every reorder or replacement must move all three together.
		 */
		private List<LeagueSettingRow> groups; //list of the leagues
		private List<List<TeamInLeagueList>> children; //list of teams in each league
		private List<HashMap<String, Boolean>> teamFavoritedArray;
		/**
		 * Keyed by (group, child) position; filled as child rows are drawn and read when a child
		 * is clicked.
		 */
		private HashMap<Point, ItemViewHolder> viewHolders;
		
		public HomeExpandableAdapter(List<LeagueSettingRow> mList) {
			groups = mList;
			children = new ArrayList<List<TeamInLeagueList>>();
			teamFavoritedArray = new ArrayList<HashMap<String, Boolean>>();
			// Starts with one empty team list and one empty favorite map per group, so the indices
			// line up before any league is loaded.
			for (int i = 0; i < getGroupCount(); i++) {
				children.add(new ArrayList<TeamInLeagueList>());
				teamFavoritedArray.add(new HashMap<String, Boolean>());
			}
			viewHolders = new HashMap<Point, ItemViewHolder>();
		}
		
		/**
		 * Replacing at the same index keeps the three parallel lists aligned. The spinner flag is
		 * cleared before the redraw so the group header hides it.
		 */
		public void newChildData(List<TeamInLeagueList> child, int position, HashMap<String, Boolean> teamArray){
			children.remove(position);
			children.add(position, child);
			teamFavoritedArray.remove(position);
			teamFavoritedArray.add(position, teamArray);
			adapter.getGroup(position).showProgressBar = false;
			notifyDataSetChanged();
		}

		public void collapseAllGroups(ExpandableListView list) {
			for (int i = 0; i < getGroupCount(); i++) {
				if (list.collapseGroup(i)) {
					// isExpanded is set again after collapseGroup has cleared it through
					// onGroupCollapsed, so it now means "was open when the drag began".
					// actuallyExpanded stays false so the header shows as collapsed.
					getGroup(i).isExpanded = true;
					getGroup(i).actuallyExpanded = false;
				}
			}
		}
		
		/**
		 * from arrives as a flat list position that counted the children of groups open before the
		 * drag. The loop removes those children to get a group index. Example: A (3 teams, open),
		 * B, C; dragging C from flat position 5 gives 5-3=2 at i=0, which is not ≤0, then 2 is not
		 * ≤1, then the loop stops at i=2, so C is group 2.
		 */
		public void drop(int from, int to){
			for (int i = 0; i < getGroupCount(); i++) {
				LeagueSettingRow row = getGroup(i);
				if (row.isExpanded) {
					from = from - getChildrenCount(i);
					// Each mark is consumed once, so a later drop does not subtract the same
					// children again.
					row.isExpanded = false;
				}
				if (from <= i) {
					break;
				}
			}
			from = Math.max(0, from);
			//protects against negative position
			
			LeagueSettingRow item = getGroup(from);
			
			if (item.isExpanded) {
				to = to - getChildrenCount(from);
			}
			// to is used as an index in the list after removal. Each of the three lists gets the
			// same remove and insert so they stay parallel.
			groups.remove(from);			
			groups.add(to, item);
			children.add(to, children.remove(from));
			teamFavoritedArray.add(to, teamFavoritedArray.remove(from));
	    	// A drop back onto the same index sends nothing and skips the redraw.
	    	if(from != to){
	    	    sendNewOrder();
	    	    notifyDataSetChanged();
	    	}
		}

		/**
		 * Builds one "league:<id>," entry per non-fantasy group in the current order, so fantasy
		 * rows keep no server-side position. Example: [league 7, fantasy, league 9] gives
		 * "league:7,league:9,". If every group is fantasy, an empty string is still posted.
		 */
		private void sendNewOrder() {
			String order = "";
			for(int i = 0; i < getGroupCount(); i ++){
				LeagueSettingRow row = getGroup(i);
				if (!row.fantasy) {
					order += "league:"+row.id+",";
				}
			}
			new newOrder(order).execute();
		}
		
		@Override
		public TeamInLeagueList getChild(int groupPosition, int childPosition) {
			return children.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return children.get(groupPosition).size();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			TeamInLeagueList childData = getChild(groupPosition, childPosition);
			ItemViewHolder viewHolder;
			
			// New rows store their holder as the view tag; recycled rows reuse it and skip the
			// findViewById lookups.
			if(convertView == null){
				viewHolder = new ItemViewHolder();
				convertView = inflater.inflate(R.layout.add_team_row, parent,false);

				viewHolder.listItem = (RelativeLayout) convertView.findViewById(R.id.ListItem);
				
				viewHolder.teamName = (TextView) convertView.findViewById(R.id.TeamName);
				viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.CheckBox);
		
				convertView.setTag(viewHolder);
				
			} else {			
				viewHolder = (ItemViewHolder) convertView.getTag();	
			}
			
			String displayName = childData.displayName;
			viewHolder.teamName.setText(displayName);
			
			HashMap<String, Boolean> teamArray = teamFavoritedArray.get(groupPosition);
			
			// Favorites are keyed by display name; a team missing from the map gets null, which
			// setCorrectView shows as not followed.
			viewHolder.setCorrectView(teamArray.get(displayName));
			// A recycled holder can end up stored under several positions. The child-click handler
			// updates whichever holder was last bound at the clicked position.
			viewHolders.put(new Point(groupPosition, childPosition), viewHolder);
			
			return convertView;
		}

		@Override
		public LeagueSettingRow getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			LeagueSettingRow data = getGroup(groupPosition);
			TitleViewHolder titleHolder;
			if(convertView == null){
				titleHolder = new TitleViewHolder();

				convertView = inflater.inflate(R.layout.settings_header, parent,false);

				titleHolder.expanderIcon = (ImageView) convertView.findViewById(R.id.expanderIcon);
				titleHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				titleHolder.grabber = (ImageView) convertView.findViewById(R.id.grabber);
				titleHolder.leagueLabel = (TextView) convertView.findViewById(R.id.MajorText);
				titleHolder.countTeams = (TextView) convertView.findViewById(R.id.MinorText);
				titleHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				
				titleHolder.leagueLabel.setTypeface(FontUtil.RobotoBold);
				titleHolder.countTeams.setTypeface(FontUtil.RobotoBold);

				convertView.setTag(titleHolder);
			} else{
				titleHolder = (TitleViewHolder) convertView.getTag();
			}
			// The icon follows actuallyExpanded rather than isExpanded, because a drag sets
			// isExpanded on groups it has collapsed.
			if (data.actuallyExpanded) {
				titleHolder.expanderIcon.setImageLevel(1);
			} else {
				titleHolder.expanderIcon.setImageLevel(0);
			}
			// Fantasy groups cannot be dragged, because sendNewOrder leaves them out. Unauthorized
			// fantasy groups show the icon in place of a team count.
			if (data.fantasy) {
				titleHolder.grabber.setVisibility(View.GONE);
				if (data.authed) {
					titleHolder.countTeams.setVisibility(View.VISIBLE);
					titleHolder.icon.setVisibility(View.INVISIBLE);
				} else {
					titleHolder.icon.setVisibility(View.VISIBLE);
					titleHolder.countTeams.setVisibility(View.INVISIBLE);
				}
			} else {
				titleHolder.icon.setVisibility(View.INVISIBLE);
				titleHolder.grabber.setVisibility(View.VISIBLE);
				titleHolder.countTeams.setVisibility(View.VISIBLE);
			}
			if (data.showProgressBar) {
				titleHolder.progressBar.setVisibility(View.VISIBLE);
			} else {
				titleHolder.progressBar.setVisibility(View.INVISIBLE);
			}
			
			titleHolder.setTitle(data);
			return convertView;
		}
		
		private class TitleViewHolder {
			public ImageView expanderIcon;
			public ImageView icon;
			public ImageView grabber;
			TextView leagueLabel;
			TextView countTeams;
			ProgressBar progressBar;

			public void setTitle(LeagueSettingRow row){
				// The count is also stored as the view's tag, next to the displayed text.
				countTeams.setText("  ("+row.count+")");
				countTeams.setTag(row.count);
				leagueLabel.setText(row.displayText);
			}
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		@Override
		public boolean hasStableIds() {
			return true;
		}
		@Override
		public void onGroupExpanded(int groupPosition) {
			// The list calls these hooks itself, so both flags follow the real expand state; only
			// collapseAllGroups makes them differ.
			getGroup(groupPosition).isExpanded = true;
			getGroup(groupPosition).actuallyExpanded = true;
		}
		@Override
		public void onGroupCollapsed(int groupPosition) {
			getGroup(groupPosition).isExpanded = false;
			getGroup(groupPosition).actuallyExpanded = false;
		}
	}

	public class ItemViewHolder {

		 public RelativeLayout listItem;
		 TextView teamName;
		 ImageView checkBox;
		

		/**
		 * A null value, meaning a team not in the favorite map, is shown as not followed.
		 */
		public void setCorrectView(Boolean favorited){
			if (favorited == null) {
				favorited = false;
			}
			if(favorited){
				// A followed row gets a faint white highlight with alpha 13 of 255, and the check
				// box is switched to level 1.
				listItem.setBackgroundColor(Color.argb(13,255,255,255));
				checkBox.setImageLevel(1);
			}
			else{
				listItem.setBackgroundColor(Color.TRANSPARENT);
				checkBox.setImageLevel(0);
			}
		}
	}
	
	private class requestLeagueList extends AsyncTask<Void, Integer, JSONUtil.LeagueData>{
		private String mLeagueId;
		private String mType;
		private int mPosition;

		/**
		 * position is fixed when the fetch starts, and the result is stored at that group index
		 * when it arrives.
		 */
		public requestLeagueList(String leagueId, String type, int position) {
			mLeagueId = leagueId;
			mType = type;
			mPosition = position;
		}

		@Override
		protected JSONUtil.LeagueData doInBackground(Void... params) {
			LeagueData leagueData = null;
			try{
				String json = executeHTTPGet_leagueListData(mLeagueId, mType, mHomeSettings);
				leagueData = JSONUtil.leagueList(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return leagueData;
		}
		protected void onProgressUpdate(Integer... progress){

		}
		protected void onPostExecute(LeagueData data){
			if (data != null) {
				// Replaces the group's teams and favorites in one step, which also hides the
				// spinner.
				adapter.newChildData(data.list, mPosition, data.teamArray);
			} else {
				// the league stays empty: collapsing and expanding it asks again
				adapter.getGroup(mPosition).showProgressBar = false;
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private class newOrder extends AsyncTask<Void, Integer, Boolean>{
		private String mNewOrder;
		
		public newOrder(String order) {
			mNewOrder = order;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The post only reports success or failure through an exception, and the result is
				// not used, so the list keeps its local order either way.
				executeHTTPPost_newOrder(mNewOrder);
			} catch (Exception e) {
				//failures are ignored
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}
		@Override
		protected void onPostExecute(Boolean result) {}
	}

	/**
	 * A plain data row for one group, filled by JSONUtil.homeSettings. isExpanded is also used as
	 * a drag mark, actuallyExpanded drives the expander icon, and count is adjusted locally by
	 * follow toggles.
	 */
	public static class LeagueSettingRow{
		public String displayText;
		public String id;
		public String stringType;
		public int type;
		public int count;
		public boolean showProgressBar = false;
		public boolean fantasy = false;
		public boolean isExpanded = false;
		public boolean actuallyExpanded;
		public String url;
		public boolean authed;
	}

	/**
	 * The tap is applied at once: the favorite is flipped, the row is redrawn, and the group's
	 * count moves by one. Only then is the server request sent, with a handler that can undo the
	 * change.
	 */
	public void toggleFollow(String type, String id, ItemViewHolder viewHolder, String displayName, HashMap<String, Boolean> teamFavoritedArray, int groupPosition) {
		teamFavoritedArray.put(displayName, !teamFavoritedArray.get(displayName));
		boolean favorited = teamFavoritedArray.get(displayName);
		viewHolder.setCorrectView(favorited);
		
		if (favorited) {
			adapter.groups.get(groupPosition).count += 1;
		} else {
			adapter.groups.get(groupPosition).count -= 1;
		}
		adapter.notifyDataSetChanged();
				
		FollowHandler handler = new FollowHandler(teamFavoritedArray, displayName, viewHolder, favorited, adapter.groups.get(groupPosition));
		// The first argument is the state before the tap, since favorited already holds the
		// flipped value.
		GlobalUtil.toggleFollow(!favorited, type, id, this, handler);
	}
	
    /**
     * Holds the favorite map and the group row object captured at tap time, so an undo changes
     * those same objects even if the groups were reordered in the meantime.
     */
    private class FollowHandler extends Handler {
    	private HashMap<String, Boolean> mTeamFavoritedArray;
		private String mDisplayName;
		private boolean mFavorited;
		private ItemViewHolder mViewHolder;
		private LeagueSettingRow mGroup;
    	
        public FollowHandler(HashMap<String, Boolean> teamFavoritedArray, String displayName, ItemViewHolder viewHolder, boolean favorited, LeagueSettingRow group) {
        	mTeamFavoritedArray = teamFavoritedArray;
        	mDisplayName = displayName;
        	mFavorited = favorited;
        	mViewHolder = viewHolder;
        	mGroup = group;
		}

		@Override
        public void handleMessage(Message msg) {
            // Only what == 0 undoes the change: the flag is flipped back, the row is redrawn and
            // the count is corrected. Any other message leaves the change made at tap time in
            // place.
            if (msg.what == 0) {
            	mTeamFavoritedArray.put(mDisplayName, !mTeamFavoritedArray.get(mDisplayName));
				mFavorited = mTeamFavoritedArray.get(mDisplayName);
				mViewHolder.setCorrectView(mFavorited);
				mGroup.count += mFavorited ? 1 : -1;
				adapter.notifyDataSetChanged();
            }
        }
    }
}
