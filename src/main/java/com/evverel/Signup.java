/*
 * Sign-up screen offering four routes: a Google account picked from the device, Facebook through
 * LoginUtil, Twitter through a separate login activity, and an email form. The form's three fields
 * are validated on every edit; each validator sets its flag and tick icon, then re-evaluates the
 * sign-up button, which is enabled only when all three flags hold. Submitting runs createEmail,
 * which shows a spinner dialog, requests a session through LoginUtil in the background, and shows
 * an error dialog on failure. Field text, flags and whether the email form is revealed survive
 * recreation through the saved instance state.
 */
package com.evverel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.twitter.PrepareRequestTokenActivity;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.LoginUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Signup extends Activity {
	
	private Signup mActivity;
	private EditText emailBox;
	private EditText nameBox;
	private EditText passwordBox;
	private boolean emailValid = false;
	private boolean nameValid = false;
	private boolean passwordValid = false;
	private ImageView emailLogin;
	private ImageView correctEmailIndicator;
	private ImageView correctNameIndicator;
	private ImageView correctPasswordIndicator;
	private ImageView logIn, signupEmail;
	private Evverel mApplication;
	private ActionBar actionBar;
	
	private ImageView emailConnect;
	private ImageView facebookConnect;
	private ImageView twitterConnect;
	
	private RelativeLayout emailSignup;
	/**
	 * True once the email form has been shown; saved and restored so a recreated screen reopens
	 * the form.
	 */
	private boolean bottomRevealed = false;
	
	public static Pattern emailPattern = Pattern.compile(
		"[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}"
	);
	
	 @Override
     protected void onSaveInstanceState(Bundle outState) {     

         // Saves the raw field text and the three validity flags under fixed keys that setupViews
         // reads back when the bundle is not null.
         outState.putString("emailBoxText",emailBox.getText().toString());
         outState.putString("nameBoxText",nameBox.getText().toString());
         outState.putString("passwordBoxText",passwordBox.getText().toString());
     
         outState.putBoolean("emailValid",emailValid);
         outState.putBoolean("nameValid",nameValid);
         outState.putBoolean("passwordValid",passwordValid);   
         
         outState.putBoolean("bottomRevealed",bottomRevealed);
     }
	 
	 @Override
	 protected void onDestroy(){
		 super.onDestroy();
		 // Walks the view tree from the root to detach background drawable callbacks and empty
		 // each group, then requests a garbage collection.
		 unbindDrawables(findViewById(R.id.RootView));
		 System.gc();
	 }
	 
	 /**
	  * Depth first: children are visited before removeAllViews empties the group, since removing
	  * first would leave nothing to walk. An exception is swallowed within the call where it
	  * occurs, so a parent keeps walking its remaining children.
	  */
	 private void unbindDrawables(View view) {
		 try{
			 if (view.getBackground() != null) {
		    		view.getBackground().setCallback(null);
		     }
		     if (view instanceof ViewGroup) {
		    	 for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
		    		 unbindDrawables(((ViewGroup)view).getChildAt(i));
		         }
		         ((ViewGroup)view).removeAllViews();
		     }
		 } catch(Exception e){
			 
		 }
	}
	 
	@Override
	public void onCreate(Bundle icicle){
		
		GlobalUtil.logHeap(this.getClass(),"Signup onCreate");
		
		super.onCreate(icicle);
		setContentView(R.layout.signup);
		
		mActivity = this;
		mApplication = ((Evverel) getApplication());
		
		setupViews(icicle);	
	}
	
	public void setupViews(Bundle icicle){
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setOnTitleClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		actionBar.setTitle(getString(R.string.signupTitle));
		actionBar.setTitleTypeface(FontUtil.RobotoBold);
		
		// Adds a close icon to the action bar that finishes the activity, the same effect as
		// tapping the title.
		ActionBar.Action close = actionBar.newAction()
			.setIcon(R.drawable.close)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					Signup.this.finish();
					return true;
				}
			});
		
		actionBar.addAction(close);
		
		emailConnect = (ImageView) findViewById(R.id.googleConnect);
		emailConnect.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(getString(R.string.loginSelectAccount));
				
				final AccountManager manager = AccountManager.get(mActivity); 
				// Lists device accounts of the "com.google" type by their names; with no such
				// accounts the dialog shows an empty list.
				final Account[] googleAccounts = manager.getAccountsByType("com.google"); 
				final String[] accountEmails = new String[googleAccounts.length];
				for(int i=0;i<googleAccounts.length;i++) 
				{ 
					accountEmails[i] = googleAccounts[i].name;
				} 

				builder.setItems(accountEmails, new DialogInterface.OnClickListener() { 

					@Override 
					public void onClick(DialogInterface dialog, int item) { 
						String email = accountEmails[item]; 
						// Shows the signing-in spinner before the session request starts;
						// connected() is the method that removes it.
						connecting();
						new GlobalUtil.requestSessionID(mActivity,email,null).execute();
					} 
				}).show(); 
			}
		});
		
		facebookConnect = (ImageView) findViewById(R.id.facebookConnect);
		facebookConnect.setOnClickListener(new LoginUtil.LoginClickListener(mActivity,null));
		
		twitterConnect = (ImageView) findViewById(R.id.twitterConnect);
		twitterConnect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity,PrepareRequestTokenActivity.class);
				i.putExtra("login",true);
				// Registers this activity in GlobalUtil.forTwitterActivity before the Twitter
				// login activity starts, and marks the intent with login set to true.
				GlobalUtil.forTwitterActivity = mActivity;
		        mActivity.startActivity(i);
			}
		});
		
		((TextView) findViewById(R.id.emailText)).setTypeface(FontUtil.RobotoBold);
		((TextView) findViewById(R.id.nameText)).setTypeface(FontUtil.RobotoBold);
		((TextView) findViewById(R.id.passwordText)).setTypeface(FontUtil.RobotoBold);
		
		emailBox = (EditText) findViewById(R.id.emailBox);
		nameBox = (EditText) findViewById(R.id.nameBox);
		passwordBox = (EditText) findViewById(R.id.passwordBox);
		
		emailBox.setTypeface(FontUtil.RobotoRegular);
		nameBox.setTypeface(FontUtil.RobotoRegular);
		passwordBox.setTypeface(FontUtil.RobotoRegular);
		
		// The button and tick views must be looked up before the validate calls below, because
		// each validator ends in enableEmailButton, which uses emailLogin and would fail if it
		// were still null.
		emailLogin = (ImageView) findViewById(R.id.SignUpButton);
		correctEmailIndicator = (ImageView) findViewById(R.id.correctEmailIndicator);
		correctEmailIndicator.setVisibility(View.GONE);
		correctNameIndicator = (ImageView) findViewById(R.id.correctNameIndicator);
		correctNameIndicator.setVisibility(View.GONE);
		correctPasswordIndicator = (ImageView) findViewById(R.id.correctPasswordIndicator);
		correctPasswordIndicator.setVisibility(View.GONE);
		
		// Restore happens before the text watchers are attached, so setText here triggers no
		// validation; the explicit validate calls after it then recompute the flags and ticks from
		// the actual text.
		if(icicle != null){
			emailBox.setText(icicle.getString("emailBoxText"));
			nameBox.setText(icicle.getString("nameBoxText"));
			passwordBox.setText(icicle.getString("passwordBoxText"));
			
			emailValid = icicle.getBoolean("emailValid");
			nameValid = icicle.getBoolean("nameValid");
			passwordValid = icicle.getBoolean("passwordValid");
			
			bottomRevealed = icicle.getBoolean("bottomRevealed");
		}
		validateEmail(emailBox.getText().toString());
		validateName(nameBox.getText().toString());
		validatePassword(passwordBox.getText().toString());
		enableEmailButton();
		
		emailBox.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				validateEmail(s.toString());
			}
			
		});
		
		nameBox.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				validateName(s.toString());
			}
			
		});
		
		passwordBox.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				validatePassword(s.toString());
			}
			
		});
		
		emailLogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Reads the field values at click time; the button is enabled only while all three
				// are valid, so this runs only with validated input.
				new createEmail(emailBox.getText().toString(),nameBox.getText().toString(),passwordBox.getText().toString()).execute();
			}
		});
		
		logIn = (ImageView) findViewById(R.id.LogIn);
		logIn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                    Intent i = new Intent(mActivity,Login.class);
                    startActivity(i);
                    // Finishing here makes Login replace this screen rather than stack on top of
                    // it.
                    finish();
            }
		});
		
		emailSignup = (RelativeLayout) findViewById(R.id.emailSignup);
		blankSpaceBottom = (ImageView) findViewById(R.id.blankSpaceBottom);
		
		signupEmail = (ImageView) findViewById(R.id.SignupEmail);	
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// The rotation is read once, at setup; before FROYO getRotation is not called and rotation
		// 0 is assumed.
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			rotation = display.getRotation();
		else
			rotation = 0;
		signupEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showEmail();
				// Only in the 0 and 180 degree rotations is the scroll view sent to its bottom;
				// posting the scroll defers it until after the newly visible form is laid out, so
				// the bottom includes the form.
				if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			}

		});
		
		// Runs last because showEmail touches emailSignup, blankSpaceBottom and signupEmail, which
		// are only assigned above.
		if(bottomRevealed){
			showEmail();
		}
		
	}
	
	/**
	 * Shows the email form in place of the filler image and the reveal button, and records this in
	 * bottomRevealed for the saved state.
	 */
	private void showEmail(){
		bottomRevealed = true;
		emailSignup.setVisibility(View.VISIBLE);
		blankSpaceBottom.setVisibility(View.GONE);
		signupEmail.setVisibility(View.GONE);
	}
	
	private void validateEmail(String email){
		Matcher m = emailPattern.matcher(email);
        if (m.matches()){
        	emailValid = true;
            correctEmailIndicator.setVisibility(View.VISIBLE);
        } else {
        	emailValid = false;
            correctEmailIndicator.setVisibility(View.GONE);	
        }
        enableEmailButton();
	}
	
	private void validateName(String name){
		// Name length must be 2 to 29 characters: "Al" passes, while a single letter or a
		// 30-character name fails.
		if(name.length() > 1 && name.length() < 30){
        	nameValid = true;
            correctNameIndicator.setVisibility(View.VISIBLE);
        } else {
        	nameValid = false;
            correctNameIndicator.setVisibility(View.GONE); 
        }
		enableEmailButton();
	}
	
	private void validatePassword(String password){
		// At least 6 characters: "abcdef" passes, "abcde" fails.
		if(password.length() > 5){
	    	passwordValid = true;
	        correctPasswordIndicator.setVisibility(View.VISIBLE);
	    } else {
	    	passwordValid = false;
	        correctPasswordIndicator.setVisibility(View.GONE);
	    }
		
		enableEmailButton();
	}
	
	/**
	 * Keeps the image level (1 when all three fields are valid, 0 otherwise) in step with the
	 * enabled state, so the drawable can reflect which state the button is in.
	 */
	private void enableEmailButton(){
		if(emailValid && nameValid && passwordValid){
			emailLogin.setImageLevel(1);
			emailLogin.setEnabled(true);
		} else {
			emailLogin.setImageLevel(0);
			emailLogin.setEnabled(false);
		}
		
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    super.onActivityResult(requestCode, resultCode, data);
	    // Passes every activity result to the shared Facebook object so its login can complete.
	    GlobalUtil.mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    // Requests a 32-bit RGBA pixel format for the window surface.
	    window.setFormat(PixelFormat.RGBA_8888);
	}
	
	/**
	 * Dialog ids for showDialog and removeDialog; onCreateDialog builds a dialog the first time
	 * its id is shown and again after each removeDialog.
	 */
	private static final int CREATE_ACCOUNT = 0;
	private static final int WRONG_INFO = 1;
	private static final int SIGNING_IN = 2;
	private ScrollView scrollView;
	private ImageView blankSpaceBottom;
	private Display display;
	private int rotation;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case CREATE_ACCOUNT:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.creatingAccountProgress));
				((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
				break;
			case WRONG_INFO:
				dialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.errorSignupEmailNameUsed))
				.setPositiveButton(getString(R.string.okButton),new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton){
						try{
							// Removes the account spinner too and then closes this error dialog;
							// any exception is ignored.
							removeDialog(CREATE_ACCOUNT);
							dialog.dismiss();
						} catch(Exception e){
							
						}
					}
				})
				.create();
				break;
			// Same spinner text as CREATE_ACCOUNT but a separate id, so connecting and connected
			// show and remove it independently of the email sign-up spinner.
			case SIGNING_IN:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.creatingAccountProgress));
				((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
				break;
			default:
				dialog = null;
				break;	
		}
		return dialog;	
	}
	
	/**
	 * Any message, whatever its content, shows the signing-in dialog; the handler is created with
	 * the activity on the main thread, so code on other threads can trigger it by sending a
	 * message.
	 */
	public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	connecting();
        }
	};	
	
	/**
	 * Creates an account from the form values: a spinner before, a session request in the
	 * background, then the spinner is removed and an error dialog is shown if the request did not
	 * succeed.
	 */
	public class createEmail extends AsyncTask <Void, Integer, Boolean>{
		private String mEmail,mName,mPassword;

		public createEmail(String email, String name, String password){
			mEmail = email;
			mName = name;
			mPassword = password;
		}
		
		@Override
		protected void onPreExecute(){
			// A failure to show the spinner is swallowed so the background request still runs.
			try{
				showDialog(CREATE_ACCOUNT);
			} catch(Exception e){
				
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;
			try {
				// The password goes through GlobalUtil.encryptedPassword before it is sent; any
				// exception leaves the result false.
				success = LoginUtil.requestSessionID(mActivity,mApplication, mEmail, 
					mName, GlobalUtil.encryptedPassword(mPassword));
			} catch(Exception e){
				e.printStackTrace(); 
			}
			
			return success; 
		}
		
		@Override
	    protected void onPostExecute(Boolean res){
			try{
				removeDialog(CREATE_ACCOUNT);
				// A false result, including one caused by an exception, shows the error dialog
				// saying the email or name is already used.
				if(!res){
					
					showDialog(WRONG_INFO);
					
				}
			} catch(Exception e){
				
			}
	     }
	}
	
	/**
	 * Public pair that shows and clears the signing-in spinner; the Google account flow and the
	 * handler call connecting.
	 */
	public void connecting(){
		showDialog(SIGNING_IN);
	}
	
	public void connected(){
		removeDialog(SIGNING_IN); 
	}
		
}
