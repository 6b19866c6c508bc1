// Stand-in for the AMap 3D map SDK's UiSettings: keeps the settings, draws no controls.
package com.amap.api.maps;

public class UiSettings {

	private boolean myLocationButtonEnabled;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
