/*
 * Drives CarDetailActivity and the screens it opens under Robolectric, and checks each result
 * against the server that the app's URLs reach. It covers the shown car fields, the favourite star
 * on the server and in the local database, the call and push buttons, picture viewing and the push
 * list. detail builds the activity and waits until the car number text is non-empty; the tests and
 * pushList build on it. pushList first adds waybills over HTTP, then waits until the push list
 * shows that many. Several helpers come from CarListTest and AppRunner, and each test depends on
 * the users and cars they seed.
 */
package com.elletra;

import static com.elletra.AppRunner.text;
import static com.elletra.AppRunner.waitFor;
import static com.elletra.CarListTest.click;
import static com.elletra.CarListTest.next;
import static com.elletra.CarListTest.resId;
import static com.elletra.CarListTest.row;
import static com.elletra.CarListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ab.view.pullview.AbPullListView;
import com.elletra.activity.*;
import com.elletra.db.DBManager;
import com.elletra.entity.User;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A car's detail and favourite, its truck pictures, pushing a waybill to it. */
@RunWith(AppRunner.class)
public class CarDetailTest {

	/**
	 * Builds and sets up the activity from the given intent, then waits until tv_car_num shows
	 * non-empty text. Callers read the other fields only after this returns.
	 */
	static CarDetailActivity detail(Intent intent) {
		CarDetailActivity d = Robolectric.buildActivity(CarDetailActivity.class, intent).setup().get();
		waitFor(() -> !"".equals(shown(d, R.id.tv_car_num)));
		return d;
	}

	/**
	 * Puts carid in the "carid" extra, which the car list and the map also send.
	 */
	static CarDetailActivity detail(String carid) {
		return detail(new Intent(RuntimeEnvironment.getApplication(), CarDetailActivity.class).putExtra("carid", carid));
	}

	/**
	 * Reads a text view by id from the whole decor view, through AppRunner.text.
	 */
	static String shown(CarDetailActivity d, int id) {
		return text(d.getWindow().getDecorView(), id);
	}

	/**
	 * Opens its own DBManager and closes it after the lookup, so each poll sees the table as it is
	 * now; true when checkAllCollect contains the id.
	 */
	static boolean localFavourite(String carid) {
		DBManager mgr = new DBManager(RuntimeEnvironment.getApplication());
		boolean in = mgr.checkAllCollect().contains(carid);
		mgr.closeDB();
		return in;
	}

	/**
	 * A fresh user opens the car list and taps position 3, which is car 2 because position 0 is
	 * the list header.
	 */
	@Test
	public void showsTheCarAndTogglesTheFavouriteOnServerAndLocally() throws Exception {
		CarListActivity list = CarListTest.openList("13600000011");
		// This user's favourites endpoint, queried directly to check the server side of each
		// toggle.
		String favs = Consts.URL_CollectID + ((MyApp) list.getApplication()).getCurrentUser().getUserId();
		click(list, R.id.lv_car, 3);
		CarDetailActivity d = detail(next(list, CarDetailActivity.class));
		assertEquals("李明", shown(d, R.id.tv_car_username));
		assertEquals("京A10002", shown(d, R.id.tv_car_num));
		// The four fields are joined with spaces so one assertion covers type, length, load and
		// distance; 4.5km is car 2's distance from the same Beijing fix that MapTest uses.
		assertEquals("平板车 9.6米 15吨 4.5km", shown(d, R.id.tv_car_type) + " " + shown(d, R.id.tv_car_length)
				+ " " + shown(d, R.id.tv_car_load) + " " + shown(d, R.id.tv_car_distance));
		ImageView pic = (ImageView) d.findViewById(R.id.iv_car_pic);
		// The picture URL is set as the view's tag before the image arrives, so the tag is checked
		// at once and the drawable only after waiting.
		assertEquals(Consts.url + "img/truck2.png", pic.getTag());
		waitFor(() -> pic.getDrawable() != null);

		View star = d.findViewById(R.id.iv_title_right);
		// The star starts unfilled (shoucang0) because this fresh user has no favourites.
		assertEquals(R.drawable.top_shoucang0, resId(star.getBackground()));
		star.performClick();
		// Waits for both the icon change and the local row, since they arrive separately; the
		// server is then checked by searching for the CollectID string.
		waitFor(() -> resId(star.getBackground()) == R.drawable.top_shoucang1 && localFavourite("2"));
		assertTrue(WebUtitle.doGet(favs).contains("\"CollectID\":\"2\""));
		// A second detail screen for car 2, opened now, must start with the filled star, so the
		// state is read back when the screen loads.
		assertEquals(R.drawable.top_shoucang1, resId(detail("2").findViewById(R.id.iv_title_right).getBackground()));
		// A second tap removes the favourite from the icon, the local database and the server.
		star.performClick();
		waitFor(() -> resId(star.getBackground()) == R.drawable.top_shoucang0 && !localFavourite("2"));
		assertFalse(WebUtitle.doGet(favs).contains("\"CollectID\":\"2\""));

		d.findViewById(R.id.tv_car_phone).performClick();
		// The phone tap starts a tel: intent with the driver's number.
		assertEquals("tel:13800000002", shadowOf(d).getNextStartedActivity().getDataString());
		d.findViewById(R.id.tv_car_tuisong).performClick();
		assertEquals("2", next(d, TuisongListActivity.class).getStringExtra("carid"));
	}

