package com.sollario.infinity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import contentserver.ContentServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the device around an activity under Robolectric: runs the main looper along with real time
 * (downloads finish on background threads), builds each activity it starts, and hands the results of
 * those that finish back to it.
 */
public class Device {
	public final Activity main;
	/**
	 * running and requests are parallel lists: index i of each belongs to the same child, and
	 * removal by index relies on that.
	 */
	public final ArrayList<ActivityController<? extends Activity>> running = new ArrayList<>();
	protected final ArrayList<ShadowActivity.IntentForResult> requests = new ArrayList<>();
	/** When false, started activities are left for the test to look at (shadowOf(main).getNextStartedActivity...). */
	public boolean runStartedActivities = true;

	/**
	 * The content server stand-in on port 18080 for each test, as {@code @Rule public Device.Server content = new Device.Server();}:
	 * started on the sample project, and whatever server the field holds when the test ends is stopped
	 * (a test may stop it and put another in its place).
	 */
	public static class Server extends ExternalResource {
		/**
		 * The server that after() stops; a test may replace it.
		 */
		public ContentServer server;

		static {
			// Android's HttpURLConnection writes a POST body without setDoOutput(true), the JVM's refuses to:
			// the Adobe library's hits (POST /b/ss/...) get it here, from the first test on, so none queue up.
			try {
				// Made before the factory is set, so it keeps the JVM's own http handler and the
				// connections below do not loop back into the factory.
				URL jvm = new URL("http://localhost/");
				// Other protocols get null and so keep the default handler. A factory can be set
				// once per JVM: a second call throws an Error, which is caught, and the first
				// factory stays.
				URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
					@Override
					protected URLConnection openConnection(URL url) throws IOException {
						URLConnection connection = new URL(jvm, url.toString()).openConnection();
						// Only these paths are opened for output; every other request keeps the
						// JVM's default.
						connection.setDoOutput(url.getPath().startsWith("/b/ss/"));
						return connection;
					}
				});
			} catch (Error | MalformedURLException setOncePerJvm) {
			}
		}

		@Override
		protected void before() throws Throwable {
			// The project folder is read relative to the working directory.
			server = ContentServer.start(new File("stubs/server/project"), 18080);
		}

		@Override
		protected void after() {
			server.stop();
		}
	}

	public Device(Activity main) {
		this.main = main;
	}

	/** Runs the looper until done holds and nothing has changed for half a second, or the time is up. True when done held. */
	public boolean settle(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		int quietRounds = 0;
		long end = System.currentTimeMillis() + timeoutMillis;
		// Five quiet rounds of 100 ms real sleep make the half second. Each round also moves the
		// looper's clock on by 100 ms.
		while (System.currentTimeMillis() < end && quietRounds < 5) {
			// Read before idling, so work that was already queued counts as a change even when
			// idling clears it.
			boolean pending = !looper.isIdle();
			looper.idleFor(Duration.ofMillis(100));
			pending |= runStartedActivities && runStartedActivities();
			// Pending work or a false done starts the count again.
			quietRounds = done.getAsBoolean() && !pending ? quietRounds + 1 : 0;
			// A real sleep lets background threads, such as downloads, post their results.
			Thread.sleep(100);
		}
		// Checked again, so a timeout reports whether done holds at that moment.
		return done.getAsBoolean();
	}

	/** Builds each activity started since the last call and hands back the results of those that finished. */
	protected boolean runStartedActivities() {
		boolean changed = false;
		ShadowActivity.IntentForResult request;
		while ((request = shadowOf(main).getNextStartedActivityForResult()) != null) {
			changed = true;
			Intent intent = request.intent;
			System.out.println("Started " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction())
					+ " (request " + request.requestCode + ")" + extras(intent));
			// An intent with no component, named by action only, is printed but not run.
			if (intent.getComponent() != null) {
				try {
					running.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
					// Added only when the build works, which keeps requests aligned with running.
					requests.add(request);
				} catch (Throwable t) {
					System.out.println("  could not run it: " + t);
				}
			}
		}
		// Walks backwards so that removing by index does not skip the next child.
		for (int i = running.size() - 1; i >= 0; i--) {
			Activity child = running.get(i).get();
			if (child.isFinishing()) {
				changed = true;
				ShadowActivity.IntentForResult started = requests.remove(i);
				running.remove(i);
				System.out.println("Finished " + child.getClass().getSimpleName() + " with result " + shadowOf(child).getResultCode());
				// A negative request code means the child was started without asking for a result,
				// so none is sent back.
				if (started.requestCode >= 0) {
					shadowOf(main).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
				}
			}
		}
		return changed;
	}

	protected static String extras(Intent intent) {
		StringBuilder text = new StringBuilder();
		if (intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) {
				text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
			}
		}
		return text.toString();
	}
}
