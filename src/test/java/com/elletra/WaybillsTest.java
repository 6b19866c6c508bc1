/*
 * Tests the waybills tab of HomeFragment: its three lists, paging, pull-to-refresh, switching
 * tabs, opening a detail and confirming receipt. The static helpers are shared with
 * WaybillDetailTest. post, push and storedUser seed the service through WebUtitle.doGet and
 * AppRunner. orderTab switches to the order fragment and returns its view. rows, goods and footer
 * read the AbPullListView adapter, whose position 0 is a header and whose last position is the
 * load-more footer.
 */
package com.elletra;

import static com.elletra.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ab.view.pullview.AbPullListView;
import com.elletra.activity.HomeFragment;
import com.elletra.activity.LoginActivity;
import com.elletra.activity.OrderDetailActivity;
import com.elletra.activity.R;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The waybills tab, its three lists, paging, refresh and confirming receipt. */
@RunWith(AppRunner.class)
public class WaybillsTest {

	/** Posts a waybill for the shipper as the goods screens send it; returns its id. */
	static String post(String uid, String title) {
		try {
			// The fixed fields here are the values that WaybillDetailTest's detail asserts read
			// back, so changing them means changing those asserts.
			return new JSONObject(WebUtitle.doGet(Consts.URL_SourceAdd + "UserID=" + uid + "&Title=" + title
					+ "&Weight=2吨&TruckTypeID=箱式车&TruckLenght=4.2米&StartCity=北京市&EndProvince=上海"
					+ "&EndCity=上海市&Remark=轻放&Pickuptime=2024-05-01 08:00")).getString("Id");
		} catch (Exception e) {
			// Wrapped in AssertionError so callers, lambdas included, need no checked exception
			// and a failed seed fails the test.
			throw new AssertionError(e);
		}
	}

	/** Pushes a waybill to a seed driver, who takes it (state 1). */
	static void push(String id, int driver) {
		// The reply is ignored; the later list waits show whether the push took.
		WebUtitle.doGet(Consts.URL_Tuisong + id + "&UserID=" + driver);
	}

