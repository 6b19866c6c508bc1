/*
 * Hosts Collection_Fragment in a plain FragmentActivity and checks that it starts on tab 0, and
 * that tapping each header shows its panel and sets the other to GONE.
 */
package com.elletra;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.elletra.activity.R;
import com.elletra.fragment.Collection_Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The favourites fragment's two tab headers switch their panels. */
@RunWith(AppRunner.class)
public class CollectionTabsTest {

	@Test
	public void headersSwitchThePanels() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new Collection_Fragment()).commit();
		// Runs the commit at once so the fragment's views exist for findViewById.
		host.getSupportFragmentManager().executePendingTransactions();
		View tab0 = host.findViewById(R.id.ll_collection_tab0);
		View tab1 = host.findViewById(R.id.ll_collection_tab1);
		assertEquals(View.VISIBLE, tab0.getVisibility());
		assertEquals(View.GONE, tab1.getVisibility());
		host.findViewById(R.id.tv_collection_1).performClick();
		assertEquals(View.GONE, tab0.getVisibility());
		assertEquals(View.VISIBLE, tab1.getVisibility());
		host.findViewById(R.id.tv_collection_0).performClick();
		assertEquals(View.VISIBLE, tab0.getVisibility());
		assertEquals(View.GONE, tab1.getVisibility());
	}
}
