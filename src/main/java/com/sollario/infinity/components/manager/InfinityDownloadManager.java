package com.sollario.infinity.components.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.reader.downloads.PageDownloader;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads whole editions: the edition's page list, then each page file one after another into
 * filesDir/pdfs/<publication>/<edition>/<md5 of pdfUrl>. Progress and state are kept in the
 * edition data source (1 = downloading, 4 = complete) and reported to downloadChangeListeners.
 */
public class InfinityDownloadManager {
	private static final String TAG = "InfinityDownloadManager";

	/**
	 * Always iterated through a copy, so listeners may add or remove themselves during a callback.
	 */
	public ArrayList<Listeners.EditionChangeListener> downloadChangeListeners = new ArrayList<Listeners.EditionChangeListener>();

	protected InfinityApplication application;
	protected PS_EditionDataSource dataSource;
	/** Editions being downloaded now, by edition guid; the value is the running page task, if any. */
	protected HashMap<String, PageDownloader> activeDownloads = new HashMap<String, PageDownloader>();
	/** Guards against a listener reporting a finish back to the manager for the same edition. */
	protected HashSet<String> reportingFinished = new HashSet<String>();

	public InfinityDownloadManager(InfinityApplication application) {
		this.application = application;
		this.dataSource = new PS_EditionDataSource(application);
	}

	public PS_EditionDataSource getEditionDataSource() {
		return dataSource;
	}

