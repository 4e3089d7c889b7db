/*
 * Drives MainActivity start-ups under Robolectric against the content server on port 18080 and
 * checks which screens open, in which order, and what each start leaves behind: the fake splash's
 * cached copy, the data capture view, the push prompt and its stored answer, offline handling,
 * geofence storage and rotation. Each test builds activities with setup(), wraps one in a Device
 * and waits with settle on a condition built from the static helpers at the bottom. Those helpers
 * read state from outside: running finds the newest unfinished activity of an exact class, seen
 * pins the first one found, text reads a tagged TextView and dialog finds a showing AlertDialog by
 * title. Tests that need other content stop the rule's server and start a new one on the same
 * port.
 */
package com.sollario.infinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinity.Device;
import com.sollario.infinity.R;
import com.sollario.infinity.push.InfinityPushSDK;

import contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/** MainActivity's start-ups: the first one under the fake splash, a later one through the real splash, data capture and the push prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	/**
	 * The exact download URL the real splash must be opened with; it is compared to the splash
	 * intent's viewIdDownload extra.
	 */
	static final String SPLASH = "http://localhost:18080/API/get_sub_project.aspx?viewid=splash&appid=sample&width=0&height=0";
	/**
	 * Data capture URL as it stands in the served config.json; one test replaces this string in a
	 * copied config, so it must match that file's text exactly.
	 */
	static final String DATA_CAPTURE = "http://localhost:18080/API/get_sub_project.aspx?viewid=datacapture";
	/**
	 * Each test starts with the server this rule provides; tests that need other content stop it
	 * and put a new server on port 18080 into the same field.
	 */
	@Rule
	public Device.Server content = new Device.Server();
	/**
	 * Holds the rewritten project copy for the data capture test and an empty server root for the
	 * geofence test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void firstStartFetchesTheFakeSplashAndClosesItOnceTheRootIsUp() throws Exception {
		// setup() takes the activity through create, start and resume, so start-up work has begun
		// before the Device wraps it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device device = new Device(main);
		// One-slot array so the lambda, which may only capture effectively final locals, can keep
		// the fake splash it found; seen fills it on the first poll that finds one, so isFinishing
		// can still be read after running stops reporting it.
		Activity[] fake = new Activity[1];
		assertTrue(device.settle(() -> seen(fake, device, FakeSplashscreenActivity.class) && fake[0].isFinishing()
				&& text(main, "rTitle") != null, 30000));
		assertEquals("Sample Daily", text(main, "rTitle"));
		assertTrue("the fake splash is not in the request cache", main.doesFakeSplashExist());
	}

	@Test
	public void laterStartShowsSplashThenDataCaptureThenAsksForPush() throws Exception {
		// An earlier start showed the fake splash, which leaves its copy in the request cache.
		Activity earlier = Robolectric.buildActivity(FakeSplashscreenActivity.class).setup().get();
		// A Device for the fake splash alone; its drawable being set is taken as proof that its
		// copy has been fetched.
		Device before = new Device(earlier);
		assertTrue(before.settle(() -> image(earlier) != null, 20000));
		earlier.finish();

		// With the cached copy present, this start is expected to open
		// InfinitySplashscreenActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device device = new Device(main);
		InfinityActivity[] splash = new InfinityActivity[1];
		assertTrue("no splash", device.settle(() -> seen(splash, device, InfinitySplashscreenActivity.class)
				&& text(splash[0], "spText") != null, 20000));
		assertEquals(SPLASH, splash[0].getIntent().getStringExtra("viewIdDownload"));

		// The splash ends (782): the root screen and the data capture view (783) follow.
		assertTrue("no data capture", device.settle(() -> splash[0].isFinishing() && running(device, InfinityActivity.class) != null
				&& text(main, "rTitle") != null, 30000));
		// running matches the class exactly, so this is the plain InfinityActivity holding data
		// capture, not MainActivity or the splash.
		InfinityActivity dataCapture = running(device, InfinityActivity.class);
		assertEquals(DATA_CAPTURE, dataCapture.getIntent().getStringExtra("viewIdDownload"));
		assertTrue(device.settle(() -> "Tell us about you".equals(text(dataCapture, "dcTitle")), 20000));
		// The push prompt must not be showing while data capture is open.
		assertEquals(null, dialog(main, R.string.str_push));

		// Leaving data capture brings the push prompt; "yes" stores the answer and registers with the server.
		dataCapture.onBackPressed();
		assertTrue("no push prompt", device.settle(() -> dialog(main, R.string.str_push) != null, 20000));
		// The stored push preference is still false before the user answers.
		assertFalse(InfinityPushSDK.checkUserPreference(main));
		dialog(main, R.string.str_push).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// ShadowLog keeps every log line, so the registration reply is found by its exact message
		// under the application's tag.
		assertTrue("not registered for push", device.settle(() -> ShadowLog.getLogsForTag("InfinityApplication").stream()
				.anyMatch(log -> log.msg.equals("Push registration: {\"registered\":true}")), 20000));
		assertTrue(InfinityPushSDK.checkUserPreference(main));
	}

	@Test
	public void startAfterDataCaptureWasShownGoesOnToThePushPrompt() throws Exception {
		// An earlier start got as far as the data capture view; the app was closed there.
		MainActivity earlier = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device before = new Device(earlier);
		// Waits only until the data capture activity runs; this start is then left open without
		// closing it.
		assertTrue(before.settle(() -> running(before, InfinityActivity.class) != null, 30000));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device device = new Device(main);
		// Data capture was already shown once, so this start is expected to go straight to the
		// push prompt with the root built.
		assertTrue("no push prompt", device.settle(() -> dialog(main, R.string.str_push) != null && text(main, "rTitle") != null, 30000));
		// No plain InfinityActivity may be open, meaning data capture was not shown again.
		assertEquals(null, running(device, InfinityActivity.class));
	}

	@Test
	public void startWithADataCapturePageThatIsNoViewGoesOnToThePushPrompt() throws Exception {
		// Relative to the working directory, so the tests must run from the folder holding stubs.
		Path project = Paths.get("stubs/server/project");
		// Files.walk lists each directory before its entries, so copying a directory first creates
		// the empty folder its files are then copied into; the first path is the project root
		// itself, which relativizes to an empty string and so resolves to the temp root. The cast
		// turns the stream's iterator method into an Iterable for the for-each.
		for (Path from : (Iterable<Path>) Files.walk(project)::iterator) {
			Files.copy(from, temp.getRoot().toPath().resolve(project.relativize(from).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		Path config = temp.getRoot().toPath().resolve("config.json");
		// Points data capture at a plain HTML file instead of a view URL, reading and writing the
		// config as UTF-8.
		Files.write(config, new String(Files.readAllBytes(config), "UTF-8").replace(DATA_CAPTURE, "http://localhost:18080/files/datacapture.html").getBytes("UTF-8"));
		content.server.stop();
		// The new server serves the rewritten copy on the same port the app's URLs name.
		content.server = ContentServer.start(temp.getRoot(), 18080);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device device = new Device(main);
		assertTrue("no push prompt", device.settle(() -> dialog(main, R.string.str_push) != null && text(main, "rTitle") != null, 30000));
		assertEquals(null, running(device, InfinityActivity.class));
	}

	@Test
	public void firstStartWithoutNetworkLeavesNoSplashOpen() throws Exception {
		// Connectivity is cut two ways: the shadow reports no active network and the server is
		// stopped.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		content.server.stop();
		// "Later" gives the start up: MainActivity and its fake splash close.
		ActivityController<MainActivity> given = Robolectric.buildActivity(MainActivity.class).setup();
		Device device = new Device(given.get());
		// Waits for both the fake splash and the no-connection dialog, the dialog found by its
		// title string resource.
		assertTrue(device.settle(() -> running(device, FakeSplashscreenActivity.class) != null && dialog(given.get(), R.string.dialogs_noConnection_title) != null, 20000));
		// The dialog's positive button carries the choice that gives up the start.
		dialog(given.get(), R.string.dialogs_noConnection_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(device.settle(() -> given.get().isFinishing(), 5000));
		// finish() only marks the activity as finishing here, so the rest of its lifecycle is
		// driven through the controller; the fake splash must then close too.
		given.pause().stop().destroy();
		assertTrue("the fake splash stayed open", device.settle(() -> running(device, FakeSplashscreenActivity.class) == null, 10000));

		// The network comes back: start-up runs again under the one fake splash, which closes once the root is up.
		Set<Activity> splashes = new HashSet<>();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device again = new Device(main);
		// addSplashes always returns true, so it does not gate the wait; it only records each fake
		// splash running at every poll.
		assertTrue(again.settle(() -> addSplashes(splashes, again) && dialog(main, R.string.dialogs_noConnection_title) != null, 20000));
		// The server is back on the original project before the network is reported connected.
		content.server = ContentServer.start(new File("stubs/server/project"), 18080);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The broadcast tells the app's receivers that the network changed.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue("a fake splash stayed open", again.settle(() -> addSplashes(splashes, again) && text(main, "rTitle") != null
				&& running(again, FakeSplashscreenActivity.class) == null, 30000));
		// One distinct instance across both waits means the retry reused the fake splash rather
		// than opening another.
		assertEquals(1, splashes.size());
	}

	@Test
	public void startSetsUpTheServedGeofencesOnceAndDropsThoseThatLeftTheList() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The geofence titles live in this preferences file; the entry named closed stands for a
		// fence that the served list does not hold.
		SharedPreferences fences = app.getSharedPreferences("com.example.android.location.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		// commit writes synchronously, so the entry is there before the app starts reading.
		fences.edit().putString("closed", "A fence of an earlier start").commit();
		// Where the app keeps the downloaded fence list; the test checks only its presence and
		// content.
		File kept = new File(app.getFilesDir(), "geofencejson.txt");
		// A server with nothing to give: the list is missing (404), which changes nothing stored.
		content.server.stop();
		// temp.newFolder() is empty, so every request to this server fails, the geofence list
		// included.
		content.server = ContentServer.start(temp.newFolder(), 18080);
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device device = new Device(first);
		// Waits for the offline dialog and for the Geofence FAILED log of the missing list.
		assertTrue(device.settle(() -> dialog(first, R.string.dialogs_noConnection_title) != null
				&& ShadowLog.getLogsForTag("Geofence").stream().anyMatch(log -> log.msg.equals("FAILED")), 20000));
		// setup() runs again when the connection comes back; the list is not asked for again.
		content.server.stop();
		content.server = ContentServer.start(new File("stubs/server/project"), 18080);
		// Broadcast on the first activity so it retries start-up against the restored server.
		first.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(device.settle(() -> text(first, "rTitle") != null, 30000));
		// Map.toString of the one remaining entry: the failed fetch and the retry left the stored
		// titles untouched.
		assertEquals("{closed=A fence of an earlier start}", fences.getAll().toString());
		assertFalse(kept.exists());

		// A later start keeps the list, stores each fence's title, drops the one that left the list and adds the fences.
		Device later = new Device(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Waits until the requester logs anything, which the next assertions take as the fences
		// having been handed on.
		assertTrue(later.settle(() -> !ShadowLog.getLogsForTag("GeofenceRequester").isEmpty(), 30000));
		// Copied into a TreeMap so the keys print in sorted order; closed is gone and the three
		// served fences' titles are in.
		assertEquals("{office=Sample Daily office, park=City park, station=Central station}", new TreeMap<>(fences.getAll()).toString());
		// The kept file must equal the served geofences.json, both read with the platform charset.
		assertEquals(new String(Files.readAllBytes(new File("stubs/server/project/files/geofences.json").toPath())), new String(Files.readAllBytes(kept.toPath())));
		// Play Services is missing here: its client refuses the fences, and the requester reports it.
		assertEquals(1, ShadowLog.getLogsForTag("GeofenceRequester").size());
	}

	/** Adds each fake splash running to splashes. */
	static boolean addSplashes(Set<Activity> splashes, Device device) {
		// Looks at every controller Device tracks, finishing or not.
		for (ActivityController<? extends Activity> controller : device.running) {
			if (controller.get() instanceof FakeSplashscreenActivity) {
				splashes.add(controller.get());
			}
		}
		// Always true, so it can sit in an && chain for its side effect without changing the
		// wait's outcome.
		return true;
	}

	@Test
	public void rotatingTheRootRebuildsItInPlaceAndRunsItsRotateEvents() throws Exception {
		// The controller is kept so configurationChange can be sent to this same activity.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Device device = new Device(main);
		assertTrue(device.settle(() -> text(main, "rTitle") != null && running(device, InfinityActivity.class) != null, 30000));
		// Holds the portrait title view so its text can be checked after the rebuild has replaced
		// it.
		TextView portraitTitle = main.templateFragment.getView().findViewWithTag("rTitle");
		// Adds landscape to the current qualifiers for the configuration change.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// The result is not checked; the call only gives the work queued by the change time to
		// run.
		device.settle(() -> true, 3000);
		assertSame(main, controller.get()); // no second start-up: no configuration download, no splash
		assertEquals("Rotated", portraitTitle.getText().toString()); // onRotate ran, before the rebuild
		ViewGroup.MarginLayoutParams title = (ViewGroup.MarginLayoutParams) main.templateFragment.getView().findViewWithTag("rTitle").getLayoutParams();
		// The four values are joined into one string so a mismatch shows them all at once.
		assertEquals("15,3,441,19", title.leftMargin + "," + title.topMargin + "," + title.width + "," + title.height);
	}

	/** Keeps the first activity of the type seen running, so a later look still has it once it has closed. */
	static <T extends Activity> boolean seen(T[] box, Device device, Class<? extends T> type) {
		// Only an empty slot is filled, so the first match sticks even when later polls would find
		// nothing.
		if (box[0] == null) {
			box[0] = running(device, type);
		}
		return box[0] != null;
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T running(Device device, Class<T> type) {
		// Walks from the end so the most recently tracked match wins; the exact class check
		// excludes subclasses, so InfinityActivity does not match MainActivity or the splash.
		for (int i = device.running.size() - 1; i >= 0; i--) {
			Activity activity = device.running.get(i).get();
			if (activity.getClass() == type && !activity.isFinishing()) {
				return (T) activity;
			}
		}
		// Null when no unfinished activity of that class is tracked.
		return null;
	}

	static String text(InfinityActivity activity, String tag) {
		// Each step yields null when the fragment, its view or the tagged view does not exist yet,
		// so conditions can poll it before the screen is built.
		ViewGroup root = activity.templateFragment == null ? null : (ViewGroup) activity.templateFragment.getView();
		// The generic findViewWithTag result is cast to TextView on assignment.
		TextView view = root == null ? null : root.findViewWithTag(tag);
		return view == null ? null : view.getText().toString();
	}

	static Object image(Activity activity) {
		// Expects the content frame's first child to be an ImageView; the drawable stays null
		// until the image is set.
		return ((ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getDrawable();
	}

	static AlertDialog dialog(Activity activity, int title) {
		// getShownDialogs also holds dialogs already dismissed, hence the isShowing check.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& activity.getString(title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		// Null when no showing AlertDialog carries that title.
		return null;
	}
}
