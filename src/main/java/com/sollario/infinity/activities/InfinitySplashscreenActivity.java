package com.sollario.infinity.activities;

/**
 * Shows the splash template of its "viewIdDownload" extra for application.splashDelay seconds,
 * then finishes with RESULT_OK, which MainActivity receives for request 782.
 */
public class InfinitySplashscreenActivity extends InfinityActivity {
	@Override
	protected void setup() {
		super.setup();
		// The timer starts at setup, not when the template has loaded. A delay of 3 gives 3000 ms.
		handler.postDelayed(() -> {
			setResult(RESULT_OK);
			finish();
		}, application.splashDelay * 1000L);
	}
}
