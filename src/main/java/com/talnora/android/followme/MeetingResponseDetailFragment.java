/*
 * Looks up a meeting by serverId in user.db and shows its name and status on two lines, e.g.
 * "Sync\naccepted"; an unknown id leaves the text empty.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A meeting's name and status; "meetingid" is the meeting's serverId.
 */
public class MeetingResponseDetailFragment extends TimedFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		text.setPadding(20, 20, 20, 20);
		Cursor c = UserDatabase.getDatabase(getActivity()).rawQuery("SELECT name, status FROM meetings WHERE serverId = ?", new String[] { getArguments().getString("meetingid") });
		if (c.moveToFirst()) {
			// When several meetings share a serverId only the first row read is shown.
			text.setText(c.getString(0) + "\n" + c.getString(1));
		}
		c.close();
		return text;
	}
}
