/*
 * Drives the launched app through Robolectric with native drawing. Each test fills user.db and
 * fm.db with helper inserts, starts the launcher, then taps or long-presses points on the schedule
 * view and checks the opened fragment, the rows, the content description or drawn pixels. Points
 * come from HOUR, so y = 16.5f * HOUR is 16:30. setUp fixes UTC and 24-hour time before any screen
 * opens, so the midnight it computes is the top of the drawn day.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What a user does with the schedule, through the started ScheduleActivity. The day is in UTC, at
 * scale 1: an hour is 44 px tall and items start at x = 50.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ScheduleActivityTest {

	/**
	 * Pixels per hour at scale 1, so the whole day is 24 * 44 = 1056 px tall.
	 */
	static final int HOUR = 44;

	Context app;
	SQLiteDatabase user, event;
	long midnight;
	PanesActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// FMID is "me", the attendeeId that meeting() gives its attendee row.
		ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).edit().putString("timeZone", "UTC").putString("FMID", "me").commit();
		// 24-hour time makes the expected labels read like "13:00 to 13:30".
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		user = UserDatabase.getDatabase(app);
		event = FMDatabase.getDatabase(app);
		// Integer division cuts the time to the start of the current UTC day in epoch seconds;
		// e.g. 100000 s gives 86400.
		midnight = new Date().getTime() / 1000 / 86400 * 86400;
	}

	/**
	 * Adds an own item from hour:00 today lasting the given minutes and returns its rowid;
	 * serverId ties it to a meeting, scheduleServerId to a schedules row.
	 */
	long item(String name, int hour, int minutes, String serverId, String scheduleServerId) {
		user.execSQL("INSERT INTO userScheduleItems (name, date, duration, color, serverId, scheduleServerId) VALUES (?, ?, ?, 0, ?, ?)",
				new Object[] { name, midnight + hour * 3600, minutes, serverId, scheduleServerId });
		return lastRowid(user);
	}

	long schedule(String serverId, String title, int hour, int minutes) {
		event.execSQL("INSERT INTO sessions (title) VALUES (?)", new Object[] { title });
		// The inner lastRowid is read before this insert, so it is the new session's rowid; the
		// returned value is the schedule's.
		event.execSQL("INSERT INTO schedules (serverId, sessionId, date, duration) VALUES (?, ?, ?, ?)", new Object[] { serverId, lastRowid(event), midnight + hour * 3600, minutes });
		return lastRowid(event);
	}

	/**
	 * Adds an accepted one-hour meeting named Sync, with "me" as an accepted attendee.
	 */
	void meeting(String serverId, int hour) {
		user.execSQL("INSERT INTO meetings (serverId, name, date, duration, status) VALUES (?, 'Sync', ?, 60, 'accepted')", new Object[] { serverId, midnight + hour * 3600 });
		user.execSQL("INSERT INTO meetingAttendees (meetingServerId, attendeeId, accepted) VALUES (?, 'me', 1)", new Object[] { serverId });
	}

	/** Half-hour meeting slots starting at the given hours. */
	ArrayList<Utils.MeetingBlock> slots(int... hours) {
		ArrayList<Utils.MeetingBlock> slots = new ArrayList<Utils.MeetingBlock>();
		for (int hour : hours) {
			Utils.MeetingBlock slot = new Utils.MeetingBlock();
			// Date takes milliseconds, hence the factor 1000; the end is 1800 s, half an hour,
			// after the start.
			slot.start = new Date((midnight + hour * 3600) * 1000);
			slot.end = new Date((midnight + hour * 3600 + 1800) * 1000);
			slots.add(slot);
		}
		return slots;
	}

	static long lastRowid(SQLiteDatabase db) {
		// last_insert_rowid is kept per connection, so this reads back the last insert made
		// through db.
		return queryLong(db, "SELECT last_insert_rowid()");
	}

	static long queryLong(SQLiteDatabase db, String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		c.moveToFirst();
		long value = c.getLong(0);
		c.close();
		return value;
	}

	void start() throws Exception {
		activity = (PanesActivity) StartApp.launch();
	}

	/** The schedule view of the content pane, drawn as the window draws it. */
	ScheduleView view() {
		ScheduleView view = ((ScheduleFragment) activity.getActiveFragment()).scheduleView;
		StartApp.drawWindow(activity);
		return view;
	}

	void tap(float x, float y) {
		ScheduleView view = view();
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one point make a tap; idle then runs what it posted,
		// such as a fragment transaction.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	void longPress(float x, float y) {
		long t = SystemClock.uptimeMillis();
		view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Waiting past the long-press timeout lets the posted long-press check fire, with no up
		// event sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
	}

	/** What the back key does: Robolectric's shadow of onBackPressed leaves the back stack alone. */
	void back() {
		activity.getFragmentManager().popBackStackImmediate();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Fragment menuPane() {
		return activity.getFragmentManager().findFragmentById(PanesActivity.MENU_PANE);
	}

	@Test
	public void launcherShowsTodayScrollable() throws Exception {
		start();
		ScheduleView view = view();
		assertTrue(view.getParent() instanceof ScrollView);
		// Today's midnight in milliseconds, although the fragment passed new Date().
		assertEquals(midnight * 1000, view.getCurrentDate().getTime());
		assertEquals(24 * HOUR, view.getHeight());
		assertTrue(view.getHeight() > ((ScrollView) view.getParent()).getHeight());
		assertEquals("No Events Scheduled", view.getContentDescription().toString());
	}

	@Test
	public void dayShowsItemsMeetingsAndTheme() throws Exception {
		ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).edit().putString("language", "fr").commit();
		event.execSQL("INSERT INTO themeVariables (name, value) VALUES ('ms-meeting-item-bg', '#0000FF')");
		item("Breakfast", 8, 60, null, null);
		user.execSQL("INSERT INTO userScheduleItems (name, date, duration, isDeleted) VALUES ('Cancelled', ?, 60, 1)", new Object[] { midnight + 9 * 3600 });
		item("Old title", 11, 60, null, "S1");
		schedule("S1", "Keynote", 13, 30);
		event.execSQL("INSERT INTO sessionTranslations (sessionId, field, language, value) VALUES (?, 'title', 'fr', 'Discours')", new Object[] { queryLong(event, "SELECT sessionId FROM schedules") });
		long workshop = item("Workshop", 15, 120, null, null);
		long lunch = item("Lunch", 16, 60, null, null);
		meeting("M1", 19);
		start();

		ScheduleView view = view();
		assertEquals("Breakfast.08:00 to 09:00.Discours.13:00 to 13:30.Workshop.15:00 to 17:00.Lunch.16:00 to 17:00.", view.getContentDescription().toString());
		// A pixel 10 px above 20:00 and 20 px from the right edge lies in the 19:00 meeting and
		// must take the theme's #0000FF.
		assertEquals(Color.BLUE, view.cache.getPixel(view.getWidth() - 20, 20 * HOUR - 10));

		// Workshop and Lunch overlap from 16:00, so each takes half the width.
		tap(60, 16.5f * HOUR);
		assertEquals(workshop, activity.getActiveFragment().getArguments().getLong("id"));
		back();
		// 10 px from the right edge falls in Lunch's right half.
		tap(view.getWidth() - 10, 16.5f * HOUR);
		assertEquals(lunch, activity.getActiveFragment().getArguments().getLong("id"));
	}

	@Test
	public void pastDaysAreShadedAndLaterDaysNot() throws Exception {
		start();
		ScheduleView view = view();
		view.setCurrentDate(new Date((midnight - 86400) * 1000));
		StartApp.drawWindow(activity);
		// A point in yesterday's last hour must be shaded #F0F0F0; tomorrow's top pixel below must
		// stay 0, fully transparent.
		assertEquals(Color.parseColor("#F0F0F0"), view.cache.getPixel(200, 23 * HOUR + 10));
		view.setCurrentDate(new Date((midnight + 86400) * 1000));
		StartApp.drawWindow(activity);
		assertEquals(0, view.cache.getPixel(200, 10));
	}

	@Test
	public void tapOpensTheItemsScreen() throws Exception {
		long keynote = schedule("S1", "Keynote", 8, 60);
		item("Keynote", 8, 60, null, "S1");
		item("Sync", 10, 60, "M1", null);
		meeting("M1", 19);
		long own = item("Dinner", 12, 60, null, null);
		// GONE names no schedules row; tapping this item deletes the row outright and shows a
		// toast.
		long gone = item("Moved talk", 14, 60, null, "GONE");
		start();

		tap(100, 8.5f * HOUR);
		EventDetailFragment detail = (EventDetailFragment) activity.getActiveFragment();
		assertEquals(keynote, detail.getArguments().getLong("id"));
		assertTrue(((TextView) detail.getView()).getText().toString().startsWith("Keynote"));
		back();

		// An item whose serverId names a meeting opens in the menu pane, not the content pane.
		tap(100, 10.5f * HOUR);
		MeetingResponseDetailFragment meeting = (MeetingResponseDetailFragment) menuPane();
		assertEquals("Sync\naccepted", ((TextView) meeting.getView()).getText().toString());
		back();

		tap(100, 12.5f * HOUR);
		EditEventFragment editor = (EditEventFragment) activity.getActiveFragment();
		((EditText) editor.getView()).setText("Late dinner");
		// Leaving the editor runs its onPause, which stores the new name with synced = 0.
		back();
		assertEquals(1, queryLong(user, "SELECT COUNT(*) FROM userScheduleItems WHERE rowid = ? AND name = 'Late dinner' AND synced = 0", Long.toString(own)));

		tap(100, 14.5f * HOUR);
		assertEquals(0, queryLong(user, "SELECT COUNT(*) FROM userScheduleItems WHERE rowid = ?", Long.toString(gone)));
		assertEquals("This event has been changed, and must be removed from your schedule.", ShadowToast.getTextOfLatestToast());
		assertFalse(view().getContentDescription().toString().contains("Moved talk"));
	}

	@Test
	public void longPressEditsOrRemoves() throws Exception {
		long lunch = item("Lunch", 12, 60, null, null);
		long dinner = item("Dinner", 18, 60, null, null);
		start();

		longPress(100, 12.5f * HOUR);
		// Entry 1 is Remove Event: the row stays with isDeleted = 1 and synced = 0, and one action
		// is logged.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals(1, queryLong(user, "SELECT COUNT(*) FROM userScheduleItems WHERE rowid = ? AND isDeleted = 1 AND synced = 0", Long.toString(lunch)));
		assertEquals(1, queryLong(user, "SELECT COUNT(*) FROM actionLog WHERE action = 'Removed Custom Schedule Item'"));
		assertEquals("Dinner.18:00 to 19:00.", view().getContentDescription().toString());

		longPress(100, 18.5f * HOUR);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(dinner, ((EditEventFragment) activity.getActiveFragment()).getArguments().getLong("id"));
	}

	@Test
	public void friendItemOpensItsSession() throws Exception {
		long keynote = schedule("S1", "Keynote", 10, 60);
		item("Lunch", 12, 60, null, null);
		user.execSQL("INSERT INTO friendScheduleItems (friendId, name, date, duration, scheduleId) VALUES ('F1', 'Keynote', ?, 60, 'S1')", new Object[] { midnight + 10 * 3600 });
		user.execSQL("INSERT INTO friendScheduleItems (friendId, name, date, duration, scheduleId) VALUES ('F1', 'Party', ?, 60, 'S2')", new Object[] { midnight + 20 * 3600 });
		meeting("M1", 14);
		start();
		ScheduleView view = view();
		// The view now shows friend F1's day; with a navigator set, the friend's item linked to S1
		// opens in the menu pane marked inSidebar while the content pane keeps the schedule.
		view.setFriendServerId("F1");
		view.setMessageCenterNav((MessageCenterNav) activity);
		view.setMeetingSlots(slots(16));
		view.resetCache();

		// The meeting shares rowid 1 with the friend's keynote; neither it nor the slot opens a screen.
		tap(100, 14.5f * HOUR);
		tap(100, 16.25f * HOUR);
		assertEquals(null, menuPane());
		tap(100, 10.5f * HOUR);
		EventDetailFragment sidebar = (EventDetailFragment) menuPane();
		assertEquals(keynote, sidebar.getArguments().getLong("id"));
		assertTrue(sidebar.getArguments().getBoolean("inSidebar"));
		assertTrue(activity.getActiveFragment() instanceof ScheduleFragment);

		// With no navigator the same item opens in the content pane.
		view.setMessageCenterNav(null);
		tap(100, 10.5f * HOUR);
		EventDetailFragment detail = (EventDetailFragment) activity.getActiveFragment();
		assertEquals(keynote, detail.getArguments().getLong("id"));
	}

	@Test
	public void slotTapTellsListenersTheSlot() throws Exception {
		item("Lunch", 12, 60, null, null);
		meeting("M1", 14);
		start();
		final List<Object[]> scheduled = new ArrayList<Object[]>();
		Utils.ScheduleListener listener = new Utils.ScheduleListener() {
			@Override
			public void eventScheduled(Utils.MeetingBlock block, String exhibitorServerId, String attendeeId) {
				scheduled.add(new Object[] { block, exhibitorServerId, attendeeId });
			}
		};
		ArrayList<Utils.MeetingBlock> slots = slots(16, 17);
		ScheduleView view = view();
		view.setAttendeeInfo("EX1", "A1");
		view.setMeetingSlots(slots);
		view.resetCache();
		// Added through a static method, so the finally removes it even when a step fails, keeping
		// it out of later tests.
		ScheduleView.addListener(listener);
		try {
			// 17.25 hours lies in the second slot, 17:00 to 17:30, the one the listener must
			// receive with EX1 and A1; the meeting tap reaches no listener.
			tap(100, 17.25f * HOUR);
			tap(100, 14.5f * HOUR);
			// Only the user's own items have the edit and remove menu.
			longPress(100, 17.25f * HOUR);
			longPress(100, 14.5f * HOUR);
		} finally {
			ScheduleView.removeListener(listener);
		}
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, scheduled.size());
		assertSame(slots.get(1), scheduled.get(0)[0]);
		assertEquals("EX1", scheduled.get(0)[1]);
		assertEquals("A1", scheduled.get(0)[2]);
	}
}
