package com.sollario.infinity.activities;

import com.sollario.infinity.R;

/**
 * An InfinityActivity over a transparent layout (translucent theme in the manifest), for views
 * whose default state has opacity 0.
 */
public class TransparentInfinityActivity extends InfinityActivity {
	@Override
	protected int getLayout() {
		// This layout must also contain R.id.fragment_holder, into which createTemplate places the
		// fragment.
		return R.layout.activity_transparent;
	}
}
