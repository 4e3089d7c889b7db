package com.sollario.infinity.components.objectified;

import java.util.HashMap;

/**
 * One tracking provider and its events, keyed by action type or by a special name such as
 * "onValueChange" or "PageLoaded".
 */
public class TrackingConfig {
	/**
	 * These strings start empty rather than null, so they can be compared without a null check.
	 */
	public String provider = "";
	public String providerId_1 = "";
	public String name = "";
	public HashMap<String, TrackingEvent> events = new HashMap<String, TrackingEvent>();
}
