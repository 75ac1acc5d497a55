/*
 * Offers friend finding through Facebook and Twitter and lists the device's contacts so that each
 * one can be invited. A tap on either network opens FindFriendsList with that network's constant
 * as the "type" extra if the network is already authorised. Otherwise it starts a login first:
 * LoginUtil's listener for Facebook, PrepareRequestTokenActivity for Twitter. The Twitter case
 * sets twitterAuthStart, and onResume opens the finder once an oauth_token appears in the shared
 * preferences. The getFriends task reads the contacts; it is started from onResume while none are
 * held and cancelled in onPause, and each row's invite button runs an inviteFriends task.
 */
package com.evverel;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.ActionBar;
import com.twitter.PrepareRequestTokenActivity;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.GlobalUtil.ContactDetails;
import com.util.LoginUtil;
import com.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FindFriends extends ListActivity
{
	/**
	 * Rows read from the contacts. When this is null or empty, onResume starts a new read.
	 */
	public ArrayList<ContactDetails> contacts;
	private AsyncTask<Void, Integer, Boolean> getFriendsTask;
	
	private ActionBar actionBar;
	
	private ListView list;
	public FriendsAdapter adapter;
	
	private LayoutInflater inflater;
	
	/**
	 * Set when the Twitter login screen is opened and cleared only once a token is found, so every
	 * resume until then checks again.
	 */
	private boolean twitterAuthStart;
	
	/**
	 * Values of the int "type" extra passed to FindFriendsList.
	 */
	static final int FACEBOOK = 0, TWITTER = 1;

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
		GlobalUtil.logHeap(this.getClass(), "FindFriends onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findfriends);
		setupViews();
	}

	private void setupViews()
	{
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setOnTitleClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				finish();
			}
		});
		actionBar.setTitle(getString(R.string.findFriendsTitle));
		actionBar.setTitleTypeface(FontUtil.RobotoBold);
		
		// The check action only closes the screen, because invites are sent as each button is
		// tapped.
		ActionBar.Action check = actionBar.newAction().setIcon(R.drawable.check)
											.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
											{
												@Override
												public boolean onMenuItemClick(MenuItem item)
												{
													finish();
													return true;
												}
											});
		actionBar.addAction(check);
		
		ImageView findFacebook = (ImageView) findViewById(R.id.findFacebook);
		ImageView findTwitter = (ImageView) findViewById(R.id.findTwitter);
		
		findFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(GlobalUtil.facebookAuthed)
					openCorrectFinder(FindFriends.FACEBOOK);
				else
					new LoginUtil.LoginClickListener(FindFriends.this, null).action();
			}
		});
		
		findTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(GlobalUtil.twitterAuthed)
					openCorrectFinder(FindFriends.TWITTER);
				else
				{
					Intent i = new Intent(FindFriends.this, PrepareRequestTokenActivity.class);
					twitterAuthStart = true;
					startActivity(i);
				}
			}
		});
		
		inflater = getLayoutInflater();
		
		list = getListView();
		// Added here, before getFriends sets an adapter, since older Android versions reject
		// header views added after setAdapter.
		View header = inflater.inflate(R.layout.findfriendsheader, null, false);
		TextView headerText = (TextView) header.findViewById(R.id.MajorText);
		headerText.setTypeface(FontUtil.RobotoBold);
		headerText.setText(getString(R.string.findFriendsInviteContacts));
		list.addHeaderView(header);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		if(twitterAuthStart)
		{
			// The empty default means no token is stored yet, so the flag stays set and the finder
			// is not opened.
			String token = GlobalUtil.getSharedPreferences().getString("oauth_token", "");
			if(!token.equals(""))
			{
				GlobalUtil.twitterAuthed = true;
				twitterAuthStart = false;
				openCorrectFinder(TWITTER);
			}
		}
		
		if (contacts == null || contacts.isEmpty())
			getFriendsTask = new getFriends().execute();
		
		GlobalUtil.logHeap(this.getClass(), "FindFriends onResume");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			// Only a running task is cancelled. contacts is cleared with it so the next onResume
			// starts a fresh read instead of keeping a half-filled list.
			if (getFriendsTask != null && getFriendsTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				getFriendsTask.cancel(true);
				contacts = null;
			}
		} catch (Exception e)
		{
		}
		GlobalUtil.logHeap(this.getClass(), "FindFriends onPause");
	}

	@Override
	public void startManagingCursor(Cursor c)
	{
		// A null cursor fails here with a message instead of being passed to the superclass.
		if (c == null)
			throw new IllegalStateException("cannot manage cursor: cursor == null");
		else
			super.startManagingCursor(c);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		GlobalUtil.mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Opens the Facebook finder, just as a tap on the Facebook button does once Facebook is
	 * authorised.
	 */
	public void connectSuccess()
	{
		openCorrectFinder(FACEBOOK);
	}
	
	private void openCorrectFinder(int finder)
	{
		Intent i;
		i = new Intent(this, FindFriendsList.class);
		i.putExtra("type", finder);
		startActivity(i);
	}
	
	private void sortContactsList(List<ContactDetails> contactList)
	{
		if (contactList != null && !contactList.isEmpty())
		{
			// Names are compared ignoring case, and a null name is taken as empty.
			// Collections.sort is stable, so a contact's email row stays before its phone row.
			Collections.sort(contactList, new Comparator<ContactDetails>() {
				public int compare(ContactDetails object1, ContactDetails object2)
				{
					int result = 0;
					try
					{
						result = (object1.displayName == null ? "" : object1.displayName).compareToIgnoreCase(object2.displayName == null ? "" : object2.displayName);
					} catch (Exception e)
					{
					}
					return result;
				}
			});
		}
	}
	
	private class FriendsAdapter extends BaseAdapter
	{
		private List<ContactDetails> mList;
		
		public FriendsAdapter(List<ContactDetails> list)
		{
			this.mList = list;
		}

		@Override
		public int getCount()
		{
			return mList == null ? 0 : mList.size();
		}

		@Override
		public ContactDetails getItem(int i)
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

		public boolean isEnabled(int arg0)
		{
			return false;
		}

		@Override
		public View getView(int position, View item, ViewGroup parent)
		{
			FriendHolder friendHolder;
			final ContactDetails contact = getItem(position);
			// A new row inflates friend_item and tags it with a FriendHolder, and a recycled row
			// reads that holder back.
			if (item == null)
			{
				friendHolder = new FriendHolder();
				item = inflater.inflate(R.layout.friend_item, parent, false);

				friendHolder.contactIcon = (ImageView) item.findViewById(R.id.ContactIcon);
				friendHolder.friendName = (TextView) item.findViewById(R.id.DisplayName);
				friendHolder.contactInfo = (TextView) item.findViewById(R.id.ContactItem);
				friendHolder.inviteButton = (ImageView) item.findViewById(R.id.Invite);
				friendHolder.setTypeface();

				item.setTag(friendHolder);
			} else
			{
				friendHolder = (FriendHolder) item.getTag();
			}
			friendHolder.setText(contact);

			friendHolder.inviteButton.setOnClickListener(new InviteButtonListener(contact, friendHolder));

			return item;
		}

		private class FriendHolder
		{
			ImageView contactIcon;
			TextView friendName, contactInfo;
			ImageView inviteButton;
			
			public void setTypeface()
			{
				friendName.setTypeface(FontUtil.RobotoRegular);
				contactInfo.setTypeface(FontUtil.RobotoRegular);
			}

			public void setText(ContactDetails contact)
			{
				friendName.setText(contact.displayName);
				contactInfo.setText(contact.bestAvailableContact);

				boolean hideContactInfo = false;

				// The image level follows the kind of contact info, and the switch decides whether
				// the second line is shown.
				contactIcon.setImageLevel(contact.typeOfContactInfo);
				switch (contact.typeOfContactInfo)
				{
					// Kinds 0 and 1, which getFriends builds as email and phone rows, hide the
					// line only when it repeats the name, for example a contact saved under its
					// own email address.
					case 0:
						if (contact.bestAvailableContact.equals(contact.displayName))
						{
							hideContactInfo = true;
						}
						break;
					case 1:
						if (contact.bestAvailableContact.equals(contact.displayName))
						{
							hideContactInfo = true;
						}
						break;
					// Kinds 2 and 3 clear and hide the line, and any other kind leaves it visible.
					case 2:
						contactInfo.setText("");
						hideContactInfo = true;
						break;
					case 3:
						contactInfo.setText("");
						hideContactInfo = true;
						break;
				}

				if (hideContactInfo)
				{
					contactInfo.setVisibility(View.GONE);
				} else
				{
					contactInfo.setVisibility(View.VISIBLE);
				}

				// A selected contact keeps a disabled button at level 1, so a reused row cannot
				// send a second invite for it.
				if (contact.selected)
				{
					inviteButton.setImageLevel(1);
					inviteButton.setEnabled(false);
				} else
				{
					inviteButton.setImageLevel(0);
					inviteButton.setEnabled(true);
				}
			}
		}
		
		private class InviteButtonListener implements View.OnClickListener
		{
			private ContactDetails mContact;
			private FriendHolder mFriendHolder;
			
			public InviteButtonListener(ContactDetails contact, FriendHolder holder)
			{
				mContact = contact;
				mFriendHolder = holder;
			}

			@Override
			public void onClick(View view)
			{
				// The row is marked before the request starts, and inviteFriends resets it if no
				// result comes back.
				mFriendHolder.inviteButton.setImageLevel(1);
				mFriendHolder.inviteButton.setEnabled(false);

				mContact.selected = true;

				new inviteFriends(mContact.typeIdString(), mContact).execute();
			}
		}
	}

	private class getFriends extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			actionBar.setProgressBarVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// this task's own list: a task cancelled in onPause may still be running beside a new one
			List<ContactDetails> found = contacts = new ArrayList<ContactDetails>();

			// Only the id, the name and the has-phone flag are read from each contact, sorted by
			// name in the device's locale.
			Uri contactUri = Contacts.CONTENT_URI;
			String[] projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER };
			String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			Cursor cur = getContentResolver().query(contactUri, projection, null, null, sortOrder);
			try
			{
				// Each contact gives at most two rows, both with source 3: one for its first email
				// (kind 0) and, if it has a phone number, one for its first phone (kind 1). A
				// contact with one email and two phones gives one email row and one phone row.
				if (cur.getCount() > 0)
				{
					// Checked once per contact, so a cancelled task stops between contacts.
					while (cur.moveToNext() && !(isCancelled()))
					{
						// An exception skips only the rest of one contact, and an email row
						// already added for that contact stays.
						try
						{
							String id = cur.getString(0);
							String name = cur.getString(1);

							Cursor emailCur = getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = ?", new String[] { id }, null);
							if (emailCur.getCount() > 0)
							{
								emailCur.moveToNext();
								String email = emailCur.getString(emailCur.getColumnIndex(Email.DATA));
								ContactDetails emailContact = new ContactDetails();
								emailContact.displayName = name;
								emailContact.bestAvailableContact = email;
								emailContact.typeOfContactInfo = 0;
								emailContact.source = 3;
								found.add(emailContact);
							}
							emailCur.close();

							if (Integer.parseInt(cur.getString(cur.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0)
							{
								Cursor pCur = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { id }, null);
								pCur.moveToNext();
								String phone = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
								pCur.close();
								ContactDetails phoneContact = new ContactDetails();
								phoneContact.displayName = name;
								phoneContact.bestAvailableContact = phone;
								phoneContact.typeOfContactInfo = 1;
								phoneContact.source = 3;
								found.add(phoneContact);
							}
						} catch (Exception e)
						{

						}
					}
				}
			} catch (Exception e)
			{

			}
			cur.close();
			try
			{
				// A cancelled task leaves the adapter field alone.
				if (!isCancelled())
				{
					adapter = new FriendsAdapter(found);
				}
			} catch (Exception e)
			{
			}

			// Always true, so a task that is not cancelled always sorts in onPostExecute.
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{

		}

		protected void onPostExecute(Boolean somethingAdded)
		{
			if (!isCancelled())
			{
				if (somethingAdded)
				{
					// When contacts is still this task's list, the adapter holds the same object,
					// so the sort reorders its rows before setAdapter.
					sortContactsList(contacts);
				}
				list.setAdapter(adapter);
				actionBar.setProgressBarVisibility(View.GONE);
			}
		}
	}

	public class inviteFriends extends AsyncTask<Void, Integer, String>
	{
		private String mTagged;
		private ContactDetails mContact;

		public inviteFriends(String tagged, ContactDetails contact)
		{
			mTagged = tagged;
			mContact = contact;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			// Any exception from the post leaves the result null.
			String result = null;
			try
			{
				result = NetworkUtil.executeHTTPPost_inviteFriends(mTagged);
			} catch (Exception e)
			{

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// no invite was sent: the contact can be invited again
			if (result == null)
			{
				mContact.selected = false;
				// Redraws the rows so the contact's button is enabled again at level 0.
				adapter.notifyDataSetChanged();
			}
		}
	}
}