	/**
	 * Records the edition as downloading, fetches its page list and downloads the pages in order.
	 * An edition that is already downloading here is left alone.
	 */
	public void downloadEdition(final PS_Edition edition, Context context) {
		final String eGuid = edition.editionguid;
		// A null guid is ignored. A key with a null value still counts as active.
		if (eGuid == null || activeDownloads.containsKey(eGuid)) {
			return;
		}
		// The null value reserves the edition while the page list is fetched. Repeat calls return
		// early, and stopped or deleteEdition can still end it.
		activeDownloads.put(eGuid, null);

		// An empty or unparsable page count is recorded as 0.
		int pages = 0;
		try {
			if (StaticUtils.isNotEmptyOrNull(edition.pages)) {
				pages = Integer.parseInt(edition.pages);
			}
		} catch (NumberFormatException ex) {
			pages = 0;
		}
		dataSource.createEdition(eGuid, edition.pubguid, pages, edition.name, edition.date, edition.pubName);
		dataSource.setDownloadState(eGuid, 1);

		for (Listeners.EditionChangeListener listener : listenersCopy()) {
			listener.downloadStarted(eGuid);
		}

		String url = application.getString(R.string.dns_root) + application.getString(R.string.urls_editionPages);
		url = url.replace("{EGUID}", eGuid);
		url = url.replace("{APPID}", application.getString(R.string.config_appId));
		url = url.replace("{PLATFORMID}", application.getApplicationPlatform());
		url = url.replace("{VERSIONID}", StaticUtils.getAppVersion(application));

		// Volley delivers both callbacks on the main thread.
		StringRequest request = new RequestQueueSingleton.Utf8StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				ArrayList<String> pdfUrls = new ArrayList<String>();
				try {
					JSONArray pagesArray = new JSONObject(response).getJSONArray("pages");
					for (int i = 0; i < pagesArray.length(); i++) {
						String pdfUrl = pagesArray.getJSONObject(i).optString("pdfUrl");
						// Pages without a pdfUrl are skipped. An empty list finishes the edition
						// at once in downloadPage.
						if (!pdfUrl.equals("")) {
							pdfUrls.add(pdfUrl);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					stopped(eGuid);
					return;
				}
				// Page files go under the application's files dir; the caller's context is not kept.
				downloadPage(edition, application, pdfUrls, 0);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "Could not fetch the pages of " + eGuid + ": " + error);
				stopped(eGuid);
			}
		});
		// Not cached, so a resumed download fetches a fresh page list.
		request.setShouldCache(false);
		RequestQueueSingleton.getInstance().addToRequestQueue(request);
	}

	/** Downloads page index, or finishes the edition when every page is on disk. */
	protected void downloadPage(final PS_Edition edition, final Context context, final ArrayList<String> pdfUrls, final int index) {
		final String eGuid = edition.editionguid;
		if (!activeDownloads.containsKey(eGuid)) {
			return; // deleted or stopped meanwhile
		}
		// The edition is removed before listeners hear, so it can be downloaded again from a
		// callback.
		if (index >= pdfUrls.size()) {
			activeDownloads.remove(eGuid);
			dataSource.notifyDownloadFinished(eGuid);
			downloadFinished(eGuid);
			return;
		}

		String pdfUrl = pdfUrls.get(index);
		// The file name depends only on the URL, so pages already on disk are skipped on resume.
		String localPid = StaticUtils.makeMd5(pdfUrl);
		File pageFile = new File(context.getFilesDir(), "pdfs/" + edition.pubguid + "/" + eGuid + "/" + localPid);
		if (pageFile.exists()) {
			pageDone(edition, context, pdfUrls, index);
			return;
		}

		// The array lets the listener compare against its own task. Callbacks from a cancelled or
		// replaced task are ignored.
		final PageDownloader[] task = new PageDownloader[1];
		task[0] = new PageDownloader(edition.pubguid, eGuid, localPid, context, new V3_Listeners.ProgressListener() {
			@Override
			public void updateProgress(Integer progress) {
			}

			@Override
			public void interupted() {
				if (activeDownloads.get(eGuid) == task[0]) {
					stopped(eGuid);
				}
			}

			@Override
			public void finished() {
				if (activeDownloads.get(eGuid) == task[0]) {
					pageDone(edition, context, pdfUrls, index);
				}
			}
		});
		activeDownloads.put(eGuid, task[0]);
		// Runs on the shared pool, alongside other editions' page tasks. Pages of one edition run
		// one after another.
		task[0].executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pdfUrl);
	}

	protected void pageDone(PS_Edition edition, Context context, ArrayList<String> pdfUrls, int index) {
		String eGuid = edition.editionguid;
		if (!activeDownloads.containsKey(eGuid)) {
			return;
		}
		// Integer division. For example, index 1 of 3 pages gives 2 * 100 / 3 = 66.
		int percent = (index + 1) * 100 / pdfUrls.size();
		dataSource.setDownloadProgress(eGuid, percent);
		for (Listeners.EditionChangeListener listener : listenersCopy()) {
			listener.progressUpdate(eGuid, percent);
		}
		downloadPage(edition, context, pdfUrls, index + 1);
	}

	/** A failed download stays recorded as unfinished, so tryResumeDownloads picks it up again. */
	protected void stopped(String eGuid) {
		// Only an active edition reports a pause, so a second stop is silent.
		if (activeDownloads.containsKey(eGuid)) {
			activeDownloads.remove(eGuid);
			for (Listeners.EditionChangeListener listener : listenersCopy()) {
				listener.pauseDownload(eGuid);
			}
		}
	}

	/** Restarts every edition the data source holds as not yet complete. */
	public void tryResumeDownloads(Context context) {
		ArrayList<PS_EditionModel> unfinished = dataSource.getUnfinishedEditions();
		if (unfinished == null) {
			return;
		}
		for (PS_EditionModel model : unfinished) {
			// Editions already running here are skipped rather than restarted.
			if (activeDownloads.containsKey(model.editionguid)) {
				continue;
			}
			PS_Edition edition = new PS_Edition();
			edition.editionguid = model.editionguid;
			edition.pubguid = model.pubguid;
			edition.name = model.name;
			edition.date = model.date;
			edition.pubName = model.pubName;
			edition.pages = Integer.toString(model.pages);
			downloadEdition(edition, context);
		}
	}

	/**
	 * Stops a running download, removes the edition's page folder and its record. Without a record
	 * every publication folder is searched for the edition.
	 */
	public void deleteEdition(String eGuid) {
		// Removed first, so the cancelled task's late callbacks fail the identity check and are
		// ignored.
		PageDownloader running = activeDownloads.remove(eGuid);
		if (running != null) {
			running.cancel(true);
		}

		File pdfs = new File(application.getFilesDir(), "pdfs");
		// Read before the record is deleted, since the page folder path needs the pubguid.
		PS_EditionModel model = dataSource.getEdition(eGuid);
		if (model != null && model.pubguid != null) {
			StaticUtils.deleteRecursive(new File(pdfs, model.pubguid + "/" + eGuid));
		} else {
			String[] publications = pdfs.list();
			if (publications != null) {
				for (String publication : publications) {
					File folder = new File(pdfs, publication + "/" + eGuid);
					if (folder.exists()) {
						StaticUtils.deleteRecursive(folder);
					}
				}
			}
		}
		dataSource.deleteEdition(eGuid);

		for (Listeners.EditionChangeListener listener : listenersCopy()) {
			listener.deleteEdition(eGuid);
		}
	}

	public void downloadFinished(String eGuid) {
		// add returns false while listeners are already being told about this edition.
		if (!reportingFinished.add(eGuid)) {
			return;
		}
		try {
			for (Listeners.EditionChangeListener listener : listenersCopy()) {
				listener.downloadFinished(eGuid);
			}
		} finally {
			// Cleared even when a listener throws, so a later finish is reported again.
			reportingFinished.remove(eGuid);
		}
	}

	protected ArrayList<Listeners.EditionChangeListener> listenersCopy() {
		return new ArrayList<Listeners.EditionChangeListener>(downloadChangeListeners);
	}
}
