package com.sollario.infinity.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.fragments.TemplateFragment;

/**
 * Hosts one TemplateFragment in R.id.fragment_holder. setup() runs after onCreate has returned;
 * a plain InfinityActivity shows the template named by its "viewId" (cached) or "viewIdDownload"
 * extra, with the intent's extras as the fragment's arguments.
 */
public class InfinityActivity extends FragmentActivity {
	protected InfinityApplication application;
	protected TemplateFragment templateFragment;
	// Portrait sizes in dp; the landscape pair is the same size turned.
	protected String screenWidth;
	protected String screenHeight;
	protected String landscapeWidth;
	protected String landscapeHeight;
	protected Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (InfinityApplication) getApplication();
		setContentView(getLayout());
		// Posted, so subclasses finish their own onCreate (MainActivity sets up the request queue)
		// before setup runs.
		handler.post(() -> {
			readScreenSize();
			setup();
		});
	}

	protected int getLayout() {
		return R.layout.activity_infinity;
	}

	protected void readScreenSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Pixels to dp. Example: 1080 px at density 3.0 is 360 dp.
		int w = Math.round(dm.widthPixels / dm.density);
		int h = Math.round(dm.heightPixels / dm.density);
		// Min and max keep the portrait pair the same in either orientation, e.g. 360 x 640
		// whether the device is upright or turned.
		screenWidth = Integer.toString(Math.min(w, h));
		screenHeight = Integer.toString(Math.max(w, h));
		landscapeWidth = screenHeight;
		landscapeHeight = screenWidth;
	}

	/** Shows the template of the "viewId" or "viewIdDownload" extra; MainActivity extends this. */
	protected void setup() {
		Bundle extras = getIntent().getExtras();
		// Without either extra, nothing is shown. Subclasses call super and add their own steps.
		if (extras != null && (extras.containsKey("viewId") || extras.containsKey("viewIdDownload"))) {
			createTemplate();
		}
	}

	/**
	 * Replaces any fragment in fragment_holder with a new TemplateFragment given this activity's
	 * extras and sizes. A cached "viewId" template loads when the fragment's activity is created;
	 * otherwise the "viewIdDownload" (or an uncached "viewId") is downloaded.
	 */
	public TemplateFragment createTemplate() {
		// createTemplate can be called before the posted setup has read the sizes.
		if (screenWidth == null) {
			readScreenSize();
		}
		Bundle extras = getIntent().getExtras();
		TemplateFragment fragment = TemplateFragment.newInstance(extras);
		fragment.screenWidth = Integer.parseInt(screenWidth);
		fragment.screenHeight = Integer.parseInt(screenHeight);
		fragment.landscapeWidth = Integer.parseInt(landscapeWidth);
		fragment.landscapeHeight = Integer.parseInt(landscapeHeight);
		if (extras != null) {
			String viewId = extras.getString("viewId");
			if (viewId != null) {
				fragment.viewId = viewId;
				// A cached template is used as it is; a miss downloads the view by its id.
				fragment.activeTemplate = application.cachedTemplates.get(viewId);
				if (fragment.activeTemplate == null) {
					fragment.templateUrl = viewId;
				}
			} else {
				fragment.templateUrl = extras.getString("viewIdDownload");
			}
		}
		templateFragment = fragment;
		// commitNow runs the transaction before returning, so the returned fragment is already
		// added. AllowingStateLoss lets it run after state has been saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, fragment).commitNowAllowingStateLoss();
		return fragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Requests the fragment started itself (index in the upper 16 bits) already reached it.
		if ((requestCode >> 16) == 0 && templateFragment != null && templateFragment.isAdded()) {
			templateFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops a posted setup that has not run yet.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
