package com.sollario.infinity.widgets;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The web component ("PSLWebView"): pages open inside it; loadUrl(null) ("unloadURL") clears it. */
public class InfinityWebView extends WebView {
	public InfinityWebView(Context context) {
		super(context);
		// A WebViewClient keeps followed links inside this view and does not hand them to a
		// browser.
		setWebViewClient(new WebViewClient());
	}

	@Override
	public void loadUrl(String url) {
		// Null becomes about:blank, which empties the page.
		super.loadUrl(url != null ? url : "about:blank");
	}
}
