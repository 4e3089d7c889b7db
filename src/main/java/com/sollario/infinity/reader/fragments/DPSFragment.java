package com.sollario.infinity.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.fragments.BasicFragment;

/**
 * Shows one double-page spread: its two columns side by side (0 left, 1 right), both moved together
 * with moveUp / moveDown / moveTo. The work is done by HorizontalFragment.PageStack.
 */
public class DPSFragment extends BasicFragment {

	public HorizontalFragment.PageStack pages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return HorizontalFragment.PageStack.build(pages, getActivity(), 2);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && pages != null) {
			pages.show();
		}
	}

	public void moveUp() {
		if (pages != null) pages.moveTo(pages.current - 1);
	}

	public void moveDown() {
		if (pages != null) pages.moveTo(pages.current + 1);
	}

	public void moveTo(int page) {
		if (pages != null) pages.moveTo(page);
	}
}
