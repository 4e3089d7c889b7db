package com.sollario.readersdkv3.core;

// Stands in for the maker's reader SDK application class com.sollario.readersdkv3.core.V3_Application:
// only the reader settings chain getAppSettingsManager().getAppSettings().useRedLinks.

import android.app.Application;

public class V3_Application extends Application {

	public static class AppSettings {
		/** Non-null (whatever its value) makes the link loader draw every link red. Null unless set. */
		public Boolean useRedLinks;
	}

	public static class AppSettingsManager {
		protected final AppSettings appSettings = new AppSettings();

		public AppSettings getAppSettings() {
			return appSettings;
		}
	}

	protected final AppSettingsManager appSettingsManager = new AppSettingsManager();

	public AppSettingsManager getAppSettingsManager() {
		return appSettingsManager;
	}
}
