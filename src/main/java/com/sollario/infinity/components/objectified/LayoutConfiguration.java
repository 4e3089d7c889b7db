package com.sollario.infinity.components.objectified;

/**
 * Position, padding and borders of a component in one orientation. Padding and the borders stay
 * null when the template gives none.
 */
public class LayoutConfiguration {
	/**
	 * Starts non-null, but ViewMaker still checks it for null before laying out.
	 */
	public Position position = new Position();
	public Padding padding;
	public Border topBorder;
	public Border bottomBorder;
	public Border leftBorder;
	public Border rightBorder;
}
