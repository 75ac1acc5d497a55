/*
 * Shows a dialog that the back key cannot close, with an HTML message taken from the "modalText"
 * extra. The connect button runs LoginUtil's login listener. The skip button closes the dialog and
 * finishes with RESULT_OK. Every result delivered to this activity is handed to
 * GlobalUtil.mFacebook.authorizeCallback.
 */
package com.evverel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.util.GlobalUtil;
import com.util.LoginUtil;

public class FacebookAuth extends Activity
{
	static final String LOG_TAG = "FacebookAuth Activity";

	public void onCreate(Bundle savedInstanceState)
	{
		GlobalUtil.logHeap(this.getClass(), "FacebookAuth onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		String modalText = getIntent().getStringExtra("modalText");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Html.fromHtml(modalText))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.connectButton), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						new LoginUtil.LoginClickListener(FacebookAuth.this, null).action();
					}
				}).setNegativeButton(getString(R.string.skipButton), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						try
						{
							dialog.dismiss();
						} catch (Exception e)
						{
						}
						// Calls the no-argument setResult below, not Activity.setResult(int), so
						// the activity also finishes.
						setResult();
					}
				});
		AlertDialog helpAlert = builder.create();
		helpAlert.show();
	}
	
	public void setResult()
	{
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Passed on after the superclass call, and the request code is not checked here.
		GlobalUtil.mFacebook.authorizeCallback(requestCode, resultCode, data);
	}


}
