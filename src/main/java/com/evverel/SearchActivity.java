package com.evverel;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.util.FontUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/*
 * The search screen (the drop-down's search row and the search action): teams, leagues, players
 * and fans from the server's autocomplete as the user types. A result opens its NewsFeed.
 */
public class SearchActivity extends ListActivity {
	private static final String[] SEARCH_TYPES = {"team", "league", "player", "user"};
	//NewsFeed's types, by number
	private static final List<String> FEED_TYPES = Arrays.asList("", "league", "team", "region", "user", "", "player");
	private ReportComplete.ResultAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		EditText searchField = (EditText)findViewById(R.id.SearchField);
		searchField.setTypeface(FontUtil.RobotoRegular);
		searchField.addTextChangedListener(new ReportComplete.SearchWatcher() {
			AsyncTask<?, ?, ?> newSearch(String query) {
				return new search(query).execute();
			}
		});
		adapter = new ReportComplete.ResultAdapter(getLayoutInflater());
		setListAdapter(adapter);
	}

	//a click on a result opens the feed of its team, league, region, user or player
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HashMap<String,String> row = adapter.getItem(position);
		Intent i = new Intent(this, NewsFeed.class);
		i.putExtra("type", FEED_TYPES.indexOf(row.get("type")));
		i.putExtra("idOfItem", row.get("id"));
		i.putExtra("displayText", row.get("displayText"));
		startActivity(i);
	}

	private class search extends AsyncTask<Void, Integer, List<HashMap<String, String>>> {
		private String mQuery;

		public search(String query) {
			mQuery = query;
		}

		protected List<HashMap<String, String>> doInBackground(Void... params) {
			try {
				if (mQuery.length() > 0) {
					return ReportComplete.autocomplete(mQuery, SEARCH_TYPES, "true", SearchActivity.this);
				}
			} catch (Exception e) {
			}
			return new ArrayList<HashMap<String, String>>();
		}

		protected void onPostExecute(List<HashMap<String, String>> results) {
			if (!isCancelled()) {
				adapter.newData(results);
			}
		}
	}
}
