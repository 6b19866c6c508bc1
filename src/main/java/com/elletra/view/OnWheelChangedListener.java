/*
 * Callback receiving a WheelView with its previous and new value.
 */
package com.elletra.view;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
