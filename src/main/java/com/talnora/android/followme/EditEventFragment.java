/*
 * Loads one userScheduleItems name into an EditText when the view is built, and writes it back in
 * onPause only if the text differs, setting synced to 0 on that row.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Edits the name of a user's schedule item; "id" is its rowid. A changed name is saved, to be
 * synced, when the screen is left.
 */
public class EditEventFragment extends TimedFragment {

	private EditText nameText;
	private String savedName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Cursor c = UserDatabase.getDatabase(getActivity()).rawQuery("SELECT name FROM userScheduleItems WHERE rowid = ?", new String[] { rowid() });
		// A missing row leaves savedName null, so the field starts empty and every pause runs an
		// update that matches no row.
		if (c.moveToFirst()) {
			savedName = c.getString(0);
		}
		c.close();
		nameText = new EditText(getActivity());
		nameText.setText(savedName);
		return nameText;
	}

	@Override
	public void onPause() {
		super.onPause();
		String name = nameText.getText().toString();
		if (!name.equals(savedName)) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("synced", 0);
			UserDatabase.getDatabase(getActivity()).update("userScheduleItems", values, "rowid = ?", new String[] { rowid() });
			// Remembering what was stored keeps a later pause without edits from setting synced to
			// 0 again.
			savedName = name;
		}
	}

	private String rowid() {
		return Long.toString(getArguments().getLong("id"));
	}
}
