package com.evverel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.util.GlobalUtil;
import com.util.LoginUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserInterceptor extends Activity {
	
	public static final int DETAIL = 1, USER = 2, PREFERENCES = 3;
	
	Pattern user = Pattern.compile("userhitpost://([0-9a-z]+).*");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		GlobalUtil.logHeap(this.getClass(),"UserInterceptor onCreate Beg");

		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Intent i = getIntent();
		String action = i.getAction();
		if(Intent.ACTION_VIEW.equals(action)){
			String dataString = i.getDataString();
			Matcher m = user.matcher(dataString);
			if(m.find()){
				String intentId = m.group(1);
				String myId = LoginUtil.getUserId();
				if(myId != null && myId.equals(intentId)){
					Intent intent = new Intent(this, YouPager.class);
					intent.putExtra("profile", true);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, NewsFeed.class);
					intent.putExtra("type",4);
					intent.putExtra("idOfItem",intentId);
					startActivity(intent);
				}
			}
		}
		
		// Finishes in every case, including intents that are not VIEW or whose data does not
		// match.
		finish();
	}
	
}
