/*
 * Fetches a collection's feed and turns the JSON array at dataRootPath into FeedContent items that
 * hold each object's plain values as strings. It then puts a ContentAdapter on the
 * InfinityRecyclerView tagged with the target. Each row gets the first non-default child template
 * whose rules pass, recorded by row in nonDefaultTemplates and typeMap, and every other row uses
 * the default template. feedUrls remembers the last URL of each collection so
 * ViewMaker.updateFeedContent can load it again, and downloads holds the retrievers that destroy
 * cancels.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.adapters.ContentAdapter;
import com.sollario.infinity.components.objectified.ChildTemplate;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.rules.Expression;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.widgets.InfinityRecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Downloads a collection's JSON feed and lists its items through a ContentAdapter, each item in the
 * child template its rules pick (the default template otherwise). The collection state's bindings
 * interItemSpacing and lineSpacing (dp) space the rows.
 */
public class FeedMinion {
	// The numbers EventMinion gives state names in rules: default=2 ... loggedin=10.
	protected static final String[] STATE_NAMES = {"default", "downloaded", "downloading", "free", "purchase", "purchased", "purchasing", "selected", "loggedin"};

	public ViewMaker viewMaker;
	public HashMap<String, String> feedUrls = new HashMap<>(); // the last URL loaded into each collection
	protected ArrayList<PS_HttpRetrieverV25> downloads = new ArrayList<>(); // cancelled by destroy

	public FeedMinion(ViewMaker viewMaker) {
		this.viewMaker = viewMaker;
	}

