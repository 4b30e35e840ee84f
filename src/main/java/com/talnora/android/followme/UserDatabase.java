/*
 * Hands out user.db through one static helper, the same way FMDatabase does, and appends
 * timestamped rows to its actionLog table.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The user's own data: schedule items, meetings, friends' items and the action log. Dates are
 * epoch seconds and durations minutes.
 */
public class UserDatabase {

	private static AppDatabase database;

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		// The DEFAULT 0 on isDeleted and synced means that inserts naming neither column, as the
		// tests' inserts do, start as live, unsynced rows.
		database = AppDatabase.open(database, ctx, "user.db",
				"userScheduleItems(name TEXT, date INTEGER, duration INTEGER, color INTEGER, serverId TEXT, location TEXT, scheduleServerId TEXT, isDeleted INTEGER DEFAULT 0, synced INTEGER DEFAULT 0)",
				"meetings(serverId TEXT, name TEXT, date INTEGER, duration INTEGER, status TEXT, location TEXT)",
				"meetingAttendees(meetingServerId TEXT, attendeeId TEXT, accepted INTEGER)",
				"friendScheduleItems(friendId TEXT, name TEXT, date INTEGER, duration INTEGER, color INTEGER, serverId TEXT, scheduleId TEXT, deleted INTEGER DEFAULT 0)",
				"actionLog(action TEXT, date INTEGER)");
		return database.getWritableDatabase();
	}

	public static void logAction(Context ctx, String action) {
		ContentValues values = new ContentValues();
		values.put("action", action);
		// Milliseconds divided by 1000 give epoch seconds, the unit of every date column here;
		// e.g. 5999 ms is stored as 5.
		values.put("date", System.currentTimeMillis() / 1000);
		getDatabase(ctx).insert("actionLog", null, values);
	}
}
