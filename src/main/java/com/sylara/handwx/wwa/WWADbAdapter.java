package com.sylara.handwx.wwa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stores parsed hazards in the "hazards" table of the "handwx" database. Times are milliseconds
 * since the epoch.
 */
public class WWADbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_INFO_ID = "info_id";
	public static final String KEY_USER_ENTRY_ID = "user_entry_id";
	public static final String KEY_ZIPCODE = "zipcode";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_TITLE = "title";
	public static final String KEY_WWA = "wwa";
	public static final String KEY_TEXT = "text";
	public static final String KEY_EXPIRES = "expires";
	public static final String KEY_EXPIRES_DATE = "expires_date";
	public static final String KEY_CREATED = "created";
	public static final String KEY_MODIFIED = "modified";

	private static final String DATABASE_NAME = "handwx";
	private static final String DATABASE_TABLE = "hazards";
	private static final int DATABASE_VERSION = 2;
	/**
	 * "if not exists" makes open() safe to repeat. It also means a changed column list is never
	 * applied to a table that already exists.
	 */
	private static final String DATABASE_CREATE = "create table if not exists " + DATABASE_TABLE + " (_id integer primary key autoincrement, " + "info_id text not null, user_entry_id integer not null, " + "zipcode text not null, location text not null,"
			+ "title text not null, wwa text not null, text text not null, expires text not null, expires_date integer not null," + "created integer not null, modified integer not null);";

	private SQLiteDatabase mDb;

	private final Context mCtx;

	public WWADbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public WWADbAdapter open() {
		// Must be called before any other method, since every query uses mDb.
		mDb = mCtx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		mDb.execSQL(DATABASE_CREATE);
		return this;
	}

	public void close() {
		mDb.close();
	}

	/**
	 * Create a new hazard using the parameters provided. If the hazard is successfully created return the new rowId for that hazard, otherwise return a -1 to indicate failure.
	 */
	public long createHazard(String info_id, long user_entry_id, String zipcode, String location, String title, String wwa, String text, String expires) {
		ContentValues initialValues = new ContentValues();

		// created and modified get the same instant on insert.
		long now = System.currentTimeMillis();

		initialValues.put(KEY_INFO_ID, info_id);
		initialValues.put(KEY_USER_ENTRY_ID, user_entry_id);
		initialValues.put(KEY_ZIPCODE, zipcode);
		initialValues.put(KEY_LOCATION, location);
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_WWA, wwa);
		initialValues.put(KEY_TEXT, text);
		initialValues.put(KEY_EXPIRES, expires);
		// An expires value that does not parse makes NWSDateStringToDate return null. getTime then
		// throws NullPointerException before anything is inserted.
		initialValues.put(KEY_EXPIRES_DATE, NWSDateStringToDate(expires).getTime());

		initialValues.put(KEY_MODIFIED, now);
		initialValues.put(KEY_CREATED, now);

		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the hazard with the given rowId
	 * 
	 * @param rowId
	 *            id of hazard to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteHazard(long rowId) {

		// rowId is a long concatenated into the clause, so no quoting is needed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Delete the hazards with the given location ID
	 * 
	 * @param rowId
	 *            user entry id whose hazards are deleted
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteHazardByLocationID(long rowId) {

		// Despite the parameter name, this matches user_entry_id, removing every hazard for that
		// location.
		return mDb.delete(DATABASE_TABLE, KEY_USER_ENTRY_ID + "=" + rowId, null) > 0;
	}

	/**
	 * Delete all hazards
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteHazards() {

		return mDb.delete(DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * Delete all hazards that have expired
	 * 
	 * @param date
	 *            hazards expiring before this time are deleted
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteExpiredHazards(long date) {

		// Strictly less than, so a hazard whose expires_date equals date is kept.
		return mDb.delete(DATABASE_TABLE, KEY_EXPIRES_DATE + "<" + date, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all hazards in the database
	 * 
	 * @return Cursor over all hazards
	 */
	public Cursor fetchAllHazards() {
		// This projection includes expires_date; the fetchHazard variants omit it.
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_INFO_ID, KEY_USER_ENTRY_ID, KEY_ZIPCODE, KEY_LOCATION, KEY_TITLE, KEY_WWA, KEY_TEXT, KEY_EXPIRES, KEY_MODIFIED, KEY_CREATED,
				KEY_EXPIRES_DATE }, null, null, null, null, null);
	}

	/**
	 * Return a Cursor over the list of all hazards in the database for a user
	 * entry id
	 * 
	 * @return Cursor over all hazards
	 */
	public Cursor fetchAllHazards(long user_entry_id) {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_INFO_ID, KEY_USER_ENTRY_ID, KEY_ZIPCODE, KEY_LOCATION, KEY_TITLE, KEY_WWA, KEY_TEXT, KEY_EXPIRES, KEY_MODIFIED, KEY_CREATED,
				KEY_EXPIRES_DATE }, KEY_USER_ENTRY_ID + "=" + user_entry_id, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the hazard that matches the given rowId
	 * 
	 * @param rowId
	 *            id of hazard to retrieve
	 * @return Cursor positioned to matching hazard, or null if not found
	 */
	public Cursor fetchHazard(long rowId) throws SQLException {

		// distinct is true. The returned cursor is already on its first row, and the caller must
		// close it. With no match the cursor is closed here and null is returned.
		Cursor result = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_INFO_ID, KEY_USER_ENTRY_ID, KEY_ZIPCODE, KEY_LOCATION, KEY_TITLE, KEY_WWA, KEY_TEXT, KEY_EXPIRES, KEY_MODIFIED,
				KEY_CREATED }, KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if ((result.getCount() == 0) || !result.moveToFirst()) {
			if (result != null) {
				result.close();
			}

			result = null;
		}
		return result;
	}

	/**
	 * Return a Cursor positioned at the hazard that matches the given
	 * information id
	 * 
	 * @param info_id
	 *            information id of hazard to retrieve
	 * @return Cursor positioned to matching hazard, or null if not found
	 */
	public Cursor fetchHazard(String info_id) throws SQLException {

		// The info_id is bound as an argument, so any characters in it are matched literally.
		Cursor result = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_INFO_ID, KEY_USER_ENTRY_ID, KEY_ZIPCODE, KEY_LOCATION, KEY_TITLE, KEY_WWA, KEY_TEXT, KEY_EXPIRES, KEY_MODIFIED,
				KEY_CREATED }, KEY_INFO_ID + "=?", new String[] { info_id }, null, null, null, null);
		if ((result.getCount() == 0) || !result.moveToFirst()) {
			if (result != null) {
				result.close();
			}

			result = null;
		}
		return result;
	}

	/**
	 * Update the data associated with the hazard
	 * 
	 * @param rowId
	 *            id of hazard to update
	 * @param title
	 *            value to set hazard title to
	 * @param text
	 *            value to set hazard text to
	 * @return true if the hazard was successfully updated, false otherwise
	 */
	public boolean updateHazard(long rowId, String info_id, int user_entry_id, String zipcode, String location, String title, String wwa, String text, String expires) {

		ContentValues args = new ContentValues();

		// created is not touched, so it keeps the original insert time.
		long now = System.currentTimeMillis();

		args.put(KEY_INFO_ID, info_id);
		args.put(KEY_USER_ENTRY_ID, user_entry_id);
		args.put(KEY_ZIPCODE, zipcode);
		args.put(KEY_LOCATION, location);
		args.put(KEY_TITLE, title);
		args.put(KEY_WWA, wwa);
		args.put(KEY_TEXT, text);
		args.put(KEY_EXPIRES, expires);
		args.put(KEY_MODIFIED, now);
		// The same parse as createHazard. An unparseable expires throws before the update runs.
		args.put(KEY_EXPIRES_DATE, NWSDateStringToDate(expires).getTime());

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Parses in the device's default time zone. For example, "2010-03-04 18:00:00" gives 18:00
	 * local time. Text after the seconds is ignored. Input that does not match the pattern returns
	 * null.
	 */
	public Date NWSDateStringToDate(String dateAsString) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.parse(dateAsString, new ParsePosition(0));
	}


	public int countHazards() {
		// Counts by reading every row id rather than with a COUNT query.
		Cursor c = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID }, null, null, null, null, null);
		if (c == null) {
			return 0;
		}

		// An empty table returns 0 here after closing the cursor.
		if (!c.moveToFirst()) {
			// empty cursor.
			c.close();
			return 0;
		}
		int count = c.getCount();
		c.close();
		return count;
	}
	
	
	public int countHazards(long user_entry_id) {
		// The same count, limited to one user entry id.
		Cursor c = fetchAllHazards(user_entry_id);
		if (c == null) {
			return 0;
		}

		if (!c.moveToFirst()) {
			// empty cursor.
			c.close();
			return 0;
		}
		
		int count = c.getCount();
		c.close();
		return count;
	}
	
}
