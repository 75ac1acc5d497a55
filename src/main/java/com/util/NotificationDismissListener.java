/*
 * Handles the banner's dismiss control: it hides the banner with the owner's animation at once,
 * then records the dismissal by type. Types 0, 1 and 2 start a clearNotifications task, type 4
 * calls hideAddTeamNag, and any other type calls hideFantasyNag.
 */
package com.util;

import android.view.View;

class NotificationDismissListener implements View.OnClickListener {
  private final GlobalUtil.checkForNotification owner;
  private final GlobalUtil.Notification notification;
  
  NotificationDismissListener(GlobalUtil.checkForNotification owner, GlobalUtil.Notification notification) {
    this.owner = owner;
    this.notification = notification;
  }
  
  @Override
  public void onClick(View v) {
    owner.mNotification.startAnimation(owner.hideAnimation);
    owner.mNotification.setVisibility(View.GONE);
    switch(notification.type) {
      case 0: case 1: case 2:
        (new GlobalUtil.clearNotifications()).execute();
        break;
      case 4:
        GlobalUtil.hideAddTeamNag();
        break;
      default:
        GlobalUtil.hideFantasyNag();
    }
  }
  
}
