/*
 * Caches daily forecasts in the "daily_forecast_cache" table through DbAdapter, and keeps forecast
 * icons as image files through the Cache parent. Rows are keyed by a user entry id and key, plus
 * the forecast's valid date. addOrUpdate writes a forecast by copying its fields reflectively.
 * getForecasts rebuilds forecasts from column positions, ordered by valid date, and reloads each
 * icon from its file path. getCreationTime reports when an entry's rows were written, and addIcons
 * saves icon bitmaps that no row points to yet. The constructor opens the database, and close
 * releases it.
 */
package com.sylara.handwx.dailyforecast;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sylara.handwx.db.DbAdapter;
import com.sylara.handwx.db.DbKey;
import com.sylara.handwx.util.Cache;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DailyForecastCache extends Cache {

	public DailyForecastCache(Context mContext) {
		super(new File(Environment.getExternalStorageDirectory(), "HandWxForecastIconCache"));
		this.context = mContext;
		String database = "handwx";
		String table = "daily_forecast_cache";
		DbKey title = new DbKey("title", "text");
		DbKey date_string = new DbKey("date_string", "text");
		DbKey high = new DbKey("high", "text");
		DbKey low = new DbKey("low", "text");
		DbKey wind = new DbKey("wind", "text");
		DbKey pop = new DbKey("pop", "text");
		DbKey summary = new DbKey("summary", "text");
		DbKey icon_url = new DbKey("icon_url", "text");
		DbKey valid_date = new DbKey("valid_date", "integer");
		DbKey creation_date = new DbKey("creation_date", "integer");
		DbKey user_entry_id = new DbKey("user_entry_id", "integer");
		DbKey user_entry_key = new DbKey("user_entry_key", "text");
		DbKey filepath = new DbKey("filepath", "text");
		// getForecasts reads columns by position: title at 3 through summary at 11, and filepath
		// at 13. addOrUpdate treats column 0 as the row id, so this array order must not change.
		DbKey[] keys = { user_entry_id, user_entry_key, title, icon_url,
				valid_date, date_string, high, low, wind, pop, summary,
				creation_date, filepath };
		wxDbCache = new DbAdapter(database, table, keys, context);
		this.mksd();
		wxDbCache.open();

	}

	/**
	 * A row matching the same id, key and valid_date is updated in place. Otherwise a new row is
	 * created, so each entry holds at most one forecast per day.
	 */
	public void addOrUpdate(long user_entry_id, String user_entry_key,
			long creation_time, DailyForecast forecast) {
		String filename = getFilepath(forecast.getIcon_url());
		HashMap<String, Object> constraints = new HashMap<String, Object>();
		constraints.put("user_entry_id", user_entry_id);
		constraints.put("user_entry_key", user_entry_key);
		constraints.put("valid_date", forecast.getValid_date());
		Cursor c = wxDbCache.getEntryCursor(constraints);
		ContentValues values = new ContentValues();
		values.put("user_entry_id", user_entry_id);
		values.put("user_entry_key", user_entry_key);
		try {
			Class<?> clazz = forecast.getClass();
			// Each declared DailyForecast field whose value is a String or a boxed long is written
			// under a column of the same name. Place and Bitmap fields are skipped by type, and
			// null strings are skipped too, so field names must match column names.
			Field[] fields = clazz.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				String name = fields[i].getName();
				fields[i].setAccessible(true);
				if (name.equals("temp")) {
					continue;
				}
				Object v = fields[i].get(forecast);
				if (v instanceof String) {
					String value = (String) v;
					values.put(name, value);
				} else if (v instanceof Long) {
					long value = (Long) v;
					values.put(name, value);
				}
			}
			values.put("creation_date", creation_time);
			values.put("filepath", getFilepath(forecast.getIcon_url()));
			// After the update, a second lookup searches for any row using the same icon path. The
			// file is deleted only when that lookup yields no cursor.
			if (c != null && c.moveToFirst()) { // updating an entry
				wxDbCache.updateEntry(c.getInt(0), values);
				HashMap<String, Object> sameFile = new HashMap<String, Object>();
				sameFile.put("filepath", filename);
				// The first cursor is closed before c is reassigned; the finally block closes
				// whichever cursor c holds last.
				c.close();
				c = wxDbCache.getEntryCursor(sameFile);
				if (c == null) {
					File file = new File(filename);
					file.delete();
				} else {
					c.close();
				}

			} else {
				wxDbCache.createEntry(values);
			}
		} catch (IllegalAccessException e) {
			// won't happen since we call setAccessible
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	/**
	 * Returns forecasts in ascending valid_date order, or an empty list when nothing matches. The
	 * icon is loaded from the stored filepath column, while creation_date is not copied back.
	 */
	public List<DailyForecast> getForecasts(long id, String key) {
		List<DailyForecast> forecasts = new ArrayList<DailyForecast>();
		HashMap<String, Object> constraints = new HashMap<String, Object>();
		constraints.put("user_entry_id", id);
		constraints.put("user_entry_key", key);
		Cursor c = wxDbCache.getEntryCursorOrderBy(constraints, "valid_date");
		if (c != null && c.moveToFirst()) {
			int count = c.getCount();
			for (int f = 0; f < count; f++) {
				DailyForecast forecast = new DailyForecast();
				forecast.setTitle(c.getString(3));
				forecast.setIcon_url(c.getString(4));
				forecast.setValid_date(c.getLong(5));
				forecast.setDate_string(c.getString(6));
				forecast.setHigh(c.getString(7));
				forecast.setLow(c.getString(8));
				forecast.setWind(c.getString(9));
				forecast.setPop(c.getString(10));
				forecast.setSummary(c.getString(11));
				forecast.setIcon(loadBitmap(c.getString(13)));
				forecasts.add(forecast);
				c.moveToNext();
			}
			c.close();
		} else {
			if (c != null)
				c.close();
		}
		return forecasts;
	}

	public long getCreationTime(long id, String key) {
		HashMap<String, Object> constraints = new HashMap<String, Object>();
		constraints.put("user_entry_id", id);
		constraints.put("user_entry_key", key);
		Cursor c = wxDbCache.getEntryCursor(constraints);
		long ct;
		if (c == null) {
			// A far-future sentinel is returned when no row matches. Only the first matching row's
			// creation_date is read.
			ct = 9999999999999L;
		} else if (!c.moveToFirst()) {
			c.close();
			ct = 9999999999999L;
		} else {
			int index = c.getColumnIndexOrThrow("creation_date");
			ct = c.getLong(index);
			c.close();
		}
		return ct;
	}

	/**
	 * An icon file is written only when no row already records a filepath for that URL. A failed
	 * write is ignored, leaving that icon without a file.
	 */
	public void addIcons(HashMap<String, Bitmap> icons) {
		Iterator<String> iconsIt = icons.keySet().iterator();
		while (iconsIt.hasNext()) {
			String url = iconsIt.next();
			String filepath = wxDbCache.getEntry("filepath", "icon_url", url);
			if (filepath == null) {
				filepath = getFilepath(url);
				try {
					writeImage(filepath, icons.get(url));
				} catch (IOException e) {
				}
			}
		}
	}

	public void close() {
		wxDbCache.close();
	}

}
