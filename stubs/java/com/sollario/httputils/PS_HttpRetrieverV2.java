package com.sollario.httputils;

// Stands in for the maker's com.sollario.httputils.PS_HttpRetrieverV2: a plain GET on an
// AsyncTask, no kept copy.

import android.content.Context;
import android.os.AsyncTask;

public class PS_HttpRetrieverV2 extends AsyncTask<Void, Void, Object> {

	public interface HttpRetrieverListenerV2 {
		void finished(String result);
		void failed(DownloaderException ex);
		void cancelled();
	}

	private final String url;
	private final HttpRetrieverListenerV2 listener;

	public PS_HttpRetrieverV2(Context context, String url, HttpRetrieverListenerV2 listener) {
		this.url = url;
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Void... params) {
		try {
			return PS_HttpUtils.get(url, DownloaderException.ERROR.BADDOWNLOAD);
		} catch (DownloaderException ex) {
			return ex;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof DownloaderException) listener.failed((DownloaderException) result);
		else listener.finished((String) result);
	}

	@Override
	protected void onCancelled() {
		listener.cancelled();
	}
}
