/*
 * Tests the waybill detail and rating screens end to end. Each test seeds waybills over
 * WebUtitle.doGet with WaybillsTest's helpers, starts HomeFragment and waits for the order lists
 * to fill. It then taps a row or link and builds OrderDetailActivity or PingjiaActivity by hand
 * from the intent that tap recorded, because Robolectric only records started activities. openRow
 * and open wrap that tap-then-build step and are shared with other tests.
 */
package com.elletra;

import static com.elletra.AppRunner.text;
import static com.elletra.AppRunner.waitFor;
import static com.elletra.WaybillsTest.orderTab;
import static com.elletra.WaybillsTest.post;
import static com.elletra.WaybillsTest.push;
import static com.elletra.WaybillsTest.rows;
import static com.elletra.WaybillsTest.storedUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.ab.view.pullview.AbPullListView;
import com.elletra.activity.HomeFragment;
import com.elletra.activity.OrderDetailActivity;
import com.elletra.activity.PingjiaActivity;
import com.elletra.activity.R;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;

import java.net.URI;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A waybill's detail (state, call, cancel) and rating the carrier of a done one. */
@RunWith(AppRunner.class)
public class WaybillDetailTest {

	/** Taps row 1 of a list and builds the detail it opens, once its data is shown. */
	static OrderDetailActivity openRow(HomeFragment home, AbPullListView lv) {
		// Position 1 is the first waybill, since position 0 is the list's pull-to-refresh header.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		// The tap only records the intent on the home shadow; open then builds the detail from it.
		return open(shadowOf(home).getNextStartedActivity());
	}

	static OrderDetailActivity open(Intent intent) {
		OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
		// The state text is filled only once the detail's data has arrived, so waiting on it makes
		// later text() reads see loaded values rather than empty layout defaults.
		waitFor(() -> text(d, R.id.tv_order_state).length() > 0);
		return d;
	}

	/**
	 * Reads the carrier's Evaluate field straight from the service, bypassing the app, so a test
	 * can compare the score before and after a rating.
	 */
	static String driverScore(int driver) throws Exception {
		return new JSONObject(WebUtitle.doGet(Consts.URL_CarDetail + driver)).getString("Evaluate");
	}

