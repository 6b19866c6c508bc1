// Stand-in for the AMap 3D map SDK's BitmapDescriptor: a marker image, kept as its drawable
// resource id (nothing is drawn).
package com.amap.api.maps.model;

public class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
