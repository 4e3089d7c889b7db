package com.sollario.infinity.components.objectified;

/**
 * A view id to download at a size of its own. An empty width or height falls back to the screen's.
 */
public class TemplatePacket {
	/**
	 * Starts empty, while width and height start null.
	 */
	public String viewId = "";
	public String width;
	public String height;
}
