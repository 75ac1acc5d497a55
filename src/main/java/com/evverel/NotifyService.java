/*
 * Keeps one ongoing status-bar notification that shows the current ticker item and refreshes it
 * every five minutes while the service runs. A background UpdateRunnable thread posts an empty
 * message to progressHandler at each tick. The handler starts a getTickerItem task, which fetches
 * and parses the item on a worker thread, then posts or replaces notification 30 on the main
 * thread, or cancels it when nothing usable came back. The Notification.Builder and notifyDetails
 * fields are built once in onCreate and reused by every refresh. A start command carrying a
 * "remove" extra cancels the notification and stops the service; any other start command restarts
 * the timer and refreshes the favourite teams.
 */
package com.evverel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.util.ImageUtil;
import com.util.JSONUtil;
import com.util.LoginUtil;
import com.util.NetworkUtil;

/**
 * The Class NotifyService.
 */
public class NotifyService extends Service {

	/** Id of the ongoing ticker notification. */
	private static final int EVVEREL_NOTIFICATION = 30;
	/**
	 * Pause between refreshes: 5 * 60 * 1000 = 300000 ms, which UpdateRunnable.run passes straight
	 * to Thread.sleep.
	 */
	private static long REFRESH_DELAY = 5 * 60 * 1000; // 5 minutes.

	/** The pending intent. */
	private PendingIntent pendingIntent;

	/** The notify intent. */
	private Intent notifyIntent;

	/** The m notification manager. */
	private NotificationManager mNotificationManager;

	/** The notify details. */
	private Notification notifyDetails;

	/** The builder. */
	// for Honeycomb and up notifications
	private Notification.Builder builder;

	/**
	 * Self reference set in onCreate; the ticker task uses it for string lookups and for loading
	 * the large icon.
	 */
	private NotifyService mContext;
	
