/*
 * Turns the event definitions in a template's view configurations into live Android behaviour,
 * then runs the actions they describe. parseEvents is called for each built view: it rewrites the
 * event parameters, records download targets, and attaches click, gesture, rotation, app-state,
 * page-change and timer hooks. When a hook fires, doEvents finds the view's configuration and item
 * data by the view's tag, evaluates each event's rules once per matching target, and pushes one
 * EventBubble per passing target onto the shared eventBubbles stack. popEventBubble hands the top
 * bubble to doEvent, and a finished action calls popEventBubble again, directly or from its
 * dialog, download, purchase or login callback, so queued actions run one after another. Listeners
 * and timers live in this object's maps, which clear empties when the screen goes away.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.FragmentHolderActivity;
import com.sollario.infinity.activities.InboxActivity;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.InfinityRotatableActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.activities.TransparentInfinityRotatableActivity;
import com.sollario.infinity.components.Foreground;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.EventBubble;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.TimeEvent;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.rules.Expression;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.utils.TextParser;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.ScrollingTextView;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.thirdparty.oauth.OAuth;
import com.sollario.thirdparty.oauth.widget.OauthWebView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Most callbacks created here are anonymous objects that look themselves up as keys in one of the
 * maps below. That gives them their view identifier, and they then find the view again by tag in
 * viewMaker.rootView at the moment they fire. Once clear empties a map, those callbacks find no
 * identifier and do nothing.
 */
public class EventMinion {

    /**
     * Log tag for the error, warning and info messages written by this class.
     */
    protected static final String TAG = "EventMinion";

    //GESTURE
    protected HashMap<String, GestureDetector> detectors;
    /**
     * Reverse lookup from each gesture listener to the view identifier it serves. detectors maps
     * the identifier to its GestureDetector, so the touch listener can pick a detector from the
     * touched view's tag.
     */
    protected HashMap<GestureDetector.OnGestureListener, String> gesturelisteners;
    /**
     * Fling limits used by onFling, in raw MotionEvent pixels and pixels per second, not scaled by
     * density. A swipe needs more than 180 px of travel along its axis and more than 200 px/s of
     * velocity on that axis. A fling that moves more than 250 px on both axes at once is rejected.
     */
    private static final int SWIPE_MIN_DISTANCE = 180;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    //APP BACKGROUND
    protected HashMap<Foreground.Listener, String> appListeners;

    //ROTATION
    protected HashMap<Listeners.ActivityRotationListener, String> rotationListeners;

    //VIEW VALUE CHANGE
    protected HashMap<Listeners.ValueChangeListener, String> valueChangeListeners;

    //VIEW DOWNLOAD AND SWAP
    protected HashMap<Listeners.TemplatesListener, String[]> viewDownloadListeners;

    //PURCHASE FROM BUTTON
    protected HashMap<PS_Misc.PurchaseListener, String> purchaseListeners;

    //LOGIN FROM BUTTON
    protected HashMap<PS_LoginManager.LoginListener, View> loginListeners;

    //TIMER / fUTURE CALLS
    protected HashMap<Float, ArrayList<TimeEvent>> timerEvents;
    /**
     * timerEvents groups onTimerFired events by interval while a view is parsed, and
     * setupTimerEvents empties it. timerLookup then maps each posted Runnable to the events it
     * still has to fire. A firing Runnable finds its list by looking itself up, and clear uses the
     * keys to cancel every posted callback.
     */
    protected HashMap<Runnable, ArrayList<TimeEvent>> timerLookup;

    //VIEW ON SCREEN
    public ArrayList<String> viewsThatWillAppear;

    /**
     * Owner of the screen: the root view searched by tag, the configuration maps keyed by view
     * identifier, the feed data, the chosen states, and the sibling minions that actions delegate
     * to.
     */
    public ViewMaker viewMaker;

