/*
 * Parses a JSON template string on a background thread into a Template that holds a map of
 * ViewConfiguration objects and the root's identifier. doInBackground builds the root JSONObject
 * and hands it to parseComponent, which recurses through "subviews" and "templates" and fills
 * layout, states, events, data fields and tabs through the smaller parse helpers. Type, trigger
 * and action names go through case-insensitive lookup tables that return one fixed spelling or
 * null. The templateListener field is read both during parsing (font requests from parseStates, on
 * the worker thread) and afterwards in onPostExecute, so it must be assigned before execute is
 * called. Most helpers catch their own exceptions and return null, so one bad node is dropped
 * instead of ending the whole parse.
 */
package com.sollario.infinity.concurrent;

import android.os.AsyncTask;
import android.util.Log;

import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.Anchors;
import com.sollario.infinity.components.objectified.Border;
import com.sollario.infinity.components.objectified.ChildTemplate;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.Padding;
import com.sollario.infinity.components.objectified.Position;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.Tab;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.ViewConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AsyncTask parameters: the input is the raw JSON text, progress values are plain Objects, and the
 * result handed to onPostExecute is the built Template, or null.
 */
public class TemplateTask extends AsyncTask<String, Object, Template> {
	public static final String TAG = "TemplateTask";
	public String udid;
	/**
	 * May be left null; every use in this class checks it first.
	 */
	public Listeners.TemplateListener templateListener;

