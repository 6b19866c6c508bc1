/*
 * Drives LocationSourceActivity under Robolectric with simulated network fixes and reads the AMap
 * camera and markers. The first marker is my location; the others carry car ids before the first &
 * of their snippets, which cars collects. One test reaches the map from the car list and follows a
 * pin's info window to CarDetailActivity. The other checks that fixes while paused change nothing
 * and that each fix after resume pins only the cars near it.
 */
package com.elletra;

import static com.elletra.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.elletra.activity.CarDetailActivity;
import com.elletra.activity.CarListActivity;
import com.elletra.activity.HomeFragment;
import com.elletra.activity.LocationSourceActivity;
import com.elletra.activity.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The map of nearby cars, from the car list's title icon. */
@RunWith(AppRunner.class)
public class MapTest {

	private static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Unlike CarListTest.fix, this fix sets accuracy and elapsed time, and no geocoder result
		// is set.
		l.setAccuracy(30);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aFixCentresTheMapShowsNearbyCarsAndAPinOpensItsCar() throws Exception {
		// Both location permissions are granted before the map activity is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		AppRunner.storedUser("18800000011", "pw7");
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		// The fix comes before the tile tap, as in openList.
		fix(39.9042, 116.4074);
		home.findViewById(R.id.iv_jzzc).performClick();
		CarListActivity list = Robolectric
				.buildActivity(CarListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		list.findViewById(R.id.iv_title_right).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		LocationSourceActivity map = Robolectric.buildActivity(LocationSourceActivity.class, intent).setup().get();
		MapView mapView = (MapView) map.findViewById(R.id.map);
		AMap aMap = mapView.getMap();

		// A second fix once the map is up must move the camera to it.
		fix(39.9042, 116.4074);
		assertEquals(39.9042, aMap.getCameraPosition().target.latitude, 1e-6);
		assertEquals(116.4074, aMap.getCameraPosition().target.longitude, 1e-6);
		waitFor(() -> aMap.getMapScreenMarkers().size() > 1);
		// The first marker is my location; the others are the cars in 北京市 (1-16), none in 上海市.
		List<String> ids = new ArrayList<>();
		Marker first = null;
		// Skips index 0, my location, and keeps car 1's pin for later clicks.
		for (Marker m : aMap.getMapScreenMarkers().subList(1, aMap.getMapScreenMarkers().size())) {
			String id = m.getSnippet().split("&")[0];
			ids.add(id);
			if ("1".equals(id)) {
				first = m;
			}
		}
		assertEquals(16, ids.size());
		for (int i = 1; i <= 16; i++) {
			assertTrue(ids.contains(String.valueOf(i)));
		}
		// Marker 0 sits at the fix.
		assertEquals(39.9042, aMap.getMapScreenMarkers().get(0).getPosition().latitude, 1e-6);

		// Clicking a pin adds its info window as the map view's first child.
		aMap.clickMarker(first);
		View window = mapView.getChildAt(0);
		assertEquals("张建国 箱式车", ((TextView) window.findViewById(R.id.tv_car_content)).getText().toString());
		assertEquals("北京市东城区东长安街1号", ((TextView) window.findViewById(R.id.tv_car_address)).getText().toString());
		// Car 1 is under 100 m away, so the distance reads <100m rather than a km figure.
		assertEquals("距离:<100m", ((TextView) window.findViewById(R.id.tv_car_distance)).getText().toString());
		ImageView photo = (ImageView) window.findViewById(R.id.cover_car_photo);
		waitFor(() -> photo.getDrawable() != null);

		// The marker index is one past the id's position in ids because ids skips my location; a
		// second pin replaces the window, so one child remains.
		aMap.clickMarker(aMap.getMapScreenMarkers().get(1 + ids.indexOf("2")));
		assertEquals(1, mapView.getChildCount());
		window = mapView.getChildAt(0);
		assertEquals("距离:4.5km", ((TextView) window.findViewById(R.id.tv_car_distance)).getText().toString());
		aMap.clickMarker(first);
		window = mapView.getChildAt(0);

		// Tapping the window opens car 1's detail with its id.
		window.performClick();
		Intent car = shadowOf(map).getNextStartedActivity();
		assertEquals(CarDetailActivity.class.getName(), car.getComponent().getClassName());
		assertEquals("1", car.getStringExtra("carid"));
		assertNotNull(Robolectric.buildActivity(CarDetailActivity.class, car).setup().get());
	}

	@Test
	public void fixesWhilePausedAreIgnoredAndAfterResumeOnlyCarsNearTheFixArePinned() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<LocationSourceActivity> c = Robolectric.buildActivity(LocationSourceActivity.class).setup();
		AMap aMap = ((MapView) c.get().findViewById(R.id.map)).getMap();
		double lat = aMap.getCameraPosition().target.latitude;
		// While paused, a Shanghai fix neither moves the camera nor adds any pin.
		c.pause();
		fix(31.2304, 121.4737);
		assertEquals(lat, aMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals(1, aMap.getMapScreenMarkers().size());

		c.resume();
		fix(31.2304, 121.4737);
		assertEquals(31.2304, aMap.getCameraPosition().target.latitude, 1e-6);
		waitFor(() -> aMap.getMapScreenMarkers().size() > 1);
		// After resume the Shanghai fix pins cars 17 to 20 in that order.
		assertEquals(java.util.Arrays.asList("17", "18", "19", "20"), cars(aMap));

		// a later fix elsewhere: its cars take the place of the last ones
		SystemClock.sleep(3000);
		// The Beijing fix replaces cars 17 to 20 with Beijing's 16 cars.
		fix(39.9042, 116.4074);
		waitFor(() -> cars(aMap).contains("1"));
		assertEquals(16, cars(aMap).size());

		// a car with no truck type shows its name alone
		SystemClock.sleep(3000);
		fix(23.13, 113.32);
		waitFor(() -> cars(aMap).equals(java.util.Arrays.asList("21")));
		aMap.clickMarker(aMap.getMapScreenMarkers().get(1));
		View window = ((MapView) c.get().findViewById(R.id.map)).getChildAt(0);
		// Car 21 has no truck type, so the content is its name followed by a space.
		assertEquals("钱进 ", ((TextView) window.findViewById(R.id.tv_car_content)).getText().toString());
	}

	/** The car ids of the pins after my location's. */
	private static List<String> cars(AMap aMap) {
		// Car ids from the snippets of every marker after the first, in map order.
		List<String> ids = new ArrayList<>();
		for (Marker m : aMap.getMapScreenMarkers().subList(1, aMap.getMapScreenMarkers().size())) {
			ids.add(m.getSnippet().split("&")[0]);
		}
		return ids;
	}
}
