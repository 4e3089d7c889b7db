package com.sollario.infinity.location.helpers;

import android.app.Activity;

import com.google.android.gms.common.api.ResolvableApiException;

public class GeofenceUtils {

	// The kind of request that is running, so it can be sent again after Play Services recovers
	public enum REQUEST_TYPE { ADD, REMOVE }

	// How fences are being removed: all fences of a PendingIntent, or a list of ids
	public enum REMOVE_TYPE { INTENT, LIST }

	/**
	 * Starts Play Services' own fix for a failure it can resolve; its result comes back to the
	 * activity with request code 9000. False when there is none to start.
	 */
	public static boolean startResolution(Activity activity, Exception ex) {
		if(ex instanceof ResolvableApiException){
			// If starting the resolution throws, the error is logged and false is returned, so the
			// caller treats the failure as unresolvable.
			try{
				((ResolvableApiException) ex).startResolutionForResult(activity, 9000);
				return true;
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}
}
