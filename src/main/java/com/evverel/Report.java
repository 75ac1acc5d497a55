/*
 * Runs the screen for composing a post: a headline, a description, an optional poll of up to five
 * answers, tags and a photo, which it then sends to the server with optional Facebook and Twitter
 * sharing. setupViews starts loading the phone contacts, wires the fields and action bar, then
 * either uploads a shared image or fetches a default one. Picking, capturing or receiving a photo
 * runs uploadPhoto, which stores the server's imageId. Tags go to ReportComplete and come back
 * through onNewIntent. shareAction validates and runs shareReport, which waits on the sync lock
 * until any running upload clears photoUploadInprogress.
 */
package com.evverel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.Action;
import com.twitter.PrepareRequestTokenActivity;
import com.util.Base64;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.ImageUtil;
import com.util.JSONUtil;
import com.util.JSONUtil.DefaultImage;
import com.util.JSONUtil.ImageDetail;
import com.util.LoginUtil;
import com.util.MyImageCallback;
import com.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class Report extends Activity {
	private Intent intent;
	private InputMethodManager imm;
	private ActionBar actionBar;
	private Action facebookAction;
	private Action unFacebookAction;
	private Action twitterAction;
	private Action unTwitterAction;
	private ImageView image;
	private ProgressBar progress;
	private EditText titleBox;
	private TextView descriptionBox;
	private TextView tagBox;
	private RelativeLayout tagBoxLayout;
	private TextView titleBoxCount;
	private ImageView choosePhoto;
	private ImageView photoOverlay;
	private ImageView reportX;
	private ImageView newUserOverlay;
	private FrameLayout postFrame;
	private boolean facebookShareOn;
	private boolean twitterShareOn;
	protected boolean twitterAuthStart;
	private ProgressDialog mProgressDialog;
	private EditText question1Box;
	private EditText question2Box;
	private EditText question3Box;
	private EditText question4Box;
	private EditText question5Box;
	/**
	 * Sent to ReportComplete with the other two tag maps and replaced wholesale when newInfoAction
	 * receives tag results.
	 */
	private HashMap<String,String> mapOfNamesToIds = new HashMap<String,String>();
	/**
	 * Keys are tagged ids and values are their types; findTeamPlayerLeagueTag and getTaggedList
	 * both read it.
	 */
	private HashMap<String,String> mapOfIdsToTypes = new HashMap<String,String>();
	/**
	 * Passed to ReportComplete and replaced from the returned intent like the other tag maps; this
	 * class only carries it back and forth.
	 */
	private HashMap<String, HashMap<String,String>> deletedContacts = new HashMap<String, HashMap<String,String>>();
	/**
	 * Lock for photoUploadInprogress: shareReport waits on it in the background and uploadPhoto's
	 * onPostExecute notifies it when an upload ends.
	 */
	private Object sync = new Object();
	private boolean photoUploadInprogress;
	/**
	 * Dialog ids given to showDialog and request codes given to startActivityForResult are
	 * separate number spaces, so equal values across the two groups do not clash.
	 */
	private static final int DIALOG_PROGRESS = 0;
	protected static final int TAKE_PICTURE = 3;
	private static final int CHOOSE_PHOTO_SOURCE = 3;
	protected static final int PICK_PICTURE = 4;
	protected static final int TWITTER_AUTH = 2;
	protected static final int TAG_ACTION = 0;
	/**
	 * Filled by getContacts and set back to null in onDestroy and after a successful post;
	 * gettingContacts and contactsSync are updated and notified when loading finishes.
	 */
	public static List<HashMap<String,String>> contacts = null;
	public static boolean gettingContacts = false; 
	public static Object contactsSync = new Object();
	private boolean isPoll = false;
	/**
	 * Ids of the validation dialogs that shareAction shows, each built in onCreateDialog.
	 */
	private static final int NO_TEXT_ENTERED = 1;
	private static final int TITLE_TOO_LONG = 2;
	private static final int MINIMUM_2_ANSWERS = 4;
	private static final int DEFAULT_PHOTO = 5;
	private static final int AT_LEAST_1_TEAM_TAG = 6;
	protected Uri outputFileUri;
	protected String imageId;
	protected String teamGameId;
	protected String typeOfId;
	protected String teamName;
	/**
	 * True until a photo is uploaded or chosen, or the default photo is confirmed; while true,
	 * shareAction warns about the default photo and a team, league or player tag replaces the
	 * image.
	 */
	protected boolean firstEntry;
	private Report mActivity;
	/**
	 * Written by the headline watcher; it stays 0 until the headline first changes, which
	 * shareAction treats as within the limit.
	 */
	protected int remainingTitleLength;
	
	public void onCreate(Bundle icicle) {
		GlobalUtil.logHeap(this.getClass(),"Report onCreate");
		super.onCreate(icicle);
		setContentView(R.layout.report);
		mActivity = this;
		//the camera's file, when Android recreated this screen while the camera was open
		if (icicle != null) {
			// Restored before setupViews runs, so the ACTION_SEND branch there can still overwrite
			// it with the shared stream.
			outputFileUri = icicle.getParcelable("outputFileUri");
		}
		setupViews(icicle);
	}

	private void setupViews(Bundle icicle) {
		//get a thread started to retrieve the contacts from the native address book
		new getContacts().execute();
		//define the variables from the XML objects
		actionBar = (ActionBar)findViewById(R.id.actionbar);
		// Tapping the title closes the screen without posting.
		actionBar.setOnTitleClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Report.this.finish();
			}
		});
		actionBar.setTitle("New Post");
		actionBar.setTitleTypeface(FontUtil.RobotoBold);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		titleBoxCount = (TextView)findViewById(R.id.TitleBoxCount);
		titleBox = (EditText)findViewById(R.id.TitleBox);
		titleBoxCount.setTypeface(FontUtil.RobotoRegular);
		titleBox.setTypeface(FontUtil.RobotoBold);
		// Counts down from 90 on each change, e.g. 95 characters give -5 in red; shareAction then
		// refuses with TITLE_TOO_LONG.
		titleBox.addTextChangedListener(new TextWatcher() {
			private int maxLength = 90;
			@Override
			public void afterTextChanged(Editable arg0) {
				String s = arg0.toString();
				remainingTitleLength = maxLength - s.length();
				titleBoxCount.setText(String.valueOf(remainingTitleLength));
				if (remainingTitleLength < 0) {
					titleBoxCount.setTextColor(Color.RED);
				} else {
					titleBoxCount.setTextColor(Color.WHITE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});
		descriptionBox = (TextView)findViewById(R.id.DescriptionBox);
		descriptionBox.setTypeface(FontUtil.RobotoRegular);
		final LinearLayout question1Layout = (LinearLayout)findViewById(R.id.Question1Layout);
		final LinearLayout question2Layout = (LinearLayout)findViewById(R.id.Question2Layout);
		final LinearLayout question3Layout = (LinearLayout)findViewById(R.id.Question3Layout);
		final LinearLayout question4Layout = (LinearLayout)findViewById(R.id.Question4Layout);
		final LinearLayout question5Layout = (LinearLayout)findViewById(R.id.Question5Layout);
		// All five layouts reuse the id PollQuestionBox, so each box is looked up inside its own
		// layout.
		question1Box = (EditText)question1Layout.findViewById(R.id.PollQuestionBox);
		question2Box = (EditText)question2Layout.findViewById(R.id.PollQuestionBox);
		question3Box = (EditText)question3Layout.findViewById(R.id.PollQuestionBox);
		question4Box = (EditText)question4Layout.findViewById(R.id.PollQuestionBox);
		question5Box = (EditText)question5Layout.findViewById(R.id.PollQuestionBox);
		question5Box.setTypeface(FontUtil.RobotoRegular);
		// Chains the boxes: text in one reveals the next layout, and clearing one pulls the later
		// answers up.
		setupQuestionBox(question1Box,question2Layout,question2Box);
		setupQuestionBox(question2Box,question3Layout,question3Box);
		setupQuestionBox(question3Box,question4Layout,question4Box);
		setupQuestionBox(question4Box,question5Layout,question5Box);
		tagBoxLayout = (RelativeLayout)findViewById(R.id.TagBoxLayout);
		tagBox = (TextView)findViewById(R.id.TagBox);
		// Starts as an empty string so the cast in the tag click listener yields "" rather than
		// null before any tags exist.
		tagBox.setTag("");
		// Opens ReportComplete with the current tag maps and display text; newInfoAction reads
		// back the same extra keys.
		tagBoxLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Report.this,ReportComplete.class);
				i.putExtra("mapOfIdsToTypes",mapOfIdsToTypes);
				i.putExtra("mapOfNamesToIds", mapOfNamesToIds);
				i.putExtra("deletedContacts",deletedContacts);
				i.putExtra("taggedDisplay",(String)tagBox.getTag());
				startActivity(i);
				overridePendingTransition(0,0);
			}
		});
		image = (ImageView)findViewById(R.id.Image);
		progress = (ProgressBar)findViewById(R.id.Progress);
		choosePhoto = (ImageView)findViewById(R.id.ChoosePhoto);
		photoOverlay = (ImageView)findViewById(R.id.PhotoOverlay);
		reportX = (ImageView)findViewById(R.id.ReportX);
		ImageView photoSelector = (ImageView)findViewById(R.id.photoSelector);
		photoSelector.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				hideOverlayAction();
				showDialog(CHOOSE_PHOTO_SOURCE);
			}
		});
		newUserOverlay = (ImageView)findViewById(R.id.NewUserOverlay);
		postFrame = (FrameLayout)findViewById(R.id.PostFrame);
		// Dims the post area with a black layer at alpha 192 of 255 and shows the new-user hint
		// until either view is tapped.
		if (GlobalUtil.showShareOverlay()) {
			postFrame.setForeground(new ColorDrawable(Color.argb(192, 0, 0, 0)));
			newUserOverlay.setVisibility(View.VISIBLE);
			newUserOverlay.setOnClickListener(new HideOverlayListener());
			postFrame.setOnClickListener(new HideOverlayListener());
		}
		//set-up the action bar actions
		firstEntry = true;
		actionBarActions(icicle);
		intent = getIntent();
		Bundle extras = intent.getExtras();
		final String action = intent.getAction();
		// A photo shared from another app is uploaded at once when logged in; otherwise the screen
		// shows a toast, finishes and asks the user to log in.
		if (Intent.ACTION_SEND.equals(action)) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				if (GlobalUtil.loggedIn) {
					outputFileUri = extras.getParcelable(Intent.EXTRA_STREAM);
					progress.setVisibility(View.VISIBLE);
					photoUploadInprogress = true;
					firstEntry = false;
					new uploadPhoto().execute();
				} else {
					Toast t = Toast.makeText(mActivity, getString(R.string.mustBeLoggedIn), Toast.LENGTH_LONG);
					t.show();
					finish();
					GlobalUtil.showLogInDialog(this);
				}
			}
		} else {
			// Any other launch asks the server for a default image, so the post has a photo even
			// if none is chosen.
			new getDefaultImage().execute();		
		}
	}
	
	/**
	 * Makes nextQuestionLayout follow whether questionBox has text, and shifts answers up when it
	 * is emptied. Clearing A in A,B,C sets box1 to B, which re-shows layout2; clearing box2 then
	 * pulls C into it. The result is B, C, an empty visible third box and a hidden fourth layout.
	 */
	private void setupQuestionBox(final EditText questionBox, final LinearLayout nextQuestionLayout, final EditText nextBox) {
		questionBox.setTypeface(FontUtil.RobotoRegular);
		questionBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				String s = editable.toString();
				if (s.length()>0) {
					nextQuestionLayout.setVisibility(View.VISIBLE);
				} else {
					nextQuestionLayout.setVisibility(View.GONE);
					// Runs inside this watcher, so the setText calls in transferText fire this
					// box's watcher and the next box's watcher before this call returns.
					transferText(nextBox, questionBox);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}});
	}
	
	/**
	 * Moves only non-empty text. The target is set before the source is cleared, so the target's
	 * watcher reveals its successor before the source's watcher cascades further.
	 */
	private void transferText(EditText from, EditText to) {
		String fromString = from.getText().toString();
		if (!fromString.equals("")) {
			to.setText(fromString);
			from.setText("");
		}
	}

	public void onResume() {
		super.onResume();
		// Keeps the soft keyboard closed whenever the screen comes back to the front.
		imm.hideSoftInputFromWindow(titleBox.getWindowToken(), 0);
		//oauth_token will have a value if authorised on Twitter
		//twitterAuthStart makes it a bit like a semaphore so that upon resumes, you'll know if you should turn it on
		if (twitterAuthStart && !GlobalUtil.getSharedPreferences().getString("oauth_token","").equals("")) {
			// The flag is set only by the Twitter action before it opens the authorization screen,
			// so a stored token turns sharing on only after that flow.
			twitterShareOn = true;
			GlobalUtil.twitterAuthed = true;
			twitterAuthStart = false;
			toggleTwitter(true);
		}
	}	
	
	/**
	 * These three values are read back in onCreate and actionBarActions when Android recreates the
	 * screen.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("facebookShareOn", facebookShareOn);
		outState.putBoolean("twitterShareOn", twitterShareOn);
		outState.putParcelable("outputFileUri", outputFileUri);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static contact list so it is not kept after this screen is gone.
		contacts = null;
		unbindDrawables(findViewById(R.id.RootView));
        System.gc();
		GlobalUtil.logHeap(this.getClass(),"Report onDestroy");
	}
	
	/**
	 * Walks the view tree depth first, detaching background drawables and removing children after
	 * they have been visited. Each call catches its own exceptions, so a failing child does not
	 * stop its siblings.
	 */
	private void unbindDrawables(View view) {
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (Exception e) {
			
		}
    }
	
	/**
	 * Builds two actions per network, an unpressed one that turns sharing on and a pressed one
	 * that turns it off; toggleFacebook and toggleTwitter swap them at fixed positions.
	 */
	private void actionBarActions(Bundle icicle) {
		facebookAction = actionBar.newAction()
			.setIcon(R.drawable.action_facebook)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					if (GlobalUtil.facebookAuthed) {
						toggleFacebook(true);
					} else {
						// Without Facebook authorization the icon starts login instead;
						// connectSuccess turns sharing on once login completes.
						new LoginUtil.LoginClickListener(Report.this,null).action();
					}
					return true;
				}
		});
		unFacebookAction = actionBar.newAction()
		.setIcon(R.drawable.action_facebook_pressed)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				toggleFacebook(false);
				return true;
			}
		});
		twitterAction = actionBar.newAction()
		.setIcon(R.drawable.action_twitter)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				if (GlobalUtil.twitterAuthed) {
					toggleTwitter(true);
				} else {
					// Marks that authorization was started here so onResume can switch sharing on
					// when the token appears.
					twitterAuthStart = true;
					Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
					startActivity(i);
				}
				return true;
			}
		});
		unTwitterAction = actionBar.newAction()
		.setIcon(R.drawable.action_twitter_pressed)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				toggleTwitter(false);
				return true;
			}
		});
		Action shareAction = actionBar.newAction()
		.setIcon(R.drawable.post)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				shareAction();
				return true;
			}
		});
		// The post action is added before the toggles, which then insert their icons at positions
		// 0 and 1 ahead of it.
		actionBar.addAction(shareAction);
		//use the saved setting when restoring, else the user's preferred setting (only when authed)
		if (icicle != null) {
			facebookShareOn = icicle.getBoolean("facebookShareOn");
			twitterShareOn = icicle.getBoolean("twitterShareOn");
		} else {
			// A fresh screen shares only where the account is authorized and the user's default is
			// on.
			facebookShareOn = (GlobalUtil.facebookAuthed && GlobalUtil.facebookDefault());
			twitterShareOn = (GlobalUtil.twitterAuthed && GlobalUtil.twitterDefault());
		}
		toggleFacebook(facebookShareOn);
		toggleTwitter(twitterShareOn);
	}

	/**
	 * Checks in a fixed order and shows the first failing dialog: empty headline, headline too
	 * long, default photo unchanged, too few poll answers, then no team, league or player tag.
	 * Only when all pass does it show the spinner and run shareReport. Confirming the default
	 * photo clears firstEntry and calls this again, so the later checks still apply.
	 */
	private void shareAction() {
		if (titleBox.getText().toString().length() == 0) {
			try {
				showDialog(NO_TEXT_ENTERED);
			} catch (Exception e) {
			}
		} else if (remainingTitleLength<0) {
			try {
				showDialog(TITLE_TOO_LONG);
			} catch (Exception e) {
			}
		} else if (firstEntry) {
			try {
				showDialog(DEFAULT_PHOTO);
			} catch (Exception e) {
			}
		} else if (ifPollAndNotValid()) {
			try {
				showDialog(MINIMUM_2_ANSWERS);
			} catch (Exception e) {
			}
		} else if (findTeamPlayerLeagueTag().notFound){
			try {
				showDialog(AT_LEAST_1_TEAM_TAG);
			} catch (Exception e) {
			}
		} else {
			try {
				showDialog(DIALOG_PROGRESS);
			} catch (Exception e) {
			}
			new shareReport().execute();
		}
	}
	
	/**
	 * Also sets isPoll, which shareReport sends. An empty first answer means no poll and never
	 * fails. Only the case of a first answer without a second can fail here.
	 */
	private boolean ifPollAndNotValid() {
		boolean notValid = false;
		String answer1 = question1Box.getText().toString();
		String answer2 = question2Box.getText().toString();
		String answer3 = question3Box.getText().toString();
		String answer4 = question4Box.getText().toString();
		String answer5 = question5Box.getText().toString();
		if (answer1.length()>0) {
			isPoll = true;
			if (answer2.length()<=0) {
				//with a single answer the empty ones compare equal, so this reports too few answers
				notValid = duplicateAnswer(answer1,answer2,answer3,answer4,answer5);
			}
		} else {
			isPoll = false;
		}
		return notValid;
	}
	
	/**
	 * Returns the first tag of type team, league or player. HashMap order is unspecified, so with
	 * several such tags which one wins can vary. If none matches, notFound stays true and id and
	 * type hold the last entry examined, or "" when the map is empty.
	 */
	private TeamPlayer findTeamPlayerLeagueTag() {
		Set<Entry<String, String>> set = mapOfIdsToTypes.entrySet();
		TeamPlayer teamPlayer = new TeamPlayer();
		for (Entry<String, String> e : set) {
			teamPlayer.id = e.getKey();
			teamPlayer.type = e.getValue();
			if (teamPlayer.type != null) {
				if (	teamPlayer.type.equals("team") ||
						teamPlayer.type.equals("league") ||
						teamPlayer.type.equals("player")) {
					teamPlayer.notFound = false;
					break;
				}
			}
		}
		return teamPlayer;
	}
		
	/**
	 * Result holder for findTeamPlayerLeagueTag; the defaults describe "no tag found".
	 */
	private class TeamPlayer {
		public boolean notFound = true;
		public String id = "";
		public String type = "";
	}
	
	
	/**
	 * Compares all ten pairs of the five answers and is true if any two are equal, including two
	 * empty answers.
	 */
	private boolean duplicateAnswer(String answer1,String answer2, String answer3, String answer4, String answer5) {
		return (answer1.equals(answer2) ||
				answer1.equals(answer3) ||
				answer1.equals(answer4) ||
				answer1.equals(answer5) ||
				answer2.equals(answer3) ||
				answer2.equals(answer4) ||
				answer2.equals(answer5) ||
				answer3.equals(answer4) ||
				answer3.equals(answer5) ||
				answer4.equals(answer5));
	}

	/**
	 * Swaps the icons at position 0 and keeps facebookShareOn in step, so callers only pass the
	 * wanted state.
	 */
	public void toggleFacebook(boolean facebook) {
		if (facebook) {
			facebookShareOn = true;
			actionBar.removeAction(facebookAction);
			actionBar.addAction(unFacebookAction,0);
		} else{
			facebookShareOn = false;
			actionBar.removeAction(unFacebookAction);
			actionBar.addAction(facebookAction,0);
		}
	}
	
	/**
	 * Same swap as toggleFacebook, at position 1 so Twitter always sits after Facebook.
	 */
	public void toggleTwitter(boolean twitter) {
		if(twitter) {
			twitterShareOn = true;
			actionBar.removeAction(twitterAction);
			actionBar.addAction(unTwitterAction,1);
		} else{
			twitterShareOn = false;
			actionBar.removeAction(unTwitterAction);
			actionBar.addAction(twitterAction,1);
		}
	}

	/**
	 * Calls GlobalUtil.hideShareOverlay, the counterpart of the showShareOverlay check in
	 * setupViews, and removes the dim layer and hint right away.
	 */
	private void hideOverlayAction() {
		GlobalUtil.hideShareOverlay();
		newUserOverlay.setVisibility(View.GONE);
		postFrame.setForeground(null);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// outputFileUri was set to the capture file before the camera opened and survives
		// recreation through onSaveInstanceState.
		if (requestCode == TAKE_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				firstEntry = false;
				progress.setVisibility(View.VISIBLE);
				photoUploadInprogress = true;
				new uploadPhoto().execute();
			}
		} else if (requestCode == PICK_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				// A gallery pick replaces outputFileUri with the chosen content URI before the
				// upload reads it.
				Uri selectedImageUri = data.getData();
				firstEntry = false;
				outputFileUri = selectedImageUri;
				progress.setVisibility(View.VISIBLE);
				photoUploadInprogress = true;
				new uploadPhoto().execute();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			// Any other request code goes to the Facebook session's authorizeCallback, completing
			// a login started from this screen.
			GlobalUtil.mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Android calls this once per id and reuses the dialog on later showDialog calls. An unknown
	 * id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case CHOOSE_PHOTO_SOURCE: 
			dialog = new AlertDialog.Builder(Report.this)
				.setTitle(getString(R.string.choosePhotoTitle))
				.setItems(R.array.choose_photo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent imagePicker = new Intent(Report.this,ImagePicker.class);
							// The current image and actor details go to the picker only after
							// firstEntry has been cleared.
							if (!firstEntry) {
								imagePicker.putExtra("defImageId", imageId);
								imagePicker.putExtra("id", teamGameId);
								imagePicker.putExtra("type", typeOfId);
								imagePicker.putExtra("title", teamName);
							}
							startActivity(imagePicker);
							break;
						case 1:
							Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes to a fixed file whose URI is stored first, so
							// onActivityResult can upload it without data from the result intent.
							outputFileUri = Uri.fromFile(new File("/sdcard/tmp"));				
							captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
							startActivityForResult(captureIntent, TAKE_PICTURE);
							break;
						case 2:
							Intent newPhoto = new Intent(Intent.ACTION_GET_CONTENT);
							newPhoto.setType("image/*");
							newPhoto.putExtra("scale",true);
							startActivityForResult(newPhoto,PICK_PICTURE);
							break;
						}
					}
				}).create();
			break;
		case DIALOG_PROGRESS:
			// Kept in a field so shareReport can dismiss it when the post finishes.
			mProgressDialog = new ProgressDialog(Report.this);
			mProgressDialog.setMessage(getString(R.string.sharingProgress));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog = mProgressDialog;
			break;
		case NO_TEXT_ENTERED:
			dialog = new AlertDialog.Builder(Report.this)
			.setMessage(getString(R.string.errorMessageNoHeadline))
			.setPositiveButton(getString(R.string.backButton), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			}).create();
			break;
		case TITLE_TOO_LONG:
			dialog = new AlertDialog.Builder(Report.this)
			.setMessage(getString(R.string.errorMessageHeadlineTooLong))
			.setPositiveButton(getString(R.string.backButton), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			}).create();
			break;
		case MINIMUM_2_ANSWERS:
			dialog = new AlertDialog.Builder(Report.this)
			.setMessage(getString(R.string.errorMessageMinimum2Answers))
			.setPositiveButton(getString(R.string.backButton), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			}).create();
			break;
		case DEFAULT_PHOTO:
			dialog = new AlertDialog.Builder(Report.this)
			.setMessage(getString(R.string.warningPhotoNotChanged))
			.setPositiveButton(getString(R.string.warningPhotoNotChangedPositive), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Clearing the flag lets the repeated shareAction pass the default-photo check
					// and go on to the remaining checks.
					firstEntry = false;
					shareAction();
				}
			})
			.setNegativeButton(getString(R.string.warningPhotoNotChangedNegative), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
						// Declining the default photo opens the photo source chooser straight
						// away.
						showDialog(CHOOSE_PHOTO_SOURCE);
					} catch (Exception e) {
					}
				}
			}).create();
			break;
		case AT_LEAST_1_TEAM_TAG:
			dialog = new AlertDialog.Builder(Report.this)
			.setMessage(getString(R.string.errorMessageAtLeast1TeamTag))
			.setPositiveButton(getString(R.string.backButton), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			}).create();
			break;
		default:
			dialog = null;
        }
        return dialog;
    }
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Uses a 32-bit window pixel format for the screen's images.
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
	//handles tags and pictures passed back through a new intent
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so the getIntent call in newInfoAction reads it instead of the
		// launch intent.
		setIntent(intent);
		newInfoAction();
	}

	/**
	 * Handles three kinds of returned data, and the first matching extra wins: tag results, a user
	 * picture to upload, or a server image id. Only the picture path starts an upload. The
	 * image-id path sets imageId directly and leaves photoUploadInprogress alone.
	 */
	private void newInfoAction() {
		intent = getIntent();
		if (intent.hasExtra("taggedDisplay")) {
			tagBox.setText(intent.getStringExtra("taggedDisplay"));
			tagBox.setTag(intent.getStringExtra("taggedDisplay"));
			mapOfIdsToTypes = (HashMap<String, String>) intent.getSerializableExtra("mapOfIdsToTypes");
			mapOfNamesToIds = (HashMap<String, String>) intent.getSerializableExtra("mapOfNamesToIds");
			deletedContacts = (HashMap<String, HashMap<String, String>>) intent.getSerializableExtra("deletedContacts");
			// While the default photo is still in place, a team, league or player tag swaps in
			// that entity's image.
			if (firstEntry) {
				TeamPlayer tp = findTeamPlayerLeagueTag();
				if (!tp.notFound) {
					new getSingleImage(tp.type,tp.id).execute();
				}
			}
		} else if (intent.hasExtra("userPicture")) {
			firstEntry = false;
			outputFileUri = Uri.parse(intent.getStringExtra("outputFileUri"));
			progress.setVisibility(View.VISIBLE);
			photoUploadInprogress = true;
			new uploadPhoto().execute();
		} else if (intent.hasExtra("imgId")) {
			firstEntry = false;
			removeChoosePhotoShowX();
			imageId = intent.getStringExtra("imgId");
			teamGameId = intent.getStringExtra("teamId");
			typeOfId = intent.getStringExtra("typeOfId");
			teamName = intent.getStringExtra("title");
			// Fills in the actor fields from the server when the returning intent carried no team
			// id.
			new getImageDetails().execute();
			progress.setVisibility(View.VISIBLE);
			image.setImageBitmap(null);
			ImageUtil.imageCache.loadAsync(GlobalUtil.BASE_URL+"image/landscape/" + imageId, 
					new MyImageCallback(mActivity, image, progress, MyImageCallback.THUMBNAIL, GlobalUtil.displayWidth)
					,mActivity);
		}
	}
	
	private void removeChoosePhotoShowX() {
		choosePhoto.setVisibility(View.GONE);
		photoOverlay.setVisibility(View.GONE);
		reportX.setVisibility(View.VISIBLE);
	}


	
	/**
	 * Sends the post and, on success, opens the all-sports channel and finishes this screen. Any
	 * exception leaves the response null, which onPostExecute reports as a network error.
	 */
	public class shareReport extends AsyncTask<Void,Integer,String> {
		@Override
		protected String doInBackground(Void... params) {
			String response = null;
			try {
				String facebookShare = "";
				String twitterShare = "";
				if (facebookShareOn)
					facebookShare = "yes";
				if (twitterShareOn)
					twitterShare = "yes";
				if (photoUploadInprogress) {
					// The flag is rechecked under the lock before waiting so a notify that came
					// first is not missed, and the loop checks again after each wake.
					while (photoUploadInprogress) {
						synchronized(sync) {
						if (photoUploadInprogress)
							sync.wait();
						}
					}
				}
				String title = titleBox.getText().toString().trim();
				String description = descriptionBox.getText().toString().trim();
				String answer1 = sanitizeAnswer(question1Box);
				String answer2 = sanitizeAnswer(question2Box);
				String answer3 = sanitizeAnswer(question3Box);
				String answer4 = sanitizeAnswer(question4Box);
				String answer5 = sanitizeAnswer(question5Box);
				// Joins non-empty answers with commas, with none after the fifth: answers A and B
				// give "A,B,", and adding a fifth answer E gives "A,B,E".
				String answers = "";
				if (answer1.length()>0) answers+=answer1+",";
				if (answer2.length()>0) answers+=answer2+",";
				if (answer3.length()>0) answers+=answer3+",";
				if (answer4.length()>0) answers+=answer4+",";
				if (answer5.length()>0) answers+=answer5;
				// A poll whose answers are all empty after trimming is sent as a plain post.
				if (answers.length() == 0) isPoll = false;
				try {
					// URLEncoder turns spaces into '+' and encodes a literal plus as %2B first, so
					// the replacement changes only spaces: "Big win" becomes "Big%20win".
					title = URLEncoder.encode(title, "UTF-8").replaceAll("\\+", "%20");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					title = "";
					answers = "";
				}
				try {
					description = URLEncoder.encode(description, "UTF-8").replaceAll("\\+", "%20");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					description = "";
				}
				String tagged = getTaggedList();
				response = NetworkUtil.executeHTTPPost_shareReport(imageId, facebookShare, twitterShare, title, description,
						answers,tagged,isPoll);
			} catch (Exception e) {
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				//null out the contacts to gain the memory back
				Report.contacts = null;
				Intent i = new Intent(Report.this,ChannelPager.class);
				i.putExtra("urlEnding", "all");
				i.putExtra("noFav", true);
				i.putExtra("displayText", "All Sports");
				startActivity(i);
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				// Points shown: 10 for a post plus 5 for each network shared, so both on gives 20.
				int points = 10;
				if (facebookShareOn) {
					points+=5;
				}
				if (twitterShareOn) {
					points+=5;
				}
				GlobalUtil.showPointToast(mActivity, points);
				Report.this.finish();
			} else {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				Toast.makeText(mActivity, getString(R.string.networkErrorOccurred), Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/**
	 * Commas are replaced before encoding so they cannot split the joined list: "B,C" becomes
	 * "B%26%2344%3BC". If encoding throws, the answer becomes "" and is left out.
	 */
	private String sanitizeAnswer(EditText questionBox) {
		String s = questionBox.getText().toString().trim();
		String answer = "";
		try {
			answer = URLEncoder.encode(s.replace(",", "&#44;"), "UTF-8").replaceAll("\\+", "%20");
		} catch (Exception e) {
			
		}
		return answer;
	}
	
	/**
	 * Builds "type:id," for every tag, with a trailing comma, e.g. "team:7,"; no tags give "".
	 */
	private String getTaggedList() {
		String s = "";
		Set<Entry<String, String>> set = mapOfIdsToTypes.entrySet();
		for (Entry<String, String> e : set) {
			String id = e.getKey();
			String type = e.getValue();
			s+=type+":"+id+",";
		}
		return s;
	}

	/**
	 * Decodes the image at inSampleSize 2, which halves width and height to a quarter of the
	 * pixels, recompresses it as JPEG at quality 85 and posts it as Base64. Any exception leaves
	 * the response as "", which onPostExecute treats as failure.
	 */
	public class uploadPhoto extends AsyncTask<Void,Integer,String> {
		protected String doInBackground(Void... params) {
			InputStream is = null;
			String response = "";
			try {
				ContentResolver cr = getContentResolver();
				is = cr.openInputStream(outputFileUri);
				//compress to JPEG and upload it as base 64
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inSampleSize=2;
				Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
				byte[] array = baos.toByteArray();
				response = NetworkUtil.executeHTTPPost_image_upload(Base64.encodeBytes(array));
			} catch (Exception e) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			return response;
		}
		
		protected void onProgressUpdate(Integer... progress) {
		 }

		/**
		 * Both branches clear the flag under the lock and notify, so a waiting shareReport always
		 * wakes. On failure the screen shows an error and finishes.
		 */
		protected void onPostExecute(String result) {
			if (result != null && !result.equals("")) {
				imageId = result;
				ImageUtil.imageCache.loadAsync(GlobalUtil.BASE_URL+"image/landscape/" + imageId, 
						new MyImageCallback(mActivity, image, progress, MyImageCallback.THUMBNAIL, GlobalUtil.displayWidth)
						,mActivity);
				removeChoosePhotoShowX();
				synchronized(sync) {
					photoUploadInprogress = false;
					sync.notify();
				}
			} else {
				Toast error = Toast.makeText(mActivity, mActivity.getString(R.string.errorCameraNotSupported), Toast.LENGTH_LONG);		
				error.show();
				synchronized(sync) {
					photoUploadInprogress = false;
					sync.notify();
				}
				Report.this.finish();
			}
		 }
	}

	public class getContacts extends AsyncTask<Void,Integer,List<HashMap<String,String>>> {
		/**
		 * Runs on the UI thread before the background work, so the flag is already set when
		 * execute returns.
		 */
		protected void onPreExecute() {
			gettingContacts = true;
		 }

	    protected List<HashMap<String,String>> doInBackground(Void...params) {
			List<HashMap<String,String>> returnList = new ArrayList<HashMap<String,String>>();		
			Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
			String projection[] = {ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.HAS_PHONE_NUMBER};
			// Sorts contacts by display name using the device's locale collation.
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			Cursor cur = getContentResolver().query(contactUri, projection, null, null, sortOrder);
			try {
				if (cur.getCount() > 0) {
					while(cur.moveToNext() && !isCancelled()) {
						try {
							HashMap<String,String> contact = new HashMap<String,String>();						
							String id = cur.getString(0);
							String name = cur.getString(1);
							//only contacts with a phone number are added
							if(Integer.parseInt(cur.getString(
									cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
								Cursor pCur = getContentResolver().query( 
										ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
										null, 
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", 
										new String[]{id}, null);
								// Runs at most once, so only the first phone number of each
								// contact is kept.
								for (boolean hasNumber = pCur.moveToNext(); hasNumber; hasNumber = false)
								{
									String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									// Each entry carries the name, the type "sms", a tag label
									// such as "name (SMS)" and the phone number as its id.
									contact.put("resultText", name);
									contact.put("resultType", "SMS");
									contact.put("type", "sms");
									contact.put("resultTag", name+" (SMS)");
									contact.put("id", phone);
									returnList.add(contact);
								}
								pCur.close();
							} 
						} catch (Exception e) {
						}
					}
				}
				cur.close();
			} catch (Exception e) {
			}
			return returnList;
		}

		protected void onPostExecute(List<HashMap<String,String>> contactList) {
		    if (contactList != null) {
		    	contacts = contactList;
		    	// The list is published before the flag is cleared and notify is called under
		    	// contactsSync.
		    	synchronized (contactsSync) {
					gettingContacts = false;
					contactsSync.notify();
				}
		    }
		 }
	}
	
	private class getDefaultImage extends AsyncTask<Void,Integer,DefaultImage> {
		protected DefaultImage doInBackground(Void... params) {
			DefaultImage imageInfo = null;
			try {
				String result = NetworkUtil.executeHTTPGet_defaultImage(mActivity);
				imageInfo = JSONUtil.getDefaultImage(result);  
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageInfo;
		}
		
		protected void onProgressUpdate(Integer... progress) {
		}
		
		/**
		 * A failed fetch leaves imageInfo null, so the current image and fields stay unchanged.
		 */
		protected void onPostExecute(DefaultImage imageInfo) {
			if (image != null && imageInfo != null) {
				typeOfId = imageInfo.actorType;
				teamGameId = imageInfo.actorId;
				imageId = imageInfo.imageId;
				teamName = imageInfo.actorTitle;
				image.setImageBitmap(null);
				progress.setVisibility(View.VISIBLE);
				ImageUtil.imageCache.loadAsync(GlobalUtil.BASE_URL+"image/landscape/" + imageInfo.imageId, 
						new MyImageCallback(mActivity, image, progress, MyImageCallback.THUMBNAIL, GlobalUtil.displayWidth)
						,mActivity);
			}
		}
	}

	/**
	 * Fetches the image for one tagged team, league or player. onPostExecute changes only imageId
	 * and the shown image, not the actor fields.
	 */
	private class getSingleImage extends AsyncTask<Void,Integer,String> {
		private String mId;
		private String mType;
		
		public getSingleImage(String type, String id) {
			mType = type;
			mId = id;
		}
		
		protected String doInBackground(Void... params) {
			String img = null;
			try {
				String result = NetworkUtil.executeHTTPGet_teamImage(mType, mId, mActivity);
				img = JSONUtil.getSingleImage(result);  
			} catch (Exception e) {
				e.printStackTrace();
			}
			return img;
		}
		
		protected void onProgressUpdate(Integer... progress) {
		}
		
		protected void onPostExecute(String img) {
			if (image != null && img != null && !img.equals("")) {
				imageId = img;
				image.setImageBitmap(null);
				progress.setVisibility(View.VISIBLE);
				ImageUtil.imageCache.loadAsync(GlobalUtil.BASE_URL+"image/landscape/" + img, 
						new MyImageCallback(mActivity, image, progress, MyImageCallback.THUMBNAIL, GlobalUtil.displayWidth)
						,mActivity);
			}
		}
	}

	/**
	 * On failure returns an empty ImageDetail, so onPostExecute still receives a non-null object.
	 */
	private class getImageDetails extends AsyncTask<Void,Integer,ImageDetail> {
		protected ImageDetail doInBackground(Void... params) {
			ImageDetail detail = new ImageDetail();
			try {
				String result = NetworkUtil.executeHTTPGet_imageDetails(imageId,mActivity);
				detail = JSONUtil.getDefaultText(result);  
			} catch (Exception e) {
				e.printStackTrace();
			}
			return detail;
		}
		
		protected void onProgressUpdate(Integer... progress) {
		}
		
		protected void onPostExecute(ImageDetail detail) {
			// Fills the actor fields only when none were set, so a team id already delivered with
			// the intent is kept.
			if (teamGameId == null || teamGameId.equals("")) {
				teamGameId = detail.actorId;
				typeOfId = detail.actorType;
				teamName = detail.teamName;
			}
		}
	}

	/**
	 * Shared by the hint image and the dimmed frame so tapping either dismisses the overlay.
	 */
	private class HideOverlayListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			hideOverlayAction();
		}
		
	}

	/**
	 * Marks Facebook as authorized and turns sharing on, which is the state the unauthorized
	 * Facebook action's login flow leads to.
	 */
	public void connectSuccess() {
		toggleFacebook(true);
		facebookShareOn = true;
		GlobalUtil.facebookAuthed = true;
	}
}
