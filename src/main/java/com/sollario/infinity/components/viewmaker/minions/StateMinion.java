/*
 * Turns a named state from a ViewConfiguration into changes on a view. applyStateToTarget finds
 * the configuration for a target tag and picks the state for the current orientation with
 * getChosenState. It records the state in the ViewMaker's chosenStates and hands it to applyState.
 * applyState reads each binding with getNamedBinding and fills %placeholders% from the target's
 * FeedContent with fill. Images load through the shared Volley ImageLoader. Fonts come from
 * FontsMinion; a missing font is downloaded and applied later on the view's thread.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.utils.TextParser;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.ScrollingTextView;
import com.sollario.infinity.widgets.ShapeView;

import java.util.HashMap;

/**
 * Applies a state's bindings to a view. Keys: text, placeholder, textColor, fontSize, textAlignment
 * (left/center/right), font + fontURL, secure ("true": password input), loginField ("username" or
 * "password": the login action reads that field), backgroundColor, opacity (alpha of the background),
 * hidden ("true"), imageURL (the image of an ImageView, the background of other views), items
 * (comma-separated dropdown entries), url (a web view's page), progress (a progress view); on a
 * ShapeView backgroundColor, opacity, cornerRadius, foregroundColor, foregroundOpacity and
 * keepAspectRatio go to its fields. Values may hold %placeholders% filled from the view's FeedContent.
 */
public class StateMinion {
	/**
	 * Supplies screen density, orientation, feed content, configurations and the root view, and
	 * receives chosenStates and the login field tags.
	 */
	public ViewMaker viewMaker;

	public StateMinion(ViewMaker viewMaker) {
		this.viewMaker = viewMaker;
	}

	/** The named state for the orientation, else the same state of the other orientation; null when neither has it. */
	public static State getChosenState(ViewConfiguration vc, String stateName, boolean isPortrait) {
		if (vc == null) {
			return null;
		}
		// Example: with isPortrait true and "pressed" only in landscapeStates, the portrait lookup
		// gives null and the landscape state is returned.
		HashMap<String, State> first = isPortrait ? vc.portraitStates : vc.landscapeStates;
		HashMap<String, State> second = isPortrait ? vc.landscapeStates : vc.portraitStates;
		State state = first != null ? first.get(stateName) : null;
		return state == null && second != null ? second.get(stateName) : state;
	}

	public static String getNamedBinding(String key, State state) {
		String value = state != null && state.bindings != null ? state.bindings.get(key) : null;
		// Missing keys, a null state and null bindings all come back as "". Callers therefore test
		// isEmpty(), and a binding set to an empty string counts as not set.
		return value != null ? value : "";
	}

	/** Replaces each %name% in text with the item's value ("" when missing). */
	public static String fill(String text, FeedContent data) {
		// Text without any % is returned unchanged, and with null data the placeholders stay in
		// the text as written.
		if (data == null || text == null || !text.contains("%")) {
			return text;
		}
		for (String placeholder : TextParser.findPlaceholders(text, "%")) {
			// String.replace swaps every occurrence of a found name at once, e.g. "%city%, %city%"
			// with city "Rome" gives "Rome, Rome".
			text = text.replace("%" + placeholder + "%", data.get(placeholder));
		}
		return text;
	}

