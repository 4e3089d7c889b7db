package com.sollario.infinity.components.objectified;

import java.util.HashMap;

/**
 * The hit sent for one event: "Category", "Action", "Label" and "Value".
 */
public class TrackingEvent {
	/**
	 * Keys as in the class comment; a key that is absent gives null from get.
	 */
	public HashMap<String, String> params = new HashMap<String, String>();
}
