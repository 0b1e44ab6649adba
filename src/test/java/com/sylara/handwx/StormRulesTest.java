/*
 * Unit tests of storm-map parts that run outside the activity: the radar tile maths and URL, the
 * time label drawn by the radar overlay, the lightning XML handler and the lightning request URL.
 * Each expected value is worked out again from the inputs with the Web Mercator formulas or
 * SimpleDateFormat, not copied from the code under test.
 */
package com.sylara.handwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.maps.MapView;
import com.sylara.handwx.entry.UserLocation;
import com.sylara.handwx.stormmap.GetLightning;
import com.sylara.handwx.stormmap.Lightning;
import com.sylara.handwx.stormmap.LightningContentHandler;
import com.sylara.handwx.stormmap.RadarOverlay;
import com.sylara.handwx.stormmap.Tile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class StormRulesTest {

	@Before
	public void accepted() {
		Phone.launchAccepted();
	}

	@Test
	public void aTileIsTheWebMercatorTileHoldingThePointAndCentredInIt() {
		// Tile zoom 8 is the server's zoom 9: 512 tiles a side.
		Tile tile = new Tile("http://h/", 35.4676, -97.5164, 8, "radarus_202612151905");
		// Tile zoom 8 gives 512 tiles a side, and the request's z=9 is one higher. x is
		// floor((−97.5164 + 180) / 360 × 512) = floor(117.31) = 117.
		int n = 512;
		double lat = Math.toRadians(35.4676);
		int x = (int) Math.floor((-97.5164 + 180) / 360 * n);
		int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
		assertEquals(x, tile.getTileCoord().x);
		assertEquals(y, tile.getTileCoord().y);
		assertEquals("http://h/makeTile.php?f=radarus_202612151905&x=" + x + "&y=" + y + "&z=9", tile.getURL());
		// Every tile is 360 / 512 = 0.703125 degrees wide. Its height, north minus south, changes
		// with latitude, so it is computed from the edges.
		assertEquals(360.0 / n, tile.getWidth(), 1e-9);
		// The centre longitude is the middle of column 117: −180 + 117.5 × 0.703125 ≈ −97.3828.
		assertEquals(-180 + (x + 0.5) * 360.0 / n, tile.getCenter().getLongitudeE6() / 1E6, 1e-5);
		double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n))));
		double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * (y + 1) / n))));
		// The centre latitude is the plain mean of the two edge latitudes, which is not the
		// Mercator midpoint.
		assertEquals((north + south) / 2, tile.getCenter().getLatitudeE6() / 1E6, 1e-5);
		assertEquals(north - south, tile.getHeight(), 1e-9);
	}

	@Test
	public void theRadarLabelIsTheFrameTimeInTheDevicesZone() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Tile tile = new Tile("http://h/", 35.4676, -97.5164, 8, "radarus_202612151905");
		tile.setBitMap(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
		ConcurrentHashMap<Integer, Tile> tiles = new ConcurrentHashMap<Integer, Tile>();
		tiles.put(0, tile);
		final List<String> drawn = new ArrayList<String>();
		// drawText is overridden to record the strings instead of drawing them, so the radar label
		// is the first text recorded.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		};
		new RadarOverlay(tiles, 35.4676, -97.5164, 255).draw(canvas, new MapView(context, "k"), false);
		// The frame name ends with the UTC time as yyyyMMddHHmm, and the label must show it in the
		// default zone with seconds and AM/PM.
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmm");
		utc.setTimeZone(TimeZone.getTimeZone("GMT"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(utc.parse("202612151905")), drawn.get(0));
	}

	@Test
	public void lightningStrikesAreReadAndAnEmptyDocumentHasNone() throws Exception {
		LightningContentHandler h = new LightningContentHandler();
		// Before any parse, the handler gives null rather than an empty array.
		assertNull(h.getLightning());
		HandlersTest.parse(h, "<l><strike lat=\"35.612\" lon=\"-97.291\" time=\"2026-12-15 20:04:00\"/>"
				+ "<strike lat=\"-1.5\" lon=\"2.25\" time=\"2026-12-15 20:01:00\"/></l>");
		Lightning[] strokes = h.getLightning();
		assertEquals(2, strokes.length);
		// Latitudes become microdegrees, so 35.612 turns into 35612000. The time is kept as the
		// attribute's text.
		assertEquals(35612000, strokes[0].getLocation().getLatitudeE6());
		assertEquals(-1500000, strokes[1].getLocation().getLatitudeE6());
		assertEquals("2026-12-15 20:04:00", strokes[0].getTime());
		// The same handler is reused, so an empty document must replace the two earlier strikes
		// with none.
		HandlersTest.parse(h, "<l></l>");
		assertEquals(0, h.getLightning().length);
	}

	@Test
	public void theLightningRequestCarriesNorthEastSouthWest() {
		UserLocation bounds = HandlersTest.place("north_lat", "35.9", "east_lon", "-97.1", "south_lat", "35.1", "west_lon", "-97.9");
		Context ctx = RuntimeEnvironment.getApplication();
		// Bounds are joined in the order north, east, south, west. A base ending in "?" gets no
		// separator, while one that already has a parameter gets "&" before GEOBOUNDS.
		assertEquals("http://h/lightning?GEOBOUNDS=35.9,-97.1,35.1,-97.9",
				new GetLightning("http://h/lightning?", new LightningContentHandler()).getURL(bounds, false, ctx));
		assertEquals("http://h/lightning?k=1&GEOBOUNDS=35.9,-97.1,35.1,-97.9",
				new GetLightning("http://h/lightning?k=1", new LightningContentHandler()).getURL(bounds, false, ctx));
	}
}
