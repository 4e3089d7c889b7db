package com.sollario.infinity.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.helpers.ProjectConfigurationDownloader;
import com.sollario.infinity.components.helpers.PurchasesDownloader;
import com.sollario.infinity.components.helpers.TrackingConfigurationDownloader;
import com.sollario.infinity.components.objectified.PurchaseOptions;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.location.geofencing.GeoFenceParser;
import com.sollario.infinity.location.geofencing.GeofenceRemover;
import com.sollario.infinity.location.geofencing.GeofenceRequester;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.location.helpers.SimpleGeofence;
import com.sollario.infinity.location.models.PS_GeoFence;
import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.thirdparty.oauth.OAuth;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Entry activity that chains startup downloads in a fixed order: account id (when payments are
 * on), purchase config, tracking config, project config, then splash, payments and data capture,
 * and last the push prompt with the remaining templates.
 */
public class MainActivity extends InfinityActivity {
	protected boolean shownSplash;
	
	protected String rootViewId;
	
	protected 	ProjectConfigurationDownloader 	projectDownloader;
	protected 	TrackingConfigurationDownloader trackingDownloader;
	protected	PurchasesDownloader	purchasesDownloader;
	protected boolean hasShownPush = false;
	protected boolean shownDataCapture;
	
	protected ProgressDialog verifyProgressDialog;
	protected boolean usingFakeSplash = false;
	
	private boolean paymentsInitialised;
	
	/** 
	 * Called when the activity is first created. 
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The launch intent goes through the same push handling as later intents, so a push that
		// cold-starts the app is handled and tracked too.
		onNewIntent(getIntent());
		
		//Instantiate Queue
		String mCacheFilePath = getCacheDir().getAbsolutePath();
		// The shared request queue is set up over the cache directory; doesFakeSplashExist reads
		// that queue's cache, so this has to run before setup reaches it.
		RequestQueueSingleton single = RequestQueueSingleton.getInstance();
		single.initalizeQueue(mCacheFilePath);
    }
    
    @Override
	public void onNewIntent(Intent newIntent){
		// Only intents that carry a "pushNotification" bundle are acted on; intents without extras
		// are ignored.
		Bundle extras = newIntent.getExtras();
		if(extras != null){
			Bundle notification = extras.getBundle("pushNotification");
			if(notification != null) {
				application.handlePush(notification);
				trackOpenPushNotification();
			}
		}
	}
    
    /**
     * Entry point of the startup chain; the project config success listener calls this again, so
     * it can run more than once per activity.
     */
    @SuppressLint("NewApi") protected void setup() {
    	super.setup();

	    // Play Services is not checked on devices whose manufacturer is "amazon".
	    if (!Build.MANUFACTURER.equalsIgnoreCase("amazon")) { //Not for Amazon
		    checkPlayServices(this);
		    // setup() runs again when the connection comes back; the geofences are set up once per start.
		    if (mGeofenceRequester == null) {
			    setupGeofences();
		    }
	    }

		final boolean isGPayAvailable = getResources().getBoolean(R.bool.uses_payments);
		// When payments are on, the rest of startup waits until the application reports an account
		// id; if that callback never fires, nothing after this runs.
		if(isGPayAvailable){
			Listeners.AccountListener accountListener = new Listeners.AccountListener() {
				@Override
				public void accountIdFound() {
					startSetup();
				}
			};
			application.setupAccountId(this, accountListener);
		} else {
			startSetup();
		}
    }

