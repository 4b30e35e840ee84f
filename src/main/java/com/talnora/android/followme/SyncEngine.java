/*
 * Reads event settings: the language from the preferences, the theme variables from fm.db keyed by
 * name, and localized texts looked up by key and language, where the one-argument form falls back
 * to the key itself.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataTypes.ThemeVariable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SyncEngine {

	/**
	 * The language chosen in the preferences, else the device's.
	 */
	public static String getLanguage(Context ctx) {
		// Locale.getLanguage gives a lowercase code such as "fr", the form the language columns
		// are matched against.
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("language", Locale.getDefault().getLanguage());
	}

	public static Map<String, ThemeVariable> getThemeVariables(Context ctx) {
		Map<String, ThemeVariable> variables = new HashMap<String, ThemeVariable>();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name, value FROM themeVariables", null);
		while (c.moveToNext()) {
			ThemeVariable variable = new ThemeVariable();
			variable.value = c.getString(1);
			// A repeated name keeps the last row read, because put replaces the earlier entry.
			variables.put(c.getString(0), variable);
		}
		c.close();
		return variables;
	}

	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, key);
	}

	/**
	 * The event's text for key in the user's language, or defaultValue when it has none.
	 */
	public static String localizeString(Context ctx, String key, String defaultValue) {
		// Every call reads the preferences and queries again; nothing is cached between calls.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM localizations WHERE key = ? AND language = ?", new String[] { key, getLanguage(ctx) });
		try {
			return c.moveToFirst() ? c.getString(0) : defaultValue;
		} finally {
			c.close();
		}
	}
}
