/*
 * Hands out fm.db, the event's data, through one static helper that getDatabase replaces only when
 * the application context changes, and reads the event's time zone from the "Prefs" preferences.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.TimeZone;

/**
 * The event's data: sessions and their schedules, translations, theme and localized texts.
 */
public class FMDatabase {

	private static AppDatabase database;

	/**
	 * Synchronized so two threads cannot both find the helper missing and build two helpers for
	 * one file.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		database = AppDatabase.open(database, ctx, "fm.db",
				"sessions(title TEXT, locationDescription TEXT)",
				"schedules(serverId TEXT, sessionId INTEGER, date INTEGER, duration INTEGER, locationDescription TEXT)",
				"sessionTranslations(sessionId INTEGER, field TEXT, language TEXT, value TEXT)",
				"themeVariables(name TEXT, value TEXT)",
				"localizations(key TEXT, language TEXT, value TEXT)");
		return database.getWritableDatabase();
	}

	/**
	 * The event's time zone from the preferences, else the device's.
	 */
	public static TimeZone getTimeZone(Context ctx) {
		String id = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("timeZone", null);
		// An id that TimeZone does not know gives GMT, as TimeZone.getTimeZone does for any
		// unknown id.
		return id != null ? TimeZone.getTimeZone(id) : TimeZone.getDefault();
	}
}
