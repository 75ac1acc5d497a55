package com.evverel;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.JSONUtil;
import com.util.NetworkUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * The tag picker for a new post (started by Report): teams, leagues, players and friends from the
 * server's autocomplete, and the phone contacts Report gathers. Done returns the tags to Report.
 */
public class ReportComplete extends ListActivity {
	private static final String[] TAG_TYPES = {"team", "league", "player", "user"};
	private ActionBar actionBar;
	private EditText textEntry;
	private LinearLayout taggedLayout;
	private LayoutInflater inflater;
	private ResultAdapter adapter;
	private HashMap<String,String> mapOfNamesToIds;
	private HashMap<String,String> mapOfIdsToTypes;
	private HashMap<String, HashMap<String,String>> deletedContacts;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GlobalUtil.logHeap(this.getClass(),"ReportComplete onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reportcomplete);
		Intent i = getIntent();
		mapOfNamesToIds = (HashMap<String, String>) i.getSerializableExtra("mapOfNamesToIds");
		mapOfIdsToTypes = (HashMap<String, String>) i.getSerializableExtra("mapOfIdsToTypes");
		deletedContacts = (HashMap<String, HashMap<String, String>>) i.getSerializableExtra("deletedContacts");
		if (mapOfNamesToIds == null) mapOfNamesToIds = new HashMap<String,String>();
		if (mapOfIdsToTypes == null) mapOfIdsToTypes = new HashMap<String,String>();
		if (deletedContacts == null) deletedContacts = new HashMap<String, HashMap<String,String>>();
		setupViews();
	}

