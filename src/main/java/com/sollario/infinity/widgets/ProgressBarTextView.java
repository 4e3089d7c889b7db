/*
 * Stacks a horizontal progress bar and a centred label in the same frame, both filling it. The
 * label is added second, so it draws over the bar. setProgress updates both together.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A progress view ("PSLProgressView"): a horizontal bar with its percentage written over it. */
public class ProgressBarTextView extends FrameLayout {
	public ProgressBar progressBar;
	public TextView textView;

	public ProgressBarTextView(Context context) {
		super(context);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// A maximum of 100 lets the progress value be used directly as the percentage shown in the
		// label.
		progressBar.setMax(100);
		addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The label shows the number exactly as given, so 45 gives a bar at 45 of 100 and the text
	 * "45%".
	 */
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
		textView.setText(progress + "%");
	}
}
