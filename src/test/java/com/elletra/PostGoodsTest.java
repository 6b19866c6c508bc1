/*
 * Walks the three-step goods posting flow: the goods tab in HomeFragment collects date and both
 * addresses, Goods2Activity the cargo, vehicle and contact, and Goods3Activity shows a summary,
 * adds a photo and submits. Each step's request is taken from the previous screen's shadow and the
 * next activity is built from it; results travel back with receiveResult, which finishes step 2
 * and clears the tab. The pending list in the order tab and the local address table show what was
 * stored. The goods field holds the tab's root view, so openGoodsTab must run before click,
 * pickArea or type on it.
 */
package com.elletra;

import static com.elletra.AppRunner.text;
import static com.elletra.AppRunner.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elletra.activity.AddressActivity;
import com.elletra.activity.Goods2Activity;
import com.elletra.activity.Goods3Activity;
import com.elletra.activity.HomeFragment;
import com.elletra.activity.LoginActivity;
import com.elletra.activity.R;
import com.elletra.db.DBManager;
import com.elletra.entity.Address;
import com.elletra.entity.Order;
import com.elletra.tools.Consts;
import com.elletra.view.WheelView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Posting goods in three steps, then the waybill in the pending tab. */
@RunWith(AppRunner.class)
public class PostGoodsTest {

	private HomeFragment home;
	private View goods;

	/** Opens the goods tab, logged in as a new shipper with that phone, or logged out for null. */
	private void openGoodsTab(String tel) throws Exception {
		if (tel != null) {
			AppRunner.storedUser(tel, "pw");
		}
		home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		HomeFragment.radioGroup.check(R.id.radio_goods);
		idle();
		// The idle lets the tab's fragment transaction complete so the fragment tagged goods can
		// be found; its view is the root for every later lookup.
		goods = home.getSupportFragmentManager().findFragmentByTag("goods").getView();
	}

