/*
 * Shows a map with downloaded radar tiles and lightning strokes drawn as overlays, and lets the
 * user refresh, zoom, animate, follow the device location and change overlay transparency. Each
 * refresh through update starts one background thread for radar tiles and one for lightning. Each
 * thread fills shared fields and then posts a result runnable to wxAnimateHandler, which edits the
 * overlay list and clears the busy flags. While those flags are set, keys, touches and some menu
 * items are held back, and the progress runnable keeps ticking. Radar bounds and the tile set
 * names from the last fetch stay in fields, so animation and stopping it reuse them without
 * fetching the name list again.
 */
package com.sylara.handwx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.sylara.handwx.entry.UserLocation;
import com.sylara.handwx.entry.UserLocationDbAdapter;
import com.sylara.handwx.stormmap.GetLightning;
import com.sylara.handwx.stormmap.ImageCache;
import com.sylara.handwx.stormmap.Lightning;
import com.sylara.handwx.stormmap.LightningContentHandler;
import com.sylara.handwx.stormmap.LightningOverlay;
import com.sylara.handwx.stormmap.OverlaySelector;
import com.sylara.handwx.stormmap.RadarOverlay;
import com.sylara.handwx.stormmap.Tile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class StormMapActivity extends MapActivity {

   private static final String TAG = "HandWxRadarViewer";
   MapView wxMap;
   MapController wxMapController;
   GetLightning wxGetLightning;
   MyLocationOverlay wxMyLocationOverlay;
   ImageCache wxLRUCache;
   /**
    * Map center in degrees from the last radar fetch. Together with the corner fields it is reused
    * for animation frames and for reloading the newest tile set when animation stops.
    */
   double center_lat, center_lon;
   /**
    * Tile set names parsed from the comma-separated list. The last entry is shown when not
    * animating, and animation frames use entries 2, 5, 8 and 11.
    */
   String[] wxTilesets;
   String wxURLTiles;
   String wxURLBase;
   ProgressDialog wxUpdateDialog;
   /**
    * Replaced by a fresh pair of threads on every update call.
    */
   Thread wxUpdateRadarThread, wxUpdateLightningThread;
   RadarOverlay wxRadarOverlay;
   LightningOverlay wxLightningOverlay;
   boolean wxInOut = false;
   boolean wxUpdatingRadar = false;
   /**
    * Starts true, so touches are swallowed and progress keeps ticking until wxShowLightningResults
    * first runs and clears it.
    */
   boolean wxUpdatingLightning = true;
   boolean wxAnimate = false;
   boolean wxProgressBarEnabled = false;
   boolean wxFollow = false;
   /**
    * When set, a radar result that arrives is not drawn and updateTiles returns before parsing
    * tiles. update and the radar result runnable reset it.
    */
   boolean wxStopTileUpdate = false;
   /**
    * True while the five-minute automatic radar refresh is switched on.
    */
   boolean wxUpdate5 = false;
   boolean wxRadar = true;
   boolean wxLightning = true;
   /**
    * Set by a touch drag and cleared when results are shown. dispatchTouchEvent uses it to refresh
    * after the finger lifts.
    */
   boolean wxMoved = false;
   boolean wxLightningException = false;
   boolean wxRadarException = false;
   boolean wxShowLocation = false;
   /**
    * Set in onDestroy so that results posted later by still-running threads do nothing.
    */
   boolean wxDestroyed = false;
   LightningContentHandler wxLightningContentHandler = new LightningContentHandler();
   /**
    * wxLayerIndex counts animation frames from 0 to 3. wxAnimateDelay is the delay between frames
    * in milliseconds; it starts at 0, and the F and S keys move it in steps of 100 within 10 to
    * 2000.
    */
   int wxLayerIndex = 0, wxAnimateDelay = 0;
   /**
    * Current progress bar value. wxUpdateProgress adds wxProgressDelta to it every wxProgressDelay
    * milliseconds.
    */
   int wxProgress;
   int wxProgressDelta;
   int wxProgressDelay;
   int wxZoomSliderValue = 5;
   /**
    * Overlay alpha passed into each new RadarOverlay. The menu labels 255 as no transparency and
    * 80 as a lot.
    */
   int wxTransparency = 255;
   /**
    * Counts wxSpanCheck attempts and is reset in onCreate before the first post.
    */
   int wxSpanTrys;
   /**
    * Upper-left and lower-right corners in degrees of the last radar fetch, computed in
    * updateTiles from the map center and spans.
    */
   private double ul_lat, ul_lon, lr_lat, lr_lon;
   /**
    * Created with the activity, so every runnable posted here, including the results from the
    * update threads, runs on the main thread.
    */
   final Handler wxAnimateHandler = new Handler();

   private static final int HELP_ACTIVITY = 6;
   private static final int OVERLAY_LIST_ACTIVITY = 7;

   /**
    * Menu item ids are consecutive offsets from Menu.FIRST and are matched in
    * onOptionsItemSelected.
    */
   private static final int HELP_MENU_ID = Menu.FIRST;
   private static final int FOLLOW_MENU_ID = Menu.FIRST + 1;
   private static final int SATELLITE_MENU_ID = Menu.FIRST + 2;
   private static final int ZOOM_MENU_ID = Menu.FIRST + 3;
   private static final int ZOOM_CONTINENT_MENU_ID = Menu.FIRST + 4;
   private static final int ZOOM_STATE_MENU_ID = Menu.FIRST + 5;
   private static final int ZOOM_CITY_MENU_ID = Menu.FIRST + 6;
   private static final int ZOOM_STREET_MENU_ID = Menu.FIRST + 7;
   private static final int ANIMATE_MENU_ID = Menu.FIRST + 8;
   private static final int UPDATE_MENU_ID = Menu.FIRST + 9;
   private static final int A_LITTLE_TRANSPARENCY_MENU_ID = Menu.FIRST + 10;
   private static final int SOME_MORE_TRANSPARENCY_MENU_ID = Menu.FIRST + 11;
   private static final int A_LOT_OF_TRANSPARENCY_MENU_ID = Menu.FIRST + 12;
   private static final int NO_TRANSPARENCY_MENU_ID = Menu.FIRST + 13;
   private static final int TRANSPARENCY_MENU_ID = Menu.FIRST + 14;
   private static final int UPDATE_ONCE_MENU_ID = Menu.FIRST + 15;
   private static final int UPDATE_5_MIN_MENU_ID = Menu.FIRST + 16;
   private static final int OVERLAY_MENU_ID = Menu.FIRST + 17;
   private static final int SHOW_LOCATION_MENU_ID = Menu.FIRST + 18;

   private static final int ZOOM_LEVEL_CONTINENT = 5;
   private static final int ZOOM_LEVEL_STATE = 7;
   private static final int ZOOM_LEVEL_CITY = 9;
   private static final int ZOOM_LEVEL_STREET = 12;

   /**
    * Both fetches derive their bounds from the map spans, so this polls once a second until both
    * spans are nonzero. After 120 tries, about two minutes, it updates anyway. It passes false
    * because onCreate has already started the progress bar.
    */
   final Runnable wxSpanCheck = new Runnable() {
      @Override
      public void run() {
         wxSpanTrys++;
         int lonSpan = wxMap.getLongitudeSpan();
         int latSpan = wxMap.getLatitudeSpan();
         if ((lonSpan != 0 && latSpan != 0) || wxSpanTrys >= 120) {
            update(false);
         } else {
            // Removing before posting keeps at most one pending copy of this check; the same
            // pattern is used for every self-posting runnable here.
            wxAnimateHandler.removeCallbacks(wxSpanCheck);
            wxAnimateHandler.postDelayed(wxSpanCheck, 1000);
         }
      }
   };

   /**
    * Automatic radar refresh. It skips the fetch while one is already running but still
    * reschedules itself.
    */
   final Runnable wxUpdateRadar = new Runnable() {
      @Override
      public void run() {
         if (!wxUpdatingRadar) {
            wxAnimate = false;
            update(true);
         }
         // Reschedules only while auto updates are on. Turning on follow posts this once, so
         // without auto updates it runs a single time.
         if (wxUpdate5) {
            wxAnimateHandler.removeCallbacks(wxUpdateRadar);
            wxAnimateHandler.postDelayed(wxUpdateRadar, 300000); // 5 minutes
         }
      }
   };

   /**
    * While following, scrolls the map to the device location every three seconds. It skips the
    * scroll during a radar fetch, and scrolling alone starts no refresh.
    */
   final Runnable wxUpdateLocation = new Runnable() {
      @Override
      public void run() {
         if (!wxUpdatingRadar) {
            wxAnimate = false;
            scrollToCurrentLocation();
         }
         if (wxFollow) {
            wxAnimateHandler.removeCallbacks(wxUpdateLocation);
            wxAnimateHandler.postDelayed(wxUpdateLocation, 3000);
         }
      }
   };

   final Runnable wxUpdateProgress = new Runnable() {
      @Override
      public void run() {
         // Keeps ticking while either fetch runs, then removes itself and hides the bar.
         if (wxUpdatingRadar || wxUpdatingLightning) {
            wxProgress = (wxProgress + wxProgressDelta);
            // The window progress scale ends at 10000, so past it the bar restarts at 100. With
            // delta 100 and a 500 ms delay, going from 100 to 10000 takes 99 ticks, about 50 s.
            // With the animation delta of 16 it takes 619 ticks, about five minutes.
            if (wxProgress > 10000)
               wxProgress = 100;
            setProgress(wxProgress);
            wxAnimateHandler.removeCallbacks(wxUpdateProgress);
            wxAnimateHandler.postDelayed(wxUpdateProgress, wxProgressDelay);
         } else {
            wxAnimateHandler.removeCallbacks(wxUpdateProgress);
            setProgressBarVisibility(false);
         }
      }
   };

   final Runnable wxShowRadarResults = new Runnable() {
      @Override
      public void run() {
         // The activity may be gone when a thread's result arrives; the map must not be touched
         // then.
         if (wxDestroyed)
            return;
         wxMoved = false;
         // Draw the radar if it was requested
         if (wxRadar) {
            // A failed radar fetch only shows the connection dialog, and the flags below are still
            // reset.
            if (wxRadarException) {
               new AlertDialog.Builder(wxMap.getContext()).setTitle(
                     R.string.connection_title).setIcon(R.drawable.weathertop_icon).setMessage(
                     R.string.connection_tiles_message).setPositiveButton(R.string.ok,
                     new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                     }).setCancelable(true).show();
            } else if (wxStopTileUpdate) {
               // Cancelled thread, prepare to play again
            } else {
               // Each run shows one animation frame and posts itself again after wxAnimateDelay
               // ms. The loop continues until a key, menu item or touch removes this runnable.
               if (wxAnimate) {
                  if (wxLayerIndex > 3)
                     wxLayerIndex = 0;
                  synchronized (wxMap.getOverlays()) {
                     // Every frame starts from an empty list, so only the current frame and, if
                     // enabled, the location overlay are drawn.
                     wxMap.getOverlays().clear();
                  }
                  if (wxFollow || wxShowLocation)
                     wxMap.getOverlays().add(wxMyLocationOverlay);
                  int index = 0;
                  // Frame counter 0, 1, 2, 3 maps to tile set 2, 5, 8, 11. These are among the
                  // every-third sets that updateTiles loads ahead through the cache, and the
                  // mapping needs at least twelve tile set names.
                  if (wxLayerIndex == 0)
                     index = 2;
                  else if (wxLayerIndex == 1)
                     index = 5;
                  else if (wxLayerIndex == 2)
                     index = 8;
                  else if (wxLayerIndex == 3)
                     index = 11;
                  wxLayerIndex++;
                  int zoom = wxMap.getZoomLevel();
                  // Tile zoom runs opposite to map zoom: map zoom 10 gives tile zoom 8, and map
                  // zoom 12 gives 6.
                  int tile_zoom = 18 - zoom;
                  wxRadarOverlay = loadOverlay(ul_lat, ul_lon, lr_lat, lr_lon, center_lat,
                        center_lon, tile_zoom, wxTilesets[index]);
                  wxMap.getOverlays().add(wxRadarOverlay);
                  wxMap.invalidate();
                  wxAnimateHandler.removeCallbacks(wxShowRadarResults);
                  wxAnimateHandler.postDelayed(wxShowRadarResults, wxAnimateDelay);
               } else {
                  synchronized (wxMap.getOverlays()) {
                     // A radar overlay is only added if it holds tiles and is not already in the
                     // list. swap then puts lightning above it.
                     if (wxRadarOverlay.getSize() > 0
                           && !wxMap.getOverlays().contains(wxRadarOverlay))
                        wxMap.getOverlays().add(wxRadarOverlay);
                     swap(wxMap.getOverlays());
                  }
               }
            }
         }
         // Runs after every frame as well, so the busy flag is cleared once the first frame is up,
         // and the menu and keys work during animation.
         wxRadarException = false;
         wxUpdatingRadar = false;
         wxStopTileUpdate = false;
         wxMap.postInvalidate();
      }
   };

   /**
    * Shows the lightning result on the main thread after updateLightning finishes.
    */
   final Runnable wxShowLightningResults = new Runnable() {
      @Override
      public void run() {
         if (wxDestroyed)
            return;
         wxMoved = false;
         if (wxLightning) {
            synchronized (wxMap.getOverlays()) {
               // An overlay with strokes is added even after a failed fetch, because it then holds
               // the previous result. Any lightning overlay already shown is taken off first.
               if (wxLightningOverlay != null && wxLightningOverlay.size() > 0) {
                  for (int k = wxMap.getOverlays().size() - 1; k >= 0; k--)
                     if (wxMap.getOverlays().get(k) instanceof LightningOverlay)
                        wxMap.getOverlays().remove(k);
                  wxMap.getOverlays().add(wxLightningOverlay);
                  swap(wxMap.getOverlays());
               } else if (wxLightningException) {
                  new AlertDialog.Builder(wxMap.getContext()).setTitle(
                        R.string.connection_title).setIcon(R.drawable.weathertop_icon).setMessage(
                        R.string.connection_lightning_message).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int whichButton) {
                           }
                        }).setCancelable(true).show();
               }
            }
         }
         // Cleared even when lightning is disabled, so the progress runnable and touch handling
         // can finish.
         wxUpdatingLightning = false;
         wxMap.postInvalidate();
      }
   };

   /**
    * Overlays are drawn in list order. When the list holds exactly two overlays with lightning
    * first, the two trade places so lightning is drawn over the radar. With one overlay, or with
    * three or more such as when the location overlay is present, the order is left unchanged.
    */
   private void swap(List<Overlay> overlays) {
      if (overlays.size() == 2) {
         Overlay zero = overlays.get(0);
         Overlay one = overlays.get(1);
         if (zero instanceof LightningOverlay) {
            overlays.set(0, one);
            overlays.set(1, zero);
         }
      }
   }

   @Override
   public void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      Intent intent = getIntent();
      Bundle extras = intent.getExtras();
      GeoPoint center;
      wxLRUCache = new ImageCache(this);
      ((HandWx) getApplication()).switchLocationService(LocationManager.NETWORK_PROVIDER, 300000);
      // The center comes from the first source that applies: saved instance state, then the saved
      // location row named by the row_id extra, then the application's last point. If none
      // applies, a fixed point is used.
      try {
         if (icicle != null) {
            int iLat = icicle.getInt("latitude");
            int iLon = icicle.getInt("longitude");
            center = new GeoPoint(iLat, iLon);
         } else if (extras != null) {
            long row_id = extras.getLong("row_id");
            UserLocationDbAdapter db = new UserLocationDbAdapter(this);
            db.open();
            UserLocation ue = db.fetchUserLocation(row_id);
            db.close();
            String lat = ue.get("lat");
            String lon = ue.get("lon");
            if (lat != null && lon != null) {
               double dlat = Double.parseDouble(lat);
               // Degrees become the integer microdegrees GeoPoint expects. For example, 40.5
               // becomes 40500000, and the cast drops any fraction.
               int ilat = (int) (dlat * 1E6);
               double dlon = Double.parseDouble(lon);
               int ilon = (int) (dlon * 1E6);
               center = new GeoPoint(ilat, ilon);
            } else
               center = new GeoPoint(39833322, -98583068);
         } else {
            center = ((HandWx) getApplication()).wxPoint;
            if (center == null)
               center = new GeoPoint(39833322, -98583068);
         }
      } catch (Exception e) {
         // Any failure, such as a missing row or an unparsable number, falls back to the same
         // fixed point.
         center = new GeoPoint(39833322, -98583068);
      }

      wxGetLightning = new GetLightning(this.getText(R.string.lightning_url).toString(),
            wxLightningContentHandler);
      // The map view is built in code with a key read from resources and becomes the whole content
      // view.
      wxMap = new MapView(this, this.getText(R.string.map_api_key).toString());
      wxMap.setClickable(true);
      wxMap.setEnabled(true);
      wxMap.setLongClickable(true);
      wxMap.setOnLongClickListener(longClick);
      wxMapController = wxMap.getController();
      wxMyLocationOverlay = new MyLocationOverlay(StormMapActivity.this, wxMap);
      // Location tracking starts now, even though the overlay is only added to the map when
      // following or showing location.
      wxMyLocationOverlay.enableMyLocation();
      wxMapController.setZoom(10);
      wxMapController.setCenter(center);
      Resources r = wxMap.getResources();
      wxURLTiles = r.getString(R.string.wdt_tiles_url);
      wxURLBase = r.getString(R.string.wdt_url);

      // Window features must be requested before setContentView, so the progress bar is requested
      // here first.
      wxProgressBarEnabled = requestWindowFeature(Window.FEATURE_PROGRESS);

      setContentView(wxMap);

      // The first progress tick comes after 1 s, then one every 500 ms, each adding 100.
      startProgress(1000, 100, 500);
      wxSpanTrys = 0;
      // The first update waits for wxSpanCheck, because the map may not report its spans yet.
      wxAnimateHandler.post(wxSpanCheck);
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saves the center in microdegrees; onCreate reads it back when the activity is recreated.
      GeoPoint p = wxMap.getMapCenter();
      outState.putInt("latitude", p.getLatitudeE6());
      outState.putInt("longitude", p.getLongitudeE6());
   }

   @Override
   protected boolean isRouteDisplayed() {
      return false;
   }

   @Override
   protected void onDestroy() {
      // The tile cache is closed with the activity. Pending updates, follow and progress go with
      // it, the location overlay stops, and results that update threads post later are dropped.
      wxDestroyed = true;
      wxAnimateHandler.removeCallbacksAndMessages(null);
      wxMyLocationOverlay.disableMyLocation();
      wxLRUCache.close();
      super.onDestroy();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Snapshot of the overlay choices, so that a refresh runs only when the selector actually
      // changed one.
      boolean currentWxRadar = wxRadar;
      boolean currentWxLightning = wxLightning;

      switch (requestCode) {
      case HELP_ACTIVITY:
         finishActivity(HELP_ACTIVITY);
         break;
      case OVERLAY_LIST_ACTIVITY:
         finishActivity(OVERLAY_LIST_ACTIVITY);
         if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
               wxRadar = extras.getBoolean("wxRadar");
               wxLightning = extras.getBoolean("wxLightning");
            }
         }
         break;
      // If the request was not one we know about, ignore it.
      default:
         break;
      }
      // Returning from help, or with the same choices, causes no fetch.
      if (wxRadar != currentWxRadar || wxLightning != currentWxLightning)
         update(true);
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      // During a radar fetch, key releases go straight to the default handling.
      if (wxUpdatingRadar)
         return super.onKeyUp(keyCode, event);
      switch (keyCode) {
      // Directional keys are consumed, so they neither pan the map nor stop animation.
      case KeyEvent.KEYCODE_DPAD_UP:
         return true;
      case KeyEvent.KEYCODE_DPAD_DOWN:
         return true;
      case KeyEvent.KEYCODE_DPAD_LEFT:
         return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
         return true;
      default:
         // Non-directional key pressed
         break;
      }
      boolean update = false;
      // S, F and Menu leave a running animation alone, so its speed can still change. Any other
      // key stops it and drops the pending frame.
      if (keyCode == KeyEvent.KEYCODE_S || keyCode == KeyEvent.KEYCODE_F
            || keyCode == KeyEvent.KEYCODE_MENU) {
         // S/F or Menu, so the animation speed can change
      } else {
         wxAnimate = false;
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
         wxInOut = false;
      }
      if (update)
         update(true);
      return super.onKeyUp(keyCode, event);
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      int zoom = wxMap.getZoomLevel();
      boolean update = false;
      boolean changezoom = false;
      // While radar tiles load, only Back is handled here; other keys get default handling.
      if (wxUpdatingRadar && keyCode != KeyEvent.KEYCODE_BACK) {
         return super.onKeyDown(keyCode, event);
      }
      switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP:
         return true;
      case KeyEvent.KEYCODE_DPAD_DOWN:
         return true;
      case KeyEvent.KEYCODE_DPAD_LEFT:
         return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
         return true;
      case KeyEvent.KEYCODE_BACK:
         // Back during a fetch cancels it: wxStopTileUpdate makes a later radar result skip
         // drawing, pending results are removed, and the overlays are cleared. Returning true
         // keeps the activity open. With nothing loading, the break lets Back fall through to the
         // default handling.
         if (wxUpdatingRadar || wxUpdatingLightning) {
            wxStopTileUpdate = true;
            wxUpdatingRadar = false;
            wxUpdatingLightning = false;
            wxAnimateHandler.removeCallbacks(wxShowRadarResults);
            wxAnimateHandler.removeCallbacks(wxShowLightningResults);
            synchronized (wxMap.getOverlays()) {
               wxMap.getOverlays().clear();
            }
            if (wxFollow || wxShowLocation)
               wxMap.getOverlays().add(wxMyLocationOverlay);
            new AlertDialog.Builder(this).setTitle(R.string.canceled_title).setIcon(
                  R.drawable.weathertop_icon).setMessage(R.string.canceled_message)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                     }
                  }).setCancelable(true).show();
            return true;
         }
         break;
      case KeyEvent.KEYCODE_A:
         // Turning animation on fetches through update. Turning it off reloads the newest tile set
         // synchronously and then re-shows radar and lightning.
         wxAnimate = !wxAnimate;
         if (wxAnimate)
            update = true;
         else {
            // Stopping the animation shows the newest tile set, the last entry in the list, from
            // the bounds of the last radar update, in place of the frame shown, and the lightning.
            wxAnimateHandler.removeCallbacks(wxShowRadarResults);
            wxMap.getOverlays().remove(wxRadarOverlay);
            int mapZoom = wxMap.getZoomLevel();
            int tile_zoom = 18 - mapZoom;
            wxRadarOverlay = loadOverlay(ul_lat, ul_lon, lr_lat, lr_lon, center_lat, center_lon,
                  tile_zoom, wxTilesets[wxTilesets.length - 1]);
            wxAnimateHandler.post(wxShowRadarResults);
            wxAnimateHandler.post(wxShowLightningResults);
         }
         break;
      case KeyEvent.KEYCODE_F:
         if (wxAnimate) {
            // F shortens the frame delay by 100 ms, down to 10. For example, a delay of 100
            // becomes 0 and is then clamped to 10.
            wxAnimateDelay -= 100;
            if (wxAnimateDelay < 10)
               wxAnimateDelay = 10;
         }
         break;
      case KeyEvent.KEYCODE_S:
         if (wxAnimate) {
            // S lengthens the frame delay by 100 ms, up to 2000.
            wxAnimateDelay += 100;
            if (wxAnimateDelay > 2000)
               wxAnimateDelay = 2000;
         }
         break;
      case KeyEvent.KEYCODE_U:
         wxAnimate = false;
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
         update = true;
         break;
      case KeyEvent.KEYCODE_O:
         update = true;
         wxAnimate = false;
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
         // Zooming out from the continent level gives 4, which is clamped back to 5 with update
         // off. The map zoom then stays as it was and nothing is fetched.
         zoom--;
         if (zoom < ZOOM_LEVEL_CONTINENT) {
            zoom = ZOOM_LEVEL_CONTINENT;
            update = false;
            wxInOut = false;
         }
         changezoom = true;
         break;
      case KeyEvent.KEYCODE_I:
         update = true;
         wxAnimate = false;
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
         // Zooming in past street level is clamped to 12 in the same way, with no refresh.
         zoom++;
         if (zoom > ZOOM_LEVEL_STREET) {
            wxInOut = false;
            zoom = ZOOM_LEVEL_STREET;
            update = false;
         }
         changezoom = true;
         break;
      default:
         // Non-directional key pressed
         break;
      }
      if (update) {
         wxInOut = false;
         // The new zoom is set before update so the fetch threads read spans for the new view.
         if (changezoom) {
            wxInOut = true;
            wxMapController.setZoom(zoom);
         }
         update(true);
      }
      return super.onKeyDown(keyCode, event);
   }

   /**
    * Sets the step and the repeat interval, shows the bar at 100, and schedules the first tick
    * after delay ms. The progress feature is requested again if the first request failed.
    */
   protected void startProgress(int delay, int delta, int repeatCallbackDelay) {
      wxProgressDelta = delta;
      wxProgressDelay = repeatCallbackDelay;
      if (!wxProgressBarEnabled)
         wxProgressBarEnabled = requestWindowFeature(Window.FEATURE_PROGRESS);
      setProgressBarVisibility(true);
      wxProgress = 100;
      setProgress(wxProgress);
      wxAnimateHandler.removeCallbacks(wxUpdateProgress);
      wxAnimateHandler.postDelayed(wxUpdateProgress, delay);
   }

   protected void update(boolean progress) {
      wxStopTileUpdate = false;
      // The bar only restarts when something will be fetched. Animation uses the smaller step of
      // 16 because it loads many tile sets.
      if (progress && (wxRadar || wxLightning)) {
         if (wxAnimate)
            startProgress(1000, 16, 500);
         else
            startProgress(1000, 100, 500);
      }
      // Each thread does its fetch off the main thread and then posts its result runnable.
      // Removing the runnable first keeps a single pending copy when both threads or repeated
      // updates post it.
      wxUpdateRadarThread = new Thread() {
         @Override
         public void run() {
            wxRadarException = false;
            updateTiles();
            wxAnimateHandler.removeCallbacks(wxShowRadarResults);
            wxAnimateHandler.post(wxShowRadarResults);
         }
      };

      wxUpdateLightningThread = new Thread() {
         @Override
         public void run() {
            wxLightningException = false;
            updateLightning();
            wxAnimateHandler.removeCallbacks(wxShowLightningResults);
            wxAnimateHandler.post(wxShowLightningResults);
         }
      };

      // With lightning off, no thread starts and any lightning overlay is taken off the map.
      if (wxLightning) {
         wxLightningException = false;
         wxUpdateLightningThread.start();
         wxUpdatingLightning = true;
      } else {
         synchronized (wxMap.getOverlays()) {
            boolean rm = wxMap.getOverlays().remove(wxLightningOverlay);
            Log.d(TAG, "Removing wxLightningOverlay from index " + rm);
         }
      }

      if (wxRadar) {
         wxUpdateRadarThread.start();
         wxUpdatingRadar = true;
      } else if (wxAnimate) {
         wxAnimate = !wxAnimate;
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
         int zoom = wxMap.getZoomLevel();
         int tile_zoom = 18 - zoom;
         wxRadarOverlay = loadOverlay(ul_lat, ul_lon, lr_lat, lr_lon, center_lat, center_lon,
               tile_zoom, wxTilesets[wxTilesets.length - 1]);
         synchronized (wxMap.getOverlays()) {
            wxMap.getOverlays().clear();
         }
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
         wxAnimateHandler.post(wxShowRadarResults);
      } else {
         // Radar off and not animating: the radar overlay is removed, and the posted result resets
         // the radar flags.
         synchronized (wxMap.getOverlays()) {
            boolean rm = wxMap.getOverlays().remove(wxRadarOverlay);
            Log.d(TAG, "Removing wxRadarOverlay returned: " + rm);
         }
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
         wxAnimateHandler.post(wxShowRadarResults);
      }
      // With both layers off, the radar result is posted again; removing it first leaves one
      // pending copy, which clears wxUpdatingRadar.
      if (!wxRadar && !wxLightning) {
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
         wxAnimateHandler.post(wxShowRadarResults);
      }
   }

   /**
    * Runs on the lightning thread. It turns the visible map area into a bounding box and fetches
    * strokes for it into wxLightningOverlay.
    */
   protected void updateLightning() {
      wxLightningException = false;
      GeoPoint center = wxMap.getMapCenter();
      double latSpan = wxMap.getLatitudeSpan() / 1E6;
      double lonSpan = wxMap.getLongitudeSpan() / 1E6;
      Log.d(TAG, "Lightning: latSpan=" + latSpan + " lonSpan= " + lonSpan);
      double center_lat = center.getLatitudeE6() / 1E6;
      double center_lon = center.getLongitudeE6() / 1E6;
      // The corners lie half a span from the center. For example, a center latitude of 40.0 with a
      // span of 2.0 gives north 41.0 and south 39.0.
      double ul_lat = center_lat + (latSpan / 2.0);
      double ul_lon = center_lon - (lonSpan / 2.0);
      double lr_lat = center_lat - (latSpan / 2.0);
      double lr_lon = center_lon + (lonSpan / 2.0);
      // Formats with at most four decimals and always a dot separator, whatever the device locale.
      // For example, 41.123456 becomes 41.1235.
      DecimalFormat format = new DecimalFormat("###.####", new DecimalFormatSymbols(Locale.US));
      UserLocation userLocation = new UserLocation();
      userLocation.put("north_lat", format.format(ul_lat));
      userLocation.put("east_lon", format.format(lr_lon));
      userLocation.put("south_lat", format.format(lr_lat));
      userLocation.put("west_lon", format.format(ul_lon));
      // The URL is built from the box, and the strokes are then read from
      // wxLightningContentHandler, which the GetLightning instance was given in onCreate.
      String url = wxGetLightning.getURL(userLocation, false, this);
      wxGetLightning.fetchContent(url);
      Lightning[] strokes = wxLightningContentHandler.getLightning();
      // Strokes give a new overlay. An empty array gives an empty overlay, which the result
      // runnable does not show and does not treat as an error. A null array sets the error flag
      // and keeps the previous overlay, which the result runnable shows again if it has strokes.
      if (strokes != null && strokes.length > 0)
         wxLightningOverlay = new LightningOverlay(this, strokes);
      else if (strokes != null && strokes.length == 0)
         wxLightningOverlay = new LightningOverlay(this, new Lightning[0]);
      else
         wxLightningException = true;
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      // All touches are swallowed while either fetch runs.
      if (wxUpdatingRadar || wxUpdatingLightning)
         return true;
      // A drag followed by lifting the finger stops animation and fetches for the new view; that
      // lift is consumed. A tap without movement passes through.
      if (event.getAction() == MotionEvent.ACTION_UP) {
         if (wxMoved) {
            if (wxAnimate)
               wxAnimate = false;
            update(true);
            return true;
         }
      } else if (event.getAction() == MotionEvent.ACTION_MOVE)
         wxMoved = true;
      return super.dispatchTouchEvent(event);
   }

   private void updateTiles() {
      // Clear the overlays, keeping my location overlay when it is shown. This runs on the update
      // thread, so it holds the list's lock as the UI thread's edits do.
      synchronized (wxMap.getOverlays()) {
         wxMap.getOverlays().clear();
         if (wxFollow || wxShowLocation)
            wxMap.getOverlays().add(wxMyLocationOverlay);
      }
      // Read before the network work, so the tile zoom matches the zoom at the time of the
      // request.
      int zoom = wxMap.getZoomLevel();
      int tile_zoom = 18 - zoom;

      String url_string = wxURLBase + "data/tileSetNames.csv";
      URLConnection conn;
      InputStream is;
      boolean retry = true;
      int trys = 0;
      StringBuffer csv = new StringBuffer();
      // Fetch the list of tile set names, retrying while the response is empty
      while (retry) {
         try {
            conn = new URL(url_string).openConnection();
            conn.connect();
            is = conn.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is), Constants.IO_BUFFER_SIZE);
            String inputLine;
            while ((inputLine = in.readLine()) != null)
               csv.append(inputLine);
            in.close();
            is.close();
            // The check comes before the increment, so an empty reply is tried again until trys
            // reaches 6, which gives at most seven attempts. Lines are appended only while the
            // buffer is empty.
            if (csv.length() > 0 || trys > 5)
               retry = false;
            trys++;
         } catch (MalformedURLException e) {
            // URL Conversion Error
            wxRadarException = true;
            // Any connection or read failure ends the loop at once and sets the radar error flag.
            break;
         } catch (IOException e) {
            // Error retrieving data
            wxRadarException = true;
            break;
         }
      }

      if (wxStopTileUpdate || wxRadarException) {
         // Cancelled thread, prepare to play again
         return;
      }

      // readLine drops the line breaks, so the lines are joined directly before being split on
      // commas.
      wxTilesets = csv.toString().split(",");
      GeoPoint center = wxMap.getMapCenter();
      double latSpan = wxMap.getLatitudeSpan() / 1E6;
      double lonSpan = wxMap.getLongitudeSpan() / 1E6;
      Log.d(TAG, "Radar Tiles: latSpan=" + latSpan + " lonSpan= " + lonSpan);
      // Stored in fields, unlike the lightning bounds, because animation frames and stopping
      // animation reuse them after this thread ends.
      center_lat = center.getLatitudeE6() / 1E6;
      center_lon = center.getLongitudeE6() / 1E6;
      ul_lat = center_lat + (latSpan / 2.0);
      ul_lon = center_lon - (lonSpan / 2.0);
      lr_lat = center_lat - (latSpan / 2.0);
      lr_lon = center_lon + (lonSpan / 2.0);

      // Animation loads every third tile set starting at index 2 and throws away the overlays. The
      // point is that each loaded tile passes through wxLRUCache.put, so the frames built later on
      // the main thread can find them.
      if (wxAnimate) {
         System.gc();
         int layers = wxTilesets.length;
         wxLayerIndex = 0;
         for (int layer = 2; layer < layers; layer += 3)
            loadOverlay(ul_lat, ul_lon, lr_lat, lr_lon, center_lat, center_lon, tile_zoom,
                  wxTilesets[layer]);
      } else
         wxRadarOverlay = loadOverlay(ul_lat, ul_lon, lr_lat, lr_lon, center_lat, center_lon,
               tile_zoom, wxTilesets[wxTilesets.length - 1]);
   }

   /**
    * Builds a radar overlay by walking a grid of tiles from the upper-left tile eastward and
    * southward until it passes the lower-right corner. Each tile comes from the cache when
    * possible and otherwise from the network, and downloads are stored in the cache. Tiles whose
    * image is missing or no larger than 10 pixels in either dimension are left out, so map keys
    * can have gaps. Any tile that reports an exception sets wxRadarException.
    */
   public RadarOverlay loadOverlay(double ul_lat, double ul_lon, double lr_lat, double lr_lon,
         double center_lat, double center_lon, int tile_zoom, String tileset) {
      ConcurrentHashMap<Integer, Tile> tiles = new ConcurrentHashMap<Integer, Tile>();
      Bitmap cache_bm;
      String filepath;
      HashMap<String, String> cachedBitmaps = null;
      // The upper-left tile is looked up by URL in a map from tile URL to file path for this set
      // and zoom. A failure there only means the tile is downloaded.
      if (wxLRUCache != null && wxLRUCache.isReady()) {
         try {
            cachedBitmaps = wxLRUCache.getCachedTiles(tileset, tile_zoom);
         } catch (RuntimeException e) {
            Log.d(TAG, "Caught an exception loading tiles from cache.");
         }
      }

      Tile ul_tile = new Tile(wxURLTiles, ul_lat, ul_lon, tile_zoom, tileset);
      if (cachedBitmaps != null) {
         cache_bm = null;
         filepath = cachedBitmaps.get(ul_tile.getURL());
         if (filepath != null) {
            try {
               cache_bm = wxLRUCache.loadBitmap(filepath);
            } catch (Exception e) {
               cache_bm = null;
            }
         }
         // If the cached file is missing or fails to load, the tile is downloaded and, if usable,
         // cached.
         if (cache_bm != null)
            ul_tile.setBitMap(cache_bm);
         else {
            ul_tile.setBitmap();
            if (ul_tile.getException())
               wxRadarException = true;
            // Cache the tile if it has a usable image
            if (ul_tile.getBitmap() != null && ul_tile.getBitmap().getHeight() > 10
                  && ul_tile.getBitmap().getWidth() > 10) {
               try {
                  wxLRUCache.put(ul_tile);
               } catch (RuntimeException e) {
               }
            }
         }
      } else
         ul_tile.setBitmap();
      // The upper-left tile always gets key 0; the other tiles are numbered from 1 in grid order.
      if (ul_tile.getBitmap() != null && ul_tile.getBitmap().getHeight() > 10
            && ul_tile.getBitmap().getWidth() > 10)
         tiles.put(0, ul_tile);
      // The grid steps by one tile's width and height, in the same units as the coordinates,
      // starting from the upper-left tile's center.
      double width = ul_tile.getWidth();
      double height = ul_tile.getHeight();
      double tile_lat = ul_tile.getCenter().getLatitudeE6() / 1E6;
      double tile_lon = ul_tile.getCenter().getLongitudeE6() / 1E6;
      int i = 1;
      double current_lon = tile_lon + width;
      double current_lat = tile_lat;
      // The end bounds extend half a tile past the corner, so a tile whose center lies just beyond
      // it is still loaded. For example, with width 1.0, a first tile at longitude -100 and lr_lon
      // -98.2, the end is -97.7 and the columns are -100, -99 and -98.
      double end_lat = lr_lat - (0.5 * height);
      double end_lon = lr_lon + (0.5 * width);
      // The first row starts one column east, because the upper-left tile is already loaded. The
      // counter i keeps rising across rows.
      for (; current_lat > end_lat; current_lat -= height) {
         for (; current_lon < end_lon; current_lon += width, i++) {
            Tile tile = new Tile(wxURLTiles, current_lat, current_lon, tile_zoom, tileset);
            if (wxLRUCache != null && wxLRUCache.isReady()) {
               cache_bm = null;
               try {
                  cache_bm = wxLRUCache.get(tile);
               } catch (RuntimeException e) {
               }
               if (cache_bm != null)
                  tile.setBitMap(cache_bm);
               else {
                  tile.setBitmap();
                  if (tile.getException())
                     wxRadarException = true;
                  // Cache the tile if it has a usable image
                  if (tile.getBitmap() != null && tile.getBitmap().getHeight() > 10
                        && tile.getBitmap().getWidth() > 10) {
                     try {
                        wxLRUCache.put(tile);
                     } catch (RuntimeException e) {
                     }
                  }
               }
            } else
               tile.setBitmap();
            if (tile.getBitmap() != null && tile.getBitmap().getHeight() > 10
                  && tile.getBitmap().getWidth() > 10)
               tiles.put(i, tile);
         }
         // Each later row starts again at the first tile's longitude.
         current_lon = tile_lon;
      }
      // The overlay gets the current transparency, so a transparency change needs a new load.
      return new RadarOverlay(tiles, center_lat, center_lon, wxTransparency);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      // The third argument fixes display order within each menu and submenu.
      SubMenu zoom_sub = menu.addSubMenu(Menu.NONE, ZOOM_MENU_ID, Menu.FIRST + 0, getText(R.string.zoom));
      zoom_sub.add(Menu.NONE, ZOOM_CONTINENT_MENU_ID, Menu.FIRST + 0, getText(R.string.zoom_level_continent));
      zoom_sub.add(Menu.NONE, ZOOM_STATE_MENU_ID, Menu.FIRST + 1, getText(R.string.zoom_level_state));
      zoom_sub.add(Menu.NONE, ZOOM_CITY_MENU_ID, Menu.FIRST + 2, getText(R.string.zoom_level_city));
      zoom_sub.add(Menu.NONE, ZOOM_STREET_MENU_ID, Menu.FIRST + 3, getText(R.string.zoom_level_street));
      SubMenu trans_sub = menu.addSubMenu(Menu.NONE, TRANSPARENCY_MENU_ID, Menu.FIRST + 1, "Transparency...");
      trans_sub.add(Menu.NONE, NO_TRANSPARENCY_MENU_ID, Menu.FIRST + 0, "No transparency");
      trans_sub.add(Menu.NONE, A_LITTLE_TRANSPARENCY_MENU_ID, Menu.FIRST + 1, "A little transparency");
      trans_sub.add(Menu.NONE, SOME_MORE_TRANSPARENCY_MENU_ID, Menu.FIRST + 2, "More transparency");
      trans_sub.add(Menu.NONE, A_LOT_OF_TRANSPARENCY_MENU_ID, Menu.FIRST + 3, "A lot of transparency");
      menu.add(Menu.NONE, ANIMATE_MENU_ID, Menu.FIRST + 2, "Animate...");
      SubMenu update_sub = menu.addSubMenu(Menu.NONE, UPDATE_MENU_ID, Menu.FIRST + 3, "Update Radar...");
      update_sub.add(Menu.NONE, UPDATE_ONCE_MENU_ID, Menu.FIRST + 0, "Update once");
      update_sub.add(Menu.NONE, UPDATE_5_MIN_MENU_ID, Menu.FIRST + 1, "Toggle auto updates");
      menu.add(Menu.NONE, FOLLOW_MENU_ID, Menu.FIRST + 4, "Follow location...");
      menu.add(Menu.NONE, SHOW_LOCATION_MENU_ID, Menu.FIRST + 5, "Toggle show location");
      menu.add(Menu.NONE, SATELLITE_MENU_ID, Menu.FIRST + 6, "Toggle satellite");
      menu.add(Menu.NONE, OVERLAY_MENU_ID, Menu.FIRST + 7, "Overlays...");
      menu.add(Menu.NONE, HELP_MENU_ID, Menu.FIRST + 8, "Help...");
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int oldTransparency;
      switch (item.getItemId()) {

      case SATELLITE_MENU_ID:
         // Satellite mode only changes the base map and needs no refresh.
         wxMap.setSatellite(!wxMap.isSatellite());
         return true;

      case SHOW_LOCATION_MENU_ID:
         // The location overlay is added or removed directly; updates keep it whenever following
         // or showing location.
         wxShowLocation = !wxShowLocation;
         if (wxShowLocation)
            wxMap.getOverlays().add(wxMyLocationOverlay);
         else
            wxMap.getOverlays().remove(wxMyLocationOverlay);
         wxMap.invalidate();
         return true;

      case FOLLOW_MENU_ID:
         // Following stops animation, polls the location every three seconds through
         // wxUpdateLocation, schedules one radar refresh in five minutes, and refreshes now.
         wxFollow = !wxFollow;
         if (wxFollow) {
            wxAnimateHandler.removeCallbacks(wxShowRadarResults);
            wxAnimate = false;
            new AlertDialog.Builder(wxMap.getContext()).setTitle(R.string.follow_title).setIcon(
                  R.drawable.weathertop_icon).setMessage(R.string.follow_on_message)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                     }
                  }).setCancelable(true).show();
            wxAnimateHandler.postDelayed(wxUpdateRadar, 300000);
            wxAnimateHandler.post(wxUpdateLocation);
            update(true);
         } else {
            new AlertDialog.Builder(wxMap.getContext()).setTitle(R.string.follow_title).setIcon(
                  R.drawable.weathertop_icon).setMessage(R.string.follow_off_message)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                     }
                  }).setCancelable(true).show();
            // wxUpdateLocation stops itself on its next run, since wxFollow is now false. The
            // five-minute radar update stays pending while auto updates are on.
            if (!wxUpdate5)
               wxAnimateHandler.removeCallbacks(wxUpdateRadar);
         }
         return true;

      case HELP_MENU_ID:
         Intent intent = new Intent(this, Help.class);
         startActivityForResult(intent, HELP_ACTIVITY);
         return true;

      case ZOOM_CONTINENT_MENU_ID:
         // Zoom changes are refused while radar tiles load.
         if (wxUpdatingRadar)
            return true;
         wxAnimate = false;
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
         // Every zoom preset sets the zoom before update so the fetch uses the new spans.
         wxMapController.setZoom(ZOOM_LEVEL_CONTINENT);
         wxInOut = true;
         update(true);
         return true;

      case ZOOM_STATE_MENU_ID:
         if (wxUpdatingRadar)
            return true;
         wxAnimate = false;
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
         wxMapController.setZoom(ZOOM_LEVEL_STATE);
         wxInOut = true;
         update(true);
         return true;

      case ZOOM_CITY_MENU_ID:
         if (wxUpdatingRadar)
            return true;
         wxAnimate = false;
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
         wxMapController.setZoom(ZOOM_LEVEL_CITY);
         wxInOut = true;
         update(true);
         return true;

      case ZOOM_STREET_MENU_ID:
         if (wxUpdatingRadar)
            return true;
         wxAnimate = false;
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
         wxMapController.setZoom(ZOOM_LEVEL_STREET);
         wxInOut = true;
         update(true);
         return true;

      // Each transparency preset refreshes only when the value actually changes, because the alpha
      // is fixed into each new overlay.
      case A_LOT_OF_TRANSPARENCY_MENU_ID:
         oldTransparency = wxTransparency;
         wxTransparency = 80;
         if (oldTransparency != wxTransparency)
            update(true);
         return true;

      case SOME_MORE_TRANSPARENCY_MENU_ID:
         oldTransparency = wxTransparency;
         wxTransparency = 120;
         if (oldTransparency != wxTransparency)
            update(true);
         return true;

      case A_LITTLE_TRANSPARENCY_MENU_ID:
         oldTransparency = wxTransparency;
         wxTransparency = 160;
         if (oldTransparency != wxTransparency)
            update(true);
         return true;

      case NO_TRANSPARENCY_MENU_ID:
         oldTransparency = wxTransparency;
         wxTransparency = 255;
         if (oldTransparency != wxTransparency)
            update(true);
         return true;

      case ANIMATE_MENU_ID:
         // Animation cannot start while a fetch runs; the toggle is undone and a toast is shown.
         // Stopping it reloads the newest tile set from the saved bounds.
         wxAnimate = !wxAnimate;
         if (wxAnimate) {
            if (wxUpdatingRadar || wxUpdatingLightning) {
               wxAnimate = !wxAnimate;
               Toast.makeText(this, this.getText(R.string.wait_to_animate), Toast.LENGTH_LONG)
                     .show();
               return true;
            }
            wxInOut = false;
            update(true);
         } else {
            wxAnimateHandler.removeCallbacks(wxShowRadarResults);
            wxMap.getOverlays().remove(wxRadarOverlay);
            int zoom = wxMap.getZoomLevel();
            int tile_zoom = 18 - zoom;
            wxRadarOverlay = loadOverlay(ul_lat, ul_lon, lr_lat, lr_lon, center_lat, center_lon,
                  tile_zoom, wxTilesets[wxTilesets.length - 1]);
            wxAnimateHandler.post(wxShowRadarResults);
            wxAnimateHandler.post(wxShowLightningResults);
         }
         return true;

      case UPDATE_ONCE_MENU_ID:
         wxAnimate = false;
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
         update(true);
         return true;

      case UPDATE_5_MIN_MENU_ID:
         // Turning auto updates on schedules wxUpdateRadar for five minutes from now and also
         // refreshes at once.
         wxUpdate5 = !wxUpdate5;
         if (wxUpdate5) {
            wxAnimateHandler.postDelayed(wxUpdateRadar, 300000); // 5 minutes
            new AlertDialog.Builder(wxMap.getContext()).setTitle(R.string.radar_update_on_title)
                  .setIcon(R.drawable.weathertop_icon).setMessage(R.string.radar_update_on_message)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                     }
                  }).setCancelable(true).show();
            wxAnimateHandler.removeCallbacks(wxShowRadarResults);
            update(true);
         } else {
            // Turning auto updates off cancels the display of any radar fetch in progress and the
            // scheduled refresh.
            wxStopTileUpdate = true;
            wxAnimateHandler.removeCallbacks(wxUpdateRadar);
            new AlertDialog.Builder(wxMap.getContext()).setTitle(R.string.radar_update_off_title)
                  .setIcon(R.drawable.weathertop_icon).setMessage(R.string.radar_update_off_message)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                     }
                  }).setCancelable(true).show();
         }
         wxAnimate = false;
         return true;

      case OVERLAY_MENU_ID:
         // The selector gets the current choices; its reply is handled in onActivityResult.
         Intent in = new Intent(this, OverlaySelector.class);
         in.putExtra("wxRadar", wxRadar);
         in.putExtra("wxLightning", wxLightning);
         startActivityForResult(in, OVERLAY_LIST_ACTIVITY);
         return true;

      }
      return false;
   }

   private View.OnLongClickListener longClick = new View.OnLongClickListener() {
      public boolean onLongClick(View v) {
         // Long clicks on the map are consumed, so no further long-click handling follows.
         return v instanceof MapView;
      }
   };

   /**
    * Asks the application for a location and reads its last point. The map animates there, or a
    * dialog is shown when no point is known.
    */
   private void scrollToCurrentLocation() {
      ((HandWx) getApplication()).getLocation();
      GeoPoint point = ((HandWx) getApplication()).wxPoint;
      if (point != null) {
         wxMapController.animateTo(point);
      } else {
         new AlertDialog.Builder(wxMap.getContext()).setTitle(R.string.location_title).setIcon(
               R.drawable.weathertop_icon).setMessage(R.string.location_message).setPositiveButton(
               R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                  }
               }).setCancelable(true).show();

      }
   }

   /**
    * On cancel, stops animation and drops the pending frame, like other stop actions.
    */
   private DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
         wxAnimate = false;
         wxAnimateHandler.removeCallbacks(wxShowRadarResults);
      }
   };
}
