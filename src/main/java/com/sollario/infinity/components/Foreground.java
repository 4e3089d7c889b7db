package com.sollario.infinity.components;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the app is in the foreground by counting its started activities. The app goes to
 * the background when the last started activity stops, except while an activity is being
 * recreated for a configuration change (a rotation does not count as leaving the app).
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

	public interface Listener {
		public void onBecameForeground();
		public void onBecameBackground();
	}

	/**
	 * One per process, created by the first init.
	 */
	protected static Foreground instance;

	protected int startedActivities = 0;
	protected boolean changingConfiguration = false;
	/**
	 * Copy-on-write, so a listener can add or remove listeners while being notified without a
	 * ConcurrentModificationException.
	 */
	protected List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	/**
	 * Registers the tracker on the application once; later calls return the same tracker.
	 */
	public static Foreground init(Application application) {
		if(instance == null){
			instance = new Foreground();
			application.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	/**
	 * Null until init has run.
	 */
	public static Foreground get() {
		return instance;
	}

	public void addListener(Listener listener) {
		if(listener != null && !listeners.contains(listener)){
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
		// Only the first started activity reports foreground, and not when it is the activity
		// recreated after a configuration change.
		if(startedActivities == 1 && !changingConfiguration){
			for(Listener listener : listeners){
				// A failing listener does not keep the others from being notified.
				try{
					listener.onBecameForeground();
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		// Cleared on every start, so the flag only spans the stop and start of one recreation.
		changingConfiguration = false;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Never drops below 0, e.g. for an activity that was started before init registered the
		// callbacks.
		if(startedActivities > 0){
			startedActivities--;
		}
		// True when the stopping activity is only being recreated, which suppresses the background
		// callback.
		changingConfiguration = activity.isChangingConfigurations();
		if(startedActivities == 0 && !changingConfiguration){
			for(Listener listener : listeners){
				try{
					listener.onBecameBackground();
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

	@Override
	public void onActivityResumed(Activity activity) { }

	@Override
	public void onActivityPaused(Activity activity) { }

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

	@Override
	public void onActivityDestroyed(Activity activity) { }
}
