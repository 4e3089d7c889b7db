package com.sollario.infinity.components.objectified;

import java.util.HashMap;

/**
 * A named look of a component ("default", "selected", ...). templates stays null unless the state
 * lists child templates.
 */
public class State {
	public String name;
	/**
	 * Starts empty, never null, unlike templates below.
	 */
	public HashMap<String, String> bindings = new HashMap<String, String>();
	public HashMap<String, ChildTemplate> templates;
}
