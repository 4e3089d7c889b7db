package com.sollario.infinity.components.objectified;

import java.util.HashMap;

/**
 * One parsed view template. viewConfigurations holds only the root, under rootIdentifier; the
 * subviews sit in each parent's childTemplates.
 */
public class Template {
	public HashMap<String, ViewConfiguration> viewConfigurations = new HashMap<String, ViewConfiguration>();
	/**
	 * Key of the root in viewConfigurations; ViewMaker starts every build from it.
	 */
	public String rootIdentifier;
}
