/*
 * Acts as a routing step: it launches WelcomePage or YouPager depending on which extra it
 * received, then decides where to go next when that screen returns to it. After welcome, a
 * logged-in user gets a new Blank carrying "settings"; otherwise the global login flag is cleared
 * and ChannelPager shows all sports. After settings, ChannelPager shows favorites, and Blank
 * finishes in every routed case.
 */
package com.evverel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.util.GlobalUtil;
import com.util.LoginUtil;

public class Blank extends Activity {
	
	private long timeOfFirstLaunch;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GlobalUtil.logHeap(this.getClass(), "Blank onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank);
		
		Intent intent = getIntent();
		Intent i = null;
		if (intent.hasExtra("welcome")) {i = new Intent(Blank.this, WelcomePage.class);}
		else if (intent.hasExtra("settings")) {i = new Intent(Blank.this, YouPager.class);}
		// remember when the child activity was started so onResume can tell a later return apart
		timeOfFirstLaunch = System.currentTimeMillis();
		this.startActivity(i);
		// Passing 0 for both animations makes the hand-off show no transition.
		overridePendingTransition(0,0);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		long time = System.currentTimeMillis();
		// ignore resumes within 100 ms of starting the child activity
		if (time > timeOfFirstLaunch+100 && getIntent().hasExtra("welcome")){
			if (LoginUtil.loggedIn()) {
				// A new Blank is started instead of YouPager directly so that, when YouPager
				// returns, the new instance routes to favorites.
				Intent i = new Intent(Blank.this, Blank.class);
				i.putExtra("settings", true);
				startActivity(i);
				finish();
			}else {
				GlobalUtil.loggedIn = false;
				Intent i = new Intent(Blank.this, ChannelPager.class);
				i.putExtra("urlEnding", "all");
				i.putExtra("noFav", true);
				i.putExtra("displayText", "All Sports");
				startActivity(i);
				finish();
			}
		}else if (time > timeOfFirstLaunch+100 && getIntent().hasExtra("settings")){
			Intent i = new Intent(Blank.this, ChannelPager.class);
			i.putExtra("urlEnding", "favorites");
			i.putExtra("noFav", true);
			i.putExtra("displayText", "All Favorites");
			startActivity(i);
			finish();
		}
	}
}
