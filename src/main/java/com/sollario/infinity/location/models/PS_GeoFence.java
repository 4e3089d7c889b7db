package com.sollario.infinity.location.models;

/**
 * One fence from the geofence feed. An expiration of 0 or less means it never expires; a push
 * message stays null when the feed gives none.
 */
public class PS_GeoFence {
	/**
	 * GeoFenceParser never produces this model with an empty id.
	 */
	public String locationID;
	public String title;
	public double latitude;
	public double longitude;
	public float radius; //Metres
	public long expiration; //Milliseconds
	public String entryPush;
	public String exitPush;
}
