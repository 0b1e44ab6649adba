/*
 * Stand-in for the Google Maps add-on's MapController: moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public int setZoom(int zoomLevel) {
		return map.setZoom(zoomLevel);
	}

	public void setCenter(GeoPoint point) {
		map.setCenter(point);
	}

	/** No animation here: the map moves to the point at once. */
	public void animateTo(GeoPoint point) {
		map.setCenter(point);
	}
}
