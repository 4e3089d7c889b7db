/*
 * Checks that views served by the local content server are built into the expected widgets and
 * that their events behave, under Robolectric at xhdpi. Most tests call open with a view id, which
 * starts an InfinityActivity and waits for that view's root tag, leaving activity, controller and
 * device pointing at the new screen. Two tests start from MainActivity instead. Assertions find
 * views by tag through view and find, and reach the TemplateFragment's ViewMaker for
 * configurations and chosen states. They compare margins and sizes scaled by D, and tests that
 * change a configuration rebuild through remakeListener.refresh before asserting.
 */
package com.sollario.infinity.viewmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollario.infinity.Device;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.components.Foreground;
import com.sollario.infinity.components.adapters.ContentAdapter;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.components.viewmaker.minions.FontsMinion;
import com.sollario.infinity.concurrent.TemplateTask;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.widgets.AdvertView;
import com.sollario.infinity.widgets.InfinityEllipsizingTextView;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.InfinityVideoView;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.MiniFlipView;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ScrollingTextView;
import com.sollario.infinity.widgets.ShapeView;
import com.sollario.infinity.widgets.TabViewWidget;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * The jobs of ViewMaker, its minions and the widgets as the app joins them: an InfinityActivity opened
 * with viewIdDownload (as loadView opens a screen) shows the sample view in a TemplateFragment, and
 * the views' events run through EventMinion. xhdpi, so positions in px are dp x 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class TemplateViewsTest {
	/**
	 * xhdpi maps 1 dp to 2 px, so expected template units are multiplied by D; 20 dp text is 40
	 * px.
	 */
	protected static final int D = 2;
	@Rule
	public Device.Server content = new Device.Server();
	protected InfinityActivity activity;
	protected ActivityController<InfinityActivity> controller;
	protected Device device;

	@Test
	public void rootBuildsEachComponentAtItsPlaceInItsDefaultState() throws Exception {
		open("root");
		assertTrue(view("root") instanceof RelativeLayout);
		assertEquals(0xFFFAFAFA, ((ColorDrawable) view("root").getBackground()).getColor());
		// types and tags are paired by index; each tagged view must be an instance of the class at
		// the same index.
		Class<?>[] types = {InfinityEllipsizingTextView.class, ImageView.class, ShapeView.class, ShapeView.class, ShapeView.class,
				Button.class, EditText.class, InfinityRecyclerView.class};
		String[] tags = {"rTitle", "rLogo", "rShape", "rCircle", "rVLine", "rSecond", "rUser", "rNews"};
		for (int i = 0; i < tags.length; i++) {
			assertTrue(tags[i], types[i].isInstance(view(tags[i])));
		}
		TextView title = (TextView) view("rTitle");
		// At D = 2 the expected place of 10, 5 with size 300 by 28 becomes margins 20, 10 and size
		// 600 by 56 px.
		assertPlace(title, 10, 5, 300, 28);
		assertEquals("Sample Daily", title.getText().toString());
		assertEquals(0xFF0D47A1, title.getCurrentTextColor());
		assertEquals(20f * D, title.getTextSize(), 0.01f);
		assertEquals(4 * D, title.getPaddingLeft());
		assertPlace(view("rNews"), 10, 215, 300, 250);
		assertEquals(0xFF37474F, ((ColorDrawable) view("rSecond").getBackground()).getColor());
		assertEquals("User name", ((TextView) view("rUser")).getHint().toString());
		// The bit test passes whenever the password variation is set, whatever class bits come
		// with it.
		assertTrue((((TextView) view("rPass")).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		assertEquals("rUser", viewMaker().usernameField);
		ShapeView shape = (ShapeView) view("rShape");
		assertEquals("#2E7D32", shape.backgroundColour);
		assertEquals(12f * D, shape.cornerRadius, 0.01f);
		assertEquals("1", shape.opacity);
		ShapeView circle = (ShapeView) view("rCircle");
		assertEquals("#1565C0", circle.foregroundColour);
		assertEquals(Boolean.TRUE, circle.keepAspectRatio);
		File font = new File(activity.getFilesDir(), "fonts/DejaVuSansMono-Oblique"); // fontURL: downloaded, then set on the label
		// The font downloads in the background, so the wait ends only once the file exists and the
		// title's typeface is the one FontsMinion returns for that file name.
		assertTrue(device.settle(() -> font.exists() && title.getTypeface() == FontsMinion.getTypeface(activity, font.getName()), 30000));
	}

	@Test
	public void hiddenAndOpacityBindingsApplyWhenTheViewIsBuilt() throws Exception {
		open("root"); // the sample has neither binding: give them to two default states and rebuild, as "refresh" does
		viewMaker().configFor("rSay").portraitStates.get("default").bindings.put("hidden", "true");
		viewMaker().configFor("rSecond").portraitStates.get("default").bindings.put("opacity", "0.5");
		viewMaker().remakeListener.refresh();
		assertEquals(View.GONE, view("rSay").getVisibility());
		// Opacity 0.5 of 255 is about 127, 0x7F, allowing 1 for rounding.
		assertEquals(0x7F, ((ColorDrawable) view("rSecond").getBackground()).getAlpha(), 1);
		// rMove has no binding and must stay visible.
		assertEquals(View.VISIBLE, view("rMove").getVisibility());
	}

	@Test
	public void secondBuildsTheOtherComponentTypes() throws Exception {
		open("second");
		Class<?>[] types = {ScrollView.class, HorizontalScrollView.class, ScrollingTextView.class, Spinner.class, AdvertView.class,
				PuzzleView.class, MiniFlipView.class, InfinityRecyclerView.class, InfinityWebView.class, InfinityVideoView.class, TabViewWidget.class};
		String[] tags = {"sScroll", "sHScroll", "sText", "sDrop", "sAd", "sPuzzle", "sFlip", "sTable", "sWeb", "sVideo", "sTabs"};
		for (int i = 0; i < tags.length; i++) {
			assertTrue(tags[i], types[i].isInstance(view(tags[i])));
		}
		assertPlace(view("sLong"), 4, 4, 137, 232);
		// The scrolling label's text is held by its inner textView.
		assertEquals("Tap here to reload the news feed into the table.", ((ScrollingTextView) view("sText")).textView.getText().toString());
		// The dropdown's default state offers three entries.
		assertEquals(3, ((Spinner) view("sDrop")).getAdapter().getCount());
		TabViewWidget tabs = (TabViewWidget) view("sTabs");
		assertEquals("About", ((TextView) tabs.getChildAt(1)).getText().toString());
	}

	@Test
	public void newsListPicksEachRowTemplateByTheKindRule() throws Exception {
		open("root");
		// assertRows compares the tag of each row's first child with a prefix, in row order.
		RecyclerView list = newsRows(4);
		assertRows(list, "rowEd_", "rowNews_", "rowEd_", "rowNews_"); // kind 1, 2, 1, 2
		ViewGroup edition = (ViewGroup) list.getChildAt(0);
		// The row is 64 template units plus 2 twice, 68 dp, which is 136 px at D.
		assertEquals((64 + 2 * 2) * D, edition.getLayoutParams().height);
		assertEquals("2 December 2026", text(edition, "edName_"));
		assertEquals("Buy 2 December 2026", text(edition, "edBuy_"));
		assertTrue(find(edition, "edBar_") instanceof ProgressBarTextView);
		assertEquals("Harbour reopens after the storm", text((ViewGroup) list.getChildAt(1), "nwTitle_"));
	}

	@Test
	public void listWhoseTemplatesFlagNoDefaultStillPicksRowsByRule() throws Exception {
		open("root");
		RecyclerView.Adapter<?> first = newsRows(4).getAdapter();
		// The news row template loses its default flag, then rRefresh rebuilds the list, whose
		// rows must still follow the kind rule.
		viewMaker().configFor("rNews").portraitStates.get("default").templates.get("rowNews").isDefault = false;
		view("rRefresh").performClick();
		RecyclerView list = ((InfinityRecyclerView) view("rNews")).recyclerView;
		// The adapter must be a new one, not the first, before the rows are checked.
		assertTrue(device.settle(() -> list.getAdapter() != first && list.getChildCount() == 4, 30000));
		assertRows(list, "rowEd_", "rowNews_", "rowEd_", "rowNews_"); // the template without rules is the default, not the first one
	}

	@Test
	public void autoScrollingListKeepsEachRowsTemplateOnLaterPasses() throws Exception {
		open("root");
		ContentAdapter adapter = (ContentAdapter) newsRows(4).getAdapter();
		adapter.autoScroll = true;
		for (int row = 0; row < 4; row++) {
			// With autoScroll on, positions past the four rows wrap, so position row + 4 must have
			// the view type of row, e.g. 5 that of 1.
			assertEquals(adapter.getItemViewType(row), adapter.getItemViewType(row + 4));
		}
	}

	@Test
	public void componentWithSubviewsAndRowTemplatesKeepsBoth() throws Exception {
		// An anonymous TemplateTask subclass reaches parseComponent, feeding it one component with
		// a subview and a row template and an empty map of known views.
		ViewConfiguration list = new TemplateTask() {
			ViewConfiguration parse(String json) throws Exception {
				return parseComponent(new JSONObject(json), new HashMap<String, ViewConfiguration>());
			}
		}.parse("{\"identifier\":\"list\",\"subviews\":[{\"identifier\":\"empty\"}],\"templates\":[{\"id\":\"row\",\"template\":{\"identifier\":\"row\"}}]}");
		assertEquals("[empty]", list.childViews.toString());
		// The subview stays in childViews while childTemplates holds both ids; the TreeSet sorts
		// the keys so the string does not depend on map order.
		assertEquals("[empty, row]", new TreeSet<>(list.childTemplates.keySet()).toString());
	}

	@Test
	public void loadViewSwapsTheTargetForTheViewInPlace() throws Exception {
		open("second");
		// sFlip's event loads the about view into sSlot; the wait ends when about's title tag
		// appears in the window.
		view("sFlip").performClick();
		assertTrue(device.settle(() -> view("aTitle") != null, 30000));
		View slot = view("sSlot");
		assertTrue(slot instanceof RelativeLayout && slot.findViewWithTag("aTitle") != null);
		assertEquals("about", viewMaker().configFor("sSlot").identifier);
		// The slot keeps its own place, 140, 342 at 70 by 70 dp, while its configuration becomes
		// about's.
		assertPlace(slot, 140, 342, 70, 70);
		assertEquals(0xFFFAFAFA, ((ColorDrawable) slot.getBackground()).getColor());
	}

	@Test
	public void loadViewOpensAScreenShowingTheView() throws Exception {
		open("root");
		view("rAbout").performClick();
		// open turned runStartedActivities off, so the LightBox intent can be read from the
		// activity's shadow.
		Intent lightBox = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LightBoxActivity.class.getName(), lightBox.getComponent().getClassName());
		assertEquals("about", lightBox.getStringExtra("viewIdDownload"));
		assertEquals("300", lightBox.getStringExtra("width"));
		view("rSecond").performClick();
		// With runStartedActivities on, rSecond's screen must be running as the only activity, its
		// window holding second's sScroll.
		device.runStartedActivities = true;
		assertTrue(device.settle(() -> device.running.size() == 1
				&& device.running.get(0).get().getWindow().getDecorView().findViewWithTag("sScroll") != null, 30000));
		assertEquals("second", device.running.get(0).get().getIntent().getStringExtra("viewIdDownload"));
	}

	@Test
	public void changeStateAppliesOnlyWhenItsRuleHolds() throws Exception {
		open("root");
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The current network info is kept so it can be restored after the offline click.
		NetworkInfo online = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		network.setActiveNetworkInfo(null); // $ONLINE == 1 fails
		view("rState").performClick();
		ShapeView shape = (ShapeView) view("rShape");
		// Offline the rule fails and the shape keeps its default colour.
		assertEquals("#2E7D32", shape.backgroundColour);
		network.setActiveNetworkInfo(online);
		view("rState").performClick();
		// Online the selected state applies: its colour, 28 dp corners and opacity 0.8, and
		// chosenStates records it for rShape.
		assertEquals("#C62828", shape.backgroundColour);
		assertEquals(28f * D, shape.cornerRadius, 0.01f);
		assertEquals("0.8", shape.opacity);
		assertEquals("selected", viewMaker().chosenStates.get("rShape"));
	}

	@Test
	public void toggleStateSwitchesBetweenItsTwoStates() throws Exception {
		open("second");
		Spinner drop = (Spinner) view("sDrop");
		view("sPuzzle").performClick();
		assertEquals(2, drop.getAdapter().getCount()); // "open": Latest,Archive
		assertEquals("open", viewMaker().chosenStates.get("sDrop"));
		view("sPuzzle").performClick();
		assertEquals(3, drop.getAdapter().getCount()); // back to "default"
		// Going back to default removes the sDrop entry rather than storing default.
		assertFalse(viewMaker().chosenStates.containsKey("sDrop"));
	}

	@Test
	public void setTextWritesTheTargetLabel() throws Exception {
		open("root");
		view("rSay").performClick();
		assertEquals("Hello from the sample", ((TextView) view("rTitle")).getText().toString());
	}

	@Test
	public void moveViewPlacesTheTargetInTemplateUnits() throws Exception {
		open("root");
		view("rMove").performClick();
		// The move event places rCircle at 140, 44 with size 44 by 44 dp.
		assertPlace(view("rCircle"), 140, 44, 44, 44);
	}

	@Test
	public void openUrlOpensTheLinkOfTheTouchedRow() throws Exception {
		open("root");
		RecyclerView list = newsRows(4);
		// Row 3 is a news row by the kind rule; touching it opens the row's link as an ACTION_VIEW
		// intent.
		find(list.getChildAt(3), "rowNews_").performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:18080/files/images/banner.png", browser.getDataString());
	}

	@Test
	public void refreshDownloadsTheListAgain() throws Exception {
		open("root");
		RecyclerView.Adapter<?> first = newsRows(4).getAdapter();
		view("rRefresh").performClick();
		RecyclerView list = ((InfinityRecyclerView) view("rNews")).recyclerView;
		// The adapter must be replaced and all four rows bound again.
		assertTrue(device.settle(() -> list.getAdapter() != first && list.getChildCount() == 4, 30000));
	}

	@Test
	public void swipeRunsTheViewsGestureEvent() throws Exception {
		open("root");
		View root = view("root");
		// The three events share one down time; the move and the up follow 20 and 40 ms later, so
		// the gesture is fast.
		long t = SystemClock.uptimeMillis();
		int y = 97 * D; // between the shapes and the keyline, so no child takes the touch; a fling to the left is onSwipeLeft
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 220 * D, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120 * D, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20 * D, y + 10, 0)); // 200 dp, a plain swipe
		Intent second = shadowOf(activity).getNextStartedActivityForResult().intent; // onSwipeLeft: loadView second
		assertEquals("second", second.getStringExtra("viewIdDownload"));
	}

	@Test
	public void tapOnAViewWithAGestureRunsItsTouchEventsOnce() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get(); // the app's start loads purchases: ed-1 is free
		device = new Device(activity);
		View read = find(newsRows(4).getChildAt(2), "edRead_"); // onTouch: loadDigitalEdition; onLongPress: removeDownload
		device.runStartedActivities = false;
		// Intents queued while the app started are cleared, so only those from the tap are
		// counted.
		shadowOf(activity).clearNextStartedActivities();
		long t = SystemClock.uptimeMillis();
		read.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		read.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		device.settle(() -> true, 3000);
		// The tap must start one reader: the queue holds the reader intent and nothing after it.
		assertEquals(InfinityReaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		t = SystemClock.uptimeMillis(); // a long press opens no reader
		read.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		device.settle(() -> true, 3000);
		// The up comes after a 3 s settle, well past Android's long-press timeout, so only the
		// long-press event may run.
		read.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		device.settle(() -> true, 3000);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void oneShotTimerFiresOncePerBuildARepeatingOneAgainAfterEachInterval() throws Exception {
		open("root");
		Event about = viewMaker().configFor("rAbout").events.get("onTouch").get(0); // loadView about
		// The loadView event is reused as rAbout's timer event, firing after 100 ms.
		about.params.put("interval", "100");
		viewMaker().configFor("rAbout").events.put("onTimerFired", new ArrayList<>(Arrays.asList(about)));
		viewMaker().remakeListener.refresh(); // the list's rows are bound after the build, each parsing its events
		newsRows(4);
		device.settle(() -> true, 3000);
		// Without timerRepeats the timer fires once for the build: one started activity.
		assertEquals(1, opened());
		about.params.put("timerRepeats", "true");
		viewMaker().remakeListener.refresh();
		device.settle(() -> true, 3000);
		assertTrue(opened() > 1); // timerRepeats: it fires again after each interval
		controller.pause().stop().destroy(); // the screen goes while its timer is pending
		device.settle(() -> true, 1000);
		// After the screen is destroyed, the pending timer must start nothing more.
		assertEquals(0, opened());
	}

	protected int opened() {
		// Drains the shadow's queue of started intents while counting them, so each call starts
		// from an empty queue.
		int opened = 0;
		while (shadowOf(activity).getNextStartedActivity() != null) {
			opened++;
		}
		return opened;
	}

	@Test
	public void rebuildReleasesTheOldBackgroundListeners() throws Exception {
		open("second"); // didEnterForeground
		// Foreground keeps its listeners in a private list, read by reflection; two rebuilds must
		// leave its size unchanged, so each rebuild removes what the previous build added.
		Field field = Foreground.class.getDeclaredField("listeners");
		field.setAccessible(true);
		List<?> listeners = (List<?>) field.get(Foreground.get());
		int registered = listeners.size();
		viewMaker().remakeListener.refresh();
		viewMaker().remakeListener.refresh();
		assertEquals(registered, listeners.size());
	}

	@Test
	public void timerEventFiresAfterItsInterval() throws Exception {
		open("splash");
		TextView text = (TextView) view("spText"); // viewDidLoad wrote "Sample Daily"; the 1 s timer writes "Loading..."
		// The wait allows up to 30 s for the 1 s timer to write its text.
		assertTrue(device.settle(() -> "Loading...".equals(text.getText().toString()), 30000));
	}

	@Test
	public void downloadCompleteMarksTheEditionRowDownloaded() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get(); // the app's start loads purchases: ed-1 is free
		device = new Device(activity);
		// Row 2 is an edition row; its Get button starts the download of ed-1.
		ViewGroup row = (ViewGroup) newsRows(4).getChildAt(2);
		TextView get = (TextView) find(row, "edGet_");
		assertEquals("Get", get.getText().toString());
		get.performClick();
		assertTrue(device.settle(() -> "Done".equals(get.getText().toString()), 30000)); // DownloadComplete: changeState "downloaded"
		assertEquals("100%", ((ProgressBarTextView) find(row, "edBar_")).textView.getText().toString()); // progressUpdate: setProgress
	}

	protected RecyclerView newsRows(int count) throws Exception {
		// Waits up to 30 s for rNews to exist with exactly count bound rows; a list that never
		// reaches count fails the assertion.
		assertTrue(device.settle(() -> view("rNews") != null && ((InfinityRecyclerView) view("rNews")).recyclerView.getChildCount() == count, 30000));
		return ((InfinityRecyclerView) view("rNews")).recyclerView;
	}

	// ---------------------------------------------------------------------------------------------

	protected void open(String viewId) throws Exception {
		// The view is opened by viewIdDownload, as loadView opens a screen, and started intents
		// are left queued on the shadow for the tests to read.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfinityActivity.class).putExtra("viewIdDownload", viewId);
		controller = Robolectric.buildActivity(InfinityActivity.class, intent).setup();
		activity = controller.get();
		device = new Device(activity);
		device.runStartedActivities = false;
		// The view id is also its root's tag, so the wait ends once the root is in the window.
		assertTrue("no " + viewId, device.settle(() -> view(viewId) != null, 30000));
	}

	protected View view(String tag) {
		return activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	protected ViewMaker viewMaker() {
		// ViewMaker is taken from the TemplateFragment held in fragment_holder.
		return ((TemplateFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder)).viewMaker;
	}

	protected void assertPlace(View v, int x, int y, int width, int height) {
		// Compares left and top margins and size in px with the expected dp times D as one string,
		// so a failure shows all four; the layout params must be margin params.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		assertEquals(v.getTag() + " place", x * D + "," + y * D + "," + width * D + "," + height * D,
				lp.leftMargin + "," + lp.topMargin + "," + lp.width + "," + lp.height);
	}

	protected static void assertRows(RecyclerView list, String... rows) {
		for (int i = 0; i < rows.length; i++) {
			// Each row's first child tag must start with the expected prefix; only the first
			// rows.length rows are checked.
			String tag = (String) ((ViewGroup) list.getChildAt(i)).getChildAt(0).getTag();
			assertTrue(tag, tag.startsWith(rows[i]));
		}
	}

	protected static View find(View v, String tagStart) {
		// Depth-first search that returns the first view, the given one included, whose String tag
		// starts with tagStart, or null when none matches.
		if (v.getTag() instanceof String && ((String) v.getTag()).startsWith(tagStart)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), tagStart);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static String text(ViewGroup row, String tagStart) {
		// A missing tag makes find return null and this call throw a NullPointerException.
		return ((TextView) find(row, tagStart)).getText().toString();
	}
}
