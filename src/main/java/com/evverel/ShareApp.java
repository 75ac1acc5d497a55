/*
 * Screen from which the user shares the app to Facebook, Twitter or contacts. Each social button
 * either starts a ShareAppCall at once, when the matching GlobalUtil auth flag is set, or first
 * runs a login flow. Facebook login is handed to LoginUtil, and connectSuccess starts the Facebook
 * share. Twitter login is a separate activity whose result onResume picks up through the saved
 * oauth_token. ShareAppCall posts in the background and reports the outcome in a toast.
 */
package com.evverel;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.ActionBar;
import com.twitter.PrepareRequestTokenActivity;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.LoginUtil;
import com.util.NetworkUtil;

public class ShareApp extends Activity{

	private ShareApp mActivity;
	private ActionBar actionBar;
	
	/**
	 * Set only when the Twitter login activity is launched from here, so onResume posts to Twitter
	 * only after returning from that flow and not on every resume.
	 */
	private boolean twitterAuthStart;
	
	@Override
	public void onStart()
	{
	   super.onStart();	   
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
				
		GlobalUtil.logHeap(this.getClass(),"ShareApp onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shareapp);
		
		mActivity = this;
		
		setupViews();
	}

	private void setupViews() {
		   
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setOnTitleClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		actionBar.setTitle(getString(R.string.shareAppTitle));
		actionBar.setTitleTypeface(FontUtil.RobotoBold);
		
		ImageView shareFacebook = (ImageView) findViewById(R.id.shareFacebook);
		ImageView shareTwitter = (ImageView) findViewById(R.id.shareTwitter);
		ImageView shareContacts = (ImageView) findViewById(R.id.shareContacts);
		
		shareFacebook.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Without Facebook auth nothing is posted on this click; connectSuccess is the
				// method that starts the Facebook share.
				if(GlobalUtil.facebookAuthed){
					new ShareAppCall("facebook").execute();
				} else {
				    new LoginUtil.LoginClickListener(ShareApp.this, null).action();
				}
			}
		});
		
		shareTwitter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(GlobalUtil.twitterAuthed){
					new ShareAppCall("twitter").execute();
				} else {
					Intent i = new Intent(ShareApp.this,PrepareRequestTokenActivity.class);
					twitterAuthStart = true;
					startActivity(i);
				}
			}
		});
		
		shareContacts.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				Intent i = new Intent(ShareApp.this, InviteFriends.class);
				startActivity(i);
				// Finishing here means pressing back in InviteFriends does not return to this
				// screen.
				finish();
			}
		});
	}
	
	/**
	 * Runs the share POST off the UI thread; the result is true only when NetworkUtil reports
	 * success, and any exception becomes false.
	 */
	public class ShareAppCall extends AsyncTask <Void, Integer, Boolean>{

		private String mShareTo;
		
		public ShareAppCall(String shareTo){
			mShareTo = shareTo;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				return NetworkUtil.executeHTTPPost_shareApp(mShareTo);
			} catch (Exception e){
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean res){
			// Uses the outer activity as the toast context; true shows the share confirmation
			// text, false the network error text.
			Toast.makeText(mActivity, mActivity.getString(res ? R.string.shareAppConfirm : R.string.networkErrorOccurred), Toast.LENGTH_LONG).show();
		}
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// If no token has been saved yet the flag stays set, so the check runs again on the next
		// resume; a non-empty token marks Twitter as authed and clears the flag before posting, so
		// the share is posted once.
		if(twitterAuthStart){
			String token = GlobalUtil.getSharedPreferences().getString("oauth_token", "");
			if(!token.equals("")){
				GlobalUtil.twitterAuthed = true;
				twitterAuthStart = false;
				new ShareAppCall("twitter").execute();
			}	
		}
		
		GlobalUtil.logHeap(this.getClass(), "ShareApp onResume");
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwards every activity result to the shared Facebook object so its authorization can
	    // complete.
	    GlobalUtil.mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public void connectSuccess(){
		new ShareAppCall("facebook").execute();
	}
	
}
