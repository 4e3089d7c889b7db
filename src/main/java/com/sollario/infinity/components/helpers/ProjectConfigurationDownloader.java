/*
 * Builds a configuration URL by filling placeholders, fetches it through PS_HttpRetrieverV25 and
 * copies the JSON result into fields on the application: reader ids, splash settings, data-capture
 * settings, template ids and image URLs. The retriever's callbacks drive the flow. A successful
 * download goes to parseConfig. A BADDOWNLOAD_NOCACHE failure shows a blocking no-connection
 * dialog that listens for connectivity, and any other failure falls back through giveCachedConfig.
 * After a good parse the retriever is told the file parsed, and then the templates for the
 * immediate views are downloaded, either at once or after the editions download ends. The caller
 * must set application, hostActivity, the four size strings and the listeners before calling
 * downloadConfig.
 */
package com.sollario.infinity.components.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.components.ConnectionChangedReceiver;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectConfigurationDownloader {
  public InfinityApplication application;
  public ConnectionChangedReceiver conRec;
  protected PS_HttpRetrieverV25 configDownloader;
  public InfinityActivity hostActivity;
  /**
   * Views whose templates are fetched first: the first view controller's id, then the reader view
   * id if one is set; parseConfig fills it and downloadImmediateViews reads it.
   */
  protected ArrayList<Object> immediateViewIds;
  public String landscapeHeight;
  public String landscapeWidth;
  protected IntentFilter listenForConnection;
  /**
   * Kept between calls so that repeated failures reuse or recreate one dialog, and so connected()
   * can dismiss it.
   */
  protected AlertDialog _notConnectedDialog = null;
  protected String rootUrl;
  public String screenHeight;
  public String screenWidth;
  public Listeners.PassFailListener successListener;
  public Listeners.TemplatesListener templatesListener;

  /**
   * Stops the connectivity receiver from being registered twice when showNoContentError runs
   * again.
   */
  public boolean receiverRegistered = false;
  /**
   * When true and a main publication is configured, the template download waits for the editions
   * download.
   */
  public boolean usingFakeSplash = false;
  /**
   * Set by parseConfig when editions are being fetched; the direct template download in
   * parseConfig is then skipped and the editions callbacks do it instead.
   */
  protected boolean downloadingEditions = false;
  public Listeners.RootViewListener rootViewIdListener;

  public void downloadConfig() {
    try {
      hostActivity.createTemplate();
      // A null size string makes String.replace throw NullPointerException; the catch below only
      // prints it, so no download starts and no listener hears about it.
      rootUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_rootConfig);

      // Each placeholder is replaced in turn; for example a template holding "{WIDTH}" with
      // screenWidth "1080" gets "1080" in its place.
      rootUrl = rootUrl.replace("{APPID}", application.getString(R.string.config_appId));
      rootUrl = rootUrl.replace("{PLATFORMID}", application.getTemplateApplicationPlatform());
      rootUrl = rootUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(application));
      rootUrl = rootUrl.replace("{WIDTH}", screenWidth);
      rootUrl = rootUrl.replace("{HEIGHT}", screenHeight);
      rootUrl = rootUrl.replace("{LANDSCAPE_WIDTH}", landscapeWidth);
      rootUrl = rootUrl.replace("{LANDSCAPE_HEIGHT}", landscapeHeight);

      rootUrl = rootUrl.replace("{ACCOUNT_ID}", application.getAccountId());
      rootUrl = rootUrl.replace("{PACKAGE_NAME}", application.getPackageName());

      Log.i("Robin", "rootUrl: " + rootUrl);

      PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
        @Override
        public void finished(String result, boolean fromCache) {
          parseConfig(result, fromCache);
        }

        @Override
        public void cancelled() {
        }

        @Override
        public void failed(DownloaderException ex) {
          Log.e("MainActivity", "Error - " + ex.getHttpCode() + " : " + ex.error().name());
          // Any error other than BADDOWNLOAD_NOCACHE falls back to the cached copy. With no cache,
          // the dialog is shown unless one is already visible.
          if (!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)){
            giveCachedConfig(false);
          } else if ((_notConnectedDialog == null) || (!_notConnectedDialog.isShowing())) {
            showNoContentError();
          }
        }
      };

      // On Wi-Fi, or on another network with no cached file for this URL, the four-argument
      // retriever is used. On a non-Wi-Fi network with a cached file, or when offline, the variant
      // with three extra true flags is used.
      if (application.isNetworkAvailable()) {
        if (PS_HttpUtils.isConnectedWifi(application)) {
          this.configDownloader = new PS_HttpRetrieverV25(this.application, this.rootUrl, "feeds", true, listener);
        } else if (this.application.fileExists(this.rootUrl)) {
          this.configDownloader = new PS_HttpRetrieverV25(this.application, this.rootUrl, "feeds", true, true, true, listener);
        } else {
          this.configDownloader = new PS_HttpRetrieverV25(this.application, this.rootUrl, "feeds", true, listener);
        }
      } else {
        this.configDownloader = new PS_HttpRetrieverV25(this.application, this.rootUrl, "feeds", true, true, true, listener);
      }

      // Results come back only through the listener above: finished, cancelled or failed.
      this.configDownloader.execute();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Registers one connectivity receiver and shows a dialog that cannot be cancelled, offering to
   * quit or to open wireless settings.
   */
  protected void showNoContentError() {
    try {
      if (!receiverRegistered) {
        listenForConnection = new IntentFilter();
        listenForConnection.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        conRec = new ConnectionChangedReceiver();

        conRec.setListener(new ConnectionChangedReceiver.ConnectionChangeListener() {
          @Override
          public void disconnected() {
          }

          @Override
          public void connected() {
            // On reconnect the dialog is dismissed and the receiver unregistered only if a dialog
            // exists. successListener is notified on every connect event while the receiver stays
            // registered.
            if (_notConnectedDialog != null) {
              _notConnectedDialog.dismiss();
              hostActivity.unregisterReceiver(conRec);
              receiverRegistered = false;
            }
            if (successListener != null) {
              successListener.success();
            }
          }
        });

        hostActivity.registerReceiver(conRec, listenForConnection);
        receiverRegistered = true;
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
      builder.setTitle(application.getString(R.string.dialogs_noConnection_title));
      builder.setMessage(application.getString(R.string.startup_without_intenet_nor_cache));
      // The "later" button closes the dialog and finishes the host activity.
      builder.setPositiveButton(application.getString(R.string.dialogs_buttons_noConnection_later), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          hostActivity.finish();
        }
      });
      // The settings button opens wireless settings with request code 999 and leaves the dialog in
      // place, so it is still up when the user returns.
      builder.setNegativeButton(application.getString(R.string.dialogs_buttons_noConnection_settings), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          Intent wifiIntent = new Intent("android.settings.WIRELESS_SETTINGS");
          hostActivity.startActivityForResult(wifiIntent, 999);
        }
      });

      // Both branches build and show a fresh dialog on the UI thread: one when none exists yet,
      // the other when the old one is no longer showing. A dialog that is already visible is left
      // alone.
      if (_notConnectedDialog == null) {
        hostActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            _notConnectedDialog = builder.create();
            _notConnectedDialog.setCanceledOnTouchOutside(false);
            _notConnectedDialog.setCancelable(false);
            _notConnectedDialog.show();
          }
        });
      } else if (!_notConnectedDialog.isShowing()) {
        hostActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            _notConnectedDialog = builder.create();
            _notConnectedDialog.setCanceledOnTouchOutside(false);
            _notConnectedDialog.setCancelable(false);
            _notConnectedDialog.show();
          }
        });
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reports a failed parse to the retriever for this URL, which is expected to fall back to cached
   * data. The retriever is then dropped, so a second call does nothing.
   */
  protected void giveCachedConfig(boolean fromCache) {
    try {
      if (configDownloader != null) {
        this.configDownloader.fileDidNotParse(application, rootUrl, "feeds", fromCache, true, false);
        this.configDownloader = null;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Copies the config JSON into application fields. Because opt* lookups give "" or 0 for missing
   * keys, absent fields clear string values rather than throwing.
   */
  protected void parseConfig(String result, boolean fromCache) {
    try {
      JSONObject configObject = new JSONObject(result);

      application.readerViewId = configObject.optString("readerviewid");
      application.readerComponentId = configObject.optString("readerviewcomponentguid");

      // optInt gives 0 when the key is missing, so the existing delay is only replaced by a
      // positive value.
      int splashDelay = configObject.optInt("splashseconds");
      if (splashDelay > 0) {
        application.splashDelay = splashDelay;
      }

      application.splashUrl = configObject.optString("splashurl");
      application.defaultPublication = configObject.optString("mainpublicationguid");

      // Editions are fetched only when a main publication id came back and a fake splash is in
      // use.
      if ((!application.defaultPublication.equals("") && (usingFakeSplash))) {
        downloadingEditions = true;
        application.downloadEditions(new Listeners.EditionsListener() {
          @Override
          public void complete(ArrayList<PS_Edition> editions) {
            downloadImmediateViews();
          }

          @Override
          public void failed() {
            downloadImmediateViews();
          }
        }, application.defaultPublication);
      }

      JSONObject dataCaptureObject = configObject.optJSONObject("datacapture");
      if (dataCaptureObject != null) {
        application.dataCaptureUrl = dataCaptureObject.optString("url");
        application.alwaysShowDataCapture = dataCaptureObject.optBoolean("alwaysshow");
      }

      // Entry 0 is the root view and entries 1 onward become templateIds, skipping empty ids. For
      // example, ids A, B, C with reader id R give immediateViewIds [A, R] and templateIds [B, C],
      // plus the splash URL and popups.
      JSONArray viewControllers = configObject.optJSONArray("viewControllers");
      if (viewControllers != null) {
        int length = viewControllers.length();

        if (length > 0) {
          application.templateIds = new ArrayList<>();
          if (length > 1) {
            for (int i = 1; i < length; i++) {
              JSONObject viewController = viewControllers.getJSONObject(i);
              if (viewController != null) {
                String viewId = viewController.optString("viewid");
                if (!viewId.equals("")) {
                  application.templateIds.add(viewId);
                }
              }
            }
          }

          immediateViewIds = new ArrayList<Object>();
          JSONObject viewController = viewControllers.optJSONObject(0);
          if (viewController != null) {
            immediateViewIds.add(viewController.optString("viewid"));
          }
          if (StaticUtils.isNotEmptyOrNull(application.readerViewId)) {
            immediateViewIds.add(application.readerViewId);
          }
          if (rootViewIdListener != null) {
            // The root view id is the first element: the first controller's id, or the reader id
            // when entry 0 is not an object.
            rootViewIdListener.setRootViewId((String) immediateViewIds.get(0));
          }
          if (StaticUtils.isNotEmptyOrNull(application.splashUrl)) application.templateIds.add(application.splashUrl);

          ArrayList<String> popupViews = application.getPopups();
          if ((popupViews != null) && (popupViews.size() > 0)) application.templateIds.addAll(popupViews);

          immediateViewIds.trimToSize();
          // The parse is marked good and the retriever released, so a later giveCachedConfig call
          // does nothing.
          if (configDownloader != null) {
            this.configDownloader.fileParsedCorrectly(application, rootUrl, "feeds", fromCache);
            this.configDownloader = null;
          }

          // When editions are downloading, their callbacks call downloadImmediateViews instead.
          if (!downloadingEditions) {
            application.downloadTemplates(templatesListener, screenWidth, screenHeight, landscapeWidth, landscapeHeight, immediateViewIds);
          }
        }
      }

      // Non-empty URLs are pushed in array order. The application's list is replaced only when at
      // least one URL was found.
      JSONArray imageUrlsArray = configObject.optJSONArray("imageURLs");
      if (imageUrlsArray != null) {
        int length = imageUrlsArray.length();

        if (length > 0) {
          Stack<String> imageUrls = new Stack<String>();
          for (int i = 0; i < length; i++) {
            JSONObject imageUrlObject = imageUrlsArray.optJSONObject(i);
            if (imageUrlObject != null) {
              String imageUrl = imageUrlObject.optString("imageURL");
              if (!imageUrl.equals("")) {
                imageUrls.push(imageUrl);
              }
            }
          }

          if (imageUrls.size() > 0) application.imagesList = imageUrls;
        }
      }
    } catch (Exception ex) {
      // Bad JSON or any other failure while parsing reports a failed parse for the same cache
      // state.
      ex.printStackTrace();
      giveCachedConfig(fromCache);
    }
  }

  /**
   * Called from both editions callbacks, whether they succeed or fail, so templates are still
   * fetched after an editions failure.
   */
  protected void downloadImmediateViews() {
    try {
      application.downloadTemplates(templatesListener, screenWidth, screenHeight, landscapeWidth, landscapeHeight, immediateViewIds);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
