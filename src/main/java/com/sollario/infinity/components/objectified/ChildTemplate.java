package com.sollario.infinity.components.objectified;

import java.util.ArrayList;

/**
 * A template a collection may use for its rows. rules stays null when there are none.
 */
public class ChildTemplate {
	public String id;
	/**
	 * Both flags are false unless the template sets them.
	 */
	public boolean consumesFeed = false;
	public boolean isDefault = false;
	public ArrayList<String> rules;
}