	@Test
	public void detailShowsTheWaybillCallsTheCarrierAndCancels() {
		// A phone number no other test here uses, so this user's lists hold only the waybills
		// posted below.
		String uid = storedUser("13500000003");
		String pendingId = post(uid, "待运货");
		// pendingId is never pushed and stays in list 0; taken goes to seed driver 5 and so
		// appears in list 1, as the wait below requires.
		String taken = post(uid, "已接货");
		push(taken, 5);

		ActivityController<HomeFragment> c = Robolectric.buildActivity(HomeFragment.class).setup();
		HomeFragment home = c.get();
		View root = orderTab(home);
		// Both lists load on their own once the tab opens, so one row in each means both seeded
		// waybills arrived.
		waitFor(() -> rows(root, R.id.lv_order_0) == 1 && rows(root, R.id.lv_order_1) == 1);

		OrderDetailActivity pending = openRow(home, (AbPullListView) root.findViewById(R.id.lv_order_0));
		assertEquals("未进行", text(pending, R.id.tv_order_state));
		assertEquals("待运货", text(pending, R.id.tv_type));
		assertEquals("北京市", text(pending, R.id.tv_area_qidian));
		assertEquals("上海市", text(pending, R.id.tv_area_zhongdian));
		assertEquals("2吨", text(pending, R.id.tv_volume));
		assertEquals("箱式车", text(pending, R.id.tv_car_type));
		assertEquals("4.2米", text(pending, R.id.tv_car_long));
		assertEquals("轻放", text(pending, R.id.tv_remarks));
		assertEquals("2024-05-01 08:00", text(pending, R.id.tv_time_fahuo));
		assertEquals("", text(pending, R.id.tv_time_qianshou));
		// The shown id is eight digits followed by the waybill id, zero-padded; for pendingId 7,
		// "123456780007" would match.
		assertTrue(text(pending, R.id.tv_id_order).matches("\\d{8}0*" + pendingId));
		// No driver has taken this waybill, so there is no phone to call and the icon stays
		// hidden.
		assertEquals(View.INVISIBLE, pending.findViewById(R.id.iv_phone).getVisibility());

		root.findViewById(R.id.tv_order_1).performClick();
		AbPullListView lv1 = (AbPullListView) root.findViewById(R.id.lv_order_1);
		OrderDetailActivity detail = openRow(home, lv1);
		// Once driver 5 has taken it, the same waybill state reads as waiting for pickup and the
		// call icon appears.
		assertEquals("待取货", text(detail, R.id.tv_order_state));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_phone).getVisibility());
		detail.findViewById(R.id.iv_phone).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call uses seed driver 5's phone, taken from the waybill and placed in a tel: URI.
		assertEquals("tel:15900000005", call.getDataString());

		// The title's right button cancels the waybill; the detail finishes only after the service
		// has replied.
		detail.findViewById(R.id.tv_title_right).performClick();
		waitFor(detail::isFinishing);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		// Reopening from the same intent reloads from the service, which shows that the cancel was
		// stored and not just displayed.
		assertEquals("已取消", text(open(detail.getIntent()), R.id.tv_order_state));
		// Taking home through stop and restart makes the lists reload: list 1 then empties, and
		// list 0 still holds the untaken waybill.
		c.pause().stop().restart().resume();
		waitFor(() -> root.findViewById(R.id.empty_view_1).getVisibility() == View.VISIBLE);
		assertEquals(1, rows(root, R.id.lv_order_0));

		// with the network down the detail says so and closes, with its loading dialog
		AppRunner.offline(() -> {
			// A fresh detail built from the same intent while the network is down must close on
			// its own.
			OrderDetailActivity down = Robolectric.buildActivity(OrderDetailActivity.class, detail.getIntent()).setup().get();
			waitFor(down::isFinishing);
			assertEquals("链接失败", ShadowToast.getTextOfLatestToast());
			// The loading dialog must be dismissed too, not just the activity finished.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		});
	}

	@Test
	public void ratingTheCarrierOfADoneWaybill() throws Exception {
		String uid = storedUser("13500000004");
		String id = post(uid, "评价货");
		// Taken by driver 7 and then marked done through URL_SourceOK, so the waybill lands in
		// list 2 with a rating link.
		push(id, 7);
		WebUtitle.doGet(Consts.URL_SourceOK + uid + "&Id=" + id);
		String before = driverScore(7);

		ActivityController<HomeFragment> c = Robolectric.buildActivity(HomeFragment.class).setup();
		View root = orderTab(c.get());
		waitFor(() -> rows(root, R.id.lv_order_2) == 1);
		root.findViewById(R.id.tv_order_2).performClick();
		AbPullListView lv2 = (AbPullListView) root.findViewById(R.id.lv_order_2);
		// Taps the row's rating link rather than the row, which starts PingjiaActivity with the
		// waybill id and carrier id as extras.
		lv2.getAdapter().getView(1, null, lv2).findViewById(R.id.tv_order_pingjia).performClick();
		Intent intent = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(id, intent.getStringExtra("orderid"));
		assertEquals("7", intent.getStringExtra("carid"));
		// Home is stopped as it would be behind the rating screen; the restart further down makes
		// it reload.
		c.pause().stop();

		PingjiaActivity rate = Robolectric.buildActivity(PingjiaActivity.class, intent).setup().get();
		((RatingBar) rate.findViewById(R.id.rb_fenshu)).setRating(4);
		rate.findViewById(R.id.bt_pingfen).performClick();
		assertEquals("反馈内容不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(rate.isFinishing());
		// A rating with no text is refused with a toast and no finish, and the unchanged score
		// shows that nothing reached the service.
		assertEquals(before, driverScore(7));

		((EditText) rate.findViewById(R.id.et_pingfen)).setText("准时&好 #1");
		int threads = AppRunner.workers(PingjiaActivity.class);
		// requests collects the URIs sent inside the block, so the text's encoding can be checked
		// below.
		List<URI> sent = AppRunner.requests(() -> {
			rate.findViewById(R.id.bt_pingfen).performClick();
			waitFor(rate::isFinishing);
		});
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		// The text holds & and #, which would split the query or start a fragment if sent raw;
		// getting it back whole from the Content parameter shows it was encoded.
		assertEquals("准时&好 #1", AppRunner.param(sent.get(0), "Content"));
		assertNotEquals(before, driverScore(7));
		AppRunner.workersEnd(PingjiaActivity.class, threads);

		c.restart().resume();
		// After the rating, list 2 reloads and the row hides its rating link (GONE), which marks
		// the waybill as rated.
		waitFor(() -> rows(root, R.id.lv_order_2) == 1
				&& lv2.getAdapter().getView(1, null, lv2).findViewById(R.id.ll_order_pingjia).getVisibility() == View.GONE);
		OrderDetailActivity detail = openRow(c.get(), lv2);
		assertEquals("已完成", text(detail, R.id.tv_order_state));
		// The detail shows the four stars given, as read back from the service.
		assertEquals(4f, ((RatingBar) detail.findViewById(R.id.ratingBar)).getRating(), 0f);
	}
}
