/*
 * Opens the FanList screen configured as a weekly leaderboard when a view is clicked, building the
 * intent with YouPager.mActivity as context and starting it through the stored fragment.
 */
package com.evverel;

import android.content.Intent;
import android.view.View;

class LeaderboardClickListener implements View.OnClickListener {

	final YouPager.MyFragment fragment;

	LeaderboardClickListener(YouPager.MyFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(YouPager.mActivity, FanList.class);
		intent.putExtra("type","leaderboard");
		intent.putExtra("title", "Weekly Leaderboard");
		intent.putExtra("blankText", "No Users Found");
		intent.putExtra("id", "id");
		fragment.startActivity(intent);
	}
}
