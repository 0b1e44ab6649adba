/*
 * Runs a background service that keeps the radar image cache pruned. onCreate opens an ImageCache
 * and schedules cleanRadar two minutes later on a Handler. Each run downloads a comma-separated
 * list of tile set names and deletes expired files against it. It reschedules itself every
 * cleanInterval while images remain; otherwise it closes the cache and stops the service.
 */
package com.sylara.handwx;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.sylara.handwx.stormmap.ImageCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class RadarCacheService extends Service {
	public static final String TAG = "HandWx RadarCacheService";
	// Update loop constants
	public static final long cleanInterval = 15 * Constants.minute;
	/**
	 * The Handler is shared by onCreate, onDestroy and cleanRadar, so removeCallbacks can cancel
	 * the single pending run.
	 */
	Handler cleanHandler = new Handler();
	ImageCache wxLRUCache;

	@Override
	public void onCreate() {
		super.onCreate();
		// initialize the cache
		wxLRUCache = new ImageCache(this);
		// lets clean the cache
		cleanHandler.removeCallbacks(cleanRadar);
		// Wait 2 minutes and then start making sure the cache is clean
		cleanHandler.postDelayed(cleanRadar, 2 * Constants.minute);
		Log.d(TAG, "Cache service clean posted.");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopped from outside while tiles remain: the pending clean goes with the service.
		cleanHandler.removeCallbacks(cleanRadar);
		wxLRUCache.close();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	Runnable cleanRadar = new Runnable() {
		public void run() {
			Log.d(TAG, "Downloading tile set list.");
			String tileSetListURL = getResources().getString(R.string.wdt_url)
					+ "data/tileSetNames.csv";
			// The loop ends once any text is read, on the first exception, or when trys exceeds 5.
			// With empty responses every time, that is seven attempts, at trys 0 through 6.
			boolean retry = true;
			int trys = 0;
			StringBuffer text = new StringBuffer();
			URL url;
			while (retry) {
				try {
					url = new URL(tileSetListURL);
					URLConnection urlConnection = url.openConnection();
					urlConnection.connect();
					InputStream is = urlConnection.getInputStream();
					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(is), Constants.IO_BUFFER_SIZE);
					String line;
					while ((line = buffer.readLine()) != null) {
						// Lines are joined with no separator, so only commas split the names.
						text.append(line);
					}

					buffer.close();
					is.close();
					if (text.length() > 0 || trys > 5) {
						retry = false;
					}
					trys++;
				} catch (MalformedURLException e) {
					Log.d(TAG, "Cache service unable to get tile set list. "
							+ e.toString());
					retry = false;
				} catch (IOException e) {
					Log.d(TAG, "Cache service unable to get tile set list. "
							+ e.toString());
					retry = false;
				}
			}
			// After a failed download the text is empty, and split yields one empty name.
			String[] tilesets = text.toString().split(",");
			// parsed tile set list
			wxLRUCache.deleteExpiredFiles(tilesets);
			int tile_images = wxLRUCache.countTilesetImages();
			if (tile_images > 0) {
				// Removing first keeps at most one clean run queued.
				cleanHandler.removeCallbacks(cleanRadar);
				Log.d(TAG, "" + tile_images
						+ " images remain in the cache.  Posting a clean operation.");
				cleanHandler.postDelayed(cleanRadar, cleanInterval);
			} else {
				wxLRUCache.close();
				// stopSelf leads to onDestroy, which also closes the cache.
				stopSelf();
			}
		}
	};
}
