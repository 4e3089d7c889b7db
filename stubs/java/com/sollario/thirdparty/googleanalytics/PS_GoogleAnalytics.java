package com.sollario.thirdparty.googleanalytics;

// Stands in for the maker's Google Analytics wrapper com.sollario.thirdparty.googleanalytics.PS_GoogleAnalytics:
// an event tracker and a page tracker whose screen name is the open page session.

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

public class PS_GoogleAnalytics {

	public Tracker tracker;
	public Tracker pageTracker;

	public void initialize(String trackingId, Context context) {
		tracker = new Tracker(trackingId);
	}

	public void initialisePageTracker(String trackingId, Context context) {
		pageTracker = new Tracker(trackingId);
	}

	public void startPageSession(Context context, String pageName) {
		if (pageTracker != null) pageTracker.setScreenName(pageName);
	}

	public void endPageSession(Context context) {
		if (pageTracker != null) pageTracker.setScreenName(null);
	}
}
