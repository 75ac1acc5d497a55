package com.urbanairship;

import android.app.Application;
import android.util.Log;

/*
 * Stand-in for the Urban Airship library's UAirship (pre-4.0 API): take-off only keeps the
 * application; there is no Urban Airship service behind it
 */
public class UAirship {
	private static final String LOG_TAG = "UAirship";

	private static Application sApplication;

	public static void takeOff(Application application) {
		// Unlike the library's takeOff, no airshipconfig.properties is read.
		sApplication = application;
		Log.d(LOG_TAG, "take off " + application.getPackageName());
	}
}
