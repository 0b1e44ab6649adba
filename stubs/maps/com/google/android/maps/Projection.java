/*
 * Stand-in for the Google Maps add-on's Projection: turns map points into the MapView's pixels
 * and back.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
