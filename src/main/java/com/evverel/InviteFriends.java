/*
 * Lists the device's address-book contacts plus friends fetched over the network, lets the user
 * narrow the list by typing, and sends an invite when a row's button is tapped. On create, a
 * getFriends task fills the shared static contacts list with one entry per contact that has an
 * email and one per contact that has a phone number. It then appends network friends, sorts by
 * name and binds a FriendsAdapter. Each edit of the search field cancels the pending friendList
 * task and starts a new one, which filters contacts and hands the subset to the adapter. A tap on
 * invite marks the contact selected at once and runs inviteFriends, which clears the mark again if
 * the post returned null.
 */
package com.evverel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.ActionBar;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.GlobalUtil.ContactDetails;
import com.util.JSONUtil;
import com.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InviteFriends extends ListActivity {
    private InputMethodManager imm;
	private ActionBar actionBar;
	private EditText searchField;
	private LayoutInflater inflater;
	private ListView list;
    public static final String LOG_TAG = "Invite Friends";
    public FriendsAdapter adapter;
	/**
	 * Static, so it outlives one instance: getFriends fills it, filteredResults reads it, and
	 * onStop sets it to null.
	 */
	public static ArrayList<ContactDetails> contacts = new ArrayList<ContactDetails>();

	/**
	 * Holds the latest filter task so the next keystroke can cancel it before starting another.
	 */
	protected AsyncTask<Void, Integer, List<ContactDetails>> requestFriends;
	private AsyncTask<Void, Integer, Boolean> getFriendsTask;
	

	/**
	 * An empty filter copies every contact in order. Otherwise only entries with source 2 or 3 are
	 * checked. An entry matches when any space-separated word of its name starts with the filter,
	 * ignoring case; for example "jo" matches "Mary Jones" through "Jones". The break stops a name
	 * with two matching words from being added twice.
	 */
	public static ArrayList<ContactDetails> filteredResults(String filterString) {
        ArrayList<ContactDetails> subset = new ArrayList<ContactDetails>();
    	if (filterString.equals("")) {
            for (ContactDetails contactObj : contacts) {
            	subset.add(contactObj);
            }
    	}
    	else {
            for (ContactDetails contactObj : contacts) {
                if (contactObj.source == 3 || contactObj.source == 2) {
                    // A null name becomes one empty word, which never starts with a non-empty
                    // filter, so such a contact is left out of every filtered result.
                    String[] splitName = (contactObj.displayName == null ? "" : contactObj.displayName).split(" ");
                    for (String namePart : splitName) {
                        if (namePart.toLowerCase().startsWith(filterString.toLowerCase())) {
                            subset.add(contactObj);
                            break;
                        }
                    }
                }		
            }
    	}
    	return subset;
    }
	
	@Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, GlobalUtil.FLURRY);
    }
	
	@Override
    public void onStop() {
        super.onStop();
        // Clearing the shared list makes the check in setupViews reload contacts the next time
        // this screen is created.
        contacts = null;
        FlurryAgent.onEndSession(this);
        
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		GlobalUtil.logHeap(getClass(), "InviteFriends onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitefriends);
        setupViews();
    }
	private void setupViews() {
		actionBar = (ActionBar)findViewById(R.id.actionbar);
		actionBar.setOnTitleClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        actionBar.setTitle(getString(R.string.inviteFriendsTitle));
		actionBar.setTitleTypeface(FontUtil.RobotoBold);
		searchField = (EditText)findViewById(R.id.searchField);
		searchField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
               // The progress bar shown here is hidden again in friendList.onPostExecute.
               actionBar.setProgressBarVisibility(View.VISIBLE);
                if (requestFriends != null) {
                    requestFriends.cancel(true);
                }
                // An AsyncTask instance can execute only once, so each edit needs a new task.
                requestFriends = new friendList(s.toString()).execute();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
		});
		inflater = getLayoutInflater();
		list = getListView();
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Loading starts only when the shared list is null or empty, so a list kept from an
        // earlier instance is not fetched again.
        if (contacts == null || contacts.isEmpty()) {
		    getFriendsTask = new getFriends(this).execute();
        }
        // Callers that pass the "fromLogin" extra get dialog 1, the invite prompt built in
        // onCreateDialog. Any exception from showing it is ignored.
        if (getIntent().hasExtra("fromLogin")) {
        	try {
        		showDialog(1);
        	}
        	catch(Exception e) {}
        }
	}
    protected void onPause() {
        super.onPause();
        // Cancelling sets the flag that the contacts loop checks on each row, so the scan stops
        // early when the screen leaves the foreground.
        if (getFriendsTask != null && getFriendsTask.getStatus() == AsyncTask.Status.RUNNING) {
            getFriendsTask.cancel(true);
        }
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		GlobalUtil.logHeap(getClass(), "InviteFriends onPause");
    }
	
	/**
	 * Fails immediately on a null cursor instead of handing it to the superclass.
	 */
	public void startManagingCursor(Cursor c) {
		if (c == null) {
            throw new IllegalStateException("cannot manage cursor: cursor == null");
        }
        super.startManagingCursor(c);
	 }
	@Override
	public boolean onSearchRequested() {
		searchField.requestFocus();
		imm.showSoftInput(searchField, 0);
		return true;
	}
	
	//======== Contacts & Data Source ========\\
	
	private class FriendsAdapter extends BaseAdapter {
		/**
		 * This is the caller's list itself. When it is built from contacts, later additions and
		 * sorting of that list show through after notifyDataSetChanged.
		 */
		private List<ContactDetails> mList;
		public FriendsAdapter (List<ContactDetails> list) {
			mList = list;
		}
		public void newData(List<ContactDetails> newList) {
			mList = newList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list shows zero rows instead of failing.
			return (mList == null) ? 0 : mList.size();
		}

		@Override
		public ContactDetails getItem(int position) {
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
		public boolean isEnabled(int position) {
			// Every row is disabled, so taps on the row do nothing and only the invite button
			// reacts.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactDetails contact = getItem(position);
			FriendHolder friendHolder = null;
			// A fresh row is inflated once and its views are cached in a FriendHolder tag.
			// Recycled rows reuse those cached views.
			if (convertView == null) {
				friendHolder = new FriendHolder();
				convertView = inflater.inflate(R.layout.friend_item, parent, false);
                friendHolder.contactIcon = (ImageView)convertView.findViewById(R.id.ContactIcon);
                friendHolder.friendName = (TextView)convertView.findViewById(R.id.DisplayName);
                friendHolder.contactInfo = (TextView)convertView.findViewById(R.id.ContactItem);
                friendHolder.inviteButton = (ImageView)convertView.findViewById(R.id.Invite);
                friendHolder.setTypeface();
                convertView.setTag(friendHolder);
			}
            else {
                friendHolder = (FriendHolder)convertView.getTag();
            }
            friendHolder.setText(contact);
            // The listener is replaced on every bind because a recycled row may now show a
            // different contact.
            friendHolder.inviteButton.setOnClickListener(new InviteButtonListener(contact, friendHolder));
			return convertView;
		}
        
        private class InviteButtonListener implements View.OnClickListener {
			private ContactDetails mContact;
			private FriendHolder mFriendHolder;
            
			public InviteButtonListener(ContactDetails contact, FriendHolder holder) {
				mContact = contact;
				mFriendHolder = holder;
			}

			@Override
			public void onClick(View v) {
                // The button is disabled before the network call so repeated taps cannot send
                // duplicate invites. The selected flag keeps that state when the row is recycled.
                mFriendHolder.inviteButton.setImageLevel(1);
                mFriendHolder.inviteButton.setEnabled(false);
                mContact.selected = true;
                new inviteFriends(mContact.typeIdString(), mContact).execute();
			}
		}
        
		
		private class FriendHolder {
			ImageView contactIcon;
			TextView friendName;
			TextView contactInfo;
			ImageView inviteButton;

			public void setTypeface() {
				friendName.setTypeface(FontUtil.RobotoRegular);
				contactInfo.setTypeface(FontUtil.RobotoRegular);
			}

			public void setText(ContactDetails contact) {
				friendName.setText(contact.displayName);
				contactInfo.setText(contact.bestAvailableContact);
				boolean hideContactInfo = false;
				// Levels 0 and 1 are set by getFriends for email and phone entries; the same value
				// selects both the icon and the detail-line rule below.
				contactIcon.setImageLevel(contact.typeOfContactInfo);
				// Email and phone entries hide the detail line only when it repeats the name.
				// Types 2 and 3 always hide it, and any other value leaves it visible. The equals
				// calls need bestAvailableContact to be non-null.
				switch (contact.typeOfContactInfo) {
					case 0:
						hideContactInfo = contact.bestAvailableContact.equals(contact.displayName);
						break;
					case 1:
						hideContactInfo = contact.bestAvailableContact.equals(contact.displayName);
						break;
					case 2:
                        contactInfo.setText("");
						hideContactInfo = true;
						break;
					case 3:
                        contactInfo.setText("");
						hideContactInfo = true;
						break;
				}
				if (hideContactInfo) {
					contactInfo.setVisibility(View.GONE);
				} else {
					contactInfo.setVisibility(View.VISIBLE);
				}
                
				// Both branches are needed because a recycled view still carries the previous
				// row's button state.
				if (contact.selected) {
					inviteButton.setImageLevel(1);
					inviteButton.setEnabled(false);
				}
                else {
					inviteButton.setImageLevel(0);
					inviteButton.setEnabled(true);
				}
			}
		}
	}

	private class friendList extends AsyncTask<Void, Integer, List<ContactDetails>> {
        private String mSearchTerm;
        
        public friendList(String searchTerm) {
            mSearchTerm = searchTerm;
        }
        
        @Override
        protected List<ContactDetails> doInBackground(Void... params) {
            // Stays null when there is no search term or when filtering throws. onPostExecute
            // treats null as a failure.
            List<ContactDetails> mList = null;
            try { 
                if (mSearchTerm != null) {
                    mList = filteredResults(mSearchTerm);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return mList;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
       
        @Override
        protected void onPostExecute(List<ContactDetails> mList) {
            // The first successful result creates and attaches the adapter. Later results only
            // swap its data.
            if (mList != null) {
                if (adapter != null) {
                    adapter.newData(mList);
                }
                else {
                    adapter = new FriendsAdapter(mList);
                    list.setAdapter(adapter);
                }
            }
            else {
            	// On failure the invite prompt is shown. Any exception from showing it is ignored.
            	try {
        			showDialog(1);
        		}
        		catch(Exception e) {}
                Log.d(LOG_TAG, "Something went wrong parsing place data");
            }
            actionBar.setProgressBarVisibility(View.GONE);
        }
    }
	private class getFriends extends AsyncTask<Void, Integer, Boolean> {
		private Activity mActivity;
		
		public getFriends(Activity activity) {
			mActivity = activity;
		}
		@Override
		protected void onPreExecute() {
			actionBar.setProgressBarVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Each run starts a new list, so a repeated load does not duplicate entries.
			contacts = new ArrayList<ContactDetails>();

			Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
			String[] projection = new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER };
			// COLLATE LOCALIZED orders names by the device locale's rules.
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME	+ " COLLATE LOCALIZED ASC";

			// Get all contacts
			Cursor cur = getContentResolver().query(contactUri, projection, null, null, sortOrder);
			// Add them to our list
			try {
				if (cur.getCount() > 0) {
					// Testing isCancelled on each row lets the cancel in onPause stop the scan
					// partway.
					while (cur.moveToNext() && !isCancelled() ) {
                        // Each contact has its own try block, so a failure on one contact skips it
                        // and the scan goes on.
                        try {
    						String id = cur.getString(0);
    						String name = cur.getString(1);
    
    						// While we have contacts, check to see if this one has an email address
    						Cursor emailCur = getContentResolver().query(
    								ContactsContract.CommonDataKinds.Email.CONTENT_URI,
    								null,
    								ContactsContract.CommonDataKinds.Email.CONTACT_ID+ " = ?",
    								new String[] { id }, null);
    						// If it did, then add it
    						if (emailCur.getCount() > 0) {
    							// Only the first email row is used, even if the contact has
    							// several addresses.
    							emailCur.moveToNext();
    							String email = emailCur.getString(emailCur
    									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
    							ContactDetails emailContact = new ContactDetails();
    							emailContact.displayName = name;
    							emailContact.bestAvailableContact =  email;
    							emailContact.typeOfContactInfo = 0;
    							emailContact.source = 3;
    							contacts.add(emailContact);
    						}
    						emailCur.close();
    
    						// Do the same for their phone number, if they have one in
    						// their contact card
    						if (Integer
    								.parseInt(cur.getString(cur
    										.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
    							Cursor pCur = getContentResolver().query(
    									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
    									null,
    									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
    											+ " = ?", 
                                        new String[]{id}, null);
    							// Only the first phone number is used.
    							pCur.moveToNext();
    							String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
    							pCur.close();
    							ContactDetails phoneContact = new ContactDetails();
    							phoneContact.displayName = name;
    							phoneContact.bestAvailableContact =  phone;
    							phoneContact.typeOfContactInfo = 1;
    							phoneContact.source = 3;
    							contacts.add(phoneContact);
    						}
                        }
                        catch(Exception e) {
                        }
					}
				}
			}
			catch(Exception e) {
            }
			// The main cursor is closed after the loop, even when the loop ended through an
			// exception.
			cur.close();
            boolean somethingAdded = false;
			try {
                if (!isCancelled()) {
                    // The adapter wraps the same contacts list, so the network friends added next
                    // also appear in it.
                    adapter = new FriendsAdapter(contacts);
                    try {
                        // somethingAdded becomes true only if the network friends are fetched and
                        // parsed without an exception. On failure the address-book entries stay in
                        // the query's name order.
                        contacts.addAll(JSONUtil.facebookFriends(NetworkUtil.getFacebookFriends(mActivity)));
				        somethingAdded = true;
                    }
                    catch(Exception e) {
                    }      
                }
			}
            catch(Exception e) {
            }
			return somethingAdded;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean somethingAdded) {
			// Sorting is needed only after network friends are appended, because the address-book
			// part already arrives sorted.
			if (somethingAdded) {
				sortContactsList(contacts);
			}
			list.setAdapter(adapter);
			actionBar.setProgressBarVisibility(View.GONE);
		}
	}
    
	/**
	 * An empty list is left alone. Names are compared ignoring case, with a null name treated as
	 * "". Collections.sort is stable, so entries with equal names keep their order; for example, a
	 * person's email entry stays ahead of their phone entry.
	 */
	private void sortContactsList(List<ContactDetails> contactList) {
		if (!contactList.isEmpty()) { 
	    	Collections.sort(contactList, new Comparator<ContactDetails>() {
	   		    @Override
	   		    public int compare(ContactDetails object1, ContactDetails object2) {
	   		        int result = 0;
                    try {
                        result = (object1.displayName == null ? "" : object1.displayName).compareToIgnoreCase(object2.displayName == null ? "" : object2.displayName);
                    }
                    catch (Exception e) {
                    }
	   		        return result;   
	   		    }
	   		});
    	}
	}
	
    /**
     * Posts one invite for one contact. A null result, from the call itself or from an exception,
     * means nothing was sent.
     */
    public class inviteFriends extends AsyncTask<Void, Integer, String> {
        private String mTagged;
        private ContactDetails mContact;
        
        public inviteFriends(String tagged, ContactDetails contact) {
            mTagged = tagged;
            mContact = contact;
        }
       
        @Override
        protected String doInBackground(Void... none) {
            String result = null;
            try {
                result = NetworkUtil.executeHTTPPost_inviteFriends(mTagged);
            }
            catch(Exception e) {
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
        
        @Override
        protected void onPostExecute(String result) {
            // no invite was sent: the contact can be invited again
            if (result == null) {
                mContact.selected = false;
                adapter.notifyDataSetChanged();
            }
        }
    }
    
	/**
	 * Id 1 builds the invite prompt: OK only dismisses it, and Skip closes this screen. Any other
	 * id gets no dialog.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 1:
            	dialog = new AlertDialog.Builder(this)
            	.setTitle(getString(R.string.inviteFriendsNagTitle))
            	.setMessage(getString(R.string.inviteFriendsNagMessage))
            	.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
            			try {
                            dialog.dismiss();
                        }
                        catch(Exception e) {}
            		}
            	})
            	.setNegativeButton(getString(R.string.skipButton), new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
            			finish();
            		}
            	})
            	.create();
            	break;
            default:
                dialog = null;
        }
        return dialog;
	}
}
