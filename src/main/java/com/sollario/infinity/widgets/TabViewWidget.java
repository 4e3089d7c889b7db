/*
 * Lays out a horizontal row of text tabs, one per Tab, each showing its name. One listener is
 * shared by every tab and receives the tapped TextView as its view.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.infinity.components.objectified.Tab;

import java.util.ArrayList;

/** The tab bar ("PSLTabBarController"): one equal-width tab per template tab, showing its name. */
public class TabViewWidget extends LinearLayout {
	public TabViewWidget(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public void setTabs(ArrayList<Tab> tabs, OnClickListener onTabClick) {
		// Clearing the row first means a second call replaces the tabs instead of adding to them.
		removeAllViews();
		for (Tab tab : tabs) {
			TextView tabView = new TextView(getContext());
			tabView.setText(tab.name);
			tabView.setGravity(Gravity.CENTER);
			tabView.setOnClickListener(onTabClick);
			// Width 0 with weight 1 splits the row equally, so four tabs each take a quarter of
			// it.
			addView(tabView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
	}
}
