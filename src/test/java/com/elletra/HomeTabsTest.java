/*
 * Checks HomeFragment's FragmentTabHost. It starts on home, and checking each radio button selects
 * the tab with the matching tag and makes that fragment visible. Back from another tab returns
 * home, and a second Back asks before leaving.
 */
package com.elletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;

import com.elletra.activity.HomeFragment;
import com.elletra.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The main screen, its four tabs and Back. */
@RunWith(AppRunner.class)
public class HomeTabsTest {

	@Test
	public void startsOnHomeAndTheRadioGroupSwitchesTabs() {
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		FragmentTabHost tabHost = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
		assertEquals("home", tabHost.getCurrentTabTag());
		int[] radios = { R.id.radio_goods, R.id.radio_order, R.id.radio_mine, R.id.radio_home };
		String[] tags = { "goods", "order", "mine", "home" };
		for (int i = 0; i < radios.length; i++) {
			// radioGroup is static, so it refers to the activity built in this test; idling lets
			// the tab switch run.
			HomeFragment.radioGroup.check(radios[i]);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(tags[i], tabHost.getCurrentTabTag());
			assertTrue(home.getSupportFragmentManager().findFragmentByTag(tags[i]).isVisible());
		}
	}

	@Test
	public void backReturnsHomeThenAsksToLeave() {
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		FragmentTabHost tabHost = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
		HomeFragment.radioGroup.check(R.id.radio_goods);
		shadowOf(Looper.getMainLooper()).idle();
		// onKeyDown is called directly for the first Back while the goods tab is showing.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("home", tabHost.getCurrentTabTag());
		// The second Back goes through dispatchKeyEvent as a down and up pair.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(home.isFinishing()); // the Back that asked does not leave by itself
		// Only the positive button finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}
}
