// Stand-in for the AMap 3D map SDK's Marker: a marker on an AMap, holding the position, title,
// snippet and icons it was added with.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;

public class Marker {

	private final AMap map;
	private final String id;
	private LatLng position;
	private final String title;
	private final String snippet;
	private final ArrayList<BitmapDescriptor> icons;

	/** Made by AMap.addMarker. */
	public Marker(AMap map, MarkerOptions options, String id) {
		this.map = map;
		this.id = id;
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
		icons = options.getIcons();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public ArrayList<BitmapDescriptor> getIcons() {
		return icons;
	}

	/** The app attaches no object to a marker. */
	public Object getObject() {
		return null;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	/** Takes the marker off its map. */
	public void remove() {
		map.removeMarker(this);
	}
}
