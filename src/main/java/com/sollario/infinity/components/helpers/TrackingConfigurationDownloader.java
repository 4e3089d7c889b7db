package com.sollario.infinity.components.helpers;

import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the tracking configuration into application.trackingConfigs and then sets up
 * TrackingMinion, which must happen before any tracking call. successListener hears success or
 * failure exactly once; a kept copy is used when the download fails or does not parse.
 */
public class TrackingConfigurationDownloader {
	public InfinityApplication application;
	public Listeners.PassFailListener successListener;

	protected PS_HttpRetrieverV25 downloader;
	protected String trackingUrl;
	protected boolean reported = false;

	public void downloadTrackingConfig() {
		try {
			trackingUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_tracking);
			trackingUrl = trackingUrl.replace("{APPID}", application.getString(R.string.config_appId));
			trackingUrl = trackingUrl.replace("{PLATFORMID}", application.getApplicationPlatform());

			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
				@Override
				public void finished(String result, boolean fromCache) {
					parseTracking(result, fromCache);
				}

				@Override
				public void cancelled() {
					report(false);
				}

				@Override
				public void failed(DownloaderException ex) {
					Log.e("TrackingDownloader", "Error - " + ex.getHttpCode() + " : " + ex.error().name());
					if (ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE) || downloader == null) {
						report(false);
					} else {
						downloader.fileDidNotParse(application, trackingUrl, "feeds", false, true, false);
						downloader = null;
					}
				}
			};

			if (application.isNetworkAvailable() && (PS_HttpUtils.isConnectedWifi(application) || !application.fileExists(trackingUrl))) {
				downloader = new PS_HttpRetrieverV25(application, trackingUrl, "feeds", Boolean.valueOf(true), listener);
			} else {
				downloader = new PS_HttpRetrieverV25(application, trackingUrl, "feeds", Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), listener);
			}
			downloader.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			report(false);
		}
	}

	protected void parseTracking(String result, boolean fromCache) {
		try {
			JSONArray configsArray = new JSONObject(result).getJSONArray("trackingConfigs");
			ArrayList<TrackingConfig> configs = new ArrayList<TrackingConfig>();
			for (int i = 0; i < configsArray.length(); i++) {
				JSONObject configObject = configsArray.getJSONObject(i);
				TrackingConfig config = new TrackingConfig();
				config.provider = configObject.optString("provider");
				config.providerId_1 = configObject.optString("providerId_1");
				config.name = configObject.optString("name");

				JSONObject eventsObject = configObject.optJSONObject("events");
				if (eventsObject != null) {
					Iterator<String> names = eventsObject.keys();
					while (names.hasNext()) {
						String name = names.next();
						JSONObject paramsObject = eventsObject.optJSONObject(name);
						if (paramsObject == null) {
							continue;
						}
						TrackingEvent event = new TrackingEvent();
						Iterator<String> keys = paramsObject.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							event.params.put(key, paramsObject.optString(key));
						}
						config.events.put(name, event);
					}
				}
				configs.add(config);
			}

			application.trackingConfigs = configs;
			if (downloader != null) {
				downloader.fileParsedCorrectly(application, trackingUrl, "feeds", fromCache);
				downloader = null;
			}
			report(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (downloader != null && !fromCache && application.fileExists(trackingUrl)) {
				downloader.fileDidNotParse(application, trackingUrl, "feeds", fromCache, true, false);
				downloader = null;
			} else {
				if (downloader != null) {
					downloader.fileDidNotParse(application, trackingUrl, "feeds", fromCache, true, false);
					downloader = null;
				}
				report(false);
			}
		}
	}

	/** TrackingMinion is set up either way, so later tracking calls find the application. */
	protected void report(boolean success) {
		if (reported) {
			return;
		}
		reported = true;
		TrackingMinion.setupTrackingMinion(application);
		if (successListener == null) {
			return;
		}
		if (success) {
			successListener.success();
		} else {
			successListener.failure();
		}
	}
}
