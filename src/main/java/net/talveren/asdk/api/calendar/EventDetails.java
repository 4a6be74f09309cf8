/*
 * Mutable value holder for a calendar event. Every field is a boxed type, so null marks a value
 * that was never set. The time zone is stored as its id string, and getTimeZone builds a new
 * TimeZone from that id on each call.
 */
package net.talveren.asdk.api.calendar;

import java.util.TimeZone;

/**
 * An event to put in the user's calendar: title, start time (epoch milliseconds), duration in
 * minutes, time zone (null means the device default), description, location and the calendar
 * to use. Serialised with Gson, so the time zone is kept as its id.
 */
public class EventDetails {

    private Long calendarId;
    private String title;
    private Long startTime;
    private Integer duration;
    /**
     * Stored as an id string, not a TimeZone object, so the object stays plain data.
     */
    private String timeZoneId;
    private String description;
    private String location;

    public EventDetails() {
    }

    /**
     * Copy constructor. Every field is an immutable boxed value or a String, so copying field by
     * field gives a fully independent object.
     */
    public EventDetails(EventDetails other) {
        this.calendarId = other.calendarId;
        this.title = other.title;
        this.startTime = other.startTime;
        this.duration = other.duration;
        this.timeZoneId = other.timeZoneId;
        this.description = other.description;
        this.location = other.location;
    }

    public Long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(Long calendarId) {
        this.calendarId = calendarId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    /**
     * In minutes.
     */
    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public TimeZone getTimeZone() {
        // TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown stored
        // id comes back as GMT, not null.
        return timeZoneId != null ? TimeZone.getTimeZone(timeZoneId) : null;
    }

    public void setTimeZone(TimeZone timeZone) {
        // Example: a zone whose id is Europe/Paris is stored as that string, and passing null
        // clears the field.
        this.timeZoneId = timeZone != null ? timeZone.getID() : null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
