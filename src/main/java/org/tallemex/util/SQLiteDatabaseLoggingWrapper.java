/*
 * Wraps an SQLiteDatabase so each raw query logs its SQL and arguments before running; close
 * passes straight through.
 */
package org.tallemex.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

public class SQLiteDatabaseLoggingWrapper {
	private SQLiteDatabase db;

	public SQLiteDatabaseLoggingWrapper(SQLiteDatabase db) {
		this.db = db;
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		// Arrays.toString prints "null" when no arguments are passed.
		App.log("SQL query: " + sql + " with args: "
				+ Arrays.toString(selectionArgs));

		return db.rawQuery(sql, selectionArgs);
	}

	public void close() {
		db.close();
	}
}
