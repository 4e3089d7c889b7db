package com.sollario.infinity.widgets;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sollario.infinity.R;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.fragments.ReaderFragment;

/**
 * The reader component ("PSLReaderViewController"): the container ViewMaker adds readerFragment into.
 * It shows the reader's tutorial over the pages when asked (showTutorial); a tap on it hides it.
 */
public class ReaderView extends FrameLayout implements Listeners.TutorialClickListener {
	public ReaderFragment readerFragment = new ReaderFragment();
	protected ImageView tutorial;

	public ReaderView(Context context) {
		super(context);
		// readerFragment is added into this container by its id, so the id must be unique and set
		// first.
		setId(generateViewId());
		// The fragment calls toggleVisibility on this view to show or hide the tutorial.
		readerFragment.tutorialClickListener = this;
	}

	@Override
	public void toggleVisibility(boolean showTutorial) {
		// Made on first use only; later calls reuse the same image.
		if(tutorial == null){
			tutorial = new ImageView(getContext());
			tutorial.setImageResource(R.drawable.tutorial);
			tutorial.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap only hides it; showing it again is left to the fragment.
					toggleVisibility(false);
				}
			});
			addView(tutorial, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		// The fragment's pages are added after this view is made, so the tutorial is brought above them.
		tutorial.bringToFront();
		tutorial.setVisibility(showTutorial ? VISIBLE : GONE);
	}
}
