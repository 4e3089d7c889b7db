/*
 * Brings up MainActivity before each test against the content server and waits until the root
 * screen's title view exists and the subscription manager is set, then checks what that start
 * produced: configuration values on InfinityApplication, the root screen, the later view
 * downloads, sign-in, analytics hits, the tablet login popup and show-once bookkeeping. view and
 * text read tagged views from the TemplateFragment in fragment_holder; popup searches the running
 * LightBoxActivity instances for the login view and remembers the one it finds.
 */
package com.sollario.infinity.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.sollario.infinity.Device;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.fragments.TemplateFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/** The start-up chain of MainActivity against the content server, and the services it sets up. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {
	@Rule
	public Device.Server content = new Device.Server();
	/**
	 * These three are filled by start before each test; app is the singleton that the activity's
	 * start-up configures.
	 */
	MainActivity main;
	Device device;
	InfinityApplication app;

	@Before
	public void start() throws Exception {
		// Must run before the activity is built, so this start sets tracking up afresh instead of
		// reusing the former test's static application.
		ForgetTracking.forget();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		device = new Device(main);
		app = InfinityApplication.getInstance();
		// Both conditions must hold, since the tests below use the root views and the subscription
		// manager.
		assertTrue("root screen not built", device.settle(() -> view("rTitle") != null && app.mSubscriptionManager != null, 30000));
	}

	/** TrackingMinion keeps its application in a static; drop the one a former test set up. */
	static class ForgetTracking extends TrackingMinion {
		static void forget() {
			application = null;
		}
	}

	View view(String tag) {
		// The fragment can be absent or have no view yet, and either case gives null.
		TemplateFragment fragment = (TemplateFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
		return fragment != null && fragment.getView() != null ? fragment.getView().findViewWithTag(tag) : null;
	}

	String text(String tag) {
		// Unlike view, this expects the tagged view to exist and to be a TextView.
		return ((TextView) view(tag)).getText().toString();
	}

	@Test
	public void startUpFetchesConfigurationsAndBuildsRootScreen() throws Exception {
		assertEquals("http://localhost:18080/API/login.aspx", app.purchasesURL);
		assertEquals("[ed-1]", app.purchaseOptions.get("pub-1").freeEditions.toString());
		assertEquals("UA-0000-1", app.trackingConfigs.get(0).providerId_1);
		assertEquals("Sample Daily", text("rTitle"));
		assertTrue(((ViewGroup) view("root")).getChildCount() > 10);
		// The user closes the data capture screen; the rest of config.json's views then download.
		device.settle(() -> device.running.stream().anyMatch(c -> c.get().getClass() == InfinityActivity.class), 20000);
		device.running.stream().filter(c -> c.get().getClass() == InfinityActivity.class).forEach(c -> c.get().finish());
		// The key set is the failure message, so a timeout shows which views did arrive.
		assertTrue(app.cachedTemplates.keySet().toString(), device.settle(() -> app.cachedTemplates.keySet().containsAll(
				Arrays.asList("root", "reader", "second", "about", "login")), 30000));
		assertEquals("about", app.cachedTemplates.get("about").rootIdentifier);
	}

	@Test
	public void loginFormAcceptsReaderAndRefusesWrongPassword() throws Exception {
		// ed-1 is among pub-1's free editions, as read in the start-up test, so access needs no
		// sign-in while ed-2 does.
		assertTrue(app.isAccessAllowed("pub-1", "ed-1"));
		assertFalse(app.isAccessAllowed("pub-1", "ed-2"));
		signIn("wrong");
		assertTrue(device.settle(() -> text("rTitle").equals("Sign-in failed"), 20000));
		assertFalse(app.mSubscriptionManager.getLoginManager().isLoggedIn());
		// A second attempt on the same form, now with the right password.
		signIn("secret");
		assertTrue(device.settle(() -> text("rTitle").equals("Signed in"), 20000));
		assertTrue(app.mSubscriptionManager.getLoginManager().isLoggedIn());
		SharedPreferences settings = app.getSharedPreferences("appSettings", Context.MODE_PRIVATE); // the sign-in is kept, the password is not
		assertTrue(settings.getBoolean("loggedIn", false) && !settings.contains("loginPassword"));
		// Once signed in, the edition that was refused before is allowed.
		assertTrue(app.isAccessAllowed("pub-1", "ed-2"));
	}

	/**
	 * Fills the user and password fields and taps the submit view, as a user would.
	 */
	void signIn(String password) {
		((TextView) view("rUser")).setText("reader");
		((TextView) view("rPass")).setText(password);
		view("rGo").performClick();
	}

	@Test
	public void tappedTitleIsTrackedOnTheConfiguredTracker() throws Exception {
		// sentHits is static and outlives a test, so it is emptied before the tap.
		Tracker.sentHits.clear();
		view("rTitle").performClick();
		assertTrue(device.settle(() -> !Tracker.sentHits.isEmpty(), 20000));
		// The last hit is the one the tap sent.
		Map<String, String> hit = Tracker.sentHits.get(Tracker.sentHits.size() - 1);
		assertEquals("UA-0000-1", hit.get("&tid"));
		// &ec, &ea, &el and &ev are the Measurement Protocol event category, action, label and
		// value; &tid above is the tracking id.
		assertEquals("Custom/tap/title/1", hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") + "/" + hit.get("&ev"));
	}

	// Popup URLs are split into their query parameters (StaticUtils.splitQuery) by MainActivity and EventMinion.

	@Test
	@Config(qualifiers = "xlarge-port")
	public void tabletLoginPopupIsRebuiltAtTabletSize() throws Exception {
		// popup sets lightBox as a side effect when it finds the login box.
		assertTrue(device.settle(() -> popup("lTitle") != null, 20000));
		assertEquals("http://localhost:18080/API/get_sub_project.aspx?viewid=login&width=600&height=800",
				lightBox.getIntent().getStringExtra("viewIdDownload"));
	}

	/**
	 * Set by popup; null until a login LightBoxActivity has been found.
	 */
	Activity lightBox;

	View popup(String tag) {
		for (ActivityController<? extends Activity> controller : device.running) {
			Activity child = controller.get();
			// Only a light box whose download URL names the login view counts.
			if (child instanceof LightBoxActivity && child.getIntent().getStringExtra("viewIdDownload").contains("viewid=login")) {
				lightBox = child;
				return child.getWindow().getDecorView().findViewWithTag(tag);
			}
		}
		return null;
	}

	@Test
	public void showOnceRemembersEachPopupGivenByUrl() throws Exception {
		// The events go straight through the fragment's event minion, with no tap involved.
		TemplateFragment fragment = (TemplateFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
		for (String id : new String[]{"about", "second"}) {
			Event event = new Event();
			event.actionType = "loadView";
			event.params.put("viewid", "http://localhost:18080/API/get_sub_project.aspx?viewid=" + id + "&width=0&height=0");
			// showOnce is 1 for both, so each view is to be recorded as shown.
			event.params.put("showOnce", "1");
			fragment.viewMaker.eventMinion.doEvent(event, null, view("root"), "root", fragment.viewMaker.configFor("root"), "root");
		}
		// The stored keys are the viewid values taken from each URL, not the whole URLs.
		assertEquals(new HashSet<String>(Arrays.asList("about", "second")), main.getSharedPreferences("shownViews", Context.MODE_PRIVATE).getAll().keySet());
	}
}
