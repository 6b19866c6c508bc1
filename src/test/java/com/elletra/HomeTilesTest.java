/*
 * Taps the home tab's tiles in three states. Logged out, the network tiles ask 是否登录？ and the phone
 * tile still dials. Logged in, two tiles switch tabs and two open activities. With a disconnected
 * network, those tiles toast 网络异常！ and open nothing. click idles the main looper after each tap so
 * dialogs, toasts and tab switches are in place before the assertions.
 */
package com.elletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;

import com.elletra.activity.CarListActivity;
import com.elletra.activity.FeedbackActivity;
import com.elletra.activity.HomeFragment;
import com.elletra.activity.LoginActivity;
import com.elletra.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The home tab's tiles. */
@RunWith(AppRunner.class)
public class HomeTilesTest {

	private static void click(HomeFragment home, int id) {
		home.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertDials(HomeFragment home) {
		// Consumes the next started intent, which must be a direct ACTION_CALL to tel:4000000000.
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void loggedOutTilesAskToLogInButTheCallDials() {
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		for (int id : new int[] { R.id.iv_ksfh, R.id.iv_fankui, R.id.iv_jzzc, R.id.iv_hd }) {
			// Resetting makes getLatestDialog return this tile's dialog, not the previous tile's.
			ShadowDialog.reset();
			click(home, id);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("是否登录？", shadowOf(dialog).getMessage());
			// The negative button closes the dialog and starts nothing, leaving the home tab in
			// place.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
			assertNull(shadowOf(home).getNextStartedActivity());
		}
		assertEquals("home", ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		click(home, R.id.iv_ksfh);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button starts LoginActivity for a result, so it is read with
		// getNextStartedActivityForResult.
		assertEquals(LoginActivity.class.getName(),
				shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
		click(home, R.id.iv_tel);
		assertDials(home);
	}

	@Test
	public void loggedInTilesSwitchTabsAndOpenScreens() throws Exception {
		// With a stored user these tiles act instead of asking to log in.
		AppRunner.storedUser("18800000001", "pw7");
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		FragmentTabHost tabHost = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
		click(home, R.id.iv_ksfh);
		assertEquals("goods", tabHost.getCurrentTabTag());
		// Returns to the home tab before the next tile.
		HomeFragment.radioGroup.check(R.id.radio_home);
		shadowOf(Looper.getMainLooper()).idle();
		click(home, R.id.iv_hd);
		assertEquals("order", tabHost.getCurrentTabTag());
		HomeFragment.radioGroup.check(R.id.radio_home);
		shadowOf(Looper.getMainLooper()).idle();

		click(home, R.id.iv_fankui);
		assertEquals(FeedbackActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		click(home, R.id.iv_jzzc);
		assertEquals(CarListActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		click(home, R.id.iv_tel);
		assertDials(home);
	}

	@Test
	public void offlineTheNetworkTilesSaySoAndFeedbackStillOpens() throws Exception {
		AppRunner.storedUser("18800000002", "pw7");
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets a disconnected mobile network as the active one.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		for (int id : new int[] { R.id.iv_ksfh, R.id.iv_jzzc, R.id.iv_hd }) {
			// Both are reset for each tile so each assertion sees only this tile's toast and no
			// dialog.
			ShadowToast.reset();
			ShadowDialog.reset();
			click(home, id);
			assertEquals("网络异常！", ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog());
			assertNull(shadowOf(home).getNextStartedActivity());
		}
		assertEquals("home", ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		// Feedback still opens without a network.
		click(home, R.id.iv_fankui);
		assertEquals(FeedbackActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertFalse(home.isFinishing());
	}
}
