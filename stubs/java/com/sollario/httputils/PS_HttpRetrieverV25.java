package com.sollario.httputils;

// Stands in for the maker's com.sollario.httputils.PS_HttpRetrieverV25: fetches a URL on an
// AsyncTask and keeps the last body that parsed at filesDir/<folder>/<md5 of url>.
// The 5-argument form downloads; the 7-argument form serves the kept copy when there is one and
// downloads otherwise. A downloaded body is held in memory and written to the kept copy only when
// fileParsedCorrectly is called, so a bad download never replaces a good copy. The Boolean flags
// are taken as the callers pass them (always true); only the choice of constructor matters here.

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;

public class PS_HttpRetrieverV25 extends AsyncTask<Void, Void, Object> {

	public interface HttpRetrieverListenerV25 {
		void finished(String result, boolean fromCache);
		void cancelled();
		void failed(DownloaderException ex);
	}

	private final Context context;
	private final String url;
	private final String folder;
	private boolean cacheFirst;
	private final HttpRetrieverListenerV25 listener;
	/** A downloaded body waiting for fileParsedCorrectly. */
	private volatile String pendingBody;

	public PS_HttpRetrieverV25(Context context, String url, String folder, Boolean keep, HttpRetrieverListenerV25 listener) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.url = url;
		this.folder = folder;
		this.listener = listener;
	}

	public PS_HttpRetrieverV25(Context context, String url, String folder, Boolean keep, Boolean useCache, Boolean cacheIsLive, HttpRetrieverListenerV25 listener) {
		this(context, url, folder, keep, listener);
		this.cacheFirst = true;
	}

	/** The kept copy of url under folder: filesDir/<folder>/<md5 of url>. */
	public static File cacheFile(Context context, String url, String folder) {
		return new File(new File(context.getFilesDir(), folder), md5(url));
	}

	@Override
	protected Object doInBackground(Void... params) {
		File kept = cacheFile(context, url, folder);
		try {
			if (cacheFirst && kept.isFile()) return new Object[]{read(kept), true};
		} catch (Exception ex) {
			// An unreadable copy counts as none; fall through to the download.
		}
		try {
			String body = PS_HttpUtils.get(url, kept.isFile() ? DownloaderException.ERROR.BADDOWNLOAD : DownloaderException.ERROR.BADDOWNLOAD_NOCACHE);
			return new Object[]{body, false};
		} catch (DownloaderException ex) {
			return ex;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof DownloaderException) {
			listener.failed((DownloaderException) result);
			return;
		}
		Object[] r = (Object[]) result;
		boolean fromCache = (Boolean) r[1];
		if (!fromCache) pendingBody = (String) r[0];
		listener.finished((String) r[0], fromCache);
	}

	@Override
	protected void onCancelled() {
		listener.cancelled();
	}

	/** The body handed to finished parsed: a downloaded body becomes the kept copy. */
	public void fileParsedCorrectly(Context ctx, String url, String folder, boolean fromCache) {
		String body = pendingBody;
		pendingBody = null;
		if (fromCache || body == null) return;
		try {
			File kept = cacheFile(ctx != null ? ctx : context, url, folder);
			kept.getParentFile().mkdirs();
			File tmp = new File(kept.getPath() + ".tmp");
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(body.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			if (!tmp.renameTo(kept)) {
				kept.delete();
				tmp.renameTo(kept);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The body handed to finished did not parse (or the download failed). The pending body is
	 * dropped; when that body was not itself the kept copy and a kept copy exists, the copy is
	 * handed to the listener's finished(copy, true) on the main thread.
	 */
	public void fileDidNotParse(Context ctx, String url, String folder, boolean fromCache, boolean b1, boolean b2) {
		pendingBody = null;
		if (fromCache) return;
		File kept = cacheFile(ctx != null ? ctx : context, url, folder);
		if (!kept.isFile()) return;
		try {
			final String copy = read(kept);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.finished(copy, true);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static String read(File f) throws java.io.IOException {
		return new String(PS_HttpUtils.readAll(new FileInputStream(f)), "UTF-8");
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
