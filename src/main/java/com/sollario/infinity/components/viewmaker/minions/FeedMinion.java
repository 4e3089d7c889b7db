package com.sollario.infinity.components.viewmaker.minions;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sollario.infinity.components.adapters.ContentAdapter;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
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

	public FeedMinion(ViewMaker viewMaker) {
		this.viewMaker = viewMaker;
	}

	public void downloadFeed(String url, final String target, final ViewConfiguration vcTarget, final State state) {
		feedUrls.put(target, url);
		StringRequest request = new RequestQueueSingleton.Utf8StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				viewMaker.showProgressDialog(false, null, null);
				try {
					showFeed(parseItems(response, vcTarget.dataRootPath), target, vcTarget, state);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				viewMaker.showProgressDialog(false, null, null);
				View view = viewMaker.rootView.findViewWithTag(target);
				if (view instanceof InfinityRecyclerView && !viewMaker.fragment.application.isNetworkAvailable()) {
					((InfinityRecyclerView) view).showNotAvailableOffline();
				}
			}
		});
		request.setTag(this);
		RequestQueueSingleton.getInstance().addToRequestQueue(request);
	}

	/** The array at the dotted rootPath ("" = the top-level array); each object's plain values become its strings. */
	protected ArrayList<FeedContent> parseItems(String json, String rootPath) throws Exception {
		Object node = new JSONTokener(json).nextValue();
		for (String key : rootPath.split("\\.")) {
			if (!key.isEmpty()) {
				node = ((JSONObject) node).get(key);
			}
		}
		JSONArray array = (JSONArray) node;
		ArrayList<FeedContent> items = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			FeedContent item = new FeedContent();
			item.strings = new HashMap<>();
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				Object value = object.get(key);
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
		if (!(view instanceof InfinityRecyclerView) || vcTarget.childTemplates == null) {
			return;
		}
		ContentAdapter adapter = new ContentAdapter();
		adapter.viewMaker = viewMaker;
		adapter.items = items;
		adapter.screenDensity = viewMaker.screenDensity;
		adapter.isLandscape = !viewMaker.isPortrait;
		adapter.templates = vcTarget.childTemplates;
		adapter.childTemplates = state != null && state.templates != null ? state.templates : new HashMap<String, ChildTemplate>();
		adapter.nonDefaultTemplates = new SparseArray<>();
		adapter.typeMap = new SparseIntArray();
		adapter.interItemSpacing = intBinding("interItemSpacing", state);
		adapter.lineSpacing = intBinding("lineSpacing", state);

		ArrayList<ChildTemplate> choices = new ArrayList<>(adapter.childTemplates.values()); // the adapter's view types index this order
		for (ChildTemplate choice : choices) {
			if (choice.isDefault) {
				adapter.defaultTemplate = choice;
			}
		}
		if (adapter.defaultTemplate == null) {
			if (!choices.isEmpty()) { // none flagged: a template without rules, else the first
				adapter.defaultTemplate = choices.get(0);
				for (ChildTemplate choice : choices) {
					if (choice.rules == null || choice.rules.isEmpty()) {
						adapter.defaultTemplate = choice;
					}
				}
			} else { // no states: the collection's only template
				adapter.defaultTemplate = new ChildTemplate();
				adapter.defaultTemplate.id = vcTarget.childTemplates.keySet().iterator().next();
			}
		}
		String online = viewMaker.fragment.application.isNetworkAvailable() ? "1" : "0";
		for (int row = 0; row < items.size(); row++) {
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
		String rule = StateMinion.fill("(" + TextUtils.join(") && (", rules) + ")", item)
				.replace("$ROW", Integer.toString(row)).replace("$ONLINE", online).replace("'", "");
		try {
			Expression expression = new Expression(rule);
			for (int i = 0; i < STATE_NAMES.length; i++) {
				expression.setVariable(STATE_NAMES[i], new BigDecimal(i + 2));
			}
			return expression.eval().intValue() == 1;
		} catch (StringIndexOutOfBoundsException ex) {
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	protected int intBinding(String key, State state) {
		String value = StateMinion.getNamedBinding(key, state);
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	public void destroy() {
		RequestQueueSingleton.getInstance().getRequestQueue().cancelAll(this);
	}
}
