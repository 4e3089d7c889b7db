package com.sollario.infinity.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the user has been asked about push messages, and the answer.
 */
public class InfinityPushSDK {
	protected static final String PREFS = "infinityPush";
	protected static final String KEY_ASKED = "asked";
	protected static final String KEY_ENABLED = "pushEnabled";

	/**
	 * True once the user has answered (or cancelled) the push prompt.
	 */
	public static boolean checkUserPreference(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Returns only whether the user was asked; the answer itself is stored under KEY_ENABLED.
		return prefs.getBoolean(KEY_ASKED, false);
	}

	public static void setUserPreference(Context context, boolean enabled) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_ASKED, true);
		editor.putBoolean(KEY_ENABLED, enabled);
		// commit writes synchronously, so a read straight after sees both values.
		editor.commit();
	}
}
