package com.urbanairship.push;

import android.net.Uri;

/*
 * Stand-in for the Urban Airship CustomPushNotificationBuilder (pre-4.0 API): how the pushes
 * PushManager shows look; here only their sound
 */
public class CustomPushNotificationBuilder {
	public Uri soundUri;
}
