package com.google.android.gms.analytics;

// Stands in for Google Analytics' (play-services-analytics) com.google.android.gms.analytics.Tracker.
// Nothing leaves the device: send logs the hit (with the tracker's id and screen name added) and
// appends it to sentHits, where a test can see it.

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Tracker {

	public static ArrayList<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

	private final Map<String, String> params = new HashMap<String, String>();

	/**
	 * This constructor is public here, unlike the library's Tracker, which only comes from
	 * GoogleAnalytics.newTracker.
	 */
	public Tracker(String trackingId) {
		params.put("&tid", trackingId);
	}

	/** The screen name sent with later hits; null clears it. */
	public void setScreenName(String screenName) {
		if (screenName == null) params.remove("&cd");
		else params.put("&cd", screenName);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(params);
		sent.putAll(hit);
		Log.i("Tracker", "hit " + sent);
		synchronized (sentHits) {
			sentHits.add(sent);
		}
	}
}
