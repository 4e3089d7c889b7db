package com.sollario.infinity.widgets;

import android.content.Context;
import android.widget.FrameLayout;

import com.sollario.infinity.reader.fragments.ReaderFragment;

/** The reader component ("PSLReaderViewController"): the container ViewMaker adds readerFragment into. */
public class ReaderView extends FrameLayout {
	public ReaderFragment readerFragment = new ReaderFragment();

	public ReaderView(Context context) {
		super(context);
		setId(generateViewId());
	}
}
