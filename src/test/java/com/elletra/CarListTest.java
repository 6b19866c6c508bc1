/*
 * Exercises CarListActivity and MyCollectionActivity under Robolectric. fix supplies a location
 * and a geocoded city. openList logs a stored user in, taps the find-cars tile and waits for the
 * first page of ten, while favourites adds favourites over HTTP before opening that list. The
 * helpers rows, row, resId, next and click read pull-list rows, drawable resource ids and started
 * intents, and the other test classes use them too. Data rows start at position 1 because position
 * 0 is the header, and the position after the last row is the footer that loads the next page.
 */
package com.elletra;

import static com.elletra.AppRunner.text;
import static com.elletra.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.ab.view.pullview.AbPullListView;
import com.amap.api.location.LocationManagerProxy;
import com.elletra.activity.*;
import com.elletra.adapter.CarAdapter;
import com.elletra.entity.User;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Find cars in the city of the location fix; my favourite cars. */
@RunWith(AppRunner.class)
public class CarListTest {

	/** A location fix the way the AMap stand-in gets one: network provider, then the Geocoder. */
	static void fix(double lat, double lng, String city) {
		// The geocoder result is set before the location is simulated so the lookup for this fix
		// returns the city; idling the looper delivers the fix to listeners.
		Application app = RuntimeEnvironment.getApplication();
		Address a = new Address(Locale.CHINA);
		a.setLocality(city);
		shadowOf(LocationManagerProxy.getGeocoder(app)).setFromLocation(Collections.singletonList(a));
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logged in, fixed at driver 1 in Beijing, the find-cars tile tapped, the first page shown. */
	static CarListActivity openList(String tel) throws Exception {
		// Stores the user with password pw so the app treats it as logged in.
		AppRunner.storedUser(tel, "pw");
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		fix(39.9042, 116.4074, "北京市");
		// The title icon must also start CarListActivity; next consumes that intent so the later
		// next reads the tile's.
		home.findViewById(R.id.iv_title_right).performClick(); // the title icon opens it too
		next(home, CarListActivity.class);
		home.findViewById(R.id.iv_jzzc).performClick();
		CarListActivity list = Robolectric.buildActivity(CarListActivity.class, next(home, CarListActivity.class)).setup().get();
		// Ten data rows make the first page.
		waitFor(() -> rows(list, R.id.lv_car) == 10);
		return list;
	}

	/** Data rows of a pull list (without its header and footer). */
	static int rows(Activity a, int list) {
		// Subtracts the header and the footer, so an empty list gives 0.
		return ((ListView) a.findViewById(list)).getAdapter().getCount() - 2;
	}

	static View row(Activity a, int list, int position) {
		ListView lv = (ListView) a.findViewById(list);
		// Builds the view anew with no recycled view, so it shows the adapter's current data.
		return lv.getAdapter().getView(position, null, lv);
	}

	static int resId(Drawable d) {
		// Robolectric records which resource a drawable was created from, so tests compare icons
		// by resource id.
		return shadowOf(d).getCreatedFromResId();
	}

	static Intent next(Activity a, Class<?> expected) {
		// Takes the next started intent from the activity and fails unless it targets expected; if
		// none was started, i is null and the call throws.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * Calls the list's item listener with the freshly built row, the given position and id 0.
	 */
	static void click(Activity a, int list, int position) {
		((ListView) a.findViewById(list)).performItemClick(row(a, list, position), position, 0);
	}

	/**
	 * Drivers come nearest first: 张建国 is under 100 m away and the next one 3.1km.
	 */
	@Test
	public void listsTheCitysDriversNearestFirstPagesRefreshesAndOpensOne() throws Exception {
		CarListActivity list = openList("13600000001");
		int lv = R.id.lv_car;
		View first = row(list, lv, 1);
		assertEquals("张建国 京A10001", text(first, R.id.tv_car_name));
		assertEquals("箱式车 4.2米", text(first, R.id.tv_car_type));
		assertEquals("<100米", text(first, R.id.tv_car_distance));
		String eval = new JSONObject(WebUtitle.doGet(Consts.URL_CarDetail + "1")).getString("Evaluate");
		// The rating text depends on the server: 暂无评价 when Evaluate is empty, otherwise the value
		// with ′ appended.
		assertEquals(eval.isEmpty() ? "暂无评价" : eval + "′", text(first, R.id.tv_car_fenshu));
		assertEquals("3.1km", text(row(list, lv, 2), R.id.tv_car_distance));

		// With ten rows, position 11 is the footer; clicking it loads the next page.
		View footer = row(list, lv, 11);
		footer.performClick();
		waitFor(() -> rows(list, lv) == 16); // Beijing's 16 drivers, none of Shanghai's
		footer.performClick();
		// A further load finds nothing, toasts 没有了 and leaves 16 rows.
		waitFor(() -> "没有了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(16, rows(list, lv));
		long t = SystemClock.uptimeMillis();
		// Down, move and up from y 10 to y 600 make a pull-down, and the refresh brings the list
		// back to its first page of ten.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			list.findViewById(lv).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, action == 0 ? 10 : 600, 0));
		}
		waitFor(() -> rows(list, lv) == 10);

		// Rebuilt row 1 has a call control and a push control, and each starts its own intent for
		// car 1.
		row(list, lv, 1).findViewById(R.id.ll_car_call).performClick();
		assertEquals("tel:13800000001", shadowOf(list).getNextStartedActivity().getDataString());
		row(list, lv, 1).findViewById(R.id.ll_car_tuisong).performClick();
		assertEquals("1", next(list, TuisongListActivity.class).getStringExtra("carid"));
		click(list, lv, 3);
		assertEquals("2", next(list, CarDetailActivity.class).getStringExtra("carid"));
	}

	@Test
	public void rowsShowFlagsAndPicturesAndABadPhoneIsNotCalled() throws Exception {
		CarListActivity list = openList("13600000002");
		View first = row(list, R.id.lv_car, 1);
		View third = row(list, R.id.lv_car, 3); // driver 2: no head picture, no truck flag
		for (int id : new int[] { R.id.iv_jia, R.id.iv_xing, R.id.iv_che }) {
			assertEquals(View.VISIBLE, first.findViewById(id).getVisibility());
		}
		// Driver 2's truck flag is INVISIBLE, not GONE, so the row layout keeps its space; row 5
		// lacks iv_jia.
		assertEquals(View.INVISIBLE, third.findViewById(R.id.iv_che).getVisibility());
		assertEquals(View.INVISIBLE, row(list, R.id.lv_car, 5).findViewById(R.id.iv_jia).getVisibility());
		// With no head picture, the image keeps the loading drawable.
		assertEquals(R.drawable.loading, resId(((ImageView) third.findViewById(R.id.iv_car_pic)).getDrawable()));
		ImageView pic = (ImageView) first.findViewById(R.id.iv_car_pic);
		assertEquals(Consts.url + "img/head1.png", pic.getTag());
		waitFor(() -> pic.getDrawable() != null);

		ListView lv = (ListView) list.findViewById(R.id.lv_car);
		((CarAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter()).list.get(0).setTel("1380000000");
		row(list, R.id.lv_car, 1).findViewById(R.id.ll_car_call).performClick();
		assertEquals("号码有误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	/**
	 * Stores the user and adds cars 1 up to favourites as server favourites in that order. It then
	 * opens the mine tab's collection entry and waits for the given number of data rows.
	 */
	static MyCollectionActivity favourites(String tel, int favourites, int rows) throws Exception {
		User user = AppRunner.storedUser(tel, "pw");
		for (int id = 1; id <= favourites; id++) {
			WebUtitle.doGet(Consts.URL_AddCollect + "&CollectID=" + id + "&UserID=" + user.getUserId() + "&IsCollect=1");
		}
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		// radioGroup is a static field of HomeFragment, so it belongs to the activity built just
		// before.
		HomeFragment.radioGroup.check(R.id.radio_mine);
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.ll_collection).performClick();
		MyCollectionActivity mine = Robolectric.buildActivity(MyCollectionActivity.class,
				next(home, MyCollectionActivity.class)).setup().get();
		waitFor(() -> rows(mine, R.id.lv_mycollection) == rows);
		return mine;
	}

	/**
	 * Twelve favourites list newest first: car 12 at row 1, and car 1 at row 12 after the second
	 * page.
	 */
	@Test
	public void myFavouritesNewestFirstPagedOpenTheCarAndNoneShowsTheEmptyView() throws Exception {
		MyCollectionActivity mine = favourites("13600000031", 12, 10);
		int lv = R.id.lv_mycollection;
		assertEquals("孙亮 京A10012", text(row(mine, lv, 1), R.id.tv_car_name));
		View footer = row(mine, lv, 11);
		footer.performClick();
		waitFor(() -> rows(mine, lv) == 12);
		assertEquals("张建国 京A10001", text(row(mine, lv, 12), R.id.tv_car_name));
		footer.performClick();
		waitFor(() -> "没有了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, rows(mine, lv));
		click(mine, lv, 12);
		assertEquals("1", next(mine, CarDetailActivity.class).getStringExtra("carid"));

		// with the network down a refresh says so
		AppRunner.offline(() -> {
			WaybillsTest.pullDown((AbPullListView) mine.findViewById(lv));
			waitFor(() -> "链接失败".equals(ShadowToast.getTextOfLatestToast()));
		});

		// With no favourites the row count is 0 straight away, so the empty view is awaited on its
		// own.
		MyCollectionActivity none = favourites("13600000032", 0, 0);
		waitFor(() -> none.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
	}
}
