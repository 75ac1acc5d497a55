/*
 * Loads a paged list of fans for the "type" and "id" intent extras through
 * NetworkUtil.executeHTTPGet_Fans and JSONUtil.getFans, and shows them with FanAdapter. The
 * getFans task runs the request off the UI thread and stores the returned cursor and next page
 * number in fields that requestMore reads, so each further load continues from where the last one
 * ended. The first load replaces the adapter, and further loads append to it. A follow tap changes
 * a row at once, and a FollowHandler can flip that change back when a reply arrives.
 */
package com.evverel;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.ActionBar;
import com.util.EqualUtil;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.ImageUtil;
import com.util.JSONUtil;
import com.util.MyImageCallback;
import com.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class FanList extends ListActivity
{
	private FanList mActivity;
	public FanAdapter adapter;
	private EvverelListViewNoPull list;
	private String mType, mId;

	private TextView noFansYet;
	
	private ActionBar actionBar;

	private LayoutInflater inflater;

	/**
	 * Paging cursor from the last response. It is null before any load and whenever the parsed
	 * response had none, which requestMore takes as the end of the list.
	 */
	private String cursor;
	/**
	 * Next page to request, which is the page in the last response plus one: a response for page 2
	 * leaves 3 here.
	 */
	public int page = 1;

	@Override
	public void onStart()
	{
		super.onStart();
		
		FlurryAgent.onStartSession(this, GlobalUtil.FLURRY);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		GlobalUtil.logHeap(this.getClass(), "FanList onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fanlist);
		mActivity = this;
		setupViews();
	}
	
	private void setupViews()
	{
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setOnTitleClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		Intent i = getIntent();
		mType = i.getStringExtra("type");
		mId = i.getStringExtra("id");
		String title = i.getStringExtra("title");
		String blankText = i.getStringExtra("blankText");
		actionBar.setTitle(title);
		actionBar.setTitleTypeface(FontUtil.RobotoBold);
		
		inflater = getLayoutInflater();
		
		list = (EvverelListViewNoPull) getListView();
		list.setActivity(this);
		
		noFansYet = (TextView) findViewById(R.id.noFansYetText);
		noFansYet.setText(blankText);
		
		new getFans(false).execute();
	}

	public void requestMore()
	{
		// No cursor means no more pages, so the progress bar is hidden. The empty append still
		// calls notifyDataSetChanged, which refreshes the list.
		if (cursor == null)
		{
			actionBar.setProgressBarVisibility(View.GONE);
			adapter.addAll(new ArrayList<FanItem>());
		} else
		{
			new getFans(true).execute();
		}
	}

	private class FanAdapter extends BaseAdapter
	{
		private List<FanItem> mList;

		public FanAdapter(List<FanItem> fans)
		{
			this.mList = fans;
		}

		public void addAll(List<FanItem> items)
		{
			if (mList != null && items != null)
			{
				this.mList.addAll(items);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount()
		{
			return mList == null ? 0 : mList.size();
		}

		@Override
		public FanItem getItem(int i)
		{
			return mList.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		public boolean areAllItemsEnabled()
		{
			return true;
		}

		/**
		 * Rows are never selectable through the list; taps go to the click listeners that each row
		 * gets in getView.
		 */
		public boolean isEnabled(int arg0)
		{
			return false;
		}

		@Override
		public View getView(int position, View item, ViewGroup parent)
		{
			FanHolder fanHolder;
			final FanItem fan = getItem(position);
			// Views are reused: a new row inflates its layout and stores a FanHolder as its tag,
			// and a recycled row reads that holder back.
			if (item == null)
			{
				fanHolder = new FanHolder();
				item = inflater.inflate(R.layout.fanrow, parent, false);

				fanHolder.profileImage = (ImageView) item.findViewById(R.id.ProfileImage);
				fanHolder.displayName = (TextView) item.findViewById(R.id.DisplayName);
				fanHolder.progress = (ProgressBar) item.findViewById(R.id.Progress);
				fanHolder.followButton = (ImageView) item.findViewById(R.id.Button);
				fanHolder.subtitle = (TextView) item.findViewById(R.id.Subtitle);
				fanHolder.ranking = (TextView) item.findViewById(R.id.Ranking);
				fanHolder.setTypeface();

				item.setTag(fanHolder);
			} else
			{
				fanHolder = (FanHolder) item.getTag();
			}
			// Set on every bind so a reused row shows its info part and not the loading part,
			// whatever state the view was left in.
			item.findViewById(R.id.Info).setVisibility(View.VISIBLE);
			item.findViewById(R.id.itemLoading).setVisibility(View.GONE);
			fanHolder.setText(fan);
			
			// Listeners are replaced on each bind so they act on this position's fan, not on the
			// fan a recycled row showed before.
			fanHolder.followButton.setOnClickListener(new FollowButtonListener(fan, fanHolder));

			item.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					mActivity.startActivity(new Intent(Intent.ACTION_VIEW, GlobalUtil.getUserProfileUri(fan.id)));
				}
			});

			return item;
		}

		private class FanHolder
		{
			public ImageView profileImage;
			public TextView displayName;
			public TextView subtitle;
			public ProgressBar progress;
			public ImageView followButton;
			public TextView ranking;
			
			public void setTypeface()
			{
				displayName.setTypeface(FontUtil.RobotoRegular);
				subtitle.setTypeface(FontUtil.RobotoRegular);
				ranking.setTypeface(FontUtil.RobotoRegular);
			}
			public void setText(FanItem fan)
			{
				displayName.setText(fan.displayName);
				// The old bitmap is cleared and the spinner shown first, so a reused row does not
				// show the previous fan's picture while the new one loads.
				profileImage.setImageBitmap(null);
				progress.setVisibility(View.VISIBLE);
				ImageUtil.imageCache.loadAsync(fan.img, new MyImageCallback(mActivity, profileImage, progress,
						MyImageCallback.THUMBNAIL, GlobalUtil.smallPictureSize), mActivity);
				followButton.setImageLevel(fan.getButtonState());
				// An empty subtitle hides both the subtitle and the rank; otherwise a ranking of 3
				// is shown as "3.".
				if (fan.subtitle.equals(""))
				{
					ranking.setVisibility(View.GONE);
					subtitle.setVisibility(View.GONE);
				} else
				{
					ranking.setVisibility(View.VISIBLE);
					subtitle.setVisibility(View.VISIBLE);
					ranking.setText(fan.ranking + ".");
					subtitle.setText(fan.subtitle);
				}
			}
		}
		
		private class FollowButtonListener implements View.OnClickListener
		{
			private FanItem mFan;
			private FanHolder mHolder;

			public FollowButtonListener(FanItem fan, FanHolder fanHolder)
			{
				mFan = fan;
				mHolder = fanHolder;
			}

			public void onClick(View v)
			{
				try
				{
					if (GlobalUtil.loggedIn)
					{
						// The state is flipped and drawn before the request is sent, so
						// toggleFollow receives the state as it was before the tap.
						mFan.following = !mFan.following;
						mHolder.followButton.setImageLevel(mFan.getButtonState());
						FollowHandler h = new FollowHandler(mFan, mHolder);
						GlobalUtil.toggleFollow(!mFan.following, "user", mFan.id, mActivity, h);
					} else
					{
						GlobalUtil.showLogInDialog(mActivity);
					}
				} catch (Exception e)
				{
				}
			}
		}
		
		private class FollowHandler extends Handler
		{
			private FanItem mFan;
			private FanHolder mHolder;

			public FollowHandler(FanItem fan, FanHolder holder)
			{
				mFan = fan;
				mHolder = holder;
			}

			@Override
			public void handleMessage(Message msg)
			{
				// A message with what 0 flips the state back and redraws the button, undoing the
				// change made in onClick; any other value leaves the row as it is.
				if (msg.what == 0)
				{
					mFan.following = !mFan.following;
					mHolder.followButton.setImageLevel(mFan.getButtonState());
				}
			}
		}
	}

	public static class FanItem
	{
		public String displayName, id, img;
		public boolean following = false;
		public int ranking = 0;
		public String subtitle = "";

		/**
		 * Equality uses display name, image, id and follow state and ignores ranking and subtitle.
		 * hashCode sums the same four fields, so equal items get equal hashes.
		 */
		@Override
		public boolean equals(Object item)
		{
			boolean result = false;
			if (item instanceof FanItem)
			{
				FanItem that = (FanItem) item;
				if (EqualUtil.areEqual(this.displayName, that.displayName) && EqualUtil.areEqual(this.img, that.img)
						&& EqualUtil.areEqual(this.id, that.id) && EqualUtil.areEqual(this.following, that.following))
					result = true;
			}
			return result;
		}

		@Override
		public int hashCode()
		{
			int hash = displayName.hashCode() + img.hashCode();
			hash = id.hashCode() + hash;
			hash = (following ? 1 : 2) + hash;

			return hash;
		}
		
		/**
		 * Image level for the follow button: 1 when following, 0 otherwise.
		 */
		public int getButtonState()
		{
			return following ? 1 : 0;
		}
	}

	private class getFans extends AsyncTask<Void, Integer, List<FanItem>>
	{
		public boolean mMore;

		public getFans(boolean more)
		{
			this.mMore = more;
		}

		@Override
		protected List<FanItem> doInBackground(Void... params)
		{
			List<FanItem> mData = new ArrayList<FanItem>();
			try
			{
				String response;
				// Only a further load sends the stored cursor, while the first load sends null.
				// Both send the current page.
				if (mMore)
					response = NetworkUtil.executeHTTPGet_Fans(mType, mId, cursor, page, mActivity);
				else
					response = NetworkUtil.executeHTTPGet_Fans(mType, mId, null, page, mActivity);
				JSONUtil.FanItems fanItems = JSONUtil.getFans(response);
				// Written on the background thread and read later by requestMore and by the next
				// task.
				cursor = fanItems.cursor;
				page = fanItems.page + 1;
				mData = fanItems.fans;
			} catch (Exception e)
			{
				e.printStackTrace();
				// Null, rather than an empty list, marks a failure so that onPostExecute can show
				// the network error text.
				mData = null;
			}
			return mData;
		}

		@Override
		protected void onPostExecute(List<FanItem> data)
		{
			// a further page that brings nothing only ends the loading row
			if (!mMore && (data == null || data.size() == 0))
			{
				// A failed first load replaces the blank text from the intent with the network
				// error; an empty first load keeps the blank text.
				if (data == null)
					noFansYet.setText(R.string.networkErrorOccurred);
				noFansYet.setVisibility(View.VISIBLE);
				list.getEmptyView().setVisibility(View.INVISIBLE);
			} else
			{
				// A further load appends, and a null result is turned into an empty list. A first
				// load, or a further one with no adapter yet, builds a new adapter.
				if (mMore && adapter != null)
					adapter.addAll(data == null ? new ArrayList<FanItem>() : data);
				else
				{
					adapter = new FanAdapter(data);
					list.setAdapter(adapter);
				}
			}
		}
	}
}
