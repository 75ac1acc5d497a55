/*
 * Startup activity that decides which screen the app opens on. In onResume, a logout intent waits
 * half a second and opens the all-sports ChannelPager; otherwise CheckNetworkandVersion fetches
 * version data in the background, then starts FacebookAuth for a result, shows one of two update
 * dialogs, shows the no-network dialog, or runs CheckLocationSettings. CheckLocationSettings loads
 * favourite teams for signed-in users and starts a location lookup if a network or GPS provider is
 * on, then calls launchCorrectActivity. launchCorrectActivity opens favourites, all sports or the
 * welcome screen and finishes this activity; an OK result from FacebookAuth also ends there.
 */
package com.evverel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.util.GlobalUtil;
import com.util.JSONUtil;
import com.util.LoginUtil;
import com.util.NetworkUtil;

public class Main extends Activity {	
	static final String LOG_TAG = "Main Activity";
	private Evverel mApplication;
	/**
	 * Request code for FacebookAuth; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	public static final int FACEBOOK_AUTH = 0;

	private class CheckNetworkandVersion extends AsyncTask<Void, Integer, String> {
		/**
		 * These flags are written in doInBackground and read in onPostExecute; all start false, so
		 * a failed fetch falls through to the no-network dialog.
		 */
		private boolean networkOK = false;
		private boolean versionOK = false;
		private boolean acceptableVersion = false;
		private boolean loggedIn = false;
		/**
		 * Replaced by the parse result, which may be null; its fields are read later only when
		 * networkOK is set, and that needs a non-null result.
		 */
		private JSONUtil.Version version = new JSONUtil.Version();
		