	/**
	 * The fake splash is started only when the flag is set, none is up already (setup runs again
	 * when the connection comes back) and no copy of it is in the request cache yet; in every
	 * other case the real splash is handled later in completeSetup.
	 */
	protected void startSetup(){
		final boolean useFakeSplash = getResources().getBoolean(R.bool.uses_fakeSplash);
		if(useFakeSplash && !usingFakeSplash && !doesFakeSplashExist()){
			usingFakeSplash = true;
			Intent intent = new Intent(this, FakeSplashscreenActivity.class);
			startActivity(intent);
		}

		final boolean isGPayAvailable = getResources().getBoolean(R.bool.uses_payments);

		// Purchase config is fetched before tracking config; both of its listeners go on to
		// tracking, so a failed purchase download does not stop startup.
		if(isGPayAvailable){
			downloadPurchaseConfig();
		} else {
			getTrackingConfig();
		}

		final boolean usesOAuth = getResources().getBoolean(R.bool.uses_oauth);

		// User info is requested only when the user is logged in but no name is held in memory
		// yet; the "preferred_username" field of the JSON reply is stored and saved.
		if(usesOAuth && OAuth.isLoggedIn(this) && OAuth.mCurrentUser == null){
			OAuth.requestUserInfo(getString(R.string.oauth_userInfoUrl), new Response.Listener(){
				@Override
				public void onResponse(Object response) {
					try{
						if (response != null && response instanceof String) {
							JSONObject result = new JSONObject((String) response);
							OAuth.mCurrentUser = result.optString("preferred_username");
							OAuth.saveUser(application);
						}
					} catch(Exception ex){
						ex.printStackTrace();
					}
				} }, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("MainActivity", "Failed");
				} });
		}
	}

	/**
	 * Screen size is handed to the downloader before the request starts.
	 */
	protected void downloadPurchaseConfig(){
		purchasesDownloader = new PurchasesDownloader();
		purchasesDownloader.hostActivity = this;
		purchasesDownloader.application = application;
		purchasesDownloader.successListener = new Listeners.PassFailListener() {@Override
		public void success() {getTrackingConfig();} @Override
		public void failure() {getTrackingConfig();}};
		
		purchasesDownloader.screenWidth = screenWidth;
		purchasesDownloader.screenHeight = screenHeight;
		purchasesDownloader.downloadPurchaseConfig();
	}
	
	
	/**
	 * Both success and failure go on to the project config, so tracking never blocks startup.
	 */
	protected void getTrackingConfig(){
		//Download Tracking Configuration
		trackingDownloader = new TrackingConfigurationDownloader();
		trackingDownloader.application = application;
		trackingDownloader.successListener = new Listeners.PassFailListener() {@Override
		public void success() {downloadConfig();} @Override
		public void failure() {downloadConfig();}};
			
		trackingDownloader.downloadTrackingConfig();
	}
	
	/**
	 * The root view id callback has to fire before templatesLoaded, because the active template is
	 * looked up by rootViewId; if it has not fired yet, the lookup key is null.
	 */
	protected void downloadConfig(){
		//Download Project Configuration, such as Templates
		projectDownloader = new ProjectConfigurationDownloader();
		projectDownloader.application = application;
		projectDownloader.usingFakeSplash = usingFakeSplash;
		projectDownloader.templatesListener = new Listeners.TemplatesListener() {
			@Override
			public void templatesLoaded(HashMap<String, Template> templates) {
				templateFragment.activeTemplate = templates.get(rootViewId);
				
				completeSetup();
			}

			@Override
			public void errored() {
			}
		};
		// Success runs setup() again, which starts the whole download chain over; failure and
		// template errors are left silent, so startup stops there.
		projectDownloader.successListener = new Listeners.PassFailListener() {
			@Override
			public void success() {
				setup();
			}

			@Override
			public void failure() {
			}
		};
		projectDownloader.hostActivity = this;
		projectDownloader.screenHeight = screenHeight;
		projectDownloader.screenWidth = screenWidth;
		projectDownloader.landscapeWidth = landscapeWidth;
		projectDownloader.landscapeHeight = landscapeHeight;
		projectDownloader.rootViewIdListener = new Listeners.RootViewListener(){
			@Override
			public void setRootViewId(String _rootViewId) {
				rootViewId = _rootViewId;
			}
		};
		
		projectDownloader.downloadConfig();
	}
	
	/**
	 * The real splash is shown at most once per activity; its result (782) leads on to
	 * doPostSplashscreen. When the fake splash is already up, it is handed the splash delay and
	 * told to dismiss, and work goes on at once.
	 */
	protected void completeSetup(){
		//Template and Config have downloaded, next do we need to show the splash?
		try{
			try{
                if(URLUtil.isValidUrl(application.splashUrl) && !shownSplash){
                    if(!usingFakeSplash){
                        shownSplash = true;
                        Intent intent = new Intent(this, InfinitySplashscreenActivity.class);
                        intent.putExtra("viewIdDownload",  application.splashUrl);
                        startActivityForResult(intent, 782);
                    } else {
                        application.updateSplashListener.updateInterval(application.splashDelay);
                        application.updateSplashListener.updateDismissFlag(true);
                        doPostSplashscreen();
                    }
                } else {
                    doPostSplashscreen();
                }
			} catch(Exception ex){
				ex.printStackTrace();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	/**
	 * Builds the fake splash URL from the template by swapping in "live", the app id and the
	 * platform id, then checks the request cache for it. Any exception gives false.
	 */
	protected boolean doesFakeSplashExist(){
		try{
			String splashUrl = getString(R.string.urls_fakeSplashScreen).replace("{BRANCH}", "live");
			splashUrl = splashUrl.replace("{APPID}", getString(R.string.config_appId));
			splashUrl = splashUrl.replace("{PLATFORMID}", application.getApplicationPlatform());
							
			Cache existingCache = RequestQueueSingleton.getInstance().getRequestQueue().getCache();
			Cache.Entry existingFakeSplash = existingCache.get(splashUrl);
			
			if(existingFakeSplash != null){
				return true;
			}
			
		} catch(Exception ex){
			ex.printStackTrace();
		}

		return false;
	}
	
	@Override
	protected void onDestroy() {
		// The receiver is unregistered only if the downloader registered it, so a second
		// unregister call cannot happen here.
		if(projectDownloader != null) {
            if (projectDownloader.receiverRegistered && projectDownloader.conRec != null) {
			    unregisterReceiver(projectDownloader.conRec);
		    }
        }
		// A start given up (or ended) before completeSetup leaves no fake splash behind.
		if(usingFakeSplash && application.updateSplashListener != null){
			application.updateSplashListener.updateInterval(0);
			application.updateSplashListener.updateDismissFlag(true);
		}
		
		super.onDestroy();
	}
	
	protected void trackOpenPushNotification(){
		try{
			TrackingMinion.trackEvent("pushOpened");
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Payments start when access is not global, or when global access still has at least one
	 * option that is not free. The loop stops at the first one found.
	 */
	private void checkInitializePayments(){
		//Load Template
		templateFragment.loadTemplate();

		//Check for In app Purchases, and initialize payments if required
		if(!application.isGlobalAccess){
			initializePayments();
		} else if(application.purchaseOptions != null) {
			//Check if the user has subscriptions, which can be paid for.
			Set<Map.Entry<String, PurchaseOptions>> entrySet = application.purchaseOptions.entrySet();
			for(Map.Entry<String, PurchaseOptions> entry : entrySet) {
				if(!entry.getValue().isFreeAccess){
					initializePayments();
					break;
				}
			}
		}
	}

	/**
	 * Data capture is shown only when the network is up, it has not been shown in this activity,
	 * and it has not been recorded in prefs. A URL that does not match the expected pattern is not
	 * shown: the push prompt and download resume follow at once, as when there is none.
	 */
	protected void doPostSplashscreen() {
		try {
			checkInitializePayments();

			SharedPreferences prefs = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
			if (application.isNetworkAvailable() && !shownDataCapture && URLUtil.isValidUrl(application.dataCaptureUrl)
					&& !prefs.getBoolean("showDataCapture", false)
					&& application.dataCaptureUrl.startsWith("http://") && application.dataCaptureUrl.contains("get_sub_project.aspx")) {
				// The shown flag is written before the screen opens, unless it must show on
				// every launch.
				if (!application.alwaysShowDataCapture) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("showDataCapture", true);
					editor.commit();
				}

				Intent dataCaptureIntent;

				if (application.isXLargeTablet()) {
					dataCaptureIntent = new Intent(this, LightBoxActivity.class);
					dataCaptureIntent.putExtra("lightBox", true);
				} else {
					dataCaptureIntent = new Intent(this, InfinityActivity.class);
				}

				dataCaptureIntent.putExtra("viewIdDownload", application.dataCaptureUrl);
				shownDataCapture = true;
				startActivityForResult(dataCaptureIntent, 783);

			} else {
				queryPushPreference();

				if (application.isNetworkAvailable()) {
					application.getDownloadManager().tryResumeDownloads(this);
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Guarded so payments start once per activity, even though both the splash path and the data
	 * capture path can reach here.
	 */
	protected void initializePayments(){
		if(!paymentsInitialised) {
			paymentsInitialised = true;
			application.initializePayments(this);
			showVerifySpinner();
			PS_SubscriptionManager subManager = application.mSubscriptionManager;

			subManager.initialize(new PS_Misc.SubscriptionsVerifiedListener() {
				@Override
				public void onSubscriptionsVerified() {
					subscriptionsVerified();
				}
			});
		}
	}

	protected void showVerifySpinner(){
		try{
			verifyProgressDialog = new ProgressDialog(this);   
			verifyProgressDialog.setMessage(getString(R.string.dialogs_verifyingSubscriptions));  
			verifyProgressDialog.show();
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * showLogin runs only when the spinner is still held; a second verify callback after dismissal
	 * does nothing.
	 */
	protected void subscriptionsVerified(){
		try{
			if(verifyProgressDialog != null){
				verifyProgressDialog.dismiss();
				verifyProgressDialog = null;

				showLogin();
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * On tablets the popup URL is rebuilt from its query parameters, with width and height swapped
	 * when not in portrait. The first entry is added in its default form and the
	 * rest as "&key=value".
	 */
	protected void showLogin(){
		try{
			SharedPreferences prefs = application.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
			boolean loggedIn = prefs.getBoolean("loggedIn", false);
			
			if(!loggedIn && !application.isGlobalAccess){
				boolean isLoggedIn = application.mSubscriptionManager.getLoginManager().isLoggedIn();
				
				if(!isLoggedIn){
					String popupViewUrl = application.getPopupView(null);

					if(StaticUtils.isNotEmptyOrNull(popupViewUrl)){
						Intent intent;

						if (!application.isXLargeTablet()) {
							intent = new Intent(this, TransparentInfinityActivity.class);
						} else{
							intent = new Intent(this, LightBoxActivity.class);
							intent.putExtra("lightBox", true);
							Map<String, String> params = StaticUtils.splitQuery(popupViewUrl);

							if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
								params.put("width", getString(R.string.override_width));
								params.put("height", getString(R.string.override_height));
							} else{
                                params.put("width", getString(R.string.override_height));
                                params.put("height", getString(R.string.override_width));
                            }

							Set<Map.Entry<String, String>> entries = params.entrySet();
							popupViewUrl = "";
							Object[] valueArray = entries.toArray();
							int arraySize = valueArray.length;
							@SuppressWarnings("unchecked")Map.Entry<String, String> value = (Map.Entry<String, String>)valueArray[0];

							popupViewUrl += value;
							if(arraySize > 1){
								for(int i=1; i < arraySize; i++) {
									@SuppressWarnings("unchecked")Map.Entry<String, String> entry = (Map.Entry<String, String>)valueArray[i];
									popupViewUrl += "&" + entry.getKey() + "=" + entry.getValue();
								}
							}
						}

						//Pass in the viewId if cached, otherwise the viewIdDownload
						if(application.cachedTemplates.containsKey(popupViewUrl)){
							intent.putExtra("viewId", popupViewUrl);
						} else{
							intent.putExtra("viewIdDownload", popupViewUrl);
						}

						startActivityForResult(intent, 784);
					}
				}
			}

		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private Dialog showPushDialog() {
		DialogInterface.OnClickListener pushPreferenceDialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any other button cancels, which fires the cancel listener set in
				// queryPushPreference and stores a refusal.
				if(which == DialogInterface.BUTTON_POSITIVE) {
					InfinityPushSDK.setUserPreference(application, true);
					application.registerForPush(application, null);
				} else {
					dialog.cancel();
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.str_push));
		builder.setMessage(getString(R.string.str_push_preference));
		builder.setPositiveButton(getString(R.string.str_yes), pushPreferenceDialogClickListener).setNegativeButton(getString(R.string.str_no), pushPreferenceDialogClickListener);

		return builder.create();
	}

    //GEOFENCE SECTION

    //JSON SOURCE
    private String geofenceURL = "http://geofences.example/location_test.txt";

    // Store the current request type (ADD or REMOVE)
    private GeofenceUtils.REQUEST_TYPE mRequestType;

    // Store the current type of removal
    private GeofenceUtils.REMOVE_TYPE mRemoveType;

    // Persistent storage for geofences
    private SharedPreferences mPrefs;

    // Store a list of geofences to add
    private ArrayList<Geofence> mCurrentGeofences;

    // Add geofences handler
    private GeofenceRequester mGeofenceRequester;
    // Remove geofences handler
    private GeofenceRemover mGeofenceRemover;

    // Editor for writing to the persistent storage
    private SharedPreferences.Editor mEditor;

    private ArrayList<String> mGeofenceIdsToRemove;

    private void setupGeofences(){
        geofenceURL = getString(R.string.urls_geofences);
        mPrefs = getSharedPreferences("com.example.android.location.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();

        // Instantiate the current List of geofences
        mCurrentGeofences = new ArrayList<Geofence>();

        // Instantiate a Geofence requester
        mGeofenceRequester = new GeofenceRequester(this);

        // Instantiate a Geofence remover
        mGeofenceRemover = new GeofenceRemover(this);

        PS_HttpRetrieverV2 fenceDownloader = new PS_HttpRetrieverV2(this, geofenceURL, new PS_HttpRetrieverV2.HttpRetrieverListenerV2(){
            @Override
            public void finished(String result) {
                saveFile(result);
                GeoFenceParser gfp = new GeoFenceParser();
                ArrayList<PS_GeoFence> ps_geofences = gfp.parse(result);
                createGeofences(ps_geofences);
            }

            @Override
            public void failed(DownloaderException ex) {
                Log.d("Geofence", "FAILED");
            }

            @Override
            public void cancelled() {
                Log.d("Geofence", "CANCELLED");
            }
        });
        fenceDownloader.execute();
    }

    protected void saveFile(String result) {
        try {
            FileOutputStream fos = openFileOutput("geofencejson.txt", Context.MODE_PRIVATE);
            fos.write(result.getBytes());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A fence with no expiration of its own never expires. A fence with only an entry push watches
     * entry only, one with only an exit push watches exit only, and any other fence watches both.
     */
    protected void createGeofences(ArrayList<PS_GeoFence> ps_fences){
        mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;
        for(PS_GeoFence ps_fence : ps_fences){
            //Create a SimpleGeofence with the parsed information
            Long expiration = (ps_fence.expiration > 0) ? ps_fence.expiration : Geofence.NEVER_EXPIRE;
            int transition = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
            if(ps_fence.entryPush != null && ps_fence.exitPush == null){
                transition = Geofence.GEOFENCE_TRANSITION_ENTER;
            } else if(ps_fence.exitPush != null && ps_fence.entryPush == null){
                transition = Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            SimpleGeofence fence = new SimpleGeofence(ps_fence.locationID, ps_fence.latitude, ps_fence.longitude, ps_fence.radius, expiration, transition);
            mCurrentGeofences.add(fence.toGeofence());
            mEditor.putString(ps_fence.locationID, ps_fence.title);
        }

        // Ids are stored in prefs with titles, so a stored id missing from the new download is
        // removed both from prefs and from the registered fences.
        mGeofenceIdsToRemove = checkRemovedFences(ps_fences);
        if(!mGeofenceIdsToRemove.isEmpty()){
            onUnregisterGeofenceList();
        }

        // One commit stores the new titles and drops the removed ids together.
        mEditor.commit();

        try{
            mGeofenceRequester.addGeofences(mCurrentGeofences);
        } catch (UnsupportedOperationException e) {
            Toast.makeText(this, R.string.add_geofences_already_requested_error, Toast.LENGTH_LONG).show();
        }
	}

    private ArrayList<String> checkRemovedFences(ArrayList<PS_GeoFence> ps_fences){
        ArrayList<String> array = new ArrayList<String>();
        HashMap<String, String> map = new HashMap<String, String>();
        for(PS_GeoFence fence : ps_fences){
            map.put(fence.locationID, fence.title);
        }
        // Every key in this prefs file is treated as a fence id, so nothing else may be stored
        // here.
        Iterator it = mPrefs.getAll().keySet().iterator();
        while(it.hasNext()){
            String key = (String)it.next();
            if(!map.containsKey(key)) {
                array.add(key);
                mEditor.remove(key);
            }
        }
        return array;
    }

    /**
     * Send a request to remove the Geofences whose IDs are no longer present.
     */
    private void onUnregisterGeofenceList() {
        // Set the request type to REMOVE
        mRemoveType = GeofenceUtils.REMOVE_TYPE.LIST;

        if(checkPlayServices(this)){
            try {
                //Remove the geofences by ID
                mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (UnsupportedOperationException e) {
                // Notify the user that a previous request is in progress
                Toast.makeText(this,R.string.remove_geofences_already_requested_error,Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Returns true only when Play Services is available. A recoverable error shows the system
     * dialog, which needs context to be an Activity.
     */
    private static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode,
                        (Activity) context, 0).show();
            } else {
                Log.i("Geofence", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Handle results returned to this Activity by other Activities started with
     * startActivityForResult().
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        try{
            // Choose what to do based on the request code
            switch (requestCode) {

                // Splash screen finished
                case 782:
                    doPostSplashscreen();
                    return;

                // Data capture finished
                case 783:
                    if (application.isNetworkAvailable()) {
                        application.getDownloadManager().tryResumeDownloads(this);
                    }
                    queryPushPreference();
                    return;

                // If the request code matches the code sent in onConnectionFailed
                case 9000:

                    switch (resultCode) {
                        // If Google Play services resolved the problem
                        case Activity.RESULT_OK:

                            // If the request was to add geofences
                            if (GeofenceUtils.REQUEST_TYPE.ADD == mRequestType) {

                                // Toggle the request flag and send a new request
                                mGeofenceRequester.setInProgressFlag(false);

                                // Restart the process of adding the current geofences
                                mGeofenceRequester.addGeofences(mCurrentGeofences);

                                // If the request was to remove geofences
                            }else if (GeofenceUtils.REQUEST_TYPE.REMOVE == mRequestType ){

                                // Toggle the removal flag and send a new removal request
                                mGeofenceRemover.setInProgressFlag(false);

                                // If the removal was by Intent
                                if (GeofenceUtils.REMOVE_TYPE.INTENT == mRemoveType) {

                                    // Restart the removal of all geofences for the PendingIntent
                                    mGeofenceRemover.removeGeofencesByIntent(mGeofenceRequester.getRequestPendingIntent());

                                    // If the removal was by a List of geofence IDs
                                } else {

                                    // Restart the removal of the geofence list
                                    mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);
                                }
                            }
                            break;

                        // If any other result was returned by Google Play services
                        default:

                            // Report that Google Play services was unable to resolve the problem.
                            Log.d("Geofence", getString(R.string.no_resolution));
                    }
                    break;

                    // If any other request code was received
                default:
                    // Report that this Activity received an unknown requestCode
                    Log.d("Geofence",
                            getString(R.string.unknown_activity_request_code, requestCode));
                    break;
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * The push prompt is shown at most once per activity and only if the user has not chosen yet.
     * Width and height are passed swapped when not in portrait.
     */
    protected void queryPushPreference(){
		try{
			// Check if the user has been asked to enable push already
			if(!InfinityPushSDK.checkUserPreference(this)){
				// User has not been asked re Push already, lets ask the user!
				if(hasShownPush == false){
					hasShownPush = true;
					Dialog pushDialog = showPushDialog();
					pushDialog.setCancelable(true);
					pushDialog.setCanceledOnTouchOutside(true);
					pushDialog.show();
					
					pushDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							InfinityPushSDK.setUserPreference(application, false);
						}
					});
				}
			}
			
			//The following is only called if there are remaining Templates to download.
			if(application.templateIds.size() > 0){
				Listeners.TemplatesListener listener = new Listeners.TemplatesListener() {
					@Override
					public void templatesLoaded(HashMap<String, Template> templates) {
						Log.w("MainActivity", "Downloaded remaining templates");
						application.downloadImages();
					}

					@Override
					public void errored() {
						Log.e("Infinity", "Error during download of remaining templates");
						application.downloadImages();
					}
				};

				if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					application.downloadTemplates(listener, screenWidth, screenHeight, landscapeWidth, landscapeHeight, application.templateIds);
				} else{
                    application.downloadTemplates(listener, screenHeight, screenWidth, landscapeWidth, landscapeHeight, application.templateIds);
                }
			}else{
				//Ensure images continue downloading.
				application.downloadImages();
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
