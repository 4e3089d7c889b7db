/*
 * Builds its screen in code: a list of the "message" strings from application.pushMessages, with a
 * text shown in its place when there are none.
 */
package com.sollario.infinity.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;

/**
 * Lists the push messages the application has received (application.pushMessages).
 */
public class InboxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		for (Bundle message : ((InfinityApplication) getApplication()).pushMessages) {
			// Read once at creation, so messages received while the screen is open appear only
			// when it is created again.
			adapter.add(message.getString("message"));
		}
		FrameLayout layout = new FrameLayout(this);
		layout.setFitsSystemWindows(true);
		ListView listView = new ListView(this);
		TextView empty = new TextView(this);
		empty.setText(R.string.activities_noMessages);
		layout.addView(listView);
		layout.addView(empty);
		// The list and the empty text overlap in the frame; ListView shows one and hides the other
		// by whether the adapter has rows.
		listView.setEmptyView(empty);
		listView.setAdapter(adapter);
		setContentView(layout);
	}
}
