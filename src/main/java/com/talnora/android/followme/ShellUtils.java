/*
 * FMDatabase, SyncEngine and the tests reach the "Prefs" file through this pass-through to
 * Context.getSharedPreferences.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

public class ShellUtils {

	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode) {
		return ctx.getSharedPreferences(name, mode);
	}
}
