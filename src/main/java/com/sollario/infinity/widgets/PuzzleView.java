package com.sollario.infinity.widgets;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sollario.infinity.R;

/** The puzzle component ("PSLPuzzleView"): a container for content loaded into it. */
public class PuzzleView extends FrameLayout {
	public PuzzleView(Context context) {
		super(context);
	}

	public void showNotAvailableOffline() {
		// Only tells the user; the content the view holds stays.
		Toast.makeText(getContext(), R.string.errors_notAvailableOffline, Toast.LENGTH_SHORT).show();
	}
}
