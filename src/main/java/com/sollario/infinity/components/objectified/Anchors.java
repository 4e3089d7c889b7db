/*
 * Flags for the sides and dimensions a view is anchored to.
 */
package com.sollario.infinity.components.objectified;

public class Anchors {
	public boolean anchorBottom;
	public boolean anchorTop;
	public boolean anchorLeft;
	public boolean anchorRight;
	public boolean anchorWidth;
	public boolean anchorHeight;
}
