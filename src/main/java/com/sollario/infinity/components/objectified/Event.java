package com.sollario.infinity.components.objectified;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One action of a trigger. Serializable, since lists of events travel in intents. rules stays null
 * when the event has none, which means it applies to every target.
 */
public class Event implements Serializable {
	/**
	 * Kept fixed, so events written to an intent read back under the same class version.
	 */
	private static final long serialVersionUID = 1L;

	public String actionType;
	/**
	 * Never null by default, so parameters can be put without a check.
	 */
	public HashMap<String, String> params = new HashMap<String, String>();
	public ArrayList<String> rules;
}
