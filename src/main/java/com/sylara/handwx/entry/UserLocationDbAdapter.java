/*
 * Stores saved user locations in one private SQLite table, opened or created by open(), which must
 * run before any other method because every query goes through the handle it sets. Rows are
 * written as ten text columns, and read back either as cursors or as UserLocation objects filled
 * by column name. add() reuses the row id of an existing row that matches every non-null field of
 * the location and inserts only when none matches. addOrUpdateCurrentLocation() keeps row 1 as the
 * current location, overwriting it in place.
 */
package com.sylara.handwx.entry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class UserLocationDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ZIP = "zip";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON = "lon";
	public static final String KEY_ADDRESS = "address"; 
	public static final String KEY_CITY = "city"; 
	public static final String KEY_STATE = "state";
	public static final String KEY_SEARCH = "search";
	public static final String KEY_KEY = "key";

	private static final String DATABASE_NAME = "handwx";
	private static final String DATABASE_TABLE = "user_entry";
	private static final int DATABASE_VERSION = 2;

	/**
	 * The create statement uses "if not exists", so open() can run it on every call without
	 * touching stored rows.
	 */
	private static final String DATABASE_CREATE =
		"create table if not exists user_entry (_id integer primary key autoincrement, "
		+ "type text not null, " 
		+ "lat text,"
		+ "lon text, "
		+ "address text, "
		+ "city text,"
		+ "state text, "
		+ "zip text, "
		+ "key text, "
		+ "search text not null"
		+ ");";

	private final Context mCtx;

	private SQLiteDatabase mDb;

	public UserLocationDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public UserLocationDbAdapter open() {
		// Each call opens a new handle and replaces the old one, so close() only closes the most
		// recent handle.
		mDb = mCtx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		mDb.execSQL(DATABASE_CREATE);
		return this;
	}

	public void close() {
		mDb.close();
	}

	/**
	 * Returns the new row id from insert, or -1 when the insert fails, for example when type or
	 * search is null, since both columns are not null.
	 */
	public long createUserLocation(String type, String lat, String lon, String address, String city, String state, String zip, String search, String key) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_LAT, lat);
		initialValues.put(KEY_LON, lon);
		initialValues.put(KEY_ADDRESS, address);
		initialValues.put(KEY_CITY, city);
		initialValues.put(KEY_STATE, state);
		initialValues.put(KEY_ZIP, zip);
		initialValues.put(KEY_SEARCH, search);
		initialValues.put(KEY_KEY, key);

		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteUserLocation(long rowId) {
		// True only when a row with this id existed and was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	public boolean deleteUserLocations() {
		// Deletes every row and reports true if there was at least one.
		return mDb.delete(DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * The search string is used directly as the where clause and order_key as the order by; null
	 * for either means all rows in storage order.
	 */
	public Cursor fetchUserLocations(String search_key, String order_key) {
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TYPE, KEY_LAT, KEY_LON, KEY_ADDRESS, KEY_CITY, KEY_STATE, KEY_ZIP, KEY_SEARCH, KEY_KEY},
			search_key, null, null, null, order_key);
	}
	public Cursor fetchUserLocationCursor(long rowId)
	throws SQLException {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TYPE, KEY_LAT, KEY_LON, KEY_ADDRESS, KEY_CITY, KEY_STATE, KEY_ZIP, KEY_SEARCH, KEY_KEY},
			KEY_ROWID + "=" + rowId, null, null, null, null, null);
		// A non-null result is already positioned on its first row, so callers can read columns at
		// once; no match yields null and the cursor is closed here.
		if ((mCursor.getCount() == 0) || !mCursor.moveToFirst()) {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}	
		return mCursor;
	}
	public UserLocation fetchUserLocation(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TYPE, KEY_LAT, KEY_LON, KEY_ADDRESS, KEY_CITY, KEY_STATE, KEY_ZIP, KEY_SEARCH, KEY_KEY},
			KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor.getCount() != 0 && mCursor.moveToFirst()) {
			UserLocation ue = new UserLocation();
			ue.setId(rowId);
			String [] names = mCursor.getColumnNames();
			// Each column value is copied as a string under its column name, so ue.get(KEY_ZIP)
			// returns the stored zip text.
			for (int i=0; i<names.length; i++) {
				ue.put(names[i], mCursor.getString(i));
			}
			mCursor.close();
			return ue;
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return null;
	}
	public Cursor fetchUserLocation(UserLocation ue) throws SQLException {

		Cursor mCursor;
		// Builds a where clause with one equality term and one bound argument per non-null field.
		// For example, type "zip", zip "12345" and search "abc" give "type=? AND zip=? AND search
		// like ?" with arguments "zip", "12345", "%abc%", so search matches as a substring.
		StringBuffer where = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		// search on all non null columns in hash
		if (ue.get(KEY_TYPE) != null) {
			where.append(KEY_TYPE + "=?");
			args.add(ue.get(KEY_TYPE));
		}
		if (ue.get(KEY_LAT) != null) {
			where.append(" AND " + KEY_LAT + "=?");
			args.add(ue.get(KEY_LAT));
		}
		if (ue.get(KEY_LON) != null) {
			where.append(" AND " + KEY_LON + "=?");
			args.add(ue.get(KEY_LON));
		}
		if (ue.get(KEY_ADDRESS) != null) {
			where.append(" AND " + KEY_ADDRESS + "=?");
			args.add(ue.get(KEY_ADDRESS));
		}
		if (ue.get(KEY_CITY) != null) {
			where.append(" AND " + KEY_CITY + "=?");
			args.add(ue.get(KEY_CITY));
		}
		if (ue.get(KEY_STATE) != null) {
			where.append(" AND " + KEY_STATE + "=?");
			args.add(ue.get(KEY_STATE));
		}
		if (ue.get(KEY_ZIP) != null) {
			where.append(" AND " + KEY_ZIP + "=?");
			args.add(ue.get(KEY_ZIP));
		}
		if (ue.get(KEY_KEY) != null) {
			where.append(" AND " + KEY_KEY + "=?");
			args.add(ue.get(KEY_KEY));
		}
		if (ue.get(KEY_SEARCH) != null) {
			where.append(" AND " + KEY_SEARCH + " like ?");
			args.add("%" + ue.get(KEY_SEARCH) + "%");
		}

		mCursor = mDb.query(false, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TYPE, KEY_LAT, KEY_LON, KEY_ADDRESS, KEY_CITY, KEY_STATE, KEY_ZIP, KEY_SEARCH, KEY_KEY},
			where.toString(), args.toArray(new String[args.size()]), null, null, null, null);

		// Same contract as the row-id lookup: a cursor on the first match, which the caller must
		// close, or null.
		if ((mCursor.getCount() == 0) || !mCursor.moveToFirst()) {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}
		return mCursor;
	}

	public boolean updateUserLocation(long rowId, String type, String lat, String lon, String address, String city, String state, String zip, String search, String key) {
		ContentValues args = new ContentValues();
		args.put(KEY_TYPE, type);
		args.put(KEY_LAT, lat);
		args.put(KEY_LON, lon);
		args.put(KEY_ADDRESS, address);
		args.put(KEY_CITY, city);
		args.put(KEY_STATE, state);
		args.put(KEY_ZIP, zip);
		args.put(KEY_SEARCH, search);
		args.put(KEY_KEY, key);

		// Every column is overwritten, so a null argument clears that column; true only if row
		// rowId exists.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Row 1 is reserved for the current location; the returned id is 1 whenever that row already
	 * exists.
	 */
	public long addOrUpdateCurrentLocation(UserLocation user_location) {
		long currentLocation = 1;

		UserLocation cur = fetchUserLocation(currentLocation);
		if (cur == null) {
			// insert the current location entry
			return add(user_location);
		} else {
			// A favorite saved before any current location holds row 1: it keeps its place in a
			// new row before row 1 becomes the current location.
			if (!"location".equals(cur.get(KEY_TYPE))) {
				createUserLocation(cur);
			}
			// update the current location entry
			updateUserLocation(currentLocation, user_location.get(KEY_TYPE), user_location.get(KEY_LAT), user_location.get(KEY_LON), user_location.get(KEY_ADDRESS),
				user_location.get(KEY_CITY), user_location.get(KEY_STATE), user_location.get(KEY_ZIP), user_location.get(KEY_SEARCH), user_location.getKey());
			return currentLocation;
		}
	}

	public long add(UserLocation userLocation) {
// return the row id of a matching location, otherwise add a new user location
		Cursor c = fetchUserLocation(userLocation);
		if (c != null) {
			// found it so return its row id
			long rowId = c.getLong(0);
			c.close();
			return rowId;
		} else {
			// cursor is null so not found so add a new row
			long rowId = createUserLocation(userLocation);
			return rowId;
		}
	}
	public long createUserLocation(UserLocation userLocation) {
		return createUserLocation(userLocation.get(KEY_TYPE), userLocation.get(KEY_LAT), userLocation.get(KEY_LON), userLocation.get(KEY_ADDRESS),
			userLocation.get(KEY_CITY), userLocation.get(KEY_STATE), userLocation.get(KEY_ZIP), userLocation.get(KEY_SEARCH), userLocation.getKey());
	}
	public int countUserLocations() {
		// Counts by loading every row id; an empty table gives 0.
		Cursor c = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID}, null, null, null, null, null);
		if (c == null) {
			return 0;
		} else if (!c.moveToFirst()) {
			c.close();
			return 0;
		}
		int count = c.getCount();
		c.close();
		return count;
	}
}
