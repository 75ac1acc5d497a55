/*
 * Shows one shared item or game chat as a list and lets a signed-in user like, comment on, share,
 * report and answer polls in it, then hands updated counts back when it closes. Intent extras pick
 * the item and seed the counts and like state. Every load goes through progressHandler, which
 * starts a requestDetailData task: the task fetches and parses the item off the main thread, then
 * fills or refreshes the DetailDataAdapter. After a load in a resumed activity, UpdateRunnable
 * posts a reload every REFRESH_DELAY milliseconds until onPause stops it. Comment, like, share,
 * report and poll-share calls each run as their own AsyncTask and share activity fields such as
 * shareableId, the share flags and mDetailView.
 */
package com.evverel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.adapter.DetailDataAdapter;
import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.Action;
import com.twitter.PrepareRequestTokenActivity;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.ImageCache;
import com.util.ImageUtil;
import com.util.JSONUtil;
import com.util.LoginUtil;
import com.util.MyImageCallback;
import com.util.NetworkUtil;

import java.net.URLEncoder;
import java.util.List;

public class ItemDetailView extends ListActivity {
    static final String LOG_TAG = "DetailView Activity";
    /**
     * Ids passed to showDialog and resolved in onCreateDialog; SOMETHING_LOADED_ERROR is for a
     * failure while rows are already shown, NOTHING_LOADED_ERROR for a failure before any rows
     * exist.
     */
    private static final int SOMETHING_LOADED_ERROR = 1;
    private static final int NOTHING_LOADED_ERROR = 2;
    public static final int PROGRESS = 3;
    private static final int SHARE_PROGRESS = 4;
    private static final int RATE_DIALOG = 5;
    /**
     * Built once in setupViews; onCreateDialog sets the message and returns these same objects for
     * PROGRESS and SHARE_PROGRESS.
     */
    private ProgressDialog dialog;
    private ProgressDialog shareDialog;
    /**
     * Set to this in onResume and to null in onPause, so it is non-null only while resumed; tasks
     * pass it to NetworkUtil, and a finished load restarts UpdateRunnable only when it is set.
     */
    private Activity mDetailView;
    ListView list;
    private DetailDataAdapter adapter;
    private ActionBar actionBar;
    /**
     * Only one of likeAction and unlikeAction sits in the action bar at a time, always at index 0,
     * as kept by setUserLike.
     */
    private Action likeAction;
    private Action unlikeAction;
    private Action shareAction;
    private Action commentAction;
    private RelativeLayout comment;
    private EditText commentField;
    private Button commentButton;
    private ToggleButton facebookCommentToggle;
    private ToggleButton twitterCommentToggle;
    private ToggleButton facebookToggle;
    private ToggleButton twitterToggle;
    private InputMethodManager imm;
    private Dialog pollDialog;
    public String imageUrl;
    public String gameTimeGameList;
    private String gameStatus;
    private String gameTime;
    public boolean gameLive;
    public String team1Score;
    public String team2Score;
    private String gameScore;

    /**
     * Poll-dialog share choices and comment share choices are kept apart; each network whose flag
     * is on adds 5 points to the toast shown for that action.
     */
    protected boolean facebookShareOn;
    protected boolean twitterShareOn;
    protected boolean facebookCommentShareOn;
    protected boolean twitterCommentShareOn;
    /**
     * Set when a share toggle starts the Twitter token activity; onResume then looks for a stored
     * oauth_token and, if one exists, turns Twitter sharing on and clears this flag.
     */
    protected boolean twitterAuthStart;
    /**
     * Held so sharePost can cancel a short-URL request that is still running before it starts
     * another.
     */
    private AsyncTask<Void, Integer, String> shortUrlTask;
    private UpdateRunnable updateRunnable;
    public static final int blueHeader = Color.rgb(0, 85, 255);
    public static final int greyHeader = Color.rgb(51, 51, 51);
    public static final int grey = Color.rgb(153, 153, 153);

    /**
     * Milliseconds between automatic reloads, so 15000 gives one refresh every 15 seconds.
     */
    int REFRESH_DELAY = 15000;
    /**
     * These counts start from intent extras, are replaced by each successful load, change locally
     * on like and comment, and are handed back by setResults.
     */
    public int upCount = 0;
    public int answerCount = 0;
    public int commentCount = 0;
    private String shareableId;
    /**
     * initialSet is true after an initial setUserLike added a like-type action without removing
     * anything; the first load uses it to decide whether index 0 already holds one to replace.
     */
    private boolean itemUserHasLiked = false;
    private boolean initialSet = false;
    private boolean isComment;
	/**
	 * One-shot scroll requests from the intent; the load that acts on them clears isComment and
	 * isCommentVote.
	 */
	private boolean isCommentVote;
	private String commentVoteId;
    /**
     * When true, loads use the game-chat request instead of the detail request.
     */
    private boolean gameChat;
    /**
     * False until setUserLike runs; the first load sets the like action from the server only if
     * nothing set it earlier.
     */
    private boolean userLikeSet;
    /**
     * galleryImageId goes to the parser on the first fetch only and is then cleared; imageId is
     * sent with short-URL requests.
     */
    public String galleryImageId = null;
    public String imageId = null;

