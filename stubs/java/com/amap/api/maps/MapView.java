// Stand-in for the AMap 3D map SDK's MapView (a native renderer): a FrameLayout that draws no
// map; it holds one AMap and shows that map's info window as a child view.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final AMap map;

	public MapView(Context context) {
		super(context);
		map = new AMap(this);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new AMap(this);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		map.onResume();
	}

	public void onPause() {
		map.onPause();
	}

	public void onDestroy() {
		map.hideInfoWindow();
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
