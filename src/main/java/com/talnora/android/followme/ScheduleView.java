/*
 * Draws one calendar day as a 24-hour vertical timeline into a cached bitmap and turns taps and
 * long presses on it into navigation. On each redraw it shades elapsed time and marks the current
 * moment. It then queries the user's own schedule items, an optional friend's items and the
 * accepted meetings for that day, and adds any meeting slots passed in. Overlapping rectangles are
 * packed into side-by-side columns. Every drawn item's id and rectangle go into two parallel
 * lists, in the order user items, friend items, meetings, slots. The touch handlers use the
 * per-category counts saved during drawing to map a hit index back to its item.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Layout and theme colours are fixed when the view is built. setCurrentDate must be called before
 * anything is drawn. setActivity and setFragment must be called before taps can open fragments.
 */
public class ScheduleView extends View implements GestureDetector.OnGestureListener {

	private Context ctx;
	
	/**
	 * Packed 0xRRGGBB value. setupThemeValues splits it into channels, and the drawing code
	 * compares ScheduleItem.color against it to tell session-linked items from custom ones.
	 */
	public static final int SCHEDULE_ITEM_COLOR = 12607521;
	public static final int USER_ITEM_COLOR = 8385;
	
	/**
	 * Height of one hour in unscaled pixels. It is always multiplied by getScale, so the whole day
	 * is 24 times this value times the scale.
	 */
	final float HOUR_RENDER_HEIGHT = 44f;
	
	public ArrayList<Date> dates;
	Date currentDate;
	
	Typeface ssBold;
	
	public String language;
	private int scheduleItemCount;
	
	/**
	 * drawnItems and drawnItemRectangles share indices. drawnItems holds Long rowids for user,
	 * friend and meeting rows, and Utils.MeetingBlock objects for slots. Both are rebuilt on every
	 * render, so hit tests match the last bitmap drawn.
	 */
	private ArrayList<Object> drawnItems;
	private ArrayList<RectF> drawnItemRectangles;
	
	private ArrayList<Utils.MeetingBlock> meetingSlots;
	
	private GestureDetector gestureDetector;
	
	ScrollPositionListener scrollPositionListener; 

	/**
	 * Set by onLongPress just before showContextMenu, then read back by getContextMenuInfo.
	 */
	long contextMenuRowid;
	
	TimedFragment currentFragment;
	
	private int meetingCount;
	
	private int friendScheduleItemCount;

	public String friendServerId;
	
	private Activity activity;

	public String exhibitorServerId, attendeeId;

	/**
	 * Static, so listeners registered once receive slot taps from every ScheduleView instance
	 * until they are removed.
	 */
	static ArrayList<Utils.ScheduleListener> scheduleListeners = new ArrayList<Utils.ScheduleListener>();
	
	MessageCenterNav messageCenterNav;
	
	public static interface ScrollPositionListener {
		public void scrollUpdated();
	}
	
	/**
	 * Carries the rowid of the long-pressed user item to whoever handles the context menu.
	 */
	public class ContextMenuInfo implements ContextMenu.ContextMenuInfo {
		long rowid;
	}

