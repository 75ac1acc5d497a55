package com.urbanairship.push;

import java.util.UUID;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Stand-in for the Urban Airship PushManager (pre-4.0 API), with no push service behind it:
 * it keeps the settings and a device id (APID), and deliverPush() hands a push to the app's
 * intent receiver the way the library's push service does (ACTION_PUSH_RECEIVED with the alert),
 * and shows it in the status bar with the custom notification's sound; opening it sends
 * ACTION_NOTIFICATION_OPENED to the receiver.
 */
public class PushManager {

	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_APID = "com.urbanairship.push.APID";
	public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

	private static PushManager sInstance = new PushManager();

	private boolean mPushEnabled = false;
	private Class<? extends BroadcastReceiver> mIntentReceiver;
	private PushPreferences mPreferences = new PushPreferences();
	private CustomPushNotificationBuilder mNotificationBuilder = new CustomPushNotificationBuilder();
	/**
	 * A new random APID for each process, where the library keeps its APID stored across launches.
	 */
	private String mApid = UUID.randomUUID().toString();
	private int mNotificationId = 0;

	public static PushManager shared() {
		return sInstance;
	}

	/**
	 * Only sets a flag: unlike the library, no registration runs and ACTION_REGISTRATION_FINISHED
	 * is never sent.
	 */
	public static void enablePush() {
		sInstance.mPushEnabled = true;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		mIntentReceiver = receiver;
	}

	public PushPreferences getPreferences() {
		return mPreferences;
	}

	/*
	 * How the pushes shown look (their sound)
	 */
	public void setNotificationBuilder(CustomPushNotificationBuilder builder) {
		mNotificationBuilder = builder;
	}

	/*
	 * The id of this device for pushes
	 */
	public String getAPID() {
		return mApid;
	}

	/*
	 * Delivers a push with the given alert text to the intent receiver (while push is enabled)
	 */
	public void deliverPush(Context context, String alert) {
		if (!mPushEnabled || mIntentReceiver == null)
			return;
		int id = ++mNotificationId;
		Intent intent = new Intent(ACTION_PUSH_RECEIVED).setClass(context, mIntentReceiver);
		intent.putExtra(EXTRA_ALERT, alert);
		intent.putExtra(EXTRA_NOTIFICATION_ID, id);
		context.sendBroadcast(intent);

		// shows it in the status bar; opening it tells the receiver (ACTION_NOTIFICATION_OPENED)
		Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setClass(context, mIntentReceiver);
		opened.putExtra(EXTRA_ALERT, alert);
		opened.putExtra(EXTRA_NOTIFICATION_ID, id);
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(alert)
				.setTicker(alert)
				.setAutoCancel(true)
				.setDefaults(mPreferences.isVibrateEnabled() ? Notification.DEFAULT_VIBRATE : 0)
				.setSound(mNotificationBuilder.soundUri)
				.setContentIntent(PendingIntent.getBroadcast(context, id, opened, PendingIntent.FLAG_IMMUTABLE));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.getNotification());
	}
}
