/*
 * Activity that lets the user pick a writable calendar and, when EventDetails were supplied,
 * schedules that event in it, returning the outcome to the caller. Callers build the launch Intent
 * with makeIntent, which puts the details in as serialized bytes. onCreate restores saved state,
 * falls back to a stored default calendar, and then either schedules at once or loads the
 * calendars so the user can choose. Loading and scheduling run in background loaders driven
 * through LoadWaitRetainManager. Their results are routed to success or error handlers. An error
 * shows an alert, and dismissing it finishes with RESULT_ERROR and the last exception. State holds
 * the chosen calendar and the last exception across recreation.
 */
package net.talveren.asdk.core.calendar;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.calendar.EventDetails;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.fragutil.DefaultProgressDialogFragmentFactory;
import net.talveren.asdk.core.fragutil.LoadWaitRetainManager;
import net.talveren.asdk.core.fragutil.SimpleAlertDialogFragment;
import net.talveren.asdk.core.fragutil.TypedDialogFragmentListener;
import net.talveren.asdk.core.loader.ExecutorServiceLoader;
import net.talveren.asdk.core.loader.ResultOrException;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.ObjectSerializerException;
import com.google.gson.Gson;

public class EventManagerActivity
extends FragmentActivity
implements SelectCalendarDialogFragment.SelectCalendarListener, TypedDialogFragmentListener {

    private static final boolean LOG_DEBUG = false;

    private static final String LOG_TAG = EventManagerActivity.class.getSimpleName();

    private static final String NAMESPACE = EventManagerActivity.class.getName();
    /**
     * Extra keys carry the class name as a prefix so they cannot clash with other extras in the
     * same Intent.
     */
    public static final String EXTRA_APP_NAME = NAMESPACE+".app_name";
    public static final String EXTRA_EVENT_DETAILS = NAMESPACE+".event_details";

    public static final String EXTRA_RESULT_EXCEPTION = NAMESPACE+".exception";
    public static final String EXTRA_RESULT_EVENT_ID = NAMESPACE+".event_id";
    public static final String EXTRA_RESULT_CALENDAR_ID = NAMESPACE+".calendar_id";

    /**
     * The first user-defined result code, kept apart from RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_ERROR = RESULT_FIRST_USER;

    /**
     * Every alert shown by this activity uses this tag, and onTypedDialogFragmentDismiss finishes
     * the activity only for dialogs carrying it.
     */
    private static final String TAG_ERROR_DIALOG = "error";
    private static final String TAG_CALENDAR_SELECT_DIALOG = "calendar_select";

    /**
     * Each loader needs its own id so the two background loads do not share one LoaderManager
     * slot.
     */
    private static final int LOADER_ID_GET_CALENDARS = 1;
    private static final int LOADER_ID_SCHEDULE_EVENT = 2;

    private static final boolean USE_DUMMY_CALENDARS = false;


    /**
     * Values saved in onSaveInstanceState and restored in restoreState. A null selectedCalendar
     * means no calendar has been chosen yet.
     */
    private static class State {
        public static final String KEY_SELECTED_CALENDAR = NAMESPACE+".selectedCalendar";
        public static final String KEY_LAST_EXCEPTION = NAMESPACE+".lastException";

        public Exception lastException;
        public Long selectedCalendar;
    }


    private String appName;
    private EventDetails eventDetails;

    private final State state = new State();

    /**
     * Holds only writable calendars and is set just before the selection dialog is shown.
     */
    private List<Calendar> calendars;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring comes first so that a calendar chosen before recreation wins over the stored
        // default below.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        Intent intent = getIntent();
        appName = intent.getStringExtra(EXTRA_APP_NAME);
        eventDetails = readEventDetails(intent);

        if (state.selectedCalendar == null) {
            loadUserCalendarPreference();
        }

        // Both values are needed to skip the picker. A launch from makeIntent(context) has no
        // details, so it always loads calendars and shows the picker, even when a default calendar
        // is stored.
        if (state.selectedCalendar != null && eventDetails != null) {
            eventDetails.setCalendarId(state.selectedCalendar);
            scheduleEvent();
        }
        else {
            loadCalendars();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only non-null values are written. restoreState checks containsKey, so a missing key
        // leaves its field null.
        super.onSaveInstanceState(outState);

        if (state.lastException != null) {
            outState.putSerializable(State.KEY_LAST_EXCEPTION, state.lastException);
        }
        if (state.selectedCalendar != null) {
            outState.putLong(State.KEY_SELECTED_CALENDAR, state.selectedCalendar);
        }
    }

    private void restoreState(Bundle inState) {
        if (inState.containsKey(State.KEY_LAST_EXCEPTION)) {
            state.lastException = (Exception) inState.getSerializable(State.KEY_LAST_EXCEPTION);
        }
        if (inState.containsKey(State.KEY_SELECTED_CALENDAR)) {
            state.selectedCalendar = inState.getLong(State.KEY_SELECTED_CALENDAR);
        }
    }

    /**
     * Returns null when the Intent has no details extra, which puts the activity in picker-only
     * mode.
     */
    private EventDetails readEventDetails(Intent intent) {
        EventDetails ed;

        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(EXTRA_EVENT_DETAILS)) {
            EventDetailsByteArraySerializer serial = new EventDetailsByteArraySerializer(new Gson());
            ed = serial.deserializeUnchecked(extras.getByteArray(EXTRA_EVENT_DETAILS));
        }
        else {
            ed = null;
        }
        return ed;
    }

    /**
     * Long.MIN_VALUE marks a missing preference, so only a stored id other than that value
     * preselects a calendar.
     */
    private void loadUserCalendarPreference() {
        LocalStorage storage = Injector.getInstance(LocalStorage.class);
        long calendar_id = storage.getLong("userDefaultCalendarId", Long.MIN_VALUE);
        if (calendar_id != Long.MIN_VALUE) {
            state.selectedCalendar = calendar_id;
        }
    }

    /**
     * Requires selectedCalendar to be non-null, since it is unboxed. onCalendarSelected sets it
     * just before calling this.
     */
    private void saveUserCalendarPreference() {
        LocalStorage storage = Injector.getInstance(LocalStorage.class);
        storage.putLong("userDefaultCalendarId", state.selectedCalendar);
    }

    private void loadCalendars() {
        LoadWaitRetainManager<List<Calendar>> lwr = new LoadWaitRetainManager<List<Calendar>>(
                LOADER_ID_GET_CALENDARS,
                this,
                new DefaultProgressDialogFragmentFactory(),
                new GetCalendarsLoaderCallbacks());
        // A non-null result is handled here. When it is null,
        // GetCalendarsLoaderCallbacks.onLoadFinished delivers the result later.
        ResultOrException<List<Calendar>, Exception> data = lwr.load();
        if (data != null) {
            handleGetCalendarsLoaderResult(data);
        }
    }

    private void handleGetCalendarsLoaderResult(ResultOrException<List<Calendar>, Exception> result) {
        if (result.hasResult()) {
            handleGetCalendarsLoaderSuccess(result.getResult());
        }
        else {
            handleGetCalendarsLoaderError(result.getException());
        }
    }

    /**
     * For example, three calendars with one read-only leave two in the picker. With none writable,
     * an alert is shown under the error tag without setting lastException, so its dismissal
     * finishes with RESULT_ERROR and no Intent unless an earlier error was recorded.
     */
    private void handleGetCalendarsLoaderSuccess(List<Calendar> calendars) {
        ArrayList<Calendar> writables = new ArrayList<Calendar>(calendars.size());
        for (Calendar cal : calendars) {
            if (cal.isWritable()) {
                writables.add(cal);
            }
        }

        if (!writables.isEmpty()) {
            this.calendars = writables;
            selectCalendar();
        }
        else {
            SimpleAlertDialogFragment.Settings settings = new SimpleAlertDialogFragment.Settings();
            settings.title = getString(RR.string("gree_no_calendars_dialog_title"));
            settings.message = getString(RR.string("gree_no_calendars_dialog_message"));
            settings.iconResource = android.R.drawable.ic_dialog_alert;
            SimpleAlertDialogFragment frag = SimpleAlertDialogFragment.newInstance(settings);
            frag.show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
        }
    }

    private void handleGetCalendarsLoaderError(Exception exception) {
        Log.e(LOG_TAG, "Error loading calendars", exception);

        // Kept so the alert's dismissal can return the exception to the caller, and so it survives
        // recreation through onSaveInstanceState.
        state.lastException = exception;

        SimpleAlertDialogFragment.Settings settings = new SimpleAlertDialogFragment.Settings();
        settings.title = getString(RR.string("gree_get_calendars_error_dialog_title"));
        settings.message = getString(RR.string("gree_get_calendars_error_dialog_message"));
        settings.iconResource = android.R.drawable.ic_dialog_alert;
        SimpleAlertDialogFragment frag = SimpleAlertDialogFragment.newInstance(settings);
        frag.show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
    }

    private void selectCalendar() {
        SelectCalendarDialogFragment frag = SelectCalendarDialogFragment.newInstance(calendars);
        frag.show(getSupportFragmentManager(), TAG_CALENDAR_SELECT_DIALOG);
    }

    @Override
    public void onCalendarSelected(Calendar calendar) {
        state.selectedCalendar = calendar.getId();

        saveUserCalendarPreference();

        if (eventDetails != null) {
            eventDetails.setCalendarId(calendar.getId());
            scheduleEvent();
        }
        else {
            // Picker-only mode ends here, returning just the chosen calendar id.
            Intent result = new Intent();
            result.putExtra(EXTRA_RESULT_CALENDAR_ID, state.selectedCalendar);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onCalendarSelectCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void scheduleEvent() {
        // The title prefix goes on a separate instance, so eventDetails keeps its plain title if
        // scheduling runs again. For example, app "Quest" and title "Raid" give "[Quest] Raid"; without
        // an app name the title stays "Raid".
        EventDetails myEventDetails = new EventDetails(eventDetails);
        myEventDetails.setTitle(appName == null ? eventDetails.getTitle() : "["+appName+"] "+eventDetails.getTitle());

        LoadWaitRetainManager<Long> lwr = new LoadWaitRetainManager<Long>(
                LOADER_ID_SCHEDULE_EVENT,
                this,
                new DefaultProgressDialogFragmentFactory(),
                new ScheduleEventLoaderCallbacks(myEventDetails));
        ResultOrException<Long, Exception> data = lwr.load();
        if (data != null) {
            handleScheduleEventLoaderResult(data);
        }
    }

    private void handleScheduleEventLoaderResult(ResultOrException<Long, Exception> result) {
        if (result.hasResult()) {
            handleScheduleEventLoaderSuccess(result.getResult());
        }
        else {
            handleScheduleEventLoaderError(result.getException());
        }
    }

    private void handleScheduleEventLoaderSuccess(Long event_id) {
        // On success, the caller gets the new event id, which CalendarManipulator.cancelEvent
        // accepts.
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT_EVENT_ID, event_id);
        setResult(RESULT_OK, data);
        finish();
    }

    private void handleScheduleEventLoaderError(Exception exception) {
        Log.e(LOG_TAG, "Error scheduling event", exception);

        state.lastException = exception;

        SimpleAlertDialogFragment.Settings settings = new SimpleAlertDialogFragment.Settings();
        settings.title = getString(RR.string("gree_schedule_event_error_dialog_title"));
        settings.message = getString(RR.string("gree_schedule_event_error_dialog_message"));
        settings.iconResource = android.R.drawable.ic_dialog_alert;
        SimpleAlertDialogFragment frag = SimpleAlertDialogFragment.newInstance(settings);
        frag.show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
    }

    @Override
    public void onTypedDialogFragmentDismiss(DialogFragment frag) {
        String tag = frag.getTag();
        if (TAG_ERROR_DIALOG.equals(tag)) {
            Intent intent;
            if (state.lastException != null) {
                intent = new Intent();
                intent.putExtra(EXTRA_RESULT_EXCEPTION, state.lastException);
            }
            else {
                intent = null;
            }

            setResult(RESULT_ERROR, intent);
            finish();
        }
    }

    @Override
    public void onTypedDialogFragmentCancel(DialogFragment frag) { }

    public static Intent makeIntent(Context context) {
        // Builds a picker-only launch: with no details, the activity returns the chosen calendar
        // id.
        return makeIntent(context, null, null);
    }

    public static Intent makeIntent(Context context, String app_name, EventDetails details) {
        Intent intent = new Intent(context, EventManagerActivity.class);

        if (app_name != null) {
            intent.putExtra(EXTRA_APP_NAME, app_name);
        }

        // If serialization fails, the error is logged and the Intent goes out without details, so
        // the activity falls back to picker-only mode.
        if (details != null) {
            EventDetailsByteArraySerializer serial = new EventDetailsByteArraySerializer(new Gson());
            try {
                byte[] serialized = serial.serialize(details);
                intent.putExtra(EXTRA_EVENT_DETAILS, serialized);
            }
            catch (ObjectSerializerException e) {
                Log.e(LOG_TAG, "Unexpected exception while serializing EventDetails", e);
            }
        }

        return intent;
    }


    private static class GetCalendarsLoader extends ExecutorServiceLoader<List<Calendar>> {
        public GetCalendarsLoader(Context context) {
            super(context);
        }

        @Override
        protected ResultOrException<List<Calendar>, Exception> loadInBackground() {
            ResultOrException<List<Calendar>, Exception> result;
            try {
                CalendarManipulator cm = new AndroidCalendarManipulator((Application) getContext().getApplicationContext());
                List<Calendar> calendars = cm.getAllCalendars();
                result = new ResultOrException<List<Calendar>, Exception>(calendars);
            }
            catch (CalendarManipulator.CalendarManipulatorException cme) {
                result = new ResultOrException<List<Calendar>, Exception>(cme);
            }
            return result;
        }

        private List<Calendar> loadDummyCalendars() {
            ArrayList<Calendar> cals = new ArrayList<Calendar>();

            Calendar cal = new Calendar();
            cal.setDisplayName("Calendar 1");
            cal.setAccountName("user1@mail.example");
            cals.add(cal);

            Calendar cal1 = new Calendar();
            cal1.setDisplayName("Calendar 2");
            cal1.setAccountName("user2@mail.example");
            cals.add(cal1);

            return cals;
        }
    }

    private class GetCalendarsLoaderCallbacks
    implements LoaderManager.LoaderCallbacks<ResultOrException<List<Calendar>, Exception>> {

        @Override
        public Loader<ResultOrException<List<Calendar>, Exception>> onCreateLoader(int id, Bundle args) {
            return new GetCalendarsLoader(EventManagerActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<ResultOrException<List<Calendar>, Exception>> loader,
                final ResultOrException<List<Calendar>, Exception> data) {
            // Handle the result after this loader callback has returned
            Handler handler = new Handler();
            // Fragment transactions such as showing a dialog are not allowed inside
            // onLoadFinished, so the handler defers them. A Handler built with no arguments uses
            // the current thread's looper, so the work runs on the thread that delivered the
            // result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleGetCalendarsLoaderResult(data);
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<ResultOrException<List<Calendar>, Exception>> loader) {
        }
    }


    private static class ScheduleEventLoader extends ExecutorServiceLoader<Long> {
        /**
         * This copy already carries the app-name title prefix added in scheduleEvent.
         */
        private final EventDetails details;

        public ScheduleEventLoader(Context context, EventDetails details) {
            super(context);
            this.details = details;
        }

        @Override
        protected ResultOrException<Long, Exception> loadInBackground() {
            ResultOrException<Long, Exception> result;
            try {
                CalendarManipulator cm = new AndroidCalendarManipulator((Application) getContext().getApplicationContext());
                Long event_id = cm.scheduleEvent(details);
                result = new ResultOrException<Long, Exception>(event_id);
            }
            catch (CalendarManipulator.CalendarManipulatorException cme) {
                result = new ResultOrException<Long, Exception>(cme);
            }
            return result;
        }
    }

    private class ScheduleEventLoaderCallbacks
    implements LoaderManager.LoaderCallbacks<ResultOrException<Long, Exception>> {
        /**
         * Kept so onCreateLoader can hand the same details to each new ScheduleEventLoader.
         */
        private final EventDetails details;

        public ScheduleEventLoaderCallbacks(EventDetails details) {
            this.details = details;
        }

        @Override
        public Loader<ResultOrException<Long, Exception>> onCreateLoader(int id, Bundle args) {
            return new ScheduleEventLoader(EventManagerActivity.this, details);
        }

        @Override
        public void onLoadFinished(Loader<ResultOrException<Long, Exception>> loader,
                final ResultOrException<Long, Exception> data) {
            // Handle the result after this loader callback has returned
            Handler handler = new Handler();
            // Posted for the same reason as in GetCalendarsLoaderCallbacks: the error path shows a
            // dialog, which cannot happen inside onLoadFinished.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleScheduleEventLoaderResult(data);
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<ResultOrException<Long, Exception>> loader) {
        }
    }

}
