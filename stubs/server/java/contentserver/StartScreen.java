// Stands in for launching the app on a device: starts the content server stand-in, runs MainActivity
// under Robolectric until start-up has settled (Device runs the activities it starts, such as the splash,
// and hands their results back), prints the visible views and writes a PNG of the window to
// target/start-screen.png. Not a test (surefire skips the name); run it through main().
package contentserver;

import static org.junit.Assert.assertTrue;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinity.Device;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void showStartScreen() throws Exception {
		ContentServer server = ContentServer.start(new File("stubs/server/project"), 18080);
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			new Device(activity).settle(() -> templateRoot(activity) != null && templateRoot(activity).getChildCount() > 0, 30000);
			ViewGroup root = templateRoot(activity);
			View decor = activity.getWindow().getDecorView();
			print(decor, 0);
			writePng(decor, new File("target/start-screen.png"));
			assertTrue("the template fragment showed no views", root != null && root.getChildCount() > 0);
		} finally {
			server.stop();
		}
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
