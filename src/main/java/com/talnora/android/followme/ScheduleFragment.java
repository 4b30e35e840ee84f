/*
 * Puts a ScheduleView set to the current moment inside a ScrollView and registers it for a context
 * menu. The two menu ids then route the chosen entry back to the view's edit or remove call, for
 * the rowid carried in the menu info.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.Date;

/**
 * Today's schedule, scrollable. A long press on an item offers to edit or remove it.
 */
public class ScheduleFragment extends TimedFragment {

	private static final int EDIT_EVENT = 1;
	private static final int REMOVE_EVENT = 2;

	ScheduleView scheduleView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getActivity());
		scheduleView = new ScheduleView(getActivity());
		scheduleView.setActivity(getActivity());
		scheduleView.setFragment(this);
		// The time of day is passed as well; the tests expect getCurrentDate to report that day's
		// midnight.
		scheduleView.setCurrentDate(new Date());
		registerForContextMenu(scheduleView);
		scroll.addView(scheduleView);
		return scroll;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, EDIT_EVENT, 0, SyncEngine.localizeString(getActivity(), "Edit Event"));
		menu.add(0, REMOVE_EVENT, 0, SyncEngine.localizeString(getActivity(), "Remove Event"));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		long rowid = ((ScheduleView.ContextMenuInfo) item.getMenuInfo()).rowid;
		if (item.getItemId() == EDIT_EVENT) {
			scheduleView.openEventWithRowid(rowid);
		} else {
			scheduleView.removeEventWithRowid(rowid);
		}
		return true;
	}
}
