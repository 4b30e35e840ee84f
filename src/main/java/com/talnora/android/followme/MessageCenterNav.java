/*
 * Implemented by ScheduleActivity; openInMenu takes a fragment to show beside the current screen.
 */
package com.talnora.android.followme;

import android.app.Fragment;

/**
 * A navigator with a sidebar, where a screen can be opened beside the current one.
 */
public interface MessageCenterNav {
	public void openInMenu(Fragment f);
}
