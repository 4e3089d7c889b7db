package com.sollario.infinity.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

/** A label ("PSLLabel") that ends text too long for its box with an ellipsis. */
public class InfinityEllipsizingTextView extends TextView {
	public InfinityEllipsizingTextView(Context context) {
		super(context);
		// Set here so every label cuts its text at the end, not the start.
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
