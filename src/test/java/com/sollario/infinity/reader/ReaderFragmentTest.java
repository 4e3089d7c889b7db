/*
 * Drives the reader end to end under Robolectric. Each test serves a sample project from a local
 * content server and opens InfinityReaderActivity with a reader bundle through open. It then
 * clicks the reader view's tagged buttons and inspects ReaderFragment's page groups, pager,
 * thumbnails and downloads. When a test changes what is served, serveCopy or serveEdition must run
 * before open, because they restart the server on a temporary copy of the sample project. The
 * helpers reader, pager, groups and assertShows read state back from the fragment found by its
 * rdMain tag, and groups renders that state as a compact string for the assertions. Each open
 * replaces device and controller, so the helpers act on the most recently opened reader.
 */
package com.sollario.infinity.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.sollario.infinity.Device;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.reader.adapters.HorizontalAdapter;
import com.sollario.infinity.reader.fragments.DPSFragment;
import com.sollario.infinity.reader.fragments.HorizontalFragment;
import com.sollario.infinity.reader.fragments.ReaderFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.reader.tools.Infinity_LinkLoader;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import contentserver.ContentServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Stream;

import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Circle;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Annots.Square;

/**
 * The reader as the app opens it: InfinityReaderActivity showing config.json's reader view ("reader")
 * with the readerBundle EventMinion's loadDigitalEdition builds, against the content server. The reader
 * view's buttons (rdNext, rdJump, rdOn, rdMenu, ...) drive ReaderFragment as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFragmentTest {
	/**
	 * Holds the writable copy of the sample project that serveCopy builds, so edits a test makes
	 * to editions, views or menu.json stay out of stubs/server/project; JUnit deletes it after
	 * each test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The content server rule; serveCopy stops its server and puts one serving the copy into
	 * content.server, and sent reads the hits that server has recorded.
	 */
	@Rule
	public Device.Server content = new Device.Server();
	/**
	 * The Robolectric application, fetched before each test; its cachedTemplates, pageIndex and
	 * download manager are read directly by the assertions.
	 */
	protected InfinityApplication app;
	protected Device device;
	/**
	 * Set by each open call, so after a second open it controls the newest reader activity, which
	 * is the one configurationChange acts on in the rotation test.
	 */
	protected ActivityController<InfinityReaderActivity> controller;

	@Before
	public void start() throws Exception {
		app = (InfinityApplication) RuntimeEnvironment.getApplication();
	}

	/** Opens the reader on pub-1's edition and waits until its pages show and their download has finished. */
	protected ReaderFragment open(String edition) throws Exception {
		// The bundle always says pageCount 3 and pageNumber 0, even for editions served with more
		// pages; a page index stored earlier for the edition can still reopen it elsewhere, as
		// jumpedToPageIsStoredAndReopenedPerEdition checks.
		Bundle readerBundle = new Bundle();
		readerBundle.putString("EDITIONGUID", edition);
		readerBundle.putString("pageCount", "3");
		readerBundle.putString("PUBLICATIONGUID", "pub-1");
		readerBundle.putString("EDITIONNAME", "1 December 2026");
		readerBundle.putString("PUBLICATIONNAME", "Sample Daily");
		readerBundle.putString("editionDate", "2026-12-01");
		readerBundle.putInt("pageNumber", 0);
		// As launchReader: the cached reader view by id, else for download.
		Intent intent = new Intent(app, InfinityReaderActivity.class).putExtra("readerBundle", readerBundle)
				.putExtra(app.cachedTemplates.containsKey("reader") ? "viewId" : "viewIdDownload", "reader");
		// setup takes the activity through create, start and resume in one call, but the reader
		// loads afterwards, which is why open waits below.
		controller = Robolectric.buildActivity(InfinityReaderActivity.class, intent).setup();
		device = new Device(controller.get());
		// Waits up to 30 s for three things at once: the rdMain view carries a ReaderFragment,
		// that fragment has built its pageGroups, and the edition's download record is complete,
		// so tests start with the pages on disk.
		assertTrue("the reader did not load " + edition, device.settle(() -> reader() != null && reader().pageGroups != null && downloaded(edition), 30000));
		return reader();
	}

	/** Restarts the server on a copy of the sample project, which the test may change. */
	protected Path serveCopy() throws Exception {
		// Files.walk visits each directory before its contents, so every folder exists before
		// files are copied into it; relativize keeps the sample's layout under the new folder.
		Path sample = new File("stubs/server/project").toPath(), project = temp.newFolder("project").toPath();
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path from : (Iterable<Path>) files::iterator) {
				Path to = project.resolve(sample.relativize(from).toString());
				if (Files.isDirectory(from)) Files.createDirectories(to);
				else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The rule's server is stopped first so the new one can take port 18080, which the preview
		// and pdf URLs asserted in these tests point at.
		content.server.stop();
		content.server = ContentServer.start(project.toFile(), 18080);
		return project;
	}

	/** Serves a copy of the sample project with editions "ed-N" and its right-to-left twin "ed-Nr" of count pages, each reading "page n". */
	protected Path serveEdition(int count) throws Exception {
		Path project = serveCopy();
		// ed-1.json already lists pages 1 to 3, so the loop appends copies of its first page
		// numbered from 4 up to count; for count 5 it adds pages 4 and 5, and for count 3 or less
		// it adds none.
		JSONObject edition = new JSONObject(new String(Files.readAllBytes(project.resolve("editions/ed-1.json")), "UTF-8"));
		for (int n = 4; n <= count; n++) {
			// The first page is copied through its string form, so each appended page is a new
			// JSONObject rather than the same object given a new identifier and text.
			edition.getJSONArray("pages").put(new JSONObject(edition.getJSONArray("pages").getJSONObject(0).toString()).put("pageIdentifier", "" + n).put("text", "page " + n));
		}
		Files.write(project.resolve("editions/ed-" + count + ".json"), edition.toString().getBytes("UTF-8"));
		// put changes the same edition object only after the left-to-right file is written, so the
		// two files differ only in rightToLeft.
		Files.write(project.resolve("editions/ed-" + count + "r.json"), edition.put("rightToLeft", true).toString().getBytes("UTF-8"));
		return project;
	}

	/** Asserts that the group the pager shows holds page (its identifier). */
	protected void assertShows(String page, ReaderFragment reader, String what) {
		// groups gives text such as "[1, 2|3]"; removing brackets and spaces leaves "1,2|3",
		// splitting on commas gives one entry per pager position, and the current item picks one,
		// such as "2|3" at position 1.
		String shown = groups(reader).replaceAll("[\\[\\] ]", "").split(",")[pager(reader).getCurrentItem()];
		// The entry is split on | so the page passes when it is either column of a shown spread.
		assertTrue(what + ": page " + page + " wanted, " + shown + " shown", Arrays.asList(shown.split("\\|")).contains(page));
	}

	protected ReaderFragment reader() {
		// Returns null until the rdMain view exists and is a ReaderView, so settle conditions can
		// poll it without throwing before the reader is built.
		View view = device.main.getWindow().getDecorView().findViewWithTag("rdMain");
		return view instanceof ReaderView ? ((ReaderView) view).readerFragment : null;
	}

	protected boolean downloaded(String edition) {
		// A missing record counts as not downloaded, and only download_state 4 counts as
		// downloaded.
		PS_EditionModel model = app.getDownloadManager().getEditionDataSource().getEdition(edition);
		return model != null && model.download_state == 4;
	}

	protected void click(String identifier) throws Exception {
		// A tag missing from the window makes performClick throw a NullPointerException; the
		// settle afterwards gives the click's work up to 5 s before the caller asserts.
		device.main.getWindow().getDecorView().findViewWithTag(identifier).performClick();
		device.settle(() -> true, 5000);
	}

	protected ViewPager pager(ReaderFragment reader) {
		return (ViewPager) reader.getView().findViewById(R.id.readerFragment_pager);
	}

	/** The page identifiers of each group, columns joined: e.g. "[1, 2|3]". */
	protected String groups(ReaderFragment reader) {
		// Groups are lists of columns, each a list of pages; every page of a group is joined with
		// | whatever column it sits in, so pages 2 and 3 in two columns read "2|3".
		ArrayList<String> groups = new ArrayList<>();
		for (ArrayList<ArrayList<ReaderPage>> group : reader.pageGroups) {
			StringBuilder text = new StringBuilder();
			for (ArrayList<ReaderPage> column : group) {
				for (ReaderPage page : column) {
					text.append(text.length() > 0 ? "|" : "").append(page.pageIdentifier);
				}
			}
			groups.add(text.toString());
		}
		return groups.toString();
	}

	/** The page views of the pager's group at position (columns in order). */
	protected ArrayList<V3_PDFViewCtrl> pageViews(ReaderFragment reader, int position) {
		ArrayList<V3_PDFViewCtrl> views = new ArrayList<>();
		// registeredFragments is read by position, so only groups the pager has already created
		// can be inspected; each child of the fragment's row wraps one page view as its first
		// child.
		ViewGroup row = (ViewGroup) ((HorizontalAdapter) pager(reader).getAdapter()).registeredFragments.get(position).getView();
		for (int c = 0; c < row.getChildCount(); c++) {
			views.add((V3_PDFViewCtrl) ((ViewGroup) row.getChildAt(c)).getChildAt(0));
		}
		return views;
	}

	@Test
	public void editionPagesShowInThePagerWithThumbnails() throws Exception {
		ReaderFragment reader = open("ed-1");
		assertEquals("[1, 2, 3]", groups(reader));
		assertEquals(3, pager(reader).getAdapter().getCount());
		assertEquals(0, pager(reader).getCurrentItem());
		assertTrue(((HorizontalAdapter) pager(reader).getAdapter()).registeredFragments.get(0) instanceof HorizontalFragment);
		assertEquals(3, reader.thumbnailGroupAdapter.getCount());
		// A null convertView makes the adapter build a fresh row for thumbnail group 1; its first
		// item is page 2, hence the ed-1-2 preview.
		View row = reader.thumbnailGroupAdapter.getView(1, null, new ListView(device.main));
		ReaderPage thumb = (ReaderPage) ((ListView) row.findViewById(R.id.thumbnails_listView)).getAdapter().getItem(0);
		assertEquals("http://localhost:18080/files/previews/ed-1-2.png", thumb.preview);
	}

	@Test
	public void doublePagedRegroupsPagesKeepingTheCurrentPage() throws Exception {
		ReaderFragment reader = open("ed-1");
		// Two rdNext clicks leave page 3 showing; rdOn must keep it in view, so page 3 now sits in
		// group 1 of "[1, 2|3]" and the pager stays at 1.
		click("rdNext");
		click("rdNext");
		click("rdOn");
		assertEquals("[1, 2|3]", groups(reader));
		assertEquals(2, pager(reader).getAdapter().getCount());
		assertEquals(1, pager(reader).getCurrentItem());
		// A two-column group is hosted by a DPSFragment, where a single page used a
		// HorizontalFragment.
		assertTrue(((HorizontalAdapter) pager(reader).getAdapter()).registeredFragments.get(1) instanceof DPSFragment);
		// Leaving spreads from group "2|3" lands on position 1 of "[1, 2, 3]", page 2, the
		// spread's first page rather than page 3.
		click("rdOff");
		assertEquals("[1, 2, 3]", groups(reader));
		assertEquals(1, pager(reader).getCurrentItem());
	}

	@Test
	public void rotatingTheReaderRegroupsItsPagesInPlace() throws Exception {
		open("ed-1");
		// The land qualifier plus a configuration change turns the reader to landscape; assertSame
		// then checks the activity instance was kept while its pages regrouped into spreads.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		device.settle(() -> reader() != null && reader().pageGroups != null, 10000);
		assertSame(device.main, controller.get());
		assertEquals("[1, 2|3]", groups(reader()));
	}

	@Test
	public void jumpedToPageIsStoredAndReopenedPerEdition() throws Exception {
		ReaderFragment reader = open("ed-1");
		// In the sample view rdJump moves to pager position 1, and the index is stored under the
		// publication and edition GUIDs joined by a dot.
		click("rdJump");
		assertEquals(1, pager(reader).getCurrentItem());
		assertEquals(Integer.valueOf(1), app.pageIndex.get("pub-1.ed-1"));
		click("rdNext");
		assertEquals(Integer.valueOf(2), app.pageIndex.get("pub-1.ed-1"));
		// Reopening after finish shows the stored index 2 instead of the bundle's pageNumber 0.
		device.main.finish();
		assertEquals(2, pager(open("ed-1")).getCurrentItem());
	}

	@Test
	public void helpShowsTheTutorialOverThePagesUntilItIsTapped() throws Exception {
		ReaderFragment reader = open("ed-1");
		click("rdNext");
		ReaderView readerView = (ReaderView) device.main.getWindow().getDecorView().findViewWithTag("rdMain");
		click("rdHelp");
		// The tutorial is expected as the last child of the reader view, above the fragment's own
		// view.
		View tutorial = readerView.getChildAt(readerView.getChildCount() - 1);
		assertTrue("no tutorial over the pages", tutorial != reader.getView() && tutorial.isShown() && ((ImageView) tutorial).getDrawable() != null);
		tutorial.performClick();
		assertFalse(tutorial.isShown());
		// After the tap hides the tutorial, the groups and position must be those from before
		// rdHelp.
		assertEquals("[1, 2, 3]", groups(reader));
		assertEquals(1, pager(reader).getCurrentItem());
	}

	@Test
	public void readerMenuIsTheDefaultUntilACustomMenuIsServed() throws Exception {
		Path project = serveCopy();
		// With menu.json removed from the served copy, the reader falls back to its built-in menu
		// of four items, search first.
		Files.delete(project.resolve("menu.json"));
		open("ed-1");
		click("rdMenu");
		Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		assertEquals(4, menu.size());
		assertEquals(R.id.action_search, menu.getItem(0).getItemId());

		Files.copy(new File("stubs/server/project/menu.json").toPath(), project.resolve("menu.json"));
		open("ed-1");
		// Turning runStartedActivities off lets the intent the About item starts be read from the
		// activity's shadow.
		device.runStartedActivities = false;
		click("rdMenu");
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(5, popup.getMenu().size());
		assertEquals("Latest edition", popup.getMenu().getItem(0).getTitle());
		assertEquals("About", popup.getMenu().getItem(4).getTitle());
		// The About item's listener is called directly; it must report the click handled and start
		// a LightBoxActivity asking to download the about view.
		assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(4)));
		Intent started = shadowOf(device.main).getNextStartedActivity();
		assertEquals(LightBoxActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("about", started.getStringExtra("viewIdDownload"));
	}

	@Test
	public void progressiveDownloadWritesEveryPageAndReportsProgress() throws Exception {
		ReaderFragment reader = open("ed-1");
		for (int page = 1; page <= 3; page++) {
			String url = "http://localhost:18080/files/pdfs/ed-1-" + page + ".pdf";
			// Each page's pdf is stored under pdfs/publication/edition/ in the files directory,
			// named by the hex MD5 of its URL; matching lengths with the sample files shows each
			// page was written whole.
			File file = new File(app.getFilesDir(), "pdfs/pub-1/ed-1/" + md5(url));
			assertEquals(new File("stubs/server/project/files/pdfs/ed-1-" + page + ".pdf").length(), file.length());
		}
		ProgressBar progress = (ProgressBar) reader.getView().findViewById(R.id.readerFragment_progressBar);
		// A finished download leaves the bar at 100 and hidden.
		assertEquals(100, progress.getProgress());
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void pageLinksAreAddedAsAnnotations() throws Exception {
		ReaderFragment reader = open("ed-1");
		// The page view at pager position 0 is read; getPage takes 1 because PDF page numbers
		// start at 1.
		ArrayList<Annot> annots = pageViews(reader, 0).get(0).getDoc().getPage(1).getAnnots();
		assertEquals(2, annots.size());
		Square square = (Square) annots.get(0);
		// rect lists x1, y1, x2, y2 of the square's box.
		assertEquals("[30.0, 370.0, 270.0, 250.0]", rect(square));
		assertEquals(0.5, square.getOpacity(), 0.001);
		assertEquals("http://localhost:18080/files/images/news.png", ((Link) annots.get(1)).getAction().getURI());
		click("rdNext");
		// After rdNext the pager has created position 1, whose page carries a circle and a link to
		// another image.
		annots = pageViews(reader, 1).get(0).getDoc().getPage(1).getAnnots();
		assertTrue(annots.get(0) instanceof Circle);
		assertEquals("http://localhost:18080/files/images/banner.png", ((Link) annots.get(1)).getAction().getURI());
	}

	@Test
	public void turnedPageIsTrackedOnAdobeWhileTheSwitchIsOn() throws Exception {
		open("ed-1");
		click("rdNext");
		// Tracking hits reach the content server late, hence the 60 s wait; sent counts only hits
		// carrying this install's id.
		assertTrue("no PageLoaded hit for page 2 reached the content server", device.settle(() -> sent("Page2"), 60000));
		app.enableOmnitureTracking = false;
		click("rdNext");
		// The condition never holds, so settle lets its 2 s pass for any page 3 hit to arrive
		// before the assertion checks none did.
		device.settle(() -> false, 2000);
		assertFalse(sent("Page3"));
	}

	/** Has a PageLoaded hit for the page from this device (earlier tests' hits may still arrive) reached the server? */
	protected boolean sent(String page) {
		// Hits are matched by substring on the PageLoaded page name, the page label such as Page2,
		// and this install's udid.
		String udid = StaticUtils.getUdid(app);
		return content.server.hits.stream().anyMatch(hit -> hit.contains("pageName=PageLoaded") && hit.contains(page) && hit.contains(udid));
	}

	@Test
	public void openURLWithAPageNumberShowsThatPage() throws Exception {
		Path project = serveEdition(4);
		// rdJump opens "2" targeting the reader, rdHelp "4" targeting another view.
		String view = new String(Files.readAllBytes(project.resolve("views/reader.json")), "UTF-8")
				.replace("\"action\":\"jump to page\",\"target\":\"rdMain\",\"page\":\"1\",\"pageGroup\":\"2\"", "\"action\":\"openURL\",\"target\":\"rdMain\",\"url\":\"2\"")
				.replace("\"action\":\"showTutorial\",\"target\":\"rdMain\"", "\"action\":\"openURL\",\"target\":\"rdPage\",\"url\":\"4\"");
		Files.write(project.resolve("views/reader.json"), view.getBytes("UTF-8"));
		// The app's start reads config.json's reader view ("reader") and reader component ("rdMain").
		Device start = new Device(Robolectric.buildActivity(MainActivity.class).setup().get());
		start.runStartedActivities = false;
		// MainActivity runs only until it has set app.readerComponentId to rdMain, with any
		// activities it starts left unrun.
		assertTrue(start.settle(() -> "rdMain".equals(app.readerComponentId), 30000));
		// Every pairing of direction and spread mode must land on page 2 and then page 4, wherever
		// those pages sit in the groups.
		for (String edition : new String[]{"ed-4", "ed-4r"}) {
			ReaderFragment reader = open(edition);
			for (String mode : new String[]{"rdOff", "rdOn"}) {
				click(mode);
				click("rdJump");
				assertShows("2", reader, edition + " " + mode);
				click("rdHelp");
				assertShows("4", reader, edition + " " + mode);
			}
		}
	}

	@Test
	public void aTappedSearchHitShowsItsPage() throws Exception {
		serveEdition(4);
		for (String edition : new String[]{"ed-4", "ed-4r"}) {
			ReaderFragment reader = open(edition);
			for (String mode : new String[]{"rdOff", "rdOn"}) {
				click(mode);
				for (int hit = 1; hit < 4; hit += 2) { // pages 2 and 4
					click("rdFind");
					// The search screen's first content child holds the query field at index 0 and
					// the results list at index 1.
					ViewGroup search = (ViewGroup) ((ViewGroup) device.running.get(0).get().findViewById(android.R.id.content)).getChildAt(0);
					((EditText) search.getChildAt(0)).setText("page");
					((EditText) search.getChildAt(0)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
					ListView hits = (ListView) search.getChildAt(1);
					// All four pages contain the word page, so four hits are expected.
					assertTrue(device.settle(() -> hits.getCount() == 4, 10000));
					shadowOf(hits).performItemClick(hit);
					// Waits up to 5 s for the tapped hit to leave no activity running.
					device.settle(() -> device.running.isEmpty(), 5000);
					// Hit position 1 should show page 2 and position 3 page 4, which is hit + 1.
					assertShows("" + (hit + 1), reader, edition + " " + mode + " hit " + hits.getItemAtPosition(hit));
				}
			}
		}
	}

	@Test
	public void aTappedThumbnailShowsItsPage() throws Exception {
		serveEdition(4);
		for (String edition : new String[]{"ed-4", "ed-4r"}) {
			ReaderFragment reader = open(edition);
			for (String mode : new String[]{"rdOff", "rdOn"}) {
				click(mode);
				// Each thumbnail row is built fresh and its first thumbnail tapped; in spreads the
				// row's left list is used, and its first page must then show.
				for (int shown = 0; shown < reader.thumbnailGroupAdapter.getCount(); shown++) {
					View row = reader.thumbnailGroupAdapter.getView(shown, null, new ListView(device.main));
					ListView thumbs = (ListView) row.findViewById(reader.isDoublePaged ? R.id.thumbnails_listView_left : R.id.thumbnails_listView);
					thumbs.getAdapter().getView(0, null, thumbs).performClick();
					assertShows(((ReaderPage) thumbs.getAdapter().getItem(0)).pageIdentifier, reader, edition + " " + mode + " thumbnail " + shown);
				}
			}
		}
	}

	// ---- The rules these rest on ----

	@Test
	public void rightToLeftEditionPairsSpreadsFromTheFrontPage() throws Exception {
		Path project = serveCopy();
		String ed1 = new String(Files.readAllBytes(project.resolve("editions/ed-1.json")), "UTF-8");
		// The twin is made by swapping rightToLeft false for true in ed-1.json's text; the groups
		// come out reversed and the reader opens at the last position, page 1.
		Files.write(project.resolve("editions/ed-rtl.json"), ed1.replace("\"rightToLeft\":false", "\"rightToLeft\":true").getBytes("UTF-8"));
		ReaderFragment reader = open("ed-rtl");
		assertEquals("[3, 2, 1]", groups(reader));
		assertEquals(2, pager(reader).getCurrentItem());
		click("rdOn");
		// Spreads pair from the front page, so page 1 stands alone at the right end and pages 3
		// and 2 share a spread, leaving page 1 at position 1.
		assertEquals("[3|2, 1]", groups(reader));
		assertEquals(1, pager(reader).getCurrentItem());
		// Opened in landscape, EditionParser groups the spreads itself.
		RuntimeEnvironment.setQualifiers("+land");
		reader = open("ed-rtl");
		assertTrue(reader.isDoublePaged);
		assertEquals("[3|2, 1]", groups(reader));
		assertEquals(1, pager(reader).getCurrentItem());
		// Page 2 keeps its spread when spreads come back, and when the edition reopens in spreads.
		click("rdOff");
		// rdPrev from page 1 in single pages reaches page 2, which must come back inside the 3|2
		// spread when rdOn follows.
		click("rdPrev");
		click("rdOn");
		assertShows("2", reader, "spreads again");
		click("rdOff");
		// The page index stored after these clicks must reopen the edition on a spread holding
		// page 2.
		click("rdNext");
		assertShows("2", open("ed-rtl"), "reopened");
	}

	@Test
	public void readerOpenedOfflineShowsTheKeptPagesAndMenu() throws Exception {
		open("ed-1");
		// With the server stopped and no active network, the second open must rely on what the
		// first one left on disk: the pages and the custom menu.
		content.server.stop();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ReaderFragment reader = open("ed-1");
		assertEquals("[1, 2, 3]", groups(reader));
		click("rdMenu");
		assertEquals("About", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(4).getTitle());
	}

	@Test
	@Config(qualifiers = "land")
	public void spreadsPastTheSecondAreReachedAndReopened() throws Exception {
		serveEdition(5);
		ReaderFragment reader = open("ed-5");
		assertEquals("[1, 2|3, 4|5]", groups(reader));
		click("rdNext");
		click("rdNext");
		// Two rdNext clicks reach group 2, page 5, and the stored value is 4, a zero-based page
		// index rather than the group position.
		assertEquals(Integer.valueOf(4), app.pageIndex.get("pub-1.ed-5"));
		reader = open("ed-5");
		// Index 4 reopens on group 2, the spread holding page 5.
		assertEquals(2, pager(reader).getCurrentItem());
		// A tap on the thumbnail of spread 1 (its left page).
		ListView left = (ListView) reader.thumbnailGroupAdapter.getView(1, null, new ListView(device.main)).findViewById(R.id.thumbnails_listView_left);
		left.getAdapter().getView(0, null, left).performClick();
		assertEquals(1, pager(reader).getCurrentItem());
		// Right-to-left opens at the front page, the last group.
		reader = open("ed-5r");
		// Five right-to-left pages pair from the front page: page 1 stands alone last, at position
		// 2, where the reader opens.
		assertEquals("[5|4, 3|2, 1]", groups(reader));
		assertEquals(2, pager(reader).getCurrentItem());
	}

	@Test
	public void anEditionAChildScreenSwitchesToIsTheOneRecorded() throws Exception {
		ReaderFragment reader = open("ed-1");
		// Downloading pub-1's edition list is what makes ed-2 known to the app; the listener does
		// nothing because the test polls getEdition instead.
		app.downloadEditions(new Listeners.EditionsListener() {
			public void complete(ArrayList<PS_Edition> editions) { }
			public void failed() { }
		}, "pub-1");
		assertTrue(device.settle(() -> app.getEdition("ed-2") != null, 10000));
		// The result intent names ed-2, and the reader must then record that edition as downloaded
		// within 20 s.
		reader.onActivityResult(779, 781, new Intent().putExtra("EDITIONGUID", "ed-2"));
		assertTrue("ed-2 not recorded as downloaded, edition " + reader.edition.editionguid, device.settle(() -> downloaded("ed-2"), 20000));
	}

	@Test
	public void linksThatFailLeaveTheirPageUnlocked() throws Exception {
		ReaderFragment reader = open("ed-1");
		V3_PDFViewCtrl view = pageViews(reader, 0).get(0);
		// A transparency setting written with a decimal comma does not parse.
		Context context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				Resources resources = super.getResources();
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.reader_customTransparency ? "0,5" : super.getString(id);
					}
				};
			}
		};
		// processPage runs on the links of the first page of the first group against that page
		// view's document.
		new Infinity_LinkLoader(context, reader.pageGroups.get(0).get(0).get(0).links, view).processPage(true);
		// lock is tried from another thread; if the failed processing left the document locked,
		// that thread blocks, is still alive after the 5 s join and fails the test, and as a
		// daemon it cannot keep the JVM running.
		Thread other = new Thread(() -> view.getDoc().lock());
		other.setDaemon(true);
		other.start();
		other.join(5000);
		assertFalse("the page stayed locked", other.isAlive());
	}

	/**
	 * Formats the annotation's box as x1, y1, x2, y2.
	 */
	protected static String rect(Annot annot) {
		return "[" + annot.getRect().getX1() + ", " + annot.getRect().getY1() + ", " + annot.getRect().getX2() + ", " + annot.getRect().getY2() + "]";
	}

	protected static String md5(String text) throws Exception {
		// Signum 1 reads the digest as a positive number, and %032x pads it to 32 hex digits so
		// digests starting with zero bytes keep their full length.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}
}
