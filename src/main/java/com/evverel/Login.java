/*
 * Shows the sign-in screen, offering Google account, Facebook, Twitter and email/password sign-in,
 * plus forgot-password and sign-up links. onCreate calls setupViews, which wires every click
 * handler and restores the typed email, password and whether the email form was revealed, all of
 * which onSaveInstanceState stores. Email sign-in runs in the loginEmail AsyncTask, which shows
 * the SIGN_IN spinner before the background request and replaces it with the WRONG_INFO alert when
 * the request fails or throws. The public handler calls connecting on any message, and connecting
 * and connected show and remove the SIGNING_IN spinner; onCreateDialog builds all three dialogs by
 * id.
 */
package com.evverel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.Action;
import com.twitter.PrepareRequestTokenActivity;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.LoginUtil;
import com.util.LoginUtil.LoginClickListener;

public class Login extends Activity {
	/**
	 * Dialog ids passed to showDialog and removeDialog and resolved in onCreateDialog; each must
	 * be distinct, since the activity caches a built dialog per id.
	 */
	private final static int SIGN_IN = 0;
	private final static int WRONG_INFO = 1;
	private final static int SIGNING_IN = 2;  // for dialog	
	/**
	 * Set to true when the Twitter button starts PrepareRequestTokenActivity; nothing in this
	 * class sets it back to false.
	 */
	protected boolean twitterAuthStart;
	private RelativeLayout emailLoginReveal;
	/**
	 * True once showEmail has revealed the email form; it is saved and restored across recreation
	 * so the form stays open.
	 */
	private boolean bottomRevealed = false;
	private ImageView blankSpaceBottom;
	private Evverel mApplication;
	private Login mActivity;
	private EditText emailBox;
	private EditText passwordBox;
	private ActionBar actionBar;
	private ImageView loginEmail;
	private ScrollView scrollView;
	/**
	 * Display rotation, read once in setupViews; it is 0 before API 8, which the auto-scroll check
	 * treats as portrait.
	 */
	private int rotation;

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys must match the ones read back in setupViews.
		savedInstanceState.putString("emailBoxText", emailBox.getText().toString());
		savedInstanceState.putString("passwordBoxText", passwordBox.getText().toString());
		savedInstanceState.putBoolean("bottomRevealed", bottomRevealed);
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		GlobalUtil.logHeap(getClass(), "Login onCreate");
		super.onCreate(icicle);
		setContentView(R.layout.login);
		mActivity = Login.this;
		mApplication = (Evverel) getApplication();

