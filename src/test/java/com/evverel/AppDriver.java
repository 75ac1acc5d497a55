package com.evverel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.evverel.server.TestServer;
import com.util.GlobalUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app under Robolectric as Android would: activities started from the intents the
 * app sends, the main looper and the AsyncTasks run until both are quiet.
 */
public class AppDriver {
	private static ThreadPoolExecutor background;

	/** Runs the AsyncTasks on a pool whose work can be waited for (call in @Before). */
	public static void setUp() {
		// A fixed pool of four threads with an unbounded queue, so settle() can read the active
		// count and the queue to tell when all AsyncTask work is done.
		background = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Android's clock (DateUtils.isToday) tells the real time, as the app's own code reads it
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// LoginUtil keeps the Facebook prefs of the app it was first made with; each test has a new app
		try {
			java.lang.reflect.Field single = com.util.LoginUtil.class.getDeclaredField("LoginUtilObject");
			single.setAccessible(true);
			single.set(null, null);
			// Builds the instance again right away, so it holds this test's application before any
			// screen asks for it.
			com.util.LoginUtil.getSingletonObject((Evverel) RuntimeEnvironment.getApplication());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper and the AsyncTasks until neither has work left. */
	public static void settle() {
		// Gives up after 20 seconds without failing, so a test must still check the result it
		// expects.
		long end = System.currentTimeMillis() + 20000;
		// Needs three quiet rounds in a row, because a task that has just ended can post to the
		// main looper, and that can start another task. A single quiet round could fall in that
		// gap.
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			// Moves the looper's clock 20 ms ahead, so delayed messages due within that window run
			// too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (background.getActiveCount() == 0 && background.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle()) {
				quiet++;
			} else {
				quiet = 0;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// When interrupted it returns at once, and the work may not be finished.
				return;
			}
		}
	}

	/** Signs up a new user on the server and starts the app's session as that user; returns the session id. */
	public static String logIn(String email, String name) throws Exception {
		String session = TestServer.signUp(email, name);
		GlobalUtil.setSessionID(session, false);
		GlobalUtil.loggedIn = true;
		return session;
	}

	/** The live threads that run the refresh loop (UpdateRunnable) of a screen or service class. */
	public static Set<Thread> refreshThreads(Class<?> owner) {
		Set<Thread> threads = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				// A match on any frame counts. The Set adds a thread only once, however many of
				// its frames match.
				if (frame.getClassName().equals(owner.getName() + "$UpdateRunnable")) threads.add(e.getKey());
			}
		}
		return threads;
	}

	/** Fails unless each refresh thread of the class that was not among those before ends within 2 seconds. */
	public static void assertRefreshEnded(Class<?> owner, Set<Thread> before) throws InterruptedException {
		for (Thread t : refreshThreads(owner)) {
			if (!before.contains(t)) {
				// Threads that were already running before are not waited for, so threads left
				// from earlier tests do not fail this check.
				t.join(2000);
				if (t.isAlive()) throw new AssertionError("the refresh thread of " + owner.getSimpleName() + " still runs");
			}
		}
	}

	/** The next activity the app asked to start, or null. */
	public static Intent nextStarted() {
		// Each call takes the intent off Robolectric's queue, so a second call returns the one
		// after it.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity an intent names, as Android would, and lets it load. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		// The intent must name its component, because an implicit intent has none and this line
		// would throw.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible before the app's
		// work is settled.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	/** Starts the next activity the app asked for, or fails. */
	public static <T extends Activity> T startNext() throws ClassNotFoundException {
		Intent intent = nextStarted();
		if (intent == null) {
			throw new AssertionError("no activity was started");
		}
		return start(intent);
	}
}
