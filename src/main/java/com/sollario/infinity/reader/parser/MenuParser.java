package com.sollario.infinity.reader.parser;

import com.sollario.infinity.reader.objectified.CustomLoadViewMenuItem;
import com.sollario.infinity.reader.objectified.CustomMenuItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the custom reader menu: [{"title":..,"action":..}, {"title":..,"action":"loadView","viewId":..,"presentationStyle":..}].
 */
public class MenuParser {

	/**
	 * Returns the menu items in order, or null when the JSON does not parse.
	 */
	public static ArrayList<CustomMenuItem> parseCustomMenu(String json) {
		try {
			// Any failure, including an entry that is not an object, gives null for the whole menu
			// and no partial list.
			JSONArray array = new JSONArray(json);
			ArrayList<CustomMenuItem> items = new ArrayList<CustomMenuItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// optString gives "" for a missing key, so no field is ever null.
				String action = object.optString("action");
				CustomMenuItem item;
				// ReaderFragment matches loadView ignoring case and then casts, so the same test is used here.
				if (action.equalsIgnoreCase("loadView")) {
					CustomLoadViewMenuItem loadViewItem = new CustomLoadViewMenuItem();
					loadViewItem.viewId = object.optString("viewId");
					loadViewItem.presentationStyle = object.optString("presentationStyle");
					item = loadViewItem;
				} else {
					item = new CustomMenuItem();
				}
				item.title = object.optString("title");
				// Kept as written, so its case may differ from "loadView".
				item.action = action;
				items.add(item);
			}
			return items;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
