/*
 * Runs one page download as an AsyncTask that takes the URL as its only parameter. It streams the
 * body into localPid.part in the edition folder, renames it to localPid, and publishes whole
 * percents along the way. A missing folder that cannot be made, a non-200 response, an exception,
 * a cancel or a failed rename all end in false. onProgressUpdate, onPostExecute and onCancelled
 * pass results to the progress listener on the UI thread.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.readersdkv3.components.V3_Listeners;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one page file to filesDir/pdfs/<publication>/<edition>/<localPid>. The body goes to a
 * ".part" file first and is renamed when complete, so a page file on disk is always whole.
 * Reports finished() on success and interupted() on failure or cancel.
 */
public class PageDownloader extends AsyncTask<String, Integer, Boolean> {
	protected String publicationGuid;
	protected String editionGuid;
	protected String localPid;
	protected File folder;
	protected V3_Listeners.ProgressListener progressListener;

	public PageDownloader(String publicationGuid, String editionGuid, String localPid, Context context, V3_Listeners.ProgressListener progressListener) {
		this.publicationGuid = publicationGuid;
		this.editionGuid = editionGuid;
		this.localPid = localPid;
		this.progressListener = progressListener;
		// Fixed at construction; the folder itself is only created in doInBackground.
		this.folder = new File(context.getFilesDir(), "pdfs/" + publicationGuid + "/" + editionGuid);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		HttpURLConnection connection = null;
		File partFile = new File(folder, localPid + ".part");
		try {
			// Creates the edition folder on first use; if that fails the download is not
			// attempted.
			if (!folder.isDirectory() && !folder.mkdirs()) {
				return false;
			}
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Any status other than 200, such as 404 or a redirect, counts as a failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// -1 when the server sends no length, in which case no progress is published.
			int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				long total = 0;
				int lastPercent = -1;
				int read;
				while ((read = in.read(buffer)) != -1) {
					// Cancellation is checked between chunks, so it takes effect after the current
					// read returns.
					if (isCancelled()) {
						return false;
					}
					out.write(buffer, 0, read);
					total += read;
					if (length > 0) {
						// total is a long, so total * 100 cannot overflow for large files.
						// Example: 4096 of 8192 bytes gives 50.
						int percent = (int) (total * 100 / length);
						// Progress is published only when the whole percent changes, so there are
						// at most 101 updates.
						if (percent != lastPercent) {
							lastPercent = percent;
							publishProgress(percent);
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			File pageFile = new File(folder, localPid);
			// The rename result is the task's result: a page file that cannot be moved into place
			// reports failure.
			return partFile.renameTo(pageFile);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// After a successful rename the part file is gone, so this only removes partial data.
			if (partFile.exists()) {
				partFile.delete();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (progressListener != null) {
			progressListener.updateProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (progressListener == null) {
			return;
		}
		// A null Boolean counts as failure.
		if (success != null && success) {
			progressListener.finished();
		} else {
			progressListener.interupted();
		}
	}

	@Override
	protected void onCancelled() {
		if (progressListener != null) {
			progressListener.interupted();
		}
	}
}
