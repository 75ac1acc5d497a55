/*
 * Shows a channel as a set of swipeable list pages. It starts with a single "feed" page, then
 * fetches the real page list in the background using the intent's urlEnding and swaps it into the
 * pager adapter, finishing the activity if every attempt fails. Each page is a ChannelListFragment
 * that loads either game rows or a social feed in its own background task, and that task also sets
 * the follow or unfollow button in the action bar. The fragments reach the activity through the
 * static mActivity and actionBar fields, and the adapter records each fragment it creates by
 * position, so a result coming back from another screen can be applied to the page that opened it.
 */
package com.evverel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.DropDownAdapter;
import com.adapter.GameListAdapter;
import com.adapter.NewsFeedAdapter;
import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.PullToRefreshListView;
import com.util.GlobalUtil;
import com.util.ImageCache;
import com.util.JSONUtil;
import com.util.LoginUtil;
import com.util.NetworkUtil;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChannelPager extends FragmentActivity {

	/**
	 * Action shown while the item is not followed. Tapping it asks logged-out users to log in
	 * instead of toggling.
	 */
	private ActionBar.Action followAction;

	/**
	 * Action shown while the item is followed. It toggles without a login check.
	 */
	private ActionBar.Action unFollowAction;


	private ChannelTitleAdapter adapter;
	private ViewPager pager;
	private TitlePageIndicator indicator;
	private RelativeLayout notificationLayout;
	
	/**
	 * Kept so that onPause can cancel a title fetch that is still running.
	 */
	private AsyncTask<Void, Integer, List<JSONUtil.PageItem>> getTitleTask;
	
	/**
	 * Static reference the nested fragments and tasks use to reach the activity. It is set in
	 * onCreate and onResume and cleared in onPause, so code that runs while the activity is paused
	 * sees null.
	 */
	private static ChannelPager mActivity;

	public List<JSONUtil.PageItem> latestResult;
	/**
	 * Maps page position to the fragment the adapter last created for it. It is filled in getItem
	 * and read by onActivityResult through GlobalUtil.pagerPosition; a later getItem for the same
	 * position replaces the entry.
	 */
	private HashMap<Integer, ChannelListFragment> fragments = new HashMap<Integer, ChannelListFragment>();
	/**
	 * Set only once the fetched page list has been shown. onResume starts a new fetch for as long
	 * as it is false.
	 */
	private boolean titlesLoaded = false;

	private Intent launchIntent;
	/**
	 * Static copy of the intent's noFav flag. Fragments read it to choose between showing a follow
	 * button and removing it.
	 */
	private static boolean noFav;

	private String urlEnding;
	/**
	 * Follow state currently shown in the action bar. switchFollow writes it and the no-argument
	 * toggleFollow reads it.
	 */
	private boolean following;
	private String typeOfItem;
	private String idOfItem;
	private static ActionBar actionBar;
	private DropDownAdapter dropDownAdapter;

	@Override
	public void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, GlobalUtil.FLURRY);

	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		GlobalUtil.logHeap(this.getClass(),"ChannelPager onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager);
		
		// Assigned before setupViews so that the listeners and tasks created there can use the
		// static reference.
		mActivity = this;
		
		launchIntent = getIntent();

		setupViews();

	}

	private void setupViews() {
		
		notificationLayout = (RelativeLayout) this.findViewById(R.id.Notification);
		pager = (ViewPager) this.findViewById(R.id.pager);
		
		
		
		
		
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		// Keeps the returned drop-down adapter so that newInfoAction can retitle it and onResume
		// can refresh the left menu through it.
		dropDownAdapter = GlobalUtil.buildNavigation(actionBar, this,launchIntent.getStringExtra("displayText"));
		followAction = actionBar.newAction().setIcon(R.drawable.follow)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						// Following requires a login. Logged-out users get the login dialog and
						// the follow state is left unchanged.
						if(GlobalUtil.loggedIn)
							toggleFollow();
						else
							GlobalUtil.showLogInDialog(mActivity);
						return true;
					}
				});		
		unFollowAction = actionBar.newAction().setIcon(R.drawable.unfollow)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						toggleFollow();
						return true;
					}
				});

		

		// Both follow actions are only created above and never added here. switchFollow later
		// inserts one at index 0, and switchFollow and removeFollow take an action count of two to
		// mean a follow button is present there.
		GlobalUtil.addShareAction(actionBar,this);
		


		// A placeholder single "feed" page gives the pager content at once; getListOfTitles
		// replaces this list when the real titles arrive.
		ArrayList<JSONUtil.PageItem> items = new ArrayList<JSONUtil.PageItem>();
		items.add(new JSONUtil.PageItem("feed"));
		adapter = new ChannelTitleAdapter(this.getSupportFragmentManager(), items, this);

		pager.setAdapter(adapter);

		indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		GlobalUtil.setIndicatorProperties(pager, indicator);

		
		// Reads the launch extras and starts the title fetch. On first launch onResume also starts
		// one because titlesLoaded is still false, and getTitleTask then holds only the later
		// task.
		newInfoAction();

	}
	
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
        // Asks for a 32-bit RGBA window surface once the window exists.
        getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override 
	public void onNewIntent (Intent intent){ 
	    super.onNewIntent(intent); 
	   // setIntent makes getIntent return the new intent, which newInfoAction reads; without it
	   // the previous extras would be loaded again.
	   setIntent(intent);
	   newInfoAction();
	} 

	private void newInfoAction() {
		launchIntent = getIntent();
		
		if(dropDownAdapter!=null)
			dropDownAdapter.setTitle(launchIntent.getStringExtra("displayText"));
		
		urlEnding = launchIntent.getStringExtra("urlEnding");
		noFav = launchIntent.getBooleanExtra("noFav", false);
		idOfItem = launchIntent.getStringExtra("id");
		this.typeOfItem = launchIntent.getStringExtra("type");

		getTitleTask = new getListOfTitles().execute();
		
		// A shareableid extra also opens that item's detail screen on top of the pager and logs
		// the open. Any exception from the analytics call is ignored.
		if (launchIntent.hasExtra("shareableid")) {
			Intent detailIntent = new Intent(this, ItemDetailView.class);
			
			detailIntent.putExtra("shareableid", launchIntent.getStringExtra("shareableid"));
			startActivity(detailIntent);
			try{
				HashMap<String, String> flurry = new HashMap<String, String>();
				flurry.put("id", launchIntent.getStringExtra("shareableid"));
				FlurryAgent.logEvent("clickFromOngoingNotification", flurry);
			}catch(Exception e){}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 4 with RESULT_OK, the page stored at GlobalUtil.pagerPosition patches
		// row GlobalUtil.position with GlobalUtil.newDataObject, using whichever adapter that page
		// built.
		if(requestCode==4){

			if(resultCode == Activity.RESULT_OK){
				try{
					ChannelListFragment f = fragments.get(GlobalUtil.pagerPosition);
					if (f.gameAdapter != null)
						f.gameAdapter.changeCounts(GlobalUtil.position, GlobalUtil.newDataObject);
					else
						f.newsAdapter.changeCounts(GlobalUtil.position, GlobalUtil.newDataObject);
					// Makes that fragment skip its next onResume reload so the patched row is not
					// overwritten. Exceptions, for example from a position with no stored
					// fragment, are ignored.
					f.doNotRefresh = true;
				}catch(Exception e){

				}
			}

		}else{

			// Other request codes go to the Facebook object held by GlobalUtil so that its
			// authorization flow can complete.
			super.onActivityResult(requestCode, resultCode, data);
			GlobalUtil.mFacebook.authorizeCallback(requestCode, resultCode, data);

		}

	}
	
	/**
	 * Removes the current follow button, if present, and inserts the one matching currentStatus at
	 * index 0. For example, true shows the unfollow icon and records following as true.
	 */
	public void switchFollow(boolean currentStatus){
		if(actionBar.getActionCount()==2)
			actionBar.removeActionAt(0);
		following = currentStatus;
		if(currentStatus)
			actionBar.addAction(unFollowAction, 0);
		else
			actionBar.addAction(followAction, 0);
	}
	
	public void removeFollow(){
		if(actionBar.getActionCount()==2)
			actionBar.removeActionAt(0);
	}
	
	public void toggleFollow(){
		this.toggleFollow(this.following, this.typeOfItem, this.idOfItem);
	}
	/**
	 * Flips the button straight away to the opposite of following, then calls
	 * GlobalUtil.toggleFollow with the old state. The FollowHandler holds that old state, and a
	 * message whose what is 0 restores it. Example: following true shows the follow icon at once,
	 * and a what-0 message brings back unfollow.
	 */
	public void toggleFollow(boolean following, String stringType, String idToUse){
		boolean newStatus = !following;
		try{
			switchFollow(newStatus);
			FollowHandler h = new FollowHandler(following);
			GlobalUtil.toggleFollow(following, stringType, idToUse, this,h);
		}catch(Exception e){e.printStackTrace();}
	}
	
	private class FollowHandler extends Handler{
		private boolean following;
		
		public FollowHandler(boolean following){
			this.following = following;
		}
		
		@Override
		public void handleMessage (Message msg){
			if(msg.what == 0){
				switchFollow(following);
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		
		// Only shows a dialog; loading below still goes ahead without a network.
		if (!NetworkUtil.checkNetworkStatus())
			GlobalUtil.displayNoNetworkDialog(this);
		
		mActivity = this;
		
		// Refreshes the navigation drop-down on every resume.
		new GlobalUtil.updateLeftMenu(this, dropDownAdapter).execute();
		
		if(!titlesLoaded){
			this.getTitleTask = new getListOfTitles().execute();
		}

		
		GlobalUtil.logHeap(this.getClass(),"ChannelPager onResume");
	}

	@Override
	public void onPause(){
		super.onPause();
		// Frees cached images and clears the feed-refresh flag, so a pending scroll-to-top is
		// dropped once the user leaves.
		ImageCache.cleanupCache();
		
		GlobalUtil.socialFragmentRefresh = false;
		
		try{
			// Cancelling stops the retry loop and keeps onPostExecute from touching the pager; any
			// exception here is ignored.
			getTitleTask.cancel(true);
		}catch(Exception e){}
		
		mActivity = null;
		System.gc();
		
		GlobalUtil.logHeap(this.getClass(),"ChannelPager onPause");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pager, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the items handled here; unknown items fall through to the superclass
		// result.
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.settings:
			Intent settingsActivity;
			if(GlobalUtil.loggedIn){
				settingsActivity = new Intent(getBaseContext(), Preferences.class);
				startActivity(settingsActivity);
			}else{
				settingsActivity = new Intent(getBaseContext(), PreferencesLoggedOut.class);
				startActivity(settingsActivity);
			}
			break;
			

			
			
		case R.id.invite:
			final Intent inviteFriends = new Intent(
					this.getBaseContext(), ShareApp.class);
			startActivity(inviteFriends);
			break;
		case R.id.feedback:
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { getString(R.string.feedbackEmail) });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.feedbackEmailSubject));
			startActivity(Intent.createChooser(emailIntent, getString(R.string.feedbackChooser)));
			break;
		
			
			
		case R.id.log_out:
			// This branch works only if the title set in onPrepareOptionsMenu from R.string.logIn
			// reads exactly "Log in".
			if(item.getTitle().equals("Log in"))
				GlobalUtil.showLogInDialog(this);
			else
				LoginUtil.LogoutListener.action(this);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;

		}
		return ret;
	}
	
	/**
	 * Called right before the menu is shown, every time it is shown. You can
	 * use this method to efficiently enable/disable items or otherwise
	 * dynamically modify the contents.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The log_out item doubles as a log-in entry; its icon and title follow
		// GlobalUtil.loggedIn each time the menu opens.
		MenuItem item = menu.findItem(R.id.log_out);

		if (!GlobalUtil.loggedIn) {
			item.setIcon(R.drawable.ic_menu_login);
			item.setTitle(getString(R.string.logIn));
		} else {
			item.setIcon(R.drawable.ic_lock_power_off);
			item.setTitle(getString(R.string.logOut));
		}
		
		item = menu.findItem(R.id.invite);
		// Invite is enabled only while the user is logged in.
		item.setEnabled(GlobalUtil.loggedIn);
		
		
		return super.onPrepareOptionsMenu(menu);
	}

	// A class that returns properly initialized Fragments for each page
	// and the titles for the ViewPageAdapter
	public static class ChannelTitleAdapter extends FragmentStatePagerAdapter implements
	TitleProvider {

		/**
		 * Page descriptors supplying each page's type and title. newData replaces the whole list.
		 */
		private List<JSONUtil.PageItem> mItems;
		private ChannelPager mActivity;


		public ChannelTitleAdapter(FragmentManager fm,
				List<JSONUtil.PageItem> items, ChannelPager channelPager) {
			super(fm);
			mItems = items;
			mActivity = channelPager;
		}
		
		public void newData(List<JSONUtil.PageItem> newItems){
			try{
				mItems = newItems;
				// Makes the pager query getCount and titles again for the new list.
				this.notifyDataSetChanged();
			}catch(Exception e){}
		}

		// return correct fragment for the page clicked
		@Override
		public Fragment getItem(int position) {
			// Builds a fresh fragment from the item's type and records it in the activity's map so
			// that onActivityResult can find it by position.
			ChannelListFragment f = ChannelListFragment.newInstance( mItems.get(position), position);
			
			try{
				mActivity.fragments.put(position, f);
			}catch(Exception e){}
			return f;
		}

		// how many pages?
		@Override
		public int getCount() {
			int count = 0;
			
			try{
				// A null list, or any other exception, yields zero pages.
				count = mItems.size();
			}catch(Exception e){}
			return count;
		}

		// return correct title on indicator
		@Override
		public String getTitle(int position) {
			String s = "";
			
			try{
				// An out-of-range position or a missing item gives an empty title.
				s = mItems.get(position).title;
			}catch(Exception e){}
			return s;
		}

	}
	
	// Parent Fragment that extends ListFragment - a fragment for each page
		// in ViewPageAdapter
		public static class ChannelListFragment extends ListFragment {

			/**
			 * Page type sent with each data request. It selects game parsing when it contains
			 * "games", the add-team prompt when it contains "favorites", and no resume reload when
			 * it equals "feed".
			 */
			private String mType;
			private EvverelListView list;
			/**
			 * Set by the activity's onActivityResult and cleared after each onResume, so exactly
			 * one resume reload is skipped.
			 */
			private boolean doNotRefresh;
			private TextView noPhotosText;
			private RelativeLayout addTeam;
			public NewsFeedAdapter newsAdapter;
			public GameListAdapter gameAdapter;
			private int mPosition;

			/**
			 * Number of extra pages loaded through requestMore. Full reloads use it to fetch every
			 * loaded row again; after two requestMore calls the limit is max(20, 3*20) = 60.
			 */
			private int countRequests;

			private boolean scoresFragment = false;
			/**
			 * Paging cursor taken from the last feed response; null means there is no next page.
			 */
			public String cursor = null;

			// Make a new fragment externally to the class, using parameter from a
			// PageItem that hold titles and types for each fragment
			static ChannelListFragment newInstance(JSONUtil.PageItem pageItem, int position) {
				ChannelListFragment f = new ChannelListFragment();
				try{
					// Supply index input as an argument.
					Bundle args = new Bundle();
					// Stored as arguments so that the type and position survive when
					// FragmentStatePagerAdapter recreates the fragment from saved state.
					args.putString("type", pageItem.type);
					args.putInt("position", position);
					f.setArguments(args);
				}catch(Exception e){}
				return f;
			}

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				// Read the arguments input into the fragment on creation to make unique
				// requests
				if (getArguments() != null) {
					Bundle b = getArguments();
					this.countRequests = 0;
					this.mType = b.getString("type");
					this.mPosition = b.getInt("position");

					// If the fragment should display scores
					if (mType.contains("games"))
						scoresFragment = true;

				}

				GlobalUtil.logHeap(this.getClass(),"ChannelListFragment onCreate");
			}

			@Override
			public View onCreateView(LayoutInflater inflater,
					ViewGroup container, Bundle savedInstanceState) {
				GlobalUtil.logHeap(this.getClass(),"ChannelListFragment onCreateView");
				View view =null;
				try{
					view = inflater.inflate(R.layout.channellistview, container,
							false);
					noPhotosText = (TextView) view.findViewById(R.id.noPhotosYetText);
					addTeam = (RelativeLayout) view.findViewById(R.id.addTeam);
					// This view is shown when a favorites page comes back empty; tapping it opens
					// HomeSettings.
					addTeam.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent settingsIntent = new Intent(getActivity(), HomeSettings.class);
							startActivity(settingsIntent);
						}
					});
				}catch(Exception e){
					view = null;
				}
				return view;
			}

			// Once the fragment is created, time to set the list properties
			@Override
			public void onActivityCreated(Bundle savedInstanceState) {
				super.onActivityCreated(savedInstanceState);

				try{
					// Set a few properties on the list
					list = (EvverelListView) getListView();
					
					list.setFragment(this);

					// Set the refresh listener
					list.setOnRefreshListener(new RefreshListener());
				}catch(Exception e){}
				GlobalUtil.logHeap(this.getClass(),"ChannelListFragment onActivityCreated");
			}

			@Override
			public void onPause() {
				super.onPause();
				ImageCache.cleanupCache();
				System.gc();
				GlobalUtil.logHeap(this.getClass(),"ChannelListFragment onPause");
			}

			@Override
			public void onResume() {
				super.onResume();

				// This allows us to refresh an arbitrary number of social items if someone returns
				// to the active activity because we were changing things in a different activity
				if (!doNotRefresh && !mType.equals("feed")) {
					new requestData(false, false, true).execute();
				}
				
				doNotRefresh = false;
				
				System.gc();
				GlobalUtil.logHeap(this.getClass(),"ChannelListFragment onResume");
			}

			// Loads the next page of the feed, or hands the adapter an empty
			// list when there is no cursor left
			public void requestMore() {
				if (cursor == null) {
					newsAdapter.addAll(new ArrayList<>());
				} else {
					// Counted before the request, so later full reloads also include this page.
					countRequests++;
					new requestData(false, true, false).execute();
				}
			}

			// Listener to use on the pull to refresh interface
			public class RefreshListener implements PullToRefreshListView.OnRefreshListener {
				@Override
				public void onRefresh() {
					new requestData(true, false, true).execute();
				}
			}

			/**
			 * Flags: top means a pull-to-refresh whose animation must be finished, more means
			 * appending the next page by cursor, and update means reusing the existing adapter
			 * instead of building a new one.
			 */
			private class requestData extends AsyncTask<Void, Integer, Object> {
				private boolean mTop, mMore, mUpdate;
				
				private int numTries = 0;

				private int gameListStopPosition;

				public requestData(boolean top, boolean more, boolean update) {
					this.mTop = top;
					this.mMore = more;
					this.mUpdate = update;
				}

				@Override
				protected void onPreExecute() {
					actionBar.setProgressBarVisibility(View.VISIBLE);
				}

				@Override
				protected Object doInBackground(Void... params) {
					
					Object o = null;
					// Makes up to GlobalUtil.numRetries attempts, sleeping
					// GlobalUtil.waitBetweenRetries after each one that yields nothing, and stops
					// early if cancelled. With numRetries 3, numTries is tested at 0, 1 and 2.
					while (o == null && numTries++<GlobalUtil.numRetries && !isCancelled()) {

						try {
							
							String json;
							
							if (mMore)
								json = NetworkUtil.executeHTTPGet_Data(mType, 20, cursor, ChannelPager.mActivity);
							else{
								// Full reloads request every row loaded so far from the start,
								// with no cursor.
								int limit = Math.max(20, (countRequests + 1) * 20);
								json = NetworkUtil.executeHTTPGet_Data(mType, limit, null, ChannelPager.mActivity);
							}
							

							if (scoresFragment) {
								JSONUtil.GameListData gameData = JSONUtil.gameListData(json, mType);
								gameListStopPosition = gameData.gameListStopPosition;
								o = gameData.list;
							} else {
								JSONUtil.SocialFeedData feedData = JSONUtil.socialNewsFeedData(json,
										false, false);
								// Written on the background thread from each feed response;
								// requestMore reads it later on the main thread.
								cursor = feedData.cursor;
								o = feedData;
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if(o==null)
							try{Thread.sleep(GlobalUtil.waitBetweenRetries);}catch(InterruptedException e){e.printStackTrace();}
					}
					
					return o;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(Object result) {
					
					// Skips all view updates while the fragment is being removed.
					if(!ChannelListFragment.this.isRemoving()){
					
					try {

						// Set the data into a game list adapter if
						// you specified its a scores fragment
						if (scoresFragment) {
							List<GameListAdapter.GameListRow> mGamesList = (List<GameListAdapter.GameListRow>) result;

							
							// Empty or failed game data: favorites pages swap the list for the
							// add-team prompt, and other pages show the no-content text.
							if (mGamesList == null || mGamesList.size() == 0){
								
								if(mType.contains("favorites")) {
									addTeam.setVisibility(RelativeLayout.VISIBLE);
									list.setVisibility(RelativeLayout.INVISIBLE);
									list.getEmptyView().setVisibility(View.INVISIBLE);
								}else {
									noPhotosText.setVisibility(RelativeLayout.VISIBLE);
									list.getEmptyView().setVisibility(View.INVISIBLE);
								}

							}else{
								try{
									// An update with an existing adapter swaps its rows. Otherwise
									// a new adapter and click listener are installed and the list
									// scrolls to gameListStopPosition + 1.
									if (mUpdate && gameAdapter != null) {
										gameAdapter.newData(mGamesList);
										if (mTop)
											list.onRefreshComplete();
									} else {
										gameAdapter = new GameListAdapter(mGamesList, getActivity(), mPosition);
										list.setAdapter(gameAdapter);
										list.setOnItemClickListener(gameAdapter. new ClickListener());
										list.setSelection(gameListStopPosition + 1);
									}
								}catch(Exception e){}
								addTeam.setVisibility(RelativeLayout.GONE);
								list.setVisibility(RelativeLayout.VISIBLE);
								noPhotosText.setVisibility(RelativeLayout.GONE);
							}
						} else {
							JSONUtil.SocialFeedData mFeedData = (JSONUtil.SocialFeedData) result;

							// Set the data into a feed list adapter if you
							// specified to not make a scores fragment
							if (mFeedData == null) {
								// Activity didn't retrieve any information
								Log.d("Social pager", "Something went wrong parsing news feed data");
							} else if (mFeedData.list.size() == 0) {
								
								if(mType.contains("favorites")){
									addTeam.setVisibility(RelativeLayout.VISIBLE);
									list.setVisibility(RelativeLayout.INVISIBLE);
									list.getEmptyView().setVisibility(View.INVISIBLE);
								} else {
									noPhotosText.setVisibility(RelativeLayout.VISIBLE);
									list.getEmptyView().setVisibility(View.INVISIBLE);
								}
								
							} else {
								try{
									// With no adapter, or when this is not an update, a next-page
									// result with an adapter is appended and anything else builds
									// a new adapter. An update with an adapter replaces the rows,
									// ends the pull-to-refresh if top is set, and on page 0
									// consumes socialFragmentRefresh by selecting row 1.
									if (newsAdapter == null || !mUpdate) {
										if (mMore&&newsAdapter!=null) {
											// Back to bottom, scrolled to end of
											// ListView
											newsAdapter.addAll(mFeedData.list);
										} else {
											newsAdapter = new NewsFeedAdapter(mFeedData.list, getActivity(), mPosition);
											setListAdapter(newsAdapter);
										}
									} else {
										// In here, you are looking at new news
										// feed data
										newsAdapter.newData(mFeedData.list);
										if (mTop) {
											list.onRefreshComplete();
										}
										if(mPosition==0 && GlobalUtil.socialFragmentRefresh){
											list.setSelection(1);
											GlobalUtil.socialFragmentRefresh = false;
										}
									}
									noPhotosText.setVisibility(RelativeLayout.GONE);
								} catch(Exception e){}
							}
							
							// The feed response also carries the follow state. noFav pages drop
							// the follow button instead of showing it.
							if(!noFav)
								ChannelPager.mActivity.switchFollow(mFeedData.favoritedStatus);
							else
								ChannelPager.mActivity.removeFollow();

						}
					} catch (Exception e) {
					}
					// Runs after any caught exception, so the progress bar is hidden whenever the
					// fragment is not being removed.
					actionBar.setProgressBarVisibility(View.INVISIBLE);

				}}
			}
		}
	
	private class getListOfTitles extends AsyncTask<Void, Integer, List<JSONUtil.PageItem> >{
		
		private int numTries =0;

		@Override
		protected void onPreExecute(){
			actionBar.setProgressBarVisibility(View.VISIBLE);
			
		}

		@Override
		protected List<JSONUtil.PageItem> doInBackground(Void... arg0) {
			List<JSONUtil.PageItem> list = null;
			// Same retry scheme as the page loads: numRetries attempts, a wait after each null
			// result, and a stop on cancel.
			while(list==null&&numTries++<GlobalUtil.numRetries && !isCancelled()){
				
				try{
					// urlEnding comes from the launch intent read in newInfoAction.
					list = (JSONUtil.channelPages(NetworkUtil.executeHTTPGet_ChannelPages(urlEnding, mActivity)));
				}catch(Exception e){e.printStackTrace();}
				
				if(list==null)
					try{Thread.sleep(GlobalUtil.waitBetweenRetries);}catch(Exception e){}
			}
			return list;
		}
		
		@Override
		protected void onProgressUpdate(Integer... i){
			
		}
		
		@Override
		protected void onPostExecute(List<JSONUtil.PageItem> result){
			
			// Cancellation is checked again before each later step so that a task cancelled in
			// onPause stops updating the views partway through.
			if(!isCancelled()){
				
				try{
					// A null result after all retries closes the activity.
					if(result!=null){
						
						new GlobalUtil.checkForNotification(notificationLayout, ChannelPager.this, false, false).execute();
						
						// The default page is applied only if it exists. For example, setTo 1 with
						// a single page leaves the pager on page 0.
						int setTo = JSONUtil.defaultPagePosition;
						
					
						actionBar.setProgressBarVisibility(View.INVISIBLE);
						
						if(!isCancelled()){
							
							if(adapter!=null)
								adapter.newData(result);
							else
								adapter = new ChannelTitleAdapter(getSupportFragmentManager(), result, mActivity);
							
							if(!isCancelled()){
								
								// Set again even when the adapter was reused, so the pager
								// rebuilds its pages from the new list.
								pager.setAdapter(adapter);
								
								if(!isCancelled()){
								
									indicator.setViewPager(pager);
									
									
									if(!isCancelled()){
										
										
										if(adapter.getCount()>setTo)
											indicator.setCurrentItem(setTo);
										
										titlesLoaded = true;
									}
								}
							}
						}
					}else
						finish();
				}catch(Exception e){
					
				}
			
			}
		}
	}

}
