package com.sollario.infinity.components.objectified;

import com.sollario.infinity.components.Consts;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One component of a template. Only the orientations it is shown in get a background and layout;
 * the others stay null. The state maps stay null when the component has no states (the template
 * parser sets both or neither).
 */
public class ViewConfiguration {
	/**
	 * ViewMaker builds a null type as the empty type name.
	 */
	public String type;
	public String identifier;
	/**
	 * The field name is spelled this way. A child whose value names the orientation not shown is
	 * skipped while building.
	 */
	public Consts.ORIENTATION_VISIBILITY visiblity;
	public String portraitBackgroundImage;
	public String landscapeBackgroundImage;
	public LayoutConfiguration portraitConfiguration;
	public LayoutConfiguration landscapeConfiguration;
	public HashMap<String, State> portraitStates;
	public HashMap<String, State> landscapeStates;
	public ArrayList<String> childViews = new ArrayList<String>(); //Subview identifiers in order, duplicates kept
	public HashMap<String, ViewConfiguration> childTemplates = new HashMap<String, ViewConfiguration>(); //Subviews and inner templates
	public HashMap<String, ArrayList<Event>> events = new HashMap<String, ArrayList<Event>>(); //Trigger name to its events
	/**
	 * StateMinion.fill fills this with the item data before the download.
	 */
	public String dataUrl = "";
	/**
	 * Dotted path to the item array; empty means the top-level array.
	 */
	public String dataRootPath = "";
	public ArrayList<Tab> tabs = new ArrayList<Tab>();
}
