/*
 * Keeps the latest conditions for each user entry in a database table, with icon bitmaps kept as
 * files in a directory on external storage. addOrUpdate writes one row per entry id, storing
 * display phrases rather than raw values. It writes new icon files and deletes an old one once no
 * row names it. getConditions rebuilds objects from the rows, cleanExpiredConditions drops rows by
 * creation time, and close releases the database that the constructor opened.
 */
package com.sylara.handwx.currentconditions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sylara.handwx.Constants;
import com.sylara.handwx.db.DbAdapter;
import com.sylara.handwx.db.DbKey;
import com.sylara.handwx.util.Cache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ConditionsCache extends Cache {
	private static final String TAG = "HandWx - ConditionsCache";
	
	public ConditionsCache(Context context) {
		super(new File(Environment.getExternalStorageDirectory(), "HandWxConditionsIconCache"));
		this.context = context;
		final String database = "handwx";
		final String table = "conditions_cache";
		DbKey title = new DbKey("title", "text");
		DbKey icon = new DbKey("icon", "text");
		DbKey time = new DbKey("time", "text");
		DbKey temp = new DbKey("temperature", "text");
		DbKey summary = new DbKey("summary", "text");
		DbKey wind = new DbKey("wind", "text");
		DbKey humidity = new DbKey("humidity", "text");
		DbKey dewpoint = new DbKey("dewpoint", "text");
		DbKey pressure = new DbKey("pressure", "text");
		DbKey sunrise = new DbKey("sunrise", "text");
		DbKey sunset = new DbKey("sunset", "text");
		DbKey date = new DbKey("date_string", "integer"); 
		DbKey user_entry_id = new DbKey("user_entry_id", "integer");
		DbKey user_entry_key = new DbKey("user_entry_key", "text");
		DbKey creation_date = new DbKey("creation_date", "integer");
		DbKey filepath = new DbKey("filepath", "text");
		// The order of this array fixes the column positions that addOrUpdate and getConditions
		// read by index; after the _id at 0, user_entry_id is 1 and filepath is 15. date_string
		// holds the observation time in milliseconds.
		DbKey[] keys = {user_entry_id, user_entry_key, title, icon, time, temp, summary, wind, humidity, dewpoint, pressure, sunrise, sunset, date, filepath, creation_date};			
		this.wxDbCache = new DbAdapter(database, table, keys, this.context);
		mksd();
		// Opened here and held open until close is called.
		wxDbCache.open();
	}
	
	public void addOrUpdate(Conditions conditions, String user_entry_key, long creation_date) {
		 
		String url = conditions.getIcon_url();
		Bitmap bm = conditions.getIcon();
		String filename = getFilepath(url);
		// The entry id is the lookup key; a row is inserted only when no row has this id, and
		// otherwise the found row is updated in place.
		HashMap<String, Object> constraints = new HashMap<String, Object>();
		constraints.put("user_entry_id", conditions.getId());
		Cursor c = wxDbCache.getEntryCursor(constraints);
		ContentValues values = new ContentValues();
		// Title, time, wind, humidity and dew point are stored as finished phrases, sunrise and
		// sunset with their labels, and pressure alone as a raw value.
		values.put("title", conditions.getTitle_phrase());
		values.put("icon", conditions.getIcon_url());
		values.put("time", conditions.getTime_phrase());
		values.put("temperature", conditions.getTemperature());
		values.put("summary", conditions.getWeather_summary_phrase());
		values.put("wind", conditions.getWind_phrase());
		values.put("humidity", conditions.getHumidity_phrase());
		values.put("dewpoint", conditions.getDewPoint_phrase());
		values.put("pressure", conditions.getPressure());
		values.put("sunrise", conditions.getSunrise());
		values.put("sunset", conditions.getSunset());
		values.put("date_string", conditions.getOb_date().getTime());
		values.put("user_entry_id", conditions.getId());
		values.put("user_entry_key", user_entry_key);
		values.put("filepath", filename);	
		values.put("creation_date", creation_date);

		if (c != null && c.moveToFirst()) {
			
			// Index 0 is the row's _id, and index 15 below is the filepath the row had.
			wxDbCache.updateEntry(c.getInt(0), values);
			String filepath = c.getString(15);
			// When the icon url maps to the same filepath, no image is written and the file is
			// kept, because the updated row still names it.
			if (!filepath.equals(filename)) {
				try {
					// The new icon goes to the new filepath that the row now names. A failed
					// image write is ignored, and the row update above still stands.
					writeImage(filename, bm);
				} catch (IOException ex) {
				}				
			}
			c.close();
			HashMap<String, Object> sameFile = new HashMap<String, Object>();
			sameFile.put("filepath", filepath);
			c = wxDbCache.getEntryCursor(sameFile);
			// The old icon file is deleted only when no row names its filepath any more.
			if (c == null || c.getCount() == 0) {
				File file = new File(filepath);
				file.delete();
			}
			if (c != null)
				c.close();
		}
		else {
			wxDbCache.createEntry(values);				
			try {
				writeImage(filename, bm);
			} catch (IOException ex) {
			}
		}
	}

	public void cleanExpiredConditions(long now) {
		// Deletes rows created more than one hour before now.
		String where = "creation_date<" + (now - 60 * Constants.minute);
		// now must use the same time units as the creation_date values passed to addOrUpdate.
		wxDbCache.delete(where);
	}
	
	public List<Conditions> getConditions() {
		Conditions con;
		List<Conditions> conditions = new ArrayList<Conditions>();
		Cursor c = wxDbCache.getCursor();
		// Rows come back in cursor order; callers can sort them with Conditions.compareTo.
		if (c != null && c.moveToFirst()) {
			int count = c.getCount();
			for (int i=0; i<count; i++) {
				con = new Conditions();
				con.setId(c.getLong(1));
				// The stored title already carries any " (Current Location)" suffix, and
				// getTitle_phrase won't add it twice.
				con.setTitle(c.getString(3));				
				con.setIcon_url(c.getString(4));
				// Setting the stored phrases makes the phrase getters return them directly; units
				// are not stored, so they stay empty.
				con.setTime_phrase(c.getString(5));
				con.setTemperature(c.getString(6));
				con.setWeather_summary(c.getString(7));
				con.setWind_phrase(c.getString(8));
				con.setHumidity_phrase(c.getString(9));				
				con.setDewPoint_phrase(c.getString(10));
				con.setPressure(c.getString(11));
				// Stored from getSunrise/getSunset, so the labels are already there.
				con.sunrise = c.getString(12);
				con.sunset = c.getString(13);
				con.setOb_date(new Date(c.getLong(14)));
				// The icon is read back from the stored filepath, not fetched from the url.
				con.setIcon(loadBitmap(c.getString(15)));
				conditions.add(con);
				c.moveToNext();
			}
			c.close();
		}
		else if (c != null) {
			c.close();
		}
		return conditions;
	}
	
	public void close() {
		wxDbCache.close();
	}
}