	public void downloadFeed(final String url, final String target, final ViewConfiguration vcTarget, final State state) {
		// Recorded before downloading, so a reload repeats this URL even if the download fails.
		feedUrls.put(target, url);
		final InfinityApplication application = viewMaker.fragment.application;
		// A one-element array lets the listener, which is created before the retriever, reach it.
		final PS_HttpRetrieverV25[] downloader = new PS_HttpRetrieverV25[1];
		PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
			@Override
			public void finished(String result, boolean fromCache) {
				// The progress dialog is hidden whether parsing succeeds or not.
				viewMaker.showProgressDialog(false, null, null);
				try {
					// Any parse error, such as a missing rootPath key or a node that isn't an
					// array, goes to the catch, which reports the file as unparsed and shows no
					// items.
					ArrayList<FeedContent> items = parseItems(result, vcTarget.dataRootPath);
					downloader[0].fileParsedCorrectly(application, url, "feeds", fromCache);
					showFeed(items, target, vcTarget, state);
				} catch (Exception ex) {
					ex.printStackTrace();
					downloader[0].fileDidNotParse(application, url, "feeds", fromCache, true, false); // a bad download hands over the kept copy
				}
			}

			@Override
			public void cancelled() {
			}

			@Override
			public void failed(DownloaderException ex) {
				viewMaker.showProgressDialog(false, null, null);
				// Any error other than BADDOWNLOAD_NOCACHE is reported as an unparsed file; only a
				// bad download with no cached copy can show the offline notice.
				if (!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
					downloader[0].fileDidNotParse(application, url, "feeds", false, true, false);
					return;
				}
				View view = viewMaker.rootView.findViewWithTag(target);
				// The notice appears only while the collection is still in the tree and the
				// network is down.
				if (view instanceof InfinityRecyclerView && !application.isNetworkAvailable()) {
					((InfinityRecyclerView) view).showNotAvailableOffline();
				}
			}
		};
		if (application.isNetworkAvailable()) { // online the feed is fetched fresh, offline the kept copy serves
			downloader[0] = new PS_HttpRetrieverV25(application, url, "feeds", true, listener);
		} else {
			downloader[0] = new PS_HttpRetrieverV25(application, url, "feeds", true, true, true, listener);
		}
		// Finished retrievers are dropped before each new one is added, so the list doesn't keep
		// growing.
		downloads.removeIf(done -> done.getStatus() == AsyncTask.Status.FINISHED);
		downloads.add(downloader[0]);
		downloader[0].execute();
	}

	/** The array at the dotted rootPath ("" = the top-level array); each object's plain values become its strings. */
	protected ArrayList<FeedContent> parseItems(String json, String rootPath) throws Exception {
		// Example: rootPath "data.items" reads data, then items; splitting "" gives one empty key,
		// so the top-level value is used. A missing key or a non-object along the way throws.
		Object node = new JSONTokener(json).nextValue();
		for (String key : rootPath.split("\\.")) {
			if (!key.isEmpty()) {
				node = ((JSONObject) node).get(key);
			}
		}
		// Throws ClassCastException when the node isn't an array.
		JSONArray array = (JSONArray) node;
		ArrayList<FeedContent> items = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			// An entry that isn't an object throws, and the whole feed fails.
			JSONObject object = array.getJSONObject(i);
			FeedContent item = new FeedContent();
			item.strings = new HashMap<>();
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				Object value = object.get(key);
				// Nested objects and arrays are dropped; numbers, booleans and JSON null become
				// their String.valueOf text.
				if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
					item.strings.put(key, String.valueOf(value));
				}
			}
			items.add(item);
		}
		return items;
	}

	protected void showFeed(ArrayList<FeedContent> items, String target, ViewConfiguration vcTarget, State state) {
		View view = viewMaker.rootView.findViewWithTag(target);
		// Nothing is shown when the collection has left the tree or has no child templates.
		if (!(view instanceof InfinityRecyclerView) || vcTarget.childTemplates == null) {
			return;
		}
		ContentAdapter adapter = new ContentAdapter();
		adapter.viewMaker = viewMaker;
		adapter.items = items;
		adapter.screenDensity = viewMaker.screenDensity;
		adapter.isLandscape = !viewMaker.isPortrait;
		adapter.templates = vcTarget.childTemplates;
		// Row templates come from the state handed in; without any, the map is empty.
		adapter.childTemplates = state != null && state.templates != null ? state.templates : new HashMap<String, ChildTemplate>();
		adapter.nonDefaultTemplates = new SparseArray<>();
		adapter.typeMap = new SparseIntArray();
		// Missing spacing bindings give 0.
		adapter.interItemSpacing = intBinding("interItemSpacing", state);
		adapter.lineSpacing = intBinding("lineSpacing", state);

		ArrayList<ChildTemplate> choices = new ArrayList<>(adapter.childTemplates.values()); // the adapter's view types index this order
		for (ChildTemplate choice : choices) {
			// When several templates are flagged default, the last one in iteration order wins.
			if (choice.isDefault) {
				adapter.defaultTemplate = choice;
			}
		}
		if (adapter.defaultTemplate == null) {
			if (!choices.isEmpty()) { // none flagged: a template without rules, else the first
				adapter.defaultTemplate = choices.get(0);
				// The last template without rules wins; if every template has rules, the first one
				// stays.
				for (ChildTemplate choice : choices) {
					if (choice.rules == null || choice.rules.isEmpty()) {
						adapter.defaultTemplate = choice;
					}
				}
			} else { // no states: the collection's only template
				adapter.defaultTemplate = new ChildTemplate();
				// The fallback names the first key of the collection's childTemplates and carries
				// no rules.
				adapter.defaultTemplate.id = vcTarget.childTemplates.keySet().iterator().next();
			}
		}
		// $ONLINE is "1" or "0", read once for all rows.
		String online = viewMaker.fragment.application.isNetworkAvailable() ? "1" : "0";
		for (int row = 0; row < items.size(); row++) {
			// The first passing non-default template in choices order takes the row, and type is
			// its index in choices.
			for (int type = 0; type < choices.size(); type++) {
				ChildTemplate choice = choices.get(type);
				if (choice != adapter.defaultTemplate && choice.rules != null && !choice.rules.isEmpty()
						&& rulesPass(choice.rules, items.get(row), row, online)) {
					adapter.nonDefaultTemplates.put(row, choice);
					adapter.typeMap.put(row, type);
					break;
				}
			}
		}
		((InfinityRecyclerView) view).recyclerView.setAdapter(adapter);
	}

	/** EventMinion's rule evaluation (inline there): %item values%, $ROW, $ONLINE, quotes dropped, state names as numbers. */
	protected boolean rulesPass(ArrayList<String> rules, FeedContent item, int row, String online) {
		// Rules are joined into one conjunction: ["a == 1", "$ROW < 3"] becomes "(a == 1) && ($ROW
		// < 3)", and for row 2, after filling, "(a == 1) && (2 < 3)".
		String rule = StateMinion.fill("(" + TextUtils.join(") && (", rules) + ")", item)
				.replace("$ROW", Integer.toString(row)).replace("$ONLINE", online).replace("'", "");
		try {
			Expression expression = new Expression(rule);
			for (int i = 0; i < STATE_NAMES.length; i++) {
				// default is 2, downloaded 3 and so on up to loggedin 10, so a rule filled as "2
				// == default" gives 1.
				expression.setVariable(STATE_NAMES[i], new BigDecimal(i + 2));
			}
			// Only a result of exactly 1 passes.
			return expression.eval().intValue() == 1;
		} catch (StringIndexOutOfBoundsException ex) {
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	protected int intBinding(String key, State state) {
		String value = StateMinion.getNamedBinding(key, state);
		// An empty value gives 0; a value that isn't an integer throws NumberFormatException.
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	public void destroy() {
		// Every tracked retriever is cancelled, finished ones included, which has no effect on
		// those.
		for (PS_HttpRetrieverV25 downloader : downloads) {
			downloader.cancel(true);
		}
	}
}
