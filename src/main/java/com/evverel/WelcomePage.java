package com.evverel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.util.GlobalUtil;

/*
 * The welcome screen that Blank opens for a new user on the first run: sign up, log in or
 * skip. It finishes once the user has logged in (Login and Signup finish themselves) or
 * skipped; Blank then opens the right screen.
 */
public class WelcomePage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		GlobalUtil.logHeap(this.getClass(), "WelcomePage onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcomepage);

		// only shown on the first run
		GlobalUtil.hideWelcomeScreen();

		findViewById(R.id.welcomeContent).startAnimation(AnimationUtils.loadAnimation(this, R.anim.welcomefadein));

		findViewById(R.id.signUp).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(WelcomePage.this, Signup.class));
			}
		});
		findViewById(R.id.LogIn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(WelcomePage.this, Login.class));
			}
		});
		findViewById(R.id.Skip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// back from Login or Signup as a logged in user
		if (GlobalUtil.loggedIn) {
			finish();
		}
	}
}
