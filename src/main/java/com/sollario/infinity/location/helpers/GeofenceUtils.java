package com.sollario.infinity.location.helpers;

public class GeofenceUtils {

	// The kind of request that is running, so it can be sent again after Play Services recovers
	public enum REQUEST_TYPE { ADD, REMOVE }

	// How fences are being removed: all fences of a PendingIntent, or a list of ids
	public enum REMOVE_TYPE { INTENT, LIST }
}
