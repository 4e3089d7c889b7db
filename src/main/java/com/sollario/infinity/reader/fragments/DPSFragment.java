package com.sollario.infinity.reader.fragments;

/**
 * Shows one double-page spread: its two columns side by side (0 left, 1 right), moved together.
 */
public class DPSFragment extends PageGroupFragment {

	/**
	 * Two columns: the spread's left and right pages, moved as one.
	 */
	@Override
	protected int maxColumns() {
		// Column 0 is the left page and column 1 the right; any further columns are not built.
		return 2;
	}
}
