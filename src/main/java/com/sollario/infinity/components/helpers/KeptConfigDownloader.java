package com.sollario.infinity.components.helpers;

import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;

/**
 * Fetches one configuration as ProjectConfigurationDownloader fetches the project's: fresh on wifi
 * or when nothing is kept, else the kept copy; a download that fails or does not parse falls back
 * to the kept copy. successListener hears success or failure exactly once.
 */
public abstract class KeptConfigDownloader {
	public InfinityApplication application;
	public Listeners.PassFailListener successListener;

	protected PS_HttpRetrieverV25 downloader;
	protected String url;
	/**
	 * Set by the first report. Every later report is ignored.
	 */
	protected boolean reported = false;

	/** Fills the application from the body; throws when it does not parse. */
	protected abstract void parse(String result) throws Exception;

	/**
	 * url is set before the retriever is built, so the listener callbacks use this configuration's
	 * address. A setup error reports failure.
	 */
	protected void download(String configUrl) {
		try {
			url = configUrl;
			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
				@Override
				public void finished(String result, boolean fromCache) {
					parsed(result, fromCache);
				}

				@Override
				public void cancelled() {
					report(false);
				}

				@Override
				public void failed(DownloaderException ex) {
					Log.e(getClass().getSimpleName(), "Error - " + ex.getHttpCode() + " : " + ex.error().name());
					// Without a kept copy there is nothing to fall back to.
					if (ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE) || downloader == null) {
						report(false);
					} else {
						// Asks for the kept copy, which arrives through finished with fromCache
						// true.
						downloader.fileDidNotParse(application, url, "feeds", false, true, false);
						// Cleared, so the kept copy's outcome is not confirmed back to the
						// retriever, and a bad copy reports failure.
						downloader = null;
					}
				}
			};

			if (application.isNetworkAvailable() && (PS_HttpUtils.isConnectedWifi(application) || !application.fileExists(url))) {
				downloader = new PS_HttpRetrieverV25(application, url, "feeds", true, listener);
			} else {
				downloader = new PS_HttpRetrieverV25(application, url, "feeds", true, true, true, listener);
			}
			downloader.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			report(false);
		}
	}

	protected void parsed(String result, boolean fromCache) {
		try {
			parse(result);
			// downloader is null when this is the fallback copy after a failed download.
			if (downloader != null) {
				downloader.fileParsedCorrectly(application, url, "feeds", fromCache);
				downloader = null;
			}
			report(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (downloader != null) {
				// A bad download hands over the kept copy (finished again, fromCache true); a bad
				// kept copy, or none, ends here.
				boolean copyComing = !fromCache && application.fileExists(url);
				downloader.fileDidNotParse(application, url, "feeds", fromCache, true, false);
				downloader = null;
				if (copyComing) {
					return;
				}
			}
			report(false);
		}
	}

	/**
	 * Marks the result as reported even when no listener is set.
	 */
	protected void report(boolean success) {
		if (reported) {
			return;
		}
		reported = true;
		if (successListener == null) {
			return;
		}
		if (success) {
			successListener.success();
		} else {
			successListener.failure();
		}
	}
}
