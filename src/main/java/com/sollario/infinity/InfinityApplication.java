/*
 * Acts as the process-wide hub: onCreate stores the single instance, prepares the shared request
 * queue, the foreground tracker and the download manager, and other classes then read and write
 * its public fields directly. Network work goes through RequestQueueSingleton: templates through a
 * TemplateDownloader whose results land in cachedTemplates, editions as JSON parsed into
 * PS_Publication objects kept in publications, and image URLs queued in imagesList that
 * downloadImages drains. Account ids and URL timestamps live in SharedPreferences, and kept feed
 * copies are files found by PS_HttpRetrieverV25.cacheFile, which hasFileExpired compares with the
 * saved times. Access checks read the purchase fields and mSubscriptionManager, which stays null
 * until initializePayments runs.
 */
package com.sollario.infinity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.adobe.mobile.Config;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.components.Foreground;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.PurchaseOptions;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application: holds what the start-up downloads fill in (project, purchase and tracking
 * configuration, templates, publications) and the shared services (request queue, download
 * manager, subscription manager).
 */
public class InfinityApplication extends V3_Application {
	/**
	 * Set in onCreate, so getInstance returns null if it is called before the application has been
	 * created.
	 */
	private static InfinityApplication instance;

	public ArrayList<TrackingConfig> trackingConfigs;
	/**
	 * Keyed by view id; InfinityActivity looks a "viewId" extra up here and downloads the template
	 * when it is absent.
	 */
	public HashMap<String, Template> cachedTemplates = new HashMap<String, Template>();
	public ArrayList<Object> templateIds = new ArrayList<Object>();
	public String splashUrl = "";
	/**
	 * Seconds; the splash activities multiply it by 1000 before posting their delayed finish.
	 */
	public int splashDelay = 3;
	/**
	 * Set by FakeSplashscreenActivity, so start-up code can change the splash interval and tell
	 * the splash when to close.
	 */
	public Listeners.SplashListener updateSplashListener;
	public String readerViewId = "";
	public String readerComponentId = "";
	public String defaultPublication = "";
	public String dataCaptureUrl = "";
	public boolean alwaysShowDataCapture = false;
	/**
	 * A stack, so downloadImages requests the last URL pushed first.
	 */
	public Stack<String> imagesList = new Stack<String>();
	public HashMap<String, Integer> pageIndex = new HashMap<String, Integer>();
	public ArrayList<PS_Publication> publications = new ArrayList<PS_Publication>();
	public boolean enableOmnitureTracking = false;
	/**
	 * Each received notification is appended and none is removed here; InboxActivity lists the
	 * "message" of each.
	 */
	public ArrayList<Bundle> pushMessages = new ArrayList<Bundle>();

	// Purchase configuration (filled by PurchasesDownloader)
	public boolean isGlobalAccess = false;
	public Map<String, PurchaseOptions> purchaseOptions = new HashMap<String, PurchaseOptions>();
	public String purchasesURL = "";
	public boolean isMppEnabled = false;
	public String mppGuid = "";
	public String popupView = "";
	public ArrayList<String> popups = new ArrayList<String>();
	public ArrayList<String> loginPopups = new ArrayList<String>();
	public PS_SubscriptionManager mSubscriptionManager;

	protected InfinityDownloadManager downloadManager;

