/*
 * A plain VideoView subclass whose one constructor only passes the context on, adding no
 * behaviour.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.widget.VideoView;

/** The video player component ("PSLVideoPlayerView"). */
public class InfinityVideoView extends VideoView {
	public InfinityVideoView(Context context) {
		super(context);
	}
}
