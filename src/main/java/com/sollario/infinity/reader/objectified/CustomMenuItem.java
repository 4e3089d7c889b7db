package com.sollario.infinity.reader.objectified;

/**
 * An entry of the custom reader menu: its title and the action it runs.
 */
public class CustomMenuItem {
	public String title = "";
	/**
	 * Kept in the case it was written in.
	 */
	public String action = "";
}
