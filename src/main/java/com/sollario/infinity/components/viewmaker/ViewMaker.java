/*
 * Builds and rebuilds the Android views of a Template and keeps the maps that other code reads
 * while events run. loadTemplate clears the old tree, copies the template's root configuration and
 * calls build. build creates each view through ObjectMinion, registers its configuration, places
 * it in dp for the current orientation and recurses into the visible children, then binds state,
 * events, feed, background, padding, borders, tabs or a reader fragment. While a tree is built,
 * eventedViews collects the views that have events; they are parsed once the whole tree exists,
 * and then viewDidLoad, viewWillAppear and onComplete run in that order. feedContent and
 * chosenStates are keyed by identifier and outlive rebuilds, so row data and picked states carry
 * over, and the minions read the orientation, density and maps kept here.
 */
package com.sollario.infinity.components.viewmaker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.Border;
import com.sollario.infinity.components.objectified.ChildTemplate;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.EventBubble;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.Padding;
import com.sollario.infinity.components.objectified.Position;
import com.sollario.infinity.components.objectified.Tab;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.DownloadMinion;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.components.viewmaker.minions.FeedMinion;
import com.sollario.infinity.components.viewmaker.minions.ObjectMinion;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.TabViewWidget;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns a Template into Android views inside the fragment's root view. Every view is tagged with its
 * identifier (collection rows with identifier_n, their children with childId_n), positioned in dp for
 * the current orientation, given its state, background, paddings and borders, and handed to the
 * EventMinion. The root view itself stays untagged: the template root is its one child.
 */
public class ViewMaker {
	public BasicFragment fragment;
	public ViewGroup rootView;
	public Template template;
	/**
	 * Identifier to configuration for every view from a regular build, row ids with their suffix
	 * included; loadTemplate starts it as a copy of the template's map.
	 */
	public HashMap<String, ViewConfiguration> viewConfigurations = new HashMap<>();
	/**
	 * Configurations of views built by replaceView (unique builds); configFor falls back to them
	 * only when viewConfigurations has no entry for the identifier.
	 */
	public HashMap<String, ViewConfiguration> uniqueConfigurations = new HashMap<>();
	/**
	 * Item data per identifier, kept across loadTemplate calls; bind records it, and a child
	 * without an entry of its own inherits its parent's data.
	 */
	public HashMap<String, FeedContent> feedContent = new HashMap<>();
	/**
	 * State name picked per identifier; bind applies it, and any identifier missing here gets
	 * "default".
	 */
	public HashMap<String, String> chosenStates = new HashMap<>();

	/**
	 * The screen and landscape sizes are in dp and are what getWidth and getHeight return before
	 * the root view has been laid out.
	 */
	public int screenWidth, screenHeight, landscapeWidth, landscapeHeight, orientation;
	public boolean isLightBox;
	/**
	 * Picks the layout, background, states and hidden children, and is read each time a view is
	 * built or bound.
	 */
	public boolean isPortrait = true;
	/**
	 * Pixels per dp: dp() multiplies by it and getWidth and getHeight divide by it.
	 */
	public float screenDensity = 1f;

	public Listeners.RemakeListener remakeListener;
	public Listeners.ReadyListener readyListener;
	public String usernameField, passwordField; // tags of the login form's EditTexts

	public ObjectMinion objectMinion = new ObjectMinion();
	public EventMinion eventMinion;
	public StateMinion stateMinion;
	public DownloadMinion downloadMinion;
	public FeedMinion feedMinion;

	protected ProgressDialog progressDialog;
	protected ArrayList<View> eventedViews; // non-null while loadTemplate builds: events are parsed after the build
	/**
	 * Reader fragments added for the ReaderViews of the current tree; they are removed together at
	 * the next loadTemplate.
	 */
	protected ArrayList<Fragment> readerFragments = new ArrayList<>();

