/*
 * A started service that resets IntentReceiver's notification counter, sends a clear-notifications
 * request off the main thread, and stops itself once that request returns or fails.
 */
package com.evverel;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.util.NetworkUtil;

public class ClearNotificationsService extends Service {
	private ClearNotificationsService mService;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mService = this;
		
		
		// Zeroed before the network call, so the counter resets even if the request fails.
		IntentReceiver.notificationQueue = 0;
		new clearNotifications().execute();
		
	}

	public class clearNotifications extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... arg0) {

			try{
				NetworkUtil.executeHTTPClearNotifications(null);
			}catch(Exception e){}
			
			return "";
		}

		protected void onProgressUpdate(Integer... i) {

		}

		protected void onPostExecute(String result) {
			
			mService.stopSelf();
		}
	}

}
