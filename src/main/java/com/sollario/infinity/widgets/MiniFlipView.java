package com.sollario.infinity.widgets;

import android.content.Context;
import android.widget.ViewFlipper;

/** The mini flip component ("PSLMiniFlip"): shows one of its subviews at a time. */
public class MiniFlipView extends ViewFlipper {
	public MiniFlipView(Context context) {
		// The shown child changes only as ViewFlipper changes it.
		super(context);
	}
}
