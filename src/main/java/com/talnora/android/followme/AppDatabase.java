/*
 * Builds the SQLiteOpenHelper that FMDatabase and UserDatabase each keep in a static field: open
 * reuses that helper while the application context is unchanged, and onCreate runs one CREATE
 * TABLE per column-definition string on the first open of the file.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One SQLite database of the app, created with its tables on first use. A database is kept open
 * for its application context.
 */
class AppDatabase extends SQLiteOpenHelper {

	private final Context appContext;
	private final String[] tables;

	private AppDatabase(Context appContext, String name, String[] tables) {
		super(appContext, name, null, 1);
		this.appContext = appContext;
		this.tables = tables;
	}

	static AppDatabase open(AppDatabase current, Context ctx, String name, String... tables) {
		Context app = ctx.getApplicationContext();
		// Compared by identity, so a new application context always gets a new helper rather than
		// one tied to the old context.
		if (current != null && current.appContext == app) {
			return current;
		}
		return new AppDatabase(app, name, tables);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : tables) {
			// Each string must read name(columns), e.g. "actionLog(action TEXT, date INTEGER)".
			db.execSQL("CREATE TABLE " + table);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
