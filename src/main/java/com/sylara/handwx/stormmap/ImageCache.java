/*
 * Keeps radar tile images on external storage and indexes them in a SQLite table by file path,
 * URL, tile set and zoom. The constructor defines those columns, runs mksd and opens the database,
 * so every other method assumes the adapter stays open until close is called. put writes a tile's
 * bitmap and adds its row. get and getCachedTiles find files by URL, or by tile set and zoom.
 * deleteExpiredFiles removes the files and rows of tile sets that are no longer wanted.
 */
package com.sylara.handwx.stormmap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.sylara.handwx.db.DbAdapter;
import com.sylara.handwx.db.DbKey;
import com.sylara.handwx.util.Cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class ImageCache extends Cache {
	private static final String TAG = "HandWx - LRUTileCache";
	
	public ImageCache(Context c) {
		super(new File(Environment.getExternalStorageDirectory(), "HandWxRadarImageCache"));
		this.context = c;
		String tableName = "radar_cache";		
		DbKey filePathKey = new DbKey("filepath", "text");
		DbKey urlPathKey = new DbKey("url", "text");
		DbKey tilesetKey = new DbKey("tileset", "text");
		DbKey zoomKey = new DbKey("zoom", "integer");
		DbKey[] dbKeys = {filePathKey, urlPathKey, tilesetKey, zoomKey};		
		wxDbCache = new DbAdapter("handwx", tableName, dbKeys, this.context);
		mksd();
		wxDbCache.open(); 
	
	}
	
	/*
	 * put takes the Tile and stores the image on the sdcard file system.
	 * It records the URL/image pathname in a SQLite table to make it easy
	 * to retrieve the image.
	 */
	public boolean put(Tile tile) {
		boolean status = false;
		try {
			// Nothing is written unless the storage is a directory that is both readable and
			// writable; otherwise put returns false.
			if (sdcard != null &&
					sdcard.isDirectory() &&
					sdcard.canWrite() &&
					sdcard.canRead()) {
				String url = tile.getURL();
				Bitmap inBitmap = tile.getBitmap();
				// The image is written before its row is inserted, so a write that throws skips
				// createEntry and leaves no row. Encoding and I/O exceptions are swallowed and
				// reported only as false.
				String filename = getFilepath(url);
				writeImage(filename, inBitmap);
				ContentValues cv = new ContentValues();
				cv.put("url", url);
				cv.put("filepath", filename);
				cv.put("tileset", tile.getTileset());
				cv.put("zoom", tile.getZoom());
				wxDbCache.createEntry(cv);
				status = true;
			}
		} catch (UnsupportedEncodingException uee) {
		} catch (FileNotFoundException fnfe) {
		} catch (IOException ioe) {
		}
		return status;
	}
	
	public Bitmap get(Tile tile) {
		String url = tile.getURL();
		String filepath = wxDbCache.getEntry("filepath", "url", url);
		return loadBitmap(filepath);
	}
	
	public HashMap<String, String> getCachedTiles(String tileset, int zoom) {		
		HashMap<String, Object> cacheItems = new HashMap<String, Object>();
		cacheItems.put("tileset", tileset);
		cacheItems.put("zoom", zoom);
		// Selects rows that match both the tile set and the zoom, and maps each URL to its file
		// path. If the cursor is null or has no rows, the method returns null rather than an empty
		// map.
		Cursor c = wxDbCache.getEntryCursor(cacheItems);
		if (c != null) {
			if (c.moveToFirst()) {
				HashMap<String, String> tiles = new HashMap<String, String>();
				int rows = c.getCount();
				int urlColumn = c.getColumnIndexOrThrow("url");
				int filepathColumn = c.getColumnIndexOrThrow("filepath");
				for (int r = 0; r < rows; r++) {
					String url = c.getString(urlColumn);
					String filepath = c.getString(filepathColumn);
					tiles.put(url, filepath);
					c.moveToNext();
				}
				if (c != null) c.close();
				return tiles;
			}
			c.close();
		}
		return null;
	}
	
	/*
	 * Deletes the cached image files, and their database entries, that
	 * belong to any tile set not in the given list.
	 */
	
	public boolean deleteExpiredFiles(String[] tilesets) {
		StringBuffer query = new StringBuffer();
		Log.d(TAG, "Deleting expire files from cache...");
		for (int s = 0; s < tilesets.length; s++) {
			// Each name becomes a "tileset != ..." test with its single quotes doubled, and the
			// tests are joined by AND; for {"a", "b'c"} the clause is " tileset != 'a' AND
			// tileset != 'b''c'".
			query.append(" tileset != '" + String.valueOf(tilesets[s]).replace("'", "''") + "'");
			if (s < tilesets.length - 1) {
				query.append(" AND ");
			}
		}
		Log.d(TAG, "All expect list is: " + query.toString());
		// Get the list of tile images that we don't have in the list
		// above.
		Cursor c = wxDbCache.getColumn("filepath", query.toString());
		if (c != null) {
			if (c.moveToFirst()) {
				Log.d(TAG, "Got " + c.getCount() + " expired files.");
				int pathColumn = c.getColumnIndexOrThrow("filepath");
				for (int f = 0, rows = c.getCount(); f < rows; f++) {
					String filepath = c.getString(pathColumn);
					// Delete the file from disk.
					Log.d(TAG, "Deleting: " + filepath);
					File file = new File(filepath);
					file.delete();
					c.moveToNext();
				}
				c.close();
				// The same clause deletes the rows after their files have been removed. When no
				// row matches, nothing is deleted and the method returns false.
				return wxDbCache.delete(query.toString());
			}
			c.close();
		}
		return false;
	}
	
	public int countTilesetImages() {
		// Rows whose tile set is 'icon' are left out of the count.
		return wxDbCache.count("tileset != 'icon'");
	}
	
	public void close() {
		wxDbCache.close();
	}
}
