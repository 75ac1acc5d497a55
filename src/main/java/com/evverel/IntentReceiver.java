package com.evverel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.push.PushManager;
import com.util.GlobalUtil;
import com.util.LoginUtil;

/*
 * Receives the Urban Airship broadcasts: pushes, opened notifications and
 * the end of the registration
 */
public class IntentReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "IntentReceiver";

	// Pushes received and not yet cleared (ClearNotificationsService resets it)
	public static int notificationQueue = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}

		if (action.equals(PushManager.ACTION_PUSH_RECEIVED)) {
			notificationQueue++;
			Log.i(LOG_TAG, "Push received: " + intent.getStringExtra(PushManager.EXTRA_ALERT) + " (" + notificationQueue + " waiting)");

		} else if (action.equals(PushManager.ACTION_NOTIFICATION_OPENED)) {
			Log.i(LOG_TAG, "Notification opened: " + intent.getStringExtra(PushManager.EXTRA_ALERT));

			// the user has seen them: reset the count and clear them on the server
			context.startService(new Intent(context, ClearNotificationsService.class));

			// logged in users go to their notifications, everyone else to the start of the app
			Intent launch;
			if (LoginUtil.sessionIDFound()) {
				launch = new Intent(context, YouPager.class);
				launch.putExtra("notification", true);
			} else {
				launch = new Intent(context, Main.class);
			}
			launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);

		} else if (action.equals(PushManager.ACTION_REGISTRATION_FINISHED)) {
			Log.i(LOG_TAG, "Registration finished, APID: " + intent.getStringExtra(PushManager.EXTRA_APID));

			//update db with apid if logged in
			if (LoginUtil.sessionIDFound()) {
				new GlobalUtil.postApid().execute();
			}
		}
	}
}
