package com.sollario.infinity.reader.objectified;

/**
 * A "loadView" menu entry: the view to open and how to present it ("lightBox" or anything else).
 */
public class CustomLoadViewMenuItem extends CustomMenuItem {
	public String viewId = "";
	/**
	 * "lightBox" presents the view as a light box; any other value does not.
	 */
	public String presentationStyle = "";
}
