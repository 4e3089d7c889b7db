package com.sollario.infinity.activities;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * An InfinityActivity in a floating window. With "width"/"height" extras (dp) the window and the
 * template take that size; otherwise the window fills the screen.
 */
public class LightBoxActivity extends InfinityActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both sizes must be positive. One size alone, or a non-number, falls back to full screen.
		int w = dp("width"), h = dp("height");
		float density = getResources().getDisplayMetrics().density;
		if (w > 0 && h > 0) {
			// dp to px. Example: 300 dp at density 2.0 is 600 px.
			getWindow().setLayout(Math.round(w * density), Math.round(h * density));
		} else {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	protected void readScreenSize() {
		super.readScreenSize();
		int w = dp("width"), h = dp("height");
		if (w > 0 && h > 0) {
			// The template is laid out at the window's size. The landscape pair keeps the screen
			// values set by super.
			screenWidth = Integer.toString(w);
			screenHeight = Integer.toString(h);
		}
	}

	private int dp(String key) {
		try {
			// A missing or non-numeric string extra ends in the catch and gives 0.
			return Integer.parseInt(getIntent().getStringExtra(key).trim());
		} catch (Exception ex) {
			return 0;
		}
	}
}
