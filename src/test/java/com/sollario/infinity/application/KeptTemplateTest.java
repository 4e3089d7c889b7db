/*
 * Serves a temporary project holding only the root and second views and checks that
 * InfinityApplication falls back on its kept copies. download requests templates through
 * downloadTemplates and asserts one callback holding both; open builds an InfinityActivity for
 * root; rows waits for the rNews list to be replaced by one with four rows; keptUrl finds the root
 * URL recorded in the urlTimestamps preferences, from which PS_HttpRetrieverV25.cacheFile gives
 * the kept file. Tests rewrite root.json or the feed file, stop and restart the server, and switch
 * the shadow network to reach each case.
 */
package com.sollario.infinity.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.Device;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.widgets.InfinityRecyclerView;

import contentserver.ContentServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Templates and feeds come from the kept copy when the server is down or answers a body that does not parse. */
@RunWith(RobolectricTestRunner.class)
public class KeptTemplateTest {
	/**
	 * Server root for every test; start fills it with the copied views.
	 */
	@Rule
	public TemporaryFolder project = new TemporaryFolder();
	@Rule
	public Device.Server content = new Device.Server();
	InfinityApplication app;
	File rootJson;

	@Before
	public void start() throws Exception {
		// Only root and second are copied, so any other view, about among them, is missing from
		// this server.
		File views = project.newFolder("views");
		for (String view : new String[]{"root", "second"}) {
			Files.copy(new File("stubs/server/project/views/" + view + ".json").toPath(), new File(views, view + ".json").toPath());
		}
		// Kept so tests can rewrite the root JSON that the server hands out.
		rootJson = new File(views, "root.json");
		// The rule's server is swapped for one serving this folder on the same port.
		content.server.stop();
		content.server = ContentServer.start(project.getRoot(), 18080);
		app = (InfinityApplication) RuntimeEnvironment.getApplication();
	}

	/** Downloads the views (root and second among them) as MainActivity does; the listener must hear one result, holding both. */
	void download(String... views) throws Exception {
		// Each callback adds one entry, a copy of the map or null on error, so the count shows how
		// many results were given.
		ArrayList<HashMap<String, Template>> heard = new ArrayList<HashMap<String, Template>>();
		// Emptied so the checks on cachedTemplates reflect this call alone.
		app.cachedTemplates.clear();
		app.downloadTemplates(new Listeners.TemplatesListener() {
			public void templatesLoaded(HashMap<String, Template> templates) {
				heard.add(new HashMap<String, Template>(templates));
			}

			public void errored() {
				// A null entry makes the root lookup below throw, failing the test.
				heard.add(null);
			}
		}, "320", "470", "470", "320", new ArrayList<Object>(Arrays.asList(views)));
		Device device = new Device(null);
		device.runStartedActivities = false;
		// The wait's result is not asserted; the size check below fails instead if nothing came.
		device.settle(() -> !heard.isEmpty(), 20000);
		assertEquals(1, heard.size());
		assertEquals("root", heard.get(0).get("root").rootIdentifier);
		assertEquals("second", heard.get(0).get("second").rootIdentifier);
		assertEquals("second", app.cachedTemplates.get("second").rootIdentifier);
	}

	@Test
	public void keptTemplateServesWhenServerIsDownAndSurvivesABadBody() throws Exception {
		download("second", "root");
		// The kept file for root, found through the URL saved with its timestamp.
		File kept = PS_HttpRetrieverV25.cacheFile(app, keptUrl(), "feeds");
		byte[] good = Files.readAllBytes(kept.toPath());

		// With the server down, the same download must still give both templates, from the kept
		// copies.
		content.server.stop();
		download("second", "root");

		// On wifi the expired templates are fetched again; the server now answers a broken root.
		Files.write(rootJson.toPath(), "{\"type\":\"PSLViewController\",".getBytes());
		content.server = ContentServer.start(project.getRoot(), 18080);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// This download must still give both templates despite the broken root.
		download("second", "root");
		// The kept root must be byte for byte what the first good download stored.
		assertArrayEquals(good, Files.readAllBytes(kept.toPath()));
	}

	@Test
	public void aViewTheServerLacksLeavesTheRestToDownload() throws Exception {
		download("second", "about", "root"); // root first; about is not in this project
	}