	@Test
	public void withTheNetworkDownTheDetailSaysSo() {
		// Car 1 is built with the network down and the test only waits for the 链接失败 toast.
		AppRunner.offline(() -> {
			Robolectric.buildActivity(CarDetailActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), CarDetailActivity.class).putExtra("carid", "1")).setup();
			waitFor(() -> "链接失败".equals(ShadowToast.getTextOfLatestToast()));
		});
	}

	/**
	 * No user is stored here, so the star opens a dialog; its positive button, once the looper
	 * runs, must start LoginActivity.
	 */
	@Test
	public void loggedOutTheFavouriteAsksToLogIn() {
		CarDetailActivity d = detail("3");
		d.findViewById(R.id.iv_title_right).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs posted main-looper work so the login start is recorded before next reads it.
		shadowOf(Looper.getMainLooper()).idle();
		next(d, LoginActivity.class);
	}

	/**
	 * Car 1 has one picture, car 5 has three and car 4 has none. One picture opens
	 * BigImageActivity, several open the ImageActivity grid, and with none the view has no click
	 * listener.
	 */
	@Test
	public void onePictureOpensFullSizeSeveralOpenTheGalleryNoneNothing() {
		CarDetailActivity one = detail("1");
		one.findViewById(R.id.iv_car_pic).performClick();
		Intent big = next(one, BigImageActivity.class);
		assertEquals(Consts.url + "img/truck1.png", big.getStringExtra("picurl"));
		BigImageActivity b = Robolectric.buildActivity(BigImageActivity.class, big).setup().get();
		ImageView iv = (ImageView) b.findViewById(R.id.iv_bigimage);
		waitFor(() -> iv.getDrawable() != null);
		// Tapping the full-size image finishes that activity.
		iv.performClick();
		assertTrue(b.isFinishing());

		CarDetailActivity several = detail("5");
		several.findViewById(R.id.iv_car_pic).performClick();
		ImageActivity gallery = Robolectric.buildActivity(ImageActivity.class, next(several, ImageActivity.class)).setup().get();
		GridView gv = (GridView) gallery.findViewById(R.id.gv_image);
		assertEquals(3, gv.getAdapter().getCount());
		// Builds grid cell 2 through the adapter so the test can wait for a grid image to load.
		ImageView cell = (ImageView) gv.getAdapter().getView(2, null, gv).findViewById(R.id.iv_pic);
		waitFor(() -> cell.getDrawable() != null);
		// Position 1 is the second picture, truck2.png, and opens it full size.
		gv.performItemClick(null, 1, 1);
		assertEquals(Consts.url + "img/truck2.png", next(gallery, BigImageActivity.class).getStringExtra("picurl"));

		// performClick returns false when no click listener is set, so car 4's picture does not
		// respond.
		assertFalse(detail("4").findViewById(R.id.iv_car_pic).performClick());
	}

	/** The user's pending waybills (sent as Goods3Activity sends them), listed from the car's push button. */
	static TuisongListActivity pushList(String tel, String carid, int waybills) throws Exception {
		// Stores the user with password pw; its id goes with each waybill.
		User user = AppRunner.storedUser(tel, "pw");
		// Each waybill is titled 货物i and has the same route and pickup date; the list later shows
		// the newest, 货物2, first.
		for (int i = 1; i <= waybills; i++) {
			WebUtitle.doGet(Consts.URL_SourceAdd + "UserID=" + user.getUserId() + "&lat=39.9&lng=116.4&Title=货物" + i
					+ "&Weight=2吨&TruckTypeID=箱式车&TruckLenght=4.2米&Price=&StartProvince=北京&StartCity=北京市"
					+ "&StartCounty=东城区&EndProvince=上海&EndCity=上海市&EndCounty=黄浦区&Remark=&Pickuptime=2026-12-20");
		}
		Robolectric.buildActivity(HomeFragment.class).setup();
		CarDetailActivity d = detail(carid);
		d.findViewById(R.id.tv_car_tuisong).performClick();
		TuisongListActivity push = Robolectric.buildActivity(TuisongListActivity.class,
				next(d, TuisongListActivity.class)).setup().get();
		// With waybills above 0 it waits for that many data rows. With 0 it waits for the empty
		// view instead, since the row count is 0 both before and after loading.
		waitFor(() -> waybills > 0 ? rows(push, R.id.lv_tuisong) == waybills
				: push.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
		return push;
	}

	@Test
	public void aTapPushesThatWaybillToTheDriverAndItIsInProgress() throws Exception {
		TuisongListActivity push = pushList("13600000021", "3", 2);
		String user = ((MyApp) push.getApplication()).getCurrentUser().getUserId();
		assertEquals("货物2", text(row(push, R.id.lv_tuisong, 1), R.id.tv_order_goods));
		assertEquals("2026-12-20", text(row(push, R.id.lv_tuisong, 1), R.id.tv_order_addtime));
		assertEquals("北京市", text(row(push, R.id.lv_tuisong, 2), R.id.tv_order_qidian));
		// The worker count taken before the tap is passed to workersEnd after the push.
		int threads = AppRunner.workers(TuisongListActivity.class);
		// Position 2 is the older waybill, 货物1.
		click(push, R.id.lv_tuisong, 2);
		waitFor(push::isFinishing);
		assertEquals("推送成功", ShadowToast.getTextOfLatestToast());
		AppRunner.workersEnd(TuisongListActivity.class, threads);
		// The user's in-progress list must now hold 货物1 with Orders 3, the car it was pushed to,
		// and must not hold 货物2.
		String inProgress = WebUtitle.doGet(Consts.URL_OrderList1 + "&Page=1&UserID=" + user);
		assertTrue(inProgress.contains("\"Title\":\"货物1\""));
		assertTrue(inProgress.contains("\"Orders\":\"3\""));
		assertFalse(inProgress.contains("货物2"));
	}

	@Test
	public void aWaybillTakenMeanwhileIsRefusedAndNoneShowsTheEmptyView() throws Exception {
		TuisongListActivity push = pushList("13600000022", "6", 1);
		String user = ((MyApp) push.getApplication()).getCurrentUser().getUserId();
		// Reads the waybill's Id from the server's pending list.
		String id = new JSONObject(WebUtitle.doGet(Consts.URL_OrderList0 + "&Page=1&UserID=" + user))
				.getJSONArray("info").getJSONObject(0).getString("Id");
		// Assigns that waybill on the server with UserID 7 before the tap; the app's own push then
		// ends with 链接失败 and the list stays open.
		WebUtitle.doGet(Consts.URL_Tuisong + id + "&UserID=7");
		click(push, R.id.lv_tuisong, 1);
		waitFor(() -> "链接失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(push.isFinishing());
		// a refresh now finds none, and the list shows none
		ListView lv = (ListView) push.findViewById(R.id.lv_tuisong);
		WaybillsTest.pullDown((AbPullListView) lv);
		// A pull list with no data still counts its header and footer, so a count of 2 means no
		// rows.
		waitFor(() -> lv.getCount() == 2); // header and footer

		// A user with no waybills gets an empty list; pushList has already waited for its empty
		// view.
		assertEquals(0, rows(pushList("13600000023", "6", 0), R.id.lv_tuisong));
	}
}
