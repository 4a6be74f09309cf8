/*
 * Declares the calendar operations the event activity's background loaders use: listing calendars,
 * fetching one by id, scheduling an event and cancelling it by id. The checked nested exception
 * carries provider failures back to the caller.
 */
package net.talveren.asdk.core.calendar;

import java.util.List;

import net.talveren.asdk.api.calendar.EventDetails;

public interface CalendarManipulator {

    static class CalendarManipulatorException extends Exception {
        private static final long serialVersionUID = 1L;

        public CalendarManipulatorException() {
        }

        public CalendarManipulatorException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public CalendarManipulatorException(String detailMessage) {
            super(detailMessage);
        }

        public CalendarManipulatorException(Throwable throwable) {
            super(throwable);
        }
    }


    List<Calendar> getAllCalendars() throws CalendarManipulatorException;

    Calendar getCalendar(long calendar_id) throws CalendarManipulatorException;

    /**
     * Returns the new event's row id, the same id cancelEvent takes.
     */
    long scheduleEvent(EventDetails details) throws CalendarManipulatorException;

    boolean cancelEvent(long event_id) throws CalendarManipulatorException;
}
