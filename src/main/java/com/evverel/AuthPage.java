/*
 * Loads a server page named by the "url" extra into a WebView, adding the stored session id as a
 * query parameter when there is one, and covers the first load with a spinner. The inner client
 * shows a second spinner for later page loads, dismisses either spinner when a page finishes, and
 * opens HomeSettings with "fromYahooAuth" set once a finished URL contains the callback path. The
 * back key steps through web history before leaving.
 */
package com.evverel;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.util.GlobalUtil;

public class AuthPage extends Activity {

	WebView mWebView;
	public String currentUrl;
	private ProgressDialog dialog;
	private ProgressDialog dialogOther;
	private static final int PROGRESS = 0;
	private static final int PROGRESS_OTHER = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authpage);
		Intent i = getIntent();
		
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The extra is joined to the base with no separator added, so any slash between them must
		// come from the extra itself.
		String currentURL = GlobalUtil.BASE_URL_NOSLASH + i.getStringExtra("url");
		// include the session_id when one is available
		String id = GlobalUtil.returnSessionID();
		if (id != null && !id.equals("")) {
			// For example, a session id of abc turns the URL into the same address followed by
			// ?session_id=abc.
			currentURL += "?" + "session_id=" + id;
		}
		mWebView.loadUrl(currentURL);
		mWebView.setWebViewClient(new HelloWebViewClient());
		mWebView.setInitialScale(90);
		
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setBuiltInZoomControls(true);
		settings.setSavePassword(false);
		
		// The exception is swallowed so a failure to show the spinner does not stop the page from
		// loading.
		try{ showDialog(AuthPage.PROGRESS); }catch(Exception e){}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed only while the WebView has history; otherwise the default handling
        // runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Both dialogs are kept in fields so the web client can check and dismiss them later.
	 */
	@Override protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case PROGRESS:
	    	dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.connectingToYahoo));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return dialog;
	    case PROGRESS_OTHER:
	    	dialogOther = new ProgressDialog(this);
			dialogOther.setMessage(getString(R.string.loadingProgress));
			dialogOther.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return dialogOther;
	    default:
	        return null;
	    }
	}

	private class HelloWebViewClient extends WebViewClient {
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// The second spinner appears only when the first is not showing, so the initial load
	    	// never shows two.
	    	if (!dialog.isShowing()){
    			try{ showDialog(AuthPage.PROGRESS_OTHER); }catch(Exception e){}
    		}
	    }
		@Override
	    public void onPageFinished(WebView view, String url) {
	    	// The dismiss block below still runs after finish() so no spinner is left on screen.
	    	if (url.contains("yahoo/callback")) {
	    		Intent intent = new Intent(AuthPage.this, HomeSettings.class);
	    		intent.putExtra("fromYahooAuth", true);
	    		startActivity(intent);
	    		finish();
	    	}
	    	try {
	    		if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					// The sideways scroll happens only when the first spinner is dismissed, which
					// is at the end of the initial load.
					mWebView.scrollBy(100, 0);
				}
				if (dialogOther != null && dialogOther.isShowing()) {dialogOther.dismiss();}
	    	} catch (Exception e) { }
	    }
	}
}
