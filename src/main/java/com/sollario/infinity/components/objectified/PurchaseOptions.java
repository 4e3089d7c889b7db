package com.sollario.infinity.components.objectified;

import java.util.ArrayList;

/**
 * Access rules of one publication: free as a whole, or free for some editions only, and the popup
 * view shown to sell it (null to use the app's own).
 */
public class PurchaseOptions {
	public boolean isFreeAccess = false;
	public String popupView;
	/**
	 * Starts empty rather than null, so it can be iterated without a null check.
	 */
	public ArrayList<String> freeEditions = new ArrayList<String>();
}