	@Test
	public void postsGoodsWithPhotoAndSavesBothAddresses() throws Exception {
		// External storage is marked mounted so the picked photo can be saved under
		// Consts.ROOT_SDCARD.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openGoodsTab("13700000001");
		click(R.id.et_data);
		Dialog date = ShadowDialog.getLatestDialog();
		((DatePicker) date.findViewById(R.id.np_date)).updateDate(2031, 4, 9);
		((AlertDialog) date).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2031-05-09", text(goods, R.id.et_data));

		pickArea(R.id.et_address1, "浙江省", "杭州市");
		assertEquals("浙江省 杭州市", text(goods, R.id.et_address1));
		type(goods, R.id.et_address_detail1, "西湖区");
		((CheckBox) goods.findViewById(R.id.cb_address1)).setChecked(true);
		// Choosing 全部 as the city leaves only the province in the field, and the saved address
		// then has an empty city.
		pickArea(R.id.et_address2, "江苏省", "全部");
		assertEquals("江苏省", text(goods, R.id.et_address2));
		type(goods, R.id.et_address_detail2, "玄武区");
		((CheckBox) goods.findViewById(R.id.cb_address2)).setChecked(true);
		// Both save boxes are checked, so Next must store both addresses in the local table.
		click(R.id.bt_next);

		DBManager mgr = new DBManager(home);
		List<Address> addresses = mgr.checkAllAddress();
		mgr.closeDB();
		assertEquals(2, addresses.size());
		// The end address is expected first in the list and the start second.
		assertEquals("江苏省||玄武区", row(addresses.get(0)));
		assertEquals("浙江省|杭州市|西湖区", row(addresses.get(1)));

		IntentForResult toStep2 = shadowOf(home).getNextStartedActivityForResult();
		Goods2Activity step2 = Robolectric.buildActivity(Goods2Activity.class, toStep2.intent).setup().get();
		fillStep2(step2, "13712345678");
		step2.findViewById(R.id.radioFang).performClick();
		step2.findViewById(R.id.et_cx).performClick();
		idle();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
		// Position 2 of the vehicle grid is expected to be 平板车.
		grid.performItemClick(null, 2, 2);
		idle();
		assertEquals("平板车", text(step2, R.id.et_cx));
		step2.findViewById(R.id.bt_next).performClick();

		IntentForResult toStep3 = shadowOf(step2).getNextStartedActivityForResult();
		Goods3Activity step3 = Robolectric.buildActivity(Goods3Activity.class, toStep3.intent).setup().get();
		assertEquals("浙江省 杭州市 西湖区", text(step3, R.id.tv_area_qidian));
		assertEquals("江苏省 玄武区", text(step3, R.id.tv_area_zhongdian));
		assertEquals("2031-05-09", text(step3, R.id.tv_time_f));
		// The 方 unit comes from the radioFang choice made above; without it the next test expects
		// 吨.
		assertEquals("钢材 12方", text(step3, R.id.tv_order));
		assertEquals("平板车 9.6米", text(step3, R.id.tv_car));
		assertEquals("13712345678", text(step3, R.id.tv_tel));
		assertEquals("小心&轻放", text(step3, R.id.tv_beizhu));

		step3.findViewById(R.id.ll_addpic).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		IntentForResult pick = shadowOf(step3).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		shadowOf(step3).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		Drawable shown = ((ImageView) step3.findViewById(R.id.iv_addpic)).getDrawable();
		assertSame(photo, ((BitmapDrawable) shown).getBitmap());
		// serverImageName is read by reflection because nothing on screen shows it; it stays empty
		// until the background upload returns a name.
		Field name = Goods3Activity.class.getDeclaredField("serverImageName");
		name.setAccessible(true);
		waitFor(() -> !"".equals(get(name, step3)));
		String imgName = (String) name.get(step3);

		step3.findViewById(R.id.bt_ok).performClick();
		waitFor(step3::isFinishing);
		assertTrue(ShadowToast.showedToast("发布成功"));
		// Results are passed back in order: step 3 to step 2, which must then finish, and step 2
		// to the home screen, which must clear the goods tab.
		shadowOf(step2).receiveResult(toStep3.intent, shadowOf(step3).getResultCode(), shadowOf(step3).getResultIntent());
		assertTrue(step2.isFinishing());
		shadowOf(home).receiveResult(toStep2.intent, shadowOf(step2).getResultCode(), shadowOf(step2).getResultIntent());
		assertEquals("", text(goods, R.id.et_data));
		assertEquals("", text(goods, R.id.et_address1));

		List<Order> pending = pendingWaybills();
		assertEquals(1, pending.size());
		assertEquals("杭州市", pending.get(0).getOrderStartCity());
		assertEquals("玄武区", pending.get(0).getOrderEndCity());
		assertEquals("钢材", pending.get(0).getOrderTitle());
		assertEquals("小心&轻放", pending.get(0).getOrderRemark());
		// The waybill's price field is expected to hold the image URL, ending in the uploaded
		// name, and the file it serves must match the saved local file byte for byte.
		assertTrue(pending.get(0).getPrice().endsWith("/" + imgName));
		byte[] saved = Files.readAllBytes(new File(Consts.ROOT_SDCARD + "/exz/img/littlebee_headimg.jpg").toPath());
		try (InputStream in = new URL(pending.get(0).getPrice()).openStream()) {
			assertArrayEquals(saved, in.readAllBytes());
		}
	}

