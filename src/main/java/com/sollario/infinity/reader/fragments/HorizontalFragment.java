package com.sollario.infinity.reader.fragments;

/**
 * Shows one single-page group: the pages of its first column, one at a time.
 */
public class HorizontalFragment extends PageGroupFragment {

	@Override
	protected int maxColumns() {
		// Only the first column is built; any other columns are left out.
		return 1;
	}
}