    //INNER EVENT STACK FOR ONLOAD, SUCCEED, FAIL
    public Stack<EventBubble> eventBubbles;
    /**
     * Only stores the ViewMaker and creates empty collections; nothing is registered or posted
     * until parseEvents runs.
     */
    public EventMinion(ViewMaker _viewMaker)
    {
        this.viewMaker = _viewMaker;
        detectors = new HashMap<String, GestureDetector>();
        gesturelisteners = new HashMap<GestureDetector.OnGestureListener, String>();
        appListeners = new HashMap<Foreground.Listener, String>();
        rotationListeners = new HashMap<Listeners.ActivityRotationListener, String>();
        valueChangeListeners = new HashMap<Listeners.ValueChangeListener, String>();
        viewDownloadListeners = new HashMap<Listeners.TemplatesListener, String[]>();
        purchaseListeners = new HashMap<PS_Misc.PurchaseListener, String>();
        loginListeners = new HashMap<PS_LoginManager.LoginListener, View>();
        timerEvents = new HashMap<Float, ArrayList<TimeEvent>>();
        timerLookup = new HashMap<Runnable, ArrayList<TimeEvent>>();
        viewsThatWillAppear = new ArrayList<String>();
        eventBubbles = new Stack<EventBubble>();
    }
    /**
     * Resets this minion when the screen is rebuilt or discarded. Foreground listeners and posted
     * timer Runnables are undone explicitly because they are held outside this object, in the
     * Foreground registry and the root view's message queue. The remaining listeners stay attached
     * to views and managers but stop finding an identifier once their map entry is gone. An
     * exception is printed and ends the reset where it happened.
     */
    public void clear()
    {
        try {
            detectors.clear();
            gesturelisteners.clear();
            // Unregistration must come before appListeners.clear(), since the map's keys are the
            // only references this class keeps to those listeners.
            for (Foreground.Listener appListener : appListeners.keySet()) Foreground.get().removeListener(appListener);
            appListeners.clear();
            rotationListeners.clear();
            valueChangeListeners.clear();
            viewDownloadListeners.clear();
            purchaseListeners.clear();
            loginListeners.clear();
            timerEvents.clear();
            // The Runnables are reachable only as timerLookup keys, so their callbacks are removed
            // before that map is emptied.
            for (Runnable timer : timerLookup.keySet()) viewMaker.rootView.removeCallbacks(timer);
            timerLookup.clear();
            viewsThatWillAppear.clear();
            eventBubbles.clear();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Wires up the events of one built view. For each event type with a non-null list, parseEvent
     * rewrites that list, and the switch then installs the hook for the type. eventsChecked makes
     * each hook family install once per call, so a view with onSwipeLeft and onDoubleTap gets a
     * single gesture detector. A null configuration or event map skips the wiring but still posts
     * any pending timers.
     */
    public void parseEvents(ViewConfiguration selectedViewConfiguration, View basicView, String view_identifier, FeedContent itemData)
    {
        try {
            if(selectedViewConfiguration != null && selectedViewConfiguration.events != null) {

                Set<Map.Entry<String, ArrayList<Event>>> e = selectedViewConfiguration.events.entrySet();
                ArrayList<String> eventsChecked = new ArrayList<String>();
                for (Map.Entry<String, ArrayList<Event>> entry : e) {
                    String eventType = entry.getKey();
                    ArrayList<Event> events = entry.getValue();
                    if(events != null) {
                        // parseEvent runs for every listed type, including DownloadComplete,
                        // progressUpdate and others the switch ignores, so download-view
                        // registrations happen for those types too.
                        parseEvent(basicView, eventType, selectedViewConfiguration, itemData);
                        switch (eventType) {
                            case "onTouch":
                                // The configuration map has one entry per event type, so this
                                // check only matters if the same marker is reused by another case.
                                if (!eventsChecked.contains("onTouch")) {
                                    eventsChecked.add("onTouch");
                                    //SETUP GENERIC CLICK LISTENER
                                    //exclude content views that handle their own
                                    if (!(basicView instanceof InfinityRecyclerView)) {
                                        // The click listener resolves the configuration and data
                                        // again from v's tag on each click, so later updates to
                                        // the configuration maps take effect without rewiring.
                                        basicView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                doEvents(v, "onTouch");
                                            }
                                        });
                                    }
                                }
                                break;

                            case "onLongPress":
                            case "onSwipeUp":
                            case "onSwipeDown":
                            case "onSwipeLeft":
                            case "onSwipeRight":
                            case "onDoubleTap":
                            case "onSwipe":
                                // All gesture types share the onMotion marker because one
                                // GestureDetector reports every one of them; setupMotionEvents
                                // dispatches by gesture kind.
                                if(!eventsChecked.contains("onMotion")) {
                                    eventsChecked.add("onMotion");
                                    setupMotionEvents(view_identifier, basicView);
                                }
                                break;

                            case "didEnterBackground":
                            case "didEnterForeground":
                                if(!eventsChecked.contains("onAppEvent")) {
                                    eventsChecked.add("onAppEvent");
                                    // The background listener is keyed by basicView's tag rather
                                    // than by view_identifier.
                                    setupBackgroundListener(basicView);
                                }
                                break;

                            case "onRotate":
                                if(!eventsChecked.contains("onRotate")) {
                                    eventsChecked.add("onRotate");
                                    // Only registers the listener; it fires when the owner calls
                                    // doRotation.
                                    setupRotationListener(view_identifier, basicView);
                                }
                                break;

                            case "onValueChange":
                                if(!eventsChecked.contains("onValueChange")) {
                                    eventsChecked.add("onValueChange");
                                    setupValueChangeHandler(basicView, view_identifier);
                                }
                                break;

                            case "onTimerFired":
                                // parseFutureEvent reads the whole onTimerFired list itself and
                                // only queues the events; setupTimerEvents at the end of this
                                // method posts them.
                                parseFutureEvent(selectedViewConfiguration,view_identifier, basicView);
                                break;

                            case "viewWillAppear":
                                if(!eventsChecked.contains("viewWillAppear")) {
                                    eventsChecked.add("viewWillAppear");
                                    //TODO: DO WE NEED TO CHECK THE RULE LOGIC???
                                    if(!viewsThatWillAppear.contains(view_identifier)) {
                                        viewsThatWillAppear.add(view_identifier);
                                        viewsThatWillAppear.trimToSize();
                                    }
                                }
                                break;

                            case "onComplete":
                            default:
                                break;
                        }
                    }
                }
            }
            // Runs outside the null check, after the loop, so timer events collected for this view
            // are posted now, one Runnable per interval group.
            setupTimerEvents();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Only a ReaderView has a value to watch. Its reader fragment's page-change listener is
     * replaced by one that runs this view's onValueChange events and then reports the page to
     * tracking. The listener finds its view again through valueChangeListeners, so after clear it
     * does nothing. Other view types are ignored.
     */
    protected void setupValueChangeHandler(View basicView, String view_identifier)
    {
        try {
            if (basicView instanceof ReaderView) {
                ReaderView readerView = (ReaderView) basicView;
                readerView.readerFragment.pageChangeListener = new Listeners.ValueChangeListener() {
                    @Override
                    public void valueChanged(String pageNumber, String pageCount) {

                        // The listener is its own key in valueChangeListeners, which yields the
                        // identifier of the reader it was created for.
                        String identifier = valueChangeListeners.get(this);
                        if (identifier != null) {
                            View view = viewMaker.rootView.findViewWithTag(identifier);
                            if (view != null) {
                                // The configured actions are run first; tracking below is sent in
                                // the same call, even if those actions start asynchronous work.
                                doEvents(view, "onValueChange");

                                if (view instanceof ReaderView) {
                                    ReaderView readerView = (ReaderView) view;
                                    if (viewMaker.fragment != null && viewMaker.fragment.application != null) {
                                        ArrayList<TrackingConfig> configs = viewMaker.fragment.application.trackingConfigs;
                                        if (configs != null) {
                                            // Edition details come from the application's edition
                                            // record when it knows the reader's edition guid, and
                                            // otherwise from the reader fragment's own edition
                                            // object. Both branches fill the same keys, so
                                            // tracking receives one bundle shape.
                                            Bundle dataBundle = new Bundle();
                                            dataBundle.putString("EDITIONGUID", readerView.readerFragment.edition.editionguid);
                                            PS_Edition edition = viewMaker.fragment.application.getEdition(readerView.readerFragment.edition.editionguid);
                                            if (edition != null) {
                                                dataBundle.putString("EDITIONNAME", edition.name);
                                                dataBundle.putString("PUBLICATIONGUID", edition.pubguid);
                                                dataBundle.putString("PUBLICATIONNAME", edition.pubName);
                                                dataBundle.putString("PAGENUMBER", readerView.readerFragment.getPageNumber());
                                                dataBundle.putString("editiondate", edition.date);
                                                dataBundle.putString("imageurl", edition.url);
                                            } else {
                                                dataBundle.putString("EDITIONNAME", readerView.readerFragment.edition.name);
                                                dataBundle.putString("PUBLICATIONGUID", readerView.readerFragment.edition.pubguid);
                                                dataBundle.putString("PUBLICATIONNAME", readerView.readerFragment.edition.pubName);
                                                dataBundle.putString("PAGENUMBER", readerView.readerFragment.getPageNumber());
                                                dataBundle.putString("editiondate", readerView.readerFragment.edition.date);
                                                dataBundle.putString("imageurl", readerView.readerFragment.edition.url);
                                            }

                                            // Every tracking configuration that has an
                                            // onValueChange entry receives the same bundle through
                                            // TrackingMinion.trackSpecialOnGA.
                                            for (TrackingConfig config : configs) {
                                                if (config.events != null) {
                                                    TrackingEvent event = config.events.get("onValueChange");
                                                    if (event != null) {
                                                        TrackingMinion.trackSpecialOnGA(event, dataBundle);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
                // Registered under the listener itself, which is how the lookup inside
                // valueChanged finds view_identifier.
                valueChangeListeners.put(readerView.readerFragment.pageChangeListener, view_identifier);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Posts one Runnable per pending interval group, then empties timerEvents, so a later call
     * posts only groups added since. The interval is used directly as the postDelayed delay in
     * milliseconds. Example: one view with two onTimerFired events of interval "1500" has one
     * group, fired by one Runnable 1500 ms after posting.
     */
    protected void setupTimerEvents()
    {
        try {
            //NOW DO THE EVENTS
            Set<Map.Entry<Float, ArrayList<TimeEvent>>> e = this.timerEvents.entrySet();
            for (Map.Entry<Float, ArrayList<TimeEvent>> entry : e) {
                // The interval is captured by the Runnable for its repeat delay; the float key is
                // truncated to long milliseconds when posted.
                float interval = entry.getKey();
                ArrayList<TimeEvent> timeEvents = entry.getValue();

                Runnable timedRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The Runnable finds its events by looking itself up, which lets the list
                        // shrink to the repeating events between firings.
                        ArrayList<TimeEvent> events = timerLookup.get(this);
                        if (events == null) return; // its screen was cleared: it neither runs nor repeats
                        ArrayList<TimeEvent> repeating = new ArrayList<TimeEvent>();

                        // Each timed event is pushed and run straight away by popEventBubble, one
                        // at a time, rather than collected and reversed as in doEvents.
                        for (TimeEvent timeEvent : events) {
                            View v = viewMaker.rootView.findViewWithTag(timeEvent.identifier);
                            FeedContent itemData = viewMaker.feedContent.get(timeEvent.identifier);
                            ViewConfiguration selectedViewConfiguration = viewMaker.viewConfigurations.get(timeEvent.identifier);
                            // An identifier is looked up in the per-type configurations first and
                            // in the unique configurations second, the same order doEvents uses.
                            if (selectedViewConfiguration == null) {
                                selectedViewConfiguration = viewMaker.uniqueConfigurations.get(timeEvent.identifier);
                            }

                            if (selectedViewConfiguration != null) {
                                EventBubble bubble = new EventBubble();
                                bubble.event = timeEvent.event;
                                bubble.itemData = itemData;
                                bubble.view = v;
                                bubble.identifier = timeEvent.identifier;
                                bubble.viewConfiguration = selectedViewConfiguration;
                                eventBubbles.add(bubble);
                            }
                            // popEventBubble runs the top of the stack, which is the bubble just
                            // pushed when a configuration was found.
                            popEventBubble();
                            // Non-repeating events fire once and are dropped; repeating ones
                            // become this Runnable's list for the next firing.
                            if (timeEvent.isRepeating)
                                repeating.add(timeEvent);
                        }
                        if (repeating.size() > 0 && timerLookup.containsKey(this)) { // not when an event cleared the screen
                            timerLookup.put(this, repeating);
                            // The same Runnable is posted again with the same interval, so a
                            // repeating timer fires every interval milliseconds until clear
                            // removes its callback.
                            viewMaker.rootView.postDelayed(this, (long) interval);
                        }
                    }
                };

                // Registered before posting so the first run can find its events.
                timerLookup.put(timedRunnable, timeEvents);
                viewMaker.rootView.postDelayed(timedRunnable, (long) interval);
            }
            timerEvents.clear();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Collects this view's onTimerFired events into timerEvents by interval, for setupTimerEvents
     * to post. interval is parsed as a float, and timerRepeats with Boolean.parseBoolean, so only
     * a case-insensitive "true" repeats. An event with no params, no interval or an interval of 0
     * is not scheduled. An interval that does not parse throws, and the catch then skips the
     * remaining events of this view.
     */
    protected void parseFutureEvent(ViewConfiguration selectedViewConfiguration, String view_identifier, View basicView)
    {
        if(selectedViewConfiguration != null) {
            try {
                ArrayList<Event> events = selectedViewConfiguration.events.get("onTimerFired");
                if (events != null && events.size() > 0) {
                    for (Event event : events) {
                        //now to parse the event
                        if(event.params != null) {
                            String interval = event.params.get("interval");
                            String repeat = event.params.get("timerRepeats");

                            float delayTime = 0.0f;
                            if (interval != null) {
                                delayTime = Float.parseFloat(interval);
                            }

                            boolean makeRepeatCall = false;
                            if (repeat != null) {
                                makeRepeatCall = Boolean.parseBoolean(repeat);
                            }

                            // Example: interval "1500" with timerRepeats "true" adds a repeating
                            // TimeEvent under key 1500.0; a second event with "1500" joins the
                            // same list, and both fire from one Runnable.
                            if (delayTime != 0) {
                                ArrayList<TimeEvent> timeEvents = timerEvents.get(delayTime);
                                if (timeEvents == null) {
                                    timeEvents = new ArrayList<TimeEvent>();
                                    timerEvents.put(delayTime, timeEvents);
                                }

                                TimeEvent timeEvent = new TimeEvent();
                                timeEvent.event = event;
                                timeEvent.identifier = view_identifier;
                                timeEvent.isRepeating = makeRepeatCall;
                                timeEvents.add(timeEvent);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates a listener that, when doRotation calls it, finds the view again by identifier and
     * runs its onRotate events. The isPortrait argument is not passed on to the events.
     */
    protected void setupRotationListener(String view_identifier, View basicView)
    {
        try {
            Listeners.ActivityRotationListener rotationListener = new Listeners.ActivityRotationListener() {
                @Override
                public void rotated(boolean isPortrait) {
                    String identifier = rotationListeners.get(this);
                    View v = viewMaker.rootView.findViewWithTag(identifier);
                    doEvents(v, "onRotate");
                }
            };
            rotationListeners.put(rotationListener, view_identifier);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Registers a listener with the process-wide Foreground tracker that runs didEnterForeground
     * or didEnterBackground on the view carrying basicView's tag. Nothing is registered when
     * Foreground.get() returns null. clear unregisters every listener added here.
     */
    protected void setupBackgroundListener(View basicView)
    {
        try {
            Foreground.Listener appListener = new Foreground.Listener() {

                @Override
                public void onBecameForeground() {
                    String identifier = appListeners.get(this);
                    // The null checks let a callback that arrives after clear, or while viewMaker
                    // is being torn down, return without acting.
                    if (identifier != null && viewMaker != null && viewMaker.rootView != null) {
                        View v = viewMaker.rootView.findViewWithTag(identifier);
                        if (v != null)
                            doEvents(v, "didEnterForeground");
                    }
                }

                @Override
                public void onBecameBackground() {
                    String identifier = appListeners.get(this);
                    if (identifier != null && viewMaker != null && viewMaker.rootView != null) {
                        View v = viewMaker.rootView.findViewWithTag(identifier);
                        if (v != null)
                            doEvents(v, "didEnterBackground");
                    }
                }
            };

            if(Foreground.get() != null) {
                appListeners.put(appListener, (String) basicView.getTag());
                Foreground.get().addListener(appListener);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Creates one GestureDetector per view identifier and feeds the view's touches into it. Double
     * tap, long press and fling run the matching event types, and a confirmed single tap calls
     * performClick. Because single taps are confirmed only after a double tap is ruled out, one
     * double tap does not also trigger the click handler.
     */
    protected void setupMotionEvents(String view_identifier, View basicView)
    {
        try {
            //GESTURE LISTENER
            GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

                // Returning true here claims the gesture, which the detector needs in order to
                // receive the later move and up events.
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // The listener is its own key in gesturelisteners, which gives the identifier;
                    // the view is then found fresh by tag.
                    String identifier = gesturelisteners.get(this);
                    if (identifier != null) {
                        View v = viewMaker.rootView.findViewWithTag(identifier);
                        if (v != null)
                            doEvents(v, "onDoubleTap");
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    String identifier = gesturelisteners.get(this);
                    if (identifier != null) {
                        View v = viewMaker.rootView.findViewWithTag(identifier);
                        if (v != null)
                            doEvents(v, "onLongPress");
                    }
                }

                // Returning true only marks the tap as consumed; the click is run from
                // onSingleTapConfirmed instead.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Runs the view's click listener, which is the onTouch handler installed by
                    // parseEvents when the view also has onTouch events.
                    String identifier = gesturelisteners.get(this);
                    if (identifier != null) {
                        View v = viewMaker.rootView.findViewWithTag(identifier);
                        if (v != null)
                            v.performClick();
                    }
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    boolean result = true;
                    // Rejects flings that move more than 250 px both horizontally and vertically;
                    // a fling that is long on one axis only passes. Example: dx 300 with dy 100
                    // continues, while dx 300 with dy 300 returns false.
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH
                            && Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH) {
                        return false;
                    }
                    try {
                        String identifier = gesturelisteners.get(this);
                        if (identifier != null) {
                            View v = viewMaker.rootView.findViewWithTag(identifier);
                            if (v != null) {
                                // The horizontal and vertical tests are independent, so a diagonal
                                // fling can run a horizontal and a vertical swipe, with onSwipe
                                // run for each. Example: from (500, 800) to (260, 600) at
                                // velocities -900 and -900, neither axis exceeds 250, and both
                                // travel more than 180, so onSwipeLeft, onSwipe, onSwipeUp and
                                // onSwipe run in that order.
                                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                    //Left
                                    doEvents(v, "onSwipeLeft");
                                    doEvents(v, "onSwipe");
                                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                    //Right
                                    doEvents(v, "onSwipeRight");
                                    doEvents(v, "onSwipe");
                                }

                                if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                                    //Up
                                    doEvents(v, "onSwipeUp");
                                    doEvents(v, "onSwipe");

                                } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                                    //Down
                                    doEvents(v, "onSwipeDown");
                                    doEvents(v, "onSwipe");
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                    return result;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return true;
                }
            };
            // Keyed by the listener so its callbacks can recover view_identifier; detectors is
            // keyed by identifier so the touch listener can find the detector from the touched
            // view's tag.
            gesturelisteners.put(gestureListener, view_identifier);
            // Built with the root view's context. A second call for the same identifier replaces
            // the earlier detector in the map.
            final GestureDetector detector = new GestureDetector(viewMaker.rootView.getContext(), gestureListener);
            detectors.put(view_identifier, detector);

            basicView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Looked up on every touch by tag, so once clear drops the detectors the view
                    // stops consuming touches and returns false.
                    GestureDetector currentDetector = detectors.get((String) view.getTag());
                    if (currentDetector != null) {
                        return currentDetector.onTouchEvent(event);
                    }
                    return false;
                }
            });
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the parameter map of every event of one type for this view and records download
     * targets. Each parameter is copied into a new map that replaces event.params on the existing
     * Event objects, and the list is then stored back into the configuration. For DownloadComplete
     * and progressUpdate events that have both downloadIdentifier and target, the view's tag is
     * added to the download minion's list for that identifier.
     */
    protected void parseEvent(View basicView, String eventType, ViewConfiguration selectedViewConfiguration, FeedContent itemData)
    {
        // The identifier stored in the download maps is the view's tag, not the view_identifier
        // that parseEvents received.
        String identifier = (String)basicView.getTag();
        if(selectedViewConfiguration != null) {
            ArrayList<Event> events = selectedViewConfiguration.events.get(eventType);
            if (events != null && events.size() > 0) {
                ArrayList<Event> newEvents = new ArrayList<Event>();
                for (Event event : events) {
                    if (event.params != null) {
                        HashMap<String, String> newParams = new HashMap<String, String>();
                        Set<Map.Entry<String, String>> e = event.params.entrySet();
                        for (Map.Entry<String, String> entry : e) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (itemData != null) {
                                if (value.startsWith("%") && value.endsWith("%")) {
                                    newParams.put(key, value);
                                } else {
                                    newParams.put(key, value);
                                }
                            } else {
                                newParams.put(key, value);
                            }
                        }

                        //Save off download targets and their views
                        String downloadIdentifier = newParams.get("downloadIdentifier");
                        // A %name% identifier is resolved through the item's strings. Example:
                        // "%editionguid%" becomes itemData.strings.get("editionguid"); a missing
                        // key gives null, and then nothing is registered.
                        if (downloadIdentifier != null && downloadIdentifier.startsWith("%") && downloadIdentifier.endsWith("%") && itemData != null && itemData.strings != null) {
                            String newVal = downloadIdentifier.replace("%", "");
                            downloadIdentifier = itemData.strings.get(newVal);
                        }
                        String target = newParams.get("target");
                        if (downloadIdentifier != null && target != null) {
                            // Event types are compared case-insensitively here, unlike the exact
                            // switch labels in parseEvents.
                            if (eventType.equalsIgnoreCase("DownloadComplete")) {
                                if (!viewMaker.downloadMinion.downloadViewMap.containsKey(downloadIdentifier)) {
                                    viewMaker.downloadMinion.downloadViewMap.put(downloadIdentifier, new ArrayList<String>());
                                }

                                ArrayList<String> views = viewMaker.downloadMinion.downloadViewMap.get(downloadIdentifier);
                                // An identifier that still contains % is not registered for
                                // completion; that is the case when there was no item data to
                                // resolve it.
                                if (!downloadIdentifier.contains("%") && !views.contains(identifier)) {
                                    views.add(identifier);
                                    views.trimToSize();
                                    viewMaker.downloadMinion.downloadViewMap.put(downloadIdentifier, views);
                                }

                            } else if (eventType.equalsIgnoreCase("progressUpdate")) {
                                if (!viewMaker.downloadMinion.progressViewMap.containsKey(downloadIdentifier)) {
                                    viewMaker.downloadMinion.progressViewMap.put(downloadIdentifier, new ArrayList<String>());
                                }

                                ArrayList<String> views = viewMaker.downloadMinion.progressViewMap.get(downloadIdentifier);
                                // Duplicates are skipped, so parsing the same view again does not
                                // register it twice.
                                if (!views.contains(identifier)) {
                                    views.add(identifier);
                                    views.trimToSize();
                                    viewMaker.downloadMinion.progressViewMap.put(downloadIdentifier, views);
                                }
                            }
                        }
                        event.params = newParams;
                    }
                    newEvents.add(event);
                }
                // Only the value for an existing key changes, so the entry-set iteration running
                // in parseEvents is not disturbed.
                selectedViewConfiguration.events.put(eventType, newEvents);
            }
        }
    }

    /**
     * Entry point for every hook: runs all events of eventType configured for view v. The
     * configuration and item data are found by v's tag. For each event the rules are evaluated
     * once per matching target, each passing target becomes an EventBubble, and the stack is
     * reversed so the first target runs first. Login results also show a toast and, on success,
     * store the login in appSettings. A null v, or a tag without configuration, does nothing
     * beyond clearing the stack.
     */
    public void doEvents(View v, String eventType)
    {
        try {
            // Bubbles still queued from an earlier chain are dropped when a new event starts.
            eventBubbles.clear();
            if (v != null) {
                String identifier = (String) v.getTag();
                // Per-type configurations take precedence over unique ones for the same
                // identifier, the lookup order used throughout this class.
                ViewConfiguration selectedViewConfiguration = viewMaker.viewConfigurations.get(identifier);
                if (selectedViewConfiguration == null) {
                    selectedViewConfiguration = viewMaker.uniqueConfigurations.get(identifier);
                }

                // The source view's item data is the fallback for every target that has none of
                // its own.
                FeedContent itemData = viewMaker.feedContent.get(identifier);

                //NEW EVENT BUBBLES for login
                if (eventType.equals("onLoginUnSucessful")) {
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.errors_loginUnsuccessful), Toast.LENGTH_SHORT).show();
                } else if (eventType.equals("onLoginSucessful")) {
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.errors_loginSuccessful), Toast.LENGTH_SHORT).show();
                    // Marks the session as logged in and stores the user name that the login
                    // success callback placed on the view as a tag. Any stored password key is
                    // removed, and commit writes synchronously.
                    SharedPreferences settings = viewMaker.fragment.application.getSharedPreferences("appSettings", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("loggedIn", true);
                    editor.putString("loginUsername", (String) v.getTag(R.string.login_username));
                    editor.remove("loginPassword");
                    editor.commit();
                }

                //FOR ANIMATION BUBBLING, have this please
                if (selectedViewConfiguration != null) {
                    // The source view's own state is substituted for $STATE in rules. A view with
                    // no chosen state counts as "default", because changeState removes the entry
                    // rather than storing "default".
                    String objectState = viewMaker.chosenStates.get(identifier);
                    if (objectState == null) {
                        objectState = "default";
                    }
                    ArrayList<Event> events = selectedViewConfiguration.events.get(eventType);
                    if (events != null && events.size() > 0) {

                        //NOW DO THE EVENTS
                        ArrayList<View> targetAnimations = new ArrayList<View>();
                        for (Event event : events) {

                            ArrayList<String> targetIds = new ArrayList<String>();

                            String target = event.params.get("target");

                            // The target's state is used only when a $STATE rule on a non-root
                            // target is extended below.
                            String state = viewMaker.chosenStates.get(target);
                            if (state == null) {
                                state = "default";
                            }

                            //TODO - LETS SEE PERFORMANCE
                            Set<Map.Entry<String, ViewConfiguration>> vcentrySet = viewMaker.viewConfigurations.entrySet();

                            // A target name matches itself and every instance named target plus an
                            // underscore suffix. Example: target "item" matches "item", "item_0"
                            // and "item_12" but not "items". Both configuration maps are scanned,
                            // so instances from either map are included.
                            for (Map.Entry<String, ViewConfiguration> entry : vcentrySet) {
                                String view_identifier = entry.getKey();
                                if (view_identifier.equals(target) || view_identifier.startsWith(target + "_")) {
                                    targetIds.add(view_identifier);
                                }
                            }

                            //For unqiue configs
                            //TODO - LETS SEE PERFORMANCE, this isnt good but here for unique configuration updates - which are usually a single element anyways
                            Set<Map.Entry<String, ViewConfiguration>> uniqueEntrySet = viewMaker.uniqueConfigurations.entrySet();

                            for (Map.Entry<String, ViewConfiguration> entry : uniqueEntrySet) {
                                String view_identifier = entry.getKey();
                                if (view_identifier.equals(target) || view_identifier.startsWith(target + "_")) {
                                    targetIds.add(view_identifier);
                                }
                            }
                            targetIds.trimToSize();

                            if (targetIds.size() > 0) {

                                // $ME is the row suffix of the source view: "list_3" gives "3",
                                // and an identifier without an underscore gives "-1". Only the
                                // part between the first and second underscore is used.
                                String mydata = "-1";
                                if (identifier.contains("_"))
                                    mydata = identifier.split("_")[1];

                                for (String id : targetIds) {

                                    boolean createEvent = false;
                                    // Each target's own feed item is preferred, falling back to
                                    // the source view's item.
                                    FeedContent data = viewMaker.feedContent.get(id);
                                    if (data == null)
                                        data = itemData;

                                    // A target with rules is included only when the combined
                                    // expression evaluates to exactly 1; a target without rules is
                                    // always included.
                                    if (event.rules != null && event.rules.size() > 0) {
                                        String combinedRule = "";
                                        String row = "-1";

                                        // $ROW is the suffix of the target identifier, computed
                                        // the same way as $ME.
                                        if (id.contains("_"))
                                            row = id.split("_")[1];

                                        // Rules are ANDed: every rule, and every " && " clause
                                        // inside one, is wrapped in parentheses and joined with
                                        // &&. Example: rules ["$ROW == 2 && $ONLINE == 1", "x >
                                        // 0"] give "($ROW == 2) && ($ONLINE == 1) && (x > 0)".
                                        for (String rule : event.rules) {
                                            String[] splitRules = rule.split(" && ");
                                            for (String strings : splitRules) {
                                                if (combinedRule.equals("")) {
                                                    combinedRule = "(" + strings + ")";
                                                } else {
                                                    combinedRule += " && (" + strings + ")";
                                                }
                                            }
                                        }

                                        //MAKE MORE GENERIC??
                                        if(combinedRule.contains("$STATE") && !target.startsWith(viewMaker.template.rootIdentifier)) {
                                            String[] splitRules = combinedRule.split(" ");
                                            String ev_state = "default";
                                            for (int i = 0; i < splitRules.length; i++)
                                            {
                                                if (splitRules[i].equals("$STATE"))
                                                {
                                                    ev_state = splitRules[i+2];
                                                    break;
                                                }
                                            }
                                            combinedRule += " && (" + state + " == "+ev_state+")";
                                        }
                                        // Placeholders are replaced as text before parsing: $STATE
                                        // by the source state name, $ONLINE by 1 or 0 from current
                                        // network availability, and $ROW and $ME by the row
                                        // suffixes. Quotes are removed so a quoted state name
                                        // becomes a bare variable.
                                        combinedRule = combinedRule.replace("$STATE", objectState);
                                        String onlineString = viewMaker.fragment.application.isNetworkAvailable() ? "1" : "0";
                                        combinedRule = combinedRule.replace("$ONLINE", onlineString);
                                        combinedRule = combinedRule.replace("$ROW", row);
                                        combinedRule = combinedRule.replace("$ME", mydata);
                                        //Remove String Rules
                                        combinedRule = combinedRule.replace("'", "");

                                        try {
                                            Expression expression = new Expression(combinedRule);

                                            // State names are bound to distinct numbers so that
                                            // comparisons of two state names evaluate to 1 or 0.
                                            // Example: source state "selected" and rule "$STATE ==
                                            // 'selected'" become "(selected == selected)". Both
                                            // sides are 9, the result is 1, and the bubble is
                                            // created.
                                            expression.setVariable("default", new BigDecimal(2));
                                            expression.setVariable("downloaded", new BigDecimal(3));
                                            expression.setVariable("downloading", new BigDecimal(4));
                                            expression.setVariable("free", new BigDecimal(5));
                                            expression.setVariable("purchase", new BigDecimal(6));
                                            expression.setVariable("purchased", new BigDecimal(7));
                                            expression.setVariable("purchasing", new BigDecimal(8));
                                            expression.setVariable("selected", new BigDecimal(9));
                                            expression.setVariable("loggedin", new BigDecimal(10));

                                            BigDecimal result = expression.eval();
                                            // Only an integer value of 1 counts as true; 0 or any
                                            // other number skips this target.
                                            if (result.intValue() == 1) {
                                                createEvent = true;
                                            }
                                        } catch (StringIndexOutOfBoundsException ex) {
                                            createEvent = true;
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            Log.e(TAG, "Error with rule: [" + combinedRule + "]");
                                            //Event not created
                                        }
                                    } else {
                                        Log.w("Robin", "Rules are null or empty, applying to all affected views");
                                        createEvent = true;
                                    }

                                    if (createEvent) {
                                        // The bubble keeps the source view, identifier and
                                        // configuration but targets id, so doEvent acts on that
                                        // particular instance.
                                        EventBubble bubble = new EventBubble();
                                        bubble.event = event;
                                        bubble.itemData = data;
                                        bubble.view = v;
                                        bubble.identifier = identifier;
                                        bubble.viewConfiguration = selectedViewConfiguration;
                                        bubble.target = id;
                                        eventBubbles.add(bubble);
                                    }
                                }
                            }
                            else {
                                //Target with no view change... maybe a rules toggle?  api call? or maybe even NATIVE?
                                FeedContent data = viewMaker.feedContent.get(viewMaker.rootView.getTag());
                                if (data == null)
                                    data = itemData;

                                EventBubble bubble = new EventBubble();
                                bubble.event = event;
                                bubble.itemData = data;
                                bubble.view = v;
                                bubble.identifier = identifier;
                                bubble.viewConfiguration = selectedViewConfiguration;
                                bubble.target = (String)viewMaker.rootView.getTag();
                                eventBubbles.add(bubble);
                            }

                            // Bubbles are pushed in target order, so reversing puts the first
                            // target on top of the Stack, and popEventBubble runs targets in
                            // configuration order. This happens once per event, after that event's
                            // targets are added.
                            if (eventBubbles.size() > 0) {
                                eventBubbles.trimToSize();
                                if (eventBubbles.size() > 1) {
                                    Collections.reverse(eventBubbles);
                                }
                                // Starts the chain. Each action calls popEventBubble when it is
                                // done, so the remaining targets run one by one, possibly after an
                                // asynchronous callback.
                                popEventBubble();
                            }
                        }
                    }
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the top bubble, if any, and records it in lastEventBubble. Each completed action calls
     * this again, so the stack drains one bubble per completion; an empty stack ends the chain.
     */
    public void popEventBubble()
    {
        if(eventBubbles.size() > 0) {
            lastEventBubble = eventBubbles.pop();
            doEvent(lastEventBubble.event, lastEventBubble.itemData, lastEventBubble.view, lastEventBubble.identifier, lastEventBubble.viewConfiguration, lastEventBubble.target);
        }
    }

    /**
     * The bubble most recently handed to doEvent.
     */
    public EventBubble lastEventBubble;

    /**
     * Performs one action. target is the concrete identifier chosen by doEvents, or, when it is
     * empty, the event's own target parameter. targetView is the view with that tag under the root
     * and may be null. Most branches call popEventBubble once finished, directly or from a
     * callback. Afterwards every action except loadDigitalEdition and download is reported to
     * tracking. An event without params skips the switch and goes straight to tracking.
     */
    public void doEvent(Event event, FeedContent itemData, View v, String identifier, ViewConfiguration selectedViewConfiguration, String target)
    {
        try
        {
            if (event.params != null) {

                View targetView = null;
                // Bubbles built by the timer carry no target, so their actions use the target
                // named in params.
                if ( TextUtils.isEmpty(target)) {
                    //NON-STATIC target assignged
                    target = event.params.get("target");
                }

                // findViewWithTag searches the root and its descendants, so targetView is null for
                // a view that is not on this screen.
                if (!TextUtils.isEmpty(target)) {
                    targetView = viewMaker.rootView.findViewWithTag(target);
                }

                switch (event.actionType) {

                    // Loads a feed into a configured target view. If the target is not configured
                    // on this screen, the event goes back to the calling activity; if there is no
                    // target, or the target is the screen root, the URL opens externally.
                    case "loadURL":
                        if (event.params.containsKey("url")) {

                            String dataUrl = event.params.get("url");

                            // Each %key% placeholder is replaced by the item's value for key.
                            // Example: "feed?id=%itemid%" with itemid "42" becomes "feed?id=42".
                            if (dataUrl.contains("%") && itemData != null) {
                                ArrayList<String> placeholders = TextParser.findPlaceholders(dataUrl,"%");

                                for (String strings : placeholders) {
                                    String data = itemData.get(strings);
                                    dataUrl = dataUrl.replace("%"+ strings +"%", data);
                                }
                            }

                            if (!target.equals("") && !target.equals(viewMaker.template.rootIdentifier)) {
                                ViewConfiguration vcTarget = null;
                                // The target's configuration is found by exact identifier first,
                                // then by the prefix before the first underscore, so instance
                                // "list_3" falls back to the "list" configuration.
                                if(viewMaker.viewConfigurations.containsKey(target))
                                    vcTarget = viewMaker.viewConfigurations.get(target);
                                else if(viewMaker.uniqueConfigurations.containsKey(target))
                                    vcTarget = viewMaker.uniqueConfigurations.get(target);
                                else if(target.contains("_")) {
                                    String t = target.substring(0, target.indexOf("_"));
                                    if(viewMaker.viewConfigurations.containsKey(t))
                                        vcTarget = viewMaker.viewConfigurations.get(t);
                                    else if(viewMaker.uniqueConfigurations.containsKey(t))
                                        vcTarget = viewMaker.uniqueConfigurations.get(t);
                                }

                                if (vcTarget != null) {

                                    // The target configuration's default state for the current
                                    // orientation is handed to the feed download.
                                    State state = StateMinion.getChosenState(vcTarget, "default", viewMaker.isPortrait);
                                    if (!dataUrl.equals("")) {

                                        // The progress dialog is UI work, so off the main thread
                                        // it is posted through runOnUiThread; it is shown only for
                                        // PSLCollectionView targets.
                                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                            if(vcTarget.type.equals("PSLCollectionView")) {
                                                viewMaker.showProgressDialog(true, "", viewMaker.fragment.getString(R.string.dialogs_progressDownloadingFeed));
                                            }
                                        } else {
                                            final ViewConfiguration tc = vcTarget;
                                            viewMaker.fragment.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(tc.type.equals("PSLCollectionView")) {
                                                        viewMaker.showProgressDialog(true, "", viewMaker.fragment.getString(R.string.dialogs_progressDownloadingFeed));
                                                    }
                                                }
                                            });
                                        }

                                        // Downloads when online, or when the URL is already stored
                                        // as a file. Otherwise recycler and puzzle targets show
                                        // their offline notice, and other views are left
                                        // unchanged.
                                        if (viewMaker.fragment.application.isNetworkAvailable() || viewMaker.fragment.application.fileExists(dataUrl)) {
                                            viewMaker.feedMinion.downloadFeed(dataUrl, target, vcTarget, state);
                                        } else {
                                             if (targetView instanceof InfinityRecyclerView) {
                                                 InfinityRecyclerView recyclerView = (InfinityRecyclerView) targetView;
                                                 recyclerView.showNotAvailableOffline();
                                            } else if (targetView instanceof PuzzleView) {
                                                 PuzzleView puzzleView = (PuzzleView) targetView;
                                                 puzzleView.showNotAvailableOffline();
                                            }
                                        }
                                    } else {
                                        Log.e(TAG, "Error - invalid dataUrl [" + dataUrl + "]");
                                    }
                                } else {
                                    //Return to parent class?
                                    FragmentActivity parent = viewMaker.fragment.getActivity();
                                    // No configuration exists for the target, so the event is
                                    // appended to the fragment's dataPacket under eventsBundle and
                                    // set as the activity result with code 777. The activity that
                                    // started this one receives it when this one finishes.
                                    TemplateFragment act = (TemplateFragment) viewMaker.fragment;
                                    if (act.dataPacket == null)
                                        act.dataPacket = new Intent();

                                    Bundle returnData = act.dataPacket.getExtras();
                                    ArrayList<Event> eventsBundle;
                                    // Events already in the packet are kept, and this one is added
                                    // after them.
                                    if (returnData == null) {
                                        eventsBundle = new ArrayList<Event>();
                                    } else {
                                        eventsBundle = (ArrayList<Event>) returnData.get("eventsBundle");
                                    }

                                    eventsBundle.add(event);
                                    act.dataPacket.putExtra("eventsBundle", eventsBundle);
                                    parent.setResult(777, act.dataPacket);

                                }
                            } else {
                                //open up in browser
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(dataUrl));
                                viewMaker.fragment.startActivity(intent);
                            }
                        }
                        popEventBubble();
                        break;

                    // Switches the target between two named states. If its current state (absent
                    // counts as "default") equals firstState, it gets secondState; otherwise it
                    // gets firstState. Example: firstState "default", secondState "selected" and
                    // no chosen state give "selected", and the next toggle sees "selected" and
                    // returns to "default". Missing either state only continues the chain.
                    case "toggleState":
                        String firstState = event.params.get("firstState");
                        String secondState = event.params.get("secondState");

                        if (firstState == null || secondState == null) { }
                        else {
                            String currentState = viewMaker.chosenStates.containsKey(target) ? viewMaker.chosenStates.get(target) : "default";
                            viewMaker.stateMinion.applyStateToTarget(targetView, firstState.equals(currentState) ? secondState : firstState, target);
                        }
                        popEventBubble();
                        break;

                    // Sets a named state on the target, or on the source view when target is
                    // empty. The configuration that supplies the state comes from the target if it
                    // has one, else from the source view's configuration.
                    case "changeState":
                        String state = event.params.get("state");
                        if(state != null)
                        {
                            //TODO:  THIS TARGETING NEED CHECKED
                            if (viewMaker != null) {
                                ViewConfiguration selVC = null;

                                if (!target.equals("")) {
                                    selVC = viewMaker.viewConfigurations.get(target);

                                    if (selVC == null) {
                                        selVC = viewMaker.uniqueConfigurations.get(target);
                                    }
                                }
                                if(selVC == null) {
                                    selVC = selectedViewConfiguration;
                                }
                                // The state is chosen for the current orientation; a name the
                                // configuration lacks gives null, and nothing is stored or drawn.
                                State selectedState = StateMinion.getChosenState(selVC, state, viewMaker.isPortrait);
                                String chosenBase = target;
                                if(chosenBase.equals(""))
                                    chosenBase = identifier;

                                if (selectedState != null) {
                                    // "default" removes the entry instead of storing it, which is
                                    // why a missing entry reads as "default" elsewhere in this
                                    // class.
                                    if (state.equals("default")) {
                                        viewMaker.chosenStates.remove(chosenBase);
                                    } else {
                                        viewMaker.chosenStates.put(chosenBase, selectedState.name);
                                    }
                                    // The stored choice is kept even when the view is not on
                                    // screen. It is drawn only when the target view exists and the
                                    // object minion accepts it for the configuration's identifier.
                                    if (targetView != null && viewMaker.objectMinion.sanityCheck(selVC.identifier, targetView)) {
                                        viewMaker.stateMinion.applyState(targetView, selectedState, itemData, selVC);
                                    }
                                }
                            }
                        }
                        popEventBubble();
                        break;

                    // Shows another template. It replaces a target view on this screen in place,
                    // or opens as a new activity when there is no target view or the target is the
                    // screen root. viewid is preferred over url.
                    case "loadView":
                        String dataVal = event.params.get("viewid");
                        if(dataVal == null) {
                            dataVal = event.params.get("url");
                        }

                        // A value that names a key of the item's strings, with or without % signs,
                        // is replaced by that string. Example: "%detailview%" becomes
                        // itemData.strings.get("detailview") when the item has that key; otherwise
                        // the value is kept as written.
                        if (itemData != null && itemData.strings.containsKey(dataVal.replace("%", ""))) {
                            dataVal = itemData.strings.get(dataVal.replace("%", ""));
                        }

                        ViewConfiguration cachedConfiguration = null;
                        String opacity = "";
                        // A cached template supplies its root configuration for in-place
                        // replacement. The opacity binding of its default state decides whether a
                        // new activity is transparent. Without a cache entry, opacity stays empty
                        // and an opaque activity is used.
                        Template cachedTemplate = viewMaker.fragment.application.cachedTemplates.get(dataVal);
                        if(cachedTemplate != null) {
                            cachedConfiguration = cachedTemplate.viewConfigurations.get(cachedTemplate.rootIdentifier);
                            if(cachedConfiguration != null) {
                                State newState = StateMinion.getChosenState(cachedConfiguration, "default", viewMaker.isPortrait);
                                if (newState != null) {
                                    opacity = StateMinion.getNamedBinding("opacity", newState);
                                }
                            }
                        }

                        //Is this a view or a popup/ modal view?
                        //If it is, we check against the cachedTemplate definition
                        //If its not found, we'll just download.
                        if (!target.equals("") && !target.equals(viewMaker.template.rootIdentifier)) {
                            //swap out target view.
                            ViewConfiguration nestedConfiguration = viewMaker.viewConfigurations.get(target);
                            if (nestedConfiguration == null) {
                                nestedConfiguration = viewMaker.uniqueConfigurations.get(target);
                            }

                            // An instance identifier such as "list_3" falls back to its base
                            // "list", and the view tagged with the base is used when no view was
                            // found for the instance.
                            if (nestedConfiguration == null) {
                                if (target.contains("_")) {
                                    target = target.split("_")[0];
                                    nestedConfiguration = viewMaker.viewConfigurations.get(target);
                                    if (nestedConfiguration == null) {
                                        nestedConfiguration = viewMaker.uniqueConfigurations.get(target);
                                    }
                                }
                            }

                            if (targetView == null) {
                                targetView = viewMaker.rootView.findViewWithTag(target);
                            }
                        }

                        // In-place replacement needs a view that was found and is not the screen
                        // root.
                        if (targetView != null && !target.equals(viewMaker.template.rootIdentifier)) {

                            //FROM CACHE
                            if(cachedConfiguration != null) {
                                // The cached root configuration replaces the target synchronously,
                                // so the chain continues immediately.
                                viewMaker.replaceView(target, cachedConfiguration, targetView, itemData);
                                popEventBubble();
                            }
                            else {
                                //NEED TO DOWNLOAD
                                String screenWidth = Integer.toString(viewMaker.getWidth());
                                String screenHeight = Integer.toString(viewMaker.getHeight());

                                ArrayList<Object> viewIds = new ArrayList<Object>();
                                viewIds.add(dataVal);
                                viewIds.trimToSize();

                                final String[] packet = new String[2];
                                packet[0] = dataVal;
                                packet[1] = target;

                                Listeners.TemplatesListener templatesListener = new Listeners.TemplatesListener() {
                                    @Override
                                    public void templatesLoaded(HashMap<String, Template> templates) {

                                        // The packet is read back by the listener's own key. The
                                        // target view is looked up again because the screen may
                                        // have changed during the download. On success and on
                                        // error alike, the listener removes itself and continues
                                        // the chain.
                                        String[] packet = viewDownloadListeners.get(this);
                                        if(viewMaker != null && viewMaker.fragment != null && viewMaker.fragment.application != null) {
                                            Template cachedTemplate = viewMaker.fragment.application.cachedTemplates.get(packet[0]);
                                            if (cachedTemplate != null) {
                                                ViewConfiguration rootConfiguration = cachedTemplate.viewConfigurations.get(cachedTemplate.rootIdentifier);
                                                if (rootConfiguration != null) {
                                                    View targetView = viewMaker.rootView.findViewWithTag(packet[1]);
                                                    viewMaker.replaceView(packet[1], rootConfiguration, targetView, itemData);
                                                }
                                            }
                                        }
                                        viewDownloadListeners.remove(this);
                                        popEventBubble();
                                    }

                                    @Override
                                    public void errored() {
                                        String[] packet = viewDownloadListeners.get(this);
                                        Log.e(TAG, "Errored downloading: " + packet[0]);
                                        viewDownloadListeners.remove(this);
                                        popEventBubble();
                                    }
                                };
                                // Registered before the download starts so the callback can find
                                // its packet even if it arrives at once.
                                viewDownloadListeners.put(templatesListener, packet);

                                viewMaker.fragment.application.downloadTemplates(templatesListener, screenWidth, screenHeight,
                                        Integer.toString(viewMaker.landscapeWidth), Integer.toString(viewMaker.landscapeHeight), viewIds);
                            }
                        } else {
                            //decide which type of view to create
                            Intent viewIntent = new Intent();

                            // The new activity follows the rotation behaviour of the current one.
                            final boolean isFromRotatable = viewMaker.fragment.getActivity() instanceof InfinityRotatableActivity;
                            String presentationStyle = event.params.get("presentationStyle");
                            if(presentationStyle != null)
                            {
                                // lightBox opens LightBoxActivity. Any other style, or none,
                                // chooses between an opaque and a transparent activity by the
                                // cached opacity, where only the exact value "0" selects
                                // transparent.
                                if(presentationStyle.equals("lightBox")) {

                                    viewIntent = new Intent(viewMaker.fragment.getActivity(), LightBoxActivity.class);
                                    viewIntent.putExtra("lightBox", true);
                                }
                                else {
                                    //DEFAULT
                                    if (!opacity.equals("0")) {
                                        if (isFromRotatable)
                                            viewIntent = new Intent(viewMaker.fragment.getActivity(), InfinityRotatableActivity.class);
                                        else
                                            viewIntent = new Intent(viewMaker.fragment.getActivity(), InfinityActivity.class);
                                    } else {

                                        if (isFromRotatable)
                                            viewIntent = new Intent(viewMaker.fragment.getActivity(), TransparentInfinityRotatableActivity.class);
                                        else
                                            viewIntent = new Intent(viewMaker.fragment.getActivity(), TransparentInfinityActivity.class);
                                    }

                                }
                            }
                            else
                            {
                                if (!opacity.equals("0")) {
                                    if (isFromRotatable)
                                        viewIntent = new Intent(viewMaker.fragment.getActivity(), InfinityRotatableActivity.class);
                                    else
                                        viewIntent = new Intent(viewMaker.fragment.getActivity(), InfinityActivity.class);
                                } else {

                                    if (isFromRotatable)
                                        viewIntent = new Intent(viewMaker.fragment.getActivity(), TransparentInfinityRotatableActivity.class);
                                    else
                                        viewIntent = new Intent(viewMaker.fragment.getActivity(), TransparentInfinityActivity.class);
                                }
                            }

                            // Width and height are passed on only for the lightBox style.
                            String _width = event.params.get("width");
                            String _height = event.params.get("height");

                            //LIGHTBOX SIZE ADJUSTMENTS
                            if(_width != null && _height != null && "lightBox".equals(presentationStyle))
                            {
                                viewIntent.putExtra("width", _width);
                                viewIntent.putExtra("height", _height);
                            }

                            // viewId tells the new activity to use the cached template;
                            // viewIdDownload tells it to download the template.
                            if (cachedTemplate != null)
                                viewIntent.putExtra("viewId", dataVal);
                            else
                                viewIntent.putExtra("viewIdDownload", dataVal);

                            if (itemData != null)
                                viewIntent.putExtra("itemDataBundle", itemData);

                            String showOnce = event.params.get("showOnce");
                            if (showOnce != null) {
                                String finalval = showOnce.equalsIgnoreCase("1") ? "true" : "false";
                                boolean showoncebundle = Boolean.parseBoolean(finalval);
                                if (showoncebundle) {
                                    //Grab the ID - for POPUPS it gets the full viewId not a content pbojct ID
                                    String popupid = dataVal;
                                    if (dataVal.startsWith("http://")) {
                                        Map<String, String> fields = StaticUtils.splitQuery(dataVal);
                                        popupid = fields.get("viewid");
                                    }

                                    SharedPreferences sharedPref = viewMaker.fragment.getActivity().getSharedPreferences("shownViews", 0);
                                    if (!sharedPref.contains(popupid)) {
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putBoolean(popupid, true);
                                        editor.commit();
                                        //launch template show one time only activity
                                        viewMaker.fragment.startActivityForResult(viewIntent, 776);
                                    }
                                } else {
                                    viewMaker.fragment.startActivityForResult(viewIntent, 776);
                                }
                            } else {
                                viewMaker.fragment.startActivityForResult(viewIntent, 776);
                            }

                            // Continues the chain right after starting the activity, without
                            // waiting for its result, whether or not showOnce suppressed the
                            // launch.
                            popEventBubble();
                        }
                        break;

                    // Detaches the target from its parent ViewGroup; its configuration and
                    // chosen-state entries stay as they are.
                    case "removeView":
                        if(targetView != null) {
                            ViewParent parent = targetView.getParent();
                            if (parent instanceof ViewGroup) {
                                ViewGroup parentViewGroup = (ViewGroup) parent;
                                parentViewGroup.removeView(targetView);
                            }
                        }
                        popEventBubble();
                        break;

                    case "openURL":

                        if (event.params.containsKey("url")) {
                            String dataUrl = event.params.get("url");

                            if (dataUrl.contains("%")  && itemData != null) {
                                ArrayList<String> placeholders = TextParser.findPlaceholders(dataUrl,"%");

                                for (String strings : placeholders) {
                                    String data = itemData.get(strings);
                                    dataUrl = dataUrl.replace("%"+ strings +"%", data);
                                }
                            }

                            if (URLUtil.isValidUrl(dataUrl)) {
                                //this is a loadable url (hopefully?)
                                loadUrl(dataUrl, targetView, target);

                            }
                            else if (dataUrl.startsWith("tel:")) {

                                Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(dataUrl));
                                viewMaker.fragment.startActivity(call);

                            } else if (dataUrl.contains("@")) {
                                if (viewMaker.fragment.application.isNetworkAvailable()) {
                                    // The whole value becomes the mailto address, and the chooser
                                    // lets the user pick the mail app.
                                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", dataUrl, null));
                                    viewMaker.fragment.startActivity(Intent.createChooser(intent, viewMaker.fragment.getString(R.string.feedback_sendEmail)));
                                } else {
                                    Toast.makeText(viewMaker.fragment.application, viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                try {
                                    // Pages are 1-based in the event: "5" jumps to index 4, while
                                    // "0" stays 0. The reader is the view tagged with the
                                    // application's reader component id, or the target itself when
                                    // the target carries that id.
                                    int pageNumber = Integer.parseInt(dataUrl);

                                    //jump to page number ??
                                    ReaderView readerView = null;

                                    if (!target.equals(viewMaker.fragment.application.readerComponentId)) {
                                        View view = viewMaker.rootView.findViewWithTag(viewMaker.fragment.application.readerComponentId);
                                        if (view != null) {
                                            readerView = (ReaderView) view;
                                        }

                                    } else {
                                        if (targetView != null) {
                                            readerView = (ReaderView) targetView;
                                        }
                                    }

                                    if (pageNumber != 0)
                                        pageNumber -= 1;

                                    if (readerView != null) {
                                        readerView.readerFragment.jumpToPageIndex(pageNumber);
                                    }
                                } catch (NumberFormatException e) {

                                    //Missing http?
                                    if (!dataUrl.startsWith("http://")) {
                                        dataUrl = "http://" + dataUrl;
                                        loadUrl(dataUrl, targetView, target);
                                    }
                                }
                            }
                        }
                        popEventBubble();
                        break;

                    // A recycler target is refreshed in place with its stored feed data and
                    // configuration. For other targets, or when no view is found even after
                    // stripping an instance suffix, the whole screen is refreshed through
                    // remakeListener. This case does not call popEventBubble.
                    case "refresh":
                        if (targetView == null && target.contains("_")) {
                            target = target.substring(0, target.indexOf("_"));
                            targetView = viewMaker.rootView.findViewWithTag(target);
                        }

                        if (targetView != null) {
                            if (targetView instanceof InfinityRecyclerView) {
                                FeedContent containerItemData = viewMaker.feedContent.get(target);
                                ViewConfiguration vcTCurrent = viewMaker.viewConfigurations.get(target);
                                if (vcTCurrent == null) {
                                    vcTCurrent = viewMaker.uniqueConfigurations.get(target);
                                }
                                viewMaker.updateFeedContent(target, vcTCurrent, targetView, containerItemData);
                            } else {
                                viewMaker.remakeListener.refresh();
                            }
                        } else {
                            viewMaker.remakeListener.refresh();
                        }
                        break;

                    // Delegates to remakeListener.reload; the remaining bubbles are not run from
                    // here.
                    case "reload":
                        viewMaker.remakeListener.reload();
                        break;

                    // x, y, width and height are whole numbers in density-independent units. Each
                    // given value is multiplied by screenDensity and written to the RelativeLayout
                    // margins or size, while absent ones (left at -1) keep their layout value.
                    // Example: x "10" and width "120" at density 2.0 set leftMargin 20 and width
                    // 240 px.
                    case "moveView"://change view bounds
                        if(targetView != null) {
                            //STRING?
                            String _x = event.params.get("x");
                            String _y = event.params.get("y");
                            String _width = event.params.get("width");
                            String _height = event.params.get("height");

                            int x = -1;
                            int y = -1;
                            int width = -1;
                            int height = -1;

                            if(_x != null) {
                                x = Integer.parseInt(_x);
                            }
                            if(_y != null) {
                                y = Integer.parseInt(_y);
                            }
                            if(_width != null) {
                                width = Integer.parseInt(_width);
                            }
                            if(_height != null) {
                                height = Integer.parseInt(_height);
                            }

                            // The target's parent must supply RelativeLayout parameters for this
                            // cast; otherwise the outer catch ends the action before the chain
                            // continues.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) targetView.getLayoutParams();


                            if(x != -1) {
                                params.leftMargin = (int) (x * viewMaker.screenDensity);
                            }
                            if(y != -1) {
                                params.topMargin = (int) (y * viewMaker.screenDensity);
                            }

                            if(width != -1) {
                                params.width = (int) (width * viewMaker.screenDensity);
                            }

                            if(height != -1) {
                                params.height = (int) (height * viewMaker.screenDensity);
                            }

                            targetView.setLayoutParams(params);
                        }
                        popEventBubble();
                        break;

                    // Moves the target by distance in one direction over duration seconds. An
                    // animation shows the motion, and when it ends the same offset is applied to
                    // the margins so the view stays there. Any direction other than up, down or
                    // left is treated as right.
                    case "slide":
                        if (targetView != null) {
                            //STRING?
                            final String direction = event.params.get("direction");
                            final String distance = event.params.get("distance");
                            String duration = event.params.get("duration");

                            if(StaticUtils.isNotEmptyOrNull(direction) && StaticUtils.isNotEmptyOrNull(distance)) {

                                if (StaticUtils.isNotEmptyOrNull(duration)) {
                                    final View finalTargetView = targetView;

                                    int newX = 0;
                                    int newY = 0;

                                    // Example: distance "50" at density 1.5 gives delta 75, so
                                    // "left" animates to x -75 and finally lowers leftMargin by
                                    // 75. A duration of "2" lasts 2000 ms.
                                    final int delta = (int) (Integer.parseInt(distance) * viewMaker.screenDensity);
                                    if (direction.equals("up")) {
                                        newY -= delta;
                                    } else if (direction.equals("down")) {
                                        newY += delta;
                                    } else if (direction.equals("left")) {
                                        newX -= delta;
                                    } else {
                                        newX += delta;
                                    }

                                    TranslateAnimation anim = new TranslateAnimation(0, newX, 0, newY);
                                    anim.setDuration(Integer.parseInt(duration) * 1000);
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // Applying the offset to the margins is what keeps the
                                            // view at its new position; a TranslateAnimation alone
                                            // only moves the drawing.
                                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) finalTargetView.getLayoutParams();
                                            if (direction.equals("up")) {
                                                params.topMargin -= delta;
                                            } else if (direction.equals("down")) {
                                                params.topMargin += delta;
                                            } else if (direction.equals("left")) {
                                                params.leftMargin -= delta;
                                            } else {
                                                params.leftMargin += delta;
                                            }
                                            finalTargetView.setLayoutParams(params);
                                        }
                                    });

                                    targetView.startAnimation(anim);
                                } else {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
                                    targetView.setLayoutParams(params);
                                }
                            }
                        }
                        // Continues the chain at once, before the animation ends.
                        popEventBubble();
                        break;

                    // Fills a text with page numbers when the source view is a reader, then with
                    // %key% values from the item, and sets it on a TextView or ScrollingTextView
                    // target.
                    case "set text": //textview content
                        String text = event.params.get("text");

                        //PAGENUMBER AND PAGECOUNTS
                        if(v instanceof ReaderView)
                        {
                            ReaderView rv = (ReaderView)v;
                            boolean isRightToLeft = rv.readerFragment.isRightToLeft;
                            int horizontalPageNumber = rv.readerFragment.horizontalPageNumber;
                            // Right-to-left readers count groups from the end. Example: 10 page
                            // groups and horizontalPageNumber 2 give 10 - 2 - 1 = 7.
                            if(isRightToLeft)
                            {
                                horizontalPageNumber = rv.readerFragment.pageGroups.size() -horizontalPageNumber -1;
                            }
                            int verticalPageNumber = rv.readerFragment.verticalPageNumber;

                            int pageCount = 0;
                            String hPage = rv.readerFragment.getPageNumber();
                            if(rv.readerFragment.pageGroups != null) {
                                // pageCount sums the pages of all groups and fills %HPCOUNT% and
                                // %PCOUNT%. %VPCOUNT% is the size of the first list in the current
                                // group, and %VPAGE% is the 1-based vertical position. %HPAGE% and
                                // %PAGE% use the fragment's own page-number string.
                                for (ArrayList<ArrayList<ReaderPage>> pages : rv.readerFragment.pageGroups) {
                                    pageCount += pages.size();
                                }

                                if (pageCount > 0) {
                                    // The page placeholders are filled only when the group index
                                    // is in range; otherwise they reach the item-data pass below
                                    // unchanged.
                                    if (horizontalPageNumber > -1 && horizontalPageNumber < rv.readerFragment.pageGroups.size()) {
                                        ArrayList<ArrayList<ReaderPage>> chosenPage = rv.readerFragment.pageGroups.get(horizontalPageNumber);
                                        String vPage = Integer.toString(verticalPageNumber + 1);
                                        String vPageCount = Integer.toString(chosenPage.get(0).size());
                                        String hPageCount = Integer.toString(pageCount);

                                        text = text.replace("%HPAGE%", hPage);
                                        text = text.replace("%PAGE%", hPage);
                                        text = text.replace("%VPAGE%", vPage);
                                        text = text.replace("%HPCOUNT%", hPageCount);
                                        text = text.replace("%PCOUNT%", hPageCount);
                                        text = text.replace("%VPCOUNT%", vPageCount);
                                    }
                                }
                            }
                        }

                        // Every remaining %key% is looked up in the item, so the page placeholders
                        // must be replaced first.
                        if(text.contains("%")  && itemData != null) {
                            ArrayList<String> placeholders = TextParser.findPlaceholders(text,"%");

                            for (String strings : placeholders) {
                                String data = itemData.get(strings);
                                text = text.replace("%"+ strings +"%", data);
                            }
                        }

                        if (targetView instanceof TextView) {
                            TextView textView = (TextView) targetView;
                            textView.setText(text);
                        } else if (targetView instanceof ScrollingTextView) {
                            ScrollingTextView scrollingTextView = (ScrollingTextView) targetView;
                            scrollingTextView.textView.setText(text);
                        }

                        popEventBubble();
                        break;

                    case "dps mode on":
                    case "dps mode off":
                    case "toggle dps mode":
                    case "jump to page":
                    case "left":
                    case "right":
                    case "up":
                    case "down":
                    case "tweet":
                    case "openReaderMenu":
                    case "search":
                    case "showTutorial":
                        //the target needs to be a reader
                        if(targetView instanceof ReaderView) {
                            ReaderView rv = (ReaderView)targetView;
                            doReaderEvents(rv, itemData, event, v);
                        }
                        break;

                    // Opens a digital edition in the reader. Extras come from the item data when
                    // present, otherwise from params, with case-insensitive keys and edition and
                    // publication accepted as aliases. Missing or %placeholder% guids are then
                    // filled from the default publication, the item, the latest edition, or the
                    // first edition of the publication. With an edition guid the reader is
                    // launched; with only a publication guid, its editions are downloaded first.
                    case "loadDigitalEdition"://reader activity
                        Bundle readerExtras = new Bundle();
                        if (itemData != null) {
                            readerExtras.putString("EDITIONGUID", itemData.get("editionguid"));
                            readerExtras.putString("pageCount", itemData.get("pagecount"));
                            readerExtras.putString("PUBLICATIONGUID", itemData.get("publicationguid"));
                            readerExtras.putString("EDITIONNAME", itemData.get("editionname"));
                            readerExtras.putString("PUBLICATIONNAME", itemData.get("publicationname"));
                            readerExtras.putString("editionDate", itemData.get("editiondate"));
                        } else {
                            Set<Map.Entry<String, String>> e = event.params.entrySet();
                            for (Map.Entry<String, String> entry : e) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                if (key.equalsIgnoreCase("editionguid") || key.equalsIgnoreCase("edition")) {
                                    readerExtras.putString("EDITIONGUID", value);
                                } else if (key.equalsIgnoreCase("pagecount")) {
                                    readerExtras.putString("pageCount", value);
                                } else if (key.equalsIgnoreCase("publicationguid") || key.equalsIgnoreCase("publication")) {
                                    readerExtras.putString("PUBLICATIONGUID", value);
                                } else if (key.equalsIgnoreCase("editionname")) {
                                    readerExtras.putString("EDITIONNAME", value);
                                } else if (key.equalsIgnoreCase("publicationname")) {
                                    readerExtras.putString("PUBLICATIONNAME", value);
                                } else if (key.equalsIgnoreCase("editiondate")) {
                                    readerExtras.putString("editionDate", value);
                                }
                            }
                        }

                        // The reader always starts at page index 0.
                        readerExtras.putInt("pageNumber", 0);

                        String puid = readerExtras.getString("PUBLICATIONGUID");
                        // Example: with no publication guid in item or params, the application's
                        // defaultPublication is stored. "%publicationguid%" takes the item's
                        // string of that name, or the latest edition's publication when there is
                        // no item.
                        if (!StaticUtils.isNotEmptyOrNull(puid)) {
                            //PubGuid
                            String defPub = viewMaker.fragment.application.defaultPublication;
                            readerExtras.putString("PUBLICATIONGUID", defPub);
                        } else if (puid.startsWith("%") && puid.endsWith("%")) {
                            if (itemData != null) {

                                puid = itemData.strings.get(puid.replace("%",""));

                            } else {
                                PS_Edition edition = viewMaker.fragment.application.getLatestEdition();
                                if (edition != null) {
                                    puid = edition.pubguid;
                                }
                            }
                            readerExtras.putString("PUBLICATIONGUID", puid);
                        }

                        String eguid = readerExtras.getString("EDITIONGUID");
                        checkGuids:
                        {
                            // With an empty edition guid and an empty puid, the latest edition is
                            // used. Otherwise the first edition of the first publication whose
                            // guid equals puid replaces every extra. If that publication has no
                            // editions, eguid stays empty, and the download path below is taken.
                            if (!StaticUtils.isNotEmptyOrNull(eguid)) {
                                //EditionGuid
                                if (!StaticUtils.isNotEmptyOrNull(puid)) {
                                    PS_Edition edition = viewMaker.fragment.application.getLatestEdition();
                                    if (edition != null) {
                                        eguid = edition.editionguid;
                                        readerExtras.putString("EDITIONGUID", eguid);
                                    }
                                } else {
                                    for (PS_Publication publication : viewMaker.fragment.application.publications) {
                                        if (publication.guid.equals(puid)) {
                                            if (publication.editions != null && publication.editions.size() > 0) {
                                                PS_Edition edition = publication.editions.get(0);
                                                //Found an edition, lets update all the data
                                                readerExtras.putString("EDITIONGUID", edition.editionguid);
                                                readerExtras.putString("pageCount", edition.pages);
                                                readerExtras.putString("PUBLICATIONGUID", edition.pubguid);
                                                readerExtras.putString("EDITIONNAME", edition.name);
                                                readerExtras.putString("PUBLICATIONNAME", edition.pubName);
                                                readerExtras.putString("editionDate", edition.date);
                                                eguid = edition.editionguid;
                                            }
                                            break; //Stop on first pub guid found, and then Break;
                                        }
                                    }
                                }
                            } else if (eguid.startsWith("%") && eguid.endsWith("%")) {
                                if (itemData != null) {
                                    // A %name% edition guid is resolved from the item's strings,
                                    // or from the latest edition when there is no item.
                                    eguid = itemData.strings.get(eguid.replace("%",""));
                                } else {
                                    PS_Edition edition = viewMaker.fragment.application.getLatestEdition();
                                    if (edition != null) {
                                        eguid = edition.editionguid;
                                    }
                                }
                                readerExtras.putString("EDITIONGUID", eguid);
                            }
                        }

                        // Before launching, the application's publication list is searched for
                        // this edition to fill any missing edition name, date and publication
                        // name. An unmatched guid leaves those extras as they are.
                        if (StaticUtils.isNotEmptyOrNull(eguid)) {

                            // Re-read from the extras because the branches above may have replaced
                            // the publication guid there.
                            puid = readerExtras.getString("PUBLICATIONGUID");
                            String editionname = readerExtras.getString("EDITIONNAME");
                            String date = readerExtras.getString("editionDate");
                            String pubName = readerExtras.getString("PUBLICATIONNAME");
                            PS_Edition editionCheck = null;

                            //ready to carry onward if valid
                            for (PS_Publication pp : viewMaker.fragment.application.publications) {
                                if (pp.guid.equals(puid)) {
                                    for (PS_Edition pe : pp.editions) {
                                        if (pe.editionguid.equals(eguid)) {
                                            editionCheck = pe;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!StaticUtils.isNotEmptyOrNull(editionname)) {
                                if (editionCheck != null) {
                                    editionname = editionCheck.name;
                                    readerExtras.putString("EDITIONNAME", editionname);
                                }
                            }

                            if (!StaticUtils.isNotEmptyOrNull(date)) {
                                if (editionCheck != null) {
                                    date = editionCheck.date;
                                    readerExtras.putString("editionDate", date);
                                }
                            }

                            if (!StaticUtils.isNotEmptyOrNull(pubName)) {
                                if (editionCheck != null) {
                                    pubName = editionCheck.pubName;
                                    readerExtras.putString("PUBLICATIONNAME", pubName);
                                }
                            }

                            // launchReader checks access and connectivity and continues the chain
                            // on its launch and offline paths.
                            launchReader(puid, eguid, readerExtras);

                        } else {

                            //Get the guid?
                            if (StaticUtils.isNotEmptyOrNull(puid)) {
                                viewMaker.showProgressDialog(true, null, viewMaker.fragment.getString(R.string.dialogs_progressDownloadingEdition));

                                Listeners.EditionsListener editionsListener = new Listeners.EditionsListener() {
                                    @Override
                                    public void complete(ArrayList<PS_Edition> editions) {

                                        viewMaker.showProgressDialog(false, null, null);
                                        if (editions != null && editions.size() > 0) {
                                            PS_Edition firstEdition = editions.get(0);
                                            //Found an edition, lets update all the data
                                            Bundle readerExtras = new Bundle();
                                            readerExtras.putString("EDITIONGUID", firstEdition.editionguid);
                                            readerExtras.putString("pageCount", firstEdition.pages);
                                            readerExtras.putString("PUBLICATIONGUID", firstEdition.pubguid);
                                            readerExtras.putString("EDITIONNAME", firstEdition.name);
                                            readerExtras.putString("PUBLICATIONNAME", firstEdition.pubName);
                                            readerExtras.putString("editionDate", firstEdition.date);

                                            launchReader(firstEdition.pubguid, firstEdition.editionguid, readerExtras);

                                        } else {
                                            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                                Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                            } else {
                                                viewMaker.rootView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                            // The chain continues here only when no edition came
                                            // back; on success launchReader continues it.
                                            popEventBubble();
                                        }
                                    }

                                    @Override
                                    public void failed() {
                                        viewMaker.showProgressDialog(false, null, null);

                                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                            Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                        } else {
                                            viewMaker.rootView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }

                                        popEventBubble();
                                    }
                                };
                                viewMaker.fragment.application.downloadEditions(editionsListener, puid);

                            } else {
                                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                    Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                } else {
                                    viewMaker.rootView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                popEventBubble();
                            }
                        }
                        break;

                    case "clearCache":

                        // The confirmation dialog continues the chain on yes, no or cancel.
                        confirmClearCache();

                        break;

                    // These types do nothing here. The tracking call after the switch still runs
                    // for them, and the chain does not continue from this case.
                    case "launchApp":
                    case "verifyLogin":
                    case "trackEvent":
                        //No action
                        break;

                    // Starts a store purchase. The listener is keyed to the source identifier:
                    // success runs that view's "On Purchase Success" events, failure only removes
                    // the listener, and both then continue the chain. The product id comes from
                    // productId_android, else productID, with a %name% value resolved from the
                    // item's strings.
                    case "purchase":

                        PS_Misc.PurchaseListener purchaseListener = new PS_Misc.PurchaseListener() {
                            @Override
                            public void onPurchaseSuccess() {
                                try {
                                    String id = purchaseListeners.get(this);
                                    if(viewMaker != null && viewMaker.rootView != null) {
                                        View v = viewMaker.rootView.findViewWithTag(id);
                                        doEvents(v, "On Purchase Success");
                                    }
                                    purchaseListeners.remove(this);
                                }catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                finally {

                                    popEventBubble();
                                }
                            }
                            @Override
                            public void onPurchaseFail() {
                                try {
                                    purchaseListeners.remove(this);
                                }catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                finally {
                                    popEventBubble();
                                }
                            }
                        };
                        purchaseListeners.put(purchaseListener, identifier);

                        String productId = event.params.get("productId_android");

                        if(productId == null)
                            productId = event.params.get("productID");

                        if(productId.startsWith("%") && productId.endsWith("%")) {
                            String replacement = productId.replace("%","");
                            String stringBundleValue = itemData.strings.get(replacement);
                            if(stringBundleValue != null)
                                productId = stringBundleValue;
                        }

                        String typeId = null;
                        if(itemData != null)
                            typeId = itemData.strings.get("typeID");

                        // typeID "2" on the item requests a single-copy purchase for the item's
                        // edition guid. Any other or missing typeID requests a subscription for
                        // the item's publicationguid, or for the default publication when that
                        // value is empty or there is no item.
                        if(typeId != null) {
                            if (typeId.equals("2")) {

                                String editionGuid = "";
                                if (itemData != null) {
                                    editionGuid = itemData.strings.get("editionguid");
                                } else {
                                    PS_Edition edition = viewMaker.fragment.application.getLatestEdition();
                                    editionGuid = edition.editionguid;
                                }
                                viewMaker.fragment.application.mSubscriptionManager.requestSinglePurchase(viewMaker.fragment.getActivity(), productId, editionGuid, purchaseListener);

                            } else {

                                //Subscription
                                String publicationGuid = viewMaker.fragment.application.defaultPublication;
                                if (itemData != null) {
                                    String itemPuid = itemData.get("publicationguid");
                                    if (!itemPuid.equals("")) {
                                        publicationGuid = itemPuid;
                                    }
                                }
                                viewMaker.fragment.application.mSubscriptionManager.requestSubscriptionPurchase(viewMaker.fragment.getActivity(), productId, publicationGuid, purchaseListener);
                            }
                        }
                        else {

                            //Subscription
                            String publicationGuid = viewMaker.fragment.application.defaultPublication;
                            if (itemData != null) {
                                String itemPuid = itemData.get("publicationguid");
                                if (!itemPuid.equals("")) {
                                    publicationGuid = itemPuid;
                                }
                            }
                            viewMaker.fragment.application.mSubscriptionManager.requestSubscriptionPurchase(viewMaker.fragment.getActivity(), productId, publicationGuid, purchaseListener);
                        }
                        break;

                    // The chain continues only when the subscription manager reports that the
                    // restore has finished.
                    case "restorePurchases":

                        PS_Misc.TransactionRestoreListener transactionRestoreListener = new PS_Misc.TransactionRestoreListener() {
                            @Override
                            public void onTransactionsRestored() {

                                popEventBubble();
                            }
                        };
                        viewMaker.fragment.application.mSubscriptionManager.restoreTransactions(transactionRestoreListener);

                        break;

                    // Logs in with the text of the two EditTexts whose tags viewMaker records as
                    // the username and password fields. If either tag is missing, nothing happens.
                    // Offline, or with a blank trimmed field, a toast is shown and the chain
                    // continues. The listener is keyed to the source view so its callbacks can run
                    // onLoginSucessful or onLoginUnSucessful on it.
                    case "login":
                        if(!StaticUtils.isNotEmptyOrNull(viewMaker.usernameField) || !StaticUtils.isNotEmptyOrNull(viewMaker.passwordField)) {

                        } else {
                            //Get the current net state
                            if (viewMaker.fragment.application.isNetworkAvailable()) {
                                String tagUser = viewMaker.usernameField;
                                String tagPass = viewMaker.passwordField;

                                EditText usernameText = (EditText) viewMaker.rootView.findViewWithTag(tagUser);
                                final String userName = usernameText.getText().toString().trim();

                                EditText passwordText = (EditText) viewMaker.rootView.findViewWithTag(tagPass);
                                final String password = passwordText.getText().toString().trim();

                                if (!userName.equals("") && !password.equals("")) {
                                    viewMaker.showProgressDialog(true, null, viewMaker.fragment.getString(R.string.dialogs_checkingCredentials));

                                    PS_LoginManager.LoginListener loginListener = new PS_LoginManager.LoginListener() {
                                        @Override
                                        public void success() {
                                            Log.d(TAG, "Login success");

                                            viewMaker.showProgressDialog(false, null, viewMaker.fragment.getString(R.string.dialogs_checkingCredentials));
                                            View v = loginListeners.get(this);

                                            // The credentials are placed on the view as tags so
                                            // the onLoginSucessful handling in doEvents can store
                                            // the user name.
                                            v.setTag(R.string.login_username, userName);
                                            v.setTag(R.string.login_password, password);

                                            // The current chain continues before the follow-up
                                            // event runs; doEvents then clears whatever is still
                                            // on the stack.
                                            popEventBubble();
                                            doEvents(v, "onLoginSucessful");

                                            loginListeners.remove(this);
                                        }
                                        @Override
                                        public void failure(String reason) {
                                            Log.e(TAG, "Login failed - [" + reason + "]");

                                            // A failure that arrives after the fragment is
                                            // detached is ignored, since the progress dialog and
                                            // the follow-up event need the fragment.
                                            if(viewMaker != null && viewMaker.fragment != null && viewMaker.fragment.isAdded()) {
                                                viewMaker.showProgressDialog(false, null, viewMaker.fragment.getString(R.string.dialogs_checkingCredentials));
                                                View v = loginListeners.get(this);

                                                popEventBubble();
                                                doEvents(v, "onLoginUnSucessful");
                                            }
                                        }
                                    };
                                    loginListeners.put(loginListener, v);

                                    Infinity_LoginManager loginManager = (Infinity_LoginManager) viewMaker.fragment.application.mSubscriptionManager.getLoginManager();

                                    loginManager.login(viewMaker.fragment.application.purchasesURL, userName, password, loginListener);
                                } else {
                                    Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_blankUserPass), Toast.LENGTH_SHORT).show();
                                    popEventBubble();
                                }
                            } else {
                                Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
                                popEventBubble();
                            }
                        }
                        break;

                    // When isMppEnabled is set and mppGuid is non-empty, OAuth is logged out
                    // first. Online, the login manager then performs the MPP logout, whose success
                    // runs the full local logout; offline, or without an mppGuid, only a toast is
                    // shown. Without the flag, the local logout runs directly.
                    case "logout":
                        if(viewMaker.fragment != null && viewMaker.fragment.application != null) {
                            if (viewMaker.fragment.application.isMppEnabled) {
                                if (StaticUtils.isNotEmptyOrNull(viewMaker.fragment.application.mppGuid)) {

                                    if (OAuth.isLoggedIn(viewMaker.fragment.application)) {
                                        OAuth.logout(viewMaker.fragment.application);
                                    }

                                    if (viewMaker.fragment.application.isNetworkAvailable()) {

                                        Infinity_LoginManager loginManager = (Infinity_LoginManager) viewMaker.fragment.application.mSubscriptionManager.getLoginManager();

                                        Listeners.PassFailListener listener = new Listeners.PassFailListener() {
                                            @Override
                                            public void success() {
                                                logout();
                                            }

                                            @Override
                                            public void failure() {
                                                Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_logoutFailed), Toast.LENGTH_SHORT).show();
                                                popEventBubble();
                                            }
                                        };
                                        Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.toasts_loggingOut), Toast.LENGTH_SHORT).show();
                                        loginManager.mppLogout(listener);
                                        // Called right after mppLogout starts, without waiting for
                                        // its result.
                                        loginManager.logout();
                                    } else {
                                        Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_logoutNotAvailableOffline), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_alreadyLoggedOut), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                logout();
                            }
                        }
                        break;

                    // Reads the download progress for downloadIdentifier, resolved through the
                    // item's strings when it names one of them, and hands it to the state minion
                    // for the target identifier.
                    case "setProgress":
                        if(event.params.containsKey("downloadIdentifier")) {
                            String _identifier = event.params.get("downloadIdentifier");

                            if (itemData != null && itemData.strings.containsKey(_identifier.replace("%", ""))) {
                                _identifier = itemData.strings.get(_identifier.replace("%", ""));
                            }

                            int progress = viewMaker.downloadMinion.getDownloadProgress(_identifier);
                            viewMaker.stateMinion.updateProgressForView(target, progress);
                        }
                        popEventBubble();
                        break;

                    // Downloads an edition when online. The edition is built from
                    // downloadIdentifier, resolved through the item's strings, plus the item's
                    // edition fields, or from only the publication param when there is no item. If
                    // that is incomplete by verifyEdition, the latest edition is used. Allowed
                    // access starts the download; otherwise the publication's popup view is opened
                    // with the edition guid appended.
                    case "download":
                        if (viewMaker.fragment.application.isNetworkAvailable()) {
                            String downloadIdentifier = event.params.get("downloadIdentifier");
                            PS_Edition edDownload = new PS_Edition();
                            edDownload.editionguid = downloadIdentifier;
                            if (itemData != null) {
                                if (itemData.strings.containsKey(downloadIdentifier.replace("%", ""))) {
                                    edDownload.editionguid = itemData.strings.get(downloadIdentifier.replace("%", ""));
                                }

                                //For first time MUST fill the edition data
                                edDownload.date = itemData.get("editiondate");
                                edDownload.name = itemData.get("editionname");
                                edDownload.pages = itemData.get("pagecount");
                                edDownload.pubguid = itemData.get("publicationguid");
                                edDownload.pubName = itemData.get("publicationname");
                                edDownload.url = itemData.get("imageurl");
                            } else {
                                edDownload.pubguid = event.params.get("publication");
                            }

                            if (!verifyEdition(edDownload)) {
                                PS_Edition edition = viewMaker.fragment.application.getLatestEdition();
                                if (edition != null)
                                    edDownload = edition;
                            }

                            if (verifyEdition(edDownload)) {
                                try {
                                    if (viewMaker.fragment.application.isAccessAllowed(edDownload.pubguid, edDownload.editionguid)) {
                                        viewMaker.downloadMinion.downloadManager.downloadEdition(edDownload, viewMaker.rootView.getContext());
                                        // The chain continues only on this path.
                                        popEventBubble();
                                    } else { //CHECK FOR FOC?
                                        String popupView = viewMaker.fragment.application.getPopupView(edDownload.pubguid);
                                        if (StaticUtils.isNotEmptyOrNull(popupView)) {
                                            popupView = popupView + "&editionguid=" + edDownload.editionguid;
                                            openPopupView(popupView);
                                        }
                                    }
                                } catch (NullPointerException ex) {
                                    Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case "removeDownload":
                        // The edition guid comes from the item data; deletion waits for the
                        // confirmation dialog, which continues the chain on every answer.
                        String eguidDelete = itemData.get("editionguid");

                        confirmDeleteEdition(eguidDelete);

                        break;

                    case "push inbox":

                        // Opens the inbox screen and continues the chain without waiting for it.
                        Intent intent = new Intent(viewMaker.fragment.getActivity(), InboxActivity.class);
                        viewMaker.fragment.startActivity(intent);

                        popEventBubble();
                        break;

                    case "submit":

                        // Form submission is left to viewMaker; this case does not call
                        // popEventBubble itself.
                        viewMaker.submitFormEvent();
                        break;

                    case "unloadURL":

                        // Only a web view target is affected; the chain continues either way.
                        if (targetView != null && targetView instanceof InfinityWebView) {
                            InfinityWebView webView = (InfinityWebView) targetView;
                            webView.loadUrl(null);
                        }

                        popEventBubble();
                        break;

                    case "sendFeedback":

                        // Opens a send chooser addressed to email only when StaticUtils accepts it
                        // as valid; the chain continues either way.
                        String email = event.params.get("email");
                        if(StaticUtils.isValidEmail(email))
                        {
                            Intent feedIntent = new Intent(Intent.ACTION_SEND);
                            feedIntent.setType("plain/text");
                            feedIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
                            viewMaker.fragment.startActivity(Intent.createChooser(feedIntent, "Send Email"));
                        }

                        popEventBubble();
                        break;

                    case "OpenCC":
                        // Opens the OAuth web flow in a FragmentHolderActivity with the client id
                        // and URLs taken from string resources, using request code 12345 for the
                        // result.
                        Intent authIntent = new Intent(viewMaker.fragment.getActivity(), FragmentHolderActivity.class);
                        authIntent.putExtra("loadThisFragment", OauthWebView.class.getName());
                        authIntent.putExtra("clientId", viewMaker.fragment.getString(R.string.oauth_clientId));
                        authIntent.putExtra("authUrl", viewMaker.fragment.getString(R.string.oauth_authUrl));
                        authIntent.putExtra("urlScheme", viewMaker.fragment.getString(R.string.oauth_customUrl));
                        authIntent.putExtra("userInfoUrl", viewMaker.fragment.getString(R.string.oauth_userInfoUrl));
                        viewMaker.fragment.startActivityForResult(authIntent, 12345);
                        break;

                    case "loadSubscriptionView":
                        openSubscriptions();
                        break;

                    default:
                        // Unknown types are logged, and the chain does not continue from here.
                        Log.e(TAG,"Unhandled event: ["+event.actionType+"]");
                        break;
                }


            }

            // Tracking runs once the action has started; loadDigitalEdition and download are not
            // reported here.
            if (!event.actionType.equalsIgnoreCase("loadDigitalEdition") && !event.actionType.equalsIgnoreCase("download")) {
                TrackingMinion.trackEvent(event, itemData);
            }

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the first non-empty subscription popup URL. The logged-in list is used when the login
     * manager reports a session, and the general list otherwise; offline shows a toast. The
     * finally block continues the chain on every path, including errors and the case where no
     * popup is found.
     */
    protected void openSubscriptions()
    {
        ArrayList<String> popups = new ArrayList<>();
        try
        {
            if (viewMaker.fragment.application.isNetworkAvailable()) {
                Infinity_LoginManager loginManager = (Infinity_LoginManager) viewMaker.fragment.application.mSubscriptionManager.getLoginManager();

                if (loginManager.isLoggedIn()) {
                    //todo: return logged in popups + logged out popups
                    popups = viewMaker.fragment.application.getLogInPopups();
                } else {
                    popups = viewMaker.fragment.application.getPopups();
                }

                if (popups != null && popups.size() > 0) {
                    String popupUrl = "";
                    // Empty entries are skipped so a blank first URL does not hide a later usable
                    // one.
                    for (String url : popups) {
                        if (!TextUtils.isEmpty(url)) {
                            popupUrl = url;
                            break;
                        }
                    }

                    if (!TextUtils.isEmpty(popupUrl)) {
                        openPopupView(popupUrl);
                    }
                }
            }
            else {

                Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noBuyingOffline), Toast.LENGTH_SHORT).show();

            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally {

            popEventBubble();

        }
    }

    /**
     * Local logout. The login manager logs out, every appSettings preference is cleared (including
     * the loggedIn flag that doEvents sets), OAuth is logged out if active, and the generic popup
     * view is opened if one exists. Phones get the transparent activity and tablets the lightbox,
     * with viewId when the template is cached. Ends with a toast and continues the chain.
     */
    protected void logout() {
        try {
            viewMaker.fragment.application.mSubscriptionManager.getLoginManager().logout();

            SharedPreferences settings = viewMaker.fragment.application.getSharedPreferences("appSettings", 0);
            SharedPreferences.Editor editor = settings.edit();
            // clear removes every key in appSettings, not only the login entries.
            editor.clear();
            editor.commit();

            if (OAuth.isLoggedIn(viewMaker.fragment.application)) {
                OAuth.logout(viewMaker.fragment.application);
            }

            String popupView = viewMaker.fragment.application.getPopupView(null);

            if (StaticUtils.isNotEmptyOrNull(popupView)) {
                Intent intent = new Intent();
                if (!viewMaker.fragment.application.isTablet()) {
                    //phones
                    intent = new Intent(viewMaker.fragment.getActivity(), TransparentInfinityActivity.class);
                } else {
                    //tablets
                    intent = new Intent(viewMaker.fragment.getActivity(), LightBoxActivity.class);
                    intent.putExtra("lightBox", true);
                }

                if (viewMaker.fragment.application.cachedTemplates.containsKey(popupView)) {
                    intent.putExtra("viewId", popupView);
                } else {
                    intent.putExtra("viewIdDownload", popupView);
                }
                // Started from the activity rather than the fragment, so the result is delivered
                // to the activity.
                viewMaker.fragment.getActivity().startActivityForResult(intent, 784);
            }

            Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.toasts_logoutSuccessful), Toast.LENGTH_SHORT).show();

            popEventBubble();

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the reader when access is allowed or the edition is already downloaded, provided the
     * device is online or has the download. A configured readerViewId opens the template-based
     * reader, with the cached template or with the view id taken from its request URL; otherwise
     * the built-in reader activity is used. Without access, online users get the publication's
     * popup view with the edition guid, and offline users get a toast.
     */
    protected void launchReader(String puid, String eguid, Bundle readerExtras) {
        try {
            FragmentActivity parentActivity = viewMaker.fragment.getActivity();
            if (viewMaker.fragment.application.isAccessAllowed(puid, eguid) || viewMaker.downloadMinion.isDownloadedTarget(eguid)) {
                //access and true request continue
                //TODO: Bundle extras from launch event?
                if (viewMaker.fragment.application.isNetworkAvailable() || viewMaker.downloadMinion.isDownloadedTarget(eguid)) {

                    String readerGuid = puid + "." + eguid;
                    if (viewMaker.fragment.application.pageIndex.containsKey(readerGuid)) {
                    }

                    final Intent readerIntent;
                    if (viewMaker.fragment.application.readerViewId != null) {
                        readerIntent = new Intent(viewMaker.fragment.getActivity(), InfinityReaderActivity.class);

                        Template cachedTemplate = viewMaker.fragment.application.cachedTemplates.get(viewMaker.fragment.application.readerViewId);
                        if (cachedTemplate != null) {
                            readerIntent.putExtra("viewId", viewMaker.fragment.application.readerViewId);
                        } else {
                            if(viewMaker.fragment.application.isNetworkAvailable()) {
                                String readerUrl = getViewUrl(viewMaker.fragment.application.readerViewId);
                                // Extracts the viewid query value: a URL ending in
                                // "?viewid=abc&width=0" gives "abc". getViewUrl appends its width
                                // parameter with a leading & when one is missing, which is what
                                // puts an & after the value.
                                if (readerUrl.startsWith("http://")) {
                                    String target = "viewid=";
                                    int startIndex = readerUrl.indexOf(target);
                                    int ampIndex = readerUrl.indexOf("&", startIndex + 1);
                                    String readerViewId = readerUrl.substring(startIndex + target.length(), ampIndex);
                                    readerUrl = readerViewId;
                                }
                                readerIntent.putExtra("viewIdDownload", readerUrl);
                            }
                            else {
                                Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else {
                        // Without a reader template, the built-in reader activity gets the same
                        // extras bundle.
                        readerIntent = new Intent(viewMaker.fragment.getActivity(), V3_Reader_Activity.class);
                    }

                    // Both reader activities read the edition data from this one bundle extra.
                    readerIntent.putExtra("readerBundle", readerExtras);
                    viewMaker.fragment.startActivity(readerIntent);

                } else {
                    Toast.makeText(parentActivity, viewMaker.fragment.getString(R.string.errors_notDownloaded), Toast.LENGTH_SHORT).show();
                }
                // Continues the chain after the launch or after the not-downloaded toast.
                popEventBubble();
            } else {
                if (viewMaker.fragment.application.isNetworkAvailable()) {
                    // The popup path does not continue the chain; the offline toast below does.
                    String popupView = viewMaker.fragment.application.getPopupView(puid);
                    if (StaticUtils.isNotEmptyOrNull(popupView)) {
                        popupView = popupView + "&editionguid=" + eguid;
                        openPopupView(popupView);
                    }
                } else {

                    Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noBuyingOffline), Toast.LENGTH_SHORT).show();
                    popEventBubble();
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a popup template URL. On phones, width=0 or height=0 is replaced with the screen size
     * in density-independent units, and fonts=true is added when missing. Tablets get
     * LightBoxActivity and phones InfinityActivity, and the request code depends on the uses_oauth
     * resource.
     */
    protected void openPopupView(String popupView) {
        try {
            String _popupView = popupView;
            if (!viewMaker.fragment.application.isTablet() && (_popupView.contains("width=0") || _popupView.contains("height=0"))) {

                int[] screenSize = StaticUtils.getScreenSize(viewMaker.fragment.getActivity());
                double scale = StaticUtils.getScreenDensityScale(viewMaker.fragment.getActivity());

                int realWidth;
                int realHeight;

                if (viewMaker.fragment.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    realHeight = screenSize[1];
                    realWidth = screenSize[0];
                } else {
                    realHeight = screenSize[1];
                    realWidth = screenSize[0];
                }

                // Example: a 1080 x 1920 px screen with scale 3.0 gives width=360 and height=640.
                String targetHeight = Integer.toString((int) (realHeight / scale));
                String targetWidth = Integer.toString((int) (realWidth / scale));
                _popupView = _popupView.replace("width=0", "width=" + targetWidth);
                _popupView = _popupView.replace("height=0", "height=" + targetHeight);
            }

            if(!_popupView.contains("fonts=true")) {
                _popupView += "&fonts=true";
            }

            Log.i(TAG, "Loading: " + _popupView);

            Intent intent;
            if (viewMaker.fragment.application.isTablet()) {
                intent = new Intent(viewMaker.fragment.getActivity(), LightBoxActivity.class);
                intent.putExtra("lightBox", true);
            } else {
                intent = new Intent(viewMaker.fragment.getActivity(), InfinityActivity.class);
            }

            intent.putExtra("viewIdDownload", _popupView);

            boolean isOAuth = viewMaker.fragment.getResources().getBoolean(R.bool.uses_oauth);
            // Request code 776 is used without OAuth and 12345 with it, the same codes loadView
            // and OpenCC use.
            if (!isOAuth) {
                //we want the data passed back
                viewMaker.fragment.startActivityForResult(intent, 776);

            } else {
                viewMaker.fragment.startActivityForResult(intent, 12345);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Works only online. A web view target loads the URL in place, and an image target loads it as
     * a remote image. Any other target, an empty target, or a missing view opens the URL
     * externally with ACTION_VIEW. Offline shows a toast.
     */
    protected void loadUrl(String dataUrl, View targetView, String target) {
        try {
            if (viewMaker.fragment.application.isNetworkAvailable()) {
                if (!target.equals("") && targetView != null) {
                    if (targetView instanceof PuzzleView) {
                    }
                    if (targetView instanceof InfinityWebView) {
                        InfinityWebView rootContentView = (InfinityWebView) targetView;
                        rootContentView.loadUrl(dataUrl);
                    }
                    else if(targetView instanceof ImageView)
                    {
                        ImageView targetImage = (ImageView)targetView;
                        viewMaker.stateMinion.loadRemoteImage(targetImage, dataUrl);
                    }
                    else {

                        //DEFAULT HANDLING CHANGE TO A BOOLEAN SOMEDAY
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(dataUrl));
                        viewMaker.fragment.startActivity(intent);
                    }

                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(dataUrl));
                    viewMaker.fragment.startActivity(intent);
                }

            } else {
                Toast.makeText(viewMaker.fragment.application, viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * An edition can be downloaded only if guid, publication guid, name, publication name and date
     * are non-empty and pages is non-null. Example: an item without editionname fails, and the
     * download case then falls back to the latest edition.
     */
    protected boolean verifyEdition(PS_Edition ed) {
        return StaticUtils.isNotEmptyOrNull(ed.editionguid) && StaticUtils.isNotEmptyOrNull(ed.pubguid) && StaticUtils.isNotEmptyOrNull(ed.name)
                && StaticUtils.isNotEmptyOrNull(ed.pubName) && StaticUtils.isNotEmptyOrNull(ed.date) && ed.pages != null;
    }

    /**
     * Runs the reader-specific actions on a ReaderView's fragment, and each listed case continues
     * the chain. doEvent sends only these action types here; any other type would do nothing.
     */
    protected void doReaderEvents(ReaderView rv, FeedContent itemData, Event event, View v)
    {
        try {

            switch(event.actionType)
            {
                case "dps mode off":
                    rv.readerFragment.setDoublePaged(false);
                    popEventBubble();
                    break;

                case "dps mode on":
                    rv.readerFragment.setDoublePaged(true);
                    popEventBubble();
                    break;

                case "toggle dps mode":
                    boolean isDPS = rv.readerFragment.isDoublePaged;
                    rv.readerFragment.setDoublePaged(!isDPS);
                    popEventBubble();
                    break;

                // page and pageGroup are 1-based in params and converted to 0-based, with 0 left
                // as 0. Example: page "3" and pageGroup "2" jump to page index 2 in group 1.
                case "jump to page":
                    int pageNumber = 0;
                    int pageGroup = 0;

                    String pageNum = event.params.get("page");
                    if (pageNum != null)
                        pageNumber = Integer.parseInt(pageNum);

                    String pg = event.params.get("pageGroup");
                    if (pg != null)
                        pageGroup = Integer.parseInt(pg);

                    if (pageNumber != 0)
                        pageNumber -= 1;

                    if(pageGroup != 0)
                        pageGroup -= 1;

                    rv.readerFragment.jumpToPage(pageNumber, pageGroup);
                    //CALL TO RELOAD?
                    popEventBubble();
                    break;

                case "left":
                    rv.readerFragment.moveLeft();
                    popEventBubble();
                    break;

                case "right":
                    rv.readerFragment.moveRight();
                    popEventBubble();
                    break;

                case "up":
                    rv.readerFragment.moveUp();
                    popEventBubble();
                    break;

                case "down":
                    rv.readerFragment.moveDown();
                    popEventBubble();
                    break;

                // The encoded text is opened with ACTION_VIEW when encoding returns a value; the
                // finally block continues the chain even if that fails.
                case "tweet":
                    try {
                        String messageText = "";

                        String originalMessageEscaped = StaticUtils.urlEncode(messageText);
                        if (originalMessageEscaped != null) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(originalMessageEscaped));
                            viewMaker.fragment.startActivity(i);
                        }
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    finally {
                        popEventBubble();
                    }
                    break;

                case "openReaderMenu":
                    rv.readerFragment.openReaderMenu(v);
                    popEventBubble();
                    break;

                case "search":
                    rv.readerFragment.doSearch();
                    popEventBubble();
                    break;

                case "showTutorial":
                    rv.readerFragment.toggleTutorial(true);
                    popEventBubble();
                    break;
            }

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the request URL for a view id. It is either the get_sub_project path on the dns_root
     * host with viewid and appid, or the id itself when it starts with http. Missing width and
     * height are added as 0. Account id, package name and app version are appended when absent, or
     * substituted for {ACCOUNT_ID}, {PACKAGE_NAME} and {VERSIONID} when the parameter is already
     * present. Returns an empty string if building fails.
     */
    protected String getViewUrl(String viewId)
    {
        String url = "";
        try
        {
            String requestString = viewMaker.fragment.getString(R.string.dns_root) + "/API/get_sub_project.aspx?viewid=" + viewId + "&appid=" + viewMaker.fragment.getString(R.string.config_appId);
            if(viewId != null && viewId.startsWith("http"))
            {
                requestString = viewId;
            }

            //PLATFORMERS MUST
            if (!requestString.contains("width="))
                requestString += "&width=0";

            if (!requestString.contains("height="))
                requestString += "&height=0";

            //(IF SHOWS AS VIEW PARAM IN URL)
            if (!viewMaker.fragment.application.getAccountId().equals("")) {
                // With an empty account id, neither the uuid parameter nor its placeholder is
                // touched.
                if (!requestString.contains("&uuid=")) {
                    requestString += "&uuid=" + viewMaker.fragment.application.getAccountId();
                } else {
                    requestString = requestString.replace("{ACCOUNT_ID}", viewMaker.fragment.application.getAccountId());
                }
            }

            if (!requestString.contains("android=")) {
                requestString += "&android=" + viewMaker.fragment.application.getPackageName();
            } else {
                requestString = requestString.replace("{PACKAGE_NAME}", viewMaker.fragment.application.getPackageName());
            }

            if (!requestString.contains("&versionid=")) {
                requestString += "&versionid=" + StaticUtils.getAppVersion(viewMaker.fragment.getActivity());
            } else {
                requestString = requestString.replace("{VERSIONID}", StaticUtils.getAppVersion(viewMaker.fragment.getActivity()));
            }
            url = requestString;
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return url;
    }

    /**
     * Returns the value of the first param named targetParam among the events of eventType, in
     * list order. A missing configuration, event type or key gives "". Keys must match exactly,
     * unlike the case-insensitive matching in loadDigitalEdition.
     */
    public String getEventParam(ViewConfiguration selectedViewConfiguration, String eventType, String targetParam)
    {
        if(selectedViewConfiguration != null) {
            try {
                ArrayList<Event> events = selectedViewConfiguration.events.get(eventType);
                if (events != null && events.size() > 0) {
                    for (Event event : events) {
                        //now to parse the rules
                        if(event.params != null)
                        {
                            Set<Map.Entry<String, String>> e = event.params.entrySet();
                            for (Map.Entry<String, String> entry : e) {
                                String key = entry.getKey();
                                if(key.equals(targetParam)){
                                    //Found value
                                    return entry.getValue();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Calls every registered rotation listener with viewMaker's current orientation; each listener
     * then runs onRotate on its own view.
     */
    public void doRotation()
    {
        Set<Map.Entry<Listeners.ActivityRotationListener, String>> e = rotationListeners.entrySet();
        for (Map.Entry<Listeners.ActivityRotationListener, String> entry : e) {
            Listeners.ActivityRotationListener rotationListener = entry.getKey();
            rotationListener.rotated(viewMaker.isPortrait);
        }
    }

    /**
     * Asks before clearing. Yes clears and continues the chain; no and cancel (back key or a touch
     * outside) only continue it, so the chain resumes whatever the answer.
     */
    protected void confirmClearCache()
    {
        try
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            clearCache();
                            popEventBubble();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            popEventBubble();
                            break;
                    }
                }
            };

            String title = viewMaker.fragment.getString(R.string.dialogs_clearCache_title);
            String message = viewMaker.fragment.getString(R.string.dialogs_clearCache_message);
            String yes = viewMaker.fragment.getString(R.string.str_yes);
            String no = viewMaker.fragment.getString(R.string.str_no);

            AlertDialog.Builder builder = new AlertDialog.Builder(viewMaker.fragment.getActivity());
            builder.setTitle(title).setMessage(message).setPositiveButton(yes, dialogClickListener)
                    .setNegativeButton(no, dialogClickListener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    popEventBubble();
                }
            });
            builder.show();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the feeds folder under the app's files directory, then each downloaded edition.
     * Every entry inside each publication folder under pdfs is taken as an edition guid and
     * deleted through the download manager, and the pdfs folder itself is removed last. Example:
     * files/pdfs/P/E deletes edition E, then pdfs.
     */
    protected void clearCache()
    {
        try {
            //clear the feeds folder, then the downloaded editions
            String fileDir = viewMaker.fragment.getActivity().getFilesDir().getAbsolutePath().toString() + "/feeds";
            File clearFile = new File(fileDir);
            StaticUtils.deleteRecursive(clearFile);


            fileDir = viewMaker.fragment.getActivity().getFilesDir().getAbsolutePath().toString() + "/pdfs";
            clearFile = new File(fileDir);

            if (clearFile.isDirectory()) {
                String[] contents = clearFile.list();
                if (contents != null && contents.length > 0) {
                    //Publications
                    for (String strings : contents) {
                        //Editions
                        File editionFile = new File(fileDir + "/" + strings);
                        if (editionFile.isDirectory()) {
                            String[] editions = editionFile.list();
                            if (editions != null && editions.length > 0) {
                                for (String editionGuid : editions) {
                                    // The download manager deletes each edition before the folder
                                    // is removed, so whatever it tracks for that guid is handled
                                    // by its own deletion.
                                    deleteEdition(editionGuid);
                                }
                            }
                        }
                    }
                }
            }

            // Runs whether or not pdfs was a directory.
            StaticUtils.deleteRecursive(clearFile);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Same confirmation pattern as confirmClearCache, for one edition guid; the guid is final so
     * the click listener can use it.
     */
    protected void confirmDeleteEdition(final String editionGuid) {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            deleteEdition(editionGuid);
                            popEventBubble();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            popEventBubble();
                            break;
                    }
                }
            };

            String title = viewMaker.fragment.getString(R.string.dialogs_deleteEdition_title);
            String message = viewMaker.fragment.getString(R.string.dialogs_deleteEdition_message);
            String yes = viewMaker.fragment.getString(R.string.str_yes);
            String no = viewMaker.fragment.getString(R.string.str_no);

            AlertDialog.Builder builder = new AlertDialog.Builder(viewMaker.fragment.getActivity());
            builder.setTitle(title).setMessage(message).setPositiveButton(yes, dialogClickListener)
                    .setNegativeButton(no, dialogClickListener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    popEventBubble();
                }
            });
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to the application's download manager; an exception is printed and ignored.
     */
    protected void deleteEdition(String editionGuid) {
        try {
            viewMaker.fragment.application.getDownloadManager().deleteEdition(editionGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