	private void setupViews() {
		inflater = getLayoutInflater();
		actionBar = (ActionBar)findViewById(R.id.actionbar);
		actionBar.setOnTitleClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		actionBar.setTitle(getString(R.string.reportAddTag));
		actionBar.setTitleTypeface(FontUtil.RobotoBold);
		actionBar.addAction(actionBar.newAction()
				.setIcon(R.drawable.action_done)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						doneAction();
						return true;
					}
				}));
		taggedLayout = (LinearLayout)findViewById(R.id.TaggedLayout);
		for (String name : mapOfNamesToIds.keySet()) {
			addTaggedView(name);
		}
		textEntry = (EditText)findViewById(R.id.textEntry);
		textEntry.setTypeface(FontUtil.RobotoRegular);
		textEntry.addTextChangedListener(new SearchWatcher() {
			AsyncTask<?, ?, ?> newSearch(String query) {
				return new search(query).execute();
			}
		});
		adapter = new ResultAdapter(inflater);
		setListAdapter(adapter);
	}

	//a click on a result tags it
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HashMap<String,String> row = adapter.getItem(position);
		String name = row.get("resultTag");
		if (!mapOfNamesToIds.containsKey(name)) {
			mapOfNamesToIds.put(name, row.get("id"));
			mapOfIdsToTypes.put(row.get("id"), row.get("type"));
			//a tagged contact leaves the contacts list until it is untagged
			if ("sms".equals(row.get("type")) && Report.contacts != null) {
				Report.contacts.remove(row);
				deletedContacts.put(name, row);
			}
			addTaggedView(name);
		}
		textEntry.setText("");
	}

	private void addTaggedView(final String name) {
		final View tagged = inflater.inflate(R.layout.reportcomplete_tagged, taggedLayout, false);
		TextView title = (TextView)tagged.findViewById(R.id.Title);
		title.setTypeface(FontUtil.RobotoRegular);
		title.setText(name);
		tagged.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				removeTag(name);
				taggedLayout.removeView(tagged);
			}
		});
		taggedLayout.addView(tagged);
	}

	private void removeTag(String name) {
		String id = mapOfNamesToIds.remove(name);
		mapOfIdsToTypes.remove(id);
		HashMap<String,String> contact = deletedContacts.remove(name);
		if (contact != null && Report.contacts != null) {
			Report.contacts.add(contact);
		}
	}

	//returns the tags to Report (onNewIntent)
	private void doneAction() {
		String taggedDisplay = "";
		for (String name : mapOfNamesToIds.keySet()) {
			if (taggedDisplay.length() > 0) taggedDisplay += ", ";
			taggedDisplay += name;
		}
		Intent i = new Intent(this, Report.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("taggedDisplay", taggedDisplay);
		i.putExtra("mapOfIdsToTypes", mapOfIdsToTypes);
		i.putExtra("mapOfNamesToIds", mapOfNamesToIds);
		i.putExtra("deletedContacts", deletedContacts);
		startActivity(i);
		overridePendingTransition(0,0);
		finish();
	}

	//starts a search as the text changes, the one before it cancelled (also SearchActivity's)
	static abstract class SearchWatcher implements TextWatcher {
		private AsyncTask<?, ?, ?> searchTask;

		abstract AsyncTask<?, ?, ?> newSearch(String query);

		public void afterTextChanged(Editable s) {
			if (searchTask != null) {
				searchTask.cancel(true);
			}
			searchTask = newSearch(s.toString().trim());
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}

	//the server's autocomplete rows for a query (also SearchActivity's)
	static List<HashMap<String, String>> autocomplete(String query, String[] types, String includePlayers, Activity act) throws Exception {
		String encoded = URLEncoder.encode(query, "UTF-8").replaceAll("\\+", "%20");
		return JSONUtil.autocompleteData(NetworkUtil.executeHTTPGet_results(encoded, types, includePlayers, act));
	}

	private class search extends AsyncTask<Void, Integer, List<HashMap<String, String>>> {
		private String mQuery;
		//the tags as they are when the search starts: the main thread changes the map itself
		private HashMap<String,String> mTagged;

		public search(String query) {
			mQuery = query;
			mTagged = new HashMap<String,String>(mapOfIdsToTypes);
		}

		protected List<HashMap<String, String>> doInBackground(Void... params) {
			List<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
			if (mQuery.length() == 0) {
				return results;
			}
			try {
				for (HashMap<String, String> row : autocomplete(mQuery, TAG_TYPES, "", ReportComplete.this)) {
					if (!mTagged.containsKey(row.get("id"))) {
						results.add(row);
					}
				}
			} catch (Exception e) {
			}
			//the contacts Report is still reading are waited for
			try {
				synchronized (Report.contactsSync) {
					if (Report.gettingContacts) {
						Report.contactsSync.wait(5000);
					}
				}
			} catch (InterruptedException e) {
				return results;
			}
			List<HashMap<String, String>> contacts = Report.contacts;
			if (contacts != null) {
				String lower = mQuery.toLowerCase();
				for (HashMap<String, String> contact : new ArrayList<HashMap<String, String>>(contacts)) {
					for (String namePart : contact.get("resultText").split(" ")) {
						if (namePart.toLowerCase().startsWith(lower)) {
							results.add(contact);
							break;
						}
					}
				}
			}
			return results;
		}

		protected void onPostExecute(List<HashMap<String, String>> results) {
			if (!isCancelled()) {
				adapter.newData(results);
			}
		}
	}

	//the result rows (also SearchActivity's)
	static class ResultAdapter extends BaseAdapter {
		private List<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
		private LayoutInflater inflater;

		public ResultAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		public void newData(List<HashMap<String, String>> list) {
			mList = list;
			notifyDataSetChanged();
		}

		public int getCount() {
			return mList.size();
		}

		public HashMap<String, String> getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.resultrow, parent, false);
			}
			HashMap<String, String> row = getItem(position);
			TextView resultText = (TextView)convertView.findViewById(R.id.ResultText);
			TextView resultType = (TextView)convertView.findViewById(R.id.ResultType);
			resultText.setTypeface(FontUtil.RobotoRegular);
			resultType.setTypeface(FontUtil.RobotoRegular);
			resultText.setText(row.get("resultText"));
			resultType.setText(row.get("resultType"));
			return convertView;
		}
	}
}