	@Test
	public void aScreenWhoseViewFailedToDownloadLoadsItOnReload() throws Exception {
		// The server is down while the screen opens, so the view download fails and the downloader
		// logs it.
		content.server.stop();
		Device device = open();
		assertTrue(device.settle(() -> !ShadowLog.getLogsForTag("TemplateDownloader").isEmpty(), 20000));
		// The server is back before the fragment's reload is triggered.
		content.server = ContentServer.start(project.getRoot(), 18080);
		((TemplateFragment) ((InfinityActivity) device.main).getSupportFragmentManager().findFragmentById(R.id.fragment_holder))
				.viewMaker.remakeListener.reload(); // as the reload event and a sign-in popup's result do
		// The reload must now build the screen, detected by rTitle in the window.
		assertTrue("the screen stayed empty", device.settle(() -> device.main.getWindow().getDecorView().findViewWithTag("rTitle") != null, 20000));
	}

	@Test
	public void keptFeedListsItsRowsOfflineAtBuildOnLoadUrlAndRefresh() throws Exception {
		// The feed is served from files/feeds of this project.
		File feeds = new File(project.getRoot(), "files/feeds");
		feeds.mkdirs();
		Files.copy(new File("stubs/server/project/files/feeds/news.json").toPath(), new File(feeds, "news.json").toPath());
		String feed = "http://localhost:18080/files/feeds/news.json"; // rSay becomes a button that loads the feed into rNews
		// Replaces rSay's set text action with a loadURL into rNews; the searched string must
		// match root.json's text exactly for the replace to take effect.
		Files.write(rootJson.toPath(), new String(Files.readAllBytes(rootJson.toPath()), "UTF-8").replace(
				"{\"action\":\"set text\",\"target\":\"rTitle\",\"text\":\"Hello from the sample\"}",
				"{\"action\":\"loadURL\",\"target\":\"rNews\",\"url\":\"" + feed + "\"}").getBytes("UTF-8"));
		// Online first: the built screen lists the four rows and the feed gets a kept copy.
		rows(open(), null);
		// A body that does not parse lists the kept copy and leaves it as it was.
		Files.write(new File(feeds, "news.json").toPath(), "{\"items\":[".getBytes("UTF-8"));
		// The same four rows must come from the kept copy.
		rows(open(), null);

		content.server.stop();
		// Offline: server stopped and no active network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Device offline = open();
		// Each of build, loadURL and refresh must put in a new adapter, since rows requires one
		// other than the last, still with four rows.
		RecyclerView.Adapter<?> built = rows(offline, null);
		offline.main.getWindow().getDecorView().findViewWithTag("rSay").performClick();
		RecyclerView.Adapter<?> loaded = rows(offline, built);
		offline.main.getWindow().getDecorView().findViewWithTag("rRefresh").performClick();
		rows(offline, loaded);

		// delete returns true only if the kept feed existed, proving one was stored.
		assertTrue(PS_HttpRetrieverV25.cacheFile(app, feed, "feeds").delete());
		offline.main.getWindow().getDecorView().findViewWithTag("rRefresh").performClick();
		// Without a kept copy, refresh offline ends in this toast.
		assertTrue(offline.settle(() -> "Not available offline.".equals(ShadowToast.getTextOfLatestToast()), 20000));
	}

	/** Opens root as loadView does. */
	Device open() throws Exception {
		// viewIdDownload carries just the view id here, not a URL.
		Device device = new Device(Robolectric.buildActivity(InfinityActivity.class,
				new Intent(app, InfinityActivity.class).putExtra("viewIdDownload", "root")).setup().get());
		device.runStartedActivities = false;
		return device;
	}

	/** Waits for rNews to get a list other than before, holding the feed's four rows. */
	RecyclerView.Adapter<?> rows(Device device, RecyclerView.Adapter<?> before) throws Exception {
		// The array slot lets the lambda pass the adapter it found out of the wait.
		RecyclerView.Adapter<?>[] list = new RecyclerView.Adapter<?>[1];
		device.settle(() -> {
			InfinityRecyclerView news = (InfinityRecyclerView) device.main.getWindow().getDecorView().findViewWithTag("rNews");
			list[0] = news == null ? null : news.recyclerView.getAdapter();
			return list[0] != null && list[0] != before;
		}, 20000);
		// On a timeout the list is null or unchanged, so the expected 4 meets 0 and the test fails
		// on the count rather than on a null pointer.
		assertEquals(4, list[0] == null || list[0] == before ? 0 : list[0].getItemCount());
		return list[0];
	}

	/** The kept copy of root: the saved timestamps are keyed by the template URLs. */
	String keptUrl() {
		// The timestamp preferences are keyed by template URL, so the root's URL is the key naming
		// viewid=root.
		for (String url : app.getSharedPreferences("urlTimestamps", Context.MODE_PRIVATE).getAll().keySet()) {
			if (url.contains("viewid=root")) {
				return url;
			}
		}
		// Reached when no root URL was stored.
		throw new AssertionError("root was not recorded");
	}
}
