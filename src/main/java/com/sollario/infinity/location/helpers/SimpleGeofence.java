/*
 * Holds a fence's values, fixed at construction, and hands them to Geofence.Builder, so each call
 * builds an equal Geofence.
 */
package com.sollario.infinity.location.helpers;

import com.google.android.gms.location.Geofence;

/**
 * A circular fence, turned into a Play Services Geofence by toGeofence().
 */
public class SimpleGeofence {
	protected final String id;
	protected final double latitude;
	protected final double longitude;
	protected final float radius;
	/**
	 * Given straight to setExpirationDuration, which Play Services reads in milliseconds.
	 */
	protected final long expiration;
	/**
	 * Transition flags are passed to setTransitionTypes unchanged.
	 */
	protected final int transition;

	public SimpleGeofence(String id, double latitude, double longitude, float radius, long expiration, int transition) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.expiration = expiration;
		this.transition = transition;
	}

	public Geofence toGeofence() {
		return new Geofence.Builder()
				.setRequestId(id)
				.setTransitionTypes(transition)
				.setCircularRegion(latitude, longitude, radius)
				.setExpirationDuration(expiration)
				.build();
	}
}
