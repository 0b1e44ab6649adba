/*
 * Pairs a column name with the text of its SQL type; both are set only in the constructor and have
 * no setters.
 */
package com.sylara.handwx.db;

/**
 * One column of a DbAdapter table: its name and its SQL type.
 */
public class DbKey {
	String column;
	String type;

	public DbKey(String column, String type) {
		this.column = column;
		this.type = type;
	}

	public String getColumn() {
		return column;
	}

	public String getType() {
		return type;
	}
}