	/**
	 * fragment and rootView are set before the minions are created because the minions take this
	 * object; DownloadMinion reads fragment.application in its constructor and registers as a
	 * download listener, which destroy undoes.
	 */
	public ViewMaker(TemplateFragment fragment, ViewGroup rootView) {
		this.fragment = fragment;
		this.rootView = rootView;
		objectMinion.viewMaker = this;
		eventMinion = new EventMinion(this);
		stateMinion = new StateMinion(this);
		downloadMinion = new DownloadMinion(this);
		feedMinion = new FeedMinion(this);
	}

	/** Rebuilds every view of the template; chosen states survive unless resetStates. */
	public void loadTemplate(boolean resetStates) {
		// With no template assigned nothing is rebuilt and the old views stay in place.
		if (template == null) {
			return;
		}
		// Events of the old tree are cleared before its views are removed.
		eventMinion.clear();
		if (resetStates) {
			chosenStates.clear();
		}
		// Reader fragments of the old tree leave the child fragment manager before their container
		// views are removed.
		removeReaderFragments();
		rootView.removeAllViews();
		usernameField = null;
		passwordField = null;
		viewConfigurations = new HashMap<>(template.viewConfigurations); // children are added; the cached template stays as parsed
		// Views replaced in the old tree are gone, so their unique configurations are dropped too.
		uniqueConfigurations.clear();

		String rootId = template.rootIdentifier;
		ArrayList<View> evented = new ArrayList<>();
		// The root is built without a parent, so its position only sets a minimum size; rootView
		// then holds it at full size.
		View root = buildWithEvents(rootId, viewConfigurations.get(rootId), false, feedContent.get(rootId), evented);
		rootView.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The ready listener sees the complete tree before any load event runs.
		if (readyListener != null) {
			readyListener.viewsGenerated(rootView);
		}
		runLoadEvents(evented);
	}

	/** Builds a tree, then parses the events of its views into evented. */
	protected View buildWithEvents(String identifier, ViewConfiguration vc, boolean isUnique, FeedContent data, ArrayList<View> evented) {
		// While eventedViews is set, bind collects views instead of parsing their events;
		// resetting it afterwards makes later builds, such as generateView's, parse at once.
		eventedViews = evented;
		View v = build(identifier, vc, null, isUnique, data);
		eventedViews = null;
		// Each collected view is parsed with the configuration and data registered under its tag
		// during the build.
		for (View view : evented) {
			String id = (String) view.getTag();
			eventMinion.parseEvents(configFor(id), view, id, feedContent.get(id));
		}
		return v;
	}

	/** viewDidLoad, viewWillAppear (when not resumed yet, processOnResume runs it) and onComplete of the new views. */
	protected void runLoadEvents(ArrayList<View> evented) {
		// Each trigger runs on all the new views before the next trigger starts, in the order
		// viewDidLoad, viewWillAppear, onComplete.
		runNamedEvents(evented, "viewDidLoad");
		if (fragment.isResumed()) {
			runNamedEvents(evented, "viewWillAppear");
		}
		runNamedEvents(evented, "onComplete");
	}

	protected void runNamedEvents(ArrayList<View> views, String eventType) {
		for (View v : views) {
			// Only views whose configuration lists this trigger go to EventMinion; configFor finds
			// every collected tag because build registers each identifier before it binds.
			if (configFor((String) v.getTag()).events.containsKey(eventType)) {
				eventMinion.doEvents(v, eventType);
			}
		}
	}

	public ViewConfiguration configFor(String identifier) {
		// A regular configuration wins over a unique one; an unknown identifier gives null.
		ViewConfiguration vc = viewConfigurations.get(identifier);
		return vc != null ? vc : uniqueConfigurations.get(identifier);
	}

	/** Builds the view of a configuration with its children; parent (may be null) receives it at its position. */
	public View generateView(String identifier, ViewConfiguration viewConfiguration, ViewGroup parent, boolean isUnique) {
		// Uses the data recorded for the identifier, which is null if there is none.
		return build(identifier, viewConfiguration, parent, isUnique, feedContent.get(identifier));
	}

