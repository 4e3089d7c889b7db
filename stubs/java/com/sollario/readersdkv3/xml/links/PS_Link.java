package com.sollario.readersdkv3.xml.links;

// Stands in for the maker's reader SDK page link record com.sollario.readersdkv3.xml.links.PS_Link.

public class PS_Link {
	/** Position and size in page points, y measured from the top of the page. */
	public double x, y, w, h;
	public String url;
	/** true: a square highlight; false: a circle. */
	public boolean isRect;
	/** Hex colours, "#" optional. */
	public String color;
	public String borderColor;
	public boolean showBorder;
	/** Opacity of the highlight, 0..1. */
	public double tran;
}