	@Override
	protected Template doInBackground(String... arg0) {
		Template createdView = null;
		JSONObject rootObject;
		try {
			// Only the first argument is parsed. Invalid JSON or a missing argument throws here,
			// which leaves createdView null and makes onPostExecute call templateFailed.
			rootObject = new JSONObject(arg0[0]);
			if (rootObject != null) {
				createdView = new Template();
				// parseComponent passes this map down without adding to it, so after parsing it
				// holds just the root; descendants are reached through each ViewConfiguration's
				// childTemplates.
				createdView.viewConfigurations = new HashMap<String, ViewConfiguration>();
				ViewConfiguration viewConfig = parseComponent(rootObject, createdView.viewConfigurations);
				createdView.rootIdentifier = viewConfig.identifier;
				createdView.viewConfigurations.put(viewConfig.identifier, viewConfig);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		return createdView;
	}
	
	/**
	 * Builds one ViewConfiguration from a JSON node and recurses into its subviews and inner
	 * templates. Any exception that is not caught lower down discards the whole node, including
	 * children already parsed, and returns null so the caller skips it.
	 */
	protected ViewConfiguration parseComponent(JSONObject jsonObject, HashMap<String, ViewConfiguration> parentScope) {
		ViewConfiguration viewConfig = null;
		try {
			viewConfig = new ViewConfiguration();
			// An unknown or missing "type" is logged and leaves type null, but the rest of the
			// node is still parsed.
			viewConfig.type = convertTypeToType(jsonObject.optString("type"));
			viewConfig.identifier = jsonObject.optString("identifier");
		
			// optBoolean gives false for absent keys, so the branches below resolve as follows:
			// both true gives BOTH, only portrait gives PORTRAIT, and every other case, including
			// neither flag set, gives LANDSCAPE with only the landscape layout parsed.
			boolean showOnPortrait = jsonObject.optBoolean("showOnPortrait");
			boolean showOnLandscape = jsonObject.optBoolean("showOnLandscape");
			
			if((showOnPortrait) && (showOnLandscape)){
				viewConfig.visiblity = Consts.ORIENTATION_VISIBILITY.BOTH;
				// optString returns "" for a missing key, so replace never sees null; spaces
				// become %20, e.g. "my bg.png" becomes "my%20bg.png".
				viewConfig.portraitBackgroundImage = jsonObject.optString("portraitBackgroundImage").replace(" ", "%20");
				viewConfig.landscapeBackgroundImage = jsonObject.optString("landscapeBackgroundImage").replace(" ", "%20");
				viewConfig.portraitConfiguration = parseLayoutConfiguration(jsonObject, "portrait");
				viewConfig.landscapeConfiguration = parseLayoutConfiguration(jsonObject, "landscape");
			} else if((showOnPortrait) && (!showOnLandscape)){
				viewConfig.visiblity = Consts.ORIENTATION_VISIBILITY.PORTRAIT;
				viewConfig.portraitBackgroundImage = jsonObject.optString("portraitBackgroundImage").replace(" ", "%20");
				viewConfig.portraitConfiguration = parseLayoutConfiguration(jsonObject, "portrait");
			} else{
				viewConfig.visiblity = Consts.ORIENTATION_VISIBILITY.LANDSCAPE;
				viewConfig.landscapeBackgroundImage = jsonObject.optString("landscapeBackgroundImage").replace(" ", "%20");
				viewConfig.landscapeConfiguration = parseLayoutConfiguration(jsonObject, "landscape");
			}
			 
			JSONArray stateArray = jsonObject.optJSONArray("states");
			// An empty array is treated like a missing one and leaves both state maps unset.
			if((stateArray != null) && (stateArray.length() > 0)){
				Object[] states = parseStates(stateArray);
				if(states != null){
					// The casts depend on parseStates putting the portrait map at index 0 and the
					// landscape map at index 1.
					viewConfig.portraitStates = (HashMap<String,State>) states[0];
					viewConfig.landscapeStates = (HashMap<String,State>) states[1];
				} 
			}
			
			JSONArray childViewsArray = jsonObject.optJSONArray("subviews");
			if(childViewsArray != null){
				int length = childViewsArray.length();
				if(length > 0){
					// Both collections are created only when at least one subview exists, so they
					// stay null for leaf nodes.
					viewConfig.childViews = new ArrayList<String>();
					viewConfig.childTemplates = new HashMap<String, ViewConfiguration>();
					for(int i=0;i<length;++i){
						JSONObject childObject = childViewsArray.getJSONObject(i);
						// Recursion depth follows the JSON nesting. A child that fails comes back
						// null and is left out of both collections.
						ViewConfiguration temp = parseComponent(childObject, parentScope);
						if(temp != null){
							// childViews keeps document order. With duplicate identifiers the list
							// holds both entries, while the map keeps only the later
							// configuration.
							viewConfig.childViews.add(temp.identifier);
							viewConfig.childTemplates.put(temp.identifier, temp);
						} 
					}
					viewConfig.childViews.trimToSize();
				}
			}
			

			JSONObject eventsObject = jsonObject.optJSONObject("events");
			if(eventsObject != null){
				viewConfig.events = new HashMap<String, ArrayList<Event>>();
				Iterator<String> iterator = eventsObject.keys();
				String key;   
				String actionType = null; 
				// Each key is turned into its fixed spelling first. parseEventType then reads the
				// array under that spelling, so the array is found only when the key's case
				// already matches it.
				while(iterator.hasNext()){
					key = iterator.next();
					actionType = convertKeyToEventType(key);
					if(actionType != null){ 
						parseEventType(eventsObject, actionType, viewConfig.events);
					} else{
						Log.e(TAG,"Error - unknown event trigger ["+key+"]");
					}
				}
			}
			
	 		String dataUrl = jsonObject.optString("dataURL");
	 		String dataRootPath = jsonObject.optString("rootKeyPath");
			
			// Both fields are "" rather than null when the keys are absent.
			viewConfig.dataUrl = dataUrl;
			viewConfig.dataRootPath = dataRootPath;
			
			JSONArray innerViewsArray = jsonObject.optJSONArray("templates");
			if(innerViewsArray != null){
				int length = innerViewsArray.length();
				if(length > 0){
					// Inner templates join the subviews parsed above in childTemplates.
					for(int i=0;i<length;++i){
						JSONObject object = innerViewsArray.getJSONObject(i);
						JSONObject childObject = object.optJSONObject("template");
						// Inner templates are keyed by their "id" entry, not by the template's own
						// identifier. Entries with an empty id are skipped, and an id equal to a
						// subview identifier replaces that subview's configuration.
						String identifier = object.optString("id");
						if(!identifier.equals("")){
							ViewConfiguration temp = parseComponent(childObject, viewConfig.childTemplates);
							if(temp != null){
								viewConfig.childTemplates.put(identifier, temp);
							}
						}
					}
				}
			}

			JSONArray tabArray = jsonObject.optJSONArray("tabs");
			if((tabArray != null) && (tabArray.length() > 0)){
				int tabCount = tabArray.length(); 
				Tab tab = null;
				viewConfig.tabs = new ArrayList<Tab>();
				// Tabs are appended in array order; a tab that fails to parse is left out.
				for(int i=0;i<tabCount;++i){
					JSONObject tabObject = tabArray.getJSONObject(i);
					if(tabObject != null){
						tab = parseTab(tabObject);
						if(tab != null){
							viewConfig.tabs.add(tab);
						}
					}
				}
				viewConfig.tabs.trimToSize();
			} 
		} catch (Exception ex) { 
			ex.printStackTrace();
			viewConfig = null;
		}
		return viewConfig;
	}

	/**
	 * Matches the type name case-insensitively against a fixed list and returns the list's
	 * spelling, e.g. "pslbutton" becomes "PSLButton". Anything else, including the empty string
	 * from a missing key, is logged and returns null.
	 */
	protected String convertTypeToType(String type) {
		String parsedType = null;
		if(type.equalsIgnoreCase("PSLAdvertView")){ 
			parsedType = "PSLAdvertView";  
		} else if(type.equalsIgnoreCase("PSLViewController")){ 
			parsedType = "PSLViewController";  
		} else if(type.equalsIgnoreCase("PSLImageView")){ 
			parsedType = "PSLImageView";
		} else if(type.equalsIgnoreCase("PSLLabel")){ 
			parsedType = "PSLLabel";  
		} else if(type.equalsIgnoreCase("PSLShape")){ 
			parsedType = "PSLShape";
		} else if(type.equalsIgnoreCase("PSLCircle")){ 
			parsedType = "PSLCircle";  
		} else if(type.equalsIgnoreCase("PSLButton")){ 
			parsedType = "PSLButton";  
		} else if(type.equalsIgnoreCase("PSLTableView")){ 
			parsedType = "PSLTableView";  
		} else if(type.equalsIgnoreCase("PSLCollectionView")){  
			parsedType = "PSLCollectionView";
		} else if(type.equalsIgnoreCase("PSLHorizontalKeyline")){   
			parsedType = "PSLHorizontalKeyline";
		} else if(type.equalsIgnoreCase("PSLVerticalKeyline")){    
			parsedType = "PSLVerticalKeyline";
		} else if(type.equalsIgnoreCase("PSLReaderViewController")){    
			parsedType = "PSLReaderViewController";
		} else if(type.equalsIgnoreCase("PSLTabBarController")){     
			parsedType = "PSLTabBarController";
		} else if(type.equalsIgnoreCase("PSLProgressView")){ 
			parsedType = "PSLProgressView";  
		} else if(type.equalsIgnoreCase("PSLTextField")){  
			parsedType = "PSLTextField";
		} else if(type.equalsIgnoreCase("PSLMiniFlip")){
			parsedType = "PSLMiniFlip";
		} else if(type.equalsIgnoreCase("PSLVideoPlayerView")){
			parsedType = "PSLVideoPlayerView";
		} else if(type.equalsIgnoreCase("PSLCollectionCell")){
			parsedType = "PSLCollectionCell";
		} else if(type.equalsIgnoreCase("PSLWebView")){
			parsedType = "PSLWebView";
		} else if(type.equalsIgnoreCase("PSLDropDown")){
			parsedType = "PSLDropDown";
		} else if(type.equalsIgnoreCase("PSLScrollView")){
			parsedType = "PSLScrollView";
		} else if(type.equalsIgnoreCase("PSLScrollViewHorizontal")){
			parsedType = "PSLScrollViewHorizontal";
		} else if(type.equalsIgnoreCase("PSLScrollViewCell")){
			parsedType = "PSLScrollViewCell";
		} else if(type.equalsIgnoreCase("PSLPuzzleView")){
			parsedType = "PSLPuzzleView";
		} else if(type.equalsIgnoreCase("PSLTextView")){
			parsedType = "PSLTextView";
		} else if(type.equalsIgnoreCase("PSLReaderSubViewViewController")){
			parsedType = "PSLReaderSubViewViewController";
		} else if(type.equalsIgnoreCase("PSLDataCaptureViewController")){
			parsedType = "PSLDataCaptureViewController";
		} else{
			Log.e(TAG,"Error - unknown type: "+ type);
		}
		return parsedType;
	}

	/**
	 * Maps an event trigger key to its fixed spelling by case-insensitive comparison, e.g.
	 * "ONTOUCH" becomes "onTouch". Unknown keys return null, and the caller logs and skips them.
	 * Some names contain spaces, such as "On Purchase Success".
	 */
	protected String convertKeyToEventType(String key) {
		try{ 
			if(key.equalsIgnoreCase("didEnterBackground")){
				return "didEnterBackground";
			} else if(key.equalsIgnoreCase("didEnterForeground")){
				return "didEnterForeground";
			} else if(key.equalsIgnoreCase("DownloadComplete")){
				return "DownloadComplete";
			} else if(key.equalsIgnoreCase("onComplete")){
				return "onComplete";
			} else if(key.equalsIgnoreCase("onDoubleTap")){
				return "onDoubleTap";
			} else if(key.equalsIgnoreCase("onLongPress")){
				return "onLongPress";
			} else if(key.equalsIgnoreCase("onRotate")){
				return "onRotate";
			} else if(key.equalsIgnoreCase("onSwipe")){
				return "onSwipe";
			} else if(key.equalsIgnoreCase("onSwipeDown")){
				return "onSwipeDown";
			} else if(key.equalsIgnoreCase("onSwipeLeft")){
				return "onSwipeLeft";
			} else if(key.equalsIgnoreCase("onSwipeRight")){
				return "onSwipeRight";
			} else if(key.equalsIgnoreCase("onSwipeUp")){
				return "onSwipeUp";
			} else if(key.equalsIgnoreCase("onTimerFired")){
				return "onTimerFired";
			} else if(key.equalsIgnoreCase("onTouch")){
				return "onTouch";
			} else if(key.equalsIgnoreCase("onValueChange")){
				return "onValueChange";
			} else if(key.equalsIgnoreCase("progressUpdate")){
				return "progressUpdate";
			} else if(key.equalsIgnoreCase("viewDidLoad")){
				return "viewDidLoad";
			} else if(key.equalsIgnoreCase("viewWillAppear")){
				return "viewWillAppear";
			} else if(key.equalsIgnoreCase("On Purchase Success")){
				return "On Purchase Success";
			} else if(key.equalsIgnoreCase("onLoginSucessful")){
				return "onLoginSucessful";
			} else if(key.equalsIgnoreCase("onLoginUnSucessful")){
				return "onLoginUnSucessful"; 
			}
			return null;
		} catch (Exception ex){
			ex.printStackTrace();
		} 
		return null; 
	}

	/**
	 * Tries each action group in a fixed order (reader, download, subscription, view, app, rich
	 * media, text, form) and returns the first non-null match. "trackEvent" is checked last. When
	 * nothing matches, or when an exception is caught, it logs the key and returns null, which
	 * makes parseEvent drop the event.
	 */
	protected String convertKeyToEventAction(String key) {
		try{
			String type = convertToReaderKey(key);
			if(type != null){
				return type;
			}	
			type = convertToDownloadKey(key);
			if(type != null){
				return type;
			}
			type = convertToSubscriptionKey(key);
			if(type != null){
				return type;
			}
			type = convertToViewKey(key);
			if(type != null){
				return type;
			}
			type = convertToAppActions(key);
			if(type != null){
				return type;
			}
			type = convertToRichMediaActions(key);
			if(type != null){
				return type;
			}
			type = convertToTextActions(key);
			if(type != null){
				return type;
			}
			type = convertToFormActions(key);
			if(type != null){
				return type;
			}
			if(key.equalsIgnoreCase("trackEvent")){
				return "trackEvent";
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		Log.e(TAG, "Unknown actionType: [" + key + "]" );
		return null; 
	}

	/**
	 * Each group helper below follows the same pattern: a case-insensitive comparison that returns
	 * the fixed spelling or null. Spaces in names such as "set text" must match exactly apart from
	 * letter case.
	 */
	protected String convertToFormActions(String key) {
		try{
			if(key.equalsIgnoreCase("submit")){
				return "submit";
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null; 
	}

	protected String convertToTextActions(String key) {
		try{
			if(key.equalsIgnoreCase("set text")){
				return "set text";
			} else if(key.equalsIgnoreCase("changeColor")){
				return "changeColor";
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null; 
	}
 
	protected String convertToRichMediaActions(String key) {
		try{
			if(key.equalsIgnoreCase("push inbox")){
				return "push inbox";
			} 
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null; 
	}

	protected String convertToAppActions(String key) {
		try{
			if(key.equalsIgnoreCase("clearCache")){
				return "clearCache";
			} else if(key.equalsIgnoreCase("launchApp")){
				return "launchApp";
			} else if(key.equalsIgnoreCase("sendFeedback")){
				return "sendFeedback";
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null; 
	}

	protected String convertToSubscriptionKey(String key) {
		try{
			if(key.equalsIgnoreCase("purchase")){
				return "purchase";
			} else if(key.equalsIgnoreCase("restorePurchases")){
				return "restorePurchases";
			} else if(key.equalsIgnoreCase("login")){
				return "login";
			} else if(key.equalsIgnoreCase("logout")){
				return "logout";
			} else if(key.equalsIgnoreCase("verifyLogin")){
				return "verifyLogin";
			} else if(key.equalsIgnoreCase("OpenCC")){
				return "OpenCC";
			} else if(key.equalsIgnoreCase("loadSubscriptionView")){
				return "loadSubscriptionView";
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

	protected String convertToDownloadKey(String key) {
		try{
			if(key.equalsIgnoreCase("download")){
				return "download";
			} else if(key.equalsIgnoreCase("setProgress")){
				return "setProgress";
			} else if(key.equalsIgnoreCase("removeDownload")){
				return "removeDownload";
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

	protected String convertToViewKey(String key) {
		try{
			if(key.equalsIgnoreCase("openURL")){
				return "openURL";
			} else if(key.equalsIgnoreCase("refresh")){
				return "refresh";
			} else if(key.equalsIgnoreCase("loadURL")){
				return "loadURL";
			} else if(key.equalsIgnoreCase("loadView")){
				return "loadView";
			} else if(key.equalsIgnoreCase("reload")){
				return "reload";
			} else if(key.equalsIgnoreCase("removeView")){
				return "removeView";
			} else if(key.equalsIgnoreCase("changeState")){
				return "changeState";
			} else if(key.equalsIgnoreCase("toggleState")){
				return "toggleState";
			} else if(key.equalsIgnoreCase("moveView")){
				return "moveView";
			} else if(key.equalsIgnoreCase("unloadURL")){
				return "unloadURL";
			} else if(key.equalsIgnoreCase("slide")){
				return "slide";
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

	protected String convertToReaderKey(String key) {
		try{
			if(key.equalsIgnoreCase("left")){
				return "left";
			} else if(key.equalsIgnoreCase("right")){
				return "right";
			} else if(key.equalsIgnoreCase("up")){
				return "up";
			} else if(key.equalsIgnoreCase("down")){
				return "down";
			} else if(key.equalsIgnoreCase("jump to page")){
				return "jump to page";
			} else if(key.equalsIgnoreCase("dps mode on")){
				return "dps mode on";
			} else if(key.equalsIgnoreCase("dps mode off")){
				return "dps mode off";
			} else if(key.equalsIgnoreCase("toggle dps mode")){
				return "toggle dps mode";
			} else if(key.equalsIgnoreCase("openReaderMenu")){
				return "openReaderMenu";
			} else if(key.equalsIgnoreCase("search")){
				return "search";
			} else if(key.equalsIgnoreCase("tweet")){
				return "tweet";
			} else if(key.equalsIgnoreCase("loadDigitalEdition")){
				return "loadDigitalEdition";
			} else if(key.equalsIgnoreCase("showTutorial")){
				return "showTutorial";
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Copies four string fields; each one is "" when its key is missing.
	 */
	protected Tab parseTab(JSONObject tabObject) {
		Tab tab = null;
		try{
			tab = new Tab();
			tab.imageUrl = tabObject.optString("imageURL");
			tab.name = tabObject.optString("name");
			tab.type = tabObject.optString("type");
			tab.url = tabObject.optString("url");	
		} catch (Exception ex){
			ex.printStackTrace();
			tab = null;
		}
		return tab;
	}
	
	/**
	 * Appends parsed Event objects to the list stored under actionType in currentEvents, so
	 * repeated calls for the same trigger add to one list.
	 */
	protected void parseEventType(JSONObject eventsObject, String actionType, HashMap<String, ArrayList<Event>> currentEvents) {	 
		try{
			JSONArray templatesObject = eventsObject.optJSONArray(actionType);
			if(templatesObject != null){ 
				int length = templatesObject.length();
				if(length > 0){
					for(int i=0;i<length;++i){
						JSONObject eventTypeObject = templatesObject.getJSONObject(i);
						// The list is created only once the array has an element, so an empty
						// array leaves no key in the map.
						if(!currentEvents.containsKey(actionType)){
							currentEvents.put(actionType, new ArrayList<Event>());
						}
						ArrayList<Event> events = currentEvents.get(actionType);						
						// Events with an unrecognised action come back null and are left out.
						Event event = parseEvent(eventTypeObject);
						if(event != null){
							events.add(event);
							events.trimToSize();
						} 
					}
				}
			} 	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Resolves "action" to an action name and copies every other top-level key except "rules" into
	 * params as a string, skipping empty values. Example: {"action":"openURL","url":"a","delay":5}
	 * gives actionType "openURL" and params {url:"a", delay:"5"}. Nested objects are stored as
	 * their JSON text.
	 */
	protected Event parseEvent(JSONObject eventTypeObject) {
		try{
			Event event = new Event();
			String actionType = convertKeyToEventAction(eventTypeObject.optString("action"));
			if(actionType != null){
				event.actionType = actionType;
				event.params = new HashMap<String, String>();
				Iterator<String> iterator = eventTypeObject.keys();
				String key;
				while(iterator.hasNext()){
					key = iterator.next().toString();
					if((!key.equals("action")) && (!key.equals("rules"))){
						String value = eventTypeObject.optString(key);
						if(!value.equals("")){
							event.params.put(key, value);
						}
					}
				} 
				JSONArray rulesObject = eventTypeObject.optJSONArray("rules");
				// A missing or empty rules array returns null, which leaves event.rules unset.
				ArrayList<String> rules = parseRules(rulesObject);
				if(rules != null){
					event.rules = rules;
				} 
			} else {
				event = null;
			}
			return event;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null; 
	}

	/**
	 * Reads orientation-specific blocks nested under shared keys, e.g. position.portrait,
	 * paddings.portrait and borders.portrait. Position is always attempted; padding and borders
	 * are set only when their orientation block exists.
	 */
	protected LayoutConfiguration parseLayoutConfiguration(JSONObject jsonObject, String orientation) {
		LayoutConfiguration layout = null;
		try {
			JSONObject paddings = null;
			JSONObject borders = null;
			layout = new LayoutConfiguration();
			layout.position = parsePosition(jsonObject, orientation);
			
			//Paddings
			paddings = jsonObject.optJSONObject("paddings");
			if(paddings != null){
				paddings = paddings.optJSONObject(orientation);
				if(paddings != null){
					layout.padding = parsePadding(paddings);
				}
			}
			//Borders
			borders = jsonObject.optJSONObject("borders");
			if(borders != null){
				borders = borders.optJSONObject(orientation);
				if(borders != null){
					layout.topBorder = parseBorder(borders, "top");
					layout.bottomBorder = parseBorder(borders, "bottom");
					layout.leftBorder = parseBorder(borders, "left");
					layout.rightBorder = parseBorder(borders, "right");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			layout = null;
		}
		return layout;
	}
	 
	protected Position parsePosition(JSONObject jsonObject, String orientation){
		Position position = null;
		try{
			position = new Position();
			// When position or the orientation block is missing, the Position is returned without
			// its fields assigned. optInt gives 0 for a missing or non-numeric coordinate.
			JSONObject temp = jsonObject.optJSONObject("position");
			if(temp != null){
				temp = temp.optJSONObject(orientation);
				if(temp != null){
					position.x = temp.optInt("x");
					position.y = temp.optInt("y");
					position.width = temp.optInt("width");
					position.height = temp.optInt("height");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			position = null;
		}
		return position;
	}

	/**
	 * Each anchor flag is false unless present and true in the JSON.
	 */
	protected Anchors parseAnchors(JSONObject jsonObject){
		Anchors anchors = null;
		try{
			anchors = new Anchors();
			anchors.anchorBottom = jsonObject.optBoolean("anchorBottom");
			anchors.anchorTop = jsonObject.optBoolean("anchorTop");
			anchors.anchorLeft = jsonObject.optBoolean("anchorLeft");
			anchors.anchorRight = jsonObject.optBoolean("anchorRight");
			anchors.anchorWidth = jsonObject.optBoolean("anchorWidth");
			anchors.anchorHeight = jsonObject.optBoolean("anchorHeight");
		} catch (Exception ex){
			ex.printStackTrace();
			anchors = null;
		}
		return anchors;
	}

	/**
	 * Each side's "width" string has "px" stripped and is then parsed, e.g. "12px" becomes 12. A
	 * side object whose width is missing or not numeric makes parseInt throw, and the whole
	 * Padding becomes null.
	 */
	protected Padding parsePadding(JSONObject paddings){
		Padding padding = null;
		try{
			padding = new Padding();
			JSONObject temp = paddings.optJSONObject("top");
			if(temp != null){
				padding.top = Integer.parseInt(temp.optString("width").replace("px", ""));
			}
			temp = paddings.optJSONObject("bottom");
			if(temp != null){
				padding.bottom = Integer.parseInt(temp.optString("width").replace("px", ""));
			}
			temp = paddings.optJSONObject("left");
			if(temp != null){
				padding.left = Integer.parseInt(temp.optString("width").replace("px", ""));
			}
			temp = paddings.optJSONObject("right");
			if(temp != null){
				padding.right = Integer.parseInt(temp.optString("width").replace("px", ""));
			}
		} catch (Exception ex){
			ex.printStackTrace();
			padding = null;
		}
		return padding;
	}

	protected Border parseBorder(JSONObject borders, String firstKey) {
		try{
			JSONObject temp = null;
			// getJSONObject throws when this side is missing, so only that side's border is null;
			// parseLayoutConfiguration still parses the other three.
			temp = borders.getJSONObject(firstKey);
			if(temp != null){
				Border border = new Border();
				// Same "px" stripping as padding, e.g. "2px" gives width 2; an unparseable width
				// makes the whole side null.
				border.width = Integer.parseInt(temp.optString("width").replace("px", ""));
				border.colour = temp.optString("color");
				border.type = temp.optString("type");
				return border;
			}	
		} catch (Exception ex){
			ex.printStackTrace();
		}	
		return null;
	}

	/**
	 * Splits states into portrait and landscape maps keyed by state name, where a later state with
	 * the same name replaces an earlier one. Any exception, for example a state without a
	 * "bindings" object, makes the method return null, and parseComponent then leaves both state
	 * maps unset.
	 */
	protected Object[] parseStates(JSONArray states) {
		HashMap<String, State> portraitStates;
		HashMap<String, State> landscapeStates;
		
		portraitStates = new HashMap<String, State>();
		landscapeStates = new HashMap<String, State>();
		
		try{
			State state = null;
			int length = states.length();
			JSONObject tempObject = null;
			// Declared outside the loop and changed only when an "orientation" object is present,
			// so a state without one takes the previous state's orientation; the first such state
			// counts as landscape.
			boolean isPortrait = false;
			for(int i=0;i<length;++i){
				tempObject = states.getJSONObject(i);
				JSONObject orientationObject = tempObject.optJSONObject("orientation");
				if(orientationObject != null){
					isPortrait = orientationObject.optBoolean("portrait");
				}
				state = new State();
				state.name = tempObject.optString("name");	
				state.bindings = new HashMap<String, String>();
				JSONObject bindings = tempObject.optJSONObject("bindings");
				Iterator<?> iterator = bindings.keys();
				String key = null, value = null;
				String tFont = null, tFontUrl = null;
				while(iterator.hasNext()){
					key = (String) iterator.next();
					value = bindings.optString(key);
					state.bindings.put(key, value);
					if(key.equals("fontURL")){
						tFontUrl = value;
					} else if(key.equals("font")){
						tFont = value;
					}
				}  
				// A font download is requested only when both font and fontURL are non-empty and
				// the font is not "Arial". This call runs on the background thread.
				if((templateListener != null) && (tFont != null) && (!tFont.equals("")) && (!tFont.equals("Arial")) && (tFontUrl != null) && (!tFontUrl.equals(""))){
					templateListener.requestFont(tFont, tFontUrl);
				}
				JSONArray childTemplates = tempObject.optJSONArray("templates");
				if(childTemplates != null){
					int childLen = childTemplates.length();
					if(childLen > 0){
						JSONObject childTemplate;
						ChildTemplate childTemplateObject;
						state.templates = new HashMap<String, ChildTemplate>();
						for(int c=0;c<childLen;++c){
							childTemplate = childTemplates.optJSONObject(c);
							childTemplateObject = new ChildTemplate();
							childTemplateObject.id = childTemplate.optString("id");
							// Both flags default to false when absent. Child templates are keyed
							// by "id", so duplicate ids keep the last entry.
							childTemplateObject.consumesFeed = childTemplate.optBoolean("consumesFeed", false);
							childTemplateObject.isDefault = childTemplate.optBoolean("default", false);
							JSONArray rulesObject = childTemplate.optJSONArray("rules");
							ArrayList<String> rules = parseRules(rulesObject);
							if(rules != null){
								childTemplateObject.rules = rules;
							} 
							state.templates.put(childTemplateObject.id, childTemplateObject);
						}
					}
				}			
				if(isPortrait){
					portraitStates.put(state.name, state);
				} else{
					landscapeStates.put(state.name, state);
				}
			}
			Object[] data = new Object[2];
			data[0] = portraitStates;
			data[1] = landscapeStates;
			return data;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Collects the non-empty "rule" strings in order. It returns null for a null or empty array,
	 * or on error, but an array whose rules are all empty yields an empty list.
	 */
	protected ArrayList<String> parseRules(JSONArray rules) {
		if(rules != null){
			try {
				int length = rules.length();
				if(length > 0){
					ArrayList<String> ruleCollection = new ArrayList<String>();
					JSONObject temp;
					String tempString;
					for(int i=0;i<length;++i){
						temp = rules.getJSONObject(i);
						tempString = temp.optString("rule");
						if(!tempString.equals("")){
							ruleCollection.add(tempString);
						} 
					}
					ruleCollection.trimToSize();
					return ruleCollection;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Template createdView) {
		super.onPostExecute(createdView);
		if(createdView != null){	
			if(templateListener != null){ 
				templateListener.templateLoaded(createdView);
			}
		} else{
			if(templateListener != null){
				templateListener.templateFailed();
			}
		}
	}
}