	protected View build(String identifier, ViewConfiguration vc, ViewGroup parent, boolean isUnique, FeedContent data) {
		// A null type reaches ObjectMinion as an empty string.
		View v = objectMinion.getComponentForType(vc.type == null ? "" : vc.type);
		v.setTag(identifier);
		if (v instanceof Button) { // the template's size wins over the platform's minimum button size
			((Button) v).setMinHeight(0);
			((Button) v).setMinimumHeight(0);
			// Padding is zeroed as well, so only the template's padding, applied further down,
			// remains.
			v.setPadding(0, 0, 0, 0);
		}
		// isUnique is passed down the recursion, so every child of a replaced view also moves into
		// uniqueConfigurations.
		if (isUnique) {
			viewConfigurations.remove(identifier); // a replaced view answers with its new configuration
			uniqueConfigurations.put(identifier, vc);
		} else {
			// A regular build overwrites any earlier entry under the same identifier.
			viewConfigurations.put(identifier, vc);
		}

		// Portrait is used when in portrait and present, or whenever no landscape layout exists,
		// so layout is null only when neither exists. Example: isPortrait false, portrait set and
		// landscape null gives portrait; isPortrait true, portrait null and landscape set gives
		// landscape.
		LayoutConfiguration layout = isPortrait && vc.portraitConfiguration != null || vc.landscapeConfiguration == null
				? vc.portraitConfiguration : vc.landscapeConfiguration;
		if (layout != null && layout.position != null) {
			Position p = layout.position;
			// Template values are in dp and truncated after scaling: width 5 at density 1.5 gives
			// 7 px.
			int width = dp(p.width), height = dp(p.height);
			if (parent != null) {
				// RelativeLayout parents get RelativeLayout params; in both cases x and y become
				// the left and top margins inside the parent.
				ViewGroup.MarginLayoutParams lp = parent instanceof RelativeLayout
						? new RelativeLayout.LayoutParams(width, height) : new ViewGroup.MarginLayoutParams(width, height);
				lp.leftMargin = dp(p.x);
				lp.topMargin = dp(p.y);
				parent.addView(v, lp);
			} else {
				// With no parent there is nowhere to put margins, so the size only becomes a
				// minimum.
				v.setMinimumWidth(width);
				v.setMinimumHeight(height);
			}
		} else if (parent != null) {
			// Without a layout for this orientation, the view is added with the parent's default
			// params.
			parent.addView(v);
		}

		if (vc.childViews != null && !vc.childViews.isEmpty() && v instanceof ViewGroup) {
			ViewGroup container = (ViewGroup) v;
			if (v instanceof ScrollView || v instanceof HorizontalScrollView) { // they take one child
				// The children then go into this RelativeLayout wrapper and are placed by their
				// margins.
				container = new RelativeLayout(v.getContext());
				((ViewGroup) v).addView(container);
			}
			// A row id carries its suffix on to each child: identifier "card_3" for configuration
			// "card" gives "_3", so child "title" becomes "title_3". An identifier that doesn't
			// start with the configuration's id gives no suffix.
			String suffix = identifier.startsWith(vc.identifier) ? identifier.substring(vc.identifier.length()) : "";
			// Children marked visible only in the other orientation are skipped.
			Consts.ORIENTATION_VISIBILITY hidden = isPortrait ? Consts.ORIENTATION_VISIBILITY.LANDSCAPE : Consts.ORIENTATION_VISIBILITY.PORTRAIT;
			for (String childId : vc.childViews) {
				ViewConfiguration child = vc.childTemplates.get(childId);
				// Ids missing from childTemplates are skipped; an id listed twice in childViews is
				// built twice under the same tag.
				if (child != null && child.visiblity != hidden) {
					// A child uses the data recorded under its own suffixed id when there is any,
					// else its parent's data.
					FeedContent childData = feedContent.containsKey(childId + suffix) ? feedContent.get(childId + suffix) : data;
					build(childId + suffix, child, container, isUnique, childData);
				}
			}
		}

		// Each build binds at its end, so children are bound, and collected into eventedViews,
		// before their parent.
		bind(v, identifier, vc, data);
		String background = isPortrait ? vc.portraitBackgroundImage : vc.landscapeBackgroundImage;
		// A null or empty background leaves the view's own background as it is.
		if (!TextUtils.isEmpty(background)) {
			stateMinion.loadBackgroundImage(v, background);
		}
		if (layout != null) {
			Padding pd = layout.padding;
			if (pd != null) {
				// Scaled like the position and replaces the zero padding set for buttons above.
				v.setPadding(dp(pd.left), dp(pd.top), dp(pd.right), dp(pd.bottom));
			}
			// Borders are drawn as the view's foreground, which View supports from API 23; on
			// older versions no borders are drawn.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (layout.topBorder != null || layout.bottomBorder != null
					|| layout.leftBorder != null || layout.rightBorder != null)) {
				v.setForeground(new BorderDrawable(layout));
			}
		}
		// A click finds its tab by the clicked view's index in its parent, so the tab bar's
		// children must follow the order of the tabs list.
		if (v instanceof TabViewWidget && vc.tabs != null) {
			final ArrayList<Tab> tabs = vc.tabs;
			((TabViewWidget) v).setTabs(tabs, new View.OnClickListener() {
				@Override
				public void onClick(View tab) {
					openTab(tabs.get(((ViewGroup) tab.getParent()).indexOfChild(tab)), (View) tab.getParent());
				}
			});
		} else if (v instanceof ReaderView) {
			addReaderFragment((ReaderView) v);
		}
		return v;
	}

	/** A tab of type "view" opens the view its url names, as the loadView action does for the root. */
	protected void openTab(Tab tab, View tabBar) {
		// Other tab types do nothing here.
		if ("view".equals(tab.type) && template != null) {
			Event event = new Event();
			event.actionType = "loadView";
			event.params = new HashMap<>();
			event.params.put("viewid", tab.url);
			// The event runs with the tab bar's own data and configuration, and its target is the
			// template root.
			event.params.put("target", template.rootIdentifier);
			String identifier = (String) tabBar.getTag();
			eventMinion.doEvent(event, feedContent.get(identifier), tabBar, identifier, configFor(identifier), template.rootIdentifier);
		}
	}

	/** Records the view's data, applies its chosen (or default) state, parses its events and starts its feed. */
	protected void bind(View v, String identifier, ViewConfiguration vc, FeedContent data) {
		// Null data leaves any data recorded earlier in place.
		if (data != null) {
			feedContent.put(identifier, data);
		}
		String stateName = chosenStates.containsKey(identifier) ? chosenStates.get(identifier) : "default";
		// The chosen state for the current orientation is applied with the item data.
		stateMinion.applyState(v, StateMinion.getChosenState(vc, stateName, isPortrait), data, vc);
		if (vc.events != null) {
			// Views with events are either collected for a later parse or, outside a tree build,
			// parsed at once.
			if (eventedViews != null) {
				eventedViews.add(v);
			} else {
				eventMinion.parseEvents(vc, v, identifier, data);
			}
		}
		// Only an InfinityRecyclerView with a dataUrl fetches a feed; the URL is filled with the
		// item's values, and the default state, not the chosen one, supplies the row templates and
		// spacing.
		if (v instanceof InfinityRecyclerView && !TextUtils.isEmpty(vc.dataUrl)) {
			feedMinion.downloadFeed(StateMinion.fill(vc.dataUrl, data), identifier, vc, StateMinion.getChosenState(vc, "default", isPortrait));
		}
	}

	protected void addReaderFragment(ReaderView readerView) {
		Bundle args = new Bundle();
		Bundle fragmentArgs = fragment.getArguments();
		// The reader fragment gets the host fragment's readerBundle, or null when the host has no
		// arguments.
		args.putBundle("readerBundle", fragmentArgs != null ? fragmentArgs.getBundle("readerBundle") : null);
		readerView.readerFragment.setArguments(args);
		// Added into the ReaderView's id as its container; commitAllowingStateLoss keeps the
		// commit from throwing after the host's state was saved.
		fragment.getChildFragmentManager().beginTransaction().add(readerView.getId(), readerView.readerFragment).commitAllowingStateLoss();
		readerFragments.add(readerView.readerFragment);
	}

	protected void removeReaderFragments() {
		// Fragments are removed only while the host is added; the list is cleared either way.
		if (!readerFragments.isEmpty() && fragment.isAdded()) {
			FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
			for (Fragment f : readerFragments) {
				transaction.remove(f);
			}
			transaction.commitAllowingStateLoss();
		}
		readerFragments.clear();
	}

	/** Binds a collection row (the adapter's wrapper) to its item; childTemplate is not needed, rows are found by tag. */
	public void updateView(View view, ChildTemplate childTemplate, int position, FeedContent content) {
		// Views without a String tag are not bound, but their children still are.
		if (view.getTag() instanceof String) {
			String identifier = (String) view.getTag();
			ViewConfiguration vc = configFor(identifier);
			if (vc != null) {
				// Every bound descendant of the row receives the same data object.
				bind(view, identifier, vc, content);
			}
		}
		if (view instanceof ViewGroup && !(view instanceof InfinityRecyclerView)) { // a nested list binds its own rows
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				updateView(group.getChildAt(i), childTemplate, position, content);
			}
		}
	}

	/** Swaps targetView for a view built from viewConfiguration, keeping its tag, place and size. */
	public void replaceView(String target, ViewConfiguration viewConfiguration, View targetView, FeedContent itemData) {
		// A target that isn't in a parent can't be replaced, so nothing happens.
		ViewGroup parent = (ViewGroup) targetView.getParent();
		if (parent == null) {
			return;
		}
		// The index and the old layout params carry over, so the new view keeps the old one's
		// place, size and sibling order.
		int index = parent.indexOfChild(targetView);
		parent.removeView(targetView);
		ArrayList<View> evented = new ArrayList<>();
		// A unique build: from now on the new configuration answers for the target and its
		// subtree. itemData, when given, wins over the data recorded for the target.
		View v = buildWithEvents(target, viewConfiguration, true, itemData != null ? itemData : feedContent.get(target), evented);
		parent.addView(v, index, targetView.getLayoutParams());
		runLoadEvents(evented);
	}

	/** Downloads the collection's feed again (the last URL loaded into it, else its dataUrl). */
	public void updateFeedContent(String target, ViewConfiguration viewConfiguration, View targetView, FeedContent itemData) {
		// Nothing is downloaded when both the remembered URL and the filled dataUrl are empty.
		String url = feedMinion.feedUrls.containsKey(target) ? feedMinion.feedUrls.get(target) : StateMinion.fill(viewConfiguration.dataUrl, itemData);
		if (!TextUtils.isEmpty(url)) {
			feedMinion.downloadFeed(url, target, viewConfiguration, StateMinion.getChosenState(viewConfiguration, "default", isPortrait));
		}
	}

	public void showProgressDialog(boolean show, String title, String message) {
		// Hiding dismisses and drops the dialog, so the next show creates a new one.
		if (!show) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			return;
		}
		// Nothing is shown once the fragment has no activity.
		if (fragment.getActivity() == null) {
			return;
		}
		// Showing while already shown only updates the title and message.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(fragment.getActivity());
		}
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/** The "submit" action: a form holding a username and a password field runs the login action with the submit event's params. */
	public void submitFormEvent() {
		EventBubble bubble = eventMinion.lastEventBubble;
		// Without an event in progress or without both login fields, the pending bubble is popped
		// instead.
		if (bubble == null || usernameField == null || passwordField == null) {
			eventMinion.popEventBubble();
			return;
		}
		Event login = new Event();
		login.actionType = "login";
		// The login action shares the submit event's params map, not a copy.
		login.params = bubble.event.params;
		eventMinion.doEvent(login, bubble.itemData, bubble.view, bubble.identifier, bubble.viewConfiguration, bubble.target);
	}

	/** 777: a popup handed its events back, they run here against the root. 12345: OAuth came back, reload. */
	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 777 is checked as a result code whatever the request code; 12345 is checked as a request
		// code.
		if (resultCode == 777) {
			ArrayList<Event> events = data != null ? (ArrayList<Event>) data.getSerializableExtra("eventsBundle") : null;
			if (events == null || template == null) {
				return;
			}
			String rootId = template.rootIdentifier;
			// Pending bubbles are dropped so only the returned events run.
			eventMinion.eventBubbles.clear();
			for (int i = events.size() - 1; i >= 0; i--) { // a stack: the first event is popped first
				EventBubble bubble = new EventBubble();
				bubble.event = events.get(i);
				// Each returned event runs as if the root view had fired it, with the root's data.
				bubble.itemData = feedContent.get(rootId);
				bubble.view = rootView.findViewWithTag(rootId);
				bubble.identifier = rootId;
				bubble.viewConfiguration = configFor(rootId);
				eventMinion.eventBubbles.add(bubble);
			}
			eventMinion.popEventBubble();
		} else if (requestCode == 12345 && remakeListener != null) {
			remakeListener.reload();
		}
	}

	public void processOnResume() {
		// A copy is iterated so the list may change while the events run.
		for (String id : new ArrayList<>(eventMinion.viewsThatWillAppear)) {
			eventMinion.doEvents(rootView.findViewWithTag(id), "viewWillAppear");
		}
	}

	public void destroy() {
		eventMinion.clear();
		showProgressDialog(false, null, null);
		downloadMinion.destroy();
		feedMinion.destroy();
	}

	/** Root view size in dp, or the screen size of the current orientation before layout. */
	public int getWidth() {
		// Example: a laid-out width of 1080 px at density 3 gives 360.
		return rootView.getWidth() > 0 ? (int) (rootView.getWidth() / screenDensity) : (isPortrait ? screenWidth : landscapeWidth);
	}

	public int getHeight() {
		return rootView.getHeight() > 0 ? (int) (rootView.getHeight() / screenDensity) : (isPortrait ? screenHeight : landscapeHeight);
	}

	protected int dp(int value) {
		// Truncates toward zero: 5 dp at density 1.5 gives 7 px.
		return (int) (value * screenDensity);
	}

	/** Draws each configured side as a band of its width and colour over the view. */
	protected class BorderDrawable extends Drawable {
		/**
		 * Stored as top, bottom, left, right; draw treats indexes 0 to 3 as these sides.
		 */
		protected final Border[] borders;
		protected final Paint paint = new Paint();

		BorderDrawable(LayoutConfiguration layout) {
			borders = new Border[]{layout.topBorder, layout.bottomBorder, layout.leftBorder, layout.rightBorder};
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			for (int side = 0; side < 4; side++) {
				Border border = borders[side];
				// Sides without a positive width or a colour are skipped.
				if (border == null || border.width <= 0 || TextUtils.isEmpty(border.colour)) {
					continue;
				}
				// Kept at one pixel or more, so width 1 at density 0.75 still draws.
				int w = Math.max(1, dp(border.width));
				// Color.parseColor throws IllegalArgumentException on a colour string it can't
				// read.
				paint.setColor(Color.parseColor(border.colour));
				// Each side is a full-length band along its edge, so corners overlap where two
				// sides meet. Example: left (2) with w 3 on bounds 0,0,100,50 draws 0,0,3,50.
				canvas.drawRect(side == 3 ? b.right - w : b.left, side == 1 ? b.bottom - w : b.top,
						side == 2 ? b.left + w : b.right, side == 0 ? b.top + w : b.bottom, paint);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			// Translucent, since the bands cover only the edges.
			return PixelFormat.TRANSLUCENT;
		}
	}
}
