package com.sollario.infinity.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.sollario.infinity.InfinityApplication;

/**
 * Base of the app's fragments; sets application when attached.
 */
public class BasicFragment extends Fragment {
	public InfinityApplication application;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// This is null until onAttach runs.
		application = (InfinityApplication) context.getApplicationContext();
	}
}