	/**
	 * Creates the gesture detector first, then records the context and loads the language, the
	 * bold typeface and the theme colours. setupThemeValues needs ctx, so it must run after the
	 * assignment.
	 */
	public ScheduleView(Context context) {
		super(context);
		initView(context);
		
		ctx = context;
		
		language = SyncEngine.getLanguage(ctx);

		ssBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD );	
		setupThemeValues();
	}

	/**
	 * Inflation constructor. It sets ctx before setupThemeValues, and unlike the other constructor
	 * it does not load language or ssBold.
	 */
	public ScheduleView(Context context, AttributeSet inAttrs) {
		super(context, inAttrs);
		
		ctx = context;
		setupThemeValues();
		initView(context);
	}
	
	/**
	 * Replaces drawnItems with an empty list. The rectangle list is left as it was.
	 */
	public void setDates(ArrayList<Date> dates){
		this.dates = dates;
		drawnItems = new ArrayList<Object>();
	}

	public void setFriendServerId(String friendServerId) {
		this.friendServerId = friendServerId;
	}
	
	public void setAttendeeInfo(String exhibitorServerId, String attendeeId) {
		this.exhibitorServerId = exhibitorServerId;
		this.attendeeId = attendeeId;
	}
	
	public void setMeetingSlots(ArrayList<Utils.MeetingBlock> meetingSlots) {
		this.meetingSlots = meetingSlots;
	}
	
	Map<String, ThemeVariable> themeVariables;
	
	int pastBackgroundColor;
	int meetingBgColor;
	int meetingFgColor;
	int meetingBorderColor;
	int scheduleBgColor;
	int scheduleFgColor;
	int scheduleBorderColor;
	int userItemBgColor;
	int userItemFgColor;
	int userItemBorderColor;
	int friendItemBgColor;
	int friendItemFgColor;
	int friendItemBorderColor;
	int meetingSlotBgColor;
	int meetingSlotFgColor;
	int meetingSlotBorderColor;
	
	float itemBorderRadius;
	float itemBorderSize;
	
	/**
	 * Alpha used for every item background, 102 of 255 or about 40%. Foregrounds and borders use
	 * full alpha 255.
	 */
	int eventOpacity = 102;
	
	/**
	 * Fills each colour from the theme variable with the matching key, or from a hard-coded
	 * default. A malformed colour string makes Color.parseColor throw, and a non-numeric radius or
	 * thickness makes Float.valueOf throw. Either exception leaves the constructor.
	 */
	private void setupThemeValues() {
		themeVariables = SyncEngine.getThemeVariables(ctx);
				
		pastBackgroundColor = Color.parseColor("#F0F0F0");
		meetingBgColor = setupColor("ms-meeting-item-bg", Color.argb(eventOpacity, 46, 0, 46));		
		meetingFgColor = setupColor("ms-meeting-item-fg", Color.argb(255, 46, 20, 46));
		meetingBorderColor = setupColor("ms-meeting-item-border-color", Color.argb(255, 46, 20, 46));
		
		// Masking and shifting pull out the red, green and blue bytes. For example, 0x112233 gives
		// 0x11, 0x22 and 0x33. The translucent background and the opaque text and border colours
		// are built from those bytes.
		int red = (SCHEDULE_ITEM_COLOR & 0x00ff0000) >> 16;
		int green = (SCHEDULE_ITEM_COLOR & 0x0000ff00) >> 8;
		int blue = (SCHEDULE_ITEM_COLOR & 0x000000ff);
		scheduleBgColor = setupColor("ms-schedule-item-bg", Color.argb(eventOpacity, red, green, blue));
		scheduleFgColor = setupColor("ms-schedule-item-fg", Color.argb(255, red, green, blue));
		scheduleBorderColor = setupColor("ms-schedule-item-border-color", Color.argb(255, red, green, blue));
		
		red = (USER_ITEM_COLOR & 0x00ff0000) >> 16;
		green = (USER_ITEM_COLOR & 0x0000ff00) >> 8;
		blue = (USER_ITEM_COLOR & 0x000000ff);
		userItemBgColor = setupColor("ms-user-item-bg", Color.argb(eventOpacity, red, green, blue));
		userItemFgColor = setupColor("ms-user-item-fg", Color.argb(255, red, green, blue));
		userItemBorderColor = setupColor("ms-user-item-border-color", Color.argb(255, red, green, blue));

		friendItemBgColor = setupColor("ms-friend-item-bg", Color.argb(eventOpacity, 175, 20, 20));
		friendItemFgColor = setupColor("ms-friend-item-fg", Color.argb(255, 175, 20, 20));
		friendItemBorderColor = setupColor("ms-friend-item-border-color", Color.argb(255, 175, 20, 20));
		
		meetingSlotBgColor = setupColor("ms-meeting-slot-item-bg", Color.argb(eventOpacity, 22, 72, 22));
		meetingSlotFgColor = setupColor("ms-meeting-slot-item-fg", Color.argb(255, 22, 72, 22));
		meetingSlotBorderColor = setupColor("ms-meeting-slot-item-border-color", Color.argb(255, 22, 72, 22));

		ThemeVariable borderRadiusTheme = themeVariables.get("ms-item-border-radius");
		if (borderRadiusTheme != null) {
			itemBorderRadius = Float.valueOf(borderRadiusTheme.value);
		} else {
			// -1 means no radius was themed. innerDraw replaces it with 10 times the scale on the
			// first render, once the scale is known.
			itemBorderRadius = -1f;
		}
		
		ThemeVariable borderSizeTheme = themeVariables.get("ms-item-border-thickness");
		if (borderSizeTheme != null) {
			itemBorderSize = Float.valueOf(borderSizeTheme.value);
		} else {
			itemBorderSize = 2f;
		}
	}
	
	/**
	 * Returns the parsed theme colour for varname, or defaultColor if the theme has no such key.
	 */
	private int setupColor(String varname, int defaultColor) {
		ThemeVariable val = themeVariables.get(varname);
		if (val != null) {
			return Color.parseColor(val.value);
		} else {
			return defaultColor;
		}
	}

	/**
	 * Registers this view as the gesture listener. Long presses are enabled so that onLongPress
	 * can open the context menu.
	 */
	private void initView(Context context) {
		gestureDetector = new GestureDetector(context, this);
		gestureDetector.setIsLongpressEnabled(true);
		
		if (Utils.apiLevelCheck(Build.VERSION_CODES.HONEYCOMB)) {
			setLayerType(View.LAYER_TYPE_NONE, null);
		}
	}
	
	/**
	 * Moves the date back to midnight in the database time zone. The query window in innerDraw
	 * therefore starts at local midnight. The cache is then dropped so the next onDraw renders the
	 * new day.
	 */
	public void setCurrentDate(Date date){
		 GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
		 
		 cal.setTime(date);
		 cal.set(Calendar.HOUR_OF_DAY, 0);
		 cal.set(Calendar.MINUTE, 0);
		 cal.set(Calendar.SECOND, 0);
		 cal.set(Calendar.MILLISECOND, 0);
		
		 
		currentDate = cal.getTime();
		resetCache();
		invalidate();
	}
	
	public Date getCurrentDate(){
		return this.currentDate;
	}
	
	Bitmap cache;
	
	/**
	 * Renders the day into an off-screen bitmap once and blits it on every later draw. The bitmap
	 * is rebuilt only when it was reset or the measured width changed. Height is fixed by
	 * measureHeight, so it needs no check.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (cache == null || cache.getWidth() != getMeasuredWidth()) {
			if (cache != null) {
				cache.recycle();
			}
			
			cache = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			innerDraw(new Canvas(cache));
		} 
		
		canvas.drawBitmap(cache, 0, 0, null);
	}
	
	/**
	 * Any change to the data shown must call this, and then invalidate, or the old bitmap keeps
	 * being drawn.
	 */
	public void resetCache() {
		cache = null;
	}
	
	/**
	 * Draws the grid, queries the three sources, computes and packs the rectangles, then paints
	 * each category in the same order as the eventRects segments. With no current date it draws
	 * nothing and the bitmap stays transparent.
	 */
	private void innerDraw(Canvas canvas) {
		
		if(currentDate != null){
			StringBuilder contentDescription = new StringBuilder();
			
			// Fresh lists on every render keep each index aligned with the categories laid out
			// below.
			drawnItems = new ArrayList<Object>();
			drawnItemRectangles = new ArrayList<RectF>();
			
			try {
				float s = getScale();
				float hourHeight = HOUR_RENDER_HEIGHT * s;
				// Resolves the unthemed-radius sentinel now that the scale is available.
				if (itemBorderRadius == -1f) {
					itemBorderRadius = 10f * s;
				}
				Paint pDarkLine = new Paint();
				Paint pWhiteFill = new Paint();
				Paint pLightLine = new Paint();
				pDarkLine.setTypeface( Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC) );
				pDarkLine.setTextSize(11f * s);
				pDarkLine.setARGB(255, 166, 166, 166);
				pLightLine.setARGB(255, 202, 202, 202);
				pWhiteFill.setARGB(255, 255, 255, 255);
				TextPaint pText = new TextPaint(pWhiteFill);
				pText.setAntiAlias(true);
				pText.setTypeface( Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) );
				pText.setTextSize(16f * s);
				
				Paint pPast = new Paint();
				pPast.setColor(pastBackgroundColor);
				pPast.setStyle(Paint.Style.FILL);
				
				// Every day boundary and hour label uses the database time zone, not the device
				// zone, so the grid matches setCurrentDate.
				TimeZone tz = FMDatabase.getTimeZone(getContext());

				GregorianCalendar thisDay = new GregorianCalendar(tz);
				thisDay.setTime(currentDate);
				thisDay.set(Calendar.HOUR_OF_DAY, 0);
				thisDay.set(Calendar.MINUTE, 0);
				thisDay.set(Calendar.SECOND, 0);
				
				GregorianCalendar now = new GregorianCalendar(tz);
				
				now.setTime(new Date());
				
				
				// Today gets shading up to the current time and a red now-line with a marker. An
				// earlier day is shaded whole. Later days are left unshaded.
				if (thisDay.get(Calendar.YEAR) == now.get(Calendar.YEAR) && thisDay.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
					Paint pNowLine = new Paint();
					pNowLine.setColor(Color.RED);
					pNowLine.setStyle(Paint.Style.STROKE);
					pNowLine.setStrokeWidth(3.f / getResources().getDisplayMetrics().density);
					pNowLine.setAntiAlias(true);
					
					// The grid rows count elapsed hours from midnight, but HOUR_OF_DAY is
					// wall-clock time. On the day clocks spring forward, 10:00 is only 9 hours
					// after midnight, so adj becomes -1. On the day they fall back, adj becomes
					// +1.
					int adj = 0;
					if (tz.inDaylightTime(now.getTime()) && ! tz.inDaylightTime(thisDay.getTime())) {
						adj = -1;
					} else if ( ! tz.inDaylightTime(now.getTime()) && tz.inDaylightTime(thisDay.getTime())) {
						adj = 1;
					}
					
					// For example, at 14:30 with hourHeight 44, y is 14×44 + 30×(44/60) = 616 + 22
					// = 638.
					float y = (now.get(Calendar.HOUR_OF_DAY) + adj) * hourHeight + now.get(Calendar.MINUTE) * (hourHeight / 60);
					canvas.drawRect(50 * s, 0, getMeasuredWidth(), y, pPast);
					canvas.drawLine(50 * s, y, getMeasuredWidth(), y, pNowLine);
					
					pNowLine.setStyle(Paint.Style.FILL);
					// Right-pointing triangle whose tip sits on the timeline axis at x = 50×s. It
					// reaches 10 pixels up and down into the label gutter.
					Path path = new Path();
					int triangleSize = 10;
					int x = (int)(50 * s);
					int tempY = (int)y + 1;
					path.moveTo(x, tempY);
					path.lineTo(x - triangleSize, tempY - triangleSize);
					path.lineTo(x - triangleSize, tempY + triangleSize);
					path.lineTo(x, tempY);
					path.close();
					canvas.drawPath(path, pNowLine);
				} else if (thisDay.before(now)) {
					canvas.drawRect(50 * s, 0, getMeasuredWidth(), getMeasuredHeight(), pPast);
				}
	
				// The left 50×s pixels are the hour-label gutter. Every item rectangle starts at
				// this x.
				canvas.drawLine(50 * s, 0, 50 * s, getMeasuredHeight(), pDarkLine);
				
				SimpleDateFormat formatter = null;
				if(DateFormat.is24HourFormat(this.getContext())){
					formatter = new SimpleDateFormat("HH");
				}
				else{
					formatter = new SimpleDateFormat("h a");
				}
				
				formatter.setTimeZone(FMDatabase.getTimeZone(this.getContext()));
				// Each row draws a dark line on the hour and a light line on the half hour, with
				// the label right-aligned to end at 35×s. Advancing thisDay by one real hour per
				// row keeps the labels correct on daylight-saving days.
				for (int i = 0; i < 24; i++) {
					canvas.drawLine(50 * s, i * hourHeight, getMeasuredWidth(), i * hourHeight, pDarkLine);
					canvas.drawLine(50 * s, i * hourHeight + hourHeight/2, getMeasuredWidth(), i * hourHeight + hourHeight/2, pLightLine);
					String timeLabel = formatter.format(thisDay.getTime());
					canvas.drawText(timeLabel, 35 * s - (pDarkLine.measureText(timeLabel)), i * hourHeight + pDarkLine.getTextSize(), pDarkLine);
					thisDay.add(Calendar.HOUR_OF_DAY, 1);
				}
				
				// Database dates are seconds since the epoch and durations are minutes. The window
				// is the 86,400 seconds after midnight.
				long start = currentDate.getTime()/1000;
				long end = currentDate.getTime()/1000 + 3600 * 24;
				// FMID identifies the signed-in attendee. The meetings query keeps only rows where
				// that attendee has accepted.
				SharedPreferences preferences = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
				String FMID = preferences.getString("FMID", "");
				// A row matches if it overlaps the day or starts inside it. Soft-deleted rows,
				// where isDeleted is 1, are excluded.
				String userQuery = "SELECT rowid, name, date, duration, color, serverId, location, scheduleServerId FROM userScheduleItems "
						+ "WHERE IFNULL(isDeleted,0) <> 1 AND ( "
						+ "(date + duration * 60) > " + Long.toString(start) + " AND date < " + Long.toString(end) + " "
						+ "OR date >= " + Long.toString(start) + " AND date < " + Long.toString(end) + " ) "
						+ "ORDER BY date";
				String meetingsQuery = "SELECT meetings.rowid, meetings.name, date, duration, status, location FROM meetings "
						+ "INNER JOIN meetingAttendees ON meetingServerId = meetings.serverId "
						+ "WHERE ( "
						+ "(date + duration * 60) > " + Long.toString(start) + " AND date < " + Long.toString(end) + " "
						+ "OR date >= " + Long.toString(start) + " AND date < " + Long.toString(end) + " ) "
						+ "AND meetingAttendees.attendeeId = ? "
						+ "AND meetingAttendees.accepted = 1 "
						+ "ORDER BY date";
				System.out.println(userQuery);
				
				Cursor userItemsCursor = UserDatabase.getDatabase(getContext()).rawQuery(userQuery, null);
				Cursor meetingsCursor = UserDatabase.getDatabase(getContext()).rawQuery(meetingsQuery, new String[] { FMID });
				// Saved in a field because onLongPress and onSingleTapUp need it to split hit
				// indices into categories.
				scheduleItemCount = userItemsCursor.getCount();
				
				Cursor friendScheduleItemsCursor = null;
				friendScheduleItemCount = 0;
				// Without a friend id the friend count stays 0, so the friend segment of
				// eventRects and of the drawn lists is empty.
				if(friendServerId != null){
					String friendsQuery = "SELECT rowid, name, date, duration, color, serverId FROM friendScheduleItems "
							+ "WHERE friendId = ? AND IFNULL(deleted,0) <> 1 AND ( "
							+ "(date + duration * 60) > " + Long.toString(start) + " AND date < " + Long.toString(end) + " "
							+ "OR date >= " + Long.toString(start) + " AND date < " + Long.toString(end) + " ) "
							+ "ORDER BY date";
					friendScheduleItemsCursor = UserDatabase.getDatabase(getContext()).rawQuery(friendsQuery, new String[] { friendServerId });
					friendScheduleItemCount = friendScheduleItemsCursor.getCount();
				}
				
				System.out.println("Found " + userItemsCursor.getCount() + " event items");
				meetingCount = meetingsCursor.getCount();
				System.out.println("Found " + meetingsCursor.getCount() + " meetings");
				System.out.println("Found " + friendScheduleItemCount + " friend schedule items");
				
				// An empty list keeps meetingSlots.size() and the slot loops valid when no slots
				// were set.
				if (meetingSlots == null) {
					meetingSlots = new ArrayList<Utils.MeetingBlock>(0);
				}
				
				// One array, four consecutive segments: user items, friend items, meetings, slots.
				// With 2 user items, 1 friend item, 3 meetings and 1 slot it has 7 entries. The
				// first meeting is at index 3 and the slot at index 6.
				RectF[] eventRects = new RectF[userItemsCursor.getCount() + friendScheduleItemCount + meetingsCursor.getCount() + meetingSlots.size()];
				List<ScheduleItem> userScheduleItems = new ArrayList<ScheduleItem>();
				List<String> scheduleServerIds = new ArrayList<String>();
				// Copies the cursor rows into ScheduleItems in date order. Linked session ids are
				// collected for one batched lookup.
				while (userItemsCursor.moveToNext()) {
					ScheduleItem userSI = new ScheduleItem();
					userSI.rowid = userItemsCursor.getLong(0);
					userSI.title = userItemsCursor.getString(1);
					userSI.date = userItemsCursor.getDouble(2);
					userSI.duration = userItemsCursor.getDouble(3);
					userSI.color = userItemsCursor.getInt(4);
					if (!userItemsCursor.isNull(5))
						userSI.serverId = userItemsCursor.getString(5);
					else
						userSI.serverId = null;
					userSI.location = userItemsCursor.getString(6);
					if (!userItemsCursor.isNull(7)) {
						userSI.scheduleServerId = userItemsCursor.getString(7);
						scheduleServerIds.add(userSI.scheduleServerId);
					} else {
						userSI.scheduleServerId = null;
					}
					userScheduleItems.add(userSI);
				}
				userItemsCursor.close();
				
				// Load the current details of linked schedule entries, since they may have changed.
				Map<String,ScheduleItem> updatedScheduleItems = new HashMap<String,ScheduleItem>();
				Cursor scheduleItemCursor = null;
				try {
					// One placeholder per collected id. A failure here is reported, and the items
					// then fall back to their own stored values because the map stays empty or
					// partial.
					int nPlaceHolders = scheduleServerIds.size();
					String query = "SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, " +
							"sessions.locationDescription, sessions.rowid, schedules.serverId, schedules.rowid " +
							" FROM schedules " +
							" INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
							" WHERE schedules.serverId IN (" + Utils.createQueryPlaceholders(nPlaceHolders) + ")";
					scheduleItemCursor = FMDatabase.getDatabase(ctx).rawQuery(query, scheduleServerIds.toArray(new String[nPlaceHolders]));
					while (scheduleItemCursor.moveToNext()) {
						ScheduleItem si = new ScheduleItem();
						// schedules.rowid goes into rowid, and color is forced to
						// SCHEDULE_ITEM_COLOR. Entries are keyed by schedules.serverId, which
						// matches a user item's scheduleServerId.
						si.rowid = scheduleItemCursor.getLong(7);
						si.title = Utils.getSessionTranslation(ctx, "title", scheduleItemCursor.getString(0), language, scheduleItemCursor.getString(5));
						si.date = scheduleItemCursor.getDouble(1);
						si.duration = scheduleItemCursor.getDouble(2);
						si.color = SCHEDULE_ITEM_COLOR;
						si.serverId = scheduleItemCursor.getString(6);
						si.location = Utils.getSessionTranslation(ctx, "location_description", scheduleItemCursor.getString(3), language, scheduleItemCursor.getString(5));
						// An empty schedule-level location falls back to the session's own
						// location.
						if (si.location == null || si.location.trim().length() == 0) {
							si.location = Utils.getSessionTranslation(ctx, "location_description", scheduleItemCursor.getString(4), language, scheduleItemCursor.getString(5));
						}
						updatedScheduleItems.put(si.serverId, si);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Rollbar.reportException(e);
				} finally {
					if (scheduleItemCursor != null)
						scheduleItemCursor.close();
				}
				
				if (userScheduleItems.size() > 0) {
		
					for (ScheduleItem si : userScheduleItems) {
						System.out.println("Calculating bounds for event " + si.title);
						ScheduleItem event;
						// Bounds come from the current session times when a linked entry was
						// found, so a moved session is drawn at its new time.
						if(si.scheduleServerId != null && updatedScheduleItems.containsKey(si.scheduleServerId))
							event = updatedScheduleItems.get(si.scheduleServerId);
						else
							event = si;
						
						// Hours from midnight to the start, and duration in hours with a half-hour
						// minimum. An item at 09:30 lasting 45 minutes gives top 9.5×44 = 418 and
						// bottom 10.25×44 = 451. A 10-minute item is drawn as 30 minutes.
						double hoursSinceStart = (event.date - (currentDate.getTime()/1000.0)) / 3600.0; 
						double duration = event.duration/60.0;
						if (duration < 0.5) {
							duration = 0.5;
						}
						RectF r = new RectF(50 * s, (float)(hoursSinceStart * hourHeight), getMeasuredWidth(), (float)((hoursSinceStart + duration) * hourHeight));
						eventRects[userScheduleItems.indexOf(si)] = r;
					}
				}
				
				// getPosition is the 0-based cursor row, offset by the user-item count into the
				// friend segment.
				if(friendServerId != null){
					while (friendScheduleItemsCursor.moveToNext()) {
						double hoursSinceStart = (friendScheduleItemsCursor.getDouble(2) - (currentDate.getTime()/1000.0)) / 3600.0; 
						double duration = friendScheduleItemsCursor.getDouble(3)/60.0;
						if (duration < 0.5) {
							duration = 0.5;
						}
						RectF r = new RectF(50 * s, (float)(hoursSinceStart * hourHeight), getMeasuredWidth(), (float)((hoursSinceStart + duration) * hourHeight));
						eventRects[scheduleItemCount + friendScheduleItemsCursor.getPosition()] = r;
					}	
				}
				
				// Meetings go after the user and friend segments, at the same position within
				// their own segment as in the cursor.
				while (meetingsCursor.moveToNext()) {
					System.out.println("Calculating bounds for meeting " + meetingsCursor.getString(1));
					double hoursSinceStart = (meetingsCursor.getDouble(2) - (currentDate.getTime()/1000.0)) / 3600.0;
					double duration = meetingsCursor.getDouble(3)/60.0;
					if (duration < 0.5) {
						duration = 0.5;
					}
					RectF r = new RectF(50 * s, (float)(hoursSinceStart * hourHeight), getMeasuredWidth(), (float)((hoursSinceStart + duration) * hourHeight));
					eventRects[scheduleItemCount + friendScheduleItemCount + meetingsCursor.getPosition()] = r;	
				}
		
				// Slot duration comes from the MeetingBlock start and end Dates, converted from
				// milliseconds to hours.
				for (int i = 0; i < meetingSlots.size(); i++) {
					Utils.MeetingBlock meetingBlock = meetingSlots.get(i);
					double hoursSinceStart = (meetingBlock.start.getTime()/1000.0 - (currentDate.getTime()/1000.0)) / 3600.0; 
					double duration = (meetingBlock.end.getTime() - meetingBlock.start.getTime())/1000.0/3600.0;
					if (duration < 0.5) {
						duration = 0.5;
					}
					RectF r = new RectF(50 * s, (float)(hoursSinceStart * hourHeight), getMeasuredWidth(), (float)((hoursSinceStart + duration) * hourHeight));
					eventRects[scheduleItemCount + friendScheduleItemCount + meetingCount + i] = r;
				}
		
				// The list holds the same RectF objects as eventRects. Setting left and right
				// during packing therefore also updates the rectangles the draw loops read by
				// index.
				List<RectF> orderedRects = new ArrayList<RectF>(Arrays.asList(eventRects)); 
				
				// Sorts by top, earliest first. Ties put the longer item first, so it claims the
				// leftmost column.
				Collections.sort(orderedRects, new Comparator<RectF>() {
		
					@Override
					public int compare(RectF lhs, RectF rhs) {
						if (lhs.top != rhs.top) {
							return Float.compare(lhs.top, rhs.top);
						} else {
							return Float.compare(rhs.bottom, lhs.bottom);
						}
					}
				});
				
				
				// Greedy packing: each rectangle joins the first column whose last rectangle it
				// does not intersect, or else opens a new column. With A 9–10, B 9:30–10:30 and C
				// 10:30–11, A goes to column 0, B to column 1, and C back to column 0.
				// Intersection is strict, so C touching B's bottom edge does not count.
				List<List<RectF>> columns = new ArrayList<List<RectF>>();
				
				Outer: for (RectF currentEvent : orderedRects) {
		
					for (List<RectF> list : columns) {
						if (!RectF.intersects(list.get(list.size() - 1), currentEvent)) {
							list.add(currentEvent);
							continue Outer;
						}
					}
					List<RectF> newList = new ArrayList<RectF>();
					newList.add(currentEvent);
					columns.add(newList);
				}
		
				// Space to the right of the gutter is divided evenly among the columns.
				float currentX = 50 * s;
				float columnWidth = (getMeasuredWidth() - currentX) / columns.size();
		
				for (List<RectF> column : columns) {
		
					
					// Each rectangle starts at its column's x and stretches to the right edge. It
					// is narrowed to one column only if it intersects some other rectangle, so an
					// item with no overlaps keeps the full remaining width.
					for(RectF currentRect : column) {
						currentRect.left = currentX;
						currentRect.right = getMeasuredWidth();
						for (RectF potentialIntersection : orderedRects) {
							if (potentialIntersection != currentRect && RectF.intersects(currentRect, potentialIntersection)) {
								currentRect.right = currentX + columnWidth;
								break;
							}
						}
					}
					currentX += columnWidth;
				}
				
				Paint pFill = new Paint();
				pFill.setAntiAlias(true);
				Paint pBorder = new Paint();
				pBorder.setStyle(Paint.Style.STROKE);
				pBorder.setStrokeWidth(itemBorderSize);
				pBorder.setAntiAlias(true);
				// Paint colour for a user item: one whose serverId matches a meetings row gets
				// meeting colours if the status is accepted, otherwise red. Other items are
				// coloured as schedule items or custom items according to their color value.
				for (ScheduleItem si : userScheduleItems) {
					
					try {
						Cursor meetingStatusCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT status FROM meetings WHERE serverId = ?", new String[] {si.serverId});
						if(meetingStatusCursor.moveToFirst()){
							if(meetingStatusCursor.getString(0).equals("accepted")){
								pFill.setColor(meetingBgColor);
								pBorder.setColor(meetingBorderColor);
								pText.setColor(meetingFgColor);
							}
							else{
								pFill.setARGB(eventOpacity, 150, 0, 0);
								pBorder.setARGB(255, 150, 0, 0);					
								pText.setARGB(255, 150, 0, 0);
							}
						}else if (si.color == SCHEDULE_ITEM_COLOR){
							pFill.setColor(scheduleBgColor);
							pBorder.setColor(scheduleBorderColor);
							pText.setColor(scheduleFgColor);
						}
						else{
							pFill.setColor(userItemBgColor);
							pBorder.setColor(userItemBorderColor);
							pText.setColor(userItemFgColor);
						}
						meetingStatusCursor.close();
					}catch (Exception e){
						// Binding a null serverId throws in rawQuery, so items with no serverId
						// take this branch and are coloured by color alone.
						if (si.color == SCHEDULE_ITEM_COLOR){
			
							pFill.setColor(scheduleBgColor);
							pBorder.setColor(scheduleBorderColor);
							pText.setColor(scheduleFgColor);
						}
						else{
							pFill.setColor(userItemBgColor);
							pBorder.setColor(userItemBorderColor);
							pText.setColor(userItemFgColor);
						}
					}
					// userScheduleItems and the user segment of eventRects share indices, because
					// both were filled from the same list in the same order.
					RectF r = eventRects[userScheduleItems.indexOf(si)];
					
					canvas.drawRoundRect(r, itemBorderRadius, itemBorderRadius, pFill);
					canvas.drawRoundRect(r, itemBorderRadius, itemBorderRadius, pBorder);
					
					// Clipping to the rectangle keeps long titles and locations inside the item.
					// restore undoes both the clip and the translations below.
					canvas.save();
					canvas.clipRect(r);

					
					ScheduleItem event;
					if(si.scheduleServerId != null && updatedScheduleItems.containsKey(si.scheduleServerId))
						event = updatedScheduleItems.get(si.scheduleServerId);
					else
						event = si;
					
					//we're still going to use the rowid from the custom schedule item to make sure "Edit Event" opens the custom schedule item
					//and not the session event.
					event.rowid = si.rowid;
					
					
					String eventTitle;
					String eventLocation;
					try{
						eventTitle = event.title;
						if (event.location != null) {
							eventLocation = event.location;
						} else {
							eventLocation = "";
						}
						// Locations over 20 characters are cut to 18 plus "..", 20 characters in
						// all.
						if (eventLocation.length() > 20) {
							eventLocation = eventLocation.substring(0, 18);
							eventLocation += "..";
						}
						
						SpannableStringBuilder builder = new SpannableStringBuilder(eventTitle);
						// A DynamicLayout reflows when the builder is edited, so getHeight
						// reflects each deletion in the trimming loop below.
						DynamicLayout titleLayout = new DynamicLayout(builder, pText, (int)r.width(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
						int eventTextHeight = titleLayout.getHeight();
						float eventTextWidth = titleLayout.getWidth();
						// For a single line, the layout width is the whole rectangle, so the real
						// text width is measured instead for the fit test further down.
						if(titleLayout.getLineCount() == 1){
							eventTextWidth = pText.measureText(eventTitle);
						}
						int eventLocationHeight = 0;
						int eventLocationWidth = 0;
						Rect eventLocationBounds = new Rect(); 
						if(eventLocation.length() > 0){						
							pText.getTextBounds(eventLocation, 0, eventLocation.length(), eventLocationBounds);
							eventLocationHeight = eventLocationBounds.height();
							eventLocationWidth = eventLocationBounds.width();
						}
						
						// Removes three characters at a time while the title is taller than the
						// rectangle minus location height and padding. It stops at a single line
						// or three characters left. chopped starts at 1, so any value above 1
						// means trimming happened.
						int chopped = 1;
						int eventTitlePadding = (int)(4 * s); 
						while(   eventTextHeight > ((int)r.height()) - eventLocationHeight - eventTitlePadding
								&& builder.length() > 3 && titleLayout.getLineCount() > 1){
							
							builder.delete(builder.length() -3, builder.length());
							eventTextHeight = titleLayout.getHeight();
							chopped+=3;
						}
						
						// Swaps the last three remaining characters for "...". A 40-character
						// title trimmed twice has 34 characters and chopped = 7, and 40 − 7 = 33 ≥
						// 3, so the result is 31 characters plus "...".
						if(chopped > 1 && eventTitle.length() - chopped >= 3 ){
							builder.delete(builder.length() -3, builder.length());
							builder.append("...");	
						}
						
						// The top is clamped at 0 so an item that started before midnight still
						// shows its title at the top of the view.
						canvas.translate(eventTitlePadding + r.left, (r.top < 0 ? 0 : r.top) + eventTitlePadding);
						titleLayout.draw(canvas);				
						
						// The location is drawn only if it is present, is not the literal text
						// "null", fits beside or below the title, and leaves positive width after
						// a 20×s margin. It is right-aligned in a smaller regular font. The font
						// is restored afterwards because pText is shared by every later item.
						if(eventLocation.length() > 0 && !eventLocation.equalsIgnoreCase("null") && (( r.width() > eventLocationWidth + eventTextWidth) || ((r.height() > titleLayout.getHeight() + eventLocationHeight))) && r.width() - 20 * s > 0){
							pText.setTextSize(14f * s);
							pText.setTypeface(Typeface.SANS_SERIF);
							
							StaticLayout textLayout = new StaticLayout(eventLocation, pText, (int)(r.width() - 20 * s), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
							// This translation is relative to the title origin, so the location
							// baseline sits 20×s above the bottom, shifted by the padding.
							canvas.translate(0, r.bottom - r.top - 20 * s);
							textLayout.draw(canvas);
							pText.setTextSize(16f * s);
							pText.setTypeface( Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) );
						}
					}catch (Exception e){
						e.printStackTrace();
					}
					canvas.restore();
					
					// Stores the user item's own rowid, which the rowid override above copied in,
					// so taps and the context menu act on the custom entry.
					drawnItems.add(event.rowid);
					drawnItemRectangles.add(r);
					// Builds the accessibility text as title, start time "to" end time, with the
					// location if present. Start comes from seconds × 1000, and end adds the
					// duration in minutes.
					SimpleDateFormat formatTime;
					if(DateFormat.is24HourFormat(ctx)){
						formatTime = new SimpleDateFormat(SyncEngine.localizeString(ctx,"timeFormatString24","HH:mm"));
						}
						else{
							formatTime = new SimpleDateFormat(SyncEngine.localizeString(ctx,"timeFormatString", "h:mm a"));
						}
						
					formatTime.setTimeZone(FMDatabase.getTimeZone(ctx));
					Calendar calTime = Calendar.getInstance(); 
					calTime.setTime( new Date((long)(event.date * 1000)) );
					String startTime = formatTime.format( calTime.getTime() );
					calTime.add(Calendar.MINUTE, (int)event.duration);
					String endTime = formatTime.format( calTime.getTime() );
					contentDescription.append( event.title + "." + startTime + " to " +  endTime + "." );
					if(event.location != null && event.location.length() > 0){
						contentDescription.append(SyncEngine.localizeString(ctx, "Location ") + event.location);
					}							
				}
				
				if(friendServerId != null){
					// The bounds pass already consumed this cursor, so it is rewound to before the
					// first row to iterate again. The meetings cursor is rewound the same way
					// below.
					friendScheduleItemsCursor.moveToPosition(-1);								
					while (friendScheduleItemsCursor.moveToNext()) {
			        	pFill.setColor(friendItemBgColor);
			        	pBorder.setColor(friendItemBorderColor);
			        	pText.setColor(friendItemFgColor);
			        	
						
			        	RectF r = eventRects[scheduleItemCount + friendScheduleItemsCursor.getPosition()];
						
						canvas.drawRoundRect(r, itemBorderRadius, itemBorderRadius, pFill);
		
						canvas.save();
						canvas.clipRect(r);
								        	
			        	// Keeps the layout width at least 1 for very narrow columns. Friend items
			        	// get a fill only, with no border stroke.
			        	int width = (int)(r.width() - 20 * s);
			        	if (width < 1) {
			        		width = 1;
			        	}
			        	StaticLayout staticLayout = new StaticLayout(friendScheduleItemsCursor.getString(1), pText, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
						canvas.translate(4 * s + r.left, (r.top < 0 ? 0 : r.top) + 4 * s);
						staticLayout.draw(canvas);
			
						canvas.restore();
		
						drawnItems.add(friendScheduleItemsCursor.getLong(0));
						drawnItemRectangles.add(r);
					}
					friendScheduleItemsCursor.close();
				}
				meetingsCursor.moveToPosition(-1);
		
				
				while (meetingsCursor.moveToNext()) {
		
		        	// Column 4 is the meeting's own status. Accepted uses themed meeting colours,
		        	// and anything else is drawn in bright red.
		        	if(meetingsCursor.getString(4).equals("accepted")){
			        	pFill.setColor(meetingBgColor);
			        	pBorder.setColor(meetingBorderColor);
			        	pText.setColor(meetingFgColor);
		        	}
		        	else{
		        		pFill.setARGB(eventOpacity, 255, 10, 10);
			        	pBorder.setARGB(255, 255, 10, 10);
			        	pText.setARGB(255, 255, 10, 10);
		        	}
					RectF r = eventRects[scheduleItemCount + friendScheduleItemCount + meetingsCursor.getPosition()];
					
					canvas.drawRoundRect(r, itemBorderRadius, itemBorderRadius, pFill);
	
					canvas.save();
					canvas.clipRect(r);
							        	
		        	int width = (int)(r.width() - 20 * s);
		        	if (width < 1) {
		        		width = 1;
		        	}
		        	StaticLayout staticLayout = new StaticLayout(meetingsCursor.getString(1), pText, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
					canvas.translate(4 * s + r.left, (r.top < 0 ? 0 : r.top) + 4 * s);
					staticLayout.draw(canvas);
		
					canvas.restore();
	
					drawnItems.add(meetingsCursor.getLong(0));
					drawnItemRectangles.add(r);
					
				}
				
				meetingsCursor.close();
		
				// Every slot shares one fill and text colour. Only the fill is drawn. The text
				// layout is empty.
				pFill.setColor(meetingSlotBgColor);
				pBorder.setColor(meetingBorderColor);
				pText.setColor(meetingSlotFgColor);
				
				for (int i = 0; i < meetingSlots.size(); i++) {
					
					RectF r = eventRects[scheduleItemCount + friendScheduleItemCount + meetingCount + i];
				
					canvas.drawRoundRect(r, itemBorderRadius, itemBorderRadius, pFill);
	
					canvas.save();
					canvas.clipRect(r);
							        	
		        	StaticLayout staticLayout = new StaticLayout("", pText, (int)(r.width() - 20 * s), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
					canvas.translate(4 * s + r.left, (r.top < 0 ? 0 : r.top) + 4 * s);
					staticLayout.draw(canvas);
		
					canvas.restore();
					// The MeetingBlock object itself is stored, not a rowid. scheduleMeeting looks
					// the slot up again by its offset in meetingSlots.
					drawnItems.add(meetingSlots.get(i));
					drawnItemRectangles.add(r);			
				}
			} catch (Exception e) {
				System.out.println("BAHAHAH");
				e.printStackTrace();
			}
			
			if(contentDescription != null && contentDescription.length() > 0)
				setContentDescription(contentDescription);
			else
				setContentDescription(SyncEngine.localizeString(ctx,"No Events Scheduled"));
		}
	}

	/**
	 * Width follows the parent's spec. Height ignores the spec and is always the full scaled day,
	 * so a parent scroll container decides what is visible.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	     setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));	
	}
	
	/**
	 * An UNSPECIFIED spec gets a width of 100. EXACTLY and AT_MOST take the given size.
	 */
	private int measureWidth(int measureSpec) {
	    int result = 100;
	    int specMode = MeasureSpec.getMode(measureSpec);

	    if (specMode != MeasureSpec.UNSPECIFIED)
	    {
	        result = MeasureSpec.getSize(measureSpec);
	    }

	    return result;
	}
	
	private Float scale = null;
	
	/**
	 * Computes the scale once and caches it in a nullable Float. It is the smaller of the density
	 * scale and the largest scale whose full-day height still fits the GL maximum texture size.
	 */
	private float getScale() {
		if (scale == null) {
			float densityScale = (float) (getContext().getResources().getDisplayMetrics().densityDpi / (double) DisplayMetrics.DENSITY_DEFAULT);
			
			int[] maxSize = new int[1];
			GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
			int glMaxSize = maxSize[0];

			// A reported size of 0 is treated as 2048.
			if (glMaxSize == 0) {
				glMaxSize = 2048;
			}
			
			// The whole 24-hour day has to fit into a single texture
			float glScale = glMaxSize / (24 * HOUR_RENDER_HEIGHT);
			
			// At densityDpi 320 the density scale is 2. With a 4096 texture limit the GL scale is
			// 4096/1056 ≈ 3.88, so the result is 2 and the view is 2112 pixels tall. With a 2048
			// limit the result is about 1.94 and the height about 2048.
			scale = Math.min(glScale, densityScale);
		}
		return scale;
	}

	private int measureHeight(int measureSpec) {
	  
	    float s = getScale();
	    
	    return (int) (HOUR_RENDER_HEIGHT * 24 * s);
	}
	
	/**
	 * Every touch goes through the gesture detector. Its result decides whether this view keeps
	 * receiving the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Returning false when the press misses every item means this view does not take the gesture.
	 * Later events then go elsewhere, so long presses and taps fire only on items.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		for (RectF r: drawnItemRectangles) {
			if (r.contains(e.getX(), e.getY())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * Returns this class's own info type, carrying the rowid saved by the last long press.
	 */
	@Override
	protected ContextMenuInfo getContextMenuInfo() {
		ContextMenuInfo inf = new ContextMenuInfo();
		inf.rowid = contextMenuRowid;
		return inf;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
		// Searched from the end, so the item drawn last wins where rectangles overlap. Only the
		// user's own items have a context menu.
		for (int i = drawnItemRectangles.size() - 1; i >= 0; i--) {
			if (drawnItemRectangles.get(i).contains(e.getX(), e.getY())) {
				// Indices below scheduleItemCount are the user's own items, because those were
				// appended first.
				if (i < scheduleItemCount) {
					contextMenuRowid = (Long)drawnItems.get(i);
					
					showContextMenu();
				}
				break;
				
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Searches from the end, so the item drawn last wins where rectangles overlap. Every tap is
	 * consumed, even one that opens nothing.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		if(friendServerId == null){
			for (int i = drawnItemRectangles.size() - 1; i >= 0; i--) {
				if (drawnItemRectangles.get(i).contains(e.getX(), e.getY())) {
					// Without a friend the friend segment is empty. Indices from user count +
					// meeting count onward are slots: with 2 user items and 3 meetings, index 6 is
					// slot 1. Meeting indices open nothing.
					if (i >= scheduleItemCount + meetingCount) {
						scheduleMeeting(i - scheduleItemCount - meetingCount);
					} else if (i < scheduleItemCount) {
						openEventWithRowid((Long)drawnItems.get(i));
					}
					return true;
				}
			}
			return true;
		}
		else{
			// With a friend shown, the friend segment sits between the user items and the
			// meetings. Slot offsets must also subtract the friend count.
			for (int i = drawnItemRectangles.size() - 1; i >= 0; i--) {
				if (drawnItemRectangles.get(i).contains(e.getX(), e.getY())) {
					if (i >= scheduleItemCount + friendScheduleItemCount + meetingCount) {
						scheduleMeeting(i - scheduleItemCount - friendScheduleItemCount - meetingCount);
					}
					else if (i >= scheduleItemCount && i < scheduleItemCount + friendScheduleItemCount) {
						openFriendEventWithRowId((Long)drawnItems.get(i));
					}
					else if (i < scheduleItemCount){
						openEventWithRowid((Long)drawnItems.get(i));
					}
					return true;
				}
			}
			return true;
		}
		
	}
	
	/**
	 * i is an index into meetingSlots. Each registered listener receives the slot together with
	 * the exhibitor and attendee ids from setAttendeeInfo.
	 */
	public void scheduleMeeting(int i) {
		for (Utils.ScheduleListener l: scheduleListeners) {
			l.eventScheduled(meetingSlots.get(i), exhibitorServerId, attendeeId);
		}
		
	}

	void notifyListeners() {
	}

	public static void addListener(Utils.ScheduleListener l) {
		scheduleListeners.add(l);
	}
	
	public static void removeListener(Utils.ScheduleListener l) {
		scheduleListeners.remove(l);
	}
	
	/**
	 * Chooses a screen for a user item. A session-linked item opens the event detail. An item with
	 * a serverId opens the meeting response if such a meeting exists, and otherwise the editor. An
	 * item with neither also opens the editor. Fragments open only when an activity was set and is
	 * a FragmentLauncher.
	 */
	public void openEventWithRowid(long rowid) {
		Cursor userItemCursor = UserDatabase.getDatabase(getContext()).rawQuery("SELECT scheduleServerId, rowid, serverId FROM userScheduleItems WHERE rowid = ?", new String[] { Long.toString(rowid) });
		// The first branch needs a non-empty scheduleServerId.
		if (userItemCursor.moveToFirst() && !userItemCursor.isNull(0) && userItemCursor.getString(0).length() > 0) {
			// The session link counts only if the schedule row still exists and has a session.
			Cursor scheduleItemCursor = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowid FROM schedules WHERE serverId = ? AND sessionId IS NOT NULL", new String[] { userItemCursor.getString(0) });
			if (scheduleItemCursor.moveToFirst()) {
				EventDetailFragment frag = new EventDetailFragment();
				Bundle extras = new Bundle();
				extras.putLong("id", scheduleItemCursor.getLong(0));
				extras.putBoolean("inSidebar", false);
				frag.setArguments(extras);
				
				if(activity !=null && activity instanceof FragmentLauncher){
					notifyListeners();
					((PanesActivity)activity).addFragment(currentFragment, frag);
				}
			} else {
				// The linked schedule is gone, so the local entry is hard-deleted, the user is
				// told, and the day is redrawn.
				UserDatabase.getDatabase(getContext()).delete("userScheduleItems", "rowid = ?", new String[] { Long.toString(rowid)} );
				Toast.makeText(getContext(), SyncEngine.localizeString(getContext(), "eventRemovedFromSchedule", "This event has been changed, and must be removed from your schedule."), Toast.LENGTH_SHORT).show();
				resetCache();
				invalidate();
			}
			scheduleItemCursor.close();
		} else if (userItemCursor.getCount() > 0 && !userItemCursor.isNull(2)) {
			// Reached with the cursor still on its row when there is no session link, so column 2
			// can be read.
			String serverId = userItemCursor.getString(2);
			System.out.println(serverId);
			// A meetings row with this serverId means the item represents a meeting. Its response
			// screen opens through openInMenu, keyed by the serverId.
			Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT rowId FROM meetings WHERE serverId = ?", new String[] {serverId});
			if(c.moveToFirst()){
				MeetingResponseDetailFragment frag = new MeetingResponseDetailFragment();
				Bundle extras = new Bundle();
				extras.putString("meetingid", userItemCursor.getString(2));		
				frag.setArguments(extras);
				if(activity !=null && activity instanceof FragmentLauncher){
					notifyListeners();
					((PanesActivity)activity).openInMenu(frag);
				}
			} else {
				// The serverId matches no meeting, so the item opens in the editor by its own
				// rowid.
				EditEventFragment frag = new EditEventFragment();
				Bundle extras = new Bundle();
				extras.putLong("id", rowid);
				frag.setArguments(extras);
				if(activity !=null && activity instanceof FragmentLauncher){
					notifyListeners();
					((PanesActivity)activity).addFragment(frag);
				}
			}
			c.close();
		} else {
			// An item with no link and no serverId also opens in the editor.
			EditEventFragment frag = new EditEventFragment();
			Bundle extras = new Bundle();
			extras.putLong("id", rowid);
			extras.putBoolean("inSidebar", false);
			frag.setArguments(extras);
			
			if(activity !=null && activity instanceof FragmentLauncher){
				notifyListeners();
				((PanesActivity)activity).addFragment(currentFragment, frag);
			}
		}
		
		userItemCursor.close();
	}
	
	/**
	 * Soft delete: isDeleted = 1 hides the row from the query in innerDraw, and synced = 0 flags
	 * it for syncing. The cache is then reset so the item disappears.
	 */
	public void removeEventWithRowid(long rowid) {
		UserDatabase.getDatabase(getContext()).execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE rowId = ?", new String[] {Long.toString(rowid)});
		UserDatabase.logAction(activity, "Removed Custom Schedule Item");
		resetCache();
		invalidate();
	}
	
	/**
	 * Maps a friend item to its schedule row through scheduleId, and does nothing if either lookup
	 * finds no row.
	 */
	public void openFriendEventWithRowId(long rowid) {
		Cursor friendItemCursor = UserDatabase.getDatabase(getContext()).rawQuery("SELECT scheduleId FROM friendScheduleItems WHERE rowid = ?", new String[] { Long.toString(rowid) });
		if(friendItemCursor.moveToFirst()){			
			
			Cursor sessionCursor = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] { friendItemCursor.getString(0) });
			if (sessionCursor.moveToFirst()) {
				EventDetailFragment frag = new EventDetailFragment();
				Bundle extras = new Bundle();
				extras.putLong("id", sessionCursor.getLong(0));
				// When a message-centre navigator is set, the detail opens in its menu marked as a
				// sidebar. Otherwise it opens in the activity next to the active fragment.
				if(messageCenterNav != null){
					extras.putBoolean("inSidebar", true);
					frag.setArguments(extras);
					messageCenterNav.openInMenu(frag);
				}
				else{
					frag.setArguments(extras);
					if(activity !=null && activity instanceof FragmentLauncher){
						notifyListeners();
						((PanesActivity)activity).addFragment(((PanesActivity) activity).getActiveFragment(),frag);
					}
				}
			}
			sessionCursor.close();
		}
		friendItemCursor.close();
	}
	
	public void setScrollPositionListener(ScrollPositionListener listener) {
		scrollPositionListener = listener;
	}
	
	/**
	 * One user schedule entry or refreshed session entry used while drawing.
	 */
	class ScheduleItem {
		public long rowid;
		public String title;
		/**
		 * Seconds since the epoch. duration is in minutes. scheduleServerId, when set, is the
		 * schedules.serverId the entry is linked to.
		 */
		public double date;
		public double duration;
		public int color;
		public String serverId;
		public String location;
		public String scheduleServerId;
	}

	/**
	 * Must be set before taps can open fragments. Every navigation path checks this field for null
	 * and for FragmentLauncher.
	 */
	public void setActivity(Activity a) {
		this.activity = a;
	}

	/**
	 * The fragment passed as the origin when event detail and editor fragments are added.
	 */
	public void setFragment(TimedFragment fragment) {
		currentFragment = fragment;
	}
	
	/**
	 * When set, friend event details open in this navigator's menu instead of the activity.
	 */
	public void setMessageCenterNav(MessageCenterNav messageCenterNav){
		this.messageCenterNav = messageCenterNav;
	}
}
