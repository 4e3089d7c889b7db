package com.sollario.infinity.components.objectified;

/**
 * Frame of a component in dp. Integers, so halving a width rounds down.
 */
public class Position {
	/**
	 * Offsets from the parent's top-left corner, applied by ViewMaker as left and top margins.
	 */
	public int x;
	public int y;
	public int width;
	public int height;
}
