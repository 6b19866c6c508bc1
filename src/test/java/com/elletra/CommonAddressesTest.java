/*
 * Seeds three addresses in the local database, opens AddressActivity from the mine tab and reads
 * the list as text to check order and deletion. shown joins each row's two text views. The list is
 * compared before and after a long-press delete whose dialog is first cancelled, then confirmed,
 * and the database count is checked at the end.
 */
package com.elletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elletra.activity.AddressActivity;
import com.elletra.activity.HomeFragment;
import com.elletra.activity.R;
import com.elletra.db.DBManager;
import com.elletra.entity.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The common addresses from the mine tab, newest first; a long press deletes that one alone. */
@RunWith(AppRunner.class)
public class CommonAddressesTest {

	@Test
	public void mineEntryListsNewestFirstAndLongPressDeletes() throws Exception {
		AppRunner.storedUser("13700000010", "pw");
		DBManager mgr = new DBManager(RuntimeEnvironment.getApplication());
		mgr.insertAddress("浙江省", "杭州市", "西湖区");
		// An empty city, so this row shows 江苏省 followed by a space and nothing more.
		mgr.insertAddress("江苏省", "", "玄武区");
		// Same district as the row before, so deleting one must leave the other.
		mgr.insertAddress("浙江省", "宁波市", "玄武区");
		mgr.closeDB();
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		HomeFragment.radioGroup.check(R.id.radio_mine);
		shadowOf(Looper.getMainLooper()).idle();
		home.getSupportFragmentManager().findFragmentByTag("mine").getView().findViewById(R.id.ll_address).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		AddressActivity addresses = Robolectric.buildActivity(AddressActivity.class, intent).setup().get();
		ListView lv = (ListView) addresses.findViewById(R.id.lv_address);
		// Newest insert first.
		assertEquals("浙江省 宁波市|玄武区 / 江苏省 |玄武区 / 浙江省 杭州市|西湖区", shown(lv));

		// An item tap here does not finish the activity.
		lv.performItemClick(null, 0, 0);
		assertFalse(addresses.isFinishing());

		// Position 1 is the 江苏省 row; the long-click listener is called directly.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button keeps all three rows.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, lv.getAdapter().getCount());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("浙江省 宁波市|玄武区 / 浙江省 杭州市|西湖区", shown(lv));
		mgr = new DBManager(addresses);
		// The delete reaches the database as well.
		assertEquals(2, mgr.checkAllAddress().size());
		mgr.closeDB();
	}

	/** The rows as the list draws them: "tv_address|tv_info", separated by " / ". */
	private static String shown(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		StringBuilder sb = new StringBuilder();
		// Each position is built with no recycled view.
		for (int i = 0; i < adapter.getCount(); i++) {
			android.view.View row = adapter.getView(i, null, lv);
			sb.append(i == 0 ? "" : " / ").append(((TextView) row.findViewById(R.id.tv_address)).getText())
					.append('|').append(((TextView) row.findViewById(R.id.tv_info)).getText());
		}
		return sb.toString();
	}
}
