package com.sollario.infinity.widgets;

import android.content.Context;
import android.view.View;

/** The advert component ("PSLAdvertView"): ad services are not rebuilt, so it is an empty placeholder. */
public class AdvertView extends View {
	public AdvertView(Context context) {
		// Nothing else is set up, so the view draws nothing of its own.
		super(context);
	}
}
