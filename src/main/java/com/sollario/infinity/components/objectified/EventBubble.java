package com.sollario.infinity.components.objectified;

import android.view.View;

/**
 * An event queued to run against one target, with the view and data it came from.
 */
public class EventBubble {
	/**
	 * All fields start null and are filled by whoever queues the event.
	 */
	public Event event;
	public FeedContent itemData;
	public View view;
	public String identifier;
	public ViewConfiguration viewConfiguration;
	public String target;
}
