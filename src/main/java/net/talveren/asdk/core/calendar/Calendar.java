/*
 * Holds one device calendar's id, display name, account name and whether it takes new events, as a
 * plain bean with getters and setters.
 */
package net.talveren.asdk.core.calendar;

import java.io.Serializable;

/**
 * A calendar of the device, as offered in the calendar selection dialog. Serializable so that a
 * list of them can travel in fragment arguments.
 */
public class Calendar implements Serializable {
    /**
     * Kept fixed so that a list serialized into fragment arguments and restored later reads back
     * into this class.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String displayName;
    private String accountName;
    private boolean writable;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * True when events can be added to this calendar.
     */
    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }
}