		@Override
		protected String doInBackground(Void... params) {
			try{
				version = JSONUtil.version(NetworkUtil.executeHTTPGet_version(null));
				if (version != null){
					if (version.correctVersion)
						versionOK = true;
					if (version.acceptableVersion)
						acceptableVersion = true;
					// networkOK means a version reply was fetched and parsed, not just that the
					// device is online.
					networkOK = true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// Narrower than LoginUtil.loggedIn: it also needs a current version and
			// GlobalUtil.showAuthFacebook to allow the modal for version.modalVersion, and it
			// decides whether FacebookAuth is shown.
			if (networkOK && versionOK && GlobalUtil.showAuthFacebook(version.modalVersion) && LoginUtil.loggedIn()){
				loggedIn = true;
			}
			// The string result is not used; onPostExecute reads the flags instead.
			return ("");
		}

		@Override
		protected void onPostExecute(final String result) {
				// Checks run in order: current version; then a reply that is not even acceptable
				// (update or quit); then acceptable but not current (update or continue); and with
				// no reply, the no-network dialog. For example, correctVersion false with
				// acceptableVersion true takes the third branch.
				if (networkOK && versionOK) {
					if (loggedIn){
						final Intent i = new Intent(Main.this, FacebookAuth.class);
						i.putExtra("modalText", version.modalText);
						startActivityForResult(i, FACEBOOK_AUTH);
					} else{
						new CheckLocationSettings().execute();
					}
				} else if (networkOK && !acceptableVersion){
					try {
					final AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
					  builder.setMessage(getString(R.string.updateTextPart1) + version.updateText + getString(R.string.updateTextPart2))
					         .setCancelable(false)
					         .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					             public void onClick(final DialogInterface dialog, final int id) {
					         		dialog.cancel();
					         		// Opens the store listing for this package, then finishes this
					         		// activity.
					         		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evverel"));
					        		Main.this.startActivity(intent);
					        		finish();
					             }
					         })
					         .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
					             public void onClick(final DialogInterface dialog, final int id) {
					                  dialog.cancel();
					                  Main.this.finish();
					             }
					         });
					  final AlertDialog alert = builder.create();
					  alert.show();	
					} catch (final Exception e) {
						Main.this.finish();
					}
            		
				} else if (networkOK && !versionOK) {
	            	try {
	            		final AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
	  					builder.setMessage(getString(R.string.updateTextPart1) + version.updateText + getString(R.string.updateTextPart2))
	  							.setCancelable(false)
	  							.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
	  								public void onClick(final DialogInterface dialog, final int id) {
	  									dialog.cancel();
	  									final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evverel"));
	  									Main.this.startActivity(intent);
	  									finish();
			        			}})
			        			.setNegativeButton(getString(R.string.continueButton), new DialogInterface.OnClickListener() {
			        				public void onClick(final DialogInterface dialog, final int id) {
			        					dialog.cancel();
			        					// Continue goes on as if the version were current.
			        					new CheckLocationSettings().execute();
			        			}});
			        	final AlertDialog alert = builder.create();
						alert.show();	
	        		} catch (final Exception e) {
	        			try {
        					launchCorrectActivity();
	        			} catch (final Exception e1) {
	        			}
            	}
	  			} else {
	  				GlobalUtil.displayNoNetworkDialog(Main.this);
	        }
			
		}		
	}
	
    /**
     * Used only on the logout path: it waits half a second off the UI thread, then opens the
     * all-sports pager with loggedIn cleared.
     */
    private class showScreen extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) 
        {
        	try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
				return true;
        }

        @Override
        protected void onPostExecute(final Boolean res) {
        	GlobalUtil.loggedIn = false;
			Intent intent = new Intent(Main.this, ChannelPager.class);
			intent.putExtra("urlEnding", "all");
			intent.putExtra("noFav", true);
			intent.putExtra("displayText", "All Sports");
			startActivity(intent);
			finish();
        }
    }	
	
	private class CheckLocationSettings extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try{
				// Favourite teams are fetched only for a signed-in user.
				if (LoginUtil.loggedIn()){
					// the location check goes on without the favourite teams
					try {
						JSONUtil.parseFavTeams(NetworkUtil.executeHTTPGet_favTeams(getParent()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				// True when either the network or the GPS provider is enabled; an exception here
				// gives false.
				if( lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					return true;
				}				
			} catch (Exception e){
			}
			return false;
		}
	
		@Override
		protected void onPostExecute(final Boolean res) {
			if (res){
				// The location lookup starts only when a provider is on, but launchCorrectActivity
				// runs in either case.
				GlobalUtil.getUserLocation(mApplication);
			}
			
			launchCorrectActivity();	
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	GlobalUtil.logHeap(getClass(), "Main onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mApplication = (Evverel) getApplication();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }
    
	@Override
	public void onResume(){
		super.onResume();

		final Intent intent = getIntent();
		// Only the presence of the "logout" key matters; its value is not read, and all checks are
		// skipped.
		if (intent.hasExtra("logout")){
			new showScreen().execute();
		}
		// not again once launchCorrectActivity has moved on (onActivityResult comes before onResume)
		else if (!isFinishing()){
			new CheckNetworkandVersion().execute();
		}
		//Ongoing Notifications
		if (GlobalUtil.getOngoingEnabled()){
			startService(new Intent(this,NotifyService.class));
		}
	}
    
    @Override
    public void onActivityResult(int requestcode, int resultCode, Intent data) {
    	// On any other result the activity stays open, and the following onResume runs the version
    	// check again.
    	if (requestcode == FACEBOOK_AUTH && resultCode == Activity.RESULT_OK){
    		launchCorrectActivity();
        }
    }
	
	/**
	 * Three outcomes, each finishing this activity: signed in opens the favourites pager after
	 * hiding the welcome screen and posting the apid; signed out with the welcome screen turned
	 * off opens the all-sports pager; otherwise Blank opens with the welcome flag.
	 */
	private void launchCorrectActivity(){
		if (LoginUtil.loggedIn()){
			GlobalUtil.hideWelcomeScreen();
			//update db with apid if logged in
			new GlobalUtil.postApid().execute();
			final Intent intent = new Intent(Main.this, ChannelPager.class);
			intent.putExtra("urlEnding", "favorites");
			intent.putExtra("noFav", true);
			intent.putExtra("displayText", "All Favorites");
			startActivity(intent);
			finish();
		
		} else if (!GlobalUtil.showWelcomeScreen()){
				GlobalUtil.loggedIn = false;
				final Intent intent = new Intent(Main.this, ChannelPager.class);
				intent.putExtra("urlEnding", "all");
				intent.putExtra("noFav", true);
				intent.putExtra("displayText", "All Sports");
				startActivity(intent);
				finish();
			
		} else {
			GlobalUtil.loggedIn = false;			
			final Intent intent = new Intent(Main.this, Blank.class);
			intent.putExtra("welcome", true);
			startActivity(intent);
			finish();
			// Called after finish with zero animations so the switch to the welcome screen has no
			// transition.
			overridePendingTransition(0,0);
		}	
	}
}