	public static InfinityApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Runs before anything else can queue a request, because registerForPush, downloadEditions
		// and downloadImages all add to this queue; it is given the app's cache directory path.
		RequestQueueSingleton.getInstance().initalizeQueue(getCacheDir().getAbsolutePath());
		// Registers the lifecycle tracker once; later init calls return the same tracker.
		Foreground.init(this);
		downloadManager = new InfinityDownloadManager(this);
		enableOmnitureTracking = getResources().getBoolean(R.bool.uses_omnitureTracking);
		// The tracking library's Config only gets a context when the resource flag turns tracking
		// on.
		if (enableOmnitureTracking) {
			Config.setContext(this);
		}
	}

	public InfinityDownloadManager getDownloadManager() {
		return downloadManager;
	}

	public String getApplicationPlatform() {
		return "android";
	}

	public String getTemplateApplicationPlatform() {
		return "android_templates";
	}

	public String getName() {
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	public boolean isNetworkAvailable() {
		return PS_HttpUtils.isNetworkAvailable(this);
	}

	public boolean isTablet() {
		// The mask keeps only the size bits; LARGE and XLARGE both pass, so a large device is a
		// tablet here but not an XLarge one, while SMALL and NORMAL fail.
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isXLargeTablet() {
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	// ---- Account ----

	/** The account id is this device's id, kept in the "appSettings" preferences. */
	public void setupAccountId(Activity activity, Listeners.AccountListener listener) {
		// An id already stored is never overwritten, so the first id derived from the device
		// persists; the listener is told in both cases, and commit writes synchronously before it
		// hears.
		SharedPreferences prefs = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
		if (prefs.getString("accountId", "").equals("")) {
			prefs.edit().putString("accountId", StaticUtils.getUdid(activity)).commit();
		}
		if (listener != null) {
			listener.accountIdFound();
		}
	}

	/** The stored account id, or "" before setupAccountId has run. */
	public String getAccountId() {
		return getSharedPreferences("appSettings", Context.MODE_PRIVATE).getString("accountId", "");
	}

	// ---- Payments and access ----

	public void initializePayments(Activity activity) {
		// Until this runs mSubscriptionManager is null, and isAccessAllowed can then grant access
		// only through global access or free content.
		mSubscriptionManager = new PS_SubscriptionManager(activity, new Infinity_LoginManager(this));
	}

	/**
	 * Global access, a free publication, a free edition, a signed-in user or a purchase of the
	 * publication or edition allows access. A publication without purchase options throws a
	 * NullPointerException, which callers catch.
	 */
	public boolean isAccessAllowed(String pubGuid, String editionGuid) {
		if (isGlobalAccess) {
			return true;
		}
		PurchaseOptions option = purchaseOptions.get(pubGuid);
		if (option.isFreeAccess) {
			return true;
		}
		if (option.freeEditions != null && option.freeEditions.contains(editionGuid)) {
			return true;
		}
		if (mSubscriptionManager != null) {
			if (mSubscriptionManager.getLoginManager() != null && mSubscriptionManager.getLoginManager().isLoggedIn()) {
				return true;
			}
			// A purchase of either the whole publication or this single edition is enough.
			return mSubscriptionManager.hasPurchase(pubGuid) || mSubscriptionManager.hasPurchase(editionGuid);
		}
		return false;
	}

	/** The popup view of the publication's purchase option, else the app's own (null pub: the app's own). */
	public String getPopupView(String pubGuid) {
		if (pubGuid != null && purchaseOptions != null) {
			PurchaseOptions option = purchaseOptions.get(pubGuid);
			if (option != null && StaticUtils.isNotEmptyOrNull(option.popupView)) {
				return option.popupView;
			}
		}
		return popupView;
	}

	public ArrayList<String> getPopups() {
		return popups;
	}

	public ArrayList<String> getLogInPopups() {
		return loginPopups;
	}

	// ---- Push ----

	public void handlePush(Bundle notification) {
		pushMessages.add(notification);
	}

	/** Registers this device for push with the content server; the answer is only logged. */
	public void registerForPush(Context context, Object unused) {
		// The {APPID}, {UDID} and {PLATFORMID} placeholders of the configured path are filled from
		// the app id resource, the device id and the platform name.
		String url = getString(R.string.dns_root) + getString(R.string.urls_registerPush);
		url = url.replace("{APPID}", getString(R.string.config_appId));
		url = url.replace("{UDID}", StaticUtils.getUdid(context));
		url = url.replace("{PLATFORMID}", getApplicationPlatform());

		RequestQueueSingleton.Utf8StringRequest request = new RequestQueueSingleton.Utf8StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i("InfinityApplication", "Push registration: " + response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("InfinityApplication", "Push registration failed: " + error);
			}
		});
		// Each registration must reach the server, so the answer is not taken from the queue's
		// cache.
		request.setShouldCache(false);
		RequestQueueSingleton.getInstance().addToRequestQueue(request);
	}

	// ---- Templates, images and the kept copies ----

	/**
	 * Downloads the given views one after another; each template is put into cachedTemplates
	 * under the id it was asked for before the listener hears of it.
	 */
	public void downloadTemplates(final Listeners.TemplatesListener listener, String width, String height, String landscapeWidth, String landscapeHeight, ArrayList<Object> viewIds) {
		// A fresh downloader per call, so overlapping calls keep their own sizes and listeners.
		TemplateDownloader templateDownloader = new TemplateDownloader();
		templateDownloader.context = this;
		templateDownloader.appId = getString(R.string.config_appId);
		templateDownloader.platformId = getTemplateApplicationPlatform();
		templateDownloader.accountId = getAccountId();
		templateDownloader.packageName = getPackageName();
		// Sizes not known yet keep the downloader's "0" defaults.
		if (width != null) {
			// The downloader has two fields for each size, and both get the same value.
			templateDownloader.width = width;
			templateDownloader.screenWidth = width;
		}
		if (height != null) {
			templateDownloader.height = height;
			templateDownloader.screenHeight = height;
		}
		if (landscapeWidth != null) {
			templateDownloader.landscapeWidth = landscapeWidth;
			templateDownloader.widthLandscape = landscapeWidth;
		}
		if (landscapeHeight != null) {
			templateDownloader.landscapeHeight = landscapeHeight;
			templateDownloader.heightLandscape = landscapeHeight;
		}
		templateDownloader.templatesListener = new Listeners.TemplatesListener() {
			@Override
			public void templatesLoaded(HashMap<String, Template> templates) {
				// putAll replaces templates already held under the same id, so a repeated download
				// refreshes the cache before the caller is told.
				cachedTemplates.putAll(templates);
				if (listener != null) {
					listener.templatesLoaded(templates);
				}
			}

			@Override
			public void errored() {
				if (listener != null) {
					listener.errored();
				}
			}
		};
		templateDownloader.downloadTemplates(viewIds);
	}

	/** Hands every queued image URL to the request queue, so the images land in its disk cache. */
	public void downloadImages() {
		// Pops until empty, so each queued URL is requested once and the stack is left empty; URLs
		// pushed later need another call.
		while (imagesList != null && !imagesList.isEmpty()) {
			final String url = imagesList.pop();
			// A max width and height of 0 mean no scaling, and RGB_565 decodes at two bytes a
			// pixel; the bitmap itself is discarded.
			ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap bitmap) {
				}
			}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.w("InfinityApplication", "Image not downloaded: " + url);
				}
			});
			RequestQueueSingleton.getInstance().addToRequestQueue(request);
		}
	}

	/** Is there a kept copy of this URL? */
	public boolean fileExists(String url) {
		// Looks in the "feeds" cache area; isFile is false both for a missing path and for a
		// directory.
		return PS_HttpRetrieverV25.cacheFile(this, url, "feeds").isFile();
	}

	/**
	 * The saved timestamp is the URL's "updated" parameter (seconds), i.e. when the server last
	 * changed it. A kept copy is current only when it is at least that new; with no copy, or no
	 * known update time (nothing saved, or 0), the URL counts as expired, so wifi fetches it fresh.
	 */
	public boolean hasFileExpired(String url) {
		File kept = PS_HttpRetrieverV25.cacheFile(this, url, "feeds");
		long updated = getSharedPreferences("urlTimestamps", Context.MODE_PRIVATE).getLong(url, 0L);
		if (!kept.isFile() || updated <= 0) {
			return true;
		}
		// Seconds become milliseconds to match lastModified: with updated 50 the bound is 50,000
		// ms, so a copy written at 49,999 ms has expired and one written at 50,000 ms is current.
		return updated * 1000L > kept.lastModified();
	}

	public void saveTimeStampForUrl(String url, long timestamp) {
		// Expects seconds, the unit hasFileExpired multiplies by 1000; commit writes synchronously
		// and overwrites any earlier value for the URL.
		getSharedPreferences("urlTimestamps", Context.MODE_PRIVATE).edit().putLong(url, timestamp).commit();
	}

	// ---- Publications and editions ----

	/**
	 * Fetches the editions of a publication; the publication replaces any held under the same guid.
	 */
	public void downloadEditions(final Listeners.EditionsListener listener, final String publicationGuid) {
		String url = getString(R.string.dns_root) + getString(R.string.urls_editions);
		// Fills the {PUBGUID}, {APPID} and {PLATFORMID} placeholders of the configured editions
		// path.
		url = url.replace("{PUBGUID}", publicationGuid);
		url = url.replace("{APPID}", getString(R.string.config_appId));
		url = url.replace("{PLATFORMID}", getApplicationPlatform());

		RequestQueueSingleton.Utf8StringRequest request = new RequestQueueSingleton.Utf8StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// A parse failure reports failure and returns before storePublication, so the held
				// publications stay unchanged; the listener is called on every path without a
				// check, so it must not be null.
				PS_Publication publication;
				try {
					publication = parsePublication(response, publicationGuid);
				} catch (Exception ex) {
					ex.printStackTrace();
					listener.failed();
					return;
				}
				storePublication(publication);
				listener.complete(publication.editions);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("InfinityApplication", "Editions not downloaded for " + publicationGuid + ": " + error);
				listener.failed();
			}
		});
		// Not cached, so each call sees the editions currently on the server.
		request.setShouldCache(false);
		RequestQueueSingleton.getInstance().addToRequestQueue(request);
	}

	protected PS_Publication parsePublication(String json, String publicationGuid) throws Exception {
		JSONObject object = new JSONObject(json);
		PS_Publication publication = new PS_Publication();
		// optString falls back to the requested guid when the JSON has no "guid"; a missing "name"
		// becomes an empty string.
		publication.guid = object.optString("guid", publicationGuid);
		publication.name = object.optString("name");
		publication.editions = new ArrayList<PS_Edition>();
		// No "editions" array leaves an empty list rather than null; an entry that is not an
		// object makes getJSONObject throw, which fails the whole parse.
		JSONArray editions = object.optJSONArray("editions");
		if (editions != null) {
			for (int i = 0; i < editions.length(); i++) {
				JSONObject e = editions.getJSONObject(i);
				PS_Edition edition = new PS_Edition();
				edition.editionguid = e.optString("editionguid");
				// Editions without their own pubguid or pubName take the publication's.
				edition.pubguid = e.optString("pubguid", publication.guid);
				edition.name = e.optString("name");
				edition.pubName = e.optString("pubName", publication.name);
				edition.date = e.optString("date");
				edition.pages = e.optString("pages");
				edition.url = e.optString("url");
				publication.editions.add(edition);
			}
		}
		return publication;
	}

	protected void storePublication(PS_Publication publication) {
		// Linear scan by guid: a match is replaced at its position, keeping the list order that
		// getLatestEdition relies on; otherwise the publication is appended.
		for (int i = 0; i < publications.size(); i++) {
			if (publication.guid.equals(publications.get(i).guid)) {
				publications.set(i, publication);
				return;
			}
		}
		publications.add(publication);
	}

	public PS_Edition getEdition(String editionGuid) {
		if (editionGuid == null) {
			return null;
		}
		// Searches publications in list order and returns the first edition with the guid, so when
		// two publications list the same edition the earlier one wins.
		for (PS_Publication publication : publications) {
			if (publication.editions == null) {
				continue;
			}
			for (PS_Edition edition : publication.editions) {
				if (editionGuid.equals(edition.editionguid)) {
					return edition;
				}
			}
		}
		return null;
	}

	/** The first edition of the default publication, or else of the first publication held. */
	public PS_Edition getLatestEdition() {
		PS_Publication chosen = null;
		for (PS_Publication publication : publications) {
			if (publication.guid != null && publication.guid.equals(defaultPublication)) {
				chosen = publication;
				break;
			}
		}
		// When no held publication's guid equals defaultPublication, the first one held is used;
		// "latest" means the first edition in the server's order, and no publications or no
		// editions give null.
		if (chosen == null && publications.size() > 0) {
			chosen = publications.get(0);
		}
		if (chosen != null && chosen.editions != null && chosen.editions.size() > 0) {
			return chosen.editions.get(0);
		}
		return null;
	}
}
