package com.sollario.infinity.reader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.reader.tools.Infinity_LinkLoader;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;

import java.io.File;
import java.util.ArrayList;

import pdftron.PDF.PDFDoc;

/**
 * A page group of the reader's pager (HorizontalFragment: a single page, DPSFragment: a spread):
 * its columns side by side, moved together with moveUp / moveDown / moveTo.
 */
public abstract class PageGroupFragment extends BasicFragment {

	/**
	 * Set before the view is made. When it is null (after a restore), the view is empty and every
	 * move does nothing.
	 */
	public PageStack pages;

	/** How many of the group's columns are shown. */
	protected abstract int maxColumns();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each call builds a new row, and show() then works on that row.
		return PageStack.build(pages, getActivity(), maxColumns());
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A page whose file was still downloading is loaded when the group comes back on screen.
		if (isVisibleToUser && pages != null) {
			pages.show();
		}
	}

	public void moveUp() {
		// moveTo clamps, so stepping past either end stays on the first or last page and calls no
		// listener.
		if (pages != null) pages.moveTo(pages.current - 1);
	}

	public void moveDown() {
		if (pages != null) pages.moveTo(pages.current + 1);
	}

	public void moveTo(int page) {
		if (pages != null) pages.moveTo(page);
	}

	/**
	 * The pages of one group laid out as columns side by side; each column is a stack of page views
	 * of which only the current one is visible. A page view gets its PDF
	 * (filesDir/pdfs/pub/edition/md5 of pdfUrl, written by PageDownloader) and links when first shown
	 * with the file present.
	 */
	public static class PageStack {
		/**
		 * Read as columns[c][i]. show() expects row's children in the same order, so only the
		 * columns that were built are read.
		 */
		public ArrayList<ArrayList<ReaderPage>> columns;
		public String publicationGuid, editionGuid;
		public View.OnClickListener pageClickListener;
		public ViewPager.OnPageChangeListener pageChangeListener;
		/**
		 * One index for every column at once. A column shorter than current shows none of its
		 * pages.
		 */
		public int current = 0;
		/**
		 * Null until build. Before that, show() does nothing.
		 */
		protected LinearLayout row;

		/**
		 * Builds the view of up to maxColumns columns; an empty view when the fragment was restored
		 * without its pages.
		 */
		public static View build(PageStack pages, Context ctx, int maxColumns) {
			if (pages == null || pages.columns == null) {
				return new FrameLayout(ctx);
			}
			pages.row = new LinearLayout(ctx);
			pages.row.setOrientation(LinearLayout.HORIZONTAL);
			// The number of columns built is the smaller of maxColumns and the number of columns
			// held.
			for (int c = 0; c < Math.min(maxColumns, pages.columns.size()); c++) {
				FrameLayout stack = new FrameLayout(ctx);
				for (int i = 0; i < pages.columns.get(c).size(); i++) {
					V3_PDFViewCtrl pdfView = new V3_PDFViewCtrl(ctx);
					pdfView.setOnClickListener(pages.pageClickListener);
					stack.addView(pdfView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				// Width 0 with weight 1 gives each column an equal share of the row.
				pages.row.addView(stack, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			pages.show();
			return pages.row;
		}

		public void moveTo(int page) {
			int last = 0;
			for (ArrayList<ReaderPage> column : columns) {
				// The longest column sets the last page, so shorter columns can run out before it.
				last = Math.max(last, column.size() - 1);
			}
			page = Math.max(0, Math.min(page, last));
			// Moving to the page already shown calls no listener and loads nothing.
			if (page != current) {
				current = page;
				show();
				if (pageChangeListener != null) {
					pageChangeListener.onPageSelected(current);
				}
			}
		}

		void show() {
			if (row == null) {
				return;
			}
			for (int c = 0; c < row.getChildCount(); c++) {
				ViewGroup stack = (ViewGroup) row.getChildAt(c);
				for (int i = 0; i < stack.getChildCount(); i++) {
					V3_PDFViewCtrl pdfView = (V3_PDFViewCtrl) stack.getChildAt(i);
					pdfView.setVisibility(i == current ? View.VISIBLE : View.GONE);
					// A view keeps its document once it has been set. A view whose file was absent
					// tries again each time it is shown.
					if (i == current && pdfView.getDoc() == null) {
						// Column 0 is passed as the left page of a spread.
						load(pdfView, columns.get(c).get(i), c == 0);
					}
				}
			}
		}

		protected void load(V3_PDFViewCtrl pdfView, ReaderPage page, boolean leftPage) {
			try {
				Context ctx = pdfView.getContext();
				// The file name is the 32 hex digits that makeMd5 gives for pdfUrl.
				File file = new File(ctx.getFilesDir() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/" + StaticUtils.makeMd5(page.pdfUrl));
				// An absent file leaves the document null, so a later show() loads it.
				if (file.exists()) {
					pdfView.setDoc(new PDFDoc(file.getAbsolutePath()));
					if (page.links != null && page.links.size() > 0) {
						new Infinity_LinkLoader(ctx, page.links, pdfView).processPage(leftPage);
					}
				}
			} catch (Exception ex) {
				// On failure the view stays empty, and the next show() tries again.
				ex.printStackTrace();
			}
		}
	}
}
