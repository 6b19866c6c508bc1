// Stand-in for the AMap location SDK's LocationManagerProxy: forwards to the platform
// LocationManager's network provider and reverse-geocodes each fix with the platform Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

	private static Geocoder geocoder;
	private static Context geocoderContext;

	private final Context context;
	private final LocationManager locationManager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
		this.locationManager = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** Any provider name (e.g. "lbs") is served by LocationManager.NETWORK_PROVIDER. */
	public void requestLocationUpdates(String provider, long minTime,
			float minDistance, final AMapLocationListener listener) {
		if (locationManager == null || listener == null) {
			return;
		}
		removeUpdates(listener);
		LocationListener platformListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(toAMapLocation(location));
			}

			@Override
			public void onStatusChanged(String p, int status, Bundle extras) {
				listener.onStatusChanged(p, status, extras);
			}

			@Override
			public void onProviderEnabled(String p) {
				listener.onProviderEnabled(p);
			}

			@Override
			public void onProviderDisabled(String p) {
				listener.onProviderDisabled(p);
			}
		};
		try {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, minTime, minDistance,
					platformListener, Looper.getMainLooper());
			listeners.put(listener, platformListener);
		} catch (SecurityException e) {
			Log.e("LocationManagerProxy", "no location permission", e);
		} catch (IllegalArgumentException e) {
			Log.e("LocationManagerProxy", "no network provider", e);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) {
			locationManager.removeUpdates(platformListener);
		}
	}

	public void destory() {
		for (LocationListener platformListener : listeners.values()) {
			locationManager.removeUpdates(platformListener);
		}
		listeners.clear();
	}

	/**
	 * The one Geocoder all proxies use (made again when the application context changes), so a
	 * test can give it answers.
	 */
	public static synchronized Geocoder getGeocoder(Context context) {
		Context app = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
		if (geocoder == null || geocoderContext != app) {
			geocoder = new Geocoder(app);
			geocoderContext = app;
		}
		return geocoder;
	}

	private AMapLocation toAMapLocation(Location location) {
		AMapLocation aLocation = new AMapLocation(location);
		try {
			List<Address> addresses = getGeocoder(context).getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address a = addresses.get(0);
				aLocation.setCity(a.getLocality());
				aLocation.setAddress(a.getAddressLine(0));
			}
		} catch (Exception e) {
			// No geocoder answer: city and address stay null.
		}
		return aLocation;
	}
}
