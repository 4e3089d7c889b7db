/*
 * Drives the reader's search screen under Robolectric against the content server. The test types a
 * query, fires the keyboard's search action and waits for the hits. It then taps the first hit and
 * checks the result the screen finishes with.
 */
package com.sollario.infinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.sollario.infinity.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Searching an edition's text and going back to the reader with the page of a hit. */
@RunWith(RobolectricTestRunner.class)
public class InfinityReaderSearchActivityTest {
	@Rule
	public Device.Server content = new Device.Server();

	@Test
	public void aTappedHitReturnsItsPage() throws Exception {
		// As the reader opens it: the edition, an empty query.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfinityReaderSearchActivity.class)
				.putExtra("eGuid", "ed-1").putExtra("query", "");
		InfinityReaderSearchActivity search = Robolectric.buildActivity(InfinityReaderSearchActivity.class, intent).setup().get();
		search.searchField.setText("bridge");
		search.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// settle keeps the main looper running until the adapter holds at least one hit, or 20
		// seconds pass.
		assertTrue(new Device(search).settle(() -> search.adapter.getCount() > 0, 20000));
		assertEquals(1, search.adapter.getCount());
		assertEquals("Page 2: Sample Daily, 1 December 2026, page 2. Council votes on the new bridge", search.adapter.getItem(0));

		shadowOf(listOf(search)).performItemClick(0);
		assertTrue(search.isFinishing());
		assertEquals(780, shadowOf(search).getResultCode());
		// The hit on page 2 comes back as position 1, one less than the page number shown in the
		// hit's text.
		assertEquals(1, shadowOf(search).getResultIntent().getIntExtra("position", -1));
	}

	static ListView listOf(InfinityReaderSearchActivity search) {
		// Finds the results list by its place in the layout, as the second child of the search
		// field's parent. Moving either view in the layout breaks this lookup.
		return (ListView) ((ViewGroup) search.searchField.getParent()).getChildAt(1);
	}
}
