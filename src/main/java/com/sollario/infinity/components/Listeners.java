package com.sollario.infinity.components;

import android.view.View;

import com.sollario.infinity.components.objectified.Template;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callback interfaces shared by the activities, fragments, downloaders and minions.
 */
public class Listeners {

	public interface AccountListener {
		public void accountIdFound();
	}

	/**
	 * KeptConfigDownloader calls exactly one of these, once per download. mppLogout calls success
	 * only after the server answered.
	 */
	public interface PassFailListener {
		public void success();
		public void failure();
	}

	/**
	 * templatesLoaded receives the finished templates keyed by the view id they were asked for.
	 */
	public interface TemplatesListener {
		public void templatesLoaded(HashMap<String, Template> templates);
		public void errored();
	}

	/**
	 * Must fire before templatesLoaded, because the active template is looked up by this id.
	 */
	public interface RootViewListener {
		public void setRootViewId(String _rootViewId);
	}

	public interface ViewChangeListener {
		public void viewIsEmpty();
		public void onViewLoaded(View view);
	}

	public interface RemakeListener {
		public void reload();
		public void refresh();
	}

	public interface ReadyListener {
		public void viewsGenerated(View view);
	}

	/**
	 * requestFont is called on the parsing thread.
	 */
	public interface TemplateListener {
		public void templateLoaded(Template template);
		public void templateFailed();
		public void requestFont(String fontName, String fontUrl);
	}

	public interface EditionsListener {
		public void complete(ArrayList<PS_Edition> editions);
		public void failed();
	}

	public interface ActivityRotationListener {
		public void rotated(boolean isPortrait);
	}

	/**
	 * Called as (key, value), for example ("pageNumber", "3").
	 */
	public interface ValueChangeListener {
		public void valueChanged(String key, String value);
	}

	/**
	 * Callbacks arrive for every edition the download manager handles.
	 */
	public interface EditionChangeListener {
		/**
		 * progress is a whole percent, pages done * 100 / pages. For example, 2 of 3 pages gives
		 * 66, and the last page gives 100.
		 */
		public void progressUpdate(String eGuid, int progress);
		/**
		 * Sent when a download stops or fails. The edition stays recorded as unfinished.
		 */
		public void pauseDownload(String eGuid);
		public void downloadStarted(String eGuid);
		public void deletePage(String eGuid);
		public void cancelDownload(String eGuid);
		public void resumeDownload(String eGuid);
		/**
		 * A nested finish for the same edition, sent while listeners run, is dropped.
		 */
		public void downloadFinished(String eGuid);
		/**
		 * Sent after the page files and the record are removed.
		 */
		public void deleteEdition(String eGuid);
	}

	/**
	 * Installed by the fake splash screen, which closes itself once the dismiss flag is set and the
	 * interval has passed.
	 */
	public interface SplashListener {
		public void updateInterval(int seconds);
		public void updateDismissFlag(boolean dismiss);
	}
}
