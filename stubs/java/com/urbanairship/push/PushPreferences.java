package com.urbanairship.push;

/*
 * Stand-in for the Urban Airship PushPreferences (pre-4.0 API): the push settings, kept in memory
 */
public class PushPreferences {
	private boolean mVibrateEnabled = false;

	public void setVibrateEnabled(boolean enabled) {
		mVibrateEnabled = enabled;
	}

	public boolean isVibrateEnabled() {
		return mVibrateEnabled;
	}
}
