/*
 * Robolectric tests of the storm map screen. opened() reaches it through the list's context menu
 * before every test, and loaded() waits until neither the radar nor the lightning fetch is
 * running. Tests then drive the activity through menu ids, key codes and touches given in the map
 * view's own pixels. The helpers read StormMapActivity's fields and the overlays on wxMap
 * directly, so renaming a field or changing the overlay order breaks them. map keeps the
 * controller that tests recreate or go back from, and storm must be read again from it after
 * map.recreate(), because that builds a new activity instance.
 */
package com.sylara.handwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TableLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.sylara.handwx.stormmap.ImageCache;
import com.sylara.handwx.stormmap.LightningOverlay;
import com.sylara.handwx.stormmap.OverlaySelector;
import com.sylara.handwx.stormmap.RadarOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StormMapTest extends ListScreen {
	/**
	 * Controller of the open storm map. It is used to recreate it and as the parent when the
	 * selector, help or a return to main is opened from it.
	 */
	ActivityController<? extends Activity> map;
	StormMapActivity storm;

	@Before
	public void opened() {
		// Context item 13 on the list leads to the storm map. The next lines cast what Phone.open
		// returns, so if another screen opens instead, the test fails with a ClassCastException.
		Phone.contextItem(list, 13, 1);
		map = Phone.open(main);
		storm = (StormMapActivity) map.get();
		// Every test starts only after the first radar and lightning fetches have ended, so none
		// of them begins mid-load.
		loaded();
	}

	void loaded() {
		// Both flags must be false at once, so one fetch still running keeps it waiting. A false
		// result at the limit fails the test there rather than later.
		assertTrue(Phone.idleUntil(() -> !storm.wxUpdatingRadar && !storm.wxUpdatingLightning, 30000));
	}

	<T extends Overlay> T layer(Class<T> type) {
		// Returns the first matching overlay in list order, or null when there is none. Tests use
		// the null to check that a layer is switched off.
		for (Overlay o : storm.wxMap.getOverlays()) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}

	static void assertAt(GeoPoint expected, GeoPoint actual) {
		assertEquals(expected.getLatitudeE6(), actual.getLatitudeE6());
		assertEquals(expected.getLongitudeE6(), actual.getLongitudeE6());
	}

	int count(Class<? extends Overlay> type) {
		int n = 0;
		for (Overlay o : storm.wxMap.getOverlays()) {
			n += type.isInstance(o) ? 1 : 0;
		}
		return n;
	}

	/** The radar frame on top of the map now. */
	String frame() {
		// The last RadarOverlay in the list wins, because the map draws overlays in list order and
		// so the last one is on top.
		RadarOverlay top = null;
		for (Overlay o : storm.wxMap.getOverlays()) {
			top = (o instanceof RadarOverlay) ? (RadarOverlay) o : top;
		}
		// The tileset name is read from whichever tile the map yields first. There is a
		// NullPointerException when there is no radar overlay and a NoSuchElementException when it
		// holds no tiles.
		return top.getTiles().values().iterator().next().getTileset();
	}

	void menu(int id) {
		Phone.menu(storm, id);
	}

	boolean key(int code) {
		// Returns whether the activity handled the key. The D-pad check further down depends on
		// this value.
		return storm.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** A touch at a point of the map view, given in the view's own pixels. */
	void touch(int action, float x, float y) {
		int[] at = new int[2];
		// dispatchTouchEvent on the activity takes window coordinates, so the view's offset is
		// added. For example, with the map 50 pixels down the window, touch(ACTION_DOWN, 100, 100)
		// sends (100, 150).
		storm.wxMap.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		storm.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0));
	}

	@Test
	public void theMapCentresOnThePlaceAndDrawsTheNewestRadarFrameAndTheLightning() {
		GeoPoint center = storm.wxMap.getMapCenter();
		// The centre comes back from microdegrees through the Mercator round trip, so it is
		// compared to within 0.001 degree, not exactly.
		assertEquals(35.4676, center.getLatitudeE6() / 1E6, 0.001);
		assertEquals(-97.5164, center.getLongitudeE6() / 1E6, 0.001);
		assertTrue(layer(RadarOverlay.class).getSize() > 0);
		// The newest frame is the last entry in wxTilesets.
		assertEquals(storm.wxTilesets[storm.wxTilesets.length - 1], frame());
		assertEquals(5, layer(LightningOverlay.class).size());
		// Lightning is drawn over the radar.
		List<Overlay> order = storm.wxMap.getOverlays();
		// A higher index is drawn later, so it ends up on top.
		assertTrue(order.indexOf(layer(LightningOverlay.class)) > order.indexOf(layer(RadarOverlay.class)));

		// The drag covers 60 by 40 pixels, well over the 8-pixel threshold, so the map pans
		// instead of taking a tap, and both latitude and longitude change.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 160, 140);
		touch(MotionEvent.ACTION_UP, 160, 140);
		GeoPoint moved = storm.wxMap.getMapCenter();
		assertNotEquals(center.getLatitudeE6(), moved.getLatitudeE6());
		assertNotEquals(center.getLongitudeE6(), moved.getLongitudeE6());
		// The flag is read right after the lift, before any idling, because a later check would
		// miss a reload that has already finished.
		assertTrue(storm.wxUpdatingRadar); // the drag's lift reloads the new view
		loaded();
		// Recreating checks that the panned centre survives a configuration change. The new
		// instance replaces storm.
		map.recreate();
		storm = (StormMapActivity) map.get();
		assertAt(moved, storm.wxMap.getMapCenter());

		// From the place's forecast the map opens on the place again.
		storm.finish();
		Phone.back(map, main);
		// Context item 16 opens the place's daily forecast. Its menu item 9 then opens the map,
		// which must come back to the first centre and not the panned one.
		Phone.contextItem(list, 16, 1);
		ActivityController<? extends Activity> forecast = Phone.open(main);
		final DailyForecastActivity days = (DailyForecastActivity) forecast.get();
		assertTrue(Phone.idleUntil(() -> days.wxDone, 20000));
		Phone.menu(days, 9);
		assertAt(center, ((StormMapActivity) Phone.open(forecast).get()).wxMap.getMapCenter());
	}

	@Test
	public void tappingALightningMarkGivesItsTimeAndPosition() {
		LightningOverlay lightning = layer(LightningOverlay.class);
		OverlayItem stroke = lightning.getItem(0);
		Point p = storm.wxMap.getProjection().toPixels(stroke.getPoint(), null);
		Drawable bolt = storm.getResources().getDrawable(R.drawable.bolt);
		// The offset aims at the middle of a marker whose bounds run from the item's point
		// rightwards by its width and upwards by its height. Bounds set any other way would miss,
		// and no dialog would appear.
		touch(MotionEvent.ACTION_DOWN, p.x + bolt.getIntrinsicWidth() / 2, p.y - bolt.getIntrinsicHeight() / 2);
		touch(MotionEvent.ACTION_UP, p.x + bolt.getIntrinsicWidth() / 2, p.y - bolt.getIntrinsicHeight() / 2);
		ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Lightning Strike", shown.getTitle());
		// Characters 6 to 21 are the 16 characters "yyyy-MM-dd HH:mm" after "Time: ". The seconds
		// are dropped because the dialog shows none.
		String utc = stroke.getSnippet().substring(6, 22); // "Time: yyyy-MM-dd HH:mm..."
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		in.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The snippet's UTC time is turned into the default zone in 12-hour form with AM/PM, as
		// the dialog shows it. The ParsePosition overload avoids the checked ParseException.
		String local = new SimpleDateFormat("yyyy-MM-dd hh:mm a").format(in.parse(utc, new java.text.ParsePosition(0)));
		assertEquals("Time: " + local + "\nLocation: 35.612, -97.291", shown.getMessage());
	}

	@Test
	public void theMenuZoomsChangesTransparencyAndUpdates() {
		// Each pair is a menu id and the zoom level it must give. For example, menu 8 gives zoom
		// 12, and then tiles at zoom 18 - 12 = 6.
		int[][] zooms = {{5, 5}, {6, 7}, {7, 9}, {8, 12}};
		for (int[] z : zooms) {
			menu(z[0]);
			loaded();
			assertEquals(z[1], storm.wxMap.getZoomLevel());
			assertEquals(18 - z[1], layer(RadarOverlay.class).getTiles().values().iterator().next().getZoom());
		}
		// Each pair is a menu id and the radar alpha it sets, with 255 being fully opaque. Every
		// change must rebuild the radar overlay, which assertNotSame checks.
		int[][] alphas = {{13, 80}, {12, 120}, {11, 160}, {14, 255}};
		for (int[] a : alphas) {
			RadarOverlay before = layer(RadarOverlay.class);
			menu(a[0]);
			assertEquals(a[1], storm.wxTransparency);
			assertTrue(storm.wxUpdatingRadar);
			loaded();
			assertNotSame(before, layer(RadarOverlay.class));
		}
		menu(16);
		assertTrue(storm.wxUpdatingRadar);
		loaded();

		// Menu 17 toggles the automatic radar updates and reports the new state in a dialog.
		menu(17);
		assertEquals(storm.getText(R.string.radar_update_on_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		loaded();
		// Following the location on and off again leaves the auto updates running.
		menu(2);
		loaded();
		menu(2);
		RadarOverlay before = layer(RadarOverlay.class);
		Phone.idleFor(5 * Constants.minute);
		loaded();
		assertNotSame(before, layer(RadarOverlay.class));
		menu(17);
		assertEquals(storm.getText(R.string.radar_update_off_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void animateIsRefusedWhileLoadingThenLoopsTheFramesAndStops() {
		menu(16);
		// Menu 16 has just started an update, so animating is refused with a toast and wxAnimate
		// stays false.
		menu(9);
		assertFalse(storm.wxAnimate);
		assertEquals(storm.getText(R.string.wait_to_animate), ShadowToast.getTextOfLatestToast());
		loaded();

		menu(9);
		List<String> shown = new ArrayList<String>();
		// The animation shows layer indices 1 to 4 and then wraps to 1. next is copied into a
		// final local so that the lambda can capture it.
		assertTrue(Phone.stepUntil(() -> storm.wxLayerIndex == 1, 30000));
		shown.add(frame());
		key(KeyEvent.KEYCODE_S);
		// One S press gives a delay of 100. Pressing it twice gives 200, and F takes 100 off again
		// in the next test.
		assertEquals(100, storm.wxAnimateDelay);
		for (int i = 2; i <= 5; i++) {
			final int next = i;
			assertTrue(Phone.stepUntil(() -> storm.wxLayerIndex == (next > 4 ? 1 : next), 30000));
			shown.add(frame());
		}
		String[] f = storm.wxTilesets;
		// Layer index i shows tileset f[3i - 1], so the loop shows frames 2, 5, 8 and 11 and then
		// 2 again when it wraps.
		assertEquals(Arrays.asList(f[2], f[5], f[8], f[11], f[2]), shown);
		menu(9);
		Phone.idle(500);
		assertFalse(storm.wxAnimate);
		// Stopping restores the newest frame and removes the animation's extra overlays, leaving
		// one radar and one lightning layer.
		assertEquals(f[f.length - 1], frame());
		assertEquals(1, count(RadarOverlay.class));
		assertEquals(1, count(LightningOverlay.class));
	}

	@Test
	public void theKeysAnimateChangeSpeedZoomWithinLimitsAndUpdate() {
		key(KeyEvent.KEYCODE_A);
		assertTrue(Phone.stepUntil(() -> storm.wxLayerIndex == 1, 30000));
		key(KeyEvent.KEYCODE_S);
		key(KeyEvent.KEYCODE_S);
		assertEquals(200, storm.wxAnimateDelay);
		key(KeyEvent.KEYCODE_F);
		assertEquals(100, storm.wxAnimateDelay);
		key(KeyEvent.KEYCODE_A);
		Phone.idle(300);
		assertFalse(storm.wxAnimate);
		assertEquals(storm.wxTilesets[storm.wxTilesets.length - 1], frame());
		assertEquals(1, count(RadarOverlay.class));
		assertNotNull(layer(LightningOverlay.class));

		GeoPoint center = storm.wxMap.getMapCenter();
		// D-pad up is reported as handled, but the centre does not move.
		assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
		assertAt(center, storm.wxMap.getMapCenter());
		key(KeyEvent.KEYCODE_I);
		assertEquals(11, storm.wxMap.getZoomLevel());
		assertTrue(storm.wxUpdatingRadar);
		loaded();
		key(KeyEvent.KEYCODE_I);
		loaded();
		key(KeyEvent.KEYCODE_I);
		assertEquals(12, storm.wxMap.getZoomLevel());
		assertFalse(storm.wxUpdatingRadar); // street is the closest
		menu(5);
		loaded();
		key(KeyEvent.KEYCODE_O);
		assertEquals(5, storm.wxMap.getZoomLevel());
		assertFalse(storm.wxUpdatingRadar); // continent is the farthest
		key(KeyEvent.KEYCODE_U);
		assertTrue(storm.wxUpdatingRadar);

		// Back during an update cancels it with a dialog but does not close the screen.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(storm.wxUpdatingRadar);
		assertEquals(storm.getText(R.string.canceled_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(storm.isFinishing());
	}

	@Test
	public void followShowLocationAndSatellite() {
		// Dragging away first means the later recentring by following can be seen.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 200, 200);
		touch(MotionEvent.ACTION_UP, 200, 200);
		loaded();
		// Menu 19 toggles the own-location overlay on and off.
		menu(19);
		assertNotNull(layer(MyLocationOverlay.class));
		menu(19);
		assertNull(layer(MyLocationOverlay.class));
		menu(2);
		assertEquals(storm.getText(R.string.follow_on_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		loaded();
		Phone.idleFor(3000);
		// Following brings the map back to these exact microdegrees, the fix the location checks
		// expect.
		assertAt(new GeoPoint(35467600, -97516400), storm.wxMap.getMapCenter());
		menu(2);
		assertEquals(storm.getText(R.string.follow_off_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		menu(3);
		assertTrue(storm.wxMap.isSatellite());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLightningMarkIsInAColourThatNeitherTheRadarNorTheMapUses() {
		// Native graphics mode makes drawing produce real pixels, so the marker's colour can be
		// read from a bitmap.
		Bitmap shot = Bitmap.createBitmap(storm.wxMap.getWidth(), storm.wxMap.getHeight(), Bitmap.Config.ARGB_8888);
		storm.wxMap.draw(new Canvas(shot));
		Point p = storm.wxMap.getProjection().toPixels(layer(LightningOverlay.class).getItem(0).getPoint(), null);
		Drawable bolt = storm.getResources().getDrawable(R.drawable.bolt);
		int mark = shot.getPixel(p.x + bolt.getIntrinsicWidth() / 2, p.y - bolt.getIntrinsicHeight() / 2);
		// The redraw without lightning leaves only the map background and the radar, and every one
		// of their pixels must be far from the marker's colour.
		turnOff(R.id.overlay_lightning_checkbox);
		storm.wxMap.draw(new Canvas(shot));
		for (int y = 0; y < shot.getHeight(); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				int c = shot.getPixel(x, y);
				// This is the straight-line distance in RGB. For example, colours 60 apart in
				// every channel are sqrt(3 × 3600) ≈ 104 apart, which just passes the 100 limit.
				double apart = Math.sqrt(Math.pow(Color.red(c) - Color.red(mark), 2)
						+ Math.pow(Color.green(c) - Color.green(mark), 2) + Math.pow(Color.blue(c) - Color.blue(mark), 2));
				assertTrue(Integer.toHexString(c) + " is close to the mark", apart > 100);
			}
		}
	}

	@Test
	public void loadedTilesAreCachedAndTheCacheServiceDropsTheFramesNoLongerListed() {
		// The animation is run to its first frame and then stopped, so the frames it loaded have
		// gone through the cache.
		menu(9);
		assertTrue(Phone.stepUntil(() -> storm.wxLayerIndex == 1, 30000));
		menu(9);
		String[] f = storm.wxTilesets;
		// The cache is keyed by tile zoom, which is 18 minus the map zoom, as in the menu zoom
		// test.
		int zoom = 18 - storm.wxMap.getZoomLevel();
		ImageCache cache = new ImageCache(storm);
		// getCachedTiles yields file paths as its values. The first one is kept so that its
		// deletion can be checked later.
		List<String> files = new ArrayList<String>(cache.getCachedTiles(f[2], zoom).values());
		assertTrue(new File(files.get(0)).exists());
		assertNotNull(cache.getCachedTiles(f[12], zoom));

		// Half an hour on, the frames before it are no longer listed.
		Weather.start("radarMinutes=30");
		storm.finish();
		Phone.back(map, main);
		ServiceController<RadarCacheService> service = Robolectric.buildService(RadarCacheService.class,
				Phone.closeApp(main).get(".RadarCacheService")).create();
		Phone.idleFor(2 * Constants.minute);
		assertNull(cache.getCachedTiles(f[2], zoom));
		assertNull(cache.getCachedTiles(f[5], zoom));
		assertFalse(new File(files.get(0)).exists());
		assertNotNull(cache.getCachedTiles(f[8], zoom));
		assertNotNull(cache.getCachedTiles(f[12], zoom));
		// The service must still be running after its pass, not stopped by itself.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		cache.close();
	}

	void turnOff(int checkbox) {
		// Menu 18 opens the layer selector. The box is unchecked there, the selection button
		// applied, and the test goes back to the map and waits for its reload.
		menu(18);
		ActivityController<? extends Activity> selector = Phone.open(map);
		assertTrue(selector.get() instanceof OverlaySelector);
		((CheckBox) selector.get().findViewById(checkbox)).setChecked(false);
		selector.get().findViewById(R.id.overlay_selection_button).performClick();
		Phone.back(selector, map);
		loaded();
	}

	@Test
	public void turningALayerOffRemovesItAndHelpListsTheKeys() {
		turnOff(R.id.overlay_radar_checkbox);
		assertNull(layer(RadarOverlay.class));
		// Each update of the lightning alone replaces the strokes shown.
		menu(16);
		loaded();
		menu(16);
		loaded();
		// Two lightning-only updates still leave a single lightning overlay, so each update
		// replaces the strokes rather than adding a layer.
		assertEquals(1, count(LightningOverlay.class));
		turnOff(R.id.overlay_lightning_checkbox);
		assertNull(layer(LightningOverlay.class));

		menu(1);
		ActivityController<? extends Activity> help = Phone.open(map);
		// The help table has 8 rows.
		assertEquals(8, ((TableLayout) help.get().findViewById(R.id.help_table)).getChildCount());
		help.get().findViewById(R.id.help_button).performClick();
		assertTrue(help.get().isFinishing());
	}

	@Test
	public void aServerThatCannotBeReachedGivesTheConnectionDialogs() {
		// With no server answering, a second storm map is opened, and loaded() waits until both of
		// its fetches have failed.
		Weather.stop();
		Phone.contextItem(list, 13, 1);
		storm = (StormMapActivity) Phone.open(main).get();
		loaded();
		assertNull(layer(RadarOverlay.class));
		assertNull(layer(LightningOverlay.class));
		List<String> messages = new ArrayList<String>();
		// Every shown alert dialog is collected, because the latest one holds only one of the two
		// connection messages.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof android.app.AlertDialog) {
				messages.add(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()));
			}
		}
		assertTrue(messages.contains(storm.getText(R.string.connection_tiles_message).toString()));
		assertTrue(messages.contains(storm.getText(R.string.connection_lightning_message).toString()));
	}

	@Test
	public void aClosedMapStopsFollowingAndUpdatingAndDropsALateResult() {
		// Automatic updates and following are both on before the close, so both handler callbacks
		// are pending.
		menu(17);
		loaded();
		menu(2);
		loaded();
		// The server is stopped before the update, so that update ends in a failure that would
		// show a dialog. Resetting the dialogs means any dialog found later came after the map
		// closed.
		Weather.stop();
		menu(16);
		ShadowAlertDialog.reset();
		storm.finish();
		Phone.back(map, main);
		// Both fetch threads must end and five minutes must pass, so a late failure or an
		// automatic update would already have had its chance to show a dialog or post again.
		Phone.awaitEnd(storm.wxUpdateRadarThread, storm.wxUpdateLightningThread);
		Phone.idleFor(5 * Constants.minute);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(storm.wxAnimateHandler.hasCallbacks(storm.wxUpdateLocation));
		assertFalse(storm.wxAnimateHandler.hasCallbacks(storm.wxUpdateRadar));
	}
}
