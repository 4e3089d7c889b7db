package com.sollario.infinity.components.manager;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Signs the user in and out against the purchases URL of the purchase configuration. The form is
 * POSTed through the shared Volley queue; the signed-in state is kept by PS_LoginManager.
 */
public class Infinity_LoginManager extends PS_LoginManager {
	public Infinity_LoginManager(Context context) {
		// Keeps the application context, so no activity is held. Falls back to the given context
		// when there is none.
		super(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	/** 200 with "success":true signs in; anything else reports the server's reason or the error. */
	public void login(String url, final String userName, final String password, final LoginListener listener) {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("username", userName);
		form.put("password", password);

		post(url, form, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject result = new JSONObject(response);
					if (result.optBoolean("success")) {
						// Set before the listener runs, so it already sees the signed-in state.
						setLoggedIn(true);
						listener.success();
					} else {
						// reason is "" when the server sent none.
						listener.failure(result.optString("reason"));
					}
				} catch (Exception ex) {
					// A body that is not JSON reports the exception text.
					listener.failure(ex.toString());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listener.failure(reasonOf(error));
			}
		});
	}

	/** Tells the server to end the MPP session, then signs out locally. */
	public void mppLogout(final Listeners.PassFailListener listener) {
		InfinityApplication application = getApplication();
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("action", "logout");
		// A missing mppGuid is sent as an empty value.
		form.put("mppguid", application.mppGuid != null ? application.mppGuid : "");

		// purchasesURL comes from the purchase configuration and is unset until that has loaded.
		post(application.purchasesURL, form, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The local sign-out happens only on a server reply. On error the user stays
				// signed in.
				logout();
				listener.success();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listener.failure();
			}
		});
	}

	protected InfinityApplication getApplication() {
		// The constructor stores the application context, so the cast normally applies. Otherwise
		// the application instance is used.
		if (context instanceof InfinityApplication) {
			return (InfinityApplication) context;
		}
		return InfinityApplication.getInstance();
	}

	protected void post(String url, final Map<String, String> form, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		StringRequest request = new RequestQueueSingleton.Utf8StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley form-encodes this map as the POST body.
				return form;
			}
		};
		// A sign-in is sent once; Volley would otherwise repeat it after a 401.
		request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Not cached, so a response is never reused for another sign-in.
		request.setShouldCache(false);
		RequestQueueSingleton.getInstance().addToRequestQueue(request);
	}

	protected static String reasonOf(VolleyError error) {
		if (error.networkResponse != null && error.networkResponse.data != null) {
			try {
				// Prefers the reason from a JSON error body.
				String reason = new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("reason");
				if (!reason.equals("")) {
					return reason;
				}
			} catch (Exception ex) {
				// not a JSON body; fall back to the error itself
			}
		}
		// Some errors, such as timeouts, carry no message, so toString is the fallback.
		return error.getMessage() != null ? error.getMessage() : error.toString();
	}
}
