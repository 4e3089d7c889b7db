package com.sollario.infinity.components.helpers;

import android.app.Activity;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.PurchaseOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the purchase configuration (access rules, login URL, popups) into the application.
 * successListener hears success or failure exactly once; a kept copy is used when the download
 * fails or does not parse.
 */
public class PurchasesDownloader {
	public Activity hostActivity;
	public InfinityApplication application;
	public Listeners.PassFailListener successListener;
	public String screenWidth;
	public String screenHeight;

	protected PS_HttpRetrieverV25 downloader;
	protected String purchasesUrl;
	protected boolean reported = false;

	public void downloadPurchaseConfig() {
		try {
			purchasesUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_purchases);
			purchasesUrl = purchasesUrl.replace("{APPID}", application.getString(R.string.config_appId));
			purchasesUrl = purchasesUrl.replace("{PLATFORMID}", application.getApplicationPlatform());
			purchasesUrl = purchasesUrl.replace("{WIDTH}", screenWidth != null ? screenWidth : "0");
			purchasesUrl = purchasesUrl.replace("{HEIGHT}", screenHeight != null ? screenHeight : "0");

			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
				@Override
				public void finished(String result, boolean fromCache) {
					parsePurchases(result, fromCache);
				}

				@Override
				public void cancelled() {
					report(false);
				}

				@Override
				public void failed(DownloaderException ex) {
					Log.e("PurchasesDownloader", "Error - " + ex.getHttpCode() + " : " + ex.error().name());
					// Without a kept copy there is nothing to fall back to.
					if (ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE) || downloader == null) {
						report(false);
					} else {
						downloader.fileDidNotParse(application, purchasesUrl, "feeds", false, true, false);
						downloader = null;
					}
				}
			};

			// Same choice as the project config: fresh on wifi or when nothing is kept, else the
			// kept copy.
			if (application.isNetworkAvailable() && (PS_HttpUtils.isConnectedWifi(application) || !application.fileExists(purchasesUrl))) {
				downloader = new PS_HttpRetrieverV25(application, purchasesUrl, "feeds", Boolean.valueOf(true), listener);
			} else {
				downloader = new PS_HttpRetrieverV25(application, purchasesUrl, "feeds", Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), listener);
			}
			downloader.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			report(false);
		}
	}

	protected void parsePurchases(String result, boolean fromCache) {
		try {
			JSONObject config = new JSONObject(result);

			HashMap<String, PurchaseOptions> options = new HashMap<String, PurchaseOptions>();
			JSONArray optionsArray = config.optJSONArray("purchaseOptions");
			if (optionsArray != null) {
				for (int i = 0; i < optionsArray.length(); i++) {
					JSONObject optionObject = optionsArray.getJSONObject(i);
					PurchaseOptions option = new PurchaseOptions();
					option.isFreeAccess = optionObject.optBoolean("isFreeAccess");
					String popupView = optionObject.optString("popupView");
					option.popupView = popupView.equals("") ? null : popupView;
					option.freeEditions = strings(optionObject.optJSONArray("freeEditions"));
					options.put(optionObject.optString("pubguid"), option);
				}
			}

			application.purchasesURL = config.optString("purchasesURL");
			application.isGlobalAccess = config.optBoolean("isGlobalAccess");
			application.isMppEnabled = config.optBoolean("isMppEnabled");
			application.mppGuid = config.optString("mppGuid");
			application.popupView = config.optString("popupView");
			application.popups = strings(config.optJSONArray("popups"));
			application.loginPopups = strings(config.optJSONArray("loginPopups"));
			application.purchaseOptions = options;

			if (downloader != null) {
				downloader.fileParsedCorrectly(application, purchasesUrl, "feeds", fromCache);
				downloader = null;
			}
			report(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			// A bad download hands over the kept copy (finished again, fromCache true); a bad kept
			// copy, or none, ends here.
			if (downloader != null && !fromCache && application.fileExists(purchasesUrl)) {
				downloader.fileDidNotParse(application, purchasesUrl, "feeds", fromCache, true, false);
				downloader = null;
			} else {
				if (downloader != null) {
					downloader.fileDidNotParse(application, purchasesUrl, "feeds", fromCache, true, false);
					downloader = null;
				}
				report(false);
			}
		}
	}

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

	protected void report(boolean success) {
		if (reported || successListener == null) {
			return;
		}
		reported = true;
		if (success) {
			successListener.success();
		} else {
			successListener.failure();
		}
	}
}
