package com.sollario.readersdkv3.activities.sections.reader;

// Stands in for the maker's reader SDK reader screen com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity:
// shows only the name of the edition in its "readerBundle" extra.

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class V3_Reader_Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle reader = getIntent().getBundleExtra("readerBundle");
		TextView name = new TextView(this);
		name.setText(reader != null ? reader.getString("EDITIONNAME") : null);
		setContentView(name);
	}
}
