/*
 * Sends analytics events to Google Analytics through static state shared across the app.
 * setupTrackingMinion must run first: it stores the application, reads the uses_oauth resource
 * flag and creates one PS_GoogleAnalytics instance from the first tracking config whose provider
 * is Google Analytics. The tracking methods match an action type against each config's events map,
 * resolve category, action, label and value through %key% placeholders, and send an event hit only
 * when every field is non-empty. When OAuth is used and a user is logged in, that user is attached
 * as custom dimension 1.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.utils.TextParser;
import com.sollario.thirdparty.googleanalytics.PS_GoogleAnalytics;
import com.sollario.thirdparty.oauth.OAuth;

import java.util.ArrayList;
import java.util.Map;

public class TrackingMinion {

	protected static InfinityApplication application;

	public static final String TAG = "TrackingMinion";

	protected static PS_GoogleAnalytics googleAnalytics;

	/**
	 * Kept after initialisation so trackPageSession can later create the page tracker with the
	 * same property.
	 */
	protected static String gaCode;
	protected static boolean usesOAuth = false;

	public static void setupTrackingMinion(InfinityApplication application)
	{
		try {
			TrackingMinion.application = application;
			usesOAuth = application.getResources().getBoolean(R.bool.uses_oauth);
			if (application.trackingConfigs != null && application.trackingConfigs.size() > 0) {
				for (TrackingConfig config : application.trackingConfigs) {
					// The provider match here is case-insensitive.
					if (config.provider.equalsIgnoreCase("Google Analytics")) {
						// Once googleAnalytics exists, later matching configs and repeated setup
						// calls do not replace it.
						if (googleAnalytics == null) {
							initialiseGA(config.providerId_1);
						}
					}
				}
			}
		}catch (Exception ex){ex.printStackTrace();}
	}

	protected static void initialiseGA(String gaTrackingProperty)
	{
		try
		{
			gaCode = gaTrackingProperty;
			googleAnalytics = new PS_GoogleAnalytics();
			googleAnalytics.initialize(gaCode,application);
		}catch (Exception ex){ex.printStackTrace();}
	}

	public void destroy()
	{
	}

	/**
	 * Does nothing until setup has created the tracker. In the Analytics library, the screen name
	 * applies to hits sent after this call.
	 */
	public static void setScreenName(String screenName)
	{
		if(googleAnalytics != null && googleAnalytics.tracker != null) {
			googleAnalytics.tracker.setScreenName(screenName);
		}
	}

	/**
	 * Configs are searched in order. The first config whose events map has event.actionType ends
	 * the search, even when its provider is not Google Analytics, so at most one hit is sent per
	 * call.
	 */
	public static void trackEvent(Event event, FeedContent content)
	{
		try
		{
			if(application != null && application.trackingConfigs != null
					&& application.trackingConfigs.size() > 0){
				for(TrackingConfig config : application.trackingConfigs){
					if(config.events != null){

						TrackingEvent trackingEvent = config.events.get(event.actionType);

						if(trackingEvent != null){
							if(config.provider.equals("Google Analytics")){
								trackOnGA(trackingEvent, event, content);
							}
							return;
						}


					}
				}
			}
		}catch (Exception ex){ex.printStackTrace();}
	}

	@SuppressLint("DefaultLocale")
	protected static void trackOnGA(TrackingEvent event, Event loggedEvent, FeedContent content)
	{
		try
		{
			// A param written as %key% is a placeholder; for "%title%", cleanedKey is "title",
			// which is looked up in content.strings first and then in loggedEvent.params. Values
			// not wrapped in % are used as they are. A missing "Category" param throws here, the
			// exception is caught, and nothing is sent.
			String category = event.params.get("Category");

			String cleanedKey = category.replace("%","");
			if(category.startsWith("%") && category.endsWith("%")){
				if(content != null){
					String contentValue = content.strings.get(cleanedKey);
					if(contentValue != null){
						category = contentValue;
					}else{
						if(loggedEvent.params != null){
							category = loggedEvent.params.get(cleanedKey);
						}
					}
				}else{
					if(loggedEvent.params != null){
						category = loggedEvent.params.get(cleanedKey);
					}
				}
			}

			// Action, label and value resolve by the same placeholder rules as category; a key
			// found in neither source makes the field null, which blocks the hit below.
			String action = event.params.get("Action");

			cleanedKey = action.replace("%", "");
			if(action.startsWith("%") && action.endsWith("%")) {
				if(content != null){
					String contentValue = content.strings.get(cleanedKey);
					if(contentValue != null){
						action = contentValue;
					}else{
						if(loggedEvent.params != null){
							action = loggedEvent.params.get(cleanedKey);
						}
					}
				}else{
					if(loggedEvent.params != null){
						action = loggedEvent.params.get(cleanedKey);
					}
				}
			}

			String label = event.params.get("Label");

			cleanedKey = label.replace("%", "");
			if(label.startsWith("%") && label.endsWith("%")) {
				if(content != null){
					String contentValue = content.strings.get(cleanedKey);
					if(contentValue != null){
						label = contentValue;
					}else{
						if(loggedEvent.params != null){
							label = loggedEvent.params.get(cleanedKey);
						}
					}
				}else{
					if(loggedEvent.params != null){
						label = loggedEvent.params.get(cleanedKey);
					}
				}
			}


			String value = event.params.get("Value");

			cleanedKey = value.replace("%", "");
			if(value.startsWith("%") && value.endsWith("%")) {
				if(content != null){
					String contentValue = content.strings.get(cleanedKey);
					if(contentValue != null){
						value = contentValue;
					}else{
						if(loggedEvent.params != null){
							value = loggedEvent.params.get(cleanedKey);
						}
					}
				}else{
					if(loggedEvent.params != null){
						value = loggedEvent.params.get(cleanedKey);
					}
				}
			}
			
			// A missing or empty value becomes "0", so an event without a value is still sent.
			if (!StaticUtils.isNotEmptyOrNull(value)){
				value = "0";
			}

			Log.d(TAG, "c: "+ category+" a: "+action+" l: "+label+" v: "+value);

			if(StaticUtils.isNotEmptyOrNull(category) && StaticUtils.isNotEmptyOrNull(action) && StaticUtils.isNotEmptyOrNull(label) && StaticUtils.isNotEmptyOrNull(value)){
				long iValue = 0;
				// A non-numeric value such as "abc" prints a stack trace, but the finally block
				// still sends the hit, with value 0.
				try	{
					iValue = Long.parseLong(value);
				}catch (Exception ex){ex.printStackTrace();}
				finally{
					if(googleAnalytics != null && googleAnalytics.tracker != null) {
						HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
																.setCategory(category)
																.setAction(action)
																.setLabel(label)
																.setValue(iValue);
						
						// Custom dimension index 1 carries the logged-in OAuth user, and only when
						// the app's uses_oauth flag is set.
						if(usesOAuth && OAuth.isLoggedIn(application) && !TextUtils.isEmpty(OAuth.mCurrentUser)) {
								builder.setCustomDimension(1, OAuth.mCurrentUser);
						}
												
						Map<String,String> eventMap = builder.build();
						
					    googleAnalytics.tracker.send(eventMap);
					}

				}
			}else {
				Log.e(TAG, "something was null");
			}
		}catch (Exception ex){ex.printStackTrace();}
	}

	@SuppressLint("DefaultLocale")
	public static void trackSpecialOnGA(TrackingEvent event, Bundle customDimension)
	{
		try
		{			
			String category = event.params.get("Category");
			String action = event.params.get("Action");
			String label = event.params.get("Label");
			
			if(customDimension != null) {
				ArrayList<String> placeholders;
				
				if(category.contains("%")) {
					placeholders = TextParser.findPlaceholders(category, "%");	
					for(String p : placeholders) {
						category = category.replace("%"+p+"%", customDimension.getString(p, ""));
					}
				}
				
				if(action.contains("%")) {
					placeholders = TextParser.findPlaceholders(action, "%");	
					for(String p : placeholders) {
						action = action.replace("%"+p+"%", customDimension.getString(p, ""));
					}					
				}
				
				if(label.contains("%")) {
					placeholders = TextParser.findPlaceholders(label, "%");	
					for(String p : placeholders) {
						label = label.replace("%"+p+"%", customDimension.getString(p, ""));
					}					
				}								
			}
			

			Log.d(TAG, "c: "+ category+" a: "+action+" l: "+label);

			if(StaticUtils.isNotEmptyOrNull(category) && StaticUtils.isNotEmptyOrNull(action) && StaticUtils.isNotEmptyOrNull(label)) {
					if(googleAnalytics != null && googleAnalytics.tracker != null) {
						HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
																.setCategory(category)
																.setAction(action)
																.setLabel(label);
						
						if(usesOAuth && OAuth.isLoggedIn(application) && !TextUtils.isEmpty(OAuth.mCurrentUser)) {
								builder.setCustomDimension(1, OAuth.mCurrentUser);
						}
												
						Map<String,String> eventMap = builder.build();
						
					    googleAnalytics.tracker.send(eventMap);
					}
			}
		}catch (Exception ex){ex.printStackTrace();}
	}

	/**
	 * The first call has no page tracker, so it initialises one with gaCode; later calls end the
	 * previous page session first. Either way a new session is then started for pageSession. If
	 * setup has not created googleAnalytics, the resulting exception is caught and nothing is
	 * tracked.
	 */
	public static void trackPageSession(Context context, String pageSession)
	{
		try
		{
			if(googleAnalytics.pageTracker != null)
			{
				//end previous page
				googleAnalytics.endPageSession(context);
			}
			else
			{
				googleAnalytics.initialisePageTracker(gaCode, application);
			}
			googleAnalytics.startPageSession(context,pageSession);
		}
		catch (Exception ex){ex.printStackTrace();}
	}

	/**
	 * Unlike the other overload, the search does not stop at the first match: every Google
	 * Analytics config that defines actionType sends its own hit. There is no placeholder lookup
	 * and no "0" default, so a config without a Value param sends nothing.
	 */
	public static void trackEvent(String actionType) {
		try
		{
			if(application.trackingConfigs != null && application.trackingConfigs.size() > 0){
				for(TrackingConfig config : application.trackingConfigs){
					if(config.events != null){
						TrackingEvent trackingEvent = config.events.get(actionType);

						if(trackingEvent != null){
							if(config.provider.equals("Google Analytics")){
								String category = trackingEvent.params.get("Category");
								String action = trackingEvent.params.get("Action");
								String label = trackingEvent.params.get("Label");
								if(label != null)
								{
									// All % signs are stripped from the label, so
									// "%PUBLICATIONNAME%" becomes "PUBLICATIONNAME", and the check
									// below then replaces it with the config's name.
									label = label.replace("%","");
								}
								String value = trackingEvent.params.get("Value");
								if(label != null && label.contains("PUBLICATIONNAME")) {
									label = config.name;
								}

								Log.i(TAG, "c: "+category+" a: "+action+" l: "+label+" v: "+value);

								if(StaticUtils.isNotEmptyOrNull(category) && StaticUtils.isNotEmptyOrNull(action) && StaticUtils.isNotEmptyOrNull(label) && StaticUtils.isNotEmptyOrNull(value)){
									long iValue = 0;
									// An unparsable value is ignored silently and the hit is sent
									// with value 0.
									try	{iValue = Long.parseLong(value);	}catch (Exception ex){ }
									if(googleAnalytics != null && googleAnalytics.tracker != null) {
										HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
																				.setCategory(category)
																				.setAction(action)
																				.setLabel(label)
																				.setValue(iValue);
										
										if(usesOAuth && OAuth.isLoggedIn(application) && !TextUtils.isEmpty(OAuth.mCurrentUser)) {
											builder.setCustomDimension(1, OAuth.mCurrentUser);
										}
										
										Map<String,String> eventMap = builder.build();
										
									    googleAnalytics.tracker.send(eventMap);
									}
								}
							}
						}
					}
				}
			}
		}catch (Exception ex){ex.printStackTrace();}
	}
}
