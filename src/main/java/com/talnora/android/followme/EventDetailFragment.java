/*
 * Joins one schedules row to its session and shows the session's title and a location in a single
 * TextView, each looked up in sessionTranslations for the preferred language. The schedule's own
 * location wins; the session's location is used when the schedule's translated location is null or
 * blank.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A session's title and location, translated like the day view; "id" is the schedules rowid.
 */
public class EventDetailFragment extends TimedFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = getActivity();
		String language = SyncEngine.getLanguage(ctx);
		TextView text = new TextView(ctx);
		text.setPadding(20, 20, 20, 20);
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title, schedules.locationDescription, sessions.locationDescription, sessions.rowid FROM schedules "
				+ "INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?", new String[] { Long.toString(getArguments().getLong("id")) });
		if (c.moveToFirst()) {
			// Column 3 is the session's rowid, the key that sessionTranslations rows use as
			// sessionId.
			String title = Utils.getSessionTranslation(ctx, "title", c.getString(0), language, c.getString(3));
			String location = Utils.getSessionTranslation(ctx, "location_description", c.getString(1), language, c.getString(3));
			if (location == null || location.trim().length() == 0) {
				location = Utils.getSessionTranslation(ctx, "location_description", c.getString(2), language, c.getString(3));
			}
			// A non-null location goes on a second line, e.g. "Keynote\nHall A".
			text.setText(title + (location != null ? "\n" + location : ""));
		}
		c.close();
		return text;
	}
}
