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
		Intent j = new Intent(YouPager.mActivity, FanList.class);
		j.putExtra("type","leaderboard");
		j.putExtra("title", "Weekly Leaderboard");
		j.putExtra("blankText", "No Users Found");
		j.putExtra("id", "id");
		fragment.startActivity(j);
	}
}
