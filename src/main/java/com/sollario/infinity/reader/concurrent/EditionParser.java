package com.sollario.infinity.reader.concurrent;

import android.os.AsyncTask;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.readersdkv3.xml.links.PS_Link;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses the edition pages JSON ({"rightToLeft":..,"pages":[{pageIdentifier, preview, pdfUrl, links}]})
 * into page groups. Each group is a list of columns (0 = left or only, 1 = right) and each column a
 * list of pages. Single-paged: one page a group. Double-paged: group 0 holds page 0 alone and group n
 * holds pages 2n-1 and 2n; for right-to-left the two columns swap, so page 2n is on the left.
 * Groups stay in page order; ReaderFragment reverses them for right-to-left.
 */
public class EditionParser extends AsyncTask<String, Void, Object[]> {

	public boolean isDoublePaged;
	public Listeners.EditionParserListener listener;

	public EditionParser() {
	}

	@Override
	protected Object[] doInBackground(String... params) {
		try {
			JSONObject root = new JSONObject(params[0]);
			boolean isRightToLeft = root.optBoolean("rightToLeft");
			// getJSONArray throws when "pages" is missing, and that reports failure. A missing
			// rightToLeft reads as false.
			JSONArray pages = root.getJSONArray("pages");

			ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();
			ArrayList<ArrayList<ReaderPage>> group = new ArrayList<ArrayList<ReaderPage>>();
			// Example, double-paged with 5 pages: groups [0], [1,2], [3,4]. With 4 pages the last
			// group is [3] alone. Right-to-left turns [1,2] into [2,1].
			for (int i = 0; i < pages.length(); i++) {
				ArrayList<ReaderPage> column = new ArrayList<ReaderPage>();
				column.add(parsePage(pages.getJSONObject(i)));
				// The later page of a right-to-left spread is its left column.
				if (isRightToLeft) {
					group.add(0, column);
				} else {
					group.add(column);
				}
				// A group closes after every page in single mode; in double mode after page 0, every
				// even page and the last page.
				if (!isDoublePaged || i % 2 == 0 || i == pages.length() - 1) {
					pageGroups.add(group);
					group = new ArrayList<ArrayList<ReaderPage>>();
				}
			}
			// Listeners read the result by index: 0 is pageGroups and 1 is isRightToLeft.
			return new Object[]{pageGroups, Boolean.valueOf(isRightToLeft)};
		} catch (Exception ex) {
			ex.printStackTrace();
			// A null result makes onPostExecute report failed().
			return null;
		}
	}

	protected ReaderPage parsePage(JSONObject object) throws Exception {
		ReaderPage page = new ReaderPage();
		page.pageIdentifier = object.optString("pageIdentifier");
		page.preview = object.optString("preview");
		page.pdfUrl = object.optString("pdfUrl");
		JSONArray links = object.optJSONArray("links");
		if (links != null) {
			for (int i = 0; i < links.length(); i++) {
				// getJSONObject throws on a link that is not an object, and that fails the whole
				// edition.
				JSONObject l = links.getJSONObject(i);
				PS_Link link = new PS_Link();
				link.x = l.optDouble("x", 0);
				link.y = l.optDouble("y", 0);
				link.w = l.optDouble("w", 0);
				link.h = l.optDouble("h", 0);
				link.url = l.optString("url");
				link.isRect = l.optBoolean("isRect");
				link.color = l.optString("color");
				link.borderColor = l.optString("borderColor");
				link.showBorder = l.optBoolean("showBorder");
				// tran defaults to 1 while the other missing numbers default to 0.
				link.tran = l.optDouble("tran", 1);
				page.links.add(link);
			}
		}
		return page;
	}

	@Override
	protected void onPostExecute(Object[] result) {
		if (listener == null) {
			return;
		}
		if (result != null) {
			listener.editionParsed(result);
		} else {
			listener.failed();
		}
	}
}
