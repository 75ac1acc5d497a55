/*
 * Shows a user's Facebook or Twitter friends in two groups: those already on the service, who get
 * a follow toggle, and those to invite. getFriends loads the rows in the background, retrying for
 * up to ten seconds, then stores them in the static friends list and sets a new adapter. Each
 * search-field edit starts friendList, which filters that list and swaps the adapter data. Follow
 * and invite buttons change their row at once and roll the change back when the request reports
 * failure.
 */
package com.evverel;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.ActionBar;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.ImageUtil;
import com.util.JSONUtil;
import com.util.MyImageCallback;
import com.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class FindFriendsList extends ListActivity {

    public static final String LOG_TAG = "Find Friends List";

    /**
     * These row types also serve as adapter view types, so they must stay 0 to 3 to fit the four
     * types getViewTypeCount reports.
     */
    public static final int ALREADY_HEADER = 0;
    public static final int INVITE_HEADER = 1;
    public static final int ALREADY_ITEM = 2;
    public static final int INVITE_ITEM = 3;

    /**
     * Static, so it is shared by filteredResults and outlives the activity. onCreate empties it,
     * and a successful load replaces it.
     */
    private static List<FindFriendsRow> friends = new ArrayList<FindFriendsRow>();

    private ActionBar actionBar;
    private EditText searchField;
    private InputMethodManager imm;
    private LayoutInflater inflater;
    private ListView list;

    private FindFriendsList mActivity;
    private int type;

    public FriendsAdapter adapter;

    private AsyncTask<Void, Integer, List<FindFriendsRow>> getFriendsTask;
    protected AsyncTask<Void, Integer, List<FindFriendsRow>> requestFriends;

    /**
     * An empty filter returns a copy of every row, headers included. Otherwise it keeps only item
     * rows in which some space-separated word starts with the filter, ignoring case, so "jo"
     * matches "Mary Jones" and both headers are dropped. A null filter throws.
     */
    public static ArrayList<FindFriendsRow> filteredResults(String filterString) {
        ArrayList<FindFriendsRow> subset = new ArrayList<FindFriendsList.FindFriendsRow>();

        if (filterString.equals("")) {
            for (FindFriendsRow row: friends) {
                subset.add(row);
            }
        } else {
            for (FindFriendsRow row: friends) {
                if (row.type == ALREADY_ITEM || row.type == INVITE_ITEM) {
                    String[] splitName = row.getName().split(" ");
                    for (String partOfName : splitName) {
                        // The break adds a row once even when several words match, as "Jo Jones"
                        // does for "jo".
                        if (partOfName.toLowerCase().startsWith(filterString.toLowerCase())) {
                            subset.add(row);
                            break;
                        }

                    }
                }
            }
        }
        return subset;
    }

    /**
     * Friend already on the service. Its button level is 1 when followed and 0 when not.
     */
    public static class AlreadyOnSportsItem extends FindFriendsRow {
        public JSONUtil.UserObject user;
        public boolean followed;

        public AlreadyOnSportsItem() {
            followed = false;
            type = ALREADY_ITEM;
        }

        @Override
        public String getName() { return user.displayName; }

        @Override
        public String getImage() { return user.profilePictureUrl; }

        @Override
        public int getButtonState() { return followed ? 1 : 0; }

    }

    /**
     * Friend to invite. Its button level is 3 once invited and 2 before, so one drawable serves
     * both row kinds through four levels.
     */
    public static class NeedInviteItem extends FindFriendsRow {

        public String img;
        public String id;
        public String displayName;
        public boolean invited;

        public NeedInviteItem() {
            invited = false;
            type = INVITE_ITEM;
        }

        @Override
        public String getName() { return displayName; }

        @Override
        public String getImage() { return img; }

        @Override
        public int getButtonState() { return invited ? 3 : 2; }
    }

    /**
     * Headers carry only their type. Name and image are null and are never read, because getView
     * binds headers to a fixed string.
     */
    public static class NeedInviteHeader extends FindFriendsRow {

        public NeedInviteHeader() {
            type = INVITE_HEADER;
        }

        @Override
        public String getName() { return null; }

        @Override
        public String getImage() { return null; }

        @Override
        public int getButtonState() { return 0; }
    }

    public static class AlreadyOnSportsHeader extends FindFriendsRow {

        public AlreadyOnSportsHeader() {
            type = ALREADY_HEADER;
        }

        @Override
        public String getName() { return null; }

        @Override
        public String getImage() { return null; }

        @Override
        public int getButtonState() { return 0; }
    }


    /**
     * type picks the layout, view type and button listener the adapter uses for the row. The three
     * getters feed ItemHolder.setTitle.
     */
    public abstract static class FindFriendsRow {
        public int type;

        public abstract String getName();
        public abstract String getImage();
        public abstract int getButtonState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ties the analytics session to this screen's visible span. onStop ends it.
        FlurryAgent.onStartSession(this, GlobalUtil.FLURRY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        GlobalUtil.logHeap(getClass(), "FindFriendsList onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findfriendslist);
        mActivity = this;
        // the list of an earlier screen (maybe of another network) is not this one's
        friends = new ArrayList<FindFriendsRow>();
        setupViews();
    }

    private void setupViews() {
        actionBar = (ActionBar)findViewById(R.id.actionbar);
        actionBar.setOnTitleClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                finish();
            }

        });
        actionBar.setTitleTypeface(FontUtil.RobotoBold);

        searchField = (EditText)findViewById(R.id.searchField);
        searchField.setTypeface(FontUtil.RobotoRegular);
        searchField.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The previous filter task is cancelled, and a cancelled AsyncTask skips
                // onPostExecute, so an older result cannot overwrite the newer one.
                if (requestFriends != null)
                    requestFriends.cancel(true);
                requestFriends = new friendList(arg0.toString()).execute();

            }

        });

        inflater = getLayoutInflater();
        list = getListView();

        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // The extra defaults to 0. Only FACEBOOK and TWITTER set a title, and any type other than
        // FACEBOOK makes getFriends load Twitter friends.
        type = getIntent().getIntExtra("type", 0);
        if (type == FindFriends.FACEBOOK) {
            actionBar.setTitle(getString(R.string.findFriendsFacebookTitle));
        } else if (type == FindFriends.TWITTER) {
            actionBar.setTitle(getString(R.string.findFriendsTwitterTitle));
        }

        // The load starts from onCreate, so friends and the adapter are empty until it finishes.
        getFriendsTask = new getFriends(this).execute();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Only a running load is cancelled. A finished one is left alone, so onResume will not
        // load again.
        if(getFriendsTask != null && getFriendsTask.getStatus()== AsyncTask.Status.RUNNING)
            getFriendsTask.cancel(true);

        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        GlobalUtil.logHeap(getClass(), "FindFriendsList onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the load that onPause cancelled starts again
        if (getFriendsTask != null && getFriendsTask.isCancelled())
            getFriendsTask = new getFriends(this).execute();
    }



    @Override
    public boolean onSearchRequested() {
        // Returning true keeps the system search UI from opening and puts the keyboard on this
        // screen's own field.
        searchField.requestFocus();
        imm.showSoftInput(searchField, 0);
        return true;
    }


    /**
     * Filters the shared friends list off the UI thread. It yields null when the term is null or
     * filtering throws.
     */
    private class friendList extends AsyncTask<Void, Integer, List<FindFriendsRow>> {

        private String mSearchTerm;

        public friendList(String searchTerm) {
            super();
            mSearchTerm = searchTerm;
        }

        @Override
        protected List<FindFriendsRow> doInBackground(Void... arg0) {

            List<FindFriendsRow> mList = null;

            try {
                if (mSearchTerm != null) {
                    mList = filteredResults(mSearchTerm);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mList;

        }

        protected void onProgressUpdate(Integer... values) {}


        @Override
        protected void onPostExecute(List<FindFriendsRow> mList) {
            // The first filter result makes the adapter if the load has not made one yet. A null
            // result opens dialog 1, and any failure to show it is ignored.
            if (mList != null) {
                if (adapter != null) {
                    adapter.newData(mList);
                } else {
                    adapter = new FriendsAdapter(mList);
                    list.setAdapter(adapter);
                }
            } else {
                try {
                    showDialog(1);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Loads friend rows from the chosen network. mTimeExpired marks both "no friends" and a
     * timeout, and either one closes the screen with a toast.
     */
    private class getFriends extends AsyncTask<Void, Integer, List<FindFriendsRow>> {

        private Activity mActivity;
        private boolean mTimeExpired = false;

        public getFriends(Activity activity) {
            super();
            mActivity = activity;
        }

        @Override
        protected List<FindFriendsRow> doInBackground(Void... arg0) {
            List<FindFriendsRow> rows = null;
            long startTime = System.currentTimeMillis();

            // retry once a second until friends arrive or ten seconds have passed
            while (rows == null && !isCancelled()) {
                try {
                    String result;
                    if (type == FindFriends.FACEBOOK) {
                        result = NetworkUtil.executeHTTPGet_facebookFriends(mActivity);
                    } else {
                        result = NetworkUtil.executeHTTPGet_twitterFriends(mActivity);
                    }
                    rows = JSONUtil.findFriends(result);
                } catch (JSONUtil.NoFriendsFoundException e) {
                    mTimeExpired = true;
                    return rows;
                } catch (Exception e) {
                }

                if (rows == null) {
                    try {
                        // The one-second pause between attempts means about ten attempts, plus
                        // network time, fit in the ten-second limit.
                        Thread.sleep(1000);
                    } catch (Exception e) {}
                }

                // Checked after the pause: with startTime T, the loop ends at the first check
                // after T + 10000 ms.
                if (startTime + 10000 < System.currentTimeMillis()) {
                    mTimeExpired = true;
                    break;
                }
            }

            return rows;
        }

        protected void onProgressUpdate(Integer... values) {}

        @Override
        protected void onPostExecute(List<FindFriendsRow> rows) {
            if (rows != null) {
                // Storing the rows in the static list makes later searches filter the full result.
                // The new adapter replaces any earlier one, filtered or not.
                friends  = rows;
                adapter = new FriendsAdapter(rows);
                list.setAdapter(adapter);
            }
            if (mTimeExpired) {
                // Closes the activity and tells the user to retry. It runs after any rows were
                // set.
                mActivity.finish();
                Toast.makeText(mActivity, "Something went wrong syncing your friends, please try again later.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Binds FindFriendsRow lists to four row layouts. Its list can be swapped by newData, and a
     * null list counts as empty.
     */
    private class FriendsAdapter extends BaseAdapter {

        private List<FindFriendsRow> mList;

        public FriendsAdapter(List<FindFriendsRow> list) {
            mList = list;
        }

        public void newData(List<FindFriendsRow> newList) {
            mList = newList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public FindFriendsRow getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // No row is selectable as a whole. Only the buttons inside item rows react to touch.
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // A recycled convertView always comes from a row of the same view type, so the tag
            // casts below get the matching holder.
            return getItem(position).type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            HeaderHolder headerHolder;
            ItemHolder itemHolder;

            FindFriendsRow data = getItem(position);

            switch (getItemViewType(position)) {

                case ALREADY_HEADER:
                    if (row == null) {

                        headerHolder = new HeaderHolder();

                        row = inflater.inflate(R.layout.findfriendsheader, parent, false);
                        headerHolder.title = (TextView) row.findViewById(R.id.MajorText);
                        headerHolder.setTypeface();

                        row.setTag(headerHolder);

                    } else {
                        headerHolder = (HeaderHolder)row.getTag();
                    }

                    // Headers are bound from fixed strings, not from the row's own getters.
                    headerHolder.title.setText(mActivity.getString(R.string.findFriendsAlreadyHeader));
                    break;

                case INVITE_HEADER:
                    if (row == null) {

                        headerHolder = new HeaderHolder();

                        row = inflater.inflate(R.layout.findfriendsheader, parent, false);
                        headerHolder.title = (TextView) row.findViewById(R.id.MajorText);
                        headerHolder.setTypeface();

                        row.setTag(headerHolder);

                    } else {
                        headerHolder = (HeaderHolder)row.getTag();
                    }

                    headerHolder.title.setText(mActivity.getString(R.string.findFriendsInviteHeader));
                    break;

              case ALREADY_ITEM:
                  if (row == null) {

                      itemHolder = new ItemHolder();

                      row = inflater.inflate(R.layout.findfriendrow, parent, false);
                      itemHolder.image = (ImageView) row.findViewById(R.id.ProfileImage);
                      itemHolder.progress = (ProgressBar) row.findViewById(R.id.Progress);
                      itemHolder.button = (ImageView) row.findViewById(R.id.Button);
                      itemHolder.name = (TextView) row.findViewById(R.id.DisplayName);
                      // Each inflated item row keeps one image callback tied to its own image and
                      // progress views, and it is reused when the row is recycled.
                      itemHolder.imageCallback = new MyImageCallback(mActivity, itemHolder.image,itemHolder.progress, MyImageCallback.THUMBNAIL, 80);
                      itemHolder.setTypeface();

                      row.setTag(itemHolder);

                  } else {
                      itemHolder = (ItemHolder)row.getTag();
                  }

                  itemHolder.setTitle(data);
                  // A new listener on each bind ties the button to the row's current data and
                  // holder, so a recycled row never acts on its previous friend.
                  itemHolder.button.setOnClickListener(new FollowButtonListener((AlreadyOnSportsItem) data, itemHolder));

                  break;

              case INVITE_ITEM:
                  if (row == null) {

                      itemHolder = new ItemHolder();

                      row = inflater.inflate(R.layout.findfriendrow, parent, false);
                      itemHolder.image = (ImageView) row.findViewById(R.id.ProfileImage);
                      itemHolder.progress = (ProgressBar) row.findViewById(R.id.Progress);
                      itemHolder.button = (ImageView) row.findViewById(R.id.Button);
                      itemHolder.name = (TextView) row.findViewById(R.id.DisplayName);
                      itemHolder.imageCallback = new MyImageCallback(mActivity, itemHolder.image,itemHolder.progress, MyImageCallback.THUMBNAIL, 80);
                      itemHolder.setTypeface();


                      row.setTag(itemHolder);

                  } else {
                      itemHolder = (ItemHolder)row.getTag();
                  }

                  itemHolder.setTitle(data);
                  // An invited friend's button stays disabled, and it is enabled again once a
                  // failed invite resets invited.
                  itemHolder.button.setEnabled(!((NeedInviteItem) data).invited);
                  itemHolder.button.setOnClickListener(new InviteButtonListener((NeedInviteItem) data, itemHolder));

                  break;
            }

            return row;
        }

        private class HeaderHolder {
            public TextView title;

            public void setTypeface() {
                title.setTypeface(FontUtil.RobotoBold);
            }
        }

        private class ItemHolder {
            public ImageView image;
            public ProgressBar progress;
            public ImageView button;
            public TextView name;
            public MyImageCallback imageCallback;

            public void setTypeface() {
                name.setTypeface(FontUtil.RobotoRegular);
            }

            public void setTitle(FindFriendsRow data) {
                // Clears the picture and shows progress before the async load, so a recycled row
                // does not show the previous friend's image while the new one loads.
                image.setImageBitmap(null);
                progress.setVisibility(View.VISIBLE);
                ImageUtil.imageCache.loadAsync(data.getImage(), imageCallback, mActivity);

                name.setText(data.getName());
                // The level selects the drawable for the state, from 0 for not followed to 3 for
                // invited.
                button.setImageLevel(data.getButtonState());
            }
        }

        private class FollowButtonListener implements View.OnClickListener {

            private AlreadyOnSportsItem mData;
            private ItemHolder mAlreadyHolder;

            public FollowButtonListener(AlreadyOnSportsItem data, ItemHolder alreadyItemHolder) {
                mData = data;
                mAlreadyHolder = alreadyItemHolder;
            }

            @Override
            public void onClick(View v) {

                // The toggle and its image change at once. toggleFollow gets the state before the
                // click: followed false becomes true, and false is passed.
                mData.followed = !mData.followed;

                mAlreadyHolder.button.setImageLevel(mData.getButtonState());

                FollowHandler h = new FollowHandler(mData, mAlreadyHolder);

                // The handler gets the row's data and holder, so a reply of 0 can undo this
                // toggle.
                GlobalUtil.toggleFollow(!mData.followed, "user", mData.user.id, mActivity, h);

            }
        }

        private class InviteButtonListener implements View.OnClickListener {

            private NeedInviteItem mData;
            private ItemHolder mInviteHolder;

            public InviteButtonListener(NeedInviteItem data, ItemHolder inviteItemHolder) {
                mData = data;
                mInviteHolder = inviteItemHolder;
            }

            @Override
            public void onClick(View v) {

                // The button is disabled and marked invited before the request starts, so a second
                // tap cannot send another invite.
                mInviteHolder.button.setEnabled(false);
                mData.invited = true;
                mInviteHolder.button.setImageLevel(mData.getButtonState());

                new inviteFriends(mData.id, mData).execute();

            }
        }

        /**
         * Handles the follow request's reply. Message 0 reverts the toggle and its image, and
         * other codes are ignored.
         */
        private class FollowHandler extends Handler {

            private AlreadyOnSportsItem mData;
            private ItemHolder mAlreadyHolder;

            public FollowHandler(AlreadyOnSportsItem data, ItemHolder holder) {
                mData = data;
                mAlreadyHolder = holder;
            }

            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case 0:
                        // undo the toggle made when the button was clicked
                        mData.followed = !mData.followed;
                        mAlreadyHolder.button.setImageLevel(mData.getButtonState());
                        break;
                }

            }
        }
    }

    /**
     * Sends one invite in the background. Any exception in the request gives a null result.
     */
    public class inviteFriends extends AsyncTask<Void, Integer, String> {

        private String mId;
        private NeedInviteItem mData;

        public inviteFriends(String id, NeedInviteItem data){
            mId = id;
            mData = data;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String result = null;
            try {
                result = NetworkUtil.executeHTTPPost_inviteFriends(mId);
            } catch (Exception e) {}
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // no invite was sent: the friend can be invited again
            if (result == null) {
                mData.invited = false;
                // Rebinding the rows shows level 2 again and enables the button through the
                // invited check in getView.
                adapter.notifyDataSetChanged();
            }
        }
    }

}
