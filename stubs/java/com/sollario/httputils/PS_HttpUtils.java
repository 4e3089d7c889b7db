package com.sollario.httputils;

// Stands in for the maker's com.sollario.httputils.PS_HttpUtils: connectivity checks and the
// plain GET the retrievers share.

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PS_HttpUtils {

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isConnectedWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** GETs url and returns the body; any failure or a non-2xx answer throws with the given error. */
	static String get(String url, DownloaderException.ERROR onError) throws DownloaderException {
		HttpURLConnection con = null;
		int code = 0;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			code = con.getResponseCode();
			if (code < 200 || code >= 300) throw new DownloaderException(onError, code, null);
			return new String(readAll(con.getInputStream()), "UTF-8");
		} catch (DownloaderException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DownloaderException(onError, code, ex);
		} finally {
			if (con != null) con.disconnect();
		}
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