    /**
     * Created on the main thread, so each message starts its load from there. msg.what becomes the
     * task's mWhat: 1 asks for a scroll to the comments after loading, and 0 is a plain refresh.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            actionBar.setProgressBarVisibility(View.VISIBLE);
            new requestDetailData(msg.what).execute();
        }
    };

    @Override
    public void onStart()
    {
        super.onStart();
        // Opens an analytics session for the time the screen is visible; onStop closes it.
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
    	GlobalUtil.logHeap(this.getClass(), "ItemDetailView onCreate Beg");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.itemdetailview);
        
        userLikeSet = false;

        // setupViews must run before setupDetails, because setUserLike, which both may call, needs
        // the action bar that setupViews finds.
        setupViews();

        // set up the Runnable to update the real-time updates
        updateRunnable = new UpdateRunnable();

        // Hide the keyboard
        getWindow().setSoftInputMode(
     		   WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Kept for the show and hide keyboard calls in the comment panel handlers.
        imm = (InputMethodManager)getSystemService(
        		Context.INPUT_METHOD_SERVICE);
        
        setupDetails();
    }
    
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	Window window = getWindow();
 	   	// Asks for a 32-bit RGBA window surface.
 	   	window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override 
    public void onNewIntent(Intent intent) {
   		// setIntent must come first so that setupDetails reads the new extras; userLikeSet is
   		// cleared so the like state can be set again from them.
   		setIntent(intent);
   		userLikeSet = false;
   		setupDetails();
    }
    
    private void setupDetails() {
        
        Intent i = getIntent();
        // A shareableid extra wins over gameid; with neither, the previous shareableId is kept.
        if (i.hasExtra("shareableid")) {
            shareableId = i.getStringExtra("shareableid");
        } else if (i.hasExtra("gameid")) {
        	shareableId = i.getStringExtra("gameid");
        }
        if (i.hasExtra("galleryimageid")) {
        	galleryImageId = i.getStringExtra("galleryimageid");
        }
        // Missing extras fall back to false, null or 0, so a plain intent resets the scroll
        // requests and the counts.
        isComment = i.getBooleanExtra("scrollToComment", false);
        isCommentVote = i.getBooleanExtra("scrollToCommentVote", false);
        commentVoteId = i.getStringExtra("scrollToCommentVoteId");
        gameChat = i.getBooleanExtra("gameChat", false);
        if (i.hasExtra("userHasLiked")) {
        	boolean userHasLiked = i.getBooleanExtra("userHasLiked", false);
        	// Passes initial as false, so index 0 is removed first; in onCreate that slot holds
        	// the like action that setupViews just added from the same extra.
        	setUserLike(userHasLiked,false);
        }
        upCount = i.getIntExtra("upCount", 0);
        answerCount = i.getIntExtra("answerCount", 0);
        commentCount = i.getIntExtra("commentCount", 0);
        // Stored in GlobalUtil's static fields, not in this activity.
        GlobalUtil.position = i.getIntExtra("position", 0);
        GlobalUtil.pagerPosition = i.getIntExtra("pagerPosition", 0);
    }

    /**
     * Builds the action bar actions and the comment panel with its share toggles, and wires their
     * listeners; it is called only from onCreate.
     */
    private void setupViews() {
        dialog = new ProgressDialog(this);
        shareDialog = new ProgressDialog(this);
    	actionBar = (ActionBar)findViewById(R.id.actionbar);
    	// A title tap ends the screen the same way Back does, through setResults.
    	actionBar.setOnTitleClickListener(new OnClickListener() { 
    		  @Override 
    		  public void onClick(View arg0) { 
    			  setResults(); 
    		  } 
    	}); 
    	actionBar.setTitle(getString(R.string.itemDetailViewTitle));
        actionBar.setTitleTypeface(FontUtil.RobotoBold);
        // Liking needs a signed-in user; otherwise the login dialog is shown instead.
        likeAction = actionBar.newAction().setIcon(R.drawable.like)
        	.setOnMenuItemClickListener(new OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					if (GlobalUtil.loggedIn) {
						toggleLike(true);
						} else {
							GlobalUtil.showLogInDialog(ItemDetailView.this);
						}
					return true;
				}
        	});
        unlikeAction = actionBar.newAction().setIcon(R.drawable.unlike)
        	.setOnMenuItemClickListener(new OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					toggleLike(false);
					return true;
				}
        	});
        // Opens the comment panel, focuses the field and forces the keyboard up; signed-out users
        // get the login dialog instead.
        commentAction = actionBar.newAction().setIcon(R.drawable.comment)
                	.setOnMenuItemClickListener(new OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					if (GlobalUtil.loggedIn) {
						comment.setVisibility(View.VISIBLE);
						commentField.requestFocus();
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
	        					InputMethodManager.HIDE_IMPLICIT_ONLY);
						} else {
							GlobalUtil.showLogInDialog(ItemDetailView.this);
						}
					return true;
				}
        	});
        // Comment and share are added here; the like or unlike action is later inserted at index
        // 0, ahead of them.
        actionBar.addAction(commentAction);
        shareAction = actionBar.newAction().setIcon(R.drawable.share)
        	.setOnMenuItemClickListener(new OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					sharePost();
					return true;
				}
        	});
        actionBar.addAction(shareAction);
        list = getListView();
        actionBar.setProgressBarVisibility(View.VISIBLE);
        comment = (RelativeLayout)findViewById(R.id.Comment);
        commentField = (EditText)findViewById(R.id.commentField);
        commentField.setTypeface(FontUtil.RobotoRegular);
        commentButton = (Button)findViewById(R.id.CommentButton);
        commentButton.setTypeface(FontUtil.RobotoRegular);
        TextView shareOn = (TextView)findViewById(R.id.shareText);
        facebookCommentToggle = (ToggleButton)findViewById(R.id.facebookCommentToggle);
        twitterCommentToggle = (ToggleButton)findViewById(R.id.twitterCommentToggle);
        // A comment toggle starts checked only when the account is linked and the user left it on
        // the last time a comment was posted.
        facebookCommentShareOn = GlobalUtil.facebookAuthed && GlobalUtil.facebookCommentLast();
	    twitterCommentShareOn = GlobalUtil.twitterAuthed && GlobalUtil.twitterCommentLast();
	    facebookCommentToggle.setChecked(facebookCommentShareOn);
        twitterCommentToggle.setChecked(twitterCommentShareOn);
        facebookCommentToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					// Checking while unlinked starts the login flow and unchecks the button; that
					// setChecked(false) runs this listener again with isChecked false, which
					// clears the flag.
					if (isChecked) {
						if (GlobalUtil.facebookAuthed) {
							facebookCommentShareOn = true;
						} else {
							imm.hideSoftInputFromWindow(
									buttonView.getWindowToken(), 0);
							new LoginUtil.LoginClickListener(
									ItemDetailView.this, null).action();
							facebookCommentToggle.setChecked(false);
						}
					} else {
						facebookCommentShareOn = false;
					}
			}     	
        });
        twitterCommentToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					if (isChecked) {
						if (GlobalUtil.twitterAuthed) {
							twitterCommentShareOn = true;
						} else {
							imm.hideSoftInputFromWindow(
									buttonView.getWindowToken(), 0);
							// Marks the pending token request so that onResume can turn sharing on
							// once a token is stored.
							twitterAuthStart = true;
							Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
							startActivity(i);
							twitterCommentToggle.setChecked(false);
						}
					} else {
						twitterCommentShareOn = false;
					}
			}     	
        });
        shareOn.setTypeface(FontUtil.RobotoBold);
        commentButton.setTypeface(FontUtil.RobotoRegular);
        // Forces the keyboard up on every touch; returning false lets the field still handle the
        // touch itself.
        commentField.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
    					InputMethodManager.HIDE_IMPLICIT_ONLY);
				return false;
			}
		});
        commentButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String commentText = commentField.getText().toString();
				// Text made only of spaces or other unaccepted characters is ignored, with no
				// message to the user.
				if (isPrintable(commentText)) {
					try {
						// This progress dialog is closed by the detail load that follows the
						// comment request.
						showDialog(PROGRESS);
					} catch(Exception e) {}
					// The chosen toggles are saved as the starting state for the next comment
					// panel.
					GlobalUtil.setFacebookCommentLast(
							facebookCommentShareOn);
					GlobalUtil.setTwitterCommentLast(
							twitterCommentShareOn);
					new requestComment(commentText).execute();
					// Counted before the server answers; requestComment undoes this if posting
					// fails, and the next load replaces it with the server's count.
					commentCount++;
					imm.hideSoftInputFromWindow(commentField.getWindowToken(), 0);
					comment.setVisibility(View.GONE);
					commentField.setText("");
				}
			}
		});
		// Seeds the like action with initial true, so nothing is removed before it is added.
		Intent i = getIntent();
		if (i.hasExtra("userHasLiked")) {
			boolean userHasLiked = i.getBooleanExtra("userHasLiked", false);
			setUserLike(userHasLiked,true);
		}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Every activity result is passed to the shared mFacebook object's authorizeCallback,
            // whatever the request code.
            GlobalUtil.mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail_view, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
		switch (item.getItemId()) {
	    case R.id.refresh:
	    	// what 0 asks for a plain reload with no scroll.
	    	progressHandler.sendEmptyMessage(0);
	        break;
	    case R.id.report:
		    new flagContent().execute();
	        break;
	    case R.id.settings:
	    	// Signed-in and signed-out users get different settings screens.
	    	if (GlobalUtil.loggedIn) {
		        Intent settingsActivity = 
		        		new Intent(getBaseContext(),
		        				Preferences.class);
		        startActivity(settingsActivity);
	    	} else {
		        Intent settingsloggedOutActivity = 
			        	new Intent(getBaseContext(),
			        		PreferencesLoggedOut.class);
			    startActivity(settingsloggedOutActivity);
	    	}
	        break;
	    default:
	      handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.report);
        // Report is usable only when signed in; this runs each time the menu is prepared.
        item.setEnabled(GlobalUtil.loggedIn);
        return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Sends a report for the current item in the background; the result is neither read nor shown.
	 */
	private class flagContent extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			try {
				NetworkUtil.executeHTTPGet_flagContent(shareableId, mDetailView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
	
    /**
     * Signed-out users get the login dialog. Otherwise any short-URL request still running is
     * cancelled, so only the newest one reaches the share chooser.
     */
    public void sharePost() {
		try {
			if (GlobalUtil.loggedIn) {
				if (shortUrlTask != null) {
					shortUrlTask.cancel(true);
				}
				shortUrlTask = new requestShortUrl().execute();
			} else {
				GlobalUtil.showLogInDialog(this);
			}
		} catch (Exception e) {}
	}
    
    /**
     * Fetches a short link for the item and, if one comes back, opens the system share chooser
     * with it.
     */
    public class requestShortUrl extends AsyncTask<Void, Integer, String> {
    	@Override
        protected void onPreExecute() {
            try {
            	showDialog(SHARE_PROGRESS);
        	} catch (Exception e) {}
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            try {
                result = NetworkUtil.executeHTTPPost_shortUrl(shareableId, imageId, mDetailView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result means the request failed or threw, so no chooser opens; the progress
            // dialog is dismissed either way.
            if (!result.equals("") && !isCancelled()) {
            	try {
            		Intent intent = new Intent(Intent.ACTION_SEND);
            		intent.setType("text/plain");
            		// JSONUtil.shortUrl parses the raw response to get the text that is shared.
            		intent.putExtra(Intent.EXTRA_TEXT, JSONUtil.shortUrl(result));
                    startActivity(Intent.createChooser(intent, mDetailView.getString(R.string.shareChooserText)));
            	} catch (Exception e) {}
            }
            try { dismissDialog(SHARE_PROGRESS); } catch(Exception e) {}   
        }
    }
    
    /**
     * Puts a like-type action at index 0: unlike when the user has liked, since that is the action
     * then offered, and like otherwise. When initial is false, the action already at index 0 is
     * removed first, so the slot keeps exactly one such action. Initial true is for the first
     * insertion, when no like-type action is there yet.
     */
    public void setUserLike(boolean userHasLiked, boolean initial) {
    	userLikeSet = true;
    	initialSet = initial;
		if (!initial) {
			actionBar.removeActionAt(0);
		}
		if (userHasLiked) {
			actionBar.addAction(unlikeAction, 0);
		} else {
			actionBar.addAction(likeAction, 0);
		}
		itemUserHasLiked = userHasLiked;
    }
    
	/**
	 * Does nothing until the first load has created the adapter. The request gets !like, the state
	 * before this tap, so liking sends false. The count and the adapter change at once, without
	 * waiting for the server.
	 */
	public void toggleLike(boolean like) {
		if (adapter != null) {
			new requestLike(shareableId, !like).execute();
			if (like) {
				upCount++;
				adapter.increaseUpCount();
			} else {
				upCount--;
				adapter.decreaseUpCount();
			}
			setUserLike(like, false);
		}
	}
    
    // True if the text holds at least one letter, digit or one of the accepted punctuation marks
    static boolean isPrintable(String s) {
    	// Checks the first character, then recurses on the rest, so the result is true if any
    	// character qualifies. For example, "  a" fails on both spaces and succeeds on a, while an
    	// empty string ends the recursion with false.
    	boolean result = false;
	    if (s.length() != 0 &&
	    	(Character.isLetterOrDigit(s.charAt(0)) || 
	    	s.charAt(0) == '!' || 
	   	    s.charAt(0) == '?' || 
	   	    s.charAt(0) == '/' || 
	   	    s.charAt(0) == ':' || 
	   	    s.charAt(0) == ';' || 
	   	    s.charAt(0) == ')' || 
	   	    s.charAt(0) == '(' || 
	   	    s.charAt(0) == '$' ||
	   	    s.charAt(0) == '&' ||
	   	    s.charAt(0) == '%' ||
	   	    s.charAt(0) == '@' ||
	   	    isPrintable(s.substring(1)))) {
	    	result = true;
	    }
	    return result;
    }
    
    
    /**
     * The returned Intent carries no extras; the values travel through the static
     * GlobalUtil.newDataObject. overridePendingTransition(0, 0) after finish drops the closing
     * animation.
     */
    public void setResults() {
		Intent data = new Intent();
		GlobalUtil.NewDataObject obj = new GlobalUtil.NewDataObject();
		obj.cheerCount = upCount;
		obj.answerCount = answerCount;
		obj.commentCount = commentCount;
		obj.userHasLiked = itemUserHasLiked;
		obj.gameTime = gameTime;
		obj.gameTimeGameList = gameTimeGameList;
		obj.gameStatus = gameStatus;
		obj.team1Score = team1Score;
		obj.team2Score = team2Score;
		obj.gameScore = gameScore;
		obj.gameLive = gameLive;
		GlobalUtil.newDataObject = obj;
	    setResult(RESULT_OK, data);
	    finish();
	    overridePendingTransition(0, 0);
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back runs setResults, which finishes the activity, before the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	setResults();
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // This local shadows the dialog field, so the field is reached below as this.dialog.
        Dialog dialog;
        // Called once per id; later showDialog calls reuse the dialog returned here.
        switch(id) {
        // Error after rows are shown: Continue just closes the dialog and keeps the current list,
        // while Quit finishes the activity.
        case SOMETHING_LOADED_ERROR:
			dialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.networkErrorOccurred))
			.setNegativeButton(getString(R.string.quitButton), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.setPositiveButton(getString(R.string.continueButton), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				   try {
				   dialog.dismiss();
				   } catch (Exception e) {}
					}
				})
			.create();
			break;
		// Error with no rows yet: Retry posts another load through progressHandler.
		case NOTHING_LOADED_ERROR:
			dialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.networkErrorOccurred))
			.setNegativeButton(getString(R.string.quitButton), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
					}
				})
			.setPositiveButton(getString(R.string.retryButton), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					progressHandler.sendEmptyMessage(0);
				    try {
						dialog.dismiss();
				    } catch (Exception e) {}
					}
					})
			.create();
			break;
		// Returns the ProgressDialog made in setupViews, with the adding-comment message.
		case PROGRESS:
			this.dialog.setMessage(getString(R.string.addingCommentProgress));
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog = this.dialog;
			break;
		case SHARE_PROGRESS:
            shareDialog.setMessage(getString(R.string.preparingShareOptions));
            shareDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog = shareDialog;
			break;
		// Cannot be cancelled with Back; OK opens the store page for com.evverel, and No Thanks
		// closes the dialog.
		case RATE_DIALOG:
	    	dialog = new AlertDialog.Builder(ItemDetailView.this)
		    .setCancelable(false)
			.setTitle(getString(R.string.rateDialogTitle))
			.setMessage(getString(R.string.rateDialogPrompt))
			.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		        	   dialog.cancel();
		        	   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evverel"));
		        	   startActivity(intent);
		           }
		        })
		    .setNegativeButton(getString(R.string.noThanksButton), new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		                dialog.cancel();
		           }
		       })
			.create();
	    	break;
		default:
			dialog = null;
			break;
        }
        return dialog;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Each cleanup is wrapped because adapter and pollDialog may not exist yet. Clearing
    	// mDetailView keeps a load that finishes later from restarting the update thread, and
    	// stop() ends the current thread.
    	try {
		adapter.pausePhotoCycle();
    	} catch (Exception e) {}
    	try {
    		pollDialog.dismiss();
    	} catch (Exception e) {}
	    mDetailView = null;
	    
	    // The image cache is cleared on every pause as well as on destroy.
	    ImageCache.cleanupCache();
	    
	    updateRunnable.stop();
    	System.gc();
    	GlobalUtil.logHeap(this.getClass(), "ItemDetailView onPause End");
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	ImageCache.cleanupCache();
    	
    	// With updateRunnable null, a load that finishes later skips its start call.
    	updateRunnable = null;
    	System.gc();
    	GlobalUtil.logHeap(this.getClass(), "ItemDetailView onDestroy End");
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		mDetailView = this;
	    // Resuming always starts a fresh load, and that load restarts the update thread when it
	    // finishes.
	    progressHandler.sendEmptyMessage(0);
	    // Back from the Twitter token activity: a non-empty stored oauth_token means linking
	    // worked, so both share flags and both toggles go on. Without a token the flag stays set
	    // and is checked again on the next resume.
	    if (twitterAuthStart) {
			SharedPreferences settings = GlobalUtil.getSharedPreferences();
			if (!settings.getString("oauth_token", "").equals("")) {
			    twitterShareOn = true;
			    twitterCommentShareOn = true;
				GlobalUtil.twitterAuthed = true;
				twitterAuthStart = false;
				// twitterToggle exists only after a poll dialog has been shown.
				if (twitterToggle != null) {
					twitterToggle.setChecked(true);
				}
				if (twitterCommentToggle != null) {
					twitterCommentToggle.setChecked(true);
				}
			}
		}
    }
    
    private String ellipsize(String s, int maxLength) {
    	// Cuts to maxLength characters and adds one ellipsis character, so "abcdef" with 3 gives
    	// "abc…" of length 4; strings at or under the limit come back unchanged.
    	if (s.length() > maxLength) {
    		return s.substring(0, maxLength) + "\u2026";
    	} else {
    		return s;
    	}
    }
    
    /**
     * Shows the confirmation after a poll vote: the chosen answer, its percentage, the rank text
     * pos and share toggles. index picks the vote in poll.votes and must be in range. Position 1
     * gets the blue header and a 5-point toast; any other position gets the grey header.
     */
    public void showPollConfirm(final DetailDataAdapter.PollRow poll, final int index, int position, final String pos, final DetailDataAdapter.PollHolder pollHolder) {
		String question = poll.question;
    	String answer = poll.votes.get(index).text;
		final String voteId = poll.votes.get(index).voteId;
		String votePercentage = poll.votes.get(index).votePercentage + "%";
		pollDialog = new Dialog(this);
		pollDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pollDialog.setContentView(R.layout.poll_confirmation);
		pollDialog.setCancelable(false);
		pollDialog.setOwnerActivity(this);
	    ImageView headerBackground = (ImageView)pollDialog.findViewById(R.id.HeaderBackground);
	    TextView yourAnswerIsText = (TextView)pollDialog.findViewById(R.id.YourAnswerIsText);
	    TextView positionText = (TextView)pollDialog.findViewById(R.id.PositionText);
	    TextView percentageText = (TextView)pollDialog.findViewById(R.id.PercentageText);
	    yourAnswerIsText.setTypeface(FontUtil.RobotoRegular);
	    positionText.setTypeface(FontUtil.LimerickExtraBoldItalic);
	    percentageText.setTypeface(FontUtil.LimerickExtraBold);
	    if (position == 1) {
	    	headerBackground.setBackgroundColor(blueHeader);
	    	GlobalUtil.showPointToast(mDetailView, 5);
	    } else {
	    	headerBackground.setBackgroundColor(greyHeader);
	    }
	    positionText.setText(pos + " ");
	    percentageText.setText(votePercentage);

	    ImageView pollImage = (ImageView)pollDialog.findViewById(R.id.PollImage);
	    TextView questionText = (TextView)pollDialog.findViewById(R.id.QuestionText);
	    TextView answerChosen = (TextView)pollDialog.findViewById(R.id.AnswerChosen);
	    questionText.setTypeface(FontUtil.RobotoRegular);
	    answerChosen.setTypeface(FontUtil.RobotoBold);
	    // Loads the item image into the dialog's thumbnail asynchronously.
	    ImageUtil.imageCache.loadAsync(imageUrl, new MyImageCallback(this, pollImage, MyImageCallback.THUMBNAIL, 50), this);
	    // The question is cut to 90 characters and the answer to 25, each followed by an ellipsis
	    // when cut.
	    questionText.setText(ellipsize(question,90));
	    answerChosen.setText(ellipsize(answer,25));
	    TextView shareFacebookTextFacebook = (TextView) pollDialog.findViewById(R.id.shareFacebookTextFacebook);
	    TextView shareTwitterTextTwitter = (TextView) pollDialog.findViewById(R.id.shareTwitterTextTwitter);
	    final TextView pointBonusFacebook = (TextView) pollDialog.findViewById(R.id.pointBonusFacebook);
	    final TextView pointBonusTwitter = (TextView) pollDialog.findViewById(R.id.pointBonusTwitter);
	    pointBonusFacebook.setTypeface(FontUtil.LimerickExtraBoldItalic);
	    pointBonusTwitter.setTypeface(FontUtil.LimerickExtraBoldItalic);
	    facebookToggle = (ToggleButton)pollDialog.findViewById(R.id.facebookToggle);
	    twitterToggle = (ToggleButton)pollDialog.findViewById(R.id.twitterToggle);
	    // Poll share toggles start checked only if the account is linked and its default is on;
	    // the bonus text is blue when a toggle is on and grey when it is off.
	    facebookShareOn = (GlobalUtil.facebookAuthed && GlobalUtil.facebookDefault());
	    twitterShareOn = (GlobalUtil.twitterAuthed && GlobalUtil.twitterDefault());
	    facebookToggle.setChecked(facebookShareOn);
	    twitterToggle.setChecked(twitterShareOn);
		if (facebookToggle.isChecked()) {
	    	pointBonusFacebook.setTextColor(blueHeader);
	    } else {
	    	pointBonusFacebook.setTextColor(grey);
	    }
	    if (twitterToggle.isChecked()) {
	    	pointBonusTwitter.setTextColor(blueHeader);
	    } else {
	    	pointBonusTwitter.setTextColor(grey);
	    }
	    facebookToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					// Same pattern as the comment toggles: when unlinked, login starts, and the
					// unchecking call re-enters with false, which greys the bonus text.
					if (isChecked) {
						if (GlobalUtil.facebookAuthed) {
							facebookShareOn = true;
							pointBonusFacebook.setTextColor(blueHeader);
						} else {
							new LoginUtil.LoginClickListener(
									ItemDetailView.this, null).action();
							facebookToggle.setChecked(false);
						}
					} else {
						facebookShareOn = false;
						pointBonusFacebook.setTextColor(grey);
					}
			}     	
        });

	    twitterToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					if (isChecked) {
						if (GlobalUtil.twitterAuthed) {
							twitterShareOn = true;
							pointBonusTwitter.setTextColor(blueHeader);
						} else {
							// Sets twitterAuthStart so that onResume can check this toggle once a
							// token is stored.
							twitterAuthStart = true;
							Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
							startActivity(i);
							twitterToggle.setChecked(false);
						}
					} else {
						twitterShareOn = false;
						pointBonusTwitter.setTextColor(grey);
					}
			}     	
        });
	    shareFacebookTextFacebook.setTypeface(FontUtil.RobotoRegular);
	    shareTwitterTextTwitter.setTypeface(FontUtil.RobotoRegular);
	    pointBonusFacebook.setTypeface(FontUtil.RobotoBold);
	    pointBonusTwitter.setTypeface(FontUtil.RobotoBold);
	    ImageView doneButton = (ImageView)pollDialog.findViewById(R.id.DoneButton);
	    // Done sends the share choice for the vote, closes the dialog, shows 5 points per network
	    // shared (0, 5 or 10), may show the rating dialog, then refreshes the poll row.
	    doneButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	try{
					// PollShare reads the share flags when it runs in the background, not when it
					// is created.
					new PollShare(voteId).execute();
			    	pollDialog.dismiss();
					int points = 0;
			    	if (facebookShareOn) {
			            	points += 5;
			            	}
			            	if (twitterShareOn) {
			            		points += 5;
			            	}
			            	if (points > 0) {
			            		GlobalUtil.showPointToast(mDetailView, points);
			            	}
			            	if (GlobalUtil.showRateDialog()) {
								try {
									showDialog(RATE_DIALOG);
								} catch(Exception e) {}
							}
					pollHolder.setTitle(poll);
			    	adapter.notifyDataSetChanged();
	        	} catch(Exception e) {}
	        }
	      });
	    try {
	    	pollDialog.show();
	    } catch (Exception e1) {}
	}
	
	/**
	 * Sends the share choices for one vote id, where "yes" marks a network to share to and an
	 * empty string one not to. The result is always false and is not used.
	 */
	public class PollShare extends AsyncTask<Void, Integer, Boolean> {
		private String mId;
		
		public PollShare(String id) {
			mId = id;
		}
		
		protected Boolean doInBackground(Void... urls) {
            try {
            	String facebookShare = "";
            	String twitterShare = "";
            	if (facebookShareOn) {
            			facebookShare = "yes";
            			}
            	if (twitterShareOn) {
            		twitterShare = "yes";
            	}
				NetworkUtil.executeHTTPPost_pollShare(mId, facebookShare, twitterShare, mDetailView);
            } catch (Exception e) {
                    e.printStackTrace();
            }
            return false;
		}
	}
	
	/**
	 * Checks both Facebook toggles and turns their flags on after a successful link. The null
	 * checks matter for the poll toggle, which exists only once a poll dialog has been shown.
	 */
	public void connectSuccess() {
		if (facebookToggle != null) {
			facebookToggle.setChecked(true);
			facebookShareOn = true;
		}
		if (facebookCommentToggle != null) {
			facebookCommentToggle.setChecked(true);
			facebookCommentShareOn = true;
		}
	}
	
	/**
	 * Posts one comment. onPreExecute shows the point toast before the server answers, 5 points
	 * per selected network.
	 */
	public class requestComment extends AsyncTask<Void, Integer, String> {
		private String mText;
		
		public requestComment(String text) {
			mText = text;
		}
		
    	@Override
        protected void onPreExecute() {
			try {
				actionBar.setProgressBarVisibility(View.VISIBLE);
        	} catch(Exception e) {}
			int points = 0;
	    	if (facebookCommentShareOn) {
	            	points += 5;
	            	}
	            	if (twitterCommentShareOn) {
	            		points += 5;
	            	}
	            	if (points > 0) {
	            		GlobalUtil.showPointToast(mDetailView, points);
	            	} 
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";

            try {
                // URLEncoder turns spaces into +, which are then rewritten as %20, so "hi there"
                // becomes "hi+there" and then "hi%20there". A typed + was already encoded as %2B,
                // so the rewrite leaves it alone.
                String text = URLEncoder.encode(mText, "UTF-8");
                text = text.replaceAll("\\+", "%20");
                String facebookShare = "";
            	String twitterShare = "";
            	if (facebookCommentShareOn) {
            			facebookShare = "yes";
            			}
            	if (twitterCommentShareOn) {
            		twitterShare = "yes";
            	}
                result = NetworkUtil.executeHTTPPost_comment(shareableId, text, facebookShare, twitterShare);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
        	// An empty result covers both an exception and an empty server answer.
        	if (result.equals("")) {
        		// not posted: the count goes back and the text stays for another try
        		commentCount--;
        		commentField.setText(mText);
        		comment.setVisibility(View.VISIBLE);
        		try {
        			showDialog(SOMETHING_LOADED_ERROR);
        		} catch (Exception e) {}
        	}
        	// Reloads with what 1 whether or not the post worked; that load also dismisses the
        	// progress dialog and scrolls to the comments.
        	progressHandler.sendEmptyMessage(1);
        }
	}
	
    /**
     * Loads the item with retries, copying counts and game state into the activity fields as it
     * parses, then fills or updates the list on the main thread.
     */
    private class requestDetailData extends AsyncTask<Void, Integer,
            List<DetailDataAdapter.DetailRow>> {
        /**
         * userHasLiked and commentVotedOn are kept from the parsed response for onPostExecute.
         */
        private boolean userHasLiked;
        private int commentVotedOn;
        private int numTries = 0;
        private int mWhat;

        public requestDetailData(int what) {
        	mWhat = what;
        }
        
        @Override
        protected List<DetailDataAdapter.DetailRow> doInBackground(Void... params) {
            List<DetailDataAdapter.DetailRow> mFeedData = null;
            // Tries until data arrives, the tries run out or the task is cancelled. With
            // numRetries of 3, numTries 0, 1 and 2 pass the check, giving three attempts. A failed
            // attempt sleeps waitBetweenRetries before the next check, including after the last
            // one.
            while (mFeedData == null && numTries++ < GlobalUtil.numRetries && 
                    !isCancelled()) {
                try {
                	String response;
                	if (gameChat) {
                    response = NetworkUtil.executeHTTPGet_GameChat(
                            shareableId, mDetailView);
                	}else {
                    response = NetworkUtil.executeHTTPGet_DetailData(
                            shareableId, mDetailView);
                	}
                    JSONUtil.DetailData data = JSONUtil.shareableDetailData(response,isCommentVote,commentVoteId,galleryImageId);
                    
                    // the gallery image id is only passed on the first fetch
                    galleryImageId = null;
                    mFeedData = data.list;
                    // These writes replace the locally adjusted counts with the server's values.
                    upCount = data.upCount;
                    answerCount = data.answerCount;
                    commentCount = data.commentCount;
                    gameTime = data.gameTime;
                    gameTimeGameList = data.gameTimeGameList;
                    gameStatus = data.gameStatus;
                    gameLive = data.gameLive;
                    team1Score = data.team1Score;
                    team2Score = data.team2Score;
                    gameScore = data.gameDetailScore;
                    userHasLiked = data.userHasLiked;
                    commentVotedOn = data.commentVotedOn;
                    imageUrl = data.imageUrl;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mFeedData == null) {
                    try {
                        Thread.sleep(GlobalUtil.waitBetweenRetries);
                    } catch (Exception e) {}
                }
            }
            return mFeedData;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(List<DetailDataAdapter.DetailRow> mFeedData) {
            // An empty list counts as a failure. With rows already shown, the error offers
            // Continue; with none, it offers Retry.
            if (mFeedData == null || mFeedData.size() == 0) {
                if (adapter != null) {
                    try {
                        showDialog(SOMETHING_LOADED_ERROR);
                    } catch (Exception e) {}
                } else {
                    try {
                        showDialog(NOTHING_LOADED_ERROR);
                    } catch (Exception e) {}
                    }
                Log.d(LOG_TAG, "Something went wrong with parsing item detail " +
                        "data");
            } else {
                if (adapter != null) {
                    adapter.newData(mFeedData);
                } else {
                	// The first successful load creates the adapter; later loads hand it new rows.
                	adapter = new DetailDataAdapter(mFeedData, 
                            ItemDetailView.this,shareableId);
                    list.setAdapter(adapter);
                    // If no extra or earlier call set the like action, the server's like state
                    // sets it now.
                    if (!userLikeSet) {
                    	setUserLike(userHasLiked, !initialSet);
                    }
                }
            }

            try {
                // Closes the comment progress dialog if it is open.
                if (dialog.isShowing()) {
                    dismissDialog(PROGRESS);
                }
            } catch (Exception e) {}
        	
            // only a resumed detail refreshes: onPause stopped the thread, onResume's load starts it again
            if (updateRunnable != null && mDetailView != null) { updateRunnable.start(); }
            // what 1 or a scrollToComment intent selects row 3, or the row count when there are
            // fewer rows, so 2 rows select 2; isComment is cleared so the scroll happens once.
            if (mWhat == 1 || isComment) {
            	isComment = false;
            	if (list != null && adapter != null) {
            	if (3 <= adapter.getCount()) {
            		list.setSelection(3);
            		} else {
            			list.setSelection(adapter.getCount());
            		}
            	}
            }
            // Same clamp for a comment vote: the row index from the parser, capped at the row
            // count.
            if (isCommentVote) {
            	isCommentVote = false;
            	if (list != null && adapter != null) {
            	if (commentVotedOn <= adapter.getCount()) {
            		list.setSelection(commentVotedOn);
            		} else {
            			list.setSelection(adapter.getCount());
            		}
            	}
            }
            // Hides the spinner that handleMessage turned on.
            actionBar.setProgressBarVisibility(View.GONE);
        }
    }

  	/**
  	 * Sends a like change; mUserHasLiked is the state before the tap, as passed by toggleLike. The
  	 * result is not used.
  	 */
  	private class requestLike extends AsyncTask<Void, Integer, String> {
  		private String mShareableId;
  		private boolean mUserHasLiked;
  		
  		public requestLike(String shareableId, boolean userHasLiked) {
  			mShareableId = shareableId;
  			mUserHasLiked = userHasLiked;
  		}
  		
        @Override
        protected String doInBackground(Void... params) {
            String result = "";

            try {
                result = NetworkUtil.executeHTTPGet_LikeShareable(
                        mShareableId, mUserHasLiked, mDetailView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    
    /**
     * Background thread that posts a reload to progressHandler every REFRESH_DELAY milliseconds
     * until stopped. start and stop are called from the main thread, and mStopped is volatile so
     * the loop sees the stop.
     */
    private class UpdateRunnable implements Runnable {
        private volatile boolean mStopped;
        private Thread mThread;

        public void run() {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (!mStopped) {
                try {
                    Thread.sleep(REFRESH_DELAY);
                    // Rechecked after the sleep so that a stop during the wait posts no reload;
                    // stop's interrupt also cuts the sleep short.
                    if (!mStopped) {
                        progressHandler.sendEmptyMessage(0);
                    }
                } catch (InterruptedException e) {}
            }
        }

        public void start() {
            // Calling start while a thread is running does nothing, so each load's call to start
            // keeps a single thread.
            if (mThread == null) {
                mStopped = false;
                mThread = new Thread(this, "UpdateRunnableDetailView");
                mThread.start();
            }
        }

        /**
         * Clearing mThread lets a later start create a new thread.
         */
        public void stop() {
            if (mThread != null) {
                mStopped = true;
                mThread.interrupt();
                mThread = null;
            }
        }
    }
    
}