	public void applyState(View target, State state, FeedContent data, ViewConfiguration vc) {
		if (target == null || state == null || state.bindings == null) {
			return;
		}
		// The first parse failure (a bad colour or number) stops the remaining bindings, while
		// those already applied stay on the view.
		try {
			// The wrapper widgets expose an inner textView, so text bindings reach them too. Other
			// views get null and skip the whole text block.
			final TextView text = target instanceof TextView ? (TextView) target
					: target instanceof ScrollingTextView ? ((ScrollingTextView) target).textView
					: target instanceof ProgressBarTextView ? ((ProgressBarTextView) target).textView : null;
			String value;
			if (text != null) {
				// This uses containsKey rather than isEmpty, so an empty "text" binding clears the
				// text, unlike the other keys, which skip empty values.
				if (state.bindings.containsKey("text")) {
					text.setText(fill(getNamedBinding("text", state), data));
				}
				if (!(value = getNamedBinding("placeholder", state)).isEmpty()) {
					text.setHint(fill(value, data));
				}
				if (!(value = getNamedBinding("textColor", state)).isEmpty()) {
					text.setTextColor(Color.parseColor(value));
				}
				if (!(value = getNamedBinding("fontSize", state)).isEmpty()) {
					text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(value));
				}
				if (!(value = getNamedBinding("textAlignment", state)).isEmpty()) {
					// Example: "right" gives CENTER_VERTICAL|RIGHT. Any value other than "center"
					// or "right" falls back to LEFT.
					text.setGravity(Gravity.CENTER_VERTICAL | (value.equals("center") ? Gravity.CENTER_HORIZONTAL
							: value.equals("right") ? Gravity.RIGHT : Gravity.LEFT));
				}
				if (target instanceof EditText && getNamedBinding("secure", state).equals("true")) {
					text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				final String font = getNamedBinding("font", state);
				// An empty font or "Arial" leaves the current typeface. Without a fontURL, a
				// missing font is not fetched.
				if (!font.isEmpty() && !font.equals("Arial")) {
					final Context ctx = text.getContext();
					String fontUrl = getNamedBinding("fontURL", state);
					if (FontsMinion.isFontAvailable(ctx, font, fontUrl)) {
						text.setTypeface(FontsMinion.getTypeface(ctx, font));
					} else if (!fontUrl.isEmpty()) {
						FontsMinion.downloadFontFile(ctx, fontUrl, font, new Runnable() {
							@Override
							public void run() {
								// The download callback runs on the download thread, so post moves
								// setTypeface onto the thread that owns the view.
								text.post(new Runnable() {
									@Override
									public void run() {
										text.setTypeface(FontsMinion.getTypeface(ctx, font));
									}
								});
							}
						});
					}
				}
			}

			// The ShapeView's colour and opacity values are stored as given strings, not parsed
			// here. invalidate() makes it redraw with them.
			if (target instanceof ShapeView) {
				ShapeView shape = (ShapeView) target;
				if (!(value = getNamedBinding("backgroundColor", state)).isEmpty()) {
					shape.backgroundColour = value;
				}
				if (!(value = getNamedBinding("opacity", state)).isEmpty()) {
					shape.opacity = value;
				}
				if (!(value = getNamedBinding("cornerRadius", state)).isEmpty()) {
					// Multiplied by viewMaker.screenDensity: "4" at density 2.0 gives 8.
					shape.cornerRadius = Float.parseFloat(value) * viewMaker.screenDensity;
				}
				if (!(value = getNamedBinding("foregroundColor", state)).isEmpty()) {
					shape.foregroundColour = value;
				}
				if (!(value = getNamedBinding("foregroundOpacity", state)).isEmpty()) {
					shape.foregroundOpacity = value;
				}
				if (!(value = getNamedBinding("keepAspectRatio", state)).isEmpty()) {
					shape.keepAspectRatio = Boolean.parseBoolean(value);
				}
				shape.invalidate();
			} else {
				// The colour is set before opacity, so the alpha below applies to this new
				// background.
				if (!(value = getNamedBinding("backgroundColor", state)).isEmpty()) {
					target.setBackgroundColor(Color.parseColor(value));
				}
				if (!(value = getNamedBinding("opacity", state)).isEmpty() && target.getBackground() != null) {
					// Opacity is a fraction scaled to 0..255, e.g. "0.5" gives 127. mutate() keeps
					// the alpha change from reaching other views that share the drawable's state.
					target.getBackground().mutate().setAlpha((int) (255 * Float.parseFloat(value)));
				}
			}

			// A URL with placeholders but no data would be requested unfilled, so it waits for a
			// later call that has data.
			if (!(value = getNamedBinding("imageURL", state)).isEmpty() && (data != null || !value.contains("%"))) { // rows get theirs once bound
				if (target instanceof ImageView) {
					loadRemoteImage((ImageView) target, fill(value, data));
				} else {
					loadBackgroundImage(target, fill(value, data));
				}
			}
			// Entries are split on commas without trimming: "a, b" gives "a" and " b".
			if (target instanceof Spinner && !(value = getNamedBinding("items", state)).isEmpty()) {
				((Spinner) target).setAdapter(new ArrayAdapter<>(target.getContext(), android.R.layout.simple_spinner_item, value.split(",")));
			}
			if (target instanceof InfinityWebView && !(value = getNamedBinding("url", state)).isEmpty()) {
				((InfinityWebView) target).loadUrl(fill(value, data));
			}
			if (target instanceof ProgressBarTextView && !(value = getNamedBinding("progress", state)).isEmpty()) {
				((ProgressBarTextView) target).setProgress(Integer.parseInt(value));
			}
			// The view's tag, cast to String, is what the ViewMaker keeps as the login field's
			// name.
			value = getNamedBinding("loginField", state);
			if (value.equals("username")) {
				viewMaker.usernameField = (String) target.getTag();
			} else if (value.equals("password")) {
				viewMaker.passwordField = (String) target.getTag();
			}
			// Only when the key is present; any value other than "true" makes the view visible.
			if (state.bindings.containsKey("hidden")) {
				target.setVisibility(getNamedBinding("hidden", state).equals("true") ? View.GONE : View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Applies the target's state stateName and records it as chosen ("default" is removed instead). */
	public void applyStateToTarget(View targetView, String stateName, String target) {
		// Falls back to the part before the first underscore, e.g. tag "list_3" uses the
		// configuration of "list". The feed content below is still looked up under the full tag.
		ViewConfiguration vc = viewMaker.configFor(target);
		if (vc == null && target != null && target.contains("_")) {
			vc = viewMaker.configFor(target.substring(0, target.indexOf("_")));
		}
		State state = getChosenState(vc, stateName, viewMaker.isPortrait);
		// Returning before the bookkeeping means an unknown state name neither changes
		// chosenStates nor the view.
		if (state == null) {
			return;
		}
		// Selecting "default" drops the record, so chosenStates only holds non-default choices.
		if (stateName.equals("default")) {
			viewMaker.chosenStates.remove(target);
		} else {
			viewMaker.chosenStates.put(target, state.name);
		}
		applyState(targetView, state, viewMaker.feedContent.get(target), vc);
	}

	public void loadRemoteImage(ImageView imageView, String url) {
		// Both resource ids are 0, so no placeholder or error image is shown; the view keeps what
		// it had until the bitmap arrives.
		RequestQueueSingleton.getInstance().getImageLoader().get(url, ImageLoader.getImageListener(imageView, 0, 0));
	}

	public void loadBackgroundImage(final View view, String url) {
		RequestQueueSingleton.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// Volley can call back at once with no bitmap while the request is still running.
				// Only a real bitmap replaces the background.
				if (response.getBitmap() != null) {
					view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), response.getBitmap()));
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		});
	}

	public void updateProgressForView(String target, int progress) {
		// Looked up by tag under rootView. A missing view or one that is not a ProgressBarTextView
		// is ignored.
		View view = viewMaker.rootView.findViewWithTag(target);
		if (view instanceof ProgressBarTextView) {
			((ProgressBarTextView) view).setProgress(progress);
		}
	}
}
