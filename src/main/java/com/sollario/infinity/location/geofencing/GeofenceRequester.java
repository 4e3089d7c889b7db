package com.sollario.infinity.location.geofencing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.sollario.infinity.location.helpers.GeofenceUtils;

import java.util.List;

/**
 * Adds geofences through Play Services. Transitions are broadcast with ACTION_GEOFENCE_TRANSITION.
 * Only one request runs at a time. A failure Play Services can resolve starts its resolution with
 * request code 9000 and keeps the in-progress flag; the activity clears it and asks again.
 */
public class GeofenceRequester {
	public static final String ACTION_GEOFENCE_TRANSITION = "com.sollario.infinity.ACTION_GEOFENCE_TRANSITION";
	protected static final String TAG = "GeofenceRequester";

	protected Activity activity;
	protected PendingIntent geofencePendingIntent;
	protected boolean inProgress = false;

	public GeofenceRequester(Activity activity) {
		this.activity = activity;
	}

	public void setInProgressFlag(boolean flag) {
		inProgress = flag;
	}

	public void addGeofences(List<Geofence> geofences) throws UnsupportedOperationException {
		// Busy is checked before emptiness, so even an empty list throws while a request is
		// running.
		if(inProgress){
			throw new UnsupportedOperationException();
		}
		// An empty list returns without setting inProgress, so nothing waits on it.
		if(geofences == null || geofences.isEmpty()){
			return;
		}
		inProgress = true;
		// INITIAL_TRIGGER_ENTER reports an enter transition at once for fences the device is
		// already inside.
		GeofencingRequest request = new GeofencingRequest.Builder()
				.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
				.addGeofences(geofences)
				.build();
		// Without location permission addGeofences throws SecurityException, which takes the same
		// failure path.
		try{
			LocationServices.getGeofencingClient(activity).addGeofences(request, getRequestPendingIntent())
					.addOnSuccessListener(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void result) {
							inProgress = false;
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception ex) {
							handleFailure(ex);
						}
					});
		} catch(SecurityException ex){
			// No location permission
			handleFailure(ex);
		}
	}

	/**
	 * The same PendingIntent is given to every request, so fences can later be removed by it.
	 */
	public PendingIntent getRequestPendingIntent() {
		// Created once and reused. FLAG_MUTABLE lets Play Services add the transition details to
		// the broadcast.
		if(geofencePendingIntent == null){
			Intent intent = new Intent(ACTION_GEOFENCE_TRANSITION);
			// setPackage keeps the broadcast inside this app.
			intent.setPackage(activity.getPackageName());
			geofencePendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		}
		return geofencePendingIntent;
	}

	protected void handleFailure(Exception ex) {
		if(GeofenceUtils.startResolution(activity, ex)){
			return;
		}
		Log.e(TAG, "Adding geofences failed: " + ex);
		inProgress = false;
	}
}
