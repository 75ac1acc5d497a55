package com.evverel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the backend replacement on 127.0.0.1, then the app as Android
 * starts it (the Evverel application, then Main), printing each screen it reaches and what it
 * shows; on the welcome page of the first run it skips, as a visitor would. Not a test:
 * surefire runs it only when asked (-Dtest=Start).
 */
@RunWith(EvverelTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run() throws Exception {
		AppDriver.setUp();
		System.out.println("Evverel server: " + System.getProperty("evverel.url"));
		// the back stack, as Android keeps it: a screen that finishes uncovers the one below
		Deque<ActivityController> stack = new ArrayDeque<ActivityController>();
		stack.push(Robolectric.buildActivity(Main.class).setup());
		AppDriver.settle();
		// At most ten screens are followed, so screens that keep starting each other still end the
		// run. The loop also ends when the back stack empties.
		for (int i = 0; i < 10 && !stack.isEmpty(); i++) {
			Activity screen = (Activity) stack.peek().get();
			print(screen);
			if (screen instanceof WelcomePage) {
				// the first run waits here for the user: skip, as a visitor would
				System.out.println("   (skip)");
				screen.findViewById(R.id.Skip).performClick();
				AppDriver.settle();
			}
			Intent next = AppDriver.nextStarted();
			// Nothing new was started and the screen stays, so it waits for the user. The run ends
			// there.
			if (next == null && !screen.isFinishing()) {
				break;
			}
			if (screen.isFinishing()) {
				stack.pop().pause().stop().destroy();
			} else {
				stack.peek().pause().stop();
			}
			if (next != null) {
				// The next screen's class is loaded from the intent's component, so only intents
				// that name a component can be followed.
				Class cls = Class.forName(next.getComponent().getClassName());
				stack.push(Robolectric.buildActivity(cls, next).setup());
			} else if (!stack.isEmpty()) {
				// Nothing new was started but the top screen finished, so the screen it uncovers
				// is brought back: restart, then resume.
				stack.peek().restart().resume();
			}
			AppDriver.settle();
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		List<String> texts = new ArrayList<String>();
		View root = screen.getWindow().getDecorView();
		texts(root, texts);
		System.out.println("   shows: " + texts);
		ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
		// Titles come from the adapter, so pages the pager has not created are listed too.
		if (pager != null && pager.getAdapter() instanceof ChannelPager.ChannelTitleAdapter) {
			ChannelPager.ChannelTitleAdapter pages = (ChannelPager.ChannelTitleAdapter) pager.getAdapter();
			for (int p = 0; p < pages.getCount(); p++) {
				System.out.println("   page: " + pages.getTitle(p));
			}
		}
		printLists(root);
		// The latest alert dialog can belong to an earlier screen, so it is printed only while it
		// still shows.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   dialog: " + shadowOf(dialog).getMessage());
		}
	}

	private static void printLists(View view) {
		if (view instanceof ListView && view.isShown()) {
			ListAdapter adapter = ((ListView) view).getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			System.out.println("   list of " + count + " rows");
			for (int r = 0; r < count; r++) {
				List<String> row = new ArrayList<String>();
				// Each row is built from the adapter, so every row prints whether or not it has
				// been laid out.
				texts(adapter.getView(r, null, (ViewGroup) view), row);
				if (!row.isEmpty()) System.out.println("     " + row);
			}
		} else if (view instanceof ViewGroup) {
			for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
				printLists(((ViewGroup) view).getChildAt(c));
			}
		}
	}

	private static void texts(View view, List<String> texts) {
		// Lists are left out here because printLists prints them row by row, so their texts do not
		// show twice. Views that are INVISIBLE or GONE are skipped, and so are their children.
		if (view.getVisibility() != View.VISIBLE || view instanceof ListView) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
				texts(((ViewGroup) view).getChildAt(c), texts);
			}
		}
	}
}
