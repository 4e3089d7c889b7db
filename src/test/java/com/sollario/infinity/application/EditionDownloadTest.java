/*
 * Fetches pub-1's edition list into InfinityApplication, downloads edition ed-1 through the
 * application's InfinityDownloadManager while a change listener records each event as a string,
 * then checks the page files on disk and deletes the edition again. No activity is involved: the
 * Device wraps null and serves only to wait on conditions.
 */
package com.sollario.infinity.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollario.infinity.Device;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** An edition of the publication's list downloaded to disk page by page, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class EditionDownloadTest {
	@Rule
	public Device.Server content = new Device.Server();
	InfinityApplication app;
	/**
	 * Built without an activity; it is used only for settle.
	 */
	Device device = new Device(null);
	ArrayList<String> heard = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		app = (InfinityApplication) RuntimeEnvironment.getApplication();
		device.runStartedActivities = false;
	}

	@Test
	public void editionDownloadsWithProgressAndIsDeleted() throws Exception {
		// Both callbacks are empty; the test waits on getEdition instead.
		app.downloadEditions(new Listeners.EditionsListener() {
			public void complete(ArrayList<PS_Edition> editions) {
			}

			public void failed() {
			}
		}, "pub-1");
		assertTrue(device.settle(() -> app.getEdition("ed-1") != null, 20000));

		InfinityDownloadManager manager = app.getDownloadManager();
		// Events are added in the order heard, so the exact sequence can be compared below;
		// progress entries carry the edition id and the percentage.
		manager.downloadChangeListeners.add(new Listeners.EditionChangeListener() {
			public void progressUpdate(String eGuid, int progress) { heard.add(eGuid + " " + progress); }
			public void pauseDownload(String eGuid) { heard.add("paused"); }
			public void downloadStarted(String eGuid) { heard.add("started"); }
			public void deletePage(String eGuid) { }
			public void cancelDownload(String eGuid) { }
			public void resumeDownload(String eGuid) { }
			public void downloadFinished(String eGuid) { heard.add("finished " + eGuid); }
			public void deleteEdition(String eGuid) { heard.add("deleted " + eGuid); }
		});
		manager.downloadEdition(app.getEdition("ed-1"), app);
		assertTrue(heard.toString(), device.settle(() -> heard.contains("finished ed-1"), 30000));
		// Three progress steps, matching the three page files counted below.
		assertEquals("[started, ed-1 33, ed-1 66, ed-1 100, finished ed-1]", heard.toString());
		assertEquals(4, manager.getEditionDataSource().getEdition("ed-1").download_state);
		// Pages land under the files directory at pdfs, then the publication, then the edition.
		File folder = new File(app.getFilesDir(), "pdfs/pub-1/ed-1");
		File[] pages = folder.listFiles();
		assertEquals(3, pages.length);
		for (File page : pages) {
			// ISO-8859-1 maps every byte to one char, so binary page data decodes without loss
			// before the header check.
			assertTrue(new String(Files.readAllBytes(page.toPath()), "ISO-8859-1").startsWith("%PDF"));
		}

		manager.deleteEdition("ed-1");
		// Deleting removes the folder and the stored edition record, and sends a last
		// deleteEdition event.
		assertFalse(folder.exists());
		assertNull(manager.getEditionDataSource().getEdition("ed-1"));
		assertEquals("deleted ed-1", heard.get(heard.size() - 1));
	}
}
