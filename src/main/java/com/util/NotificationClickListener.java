/*
 * Handles a tap on the in-app notification banner owned by a GlobalUtil.checkForNotification. The
 * notification's type picks the screen to open, and then the banner is hidden with the owner's
 * animation. Types 0 and 1 open the item detail with the shareable id and comment fields; type 2
 * opens YouPager marked as coming from a notification. Type 4 opens HomeSettings when logged in;
 * otherwise it shows the login dialog and leaves the banner up. Any other type opens AuthPage at
 * the fantasy auth URL.
 */
package com.util;

import android.content.Intent;
import android.view.View;

import com.evverel.AuthPage;
import com.evverel.HomeSettings;
import com.evverel.ItemDetailView;
import com.evverel.YouPager;

class NotificationClickListener implements View.OnClickListener {
  private final GlobalUtil.checkForNotification owner;
  private final GlobalUtil.Notification notification;
  
  NotificationClickListener(GlobalUtil.checkForNotification owner, GlobalUtil.Notification notification) {
    this.owner = owner;
    this.notification = notification;
  }
  
  @Override
  public void onClick(View v) {
    Intent i;
    // Final and set on every branch, so the compiler checks that each case decides whether the
    // banner hides.
    final boolean hideNotification;
    switch(notification.type) {
      case 0: case 1:
        hideNotification = true;
        i = new Intent(owner.mActivity,ItemDetailView.class);
        i.putExtra("shareableid", notification.shareableId);
        i.putExtra("scrollToComment", notification.isComment);
        i.putExtra("scrollToCommentVote", notification.isCommentVote);
        i.putExtra("scrollToCommentVoteId", notification.commentId);
        owner.mActivity.startActivity(i);
        break;
      case 2:
        hideNotification = true;
        i = new Intent(owner.mActivity,YouPager.class);
        i.putExtra("notification", true);
        owner.mActivity.startActivity(i);
        break;
      case 4:
        hideNotification = GlobalUtil.loggedIn;
        if(GlobalUtil.loggedIn) {
          i = new Intent(owner.mActivity,HomeSettings.class);
          owner.mActivity.startActivity(i); 
        }
        else {
          GlobalUtil.showLogInDialog(owner.mActivity);
        }
        break;
      default:
        hideNotification = true;
        i = new Intent(owner.mActivity,AuthPage.class);
        i.putExtra("url", JSONUtil.fantasyAuthUrl);
        owner.mActivity.startActivity(i);
    }
    
    if(hideNotification) {
      owner.mNotification.startAnimation(owner.hideAnimation);
      owner.mNotification.setVisibility(View.GONE);
    }
  }
  
}
