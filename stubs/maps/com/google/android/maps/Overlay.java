/*
 * Stand-in for the Google Maps add-on's Overlay: a layer that MapView draws over the map and
 * offers taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the layer takes the tap. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
