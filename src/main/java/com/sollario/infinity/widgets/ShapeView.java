package com.sollario.infinity.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Shapes, keylines and circles. The subclasses ObjectMinion makes of it draw the rounded shape
 * (cornerRadius set) and the circle from these fields; this class fills the plain rectangle when
 * there is no corner radius.
 */
public class ShapeView extends View {
	public float cornerRadius;
	public String backgroundColour;
	public String opacity; // a fraction, "0.5"
	public String foregroundColour;
	public String foregroundOpacity;
	public Boolean keepAspectRatio;

	protected final Paint paint = new Paint();

	public ShapeView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With a corner radius set, drawing is left to subclasses. Without a colour, nothing is
		// drawn.
		if (cornerRadius == 0f && backgroundColour != null && !backgroundColour.isEmpty()) {
			// parseColor throws on text it cannot read.
			paint.setColor(Color.parseColor(backgroundColour));
			// An opacity that is not a number throws here.
			double alpha = opacity != null && !opacity.isEmpty() ? Double.parseDouble(opacity) : 0;
			if (alpha != 0) { // like ObjectMinion: zero keeps the colour's own alpha
				// Replaces the colour's own alpha. For example, 0.5 gives 127 after truncation.
				paint.setAlpha((int) (255 * alpha));
			}
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}
}
