/*
 * Wraps one SQLite table in an app-private database whose columns come from a DbKey array. open()
 * must run first: it creates the database handle kept in wxDb until close(), and creates the table
 * with an autoincrement _id column plus one non-null column per key. Queries select either _id
 * plus every key column or the key columns alone. Filters are either a map of column-value pairs
 * joined with AND, or a where string the caller passes.
 */
package com.sylara.handwx.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DbAdapter {

	private static final String TAG = "HandWxDbAdapter";
	String table;
	String database;
	DbKey[] wxKeys;
	Context wxContext;
	/**
	 * Set by open(); every other method uses it, so calls before open() or after close() fail.
	 */
	private SQLiteDatabase wxDb;

	public DbAdapter(String database, String table, DbKey[] wxKeys,
			Context wxContext) {
		this.database = database;
		this.table = table;
		this.wxKeys = wxKeys;
		this.wxContext = wxContext;
	}

	// ---opens the db---
	public DbAdapter open() {
		wxDb = wxContext.openOrCreateDatabase(database, Context.MODE_PRIVATE,
				null);
		// Example: keys city text and state text on table loc give create table if not exists loc
		// (_id integer primary key autoincrement , city text not null, state text not null). With
		// if not exists, a table that is already there keeps its old columns.
		StringBuffer create = new StringBuffer("create table if not exists "
				+ table + " (_id integer primary key autoincrement ");
		for (int i = 0; i < wxKeys.length; i++) {
			DbKey key = wxKeys[i];
			create = create.append(", " + key.getColumn() + " "
					+ key.getType() + " not null");
		}
		create.append(")");
		wxDb.execSQL(create.toString());
		return this;
	}

	// ---closes the db---
	public void close() {
		wxDb.close();
	}

	// ---inserts a user entry in the database---
	public long createEntry(ContentValues values) {		
		// Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example when a
		// not-null key column is missing from values.
		return wxDb.insert(table, null, values);
	}

	// ---updates an entry in the database---
	public long updateEntry(long id, ContentValues values) {
		// Returns the number of rows changed, which is zero when no row has this _id.
		return wxDb
				.update(table, values, "_id=" + id, null);
	}

	// ---deletes an entry---
	public boolean deleteEntry(String column, Object value) {
		// The value is turned into text by String.valueOf and bound as an argument; the result is
		// true only if at least one row was removed.
		return wxDb.delete(
				table,
				column + "=?",
				new String[] { String.valueOf(value) }) > 0;
	}

	// ---retrieves all the entries---
	public Cursor getCursor() {
		// Rows come back sorted by the user_entry_id column, so the table must have that column.
		return wxDb.query(table, getKeyStrings(), null, null, null, null,
				"user_entry_id");
	}

	/**
	 * Returns column from the first row whose key equals value, or null when nothing matches;
	 * column must be a key column, because the cursor does not select _id.
	 */
	public String getEntry(String column, String key, String value) {
		String val = null;
		Cursor c = getEntryCursor(key, value);
		if (c == null)
			return val;
		if (!c.moveToFirst()) {
			c.close();
			return val;
		}
		int index = c.getColumnIndexOrThrow(column);
		val = c.getString(index);
		c.close();
		return val;
	}

	public String[] getKeyStrings() {
		// One slot longer than the key array so that _id comes first: keys city and state give
		// {_id, city, state}.
		String[] keys = new String[wxKeys.length + 1];
		keys[0] = "_id";
		for (int i = 1; i < keys.length; i++)
			keys[i] = wxKeys[i - 1].getColumn();
		return keys;
	}

	public DbKey[] getKeys() {
		return wxKeys;
	}

	public Cursor getEntryCursor(HashMap<String, Object> entries) {
		return getEntryCursorOrderBy(entries, null);
	}

	/**
	 * Conditions follow the map's iteration order. For example, {city="Salem", n=5} gives city=?
	 * AND n=5 with args ["Salem"]. An empty map gives an empty selection, so every row is
	 * returned.
	 */
	public Cursor getEntryCursorOrderBy(HashMap<String, Object> entries,
			String order_by) {
		String[] k = getKeyStrings();
		StringBuffer q = new StringBuffer();
		// string values are bound as arguments rather than quoted into the clause
		ArrayList<String> args = new ArrayList<String>();
		Iterator<String> c = entries.keySet().iterator();
		while (c.hasNext()) {
			String con = c.next();
			Object vobj = entries.get(con);
			if (vobj instanceof String) {
				String vstr = (String) vobj;
				q.append(con
						+ "=?");
				args.add(vstr);
				if (c.hasNext())
					q.append(" AND ");
			} else if (vobj instanceof Integer) {
				Integer vint = (Integer) vobj;
				q.append(con
						+ "="
						+ vint.toString());
				if (c.hasNext())
					q.append(" AND ");
			} else if (vobj instanceof Long) {
				Long vlong = (Long) vobj;
				q.append(con
						+ "="
						+ vlong.toString());
				if (c.hasNext())
					q.append(" AND ");
			}
		}
		return wxDb.query(table, k, q.toString(),
				args.toArray(new String[args.size()]), null, null, order_by);
	}

	public Cursor getEntryCursor(String key, String value) {
		String[] k = new String[wxKeys.length];
		for (int i = 0; i < k.length; i++)
			k[i] = wxKeys[i].getColumn();
		return wxDb.query(table, k,
				key + "=?", new String[] { String.valueOf(value) }, null,
				null, null);
	}

	/**
	 * A null where counts every row; an empty result returns 0 through the moveToFirst check,
	 * before getCount is read.
	 */
	public int count(String where) {
		int ret = 0;
		Cursor c = wxDb.query(table, new String[] { "_id" },
				where, null, null, null, null);
		if (c == null)
			return ret;
		if (!c.moveToFirst()) {
			c.close();
			return ret;
		}
		ret = c.getCount();
		c.close();
		return ret;
	}

	/**
	 * Returns a one-column cursor that the caller must close.
	 */
	public Cursor getColumn(String column, String where) {
		return wxDb.query(table, new String[] { column },
				where, null, null, null, null);
	}

	public boolean delete(String where) {
		return wxDb.delete(table, where, null) > 0;
	}
}
