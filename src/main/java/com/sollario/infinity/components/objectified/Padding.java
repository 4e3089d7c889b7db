package com.sollario.infinity.components.objectified;

/**
 * Insets in dp; ViewMaker scales each side by screen density before setPadding.
 */
public class Padding {
	public int top;
	public int bottom;
	public int left;
	public int right;
}
