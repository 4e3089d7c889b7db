package com.sollario.infinity.components;

/**
 * Shared constants of the view templates.
 */
public class Consts {

	/**
	 * The orientations in which a component is shown.
	 */
	public enum ORIENTATION_VISIBILITY {
		/**
		 * Shown in either orientation; PORTRAIT and LANDSCAPE limit it to one.
		 */
		BOTH,
		PORTRAIT,
		LANDSCAPE
	}
}