	/** The start from a common address without a city (an end saved with "全部"), the end with a city. */
	@Test
	public void startPickedFromCommonAddresses() throws Exception {
		openGoodsTab("13700000002");
		DBManager mgr = new DBManager(home);
		// An address with an empty city, as stored after choosing 全部, used here as the start.
		mgr.insertAddress("浙江省", "", "萧山仓");
		mgr.closeDB();
		click(R.id.et_data);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		click(R.id.tv_address_start);
		IntentForResult toAddresses = shadowOf(home).getNextStartedActivityForResult();
		AddressActivity addresses = Robolectric.buildActivity(AddressActivity.class, toAddresses.intent).setup().get();
		((ListView) addresses.findViewById(R.id.lv_address)).performItemClick(null, 0, 0);
		assertTrue(addresses.isFinishing());
		shadowOf(home).receiveResult(toAddresses.intent, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
		assertEquals("浙江省", text(goods, R.id.et_address1));
		assertEquals("萧山仓", text(goods, R.id.et_address_detail1));
		pickArea(R.id.et_address2, "江苏省", "苏州市");
		type(goods, R.id.et_address_detail2, "园区");
		click(R.id.bt_next);

		Intent toStep2 = shadowOf(home).getNextStartedActivityForResult().intent;
		Goods2Activity step2 = Robolectric.buildActivity(Goods2Activity.class, toStep2).setup().get();
		fillStep2(step2, "13712345678");
		step2.findViewById(R.id.bt_next).performClick();
		Intent toStep3 = shadowOf(step2).getNextStartedActivityForResult().intent;
		// No unit was chosen in step 2, so the default 吨 is passed on to step 3.
		assertEquals("吨", toStep3.getStringExtra("danwei"));
		Goods3Activity step3 = Robolectric.buildActivity(Goods3Activity.class, toStep3).setup().get();
		int threads = AppRunner.workers(Goods3Activity.class);
		// with the network down the submit fails and can be tried again
		AppRunner.offline(() -> {
			step3.findViewById(R.id.bt_ok).performClick();
			// Waits until both the failure toast shows and the button is enabled again, so the
			// retry below can be pressed.
			waitFor(() -> "链接失败".equals(ShadowToast.getTextOfLatestToast()) && step3.findViewById(R.id.bt_ok).isEnabled());
		});
		assertFalse(step3.isFinishing());
		step3.findViewById(R.id.bt_ok).performClick();
		waitFor(step3::isFinishing);
		// Waits for the submit threads started since the count above to end.
		AppRunner.workersEnd(Goods3Activity.class, threads);

		List<Order> pending = pendingWaybills();
		assertEquals(1, pending.size());
		assertEquals("浙江省", pending.get(0).getOrderStartCity());
		assertEquals("苏州市", pending.get(0).getOrderEndCity());
	}

	@Test
	public void emptyFieldsAndABadPhoneAreRefused() throws Exception {
		openGoodsTab("13700000003");
		String[] refusals = { "请选择发货日期", "请选择出发地", "出发地详细地址不能为空", "请选择目的地", "目的地详细地址不能为空" };
		Runnable[] fills = {
				() -> type(goods, R.id.et_data, "2031-01-01"),
				() -> pickArea(R.id.et_address1, "浙江省", "宁波市"),
				() -> type(goods, R.id.et_address_detail1, "北仑"),
				() -> pickArea(R.id.et_address2, "江苏省", "无锡市"),
				() -> type(goods, R.id.et_address_detail2, "滨湖") };
		// Each pass presses Next with one more field missing and then fills it, so refusal i is
		// the message for the first field still empty.
		for (int i = 0; i < refusals.length; i++) {
			click(R.id.bt_next);
			assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
			fills[i].run();
		}
		// The save box was never checked, so Next must store no address.
		assertFalse(((CheckBox) goods.findViewById(R.id.cb_address1)).isChecked());
		click(R.id.bt_next);
		DBManager mgr = new DBManager(home);
		assertEquals(0, mgr.checkAllAddress().size());
		mgr.closeDB();

		Intent toStep2 = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals("浙江省 宁波市 北仑", toStep2.getStringExtra("start"));
		assertEquals("江苏省 无锡市 滨湖", toStep2.getStringExtra("end"));
		Goods2Activity step2 = Robolectric.buildActivity(Goods2Activity.class, toStep2).setup().get();
		step2.findViewById(R.id.bt_next).performClick();
		assertEquals("货物类型不能为空", ShadowToast.getTextOfLatestToast());
		// Step 2 fields are looked up through the window's decor view.
		type(decor(step2), R.id.et_hwlx, "钢材");
		step2.findViewById(R.id.bt_next).performClick();
		// With the weight still empty there is no toast to check, but no next step may start.
		assertEquals(null, shadowOf(step2).peekNextStartedActivityForResult());
		type(decor(step2), R.id.et_tjzl, "12");
		step2.findViewById(R.id.bt_next).performClick();
		assertEquals("收获电话不能为空", ShadowToast.getTextOfLatestToast());
		// An 11-digit number starting with 12 is refused as a bad mobile format.
		type(decor(step2), R.id.et_shdh, "12345678901");
		step2.findViewById(R.id.bt_next).performClick();
		assertEquals("手机格式有误", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(step2).peekNextStartedActivityForResult());

		// Going back from step 2 must leave the goods tab's fields as they were.
		step2.findViewById(R.id.iv_back).performClick();
		shadowOf(home).receiveResult(toStep2, shadowOf(step2).getResultCode(), shadowOf(step2).getResultIntent());
		assertEquals("浙江省 宁波市", text(goods, R.id.et_address1));
	}

	@Test
	public void loggedOutNextAsksToLogIn() throws Exception {
		openGoodsTab(null);
		click(R.id.bt_next);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// With no user stored, Next shows a dialog whose positive button opens the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	private void fillStep2(Goods2Activity step2, String tel) {
		// The values pair up by index with the field ids: cargo type, weight, length, consignee
		// phone and remark.
		int[] ids = { R.id.et_hwlx, R.id.et_tjzl, R.id.et_cc, R.id.et_shdh, R.id.et_beizhu };
		String[] values = { "钢材", "12", "9.6", tel, "小心&轻放" };
		for (int i = 0; i < ids.length; i++) {
			type(decor(step2), ids[i], values[i]);
		}
	}

	private List<Order> pendingWaybills() {
		// Switches to the order tab; its first list is loaded in the background, so the wait runs
		// until it holds at least one Order.
		HomeFragment.radioGroup.check(R.id.radio_order);
		idle();
		View order = home.getSupportFragmentManager().findFragmentByTag("order").getView();
		ListAdapter adapter = ((ListView) order.findViewById(R.id.lv_order_0)).getAdapter();
		waitFor(() -> rows(adapter).size() > 0);
		return rows(adapter);
	}

	private static List<Order> rows(ListAdapter adapter) {
		List<Order> list = new ArrayList<Order>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items that are not Order objects, if any, are skipped.
			if (adapter.getItem(i) instanceof Order) {
				list.add((Order) adapter.getItem(i));
			}
		}
		return list;
	}

	/** Turns the two wheels of the area dialog as a user would and confirms. */
	private void pickArea(int field, String province, String city) {
		click(field);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		turn((WheelView) dialog.findViewById(R.id.wheelview), province);
		turn((WheelView) dialog.findViewById(R.id.wheelview2), city);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Moves the wheel to the index of the matching item; an item not in the adapter fails the test
	 * with its name.
	 */
	private static void turn(WheelView wheel, String item) {
		for (int i = 0; i < wheel.getAdapter().getItemsCount(); i++) {
			if (item.equals(wheel.getAdapter().getItem(i))) {
				wheel.setCurrentItem(i);
				return;
			}
		}
		throw new AssertionError("no " + item);
	}

	private void click(int id) {
		goods.findViewById(id).performClick();
		idle();
	}

	private static void type(View root, int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	private static View decor(Activity a) {
		// Step 2's fields are found through the decor view rather than the activity.
		return a.getWindow().getDecorView();
	}

	private static String row(Address a) {
		return a.getSheng() + "|" + a.getShi() + "|" + a.getDetail();
	}

	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			// Wraps the checked exception so get can be called inside a waitFor lambda.
			throw new AssertionError(e);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
