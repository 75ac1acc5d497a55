/*
 * Starts the application. Every process creates the GlobalUtil singleton and sets up push
 * notifications. Only the process whose name equals the package name also creates the other
 * utility singletons, stores screen and thumbnail sizes in GlobalUtil fields, and restores the
 * saved Facebook session. isProcess picks the branch by finding this process's pid and name in the
 * running-process list.
 */
package com.evverel;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.SessionStore;
import com.urbanairship.push.PushManager;
import com.util.DateUtil;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.ImageUtil;
import com.util.JSONUtil;
import com.util.LoginUtil;
import com.util.NetworkUtil;

import java.util.List;

public class Evverel extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before the process check, so GlobalUtil exists in every process, including those
        // that only run the push setup.
        GlobalUtil.getSingletonObject(this);

        GlobalUtil.logHeap(getClass(), "Application onCreate");

        // Other processes of the app, whose names differ from the package name, skip this whole
        // block.
        if (isProcess(getPackageName())) {
            NetworkUtil.getSingletonObject(this);
            ImageUtil.getSingletonObject();
            LoginUtil.getSingletonObject(this);
            FontUtil.getSingletonObject(this);
            JSONUtil.getSingletonObject(this);
            DateUtil.getSingletonObject(this);

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // The shorter side is always stored as the width, so the values read as portrait
            // whatever the orientation at start: a 1280x720 landscape display gives width 720 and
            // height 1280.
            if (display.getWidth() > display.getHeight()) {
                GlobalUtil.displayWidth = display.getHeight();
                GlobalUtil.displayHeight = display.getWidth();
            } else {
                GlobalUtil.displayWidth = display.getWidth();
                GlobalUtil.displayHeight = display.getHeight();
            }

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // 100 dp in pixels plus 10: at density 1.5 this is 150 + 10 = 160.
            GlobalUtil.smallPictureSize = (int) (100*metrics.density) + 10;


            SessionStore.restore(GlobalUtil.mFacebook, getApplicationContext());
        }

        // runs for every process, not only the main one
        urbanAirshipSetup();
    }

    private void urbanAirshipSetup() {

        GlobalUtil.urbanAirshipTakeOff();

        PushManager.enablePush();

        GlobalUtil.setUrbanCustomNotification();

        PushManager.shared().setIntentReceiver(IntentReceiver.class);
    }

    /**
     * Returns true only when an entry in the running list has this process's pid and the given
     * name, and false when no entry matches.
     */
    private boolean isProcess(String processName) {
        ActivityManager actMgr = (ActivityManager) this.getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = actMgr.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo info : appList) {
            if(info.pid == android.os.Process.myPid() &&
                    processName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
