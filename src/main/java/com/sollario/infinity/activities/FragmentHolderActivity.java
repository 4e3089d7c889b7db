package com.sollario.infinity.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.sollario.infinity.R;

/**
 * Shows the support Fragment named by the "loadThisFragment" extra, given the intent's extras as
 * its arguments (e.g. the OAuth web view with its client id and URLs).
 */
public class FragmentHolderActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infinity);
		// Only on a fresh start. After recreation the fragment manager restores the fragment, and
		// adding it again would stack a second copy.
		if (savedInstanceState == null) {
			// The extra must name a Fragment subclass with a public no-argument constructor, or
			// instantiate throws.
			Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra("loadThisFragment"), getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, fragment).commit();
		}
	}
}
