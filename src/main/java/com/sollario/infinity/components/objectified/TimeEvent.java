package com.sollario.infinity.components.objectified;

/**
 * An onTimerFired event waiting for its timer.
 */
public class TimeEvent {
	/**
	 * Null until assigned; the event to run once the timer fires.
	 */
	public Event event;
	public String identifier;
	public boolean isRepeating = false;
}
