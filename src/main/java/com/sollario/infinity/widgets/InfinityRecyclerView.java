/*
 * Puts a RecyclerView inside the frame, filling it, and exposes it as a public field. The class
 * sets no adapter or layout manager, so other code sets up the list and its feed.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sollario.infinity.R;

/** Collections and tables ("PSLCollectionView", "PSLTableView"): a wrapper around the list that shows the feed. */
public class InfinityRecyclerView extends FrameLayout {
	public RecyclerView recyclerView;

	public InfinityRecyclerView(Context context) {
		super(context);
		recyclerView = new RecyclerView(context);
		addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Only shows a short toast with the errors_notAvailableOffline string. The list and its
	 * contents are left unchanged.
	 */
	public void showNotAvailableOffline() {
		Toast.makeText(getContext(), R.string.errors_notAvailableOffline, Toast.LENGTH_SHORT).show();
	}
}
