package com.sollario.infinity.widgets;

import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

/** The text view component ("PSLTextView"): long text that scrolls inside its box. */
public class ScrollingTextView extends ScrollView {
	public TextView textView;

	public ScrollingTextView(Context context) {
		super(context);
		textView = new TextView(context);
		// A ScrollView takes a single child, so all the text goes in this one TextView.
		addView(textView);
	}
}
