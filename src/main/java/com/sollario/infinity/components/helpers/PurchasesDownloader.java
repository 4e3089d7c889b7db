/*
 * Builds the purchases URL from string resources and the screen size, then passes it to the
 * inherited download. Each parse of the returned JSON fills a map of PurchaseOptions keyed by
 * publication guid, plus the application's purchase fields; the inherited flow then reports the
 * result to successListener.
 */
package com.sollario.infinity.components.helpers;

import android.app.Activity;

import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.PurchaseOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the purchase configuration (access rules, login URL, popups) into the application.
 * It is fetched and kept as KeptConfigDownloader says.
 */
public class PurchasesDownloader extends KeptConfigDownloader {
	public Activity hostActivity;
	public String screenWidth;
	public String screenHeight;

	/**
	 * application must be set before this call, since every resource and the platform id are read
	 * from it.
	 */
	public void downloadPurchaseConfig() {
		String purchasesUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_purchases);
		purchasesUrl = purchasesUrl.replace("{APPID}", application.getString(R.string.config_appId));
		purchasesUrl = purchasesUrl.replace("{PLATFORMID}", application.getApplicationPlatform());
		// A screen size that was never set goes into the URL as "0", so a null screenWidth turns
		// "{WIDTH}" into "0".
		purchasesUrl = purchasesUrl.replace("{WIDTH}", screenWidth != null ? screenWidth : "0");
		purchasesUrl = purchasesUrl.replace("{HEIGHT}", screenHeight != null ? screenHeight : "0");
		download(purchasesUrl);
	}

	@Override
	protected void parse(String result) throws Exception {
		// A body that is not a JSON object throws here, and KeptConfigDownloader then falls back
		// to the kept copy.
		JSONObject config = new JSONObject(result);

		HashMap<String, PurchaseOptions> options = new HashMap<String, PurchaseOptions>();
		JSONArray optionsArray = config.optJSONArray("purchaseOptions");
		if (optionsArray != null) {
			for (int i = 0; i < optionsArray.length(); i++) {
				JSONObject optionObject = optionsArray.getJSONObject(i);
				PurchaseOptions option = new PurchaseOptions();
				option.isFreeAccess = optionObject.optBoolean("isFreeAccess");
				String popupView = optionObject.optString("popupView");
				// A missing or empty popupView is stored as null, not "".
				option.popupView = popupView.equals("") ? null : popupView;
				option.freeEditions = strings(optionObject.optJSONArray("freeEditions"));
				// An option without a pubguid is keyed by "", and a repeated pubguid overwrites
				// the earlier option.
				options.put(optionObject.optString("pubguid"), option);
			}
		}

		// The application is changed only after every option has parsed, so an entry that throws
		// leaves the old configuration in place.
		application.purchasesURL = config.optString("purchasesURL");
		application.isGlobalAccess = config.optBoolean("isGlobalAccess");
		application.isMppEnabled = config.optBoolean("isMppEnabled");
		application.mppGuid = config.optString("mppGuid");
		application.popupView = config.optString("popupView");
		application.popups = strings(config.optJSONArray("popups"));
		application.loginPopups = strings(config.optJSONArray("loginPopups"));
		application.purchaseOptions = options;
	}

	/**
	 * Never returns null: a missing array gives an empty list, and empty entries are dropped, so
	 * ["a","","b"] gives [a, b].
	 */
	protected static ArrayList<String> strings(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				String value = array.optString(i);
				if (!value.equals("")) {
					list.add(value);
				}
			}
		}
		return list;
	}
}