	static String storedUser(String tel) {
		try {
			// Returns only the user id of AppRunner's stored user for this phone; every test user
			// here has the password pw.
			return AppRunner.storedUser(tel, "pw").getUserId();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void idle() {
		// Runs whatever is queued on the main looper, such as the tab switch that the radio check
		// posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the order tab of a started HomeFragment and returns the fragment's view. */
	static View orderTab(HomeFragment home) {
		// radioGroup is a static field, so it belongs to whichever HomeFragment set it last;
		// callers check it right after building their own.
		HomeFragment.radioGroup.check(R.id.radio_order);
		idle();
		// The order fragment is looked up by its tag and exists only after idle has let the tab
		// switch commit.
		return home.getSupportFragmentManager().findFragmentByTag("order").getView();
	}

	/** Rows of a pull list, without its header and footer. */
	static int rows(View root, int list) {
		ListAdapter a = ((AbPullListView) root.findViewById(list)).getAdapter();
		// Subtracts 2 for the header and footer AbPullListView always adds, so 10 waybills give an
		// adapter count of 12.
		return a.getCount() - 2;
	}

	static void pullDown(AbPullListView lv) {
		long t = SystemClock.uptimeMillis();
		// A drag from y=10 to y=400 in a single move covers 390 px, beyond the list's pull
		// distance of 50 px times the screen density, so the list starts a refresh.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	static String goods(AbPullListView lv, int position) {
		// Builds a fresh row view for the position instead of reading an on-screen child, so rows
		// outside the visible area can be read as well.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.tv_order_goods)).getText().toString();
	}

	static View footer(AbPullListView lv) {
		ListAdapter a = lv.getAdapter();
		// The last adapter position is the load-more footer.
		return a.getView(a.getCount() - 1, null, lv);
	}

	@Test
	public void loggedOutItAsksToLogInThenLoadsAndConfirms() throws Exception {
		WebUtitle.doGet(Consts.URL_REGIST + "Tel=13500000005&Password=pw");
		// Registers and logs in on the service directly, so the user exists there while the app
		// holds no login yet.
		String uid = new JSONObject(WebUtitle.doGet(Consts.URL_LOGIN + "Tel=13500000005&Password=pw")).getString("Id");
		push(post(uid, "登录后确认"), 6);

		ActivityController<HomeFragment> c = Robolectric.buildActivity(HomeFragment.class).setup();
		View root = orderTab(c.get());
		// Without a login, opening the order tab shows a dialog asking the user to log in.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// Home is stopped while login runs; the restart below makes the order tab load for the
		// newly logged-in user.
		c.pause().stop();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText("13500000005");
		((EditText) login.findViewById(R.id.et_pswd)).setText("pw");
		login.findViewById(R.id.bt_login).performClick();
		waitFor(login::isFinishing);

		c.restart().resume();
		waitFor(() -> rows(root, R.id.lv_order_1) == 1);
		AbPullListView lv1 = (AbPullListView) root.findViewById(R.id.lv_order_1);
		// On a taken waybill, iv_order_right confirms receipt, and the row then leaves list 1.
		lv1.getAdapter().getView(1, null, lv1).findViewById(R.id.iv_order_right).performClick();
		waitFor(() -> rows(root, R.id.lv_order_1) == 0);
		assertEquals("确认收货成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void threeTabsPagingRefreshAndDetail() throws Exception {
		String uid = storedUser("13500000001");
		// Twelve waybills, two more than a first page of ten, so the footer has a second page to
		// load.
		for (int i = 1; i <= 12; i++) {
			post(uid, "货" + i);
		}
		String taken = post(uid, "在途货");
		push(taken, 3);

		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		View root = orderTab(home);
		waitFor(() -> rows(root, R.id.lv_order_0) == 10 && rows(root, R.id.lv_order_1) == 1);
		assertEquals(View.VISIBLE, root.findViewById(R.id.empty_view_2).getVisibility());
		AbPullListView lv0 = (AbPullListView) root.findViewById(R.id.lv_order_0);
		// Newest first: 货12 comes back as the first row.
		assertEquals("货12", goods(lv0, 1));
		ImageView noPicture = (ImageView) lv0.getAdapter().getView(1, null, lv0).findViewById(R.id.iv_order_right);
		// A waybill with no picture keeps the loading placeholder drawable.
		assertEquals(R.drawable.loading, shadowOf(noPicture.getDrawable()).getCreatedFromResId());

		// Tapping the footer loads page two: 10 + 2 = 12 rows, with the oldest, 货1, last.
		footer(lv0).performClick();
		waitFor(() -> rows(root, R.id.lv_order_0) == 12);
		assertEquals("货1", goods(lv0, 12));

		// The extra Price=truck1.png rides in the title, so the service stores a picture name
		// while the title reads 新货.
		post(uid, "新货&Price=truck1.png");
		pullDown(lv0);
		// A refresh reloads only the first page, so the count drops from 12 to 10 even though 13
		// waybills now exist.
		waitFor(() -> rows(root, R.id.lv_order_0) == 10);
		assertEquals("新货", goods(lv0, 1));
		ImageView picture = (ImageView) lv0.getAdapter().getView(1, null, lv0).findViewById(R.id.iv_order_right);
		// The picture loads off the main thread, so the row's drawable becomes a bitmap only
		// later.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);

		root.findViewById(R.id.tv_order_1).performClick();
		assertEquals(View.VISIBLE, root.findViewById(R.id.fl_order_tab1).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.fl_order_tab0).getVisibility());
		int yellow = home.getResources().getColor(R.color.bee_yellow);
		// The tapped tab header turns yellow, the other headers turn grey, and only that tab's
		// frame is shown.
		assertEquals(yellow, ((ColorDrawable) root.findViewById(R.id.tv_order_1).getBackground()).getColor());
		int grey = home.getResources().getColor(R.color.bee_grey);
		assertEquals(grey, ((ColorDrawable) root.findViewById(R.id.tv_order_0).getBackground()).getColor());

		AbPullListView lv1 = (AbPullListView) root.findViewById(R.id.lv_order_1);
		lv1.performItemClick(lv1.getAdapter().getView(1, null, lv1), 1, 0);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the waybill id in the orderid extra.
		assertEquals(taken, detail.getStringExtra("orderid"));
	}

	@Test
	public void confirmingReceiptMovesTheWaybillToDone() {
		String uid = storedUser("13500000002");
		push(post(uid, "收货"), 4);
		// Two waybills taken by the same driver, so two confirms can be in flight at once.
		push(post(uid, "另一单"), 4);

		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		View root = orderTab(home);
		waitFor(() -> rows(root, R.id.lv_order_1) == 2);
		root.findViewById(R.id.tv_order_1).performClick();
		AbPullListView lv1 = (AbPullListView) root.findViewById(R.id.lv_order_1);
		// both rows confirmed before either reply comes
		lv1.getAdapter().getView(1, null, lv1).findViewById(R.id.iv_order_right).performClick();
		// Both taps happen before any wait, so the second request starts while the first is still
		// pending; the list must still end up empty.
		lv1.getAdapter().getView(2, null, lv1).findViewById(R.id.iv_order_right).performClick();
		waitFor(() -> rows(root, R.id.lv_order_1) == 0);
		assertEquals("确认收货成功", ShadowToast.getTextOfLatestToast());

		// Switching to home and back reloads the order lists, so list 2 picks up both confirmed
		// waybills.
		HomeFragment.radioGroup.check(R.id.radio_home);
		View again = orderTab(home);
		waitFor(() -> rows(again, R.id.lv_order_2) == 2);
		AbPullListView lv2 = (AbPullListView) again.findViewById(R.id.lv_order_2);
		View row = lv2.getAdapter().getView(1, null, lv2);
		assertEquals("已完成", ((TextView) row.findViewById(R.id.tv_order_state)).getText().toString());
		// A done waybill that has not been rated yet shows its rating link.
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_order_pingjia).getVisibility());
		assertEquals(0, rows(again, R.id.lv_order_1));
	}
}
