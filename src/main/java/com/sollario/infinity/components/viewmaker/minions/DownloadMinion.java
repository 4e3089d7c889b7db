/*
 * Links the download manager's callbacks to view events. It registers as a listener when built and
 * is removed by destroy. On a callback it looks up the view identifiers listed for the edition
 * guid and runs the matching event on each view still in the tree. It also answers progress and
 * downloaded queries from the edition data source; only progressUpdate and downloadFinished act,
 * and the other callbacks do nothing.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.view.View;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Edition downloads seen from the views: EventMinion fills the maps from "DownloadComplete" and
 * "progressUpdate" events (edition guid to view identifiers); the manager's callbacks run those events.
 */
public class DownloadMinion implements Listeners.EditionChangeListener {
	public HashMap<String, ArrayList<String>> downloadViewMap = new HashMap<>();
	public HashMap<String, ArrayList<String>> progressViewMap = new HashMap<>();
	public InfinityDownloadManager downloadManager;
	protected ViewMaker viewMaker;

	public DownloadMinion(ViewMaker viewMaker) {
		this.viewMaker = viewMaker;
		// Needs fragment.application to be set when the ViewMaker is created.
		downloadManager = viewMaker.fragment.application.getDownloadManager();
		// When the manager has no listener list, this minion receives no callbacks.
		if (downloadManager.downloadChangeListeners != null) {
			downloadManager.downloadChangeListeners.add(this);
		}
	}

	public void destroy() {
		if (downloadManager.downloadChangeListeners != null) {
			downloadManager.downloadChangeListeners.remove(this);
		}
	}

	public int getDownloadProgress(String eGuid) {
		PS_EditionModel edition = downloadManager.getEditionDataSource().getEdition(eGuid);
		// An unknown edition counts as progress 0.
		return edition != null ? edition.download_progress : 0;
	}

	public boolean isDownloadedTarget(String eGuid) {
		PS_EditionModel edition = downloadManager.getEditionDataSource().getEdition(eGuid);
		// Only download_state 4 counts as downloaded; an unknown edition never does.
		return edition != null && edition.download_state == 4;
	}

	/** Runs eventType on each view the map names for this edition, on the UI thread. */
	protected void runEvents(HashMap<String, ArrayList<String>> viewMap, String eGuid, final String eventType) {
		final ArrayList<String> identifiers = viewMap.get(eGuid);
		if (identifiers == null) {
			return;
		}
		// Posted to the root view so the events run on the UI thread.
		viewMaker.rootView.post(new Runnable() {
			@Override
			public void run() {
				// Copied so the list may change while events run; identifiers with no view in the
				// tree are skipped.
				for (String identifier : new ArrayList<>(identifiers)) {
					View view = viewMaker.rootView.findViewWithTag(identifier);
					if (view != null) {
						viewMaker.eventMinion.doEvents(view, eventType);
					}
				}
			}
		});
	}

	@Override
	public void progressUpdate(String eGuid, int progress) {
		// The progress value itself is not passed to the events.
		runEvents(progressViewMap, eGuid, "progressUpdate");
	}

	@Override
	public void downloadFinished(String eGuid) {
		runEvents(downloadViewMap, eGuid, "DownloadComplete");
	}

	@Override
	public void pauseDownload(String eGuid) {
	}

	@Override
	public void downloadStarted(String eGuid) {
	}

	@Override
	public void deletePage(String eGuid) {
	}

	@Override
	public void cancelDownload(String eGuid) {
	}

	@Override
	public void resumeDownload(String eGuid) {
	}

	@Override
	public void deleteEdition(String eGuid) {
	}
}
