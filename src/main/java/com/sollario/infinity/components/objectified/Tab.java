package com.sollario.infinity.components.objectified;

public class Tab {
	public String imageUrl;
	public String name;
	/**
	 * ViewMaker.openTab acts only on "view"; url then names the view id to load.
	 */
	public String type;
	public String url;
}
