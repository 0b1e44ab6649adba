/*
 * Stand-in for the Google Maps add-on's MyLocationOverlay: once enabled, draws a dot at the
 * device's last known fix.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
	private final LocationManager locationManager;
	private boolean enabled = false;
	private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		dot.setColor(Color.BLUE);
	}

	/**
	 * Always true, with no listener; the add-on returns false when no provider could be enabled.
	 */
	public boolean enableMyLocation() {
		enabled = true;
		return true;
	}

	public void disableMyLocation() {
		enabled = false;
	}

	/** The newest of the providers' last fixes, or null. */
	public GeoPoint getMyLocation() {
		// Ignores enabled; the add-on gives null while disabled.
		Location best = null;
		for (String provider : locationManager.getAllProviders()) {
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best == null ? null : new GeoPoint((int) (best.getLatitude() * 1E6),
				(int) (best.getLongitude() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint me = enabled ? getMyLocation() : null;
		if (!shadow && me != null) {
			Point p = mapView.getProjection().toPixels(me, null);
			canvas.drawCircle(p.x, p.y, 8, dot);
		}
	}
}
