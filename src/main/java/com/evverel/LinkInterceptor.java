/*
 * Receives VIEW intents for links and forwards them into the app, then finishes itself. A path
 * with more than two segments takes its third segment as a shareable id for YouPager. Otherwise
 * the full data string is matched against the activity, altimage, report, user and preferences
 * patterns in that order, and the first match sets the extras. A user link instead starts a VIEW
 * intent on that user's profile URI.
 */
package com.evverel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.util.GlobalUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkInterceptor extends Activity {
    
    public static final int DETAIL = 1;
    public static final int USER = 2;
    public static final int PREFERENCES = 3;
    public static final int REPORT = 4;
    

    /**
     * The leading .* lets each pattern match anywhere in the full link string, because find is
     * used rather than matches.
     */
    Pattern user = Pattern.compile(".*id=([0-9a-z]+).*type=user");
    Pattern preferences = Pattern.compile(".*type=preferences");
    Pattern activity = Pattern.compile(".*type=activity&sid=([0-9a-z]+)");
    Pattern altimage = Pattern.compile(".*type=altimage&sid=([0-9a-z]+)&iid=([0-9a-z]+)");
    Pattern report = Pattern.compile(".*id=([0-9a-z]+)&type=report&eid=([0-9a-z]+)&etype=([a-z]+)&ename=([0-9a-zA-Z]+)");

    @Override
    public void onCreate(Bundle savedInstanceState) {
		GlobalUtil.logHeap(getClass(), "LinkInterceptor onCreate Beg");
        super.onCreate(savedInstanceState);
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    	Intent i = getIntent();

    	String action = i.getAction();
    	if (Intent.ACTION_VIEW.equals(action)) {
    		String s = i.getDataString(); 
    		List<String> segments = i.getData().getPathSegments();
    		Intent home = new Intent(this, YouPager.class);
    		home.setAction(Intent.ACTION_VIEW);
    		// For example, the path /x/y/abc gives the segments [x, y, abc], and "abc" becomes the
    		// shareable id.
    		if (segments.size() > 2) {
        		String shareableid = segments.get(2);
        		home.putExtra("shareableid", shareableid);
        		home.putExtra("intentType", DETAIL);
        		home.setAction(action);
    		}
    		else {
    			// Try each known link format in turn
    			Matcher m = activity.matcher(s);
    			if (m.find()) {
    				home.putExtra("intentType", DETAIL);
        			home.putExtra("shareableid", m.group(1));
    			}
    			else {
        			// usePattern keeps the same input. A find that follows a failed find scans
        			// again from the start.
        			m.usePattern(altimage);
        			if (m.find()) {
        				home.putExtra("intentType", DETAIL);
            			home.putExtra("shareableid", m.group(1));
            			home.putExtra("galleryimageid", m.group(2));
        			}
        			else {
        				m.usePattern(report);
            			if (m.find()) {
                			home.putExtra("img", true);
                			home.putExtra("imageId", m.group(1));
                			home.putExtra("id", m.group(2));
                			home.putExtra("typeOfId", m.group(3));
                			home.putExtra("teamName", m.group(4));
            				home.putExtra("intentType", REPORT);
            			}
            		else {
        					m.usePattern(user); 
        					if (m.find()) {
        						// This replaces the whole intent, so no YouPager extras are
        						// carried over.
        						home = new Intent(Intent.ACTION_VIEW, GlobalUtil.getUserProfileUri(m.group(1)));
        					}
        					else {
    	    					// If nothing matches, YouPager is still started, with ACTION_VIEW
    	    					// and no intentType.
    	    					m.usePattern(preferences);
    	    					if (m.find()) {
    	    						home.putExtra("intentType", PREFERENCES);
    	    					}
        					}
        				}
        			}
        		}
    		}
    		startActivity(home);
    	}
    	// Finishing in every case means this screen never stays on the back stack, including for
    	// intents that are not VIEW intents.
    	finish();
    }

}
