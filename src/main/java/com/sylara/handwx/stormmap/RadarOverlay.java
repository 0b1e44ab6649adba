/*
 * Draws a set of radar image tiles on a map, each centered on its tile's geographic center, with a
 * shared alpha and a time label taken from the tile set name. The constructor keeps a reference to
 * the tile map, so later changes to that map show up in later draws. The average tile width and
 * the overlay center are worked out once, in the constructor.
 */
package com.sylara.handwx.stormmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class RadarOverlay extends Overlay {
	
	private static final String TAG = "HandWxRadarOverlay";
	// Alpha applied to the tiles, 0-255.
	int  transparency = 255;
	Paint black = new Paint();
	Paint grey = new Paint();
	ConcurrentHashMap<Integer, Tile> tiles;
	double tilesize;
	GeoPoint center;
	String time;
	
	public RadarOverlay(ConcurrentHashMap<Integer, Tile> intiles, double x_center, double y_center, int transparency) {
		tiles = intiles;
		grey.setARGB(200, 200, 200, 190); // Silver
		Iterator<Integer> tilesIt = tiles.keySet().iterator();
		double wsum = 0.0;
		while (tilesIt.hasNext()) {
			Integer key = tilesIt.next();
			// tilesize is the mean bitmap width over all tiles; for example, widths of 256 and 256
			// give 256.0.
			wsum += tiles.get(key).getBitmap().getWidth();
		}
		tilesize = wsum / tiles.size();
		// The coordinates become microdegrees, and the first argument becomes the GeoPoint's
		// latitude.
		int xint = (int) (1E6 * x_center);
		int yint = (int) (1E6 * y_center);
		this.transparency = transparency;		
		center = new GeoPoint(xint, yint);
		// Display the time for the overlay
		if (tiles.size() > 0) {
			Integer i = tiles.keySet().iterator().next();
			String set = tiles.get(i).getTileset();
			if (set != null && ! set.equals("")) {
				// The first eight characters of the tile set name are dropped and the rest is
				// parsed as a UTC yyyyMMddHHmm stamp. If that fails, time is set to empty and no
				// label is drawn.
				set = set.substring(8, set.length());
			}
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				Date parsedDate = sdf.parse(set, new ParsePosition(0));
				SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
				SDF.setTimeZone(TimeZone.getDefault());
				time = SDF.format(parsedDate);
			} catch (Exception e) {
				time = "";
			}
		} else
			time = "";
	}
	
	public double getTileSize() {
		return tilesize;
	}
	
	public void setTransparency(int transparency) {
		this.transparency = transparency;
	}
		
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (! shadow) {
			// Draw tiles
			Iterator<Integer> tileIt = tiles.keySet().iterator();
			while (tileIt.hasNext()) {
				Integer tile_key = tileIt.next();
				Tile tile = tiles.get(tile_key);
				GeoPoint p = tile.getCenter();
				Point sXYCoords = mapView.getProjection().toPixels(p, null);
				Bitmap bm = tile.getBitmap();
				if (bm != null) {
					int w = bm.getWidth();
					int h = bm.getHeight();
					// The bitmap is centered on the projected pixel; a center of (100, 200) with a
					// 256 by 256 bitmap gives left -28, top 72, right 228 and bottom 328.
					int left = sXYCoords.x - w / 2;
					int bottom = sXYCoords.y + h / 2;
					int right = sXYCoords.x + w / 2;
					int top = sXYCoords.y - h / 2;
					BitmapDrawable over = new BitmapDrawable(bm);				
					over.setBounds(left, top, right, bottom);
					over.setAlpha(transparency);
					if (! time.equals("")) {
						canvas.drawRect(15, 10, 150, 22, grey);
						canvas.drawText(time, 20, 20, black);
					}
					over.draw(canvas);
				} else {
					Log.d(TAG, "Null bit map for " + tile.getURL());
				}
			}
		}
	}
	
	public GeoPoint getCenter() {
		return center;
	}
	
	public boolean dispatchMotionEvent(MotionEvent ev) {
		// Returning false leaves motion events to other handlers.
		return false;
	}
	
	public int getSize() {
		return tiles.size();
	}
	
	public ConcurrentHashMap<Integer, Tile> getTiles() {
		return tiles;
	}
	
}
