/*
 * Small helpers for the screens: an SDK level check, a placeholder list for SQL IN clauses, a
 * per-session translation lookup in fm.db, and the meeting-slot type with the listener told when a
 * slot is scheduled.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import java.util.Date;

public class Utils {

	public static boolean apiLevelCheck(int level) {
		// True for the given level and any later one.
		return Build.VERSION.SDK_INT >= level;
	}

	/**
	 * "?,?,?" for 3; empty for 0.
	 */
	public static String createQueryPlaceholders(int count) {
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < count; i++) {
			placeholders.append(i == 0 ? "?" : ",?");
		}
		return placeholders.toString();
	}

	/**
	 * The session's field in the given language, or defaultValue when it has no translation.
	 */
	public static String getSessionTranslation(Context ctx, String field, String defaultValue, String language, String sessionRowid) {
		// sessionRowid is bound as text, and the INTEGER affinity of sessionId converts it, so it
		// still matches the stored number.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM sessionTranslations WHERE sessionId = ? AND field = ? AND language = ?", new String[] { sessionRowid, field, language });
		try {
			return c.moveToFirst() ? c.getString(0) : defaultValue;
		} finally {
			c.close();
		}
	}

	/**
	 * A free meeting slot of an exhibitor.
	 */
	public static class MeetingBlock {
		public Date start, end;
	}

	public static interface ScheduleListener {
		public void eventScheduled(MeetingBlock block, String exhibitorServerId, String attendeeId);
	}
}
