/*
 * Builds a search box over a list in code; each search queues a GET for a JSON array of hits
 * through the shared request queue and refills the list when the answer arrives.
 */
package com.sollario.infinity.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonArrayRequest;
import com.sollario.infinity.R;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Searches the text of edition "eGuid" on the content server and lists the pages that match. A
 * tapped hit returns result 780 with its 0-based page as "position". A non-empty "query" extra is
 * searched at once.
 */
public class InfinityReaderSearchActivity extends Activity {
	protected EditText searchField;
	protected ArrayAdapter<String> adapter;
	/**
	 * Parallel to the adapter: pages.get(n) is the page of row n, so the two are cleared and
	 * filled together.
	 */
	protected final ArrayList<Integer> pages = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setFitsSystemWindows(true);
		searchField = new EditText(this);
		searchField.setSingleLine(true);
		searchField.setHint(R.string.activities_searchHint);
		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchField.setOnEditorActionListener((v, actionId, event) -> {
			// A hardware Enter reports both its down and its up; search once.
			if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
				search(v.getText().toString());
			}
			return true;
		});
		ListView listView = new ListView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// The row index maps to its hit's page through pages; a tap on the third row returns
			// pages.get(2).
			setResult(780, new Intent().putExtra("position", (int) pages.get(position)));
			finish();
		});
		layout.addView(searchField, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(listView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(layout);

		String query = getIntent().getStringExtra("query");
		if (query != null && !query.isEmpty()) {
			searchField.setText(query);
			search(query);
		}
	}

	protected void search(String query) {
		try {
			// Only the path template is filled, then appended to dns_root; the query is
			// URL-encoded, so "red car" is sent as "red+car". A missing "eGuid" extra makes
			// replace throw, which the catch logs, and no request is sent.
			String url = getString(R.string.dns_root) + getString(R.string.urls_search)
					.replace("{EGUID}", getIntent().getStringExtra("eGuid"))
					.replace("{QUERY}", URLEncoder.encode(query, "UTF-8"))
					.replace("{APPID}", getString(R.string.config_appId));
			// A failed request only shows a toast, leaving the previous hits listed.
			RequestQueueSingleton.getInstance().addToRequestQueue(new JsonArrayRequest(url,
					response -> showHits(response),
					error -> Toast.makeText(this, R.string.activities_searchFailed, Toast.LENGTH_SHORT).show()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void showHits(JSONArray hits) {
		pages.clear();
		adapter.clear();
		for (int i = 0; i < hits.length(); i++) {
			JSONObject hit = hits.optJSONObject(i);
			if (hit != null) {
				// Pages arrive 0-based and are shown 1-based: a hit with page 4 is labelled 5 but
				// returns 4 when tapped.
				pages.add(hit.optInt("page"));
				adapter.add(getString(R.string.activities_searchHit, hit.optInt("page") + 1, hit.optString("text")));
			}
		}
		// The list was already cleared above, so an empty answer leaves an empty list as well as
		// this toast.
		if (hits.length() == 0) {
			Toast.makeText(this, R.string.activities_noResults, Toast.LENGTH_SHORT).show();
		}
	}
}
