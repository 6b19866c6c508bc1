// Stand-in for the AMap 3D map SDK's MarkerOptions: the settings a marker is added with.
package com.amap.api.maps.model;

import java.util.ArrayList;

public class MarkerOptions {

	private LatLng position;
	private String title;
	private String snippet;
	private ArrayList<BitmapDescriptor> icons;
	private float anchorU = 0.5f;
	private float anchorV = 1f;
	private int period = 20;
	private boolean perspective;
	private boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icons(ArrayList<BitmapDescriptor> icons) {
		this.icons = icons;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions period(int period) {
		this.period = period;
		return this;
	}

	public MarkerOptions perspective(boolean perspective) {
		this.perspective = perspective;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public LatLng getPosition() {
		return position;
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
}
