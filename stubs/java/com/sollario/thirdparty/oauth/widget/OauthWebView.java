package com.sollario.thirdparty.oauth.widget;

// Stands in for the maker's OAuth sign-in screen com.sollario.thirdparty.oauth.widget.OauthWebView:
// a WebView on authUrl?client_id=..&redirect_uri=<urlScheme>&response_type=token. When the page
// sends it to a URL starting with urlScheme, the access_token found there (fragment or query) is
// saved, the activity's result is RESULT_OK, and the activity finishes (RESULT_CANCELED without a token).
// Reads "clientId", "authUrl" and "urlScheme" from its arguments, else from the activity's extras.

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollario.thirdparty.oauth.OAuth;

public class OauthWebView extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments() != null ? getArguments() : getActivity().getIntent().getExtras();
		final String urlScheme = args.getString("urlScheme");
		String authUrl = args.getString("authUrl");
		String url = authUrl + (authUrl.contains("?") ? "&" : "?")
				+ "client_id=" + Uri.encode(args.getString("clientId"))
				+ "&redirect_uri=" + Uri.encode(urlScheme)
				+ "&response_type=token";

		WebView web = new WebView(getActivity());
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String target) {
				if (urlScheme == null || !target.startsWith(urlScheme)) return false;
				redirected(Uri.parse(target));
				return true;
			}
		});
		web.loadUrl(url);
		return web;
	}

	private void redirected(Uri uri) {
		Activity activity = getActivity();
		if (activity == null) return;
		String token = param(uri.getEncodedFragment());
		if (token == null) token = param(uri.getEncodedQuery());
		if (token != null) {
			OAuth.saveToken(activity, token);
			activity.setResult(Activity.RESULT_OK);
		}
		activity.finish();
	}

	/** The access_token value of an encoded "a=b&c=d" string, or null. */
	private static String param(String encoded) {
		if (encoded == null) return null;
		for (String pair : encoded.split("&")) {
			if (pair.startsWith("access_token=")) return Uri.decode(pair.substring("access_token=".length()));
		}
		return null;
	}
}
