/*
 * Builds a one-column list of page labels in code and returns the index of the tapped row to the
 * caller.
 */
package com.sollario.infinity.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sollario.infinity.R;

/**
 * Lists the pages of the edition in the "pagesBundle" extra ("eGuid", "pageCount") as "Page n";
 * a tap returns result 780 with the 0-based "position".
 */
public class InfinityPagesActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle pagesBundle = getIntent().getBundleExtra("pagesBundle");
		int pageCount = 0;
		try {
			// String.valueOf accepts the count as an int or a String, and trim drops spaces: " 12
			// " gives rows for pages 1 to 12. A missing bundle or a non-number is caught and
			// leaves 0, an empty list.
			pageCount = Integer.parseInt(String.valueOf(pagesBundle.get("pageCount")).trim());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		for (int i = 1; i <= pageCount; i++) {
			adapter.add(getString(R.string.activities_page, i));
		}
		ListView listView = new ListView(this);
		listView.setFitsSystemWindows(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// List positions are 0-based, so the row labelled 1 returns 0.
			setResult(780, new Intent().putExtra("position", position));
			finish();
		});
		setContentView(listView);
	}
}
