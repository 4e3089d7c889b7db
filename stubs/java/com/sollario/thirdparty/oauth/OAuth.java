package com.sollario.thirdparty.oauth;

// Stands in for the maker's OAuth helper com.sollario.thirdparty.oauth.OAuth: the access token
// and user name kept in SharedPreferences "oauth" (keys "accessToken", "user"), and the user-info
// request (a Volley GET with the Bearer token) on the app's shared request queue.

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;

import java.util.HashMap;
import java.util.Map;

public class OAuth {

	/** The signed-in user's name, null until known. */
	public static String mCurrentUser;
	/** The token as last read or saved; requestUserInfo has no Context to read it itself. */
	private static String accessToken;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("oauth", Context.MODE_PRIVATE);
	}

	/** true when a token is stored. Also loads the token, and the saved user name when none is held. */
	public static boolean isLoggedIn(Context context) {
		SharedPreferences prefs = prefs(context);
		accessToken = prefs.getString("accessToken", null);
		if (accessToken != null && mCurrentUser == null) mCurrentUser = prefs.getString("user", null);
		return accessToken != null;
	}

	public static void saveToken(Context context, String token) {
		accessToken = token;
		prefs(context).edit().putString("accessToken", token).commit();
	}

	public static void saveUser(Context context) {
		prefs(context).edit().putString("user", mCurrentUser).commit();
	}

	public static void logout(Context context) {
		accessToken = null;
		mCurrentUser = null;
		prefs(context).edit().remove("accessToken").remove("user").commit();
	}

	/** GETs url with "Authorization: Bearer <token>"; the listener gets the body as a String. */
	public static void requestUserInfo(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		final String token = accessToken;
		StringRequest request = new StringRequest(Request.Method.GET, url, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				if (token != null) headers.put("Authorization", "Bearer " + token);
				return headers;
			}
		};
		request.setShouldCache(false);
		RequestQueueSingleton.getInstance().getRequestQueue().add(request);
	}
}
