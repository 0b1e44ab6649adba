/*
 * Stand-in for the Google Maps add-on's MapView. It draws no map tiles: it fills a plain
 * background (another shade in satellite mode) and draws its overlays over it in list order. The
 * view is a Web Mercator window: at zoom 1 the equator is 256 pixels long and each zoom level
 * doubles it. A drag pans the center; a tap is offered to the overlays, last first.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends View {
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private int zoom = 1;
	private double centerX = 0.5, centerY = 0.5; // center as a fraction of the world
	private boolean satellite = false;
	private float downX, downY, lastX, lastY;
	private boolean dragged;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double world = worldSize();
			out.x = (int) Math.round((worldX(in.getLongitudeE6() / 1E6) - centerX) * world
					+ getWidth() / 2.0);
			out.y = (int) Math.round((worldY(in.getLatitudeE6() / 1E6) - centerY) * world
					+ getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double world = worldSize();
			return toGeoPoint(centerX + (x - getWidth() / 2.0) / world,
					centerY + (y - getHeight() / 2.0) / world);
		}
	};

	/**
	 * The API key is ignored here. The add-on's MapView needs a valid key to load its map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, zoom - 1);
	}

	private static double worldX(double lon) {
		return (lon + 180.0) / 360.0;
	}

	private static double worldY(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private static GeoPoint toGeoPoint(double x, double y) {
		double lon = x * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(21, zoomLevel));
		postInvalidate();
		return zoom;
	}

	void setCenter(GeoPoint point) {
		centerX = worldX(point.getLongitudeE6() / 1E6);
		centerY = worldY(point.getLatitudeE6() / 1E6);
		postInvalidate();
	}

	public GeoPoint getMapCenter() {
		return toGeoPoint(centerX, centerY);
	}

	public int getZoomLevel() {
		return zoom;
	}

	/** Microdegrees from the top edge to the bottom edge; 0 until the view has a size. */
	public int getLatitudeSpan() {
		if (getHeight() == 0) {
			return 0;
		}
		return projection.fromPixels(0, 0).getLatitudeE6()
				- projection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	/** Microdegrees from the left edge to the right edge; 0 until the view has a size. */
	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() / worldSize() * 360.0 * 1E6);
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(40, 70, 45) : Color.rgb(225, 230, 215));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Overlays never get onTouchEvent here, unlike the add-on's MapView, which offers each
		// touch to its overlays first.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > 8) {
				dragged = true;
			}
			centerX -= (event.getX() - lastX) / worldSize();
			centerY = Math.max(0, Math.min(1, centerY - (event.getY() - lastY) / worldSize()));
			lastX = event.getX();
			lastY = event.getY();
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
