// Stands in for launching the app on a device: starts the content server stand-in, runs MainActivity
// under Robolectric until start-up has settled (running the activities it starts, such as the splash,
// and handing their results back), prints the visible views and writes a PNG of the window to
// target/start-screen.png. Not a test (surefire skips the name); run it through main().
package contentserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.fragments.TemplateFragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void showStartScreen() throws Exception {
		ContentServer server = ContentServer.start(new File("stubs/server/project"), 18080);
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			ViewGroup root = settle(activity);
			View decor = activity.getWindow().getDecorView();
			print(decor, 0);
			writePng(decor, new File("target/start-screen.png"));
			assertTrue("the template fragment showed no views", root != null && root.getChildCount() > 0);
		} finally {
			server.stop();
		}
	}

	/**
	 * Runs the main looper, moving its clock along with real time, for at most 30 s: until the
	 * template fragment's view has children and nothing new has arrived from the background or from
	 * the started activities for 1 s.
	 */
	protected ViewGroup settle(MainActivity activity) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		ArrayList<Started> started = new ArrayList<Started>();
		ViewGroup root = null;
		int quietRounds = 0;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && quietRounds < 10) {
			boolean pending = !looper.isIdle();
			looper.idleFor(Duration.ofMillis(100));
			pending |= runStartedActivities(activity, started);
			root = templateRoot(activity);
			quietRounds = (root != null && root.getChildCount() > 0 && !pending) ? quietRounds + 1 : 0;
			Thread.sleep(100);
		}
		return root;
	}

	/** An activity the main activity started, running beside it. */
	protected static class Started {
		ActivityController<? extends Activity> controller;
		ShadowActivity.IntentForResult request;
	}

	/**
	 * Builds each activity the main activity has started since the last call, as the device would,
	 * and hands the results of those that finished back to it. True when anything started or ended.
	 */
	protected boolean runStartedActivities(MainActivity main, ArrayList<Started> running) {
		boolean changed = false;
		ShadowActivity.IntentForResult request;
		while ((request = shadowOf(main).getNextStartedActivityForResult()) != null) {
			changed = true;
			Intent intent = request.intent;
			System.out.println("Started " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction())
					+ " (request " + request.requestCode + ")" + extras(intent));
			if (intent.getComponent() != null) {
				try {
					Started started = new Started();
					started.request = request;
					started.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
					running.add(started);
				} catch (Throwable t) {
					System.out.println("  could not run it: " + t);
				}
			}
		}
		for (Started started : new ArrayList<Started>(running)) {
			Activity child = started.controller.get();
			if (child.isFinishing()) {
				changed = true;
				running.remove(started);
				System.out.println("Finished " + child.getClass().getSimpleName() + " with result " + shadowOf(child).getResultCode());
				if (started.request.requestCode >= 0) {
					shadowOf(main).receiveResult(started.request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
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

	protected ViewGroup templateRoot(MainActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof TemplateFragment && fragment.getView() instanceof ViewGroup) {
				return (ViewGroup) fragment.getView();
			}
		}
		return null;
	}

	protected void print(View view, int depth) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		Class<?> type = view.getClass();
		while (type.getSimpleName().isEmpty()) {
			type = type.getSuperclass();
		}
		StringBuilder line = new StringBuilder("  ".repeat(depth)).append(type.getSimpleName());
		if (view.getTag() != null) {
			line.append(" tag=").append(view.getTag());
		}
		if (view instanceof TextView) {
			line.append(" text=\"").append(((TextView) view).getText()).append('"');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), depth + 1);
			}
		}
	}

	protected void writePng(View view, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartScreen.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
