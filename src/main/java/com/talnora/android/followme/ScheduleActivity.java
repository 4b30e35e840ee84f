/*
 * Starts the app with a ScheduleFragment as its first screen.
 */
package com.talnora.android.followme;

import android.os.Bundle;

import com.mapsaurus.paneslayout.PanesActivity;

/**
 * The launcher: today's schedule in the content pane. As a MessageCenterNav it opens screens in
 * its menu pane.
 */
public class ScheduleActivity extends PanesActivity implements MessageCenterNav {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would give a second one.
		if (savedInstanceState == null) {
			addFragment(new ScheduleFragment());
		}
	}
}
