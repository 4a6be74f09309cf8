/*
 * Defines the keys and integer codes used in the parameter maps of platform events, plus a
 * listener interface that receives such maps. getClassType and getEventType read the origin and
 * kind of an event from a map built with these keys. A null map gives the UNDEFINED or UNKNOWN
 * code.
 */
package net.talveren.asdk.api;

import java.util.Map;

public class GreePlatformListener {

    /**
     * Key under which the event map stores its origin code, one of the CLASS_ constants.
     */
    public static final String KEY_CLASS_TYPE = "classType";
    /**
     * Key under which the event map stores its kind, one of the EVENT_ constants.
     */
    public static final String KEY_EVENT_TYPE = "eventType";
    public static final String KEY_INSTANCE = "instance";

    public static final String KEY_RESULTS = "results";

    /**
     * Receives each event as a map read through the keys above.
     */
    public interface TaskEventListener {
        void onEvent(Map<String, Object> params);
    }

    public static final int CLASS_UNDEFINED = 0x0000;
    public static final int CLASS_DASHBOARD_ACTIVITY = 0x0001;
    public static final int CLASS_NOTIFICATION_BOARD_ACTIVITY = 0x0002;

    /**
     * Dialog class codes are numbered above this base value, starting at 101.
     */
    public static final int CLASS_DIALOG_BASE = 100;

    public static final int CLASS_INVITE_DIALOG = 101;
    public static final int CLASS_SHARE_DIALOG = 102;
    public static final int CLASS_REQUEST_DIALOG = 103;
    public static final int CLASS_AUTHORIZE_DIALOG = 104;
    public static final int CLASS_PAYMENT_DIALOG = 105;
    public static final int CLASS_MIGRATION_DEMAND_DIALOG= 107;
    public static final int CLASS_MIGRATION_CONFIRM_DIALOG = 108;

    /**
     * Returned by getEventType when it is given a null map.
     */
    public static final int EVENT_UNKNOWN = 0x0000;

    public static final int EVENT_OPEN = 0x0001;
    public static final int EVENT_CLOSE = 0x0002;
    public static final int EVENT_CANCEL = 0x0003;
    public static final int EVENT_ERROR = 0x0004;
    public static final int EVENT_DESTROYED = 0x0005;

    public static final int EVENT_LOGIN = 0x0006;
    public static final int EVENT_LOGOUT = 0x0007;
    public static final int EVENT_USERINFO_RETRIEVED = 0x0008;
    public static final int EVENT_STORED_ACCESS_TOKEN = 0x0009;

    public static final int EVENT_SESSION_REFRESHED = 0x000a;
    public static final int EVENT_LOCALUSER_UPDATED = 0x000b;
    public static final int EVENT_APP_ADDED = 0x000c;

    /**
     * Returns the class type that event was triggered  <br />
     * GreePlatform instance send event to receiver instance of greePlatform.addEventListener()
     * @param params The event that was triggered.
     * @return one of the following values <br />
     * {@link #CLASS_DASHBOARD_ACTIVITY}
     * {@link #CLASS_NOTIFICATION_BOARD_ACTIVITY}
     * {@link #CLASS_INVITE_DIALOG}
     * {@link #CLASS_SHARE_DIALOG}
     * {@link #CLASS_REQUEST_DIALOG}
     * {@link #CLASS_AUTHORIZE_DIALOG}
     * {@link #CLASS_PAYMENT_DIALOG}
     */
    public static int getClassType(Map<String, Object> params) {
        if (params != null) {
            // A non-null map must hold an Integer under this key; a missing entry makes the
            // unboxing throw NullPointerException, and any other type throws ClassCastException.
            return (Integer)params.get(KEY_CLASS_TYPE);
        }

        return CLASS_UNDEFINED;
    }

    /**
     * Returns the event type that was triggered. <br />
     * Similar to onClick, onOpen, and onClose that use the callback pattern. <br />
     * GreePlatform instance send event to receiver instance of greePlatform.addEventListener()
     * @param params The event that was triggered.
     * @return one of the following constants
     * {@link #EVENT_OPEN}
     * {@link #EVENT_CLOSE}
     * {@link #EVENT_CANCEL}
     * {@link #EVENT_ERROR}
     * {@link #EVENT_LOGIN}
     * {@link #EVENT_LOGOUT}
     * {@link #EVENT_USERINFO_RETRIEVED}
     * {@link #EVENT_STORED_ACCESS_TOKEN}
     * {@link #EVENT_SESSION_REFRESHED}
     * {@link #EVENT_LOCALUSER_UPDATED}
     */
    public static int getEventType(Map<String, Object> params) {
        if (params != null) {
            // The same precondition holds here: a missing or non-Integer entry under the
            // event-type key throws instead of returning EVENT_UNKNOWN.
            return (Integer)params.get(KEY_EVENT_TYPE);
        }

        return EVENT_UNKNOWN;
    }
}
