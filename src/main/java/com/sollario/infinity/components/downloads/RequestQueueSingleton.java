package com.sollario.infinity.components.downloads;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * The app's single Volley request queue. Responses are kept in a disk cache under the given cache
 * directory (folder "volley"), keyed by URL, so other code can look a download up in
 * getRequestQueue().getCache().
 */
public class RequestQueueSingleton {
	/**
	 * Created on first use. Call initalizeQueue before adding requests.
	 */
	private static RequestQueueSingleton instance;

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private String cacheDirPath;

	public static synchronized RequestQueueSingleton getInstance() {
		if (instance == null) {
			instance = new RequestQueueSingleton();
		}
		return instance;
	}

	/**
	 * Builds and starts the queue once. Calling it again with the same directory keeps the running
	 * queue; a different directory (a new application instance) gets a fresh queue.
	 */
	public synchronized void initalizeQueue(String cacheDirPath) {
		if (requestQueue != null && cacheDirPath.equals(this.cacheDirPath)) {
			return;
		}
		if (requestQueue != null) {
			// The old queue's dispatcher threads are stopped before the queue is replaced.
			requestQueue.stop();
		}
		this.cacheDirPath = cacheDirPath;
		// The disk cache is capped at 10 * 1024 * 1024 = 10,485,760 bytes. Older entries are
		// pruned past that.
		DiskBasedCache cache = new DiskBasedCache(new File(cacheDirPath, "volley"), 10 * 1024 * 1024);
		// Read the cache index now, so a lookup made right after start-up already sees kept entries.
		cache.initialize();
		requestQueue = new RequestQueue(cache, new BasicNetwork(new HurlStack()));
		requestQueue.start();
		// The loader is bound to the old queue. getImageLoader builds a new one on the next call.
		imageLoader = null;
	}

	/**
	 * This is null until initalizeQueue has run.
	 */
	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public synchronized ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
				// The default sizeOf counts entries, so at most 20 bitmaps are held in memory.
				private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(20);

				@Override
				public Bitmap getBitmap(String url) {
					return bitmaps.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					bitmaps.put(url, bitmap);
				}
			});
		}
		return imageLoader;
	}

	/**
	 * requestQueue is null before initalizeQueue, so this call needs the queue started first.
	 */
	public <T> void addToRequestQueue(Request<T> request) {
		requestQueue.add(request);
	}

	/** A StringRequest that reads a body without a declared charset as UTF-8 (Volley's default is ISO-8859-1). */
	public static class Utf8StringRequest extends StringRequest {
		public Utf8StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
			super(method, url, listener, errorListener);
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			String parsed;
			try {
				// Uses the charset the headers declare, otherwise UTF-8.
				parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				// Falls back to the platform default charset.
				parsed = new String(response.data);
			}
			// The parsed cache headers let the response go into the disk cache.
			return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
		}
	}
}
