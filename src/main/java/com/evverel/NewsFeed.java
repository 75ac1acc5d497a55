/*
 * Shows a feed of photo posts for one subject picked by the launching intent, such as the user's
 * own profile, a league, team, region, user, player, game or fantasy team. It pages that feed in
 * from the network and keeps a follow or unfollow button in the action bar. setupViews turns the
 * intent into type and idToUse, and switchOnType maps type to the request string. progressHandler
 * messages start requestPhotoData tasks, whose onPostExecute builds or updates the
 * NewsFeedAdapter, sets the follow state and restarts UpdateRunnable. UpdateRunnable polls for
 * notifications on its own thread between onResume and onPause. The shared fields cursor,
 * countRequests, doNotRefresh and feedLoaded decide whether a resume reloads and how many items a
 * reload asks for.
 */
package com.evverel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.DropDownAdapter;
import com.adapter.NewsFeedAdapter;
import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.PullToRefreshListView;
import com.twitter.PrepareRequestTokenActivity;
import com.util.Base64;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.ImageCache;
import com.util.JSONUtil;
import com.util.LoginUtil;
import com.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsFeed extends ListActivity {
	
	final String LOG_TAG = "News Feed Activity";
	
	/**
	 * Text colour that setCountCompleted uses for any non-zero completed count.
	 */
	static int green = Color.rgb(0, 153, 0);
	/**
	 * Sleep between notification polls, in milliseconds. switchOnType lowers it to 30000 for a
	 * live game, and nothing in this class raises it again.
	 */
	private int NOTIFICATION_CHECK_INTERVAL = 100000;
	/**
	 * Follow state the action bar currently shows. switchFollow writes it and the no-argument
	 * toggleFollow reads it.
	 */
	private boolean following;
	private boolean notification;
	/**
	 * Set when the completion dialog starts the token activity. onResume clears it once a
	 * non-empty oauth_token is stored.
	 */
	private boolean twitterAuthStart;
	/**
	 * Number of next-page requests made so far. A full reload asks for (countRequests+1)*20 items,
	 * so it still covers every page already shown.
	 */
	private int countRequests;
	/**
	 * Denominator of the "completed/total" text, taken from the profile row before
	 * setCountCompleted runs.
	 */
	private int totalCount;
	private String displayText;
	public int position;
	
	// View references
	private EvverelListView list;
	private EvverelListViewNoPull listUser;
	private ImageView add2Teams;
	private ImageView invite10Friends;
	private ImageView facebookConnect;
	private ImageView twitterConnect;
	private ImageView setProfilePic;
	private TextView accomplishedCount;
	private TextView noPhotosText;
	private Dialog completeDialog;
	private ActionBar actionBar;
	private NewsFeed mNewsFeed;
	private DropDownAdapter dropDownAdapter;
	
	private Intent currentIntent;
	
	private NewsFeedAdapter adapter;
	
	// Action bar actions
	private ActionBar.Action followAction;
	private ActionBar.Action unFollowAction;
	private ActionBar.Action settingsAction;
	
	private UpdateRunnable updateRunnable;
	
	// Used to store the cursor for next page load
	public String cursor;
	
	// Members for getting data into the feed
	private int type = 0;
	String idToUse;
	private String stringType = "";
	/**
	 * True for types 0 and 1. It stops loads from putting a follow action into the bar.
	 */
	private boolean noFollow = false;
	private boolean titleSet = false;
	/**
	 * Set after a load leaves the list empty or finished, so the next progressHandler message
	 * shows the empty view again.
	 */
	private boolean progressIndicatorHidden = false;
	private boolean myprofile = false;
	/**
	 * True for types 0 and 4, which show listUser instead of the pull-to-refresh list.
	 */
	private boolean useAlternativeList = false;
	/**
	 * Set once a load returned items. onResume reloads while it is false, even if doNotRefresh is
	 * set.
	 */
	public boolean feedLoaded = false;
	
	// Activities Codes
	public static final int TAKE_PICTURE = 0;
	/**
	 * File URI where the picker writes the cropped image. uploadPhoto reads it back from here.
	 */
	public Uri outputFileUri;
	
	
	@Override
	public void onStart() {
		super.onStart();
        // Starts an analytics session that onStop closes.
        FlurryAgent.onStartSession(this, GlobalUtil.FLURRY);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
    /**
     * updateRunnable is built here because onResume calls start on it, and onResume follows
     * onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
    	GlobalUtil.logHeap(this.getClass(), "NewsFeed onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsfeed);
        mNewsFeed = this;
        updateRunnable = new UpdateRunnable();
        
        countRequests = 0;
        
        setupViews();
        
    }
    
    /**
     * Reads the intent into type, idToUse and displayText, builds the bar actions and picks which
     * list shows. It then starts a detail view if the intent names a shareable item. For a VIEW
     * intent whose data contains "#id=ab12", the pattern captures "ab12" and the feed becomes type
     * 4. When the pattern does not match, type keeps its field default of 0.
     */
    private void setupViews() {
    	
    	currentIntent = getIntent();
        String action = currentIntent.getAction();
        
    	if (Intent.ACTION_VIEW.equals(action)) {
    		String dataString = currentIntent.getDataString();
    		Pattern pattern = Pattern.compile(".*#id=([0-9a-z]+).*");
    		Matcher matcher = pattern.matcher(dataString);
    		
    		if (matcher.find()) {
    			type = 4;
    			// The extras are written back into the intent because onResume reads "type" from
    			// currentIntent again. Without them, a VIEW launch would fall back to 0 on resume.
    			currentIntent.putExtra("type", 4);
    			currentIntent.putExtra("idOfItem", matcher.group(1));
    		}
    	} else {
    		type = currentIntent.getIntExtra("type", 0);
    	}
    	
        idToUse = currentIntent.getStringExtra("idOfItem");
        displayText = currentIntent.getStringExtra("displayText");
        
        actionBar = (ActionBar) findViewById(R.id.actionbar);
    	
    	// The returned adapter owns the title that setTitleText and the loads change.
    	dropDownAdapter = GlobalUtil.buildNavigation(actionBar, this, displayText);
        
        // Following needs a login, so a logged-out tap opens the log-in dialog instead. The
        // unfollow action skips that check, since switchFollow adds it only when the state is
        // "following".
        followAction = actionBar.newAction()
		.setIcon(R.drawable.follow)
		.setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem arg0) {
						
						if (GlobalUtil.loggedIn) {
							toggleFollow();
						} else {
							GlobalUtil.showLogInDialog(mNewsFeed);
						}
						return true;
					}
				});
        
        unFollowAction = actionBar.newAction()
		.setIcon(R.drawable.unfollow)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem arg0) {
				toggleFollow();
				return true;
			}
		});
        
        // Only the user's own feed, type 0, gets the settings gear.
        if (type == 0) {
	        settingsAction = actionBar.newAction()
			.setIcon(R.drawable.gear)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem arg0) {
					Intent homeIntent = new Intent(mNewsFeed, HomeSettings.class);
					startActivity(homeIntent);
					return true;
				}
			});
	        
	        actionBar.addAction(settingsAction);
        }
        
        list = (EvverelListView) getListView();
        list.setActivity(this);
        // A pull sends message 1, which starts requestPhotoData(true, ""). That is a top reload
        // rather than a next page, and it ends by calling onRefreshComplete.
        list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
        	
				public void onRefresh() {
					progressHandler.sendEmptyMessage(1);
				}
		});
        
        // Own profile and user feeds use the list view without pull to refresh
        if (type == 0 || type == 4) {
        	useAlternativeList = true;
        	
        	listUser = (EvverelListViewNoPull) findViewById(R.id.listUser);
        	listUser.setVisibility(View.VISIBLE);
        	listUser.setActivity(this);
        	listUser.setEmptyView(list.getEmptyView());
        	
        	list.setVisibility(View.GONE);
        }
        
        GlobalUtil.addShareAction(actionBar, this);
		
		noPhotosText = (TextView) findViewById(R.id.noPhotosYetText);
		
		notificationLayout = (RelativeLayout) findViewById(R.id.Notification);
		
		switchOnType(currentIntent);
		
		// Opens the shared item with request code 4. onActivityResult patches counts from that
		// result instead of reloading.
		if (currentIntent.hasExtra("shareableid")) {
			Intent detailIntent = new Intent(this, ItemDetailView.class);
			detailIntent.putExtra("shareableid", currentIntent.getStringExtra("shareableid"));
			detailIntent.putExtra("scrollToComment", currentIntent.getStringExtra("scrollToComment"));
			startActivityForResult(detailIntent, 4);
		}
    }
    
    /**
     * A null cursor means the feed is exhausted, so it hides the progress bar and passes an empty
     * list to addAll. Otherwise it counts the page and starts a next-page load from the cursor.
     */
    public void requestMore() {
    	
    	if (cursor == null) {
    		actionBar.setProgressBarVisibility(View.GONE);
    		
    		adapter.addAll(new ArrayList<>());
    	} else {
    		countRequests++;
    		new requestPhotoData(true).execute();
    	}
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.news_feed, menu);
        return true;
    }
	
	/**
	 * Refresh sends message 0, a full reload with no completion tag. Settings opens one of two
	 * screens depending on login state.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		
		switch (item.getItemId()) {
		
		case R.id.refresh:
			progressHandler.sendEmptyMessage(0);
			break;
		
		case R.id.settings:
			if (GlobalUtil.loggedIn) {
				Intent settingsActivity = new Intent(getBaseContext(),
						Preferences.class);
				startActivity(settingsActivity);
			} else {
				Intent settingsloggedOutActivity = new Intent(getBaseContext(),
						PreferencesLoggedOut.class);
				startActivity(settingsloggedOutActivity);
			}
			
			break;
		case R.id.invite:
			Intent inviteFriends = new Intent(getBaseContext(), ShareApp.class);
			startActivity(inviteFriends);
			break;
		case R.id.feedback:
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { getString(R.string.feedbackEmail) });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getString(R.string.feedbackEmailSubject));
			startActivity(Intent.createChooser(emailIntent, getString(R.string.feedbackChooser)));
			break;
		case R.id.log_out:
			if (item.getTitle().equals("Log in")) {
				GlobalUtil.showLogInDialog(this);
			} else {
				LoginUtil.LogoutListener.action(this);
			}
			
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Swaps the log item between log-in and log-out, and disables invite while logged out.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem item = menu.findItem(R.id.log_out);
		
		if (!GlobalUtil.loggedIn) {
			item.setIcon(R.drawable.ic_menu_login);
			item.setTitle(getString(R.string.logIn));
		} else {
			item.setIcon(R.drawable.ic_lock_power_off);
			item.setTitle(getString(R.string.logOut));
		}
		
		item = menu.findItem(R.id.invite);
		item.setEnabled(GlobalUtil.loggedIn);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Back finishes with no exit animation, and the key still goes on to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
		}

		return super.onKeyDown(keyCode, event);
	}
    
	/**
	 * Makes the next onResume skip its reload, provided the feed has already loaded. onResume
	 * clears the flag afterwards.
	 */
	public boolean doNotRefresh = false;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Request 4 returns from the detail view. On OK, the adapter row at GlobalUtil.position
    	// takes the new data, and doNotRefresh keeps the resume that follows from reloading the
    	// whole list.
    	if (requestCode == 4) {
    		
    		if (resultCode == Activity.RESULT_OK) {
    			
    			doNotRefresh = true;
    			
                if (adapter != null) {
                   adapter.changeCounts(GlobalUtil.position, GlobalUtil.newDataObject);
                }
            }
    		
    	} else if (requestCode == TAKE_PICTURE) {
    		
    		if (resultCode == Activity.RESULT_OK) {
    			
    			GlobalUtil.pictureAdded = true;
    			
    			new uploadPhoto(completeDialog).execute();
             }
    		
    	} else {
    		
    		// Every other request code goes to the superclass and then to GlobalUtil.mFacebook's
    		// authorize callback.
    		super.onActivityResult(requestCode, resultCode, data);

    		GlobalUtil.mFacebook.authorizeCallback(requestCode, resultCode, data);
    	}
     }
    
    private RelativeLayout notificationLayout;  
	
	/**
	 * Keeps the follow state from before a toggle. A message whose what is 0 puts the bar back to
	 * that state.
	 */
	private class FollowHandler extends Handler {
		
		private boolean following;
		
		public FollowHandler(boolean following) {
			this.following = following;
		}
		
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				switchFollow(following);
			}
		}
	};
    
	/**
	 * Flips the bar at once, then hands the request to GlobalUtil with a handler that can restore
	 * the old state. For example, with following true the bar shows the follow action while the
	 * handler keeps true.
	 */
	public void toggleFollow(boolean following, String stringType, String idToUse) {
    	
    	boolean newStatus = !following;
    	
    	try {
    		
    		switchFollow(newStatus);
    		
    		FollowHandler followHandler = new FollowHandler(following);
    		
    		GlobalUtil.toggleFollow(following, stringType, idToUse, this, followHandler);
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }
	
	public void toggleFollow() {
		toggleFollow(following, stringType, idToUse);
	}
    
    /**
     * Reads type, id and text from the new intent but does not repeat the VIEW parsing. No load
     * starts here, and the onResume that follows requests the feed.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        currentIntent = intent;
        type = currentIntent.getIntExtra("type", 0);
        idToUse = currentIntent.getStringExtra("idOfItem");
        displayText = currentIntent.getStringExtra("displayText");
        switchOnType(currentIntent);
        
        // the next load makes the new item's adapter and sets it on the list
        adapter = null;
    }
    
    /**
     * Stops polling and empties the image cache while the activity is hidden.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	
    	updateRunnable.stop();
    	ImageCache.cleanupCache();
    	System.gc();
    	
    	GlobalUtil.logHeap(this.getClass(), "NewsFeed onPause");
    }
    
    /**
     * Drops view and bar references and clears the bar's actions once the activity is gone.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// a load that ended after onPause started the thread again
    	updateRunnable.stop();
    	updateRunnable = null;
    	
    	if (!useAlternativeList) {
    		list.setActivity(null);
    	}
    	list = null;
    	
    	actionBar.removeAllActions();
    	actionBar = null;
    	
    	System.gc();
    	
    	GlobalUtil.logHeap(this.getClass(), "NewsFeed onDestroy");
    }
    
    /**
     * Reloads with message 2 unless doNotRefresh is set and the feed is already loaded. For
     * example, returning from the detail view with OK sets the flag after a load and skips the
     * reload, while the first resume always loads.
     */
    public void onResume() {
    	super.onResume();
    	
    	if (!NetworkUtil.checkNetworkStatus()) {
        	
    		GlobalUtil.displayNoNetworkDialog(this);
    		
    	} 
    	
    	
    	new GlobalUtil.updateLeftMenu(this, dropDownAdapter).execute();
    	
    	// A stored token after the flow started from the dialog marks the account as linked.
    	if (twitterAuthStart && !GlobalUtil.getSharedPreferences().getString("oauth_token", "").equals("")) {
   			GlobalUtil.twitterAuthed = true;
   			twitterAuthStart = false;
    	}
    	
    	updateRunnable.start();
    	
    	if (!doNotRefresh || !feedLoaded) {
	        progressHandler.sendEmptyMessage(2);
    	}
        doNotRefresh = false;
        
        // Takes type again from the intent, including any value that setupViews wrote back.
        type = currentIntent.getIntExtra("type", 0);
        
        GlobalUtil.logHeap(this.getClass(), "NewsFeed onResume");
    }
    
    /**
     * Runs the polling loop on one background thread. start does nothing while a thread exists.
     * stop sets the flag, wakes the sleep with an interrupt and drops the thread, so a later start
     * makes a new one.
     */
    private class UpdateRunnable implements Runnable {

		/**
		 * Written on the UI thread and read by the loop thread, hence volatile.
		 */
		private volatile boolean mStopped;
		private Thread mThread;

		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			
			while(!mStopped) {
				try {
					Thread.sleep(NOTIFICATION_CHECK_INTERVAL);

					// race condition prevention
					if (!mStopped) {
						new GlobalUtil.checkForNotification(notificationLayout, mNewsFeed, false, false).execute();
						
						try {
							// Game feeds also refresh their score title on every poll.
							if (type == 7) {
								new updateTitle().execute();
							}
						} catch (Exception e) {
							
						}
					}
				} catch (InterruptedException e) {}
			}
		}

		public void start() {
			if (mThread == null) {
				mStopped = false;
				mThread = new Thread(this, "UpdateRunnableNewsFeed");
				mThread.start();
			}
		}

		public void stop() {
			if (mThread != null) {
				mStopped = true;
				mThread.interrupt();
				mThread = null;
			}
		}
	};
    
	/**
	 * Index 0 holds the follow or unfollow action. With two actions present, the old one is
	 * removed before the new one goes in, and otherwise the new one is only inserted.
	 */
	public void switchFollow(boolean currentStatus) {
		
		if (actionBar.getActionCount() == 2) {
			actionBar.removeActionAt(0);
		}
		
		following = currentStatus;
		
		if (currentStatus) {
			actionBar.addAction(unFollowAction, 0);
		} else {
			actionBar.addAction(followAction, 0);
		}
		
	}
    
    private void setTitleText(String str) {
		dropDownAdapter.setTitle(str);
	}
    
    /**
     * Maps type to the request string and sets noFollow, myprofile or notification for the kinds
     * that need them. For example, type 7 with gameIsLive gives "game" and a 30000 ms poll. Values
     * outside the cases, such as 5, leave stringType as it was.
     */
    private void switchOnType(Intent currentIntent) {
    	
    	setTitleText(displayText);
    	
    	switch(type) { 
    		case 0:
    			stringType = "my";
    			noFollow = true;
    			myprofile = true;
    			
    			if (currentIntent.hasExtra("notification")) {
    				notification = true;
    			}
    			
    			break;
    		case 1:
    			stringType = "league";
    			noFollow = true;
    			break;
    		case 2:
    			stringType = "team";
    			break;
    		case 3:
    			stringType = "region";
    			break;
    		case 4:
    			stringType = "user";
    			break;
    		case 6:
    			stringType = "player";
    			break;
    		case 7:
    			boolean gameIsLive = currentIntent.getBooleanExtra("gameIsLive", false);
    			if (gameIsLive) {
    				NOTIFICATION_CHECK_INTERVAL = 30000;
    			}
    			stringType = "game";
    			break;
    		case 8:
    			stringType = "fantasyteam";
    			break;
    	}
    	
    }
    
    /**
     * Loads the feed. The one-argument constructor fetches the next page from cursor. The
     * two-argument one reloads from the start, where top marks a pull refresh and update carries
     * the "complete" tag.
     */
    private class requestPhotoData extends AsyncTask<Void, Integer, JSONUtil.SocialFeedData> {
		
		private boolean mMore = false;
		private boolean mTop = false;
		private String mUpdate;

		public requestPhotoData(boolean more) {
			mMore = more;
		}
		
		public requestPhotoData(boolean top, String update) {
			mTop = top;
			mUpdate = update;
		}
		
		@Override
		protected JSONUtil.SocialFeedData doInBackground(Void... params) {
			JSONUtil.SocialFeedData mFeedData = null;
			
			try {
				
				String json;
				if (mMore) {
					json = NetworkUtil.executeHTTPGet_PhotoData(idToUse, stringType, 20, cursor, mNewsFeed);
				} else {
					// A reload re-fetches everything paged so far. With countRequests at 2 the
					// limit is 60, and the first load asks for 20.
					int limit = Math.max(20, (countRequests+1)*20);
					json = NetworkUtil.executeHTTPGet_PhotoData(idToUse, stringType, limit, null, mNewsFeed);
				}
				mFeedData = JSONUtil.socialNewsFeedData(json, myprofile, mMore);
				
				// Written on the worker thread; requestMore reads it later on the UI thread.
				cursor = mFeedData.cursor;
				
			} catch (Exception e){
				e.printStackTrace();
			}
			
			return mFeedData;
		}
		
		protected void onProgressUpdate(Integer... progress) {
		}
		
		protected void onPostExecute(JSONUtil.SocialFeedData mFeedData) {
			
			try {
				
				// Skips all view work once the activity is finishing.
				if (isFinishing()) 
					return;
				
				if(mFeedData != null && mFeedData.list != null) {
					
					// User and own-profile feeds take their title from the user name in the
					// response.
					if (!titleSet && (type == 4 || type == 0)) {
						dropDownAdapter.setTitle(mFeedData.userName);
					}
					
					if (type == 7) {						
						dropDownAdapter.setTitle(mFeedData.gameScore);
					}
					
					// Follow state is taken only from full reloads of followable kinds, and game
					// feeds are excluded.
					if (type != 7 && !noFollow && !mMore) {
						switchFollow(mFeedData.favoritedStatus);
					}
					
					// An empty next page goes to addAll. An empty first load shows the no-photos
					// text and hides the loading empty view.
					if (mFeedData == null || mFeedData.list == null || mFeedData.list.size() == 0) {
						
						if (mMore && adapter != null) {
							
							progressIndicatorHidden = true;
							adapter.addAll(mFeedData.list);
						
						} else {
							
							progressIndicatorHidden = true;
							
							noPhotosText.setVisibility(View.VISIBLE);
							list.getEmptyView().setVisibility(View.INVISIBLE);
						}
					} else {
					
						// A reload with an adapter replaces its data, and a next page appends.
						// With no adapter yet, one is built and attached to whichever list is
						// visible.
						if (!mMore && adapter != null) {
							
							adapter.newData(mFeedData.list);
							
							if (mTop) {
								list.onRefreshComplete();
							}
								
								
						} else if (mMore && adapter != null) {
							
							adapter.addAll(mFeedData.list);
							
						} else {
			
							adapter = new NewsFeedAdapter(mFeedData.list, mNewsFeed, idToUse);
							
							adapter.setUserName(mFeedData.userName);
							
							if (useAlternativeList) {
								listUser.setAdapter(adapter);
							} else {
								list.setAdapter(adapter);
							}
							
						}
						
						// A notification launch scrolls to the item the response marks. Only type
						// 0 sets notification, and that type uses listUser.
						if (notification) {
							listUser.setSelection(mFeedData.notificationPosition);
						}
						
						feedLoaded = true;
					}
					
					actionBar.setProgressBarVisibility(View.GONE);
					
					// Restarts polling after a load. The field is null once onDestroy has run.
					if (updateRunnable != null) {
						updateRunnable.start();
					}
					
					try {
					
						// Only the "complete" tag from message 2 refreshes the completion dialog,
						// and only while one is open. The first row is assumed to be the profile
						// row, and errors are swallowed.
						if (mUpdate != null && !mUpdate.equals("") && completeDialog != null && mFeedData != null) {
							completeDialog.dismiss();
							showCompleteDialog((NewsFeedAdapter.ProfileNameRow) mFeedData.list.get(0));
						}
						
					} catch (Exception e) {
						
					}
					
					notification = false;
					
				 } else {
					 	
					 try {
						 showDialog(1);
					 } catch (Exception e) {
						 
					 }
					 
					 Log.d(LOG_TAG, "Something went wrong parsing news feed data");
				 }
			} catch (Exception e) {
				
			}
		}
	}
    
    /**
     * Fetches a game update and turns it into a title. A null result keeps the current title.
     */
    private class updateTitle extends AsyncTask<Void, Integer, String> {
		
		@Override
		protected String doInBackground(Void... arg0) {
			
			String title = null;
			
			try {
				
				title = JSONUtil.gameFeedTitle(NetworkUtil.executeHTTPGet_GameUpdate(idToUse, mNewsFeed));
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return title;
		}
		
		protected void onPostExecute(String res) {
			if (res != null) {
				dropDownAdapter.setTitle(res);
			}
		}
    }
    
    /**
     * Dialog 1 reports a network error, and its single button quits the activity.
     */
    protected Dialog onCreateDialog(int id) {

	    Dialog dialog;
	    switch(id) {
	    case 1:
	        dialog = new AlertDialog.Builder(this)
	            .setMessage(getString(R.string.networkErrorOccurred))

	            .setPositiveButton(getString(R.string.quitButton), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	finish();
	                }
	            })

	            .create();
	        break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}
    
    /**
     * Every message shows the progress bar and restores the empty view if a previous load hid it.
     * Message 0 is a plain reload, 1 is a pull reload and 2 is a reload tagged "complete".
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
        	
        	if (progressIndicatorHidden && list != null) {
				list.getEmptyView().setVisibility(View.VISIBLE);
			}
        	
        	if (actionBar != null) {
        		actionBar.setProgressBarVisibility(View.VISIBLE);
        	}
        	
        	switch (msg.what) {
			case 0:
				new requestPhotoData(false, "").execute();
				break;
			case 1:
				new requestPhotoData(true, "").execute();
				break;
			case 2:
				new requestPhotoData(false, "complete").execute();
				break;
			}
        }
    };
    
    /**
     * Builds the profile-completion dialog and hides the button for each step already done. The
     * dismiss listener clears completeDialog, so later tagged reloads no longer reopen the dialog.
     * A profile with 5 completed steps, or progress of at least 100, is dismissed right after
     * show.
     */
    public void showCompleteDialog(NewsFeedAdapter.ProfileNameRow profile) {
		
    	completeDialog = new Dialog(this);
    	
    	completeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	completeDialog.setContentView(R.layout.complete_profile);
    	completeDialog.setCancelable(true);
    	completeDialog.setOwnerActivity(this);
    	
    	completeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface arg0) {
				
				completeDialog = null;
			}
    	});
		
		TextView tv = (TextView) completeDialog.findViewById(R.id.CompleteProfile);
		tv.setTypeface(FontUtil.RobotoBold);
		
		tv = (TextView) completeDialog.findViewById(R.id.AccomplishedText);
		tv.setTypeface(FontUtil.RobotoRegular);
		
		accomplishedCount = (TextView) completeDialog.findViewById(R.id.AccomplishedCount);
		accomplishedCount.setTypeface(FontUtil.RobotoRegular);
		
		// totalCount must be set before setCountCompleted builds its text.
		totalCount = profile.count;
		
		setCountCompleted(profile.completed);
		
		facebookConnect = (ImageView) completeDialog.findViewById(R.id.facebookConnect);
		facebookConnect.setOnClickListener(new LoginUtil.LoginClickListener(this, null));
		if (profile.facebook) {
			facebookConnect.setVisibility(View.GONE);
		}
		
		twitterConnect = (ImageView) completeDialog.findViewById(R.id.twitterConnect);
		twitterConnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent prepareIntent = new Intent(mNewsFeed, PrepareRequestTokenActivity.class);
				// The flag lets onResume spot the saved token after the token activity returns.
				twitterAuthStart = true;
				mNewsFeed.startActivity(prepareIntent);
			}
		});
		if (profile.twitter) {
			twitterConnect.setVisibility(View.GONE);
		}
		
		add2Teams = (ImageView) completeDialog.findViewById(R.id.add2teams);
		add2Teams.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent homeIntent = new Intent(mNewsFeed, HomeSettings.class);
				mNewsFeed.startActivity(homeIntent);
			}
		});
		if (profile.addTeams) {
			add2Teams.setVisibility(View.GONE);
		}
		
		invite10Friends = (ImageView) completeDialog.findViewById(R.id.invite10friends);
		invite10Friends.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent shareIntent = new Intent(mNewsFeed, ShareApp.class);
				mNewsFeed.startActivity(shareIntent);
			}
		});
		if (profile.addFriends) {
			invite10Friends.setVisibility(View.GONE);
		}
		
		setProfilePic = (ImageView) completeDialog.findViewById(R.id.setprofilepic);
		setProfilePic.setOnClickListener(new ChangeProfilePicListener());
		if (profile.profilePic) {
			setProfilePic.setVisibility(View.GONE);
		}
		
		completeDialog.show();
		
		try {
			if (profile.completed == 5 || profile.completeProfileProgress >= 100) {
	    		completeDialog.dismiss();
	    	}
		} catch (Exception e) {
			
		}
		
	}
    
    /**
     * Asks a content picker for a square image cropped to 100x100, written to tempCapture.jpg on
     * external storage. The result comes back under TAKE_PICTURE.
     */
    public class ChangeProfilePicListener implements View.OnClickListener {
		
		public void onClick(View arg0) {
			
	    	Intent newPhoto = new Intent( Intent.ACTION_GET_CONTENT);
	    	newPhoto.setType("image/*");
	    	newPhoto.putExtra("crop", "true");
	    	newPhoto.putExtra("outputX", 100);
	    	newPhoto.putExtra("outputY", 100);
	    	newPhoto.putExtra("aspectX", 1);
	    	newPhoto.putExtra("aspectY", 1);
	    	newPhoto.putExtra("scale",true);
	    	File file = new File(Environment.getExternalStorageDirectory(), "tempCapture.jpg");
	    	outputFileUri = Uri.fromFile(file);
	    	newPhoto.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
	    	startActivityForResult( newPhoto, NewsFeed.TAKE_PICTURE );
		}
	}
    
    /**
     * Reads the picked file, re-encodes it as JPEG at quality 85, sends it as Base64 and then
     * confirms the profile with the returned value. Any failure makes the result "", which shows a
     * toast and finishes the activity.
     */
    public class uploadPhoto extends AsyncTask<Void, Integer, String> {
		
		private Dialog mDialog;
		
		public uploadPhoto(Dialog dialog) {
			mDialog = dialog;
		}
		
		@Override
		protected void onPreExecute() {
			// onActivityResult runs before onResume, so setting the flag here stops that resume
			// from starting a second load during the upload.
			doNotRefresh = true;
		}
	
		@Override
		protected String doInBackground(Void... params) {
			
			String result;
			InputStream is = null;
	
			try {
				ContentResolver cr = getContentResolver();
	
				is = cr.openInputStream(outputFileUri);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				Bitmap bitmapOrg = BitmapFactory.decodeStream(is);
				
				bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 85, baos);
				byte[] image = baos.toByteArray();
	
				String strbase64 = Base64.encodeBytes(image);
	
				result = NetworkUtil.executeHTTPPost_image_upload(strbase64);
				
				NetworkUtil.executeHTTPPost_confirmProfile(result, "");
	
			} catch (Exception e) {
				result = "";
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {}
				}
			}
	
			return result;
		}
	
		protected void onProgressUpdate(Integer... progress) {
	
		}
	
		protected void onPostExecute(String result) {
			
			// On success, the adapter shows the new image. A reload follows, tagged "complete"
			// when a dialog was passed in so its counts refresh.
			doNotRefresh = false;
			
			if (result != null && !result.equals("")) {
				
				adapter.newProfileImage(result);
				
				if (mDialog != null) {
					progressHandler.sendEmptyMessage(2);
				} else {
					progressHandler.sendEmptyMessage(0);
				}
			} else {
				
				Toast error = Toast.makeText(mNewsFeed,
						mNewsFeed
								.getString(R.string.errorCameraNotSupported),
						Toast.LENGTH_LONG);
				error.show();
				finish();
				
			}
			
		}
	}
    
    /**
     * Shows, for example, "3/5" in green, or "0/5" in red. It does nothing until the dialog has
     * created the count view.
     */
    public void setCountCompleted(int completed) {
		if (accomplishedCount != null) {
			accomplishedCount.setText(completed+"/"+totalCount);
			
			if (completed == 0) {
				accomplishedCount.setTextColor(Color.RED);
			} else {
				accomplishedCount.setTextColor(green);
			}
		}
	
	}
    
    /**
     * Marks the account as linked and reloads with the "complete" tag, so an open completion
     * dialog updates.
     */
    public void connectSuccess() {
		GlobalUtil.facebookAuthed = true;
		progressHandler.sendEmptyMessage(2);
	}
}
