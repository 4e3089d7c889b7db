/*
 * Starts removal tasks on the activity's GeofencingClient and tracks them with the inProgress
 * flag. watch clears the flag when a task succeeds, or when it fails and no resolution can be
 * started. While a resolution runs the flag stays set, so further removals throw until
 * setInProgressFlag(false) is called.
 */
package com.sollario.infinity.location.geofencing;

import android.app.Activity;
import android.app.PendingIntent;
import android.util.Log;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.sollario.infinity.location.helpers.GeofenceUtils;

import java.util.List;

/**
 * Removes geofences through Play Services, by id or by the PendingIntent they were added with.
 * Only one removal runs at a time; resolution works as in GeofenceRequester (request code 9000).
 */
public class GeofenceRemover {
	protected static final String TAG = "GeofenceRemover";

	protected Activity activity;
	/**
	 * Written by the public methods and by the task callbacks.
	 */
	protected boolean inProgress = false;

	public GeofenceRemover(Activity activity) {
		this.activity = activity;
	}

	public void setInProgressFlag(boolean flag) {
		inProgress = flag;
	}

	public void removeGeofencesById(List<String> geofenceIds) throws IllegalArgumentException, UnsupportedOperationException {
		// An empty or null list is rejected before the flag is checked or set.
		if(geofenceIds == null || geofenceIds.isEmpty()){
			throw new IllegalArgumentException();
		}
		if(inProgress){
			throw new UnsupportedOperationException();
		}
		// Set before the task starts, so a second call made before the callbacks run throws.
		inProgress = true;
		watch(LocationServices.getGeofencingClient(activity).removeGeofences(geofenceIds));
	}

	public void removeGeofencesByIntent(PendingIntent requestIntent) throws UnsupportedOperationException {
		if(inProgress){
			throw new UnsupportedOperationException();
		}
		inProgress = true;
		watch(LocationServices.getGeofencingClient(activity).removeGeofences(requestIntent));
	}

	protected void watch(Task<Void> task) {
		task.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void result) {
				inProgress = false;
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception ex) {
				// Once a resolution has started, the flag stays set for the activity to clear.
				if(GeofenceUtils.startResolution(activity, ex)){
					return;
				}
				Log.e(TAG, "Removing geofences failed: " + ex);
				inProgress = false;
			}
		});
	}
}
