/*
 * Checks that HomeFragment turns a network location fix into its static geoLat, geoLng, city and
 * address fields, and that it withdraws its request when no fix arrives. The platform
 * LocationManager shadow delivers the fix, and the Geocoder shadow answers the reverse lookup that
 * LocationManagerProxy makes for each fix.
 */
package com.elletra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.location.LocationManagerProxy;
import com.elletra.AppRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The location fix kept for the other screens, and updates stopped without a fix. */
@RunWith(AppRunner.class)
public class LocationTest {

	/**
	 * Shadow of the application's LocationManager, which LocationManagerProxy forwards to; grant
	 * sets it before each test.
	 */
	private ShadowLocationManager locations;

	@Before
	public void grant() {
		// Without these permissions the proxy's request throws SecurityException, which it only
		// logs, so no request would be recorded.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
	}

	@Test
	public void aFixIsKeptWithItsCityAndAddress() {
		Address place = new Address(Locale.CHINA);
		place.setLocality("北京市");
		place.setAddressLine(0, "北京市东城区东长安街1号");
		// The proxy shares one Geocoder per application context, so this answer reaches the lookup
		// it makes for each fix.
		shadowOf(LocationManagerProxy.getGeocoder(RuntimeEnvironment.getApplication())).setFromLocation(Collections.singletonList(place));
		Robolectric.buildActivity(HomeFragment.class).setup();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.9042);
		fix.setLongitude(116.4074);
		// The fix goes to the network provider, the only one the proxy listens on; idle then runs
		// the delivery on the main looper.
		locations.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// These are static fields, so they keep the last fix for the other screens to read.
		assertEquals(39.9042, HomeFragment.geoLat, 1e-9);
		assertEquals(116.4074, HomeFragment.geoLng, 1e-9);
		assertEquals("北京市", HomeFragment.city);
		assertEquals("北京市东城区东长安街1号", HomeFragment.address);
	}

	@Test
	public void updatesStopTwelveSecondsWithoutAFix() {
		Robolectric.buildActivity(HomeFragment.class).setup();
		// Starting HomeFragment opens exactly one network request.
		assertEquals(1, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
		// Twelve seconds of main-looper time without a fix must make HomeFragment remove its
		// request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
	}
}
