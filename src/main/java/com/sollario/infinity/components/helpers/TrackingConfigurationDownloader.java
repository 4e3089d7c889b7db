/*
 * Builds the tracking URL from string resources and fetches it through the inherited flow. Each
 * entry of trackingConfigs becomes a TrackingConfig whose events map an event name to a
 * TrackingEvent holding that event's parameters.
 */
package com.sollario.infinity.components.helpers;

import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the tracking configuration into application.trackingConfigs and then sets up
 * TrackingMinion, which must happen before any tracking call. It is fetched and kept as
 * KeptConfigDownloader says.
 */
public class TrackingConfigurationDownloader extends KeptConfigDownloader {

	public void downloadTrackingConfig() {
		String trackingUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_tracking);
		trackingUrl = trackingUrl.replace("{APPID}", application.getString(R.string.config_appId));
		trackingUrl = trackingUrl.replace("{PLATFORMID}", application.getApplicationPlatform());
		download(trackingUrl);
	}

	@Override
	protected void parse(String result) throws Exception {
		// A missing trackingConfigs array throws here, so the body counts as unparsed and the kept
		// copy is tried.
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
					// An event whose value is not a JSON object is skipped.
					JSONObject paramsObject = eventsObject.optJSONObject(name);
					if (paramsObject == null) {
						continue;
					}
					TrackingEvent event = new TrackingEvent();
					Iterator<String> keys = paramsObject.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// Every parameter is stored as a string, so a value of 5 becomes "5".
						event.params.put(key, paramsObject.optString(key));
					}
					config.events.put(name, event);
				}
			}
			configs.add(config);
		}

		// The list is replaced whole, and only once every entry has parsed.
		application.trackingConfigs = configs;
	}

	/** TrackingMinion is set up either way, so later tracking calls find the application. */
	@Override
	protected void report(boolean success) {
		// super.report sets reported, so this setup runs at most once and before the listener
		// hears the result.
		if (!reported) {
			TrackingMinion.setupTrackingMinion(application);
		}
		super.report(success);
	}
}
