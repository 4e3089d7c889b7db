/*
 * Opens template activities under Robolectric while the content server rule runs. Each test then
 * lets Device.settle run the looper until a named text view has been filled from the downloaded
 * view. One test loads a view by its id and checks its text. The other opens a light box with a
 * width and height and checks the window size in pixels, along with its title.
 */
package com.sollario.infinity.activities;

import static com.sollario.infinity.activities.StartUpTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowManager;

import com.sollario.infinity.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The template activities: a view downloaded by its id, a light box of a given size. */
@RunWith(RobolectricTestRunner.class)
public class InfinityActivityTest {
	static final String LONG_TEXT = "A scrolling column of text: the cell is twice as tall as its scroll view.";
	@Rule
	public Device.Server content = new Device.Server();

	static InfinityActivity open(Class<? extends InfinityActivity> type, Intent intent) {
		// setClass points the given intent at the activity type, so callers only need to add the
		// extras.
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	@Test
	public void showsTheViewItDownloads() throws Exception {
		InfinityActivity activity = open(InfinityActivity.class, new Intent().putExtra("viewIdDownload", "second"));
		assertTrue(new Device(activity).settle(() -> text(activity, "sLong") != null, 20000));
		assertEquals(LONG_TEXT, text(activity, "sLong"));
	}

	@Test
	public void lightBoxTakesTheSizeItIsGiven() throws Exception {
		InfinityActivity box = open(LightBoxActivity.class, new Intent().putExtra("viewIdDownload", "about")
				.putExtra("lightBox", true).putExtra("width", "300").putExtra("height", "260"));
		assertTrue(new Device(box).settle(() -> text(box, "aTitle") != null, 20000));
		// The width and height extras are in dp. At density 2, "300" should give a window 600
		// pixels wide, and "260" a window 520 pixels tall.
		float density = box.getResources().getDisplayMetrics().density;
		WindowManager.LayoutParams window = box.getWindow().getAttributes();
		assertEquals(Math.round(300 * density), window.width);
		assertEquals(Math.round(260 * density), window.height);
		assertEquals("About Sample Daily", text(box, "aTitle"));
	}
}
