/*
 * Feeds a ViewPager from pageGroups and builds a fragment for a position from the current
 * listeners and guids when the pager asks for one. getItemPosition answers POSITION_NONE for every
 * fragment, so notifyDataSetChanged makes the pager drop and rebuild them all. That is how changes
 * to pageGroups or isDoublePaged show up. instantiateItem and destroyItem keep registeredFragments
 * matching the fragments the pager holds, so callers can reach a position's fragment.
 */
package com.sollario.infinity.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.fragments.DPSFragment;
import com.sollario.infinity.reader.fragments.HorizontalFragment;
import com.sollario.infinity.reader.fragments.PageGroupFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

/**
 * The reader's horizontal pager: one fragment per page group, a HorizontalFragment for single pages
 * or a DPSFragment for spreads. Fragments on screen are kept in registeredFragments by position.
 */
public class HorizontalAdapter extends FragmentStatePagerAdapter {

	public View.OnClickListener pageClickListener, goLeftListener, goRightListener, goUpListener, goDownListener;
	public ViewPager.OnPageChangeListener verticalPageChangeListener;
	/**
	 * The outer index is the pager position; each group is a list of columns, each a list of
	 * pages.
	 */
	public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
	public String editionGuid, publicationGuid;
	public boolean isDoublePaged;
	public SparseArray<BasicFragment> registeredFragments = new SparseArray<BasicFragment>();

	public HorizontalAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		PageGroupFragment.PageStack pages = new PageGroupFragment.PageStack();
		// The stack takes the group's list itself, not a copy.
		pages.columns = pageGroups.get(position);
		pages.publicationGuid = publicationGuid;
		pages.editionGuid = editionGuid;
		pages.pageClickListener = pageClickListener;
		pages.pageChangeListener = verticalPageChangeListener;
		// Read when the fragment is built, so changing it affects only fragments created
		// afterwards.
		if (isDoublePaged) {
			DPSFragment fragment = new DPSFragment();
			fragment.pages = pages;
			return fragment;
		}
		HorizontalFragment fragment = new HorizontalFragment();
		fragment.pages = pages;
		return fragment;
	}

	@Override
	public int getCount() {
		// Null pageGroups gives an empty pager.
		return pageGroups != null ? pageGroups.size() : 0;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// super may return a fragment it already holds or restored rather than calling getItem.
		Object fragment = super.instantiateItem(container, position);
		if (fragment instanceof BasicFragment) {
			registeredFragments.put(position, (BasicFragment) fragment);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removed before super so the map never points at a fragment the pager has let go.
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}
}
