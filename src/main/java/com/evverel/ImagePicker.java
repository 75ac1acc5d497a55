package com.evverel;

import android.app.Activity;
import android.os.Bundle;

/*
 * The image picker for a new post (started by Report); still to be written
 */
public class ImagePicker extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
