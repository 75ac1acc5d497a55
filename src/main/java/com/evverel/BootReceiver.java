/*
 * Starts NotifyService on each received broadcast unless the "ongoingNotification" preference is
 * false; the default of true means the service starts when that preference was never saved.
 */
package com.evverel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * to start the notification persistent service on boot.
 */
public class BootReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent){
		if (context.getApplicationContext().getSharedPreferences("applicationPreferences", Context.MODE_PRIVATE).getBoolean("ongoingNotification", true)){
			Intent serviceIntent = new Intent(context, NotifyService.class);
			context.startService(serviceIntent);
		}
	}
}
