/*
 * Settings screen for a logged-in user. It has two kinds of settings. Local toggles (ongoing
 * notification, vibrate, sound) are written to shared preferences and passed on to NotifyService
 * or the push library. Server-backed settings are eight DualTogglePreference rows and three share
 * checkboxes, created in onCreate in a fixed order into the settings list. On each resume,
 * requestPreference downloads the server's preference list and binds its entries to those settings
 * by position. Each later change is sent with setPreference, which reverts the control if the
 * request throws; a failed download shows an error dialog whose button closes the screen.
 */
package com.evverel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.util.Log;
import android.widget.CompoundButton;

import com.flurry.android.FlurryAgent;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;
import com.util.DualTogglePreference;
import com.util.GlobalUtil;
import com.util.JSONUtil;
import com.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class Preferences extends PreferenceActivity {

	public static final String LOG_TAG = "Preferences";

	/**
	 * NOTIFY and SHARE are GenPreference type codes; ERROR and LOADING are dialog ids for
	 * onCreateDialog. They are separate value spaces, so ERROR and SHARE both being 1 does not
	 * clash.
	 */
	public final static int NOTIFY = 0;
	public final static int SHARE = 1;
	public final static int ERROR = 1;
	public final static int LOADING = 2;

	protected static final String outputUri = null;

	/**
	 * The type field tells requestPreference.onPostExecute which subclass to cast an entry to.
	 */
	public static abstract class GenPreference {

		public int type;
		public String id;
		public String displayName;
		public boolean value;
	}

	/**
	 * One server setting with two switches, email and phone, each sent to the server under its own
	 * id.
	 */
	public static class NotifyPreference extends GenPreference {

		public boolean emailValue;
		public boolean phoneValue;
		public String emailId;
		public String phoneId;

		public NotifyPreference() {
			super.type = NOTIFY;
		}

	}

	/**
	 * authed decides whether the bound checkbox is enabled.
	 */
	public static class SharePreference extends GenPreference {

		public boolean authed;

		public SharePreference() {
			super.type = SHARE;
		}

	}
	
	@Override
	public void onStart() {
		super.onStart();
		// An analytics session covers each period in which the screen is visible.
		FlurryAgent.onStartSession(this, GlobalUtil.FLURRY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	private CheckBoxPreference facebookDefault;
	private CheckBoxPreference facebookOpenGraph;
	private CheckBoxPreference twitterDefault;

	/**
	 * Positional target list for the server entries: entry i is bound to settings.get(i), so the
	 * order in which items are added below must match the server's order.
	 */
	private ArrayList<Preference> settings;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must define every key looked up below; a missing key or a different preference
		// type makes the casts or calls fail in onCreate.
		addPreferencesFromResource(R.xml.preferences);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Kept for setPreference, which writes reverted dual-toggle values back through it.
		editor = prefs.edit();

		final CheckBoxPreference ongoingNotification = (CheckBoxPreference) findPreference("ongoingNotification");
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
						// Checking starts NotifyService, which restarts its refresh loop.
						// Unchecking sends the "remove" extra, which cancels the notification and
						// stops the service.
						if ((Boolean) newValue) {
							startService(new Intent(Preferences.this,
								NotifyService.class));
						} else {
							Intent remove = new Intent(Preferences.this,
								NotifyService.class);
							remove.putExtra("remove", true);
							startService(remove);
						}
						return true;
					} catch (Exception e) {
						// Returning false rejects the change, so the checkbox keeps its previous
						// state.
						return false;
					}
				}

			});

		CheckBoxPreference vibrateOnNotification = (CheckBoxPreference) findPreference("vibrateOnNotification");
		vibrateOnNotification.setChecked(GlobalUtil.getVibrateEnabled());
		vibrateOnNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				try {
					SharedPreferences.Editor editor = GlobalUtil.getSharedPreferences().edit();
					editor.putBoolean("vibrateOnNotification", (Boolean)newValue);
					editor.commit();
					// The vibrate choice is also copied into the push library's preferences before
					// push is enabled.
					PushPreferences pushPrefs = PushManager.shared().getPreferences();
					pushPrefs.setVibrateEnabled((Boolean)newValue);
					PushManager.enablePush();
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		});

		RingtonePreference soundOnNotification = (RingtonePreference) findPreference("soundOnNotification");
		try {
			// The summary shows the stored ringtone's title. Any exception, for example when no
			// sound has been stored or the ringtone cannot be read, leaves the summary from the
			// XML unchanged.
			Uri ringtoneUri = Uri.parse(GlobalUtil.getNotificationSound());
			Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
			String name = ringtone.getTitle(this);
			PushManager.enablePush();
			soundOnNotification.setSummary(name);
		} catch (Exception e) {}
		soundOnNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					SharedPreferences.Editor editor = GlobalUtil.getSharedPreferences().edit();				
					editor.putString("soundOnNotification", (String)newValue);
					editor.commit();
					// newValue is the chosen ringtone URI as a string. The title lookup happens
					// after commit, so a failure there still leaves the new value stored but
					// returns false.
					Uri ringtoneUri = Uri.parse((String)newValue);
					Ringtone ringtone = RingtoneManager.getRingtone(
						getBaseContext(), ringtoneUri);
					String name = ringtone.getTitle(Preferences.this);
					preference.setSummary(name);
					GlobalUtil.setUrbanCustomNotification();
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		});

		Preference findFriends = findPreference("findFriends");
		findFriends
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent i = new Intent(Preferences.this,
						FindFriends.class);
					startActivity(i);
					// Returning false does not mark the click as handled.
					return false;
				}

			});

		PreferenceCategory cat = (PreferenceCategory) findPreference("notifications");

		// The dual rows are built in code and appended to the "notifications" category. Their
		// titles here are replaced by the server's display names once the list loads.
		DualTogglePreference followsMe = new DualTogglePreference(this);
		followsMe.setTitle(getString(R.string.followsMe));
		followsMe.getView(null, null);
		cat.addPreference(followsMe);

		DualTogglePreference mentions = new DualTogglePreference(this);
		mentions.setTitle(getString(R.string.mentionsMe));
		mentions.getView(null, null);
		cat.addPreference(mentions);

		DualTogglePreference interactsCare = new DualTogglePreference(this);
		interactsCare.setTitle(getString(R.string.interactsCare));
		interactsCare.getView(null, null);
		cat.addPreference(interactsCare);

		DualTogglePreference interactsCreated = new DualTogglePreference(this);
		interactsCreated.setTitle(getString(R.string.interactsCreated));
		interactsCreated.getView(null, null);
		cat.addPreference(interactsCreated);

		DualTogglePreference thumbsComment = new DualTogglePreference(this);
		thumbsComment.setTitle(getString(R.string.thumbsComment));
		thumbsComment.getView(null, null);
		cat.addPreference(thumbsComment);

		DualTogglePreference catchesFire = new DualTogglePreference(this);
		catchesFire.setTitle(getString(R.string.catchesFire));
		catchesFire.getView(null, null);
		cat.addPreference(catchesFire);

		DualTogglePreference gameStarts = new DualTogglePreference(this);
		gameStarts.setTitle(getString(R.string.gameStarts));
		gameStarts.getView(null, null);
		cat.addPreference(gameStarts);

		DualTogglePreference gameEnds = new DualTogglePreference(this);
		gameEnds.setTitle(getString(R.string.gameEnds));
		gameEnds.getView(null, null);
		cat.addPreference(gameEnds);

		// The order is eight dual rows, then facebookDefault, facebookOpenGraph and
		// twitterDefault. So server entries 0–7 must be NOTIFY and entries 8–10 SHARE, or the
		// casts in onPostExecute throw.
		settings = new ArrayList<Preference>();

		facebookDefault = (CheckBoxPreference) findPreference("facebookDefault");
		facebookOpenGraph = (CheckBoxPreference) findPreference("facebookOpenGraph");

		twitterDefault = (CheckBoxPreference) findPreference("twitterDefault");

		settings.add(followsMe);
		settings.add(mentions);
		settings.add(interactsCare);
		settings.add(interactsCreated);
		settings.add(thumbsComment);
		settings.add(catchesFire);
		settings.add(gameStarts);
		settings.add(gameEnds);
		settings.add(facebookDefault);
		settings.add(facebookOpenGraph);
		settings.add(twitterDefault);

		// These start disabled when the account is not linked; SharePreference.authed from the
		// server later sets the enabled state again.
		if (!GlobalUtil.facebookAuthed) {
			facebookDefault.setEnabled(false);
			facebookOpenGraph.setEnabled(false);
		}
		if (!GlobalUtil.twitterAuthed) {
			twitterDefault.setEnabled(false);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the values after the user returns from another
		// screen, such as FindFriends.
		new requestPreference(this).execute();
	}

	/** Loads the preference values from the server and binds them to the settings. */
	private class requestPreference extends
		AsyncTask<Void, Integer, List<GenPreference>> {
		private Activity mActivity;

		public requestPreference(Activity activity) {
			mActivity = activity;
		}

		@Override
		protected List<GenPreference> doInBackground(Void... arg0) {

			// Stays null if the request or parsing throws, which onPostExecute answers with the
			// error dialog.
			List<GenPreference> mList = null;
			try {
				mList = JSONUtil
					.preferences(NetworkUtil.executeHTTPGet_preferences(mActivity));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return mList;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(final List<GenPreference> mList) {

			if (mList != null) {
			
				// Binding is positional over the whole server list, which can hold at most as many
				// entries as settings.
				for (int i = 0; i < mList.size(); i++) {

					Preference setting = settings.get(i);
					final GenPreference data = mList.get(i);
					switch (data.type) {
						case NOTIFY:
							{
							final NotifyPreference notify = (NotifyPreference)data;
							final DualTogglePreference dual = (DualTogglePreference)setting;
							// The row's keys become the server ids, so its stored values and the
							// setPreference calls use those ids.
							dual.setLeftKey(notify.emailId);
							dual.setRightKey(notify.phoneId);
							dual.setTitle(notify.displayName);
							
							// apply values and listeners shortly afterwards on the UI thread
							new Thread() {
								public void run() {
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									mActivity.runOnUiThread(new Runnable(){
										public void run() {
											// Values are set before the listeners are attached, so
											// loading the server's values does not send them back
											// as changes.
											dual.setValues(notify.emailValue, notify.phoneValue);
											dual.setOnCheckedChangedListenerLeft(new CompoundButton.OnCheckedChangeListener() {
												@Override
												public void onCheckedChanged(
														CompoundButton arg0,
														boolean isChecked) {
													// The row is updated locally first; if the request
													// fails, setPreference flips this switch back.
													dual.setLeftValue(isChecked);
													new setPreference(notify.emailId, isChecked,
															dual, DualTogglePreference.LEFT, mActivity).execute();
												}
											});
											dual.setOnCheckedChangedListenerRight(new CompoundButton.OnCheckedChangeListener() {
												@Override
												public void onCheckedChanged(
														CompoundButton arg0,
														boolean isChecked) {
													dual.setRightValue(isChecked);
													new setPreference(notify.phoneId, isChecked,
															dual, DualTogglePreference.RIGHT, mActivity).execute();
												}
											});
										}
			
									});
								}
							}.start();
							
							}
							break;

						case SHARE:
							{
							final SharePreference share = (SharePreference)data;
							final CheckBoxPreference checkBox = (CheckBoxPreference)setting;
							checkBox.setTitle(share.displayName);
							// The checked and enabled states come from the server and override the
							// enabled state set in onCreate.
							checkBox.setChecked(share.value);
							checkBox.setEnabled(share.authed);
							checkBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
								@Override
								public boolean onPreferenceChange(
									Preference preference, Object newValue) {
									// The change is accepted at once; setPreference unchecks or
									// rechecks the box if the request throws.
									new setPreference(data.id, (Boolean)newValue, checkBox, mActivity).execute();
									return true;
								}
							});
							}
							break;

						default:
							break;

					}

				}

			} else {
				try {
					// showDialog can throw if the activity is already finishing; that exception is
					// ignored so the log line still runs.
					showDialog(ERROR);
				} catch (Exception ignore){}
				Log.d(LOG_TAG, "Something went wrong parsing preferences data");
			}
		}
	}

	/** Sends a changed preference to the server and reverts the setting if that fails. */
	private class setPreference extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Only one of mCheckBox and mDual is set, depending on which constructor was used;
		 * onPostExecute null-checks both.
		 */
		private Activity mActivity;
		private CheckBoxPreference mCheckBox;
		private DualTogglePreference mDual;
		private boolean mNewValue;
		private String mId;
		private int mDualType;

		public setPreference(String id, boolean newValue,
			CheckBoxPreference checkBox, Activity activity) {
			mId = id;
			mNewValue = newValue;
			mCheckBox = checkBox;
			mActivity = activity;
		}

		public setPreference(String id, boolean isChecked,
			DualTogglePreference dual, int dualType, Activity activity) {
			mId = id;
			mNewValue = isChecked;
			mDual = dual;
			mDualType = dualType;
			mActivity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				 // The response is ignored; only an exception counts as failure.
				 NetworkUtil.executeHTTPGet_setPreference(mId, mNewValue, mActivity);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(final Boolean wentThrough) {
			// A failed request restores the opposite of the requested value, which is the value
			// shown before the change.
			if (!wentThrough) {
				if (mCheckBox != null)
					mCheckBox.setChecked(!mNewValue);
				if (mDual != null) {
					mDual.setChecked(!mNewValue, mDualType);
					// The reverted value is also written to the default shared preferences under
					// the row's key, so the stored state matches the switch.
					editor.putBoolean(mDual.getKey(), !mNewValue);
					editor.commit();
				}
			}
		}
	}
	
	  @Override
      protected Dialog onCreateDialog(int id) {
          Dialog dialog;
          switch(id) {
          case LOADING:
              dialog = new ProgressDialog(this, 0);
              ((ProgressDialog)dialog).setMessage(getString(R.string.preferencesLoadingProgress));
              break;
          case ERROR:
        	  dialog = new AlertDialog.Builder(this)
      		.setMessage(getString(R.string.networkErrorOccurred))
      		.setPositiveButton(getString(R.string.quitButton),
      			new DialogInterface.OnClickListener() {
      				public void onClick(DialogInterface dialog,
      					int whichButton) {
      					// Quit closes the whole settings screen, not just the dialog.
      					finish();
      				}
      			}).create();
              break;
          default:
              // Unknown ids give no dialog.
              dialog = null;
              break;
          }
          return dialog;
      }

}
