/*
 * Reads and writes device calendars through the platform calendar content provider, using one
 * ContentResolver taken from the Application at construction. getAllCalendars and getCalendar
 * query Calendars rows and convert each one with readCalendarFromCursor, which drops any row
 * lacking an id or access level. scheduleEvent checks the EventDetails, inserts an Events row, and
 * then queries the URI that the insert returned to read back the new event's _ID. cancelEvent
 * deletes by event id. Provider failures come out as CalendarManipulatorException, and every
 * cursor these methods open is closed in a finally block.
 */
package net.talveren.asdk.core.calendar;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.talveren.asdk.api.calendar.EventDetails;

@TargetApi(14)
public class AndroidCalendarManipulator implements CalendarManipulator {

    private static final String LOG_TAG = AndroidCalendarManipulator.class.getSimpleName();

    private static final boolean LOG_DEBUG = false;

    /**
     * Shared by all operations; the class keeps no other per-call state, so one instance can serve
     * several calls.
     */
    private final ContentResolver contentResolver;


    /**
     * Fails at construction below API 14, where CalendarContract does not exist, rather than
     * failing later inside a query.
     */
    public AndroidCalendarManipulator(Application context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new IllegalStateException("This class only works under ICS or later because it uses the Android calendar API.");
        }
        this.contentResolver = context.getContentResolver();
    }

    @Override
    public List<Calendar> getAllCalendars() throws CalendarManipulatorException {
        ArrayList<Calendar> calendars = new ArrayList<Calendar>();

        Uri calendars_uri = CalendarContract.Calendars.CONTENT_URI;
        Cursor cursor;
        try {
            // A null projection returns every column, and readCalendarFromCursor looks its columns
            // up by name.
            cursor = contentResolver.query(calendars_uri,
                    null,
                    null,
                    null,
                    null);
        }
        catch (Exception e) {
            throw new CalendarManipulatorException("ContentResolver threw an exception during query for uri "+calendars_uri);
        }
        // ContentResolver.query can return null instead of throwing, for example when no provider
        // answers the URI, so that case is reported as an error too.
        if (cursor == null) {
            throw new CalendarManipulatorException("ContentResolver query returned unexpected null for uri "+calendars_uri);
        }

        // The finally block closes the cursor even if reading a row throws.
        try {
            while (cursor.moveToNext()) {
                Calendar calendar = readCalendarFromCursor(cursor);
                // Rows that could not be read are skipped
                if (calendar != null) {
                    calendars.add(calendar);
                }
            }
        }
        finally {
            cursor.close();
        }

        // Empty when the provider has no calendars or every row was skipped.
        return calendars;
    }

    @Override
    public Calendar getCalendar(long calendar_id) throws CalendarManipulatorException {
        Calendar calendar = null;

        // Appending the id gives a single-row URI such as Calendars.CONTENT_URI/5.
        Uri calendar_uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendar_id);
        Cursor cursor;
        try {
            cursor = contentResolver.query(calendar_uri,
                    null,
                    null,
                    null,
                    null);
        }
        catch (Exception e) {
            throw new CalendarManipulatorException("ContentResolver threw an exception during query for uri "+calendar_uri);
        }
        if (cursor == null) {
            throw new CalendarManipulatorException("ContentResolver query returned unexpected null for uri "+calendar_uri);
        }

        try {
            // Only the first row is read. The method returns null when no row matched or that row
            // was unreadable.
            if (cursor.moveToNext()) {
                calendar = readCalendarFromCursor(cursor);
            }
        }
        finally {
            cursor.close();
        }
        return calendar;
    }

    @Override
    public long scheduleEvent(EventDetails details) throws CalendarManipulatorException {
        Long calendar_id = details.getCalendarId();
        if (calendar_id == null) {
            throw new IllegalArgumentException("EventDetails must specify a calendar id when scheduling an event");
        }

        String title = details.getTitle();
        if (title == null) {
            throw new IllegalArgumentException("EventDetails must specify an event title when scheduling an event");
        }

        Long start_time = details.getStartTime();
        if (start_time == null) {
            throw new IllegalArgumentException("EventDetails must specify a start time when scheduling an event");
        }

        Integer duration = details.getDuration();
        if (duration == null) {
            throw new IllegalArgumentException("EventDetails must specify a duration when scheduling an event");
        }

        TimeZone tz = details.getTimeZone();
        if (tz == null) {
            tz = TimeZone.getDefault();
        }

        String description = details.getDescription();
        String location = details.getLocation();

        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Events.CALENDAR_ID, calendar_id);
        cv.put(CalendarContract.Events.TITLE, title);
        cv.put(CalendarContract.Events.DTSTART, start_time);
        // Duration is in minutes. For example, a start of 1,000,000 ms with a duration of 30 gives
        // an end of 1,000,000 + 30 × 60,000 = 2,800,000 ms. The long literal makes the final
        // multiplication long.
        cv.put(CalendarContract.Events.DTEND, start_time + duration * 60 * 1000L);
        cv.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());
        if (description != null) {
            cv.put(CalendarContract.Events.DESCRIPTION, description);
        }
        if (location != null) {
            cv.put(CalendarContract.Events.EVENT_LOCATION, location);
        }
        // Marking the event as free keeps it from showing the user as busy during that time.
        cv.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);

        Uri new_event;
        try {
            new_event = contentResolver.insert(CalendarContract.Events.CONTENT_URI, cv);
            if (new_event == null) {
                throw new CalendarManipulatorException("ContentResolver returned null from insert");
            }
        }
        catch (Exception e) {
            throw new CalendarManipulatorException("ContentResolver threw an exception during insert", e);
        }

        // The id is read back from the row named by the returned URI instead of being parsed out
        // of the URI.
        Cursor cursor = contentResolver.query(new_event, new String[] { CalendarContract.Events._ID }, null, null, null);
        if (cursor == null) {
            throw new CalendarManipulatorException("ContentResolver query returned unexpected null for new event "+new_event);
        }

        try {
            if (cursor.moveToNext()) {
                return cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID));
            }
            else {
                throw new CalendarManipulatorException("ContentResolver query returned no rows for new event "+new_event);
            }
        }
        finally {
            cursor.close();
        }
    }

    @Override
    public boolean cancelEvent(long event_id) throws CalendarManipulatorException {
        Uri event_uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event_id);
        try {
            int deleted = contentResolver.delete(event_uri, null, null);
            return deleted > 0;
        }
        catch (Exception e) {
            throw new CalendarManipulatorException("ContentResolver threw an exception during delete", e);
        }
    }

    /**
     * Returns null, so the caller skips the row, when _ID or the access level is null. A null
     * display name or account name becomes "???" instead. Writable means contributor access or
     * higher: contributor, editor, owner or root. A read-only calendar therefore comes back with
     * writable false.
     */
    private Calendar readCalendarFromCursor(Cursor cursor) {
        Calendar calendar = new Calendar();
        int idx;
        boolean skip = false;

        idx = cursor.getColumnIndex(CalendarContract.Calendars._ID);
        if (!cursor.isNull(idx)) {
            long id = cursor.getLong(idx);
            calendar.setId(id);

            idx = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
            String display_name;
            if (!cursor.isNull(idx)) {
                display_name = cursor.getString(idx);
            }
            else {
                display_name = "???";
            }
            calendar.setDisplayName(display_name);

            idx = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME);
            String account_name;
            if (!cursor.isNull(idx)) {
                account_name = cursor.getString(idx);
            }
            else {
                account_name = "???";
            }
            calendar.setAccountName(account_name);

            idx = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);
            if (!cursor.isNull(idx)) {
                int access_level = cursor.getInt(idx);
                calendar.setWritable(access_level == CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR ||
                        access_level == CalendarContract.Calendars.CAL_ACCESS_EDITOR ||
                        access_level == CalendarContract.Calendars.CAL_ACCESS_OWNER ||
                        access_level == CalendarContract.Calendars.CAL_ACCESS_ROOT);
            }
            else {
                skip = true;
            }
        }
        else {
            Log.w(LOG_TAG, "Calendar cursor has no id");
            skip = true;
        }

        return skip ? null : calendar;
    }
}
