package com.sollario.infinity.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;

/**
 * Shows the project's splash image while MainActivity starts up. The image is fetched through the
 * shared request queue, so its cached copy tells the next start that no fake splash is needed.
 * MainActivity sets the interval and the dismiss flag through application.updateSplashListener;
 * the activity finishes that many seconds after it is told to dismiss.
 */
public class FakeSplashscreenActivity extends Activity {
	/**
	 * In seconds, read when dismissal is requested. An updateInterval call after that leaves the
	 * pending finish unchanged.
	 */
	protected int interval;
	protected final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InfinityApplication application = (InfinityApplication) getApplication();
		final ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		setContentView(imageView);

		interval = application.splashDelay;
		// Replaces any listener set earlier on the application.
		application.updateSplashListener = new Listeners.SplashListener() {
			@Override
			public void updateInterval(int seconds) {
				interval = seconds;
			}

			@Override
			public void updateDismissFlag(boolean dismiss) {
				if (dismiss) {
					// Seconds to milliseconds, e.g. 3 gives 3000 ms. Each dismiss=true posts
					// another finish.
					handler.postDelayed(() -> finish(), interval * 1000L);
				}
			}
		};

		// The branch is always "live".
		String url = getString(R.string.urls_fakeSplashScreen).replace("{BRANCH}", "live");
		url = url.replace("{APPID}", getString(R.string.config_appId));
		url = url.replace("{PLATFORMID}", application.getApplicationPlatform());
		RequestQueueSingleton.getInstance().addToRequestQueue(new ImageRequest(url,
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
					}
				}, 0, 0, null, error -> { }) {
			// Volley 1.0.19 keys its cache by "method:url"; MainActivity.doesFakeSplashExist looks the
			// splash up by its URL alone.
			@Override
			public String getCacheKey() {
				return getUrl();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Drops a pending finish so it cannot run after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
