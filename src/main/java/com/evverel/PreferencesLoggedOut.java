/*
 * Settings screen for a user who is not logged in. It offers only the ongoing ticker notification
 * toggle, which stores the choice and then starts or removes NotifyService in the same way as the
 * logged-in screen.
 */
package com.evverel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.flurry.android.FlurryAgent;
import com.util.GlobalUtil;

public class PreferencesLoggedOut extends PreferenceActivity {

	public static final String LOG_TAG = "PreferencesLoggedOut";

	@Override
	public void onStart() {
		super.onStart();
		// An analytics session covers each period in which this screen is visible.
		FlurryAgent.onStartSession(this, GlobalUtil.FLURRY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencesloggedout);

		final CheckBoxPreference ongoingNotification = (CheckBoxPreference) findPreference("ongoingNotification");
		// Starts from the stored value, so the toggle reflects the current setting.
		ongoingNotification.setChecked(GlobalUtil.getOngoingEnabled());
		ongoingNotification
			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference pref,
					Object newValue) {
					try {
						SharedPreferences.Editor editor = GlobalUtil.getSharedPreferences()
							.edit();
						editor.putBoolean("ongoingNotification",
							(Boolean) newValue);
						editor.commit();
						// Checking starts the service; unchecking sends the "remove" extra, which
						// cancels the notification and stops the service.
						if ((Boolean) newValue) {
							startService(new Intent(
								PreferencesLoggedOut.this,
								NotifyService.class));
						} else {
							Intent remove = new Intent(
								PreferencesLoggedOut.this,
								NotifyService.class);
							remove.putExtra("remove", true);
							startService(remove);
						}
						return true;
					} catch (Exception e) {
						// Any failure rejects the change and leaves the checkbox as it was.
						return false;
					}
				}

			});
	}

}