	/**
	 * Created once in onCreate; its stop and start are also called from onStartCommand,
	 * removeSystemNotification and onDestroy.
	 */
	private UpdateRunnable updateRunnable;

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients can only start this service with startService, as the
		// preference screens do; binding is not supported.
		return null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mContext = this;
		// The builder and notifyDetails must exist before the loop starts, because
		// getTickerItem.onPostExecute reuses them and does not create the builder itself.
		notifyDetailSetup();
		updateRunnable = new UpdateRunnable();
        // The loop sends its first message before it sleeps, so the first refresh is requested
        // right away rather than five minutes later.
        updateRunnable.start();
    }

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Only the presence of the "remove" extra is checked, not its value. The intent is null
		// when the system restarts the sticky service, so the null check comes first.
		if (intent != null && intent.hasExtra("remove")){
			removeSystemNotification();
			// The service has already called stopSelf here, so this return value matters only if
			// the system restarts the service before it is destroyed.
			return Service.START_STICKY_COMPATIBILITY;
		}
		// Stopping and then starting creates a new thread, which refreshes at once and restarts
		// the five-minute wait. On the first start command this comes right after the start in
		// onCreate, so a second immediate refresh is requested.
		updateRunnable.stop();
        updateRunnable.start();
        // the favourite teams are fetched off the main thread
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Favourite teams are fetched only for a logged-in user. Any exception is
                    // swallowed, so a failed fetch never ends the start command.
                    if (LoginUtil.loggedIn()){
                        JSONUtil.parseFavTeams(NetworkUtil
                                .executeHTTPGet_favTeams(null));
                    }
                } catch (Exception e) {
                }
                return null;
            }
        }.execute();
		// START_STICKY lets the system recreate the service after it is killed; it then calls
		// onStartCommand with a null intent, which takes the restart path above.
		return Service.START_STICKY;
	}

	/**
	 * Notify detail setup.
	 */
	private void notifyDetailSetup() {
		// build notification details
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On API 11 and up the builder is kept in a field, so each refresh only sets content
			// on it and keeps the ongoing, no-auto-cancel and alert-once settings made here.
			builder = new Notification.Builder(this);
			builder.setAutoCancel(false);
			builder.setOngoing(true);
			builder.setOnlyAlertOnce(true);
			builder.setSmallIcon(R.drawable.notification_icon);
			// Building the notification does not post it; it first appears when a ticker item
			// arrives in onPostExecute.
			notifyDetails = builder.getNotification();
		} else {
			// notification for Gingerbread and older
			notifyDetails = new Notification(R.drawable.notification_icon, getString(R.string.notifyServiceNewNotification),
			        System.currentTimeMillis());
			// Ongoing plus no-clear keeps the notification from being swiped away, and alert-once
			// stops repeated sound or vibration when it is replaced.
			notifyDetails.flags = Notification.FLAG_ONGOING_EVENT
			        | Notification.FLAG_ONLY_ALERT_ONCE
			        | Notification.FLAG_NO_CLEAR;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loop stops here, but the notification is not cancelled; only
		// removeSystemNotification cancels it.
		updateRunnable.stop();
	}
	/**
	 * Removes the system notification.
	 */
	private void removeSystemNotification() {
		// After stopSelf, onDestroy calls updateRunnable.stop again; that second call does nothing
		// because mThread is already null.
		mNotificationManager.cancel(EVVEREL_NOTIFICATION);
		updateRunnable.stop();
		stopSelf();
	}

	/** The progress handler. */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each tick starts a new task, so a slow fetch can overlap the next tick; every task
			// writes to the same notification id.
			new getTickerItem().execute();
		}
	};

	/**
	 * Background task that fetches the current ticker item and shows it as a notification.
	 */
	public class getTickerItem extends AsyncTask<Void, Integer, JSONUtil.TickerItem> {

		@Override
		protected JSONUtil.TickerItem doInBackground(Void... arg0) {
			// Stays null if the request or parsing throws; onPostExecute treats null as "cancel
			// the notification".
			JSONUtil.TickerItem currentBest = null;
			try {
				currentBest = JSONUtil.tickerItem(NetworkUtil.executeHTTPGet_tickerItem(null));
			} catch (Exception e1) {}
			return currentBest;
		}

		@Override
		protected void onPostExecute(JSONUtil.TickerItem result) {
            try {
                // Both a null result and an empty title remove the notification instead of showing
                // a blank one.
                if (result != null && (!result.title.equals(""))){
                    // A tap opens ChannelPager with the item's shareable id. The feed extras below
                    // depend on whether the user is logged in at the moment of the refresh.
                    notifyIntent = new Intent(NotifyService.this,
                            ChannelPager.class);
                    notifyIntent.putExtra("shareableid", result.shareableId);
                    String howToTurnOff = mContext
                            .getString(R.string.trendingNewsTurnOff);

                            if (LoginUtil.loggedIn()) {
                                notifyIntent.putExtra("urlEnding", "favorites");
                                notifyIntent.putExtra("noFav", true);
                                notifyIntent.putExtra("displayText", "All Favorites");
                            } else {
                                notifyIntent.putExtra("urlEnding", "all");
                                notifyIntent.putExtra("noFav", true);
                                notifyIntent.putExtra("displayText", "All Sports");
                            }
                    // The same request code, 0, is used on every refresh.
                    pendingIntent = PendingIntent.getActivity(NotifyService.this, 0,
                            notifyIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // The large icon is loaded from the item's image URL during this callback.
                        // Any exception thrown while loading it falls through to the catch, which
                        // cancels the notification.
                        builder.setLargeIcon(ImageUtil.getBitmapFromUrl(
                                result.newsImageUrl, mContext));
                        builder.setContentText(howToTurnOff);
                        builder.setContentTitle(result.title);
                        builder.setTicker(result.title);
                        builder.setContentIntent(pendingIntent);
                        // The notification is rebuilt from the shared builder each time, so the
                        // settings made in notifyDetailSetup carry over.
                        notifyDetails = builder.getNotification();
                    } else {
                        // A new pre-Honeycomb notification is made only if none exists; otherwise
                        // the existing object is updated in place.
                        if (notifyDetails == null) {
                            // notification for Gingerbread and older
                            notifyDetails = new Notification(
                                    R.drawable.notification_icon,
                                    getString(R.string.notifyServiceNewNotification), System.currentTimeMillis());
                            notifyDetails.flags = Notification.FLAG_ONGOING_EVENT
                                    | Notification.FLAG_ONLY_ALERT_ONCE
                                    | Notification.FLAG_NO_CLEAR;
                        }
                        notifyDetails.tickerText = result.title;
                        notifyDetails.contentIntent = pendingIntent;
                        // This older API sets the title, text and tap intent on the existing
                        // Notification object.
                        notifyDetails.setLatestEventInfo(mContext, result.title, howToTurnOff, pendingIntent);
                    }
                    // Posting again under the same id 30 replaces the previous ticker notification
                    // instead of adding a second one.
                    mNotificationManager.notify(EVVEREL_NOTIFICATION, notifyDetails);
                } else {
	                mNotificationManager.cancel(EVVEREL_NOTIFICATION);
	            }
            } catch (Exception e) {
                // Any failure while building or posting, such as a missing field or a failed image
                // load, removes the notification.
                mNotificationManager.cancel(EVVEREL_NOTIFICATION);
            }
		}
	}

    /**
     * Keeps at most one running thread per instance: a non-null mThread means running, and start
     * does nothing while it is set.
     */
    private class UpdateRunnable implements Runnable {
        /**
         * Volatile because stop writes the flag on the main thread while run reads it on the loop
         * thread.
         */
        private volatile boolean mStopped;
        private Thread mThread;

        @Override
        public void run() {
            // Runs the loop at background priority so it does not compete with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                if (mStopped)
                    break;
                try {
					progressHandler.sendEmptyMessage(0);
					// Checked again after sending, so a stop that arrives at that point exits
					// before the five-minute sleep.
					if (mStopped)
                        break;
                    Thread.sleep(REFRESH_DELAY);
                } catch (InterruptedException e) {
                    // only stop() interrupts: a start() right after it may have cleared mStopped already
                    break;
                }
            }
        }

        public void start() {
            // A second start while running does nothing, so repeated starts cannot create
            // duplicate loops.
            if (mThread == null) {
                mStopped = false;
                mThread = new Thread(this, "UpdateRunnableNewsFeed");
                // The thread name is kept as it stands.
                mThread.start();
            }
        }

        public void stop() {
            if (mThread != null) {
                // The flag is set and then the thread interrupted, which wakes it from sleep.
                // Clearing the reference lets the next start create a new thread.
                mStopped = true;
                mThread.interrupt();
                mThread = null;
            }
        }
    }

}
