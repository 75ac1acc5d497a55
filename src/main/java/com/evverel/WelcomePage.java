package com.evverel;

import android.app.Activity;
import android.os.Bundle;

/*
 * The welcome screen that Blank opens for a new user; still to be written
 */
public class WelcomePage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