		setupViews(icicle);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// Walks the view tree from the root so that background drawables no longer call back into
		// these views and every group is emptied after destroy.
		unbindDrawables(findViewById(R.id.RootView));
		System.gc();
	}
	
	/**
	 * Recursive: clears this view's background callback, then recurses into each child before
	 * removing all children. Removing them only after the loop keeps getChildCount and the index
	 * in step. Any exception ends the walk silently.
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
		} catch (Exception e){
		}

	}
	
	public void setupViews(Bundle icicle){
		actionBar = (ActionBar) findViewById(R.id.actionbar);

        // Set the top left click event
        actionBar.setOnTitleClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        actionBar.setTitle(getString(R.string.loginTitle));
        actionBar.setTitleTypeface(FontUtil.RobotoBold);
        
        Action close = actionBar.newAction()
                .setIcon(R.drawable.close)
                .setOnMenuItemClickListener(new OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                    	finish();
                        return true;
                    }
                });
                
                actionBar.addAction(close);
        
		final ImageView emailConnect = (ImageView) findViewById(R.id.googleConnect);
		emailConnect.setOnClickListener(new OnClickListener (){
		    @Override
		    public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(getString(R.string.loginSelectAccount));
				// get a reference to the accounts on the device
				final Account[] accounts = AccountManager.get(mActivity).getAccountsByType("com.google");
				final String[] accountEmails = new String[accounts.length];
				for (int i = 0; i < accounts.length; i++) {
					accountEmails[i] = accounts[i].name;
				}
				// set a list of the accounts into the builder - including the clicklistener
				builder.setItems(accountEmails, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// item is the index into the list shown, which follows accountEmails
						// order; for example, item 1 is the second account's name.
						final String email = accountEmails[item];
						// The session request for a Google account passes the email and null in
						// place of a password.
						new GlobalUtil.requestSessionID(mActivity, email, null).execute();
					}
				}).show(); // show the dialog
		    }
	    });

		final ImageView facebookConnect = (ImageView) findViewById(R.id.facebookConnect); 
		facebookConnect.setOnClickListener(new LoginClickListener(mActivity, null));
		
		final ImageView twitterConnect = (ImageView) findViewById(R.id.twitterConnect);
		twitterConnect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Intent i = new Intent(Login.this, PrepareRequestTokenActivity.class);
				i.putExtra("login", true);
				GlobalUtil.forTwitterActivity = mActivity;
				twitterAuthStart = true;
				startActivity(i);
			}
		});
		
		final ImageView emailLogin = (ImageView) findViewById(R.id.LogInButton);
		final TextView emailText = (TextView) findViewById(R.id.emailText);
		emailText.setTypeface(FontUtil.RobotoBold);
		final TextView passwordText = (TextView) findViewById(R.id.passwordText);
		passwordText.setTypeface(FontUtil.RobotoBold);
		emailBox = (EditText) findViewById(R.id.emailBox);
		passwordBox = (EditText) findViewById(R.id.passwordBox);
		emailBox.setTypeface(FontUtil.RobotoRegular);
		passwordBox.setTypeface(FontUtil.RobotoRegular);
		// icicle is null on first launch; on recreation it holds what onSaveInstanceState wrote,
		// and the restored bottomRevealed is acted on at the end of this method, once the layout
		// views exist.
		if (icicle != null) {
			emailBox.setText(icicle.getString("emailBoxText"));
			passwordBox.setText(icicle.getString("passwordBoxText"));
			bottomRevealed = icicle.getBoolean("bottomRevealed");
		}
		emailLogin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The boxes are read at click time, so whatever is typed is sent; empty strings
				// are passed on unchecked.
				new loginEmail( emailBox.getText().toString(), passwordBox.getText().toString() ).execute();
			}
		});
		final ImageView forgotPassword = (ImageView) findViewById(R.id.forgotPassword);
		forgotPassword.setOnClickListener(new OnClickListener (){

			public void onClick(View v) {
				final Intent i = new Intent(Intent.ACTION_VIEW);
				// The forgot-password page opens in an external app; if nothing can handle the
				// view intent, startActivity throws and a toast is shown instead.
				i.setData(Uri.parse(GlobalUtil.BASE_URL + "mobile/forgot_password/"));
				try{
					startActivity(i);
				} catch (Exception e){
					Toast.makeText(mActivity, getString(R.string.errorNoBrowserFound), Toast.LENGTH_SHORT).show();
				}
				
			}
			
		});
		
		final ImageView signUp = (ImageView) findViewById(R.id.SignUp);
		signUp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Intent i = new Intent(mActivity, Signup.class);
				startActivity(i);
				// Finishing here means Back from sign-up does not return to this screen.
				finish();
			}
		});		
		
		//Layout variables and callbacks
		emailLoginReveal = (RelativeLayout) findViewById(R.id.emailLogin);
		blankSpaceBottom = (ImageView) findViewById(R.id.blankSpaceBottom);
		loginEmail = (ImageView) findViewById(R.id.LoginEmail);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);  
		// The rotation is read once here, and the email button's click handler then uses the
		// stored value.
		Display display = wm.getDefaultDisplay();
		// getRotation() is only available from API level 8
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO){
			rotation = display.getRotation();
		 	} else {
		  	rotation = 0;
		  	}
		
		loginEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
					showEmail();
					// scroll to the revealed login fields in portrait orientations
					if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0){
						// post defers the scroll until after layout has applied the new VISIBLE
						// state, so fullScroll reaches the bottom of the revealed form.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.fullScroll(ScrollView.FOCUS_DOWN);
							}
						});
					}
					
		}});
		
		// Runs last because showEmail touches emailLoginReveal, blankSpaceBottom and loginEmail,
		// which are only looked up above.
		if (bottomRevealed){
			showEmail();
		}
	}

	/*
	 * Makes the email login visible and hides the blank space and the reveal button.
	 */
	private void showEmail(){
		// Setting the flag here keeps it in step with what is visible, so onSaveInstanceState
		// saves the right state.
		bottomRevealed = true;
		emailLoginReveal.setVisibility(View.VISIBLE);
		blankSpaceBottom.setVisibility(View.GONE);
		loginEmail.setVisibility(View.GONE);
	}


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Switches the window to 32-bit RGBA colour once the window exists.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }
	
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the static Facebook object without filtering on
		// requestCode.
		GlobalUtil.mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	//Login using an email
	public class loginEmail extends AsyncTask<Void, Integer, Boolean> {
		private String mEmail;
		private String mPassword;

		public loginEmail (String email, String password) {
			mEmail = email;
			mPassword = password;
		}
		
		@Override
		protected void onPreExecute() {
			showDialog(SIGN_IN);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Boolean success;
			try {
				// The password goes through GlobalUtil.encryptedPassword before the request; any
				// exception becomes a false result, which leads to the wrong-info alert.
				success = LoginUtil.requestSessionID(mActivity, mApplication, mEmail, GlobalUtil.encryptedPassword(mPassword));
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(final Boolean res) {
			// On success only the spinner is removed; this task starts no other screen itself.
			if (res) {
				Login.this.removeDialog(SIGN_IN);
			} else {
				Login.this.removeDialog(SIGN_IN);
				Login.this.showDialog(WRONG_INFO);
			}
		}

	}

	// Need handler for callbacks to the UI thread
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message mesg) {
			connecting();
		}
	};

	public void connecting() {
		showDialog(SIGNING_IN);
	}

	/**
	 * Removing the dialog rather than dismissing it discards the cached instance, so the next
	 * showDialog builds a new one.
	 */
	public void connected() {
		removeDialog(SIGNING_IN);
	}

	/**
	 * Called by showDialog the first time an id is used, or again after removeDialog; an unknown
	 * id returns null.
	 */
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch(id) {
		case SIGN_IN:
			dialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
			((ProgressDialog)dialog).setMessage(getString(R.string.signingInProgress));
			break;
		case WRONG_INFO:
			// OK only dismisses; WRONG_INFO is never removed, so later failures show the same
			// cached alert again.
			dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.loginIncorrectInfo)).setPositiveButton(getString(R.string.okButton),
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton)
				{
					try {
						dialog.dismiss();	
					} catch (final Exception e) {
					}
				}
			}).create();
			break;
		case SIGNING_IN:
			// Carries the same message as SIGN_IN but uses its own id, so showing and removing it
			// does not affect the email task's spinner.
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.signingInProgress));
			((ProgressDialog)dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
			break;
		}

		return dialog;
	}

}
