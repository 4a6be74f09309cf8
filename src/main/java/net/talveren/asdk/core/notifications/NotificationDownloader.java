/*
 * Fetches app notifications over HTTP, forwards the raw response to an optional listener, then
 * parses it on a background executor into per-kind rows for JSONStorage. execute sends the
 * request; on success a ResponseProcessor reads the "entry" object, turns the invite, target,
 * other, activity and friend lists into ContentValues, downloads each row's image into an "_image"
 * blob, and replaces the stored rows. When the request had no "fields" parameter, the whole entry
 * object is also written to a DiskLruCache, and the stored target, other, activity and friend rows
 * are trimmed to the newest 50 each. Callbacks for images and for completion are posted through a
 * Handler.
 */
package net.talveren.asdk.core.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import com.jakewharton.disklrucache.DiskLruCache;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.request.GreeHttpExecuterFactory;
import net.talveren.asdk.core.request.IGreeHttpExecuter;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.helper.OsRequest;
import net.talveren.asdk.core.storage.JSONStorage;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDownloader {
    private static final String TAG = NotificationDownloader.class.getName();

    public static final String CACHE_DIR = "notification";
    public static final String CACHE_KEY = "notification_json_all";
    /**
     * One mebibyte (1024 * 1024 bytes) is the size limit passed to DiskLruCache.open.
     */
    public static final long CACHE_MAX_SIZE = 1024 * 1024;
    public static final int APP_VERSION = 1;

    /**
     * Per-kind cap enforced by deleteFrom: rows beyond this count are removed, oldest by "_date"
     * first.
     */
    private static final int MAXIMUM_SAVE_ENTRY_COUNT = 50;

    private OnResponseCallback<String> mListener = null;
    private Context mContext = null;
    private OnDBCached mOnDBCached = null;
    private OnImageDownload mOnImageDownload = null;

    public interface OnImageDownload {
        void onDownload(String feedKey, Bitmap image);
    }

    public interface OnDBCached {
        void onCached();
    }

    public NotificationDownloader(Context context, OnResponseCallback<String> l) {
        init(context, l, null, null);
    }

    public NotificationDownloader(Context context) {
        init(context, null, null, null);
    }

    public NotificationDownloader(Context context, OnResponseCallback<String> l, OnDBCached onCached) {
        init(context, l, null, onCached);
    }

    public NotificationDownloader(Context context, OnResponseCallback<String> l, OnDBCached onCached,
            OnImageDownload onImg) {
        init(context, l, onImg, onCached);
    }

    /**
     * The callback arguments come in a different order here (image, then cached) than in the
     * four-argument constructor, which reorders them when it forwards. Any of the callbacks may be
     * null; every use checks for null first.
     */
    private void init(Context context, OnResponseCallback<String> l, OnImageDownload onImg, OnDBCached onCached) {
        mListener = l;
        mContext = context;

        mOnImageDownload = onImg;
        mOnDBCached = onCached;
    }

    /**
     * A null params map is allowed and counts as having no "fields" key. The request carries no
     * other state, so each call starts its own request and its own processor.
     */
    public void execute(Map<String, Object> params) {
        GLog.d(TAG, "start download notification");
        OsRequest r = new OsRequest();
        // The flag is captured at request time, because it decides later whether the full response
        // is cached to disk and old rows are trimmed.
        final boolean hasFields = (params != null && params.containsKey("fields")) ? true : false;
        r.requestGet(params, "/notification/@app",
                new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                        // The raw response reaches the listener before any parsing, so the
                        // listener never waits for database or image work.
                        if (mListener != null) {
                            mListener.onSuccess(statusCode, headers, response);
                        }

                        TaskExecutorFactory.getTaskExecutor(2)
                                .execute(
                                        new ResponseProcessor(mContext, response, mOnImageDownload, mOnDBCached, hasFields));
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String error) {
                        GLog.e(TAG, error);
                        if (mListener != null) {
                            mListener.onFailure(statusCode, headers, error);
                        }
                    }
                });
    }

    /**
     * Holds the state for one response. It accumulates rows in mEntries across processJSON calls,
     * adds image blobs to them in downloadImage, and writes them all with one storage.replace call
     * at the end of run.
     */
    static class ResponseProcessor implements Runnable {
        OnImageDownload mOnImageDownload;
        OnDBCached mOnCached;

        private String mResponse = null;
        private List<ContentValues> mEntries = null;
        /**
         * new Handler() binds to the Looper of the thread that constructs the processor, which is
         * the thread running onSuccess. Both callbacks are therefore delivered there, not on the
         * executor thread, and that thread must have a Looper.
         */
        private Handler mHandler = new Handler();
        private Context mContext = null;
        private boolean mHasFields = true;

        public ResponseProcessor(Context context, String response, OnImageDownload onImg,
                OnDBCached onCached, boolean hasFields) {
            mResponse = response;
            mEntries = new ArrayList<ContentValues>();
            mContext = context;
            mOnImageDownload = onImg;
            mOnCached = onCached;
            mHasFields = hasFields;
        }

        @Override
        public void run() {
            JSONStorage storage = Injector.getInstance(JSONStorage.class);
            try {
                // A missing or malformed "entry" object throws to the outer catch, so nothing is
                // stored and onCached is never called.
                JSONObject entry = new JSONObject(mResponse).getJSONObject("entry");
                // Each kind is parsed in its own try, so a malformed list for one kind is logged
                // and skipped without stopping the others.
                try {
                    processJSON(storage, entry, "invite");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                // The disk cache is written right after the invite rows are collected. Its
                // trimming of the other kinds' stored rows runs before the new rows for those
                // kinds are collected or replaced.
                if (!mHasFields) {
                    try {
                        saveJSON(entry);
                    } catch (IOException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                }

                try {
                    processJSON(storage, entry, "target");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
                try {
                    processJSON(storage, entry, "other");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                try {
                    processJSON(storage, entry, "activity");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                try {
                    processJSON(storage, entry, "friend");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                // Image downloads run one after another on this background thread. A
                // RuntimeException from one row is logged, and the loop moves on to the next row.
                for (final ContentValues cv : mEntries) {
                    try {
                        downloadImage(cv);
                    } catch (RuntimeException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                }
                // Rows without an image, or whose download failed, are still stored, just without
                // an "_image" value.
                storage.replace(mEntries);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnCached != null) {
                            mOnCached.onCached();
                        }
                    }
                });
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }

        }

        /**
         * Keeps at most count rows whose "_filter" is "notification_" + kind. For example, with 57
         * matching rows and count 50, the subquery gets " limit 7" and the oldest 7 keys by
         * "_date" are deleted. With 50 or fewer rows, the method only closes the cursor and
         * returns.
         */
        private void deleteFrom(JSONStorage storage, String table, String kind, final int count) {
            final String filter = "notification_" + kind;

            // The handle comes from getReadableDatabase but is used for execSQL below.
            SQLiteDatabase db = storage.getReadableDatabase();

            // selects the keys of this kind, oldest first
            StringBuilder deleteFilter = new StringBuilder();
            deleteFilter.append("select ");
            deleteFilter.append("_key");
            deleteFilter.append(" from ").append(table).append(" where ")
                    .append("_filter").append("=")
                    .append(DatabaseUtils.sqlEscapeString(filter))
                    .append(" order by ").append("_date").append(" asc");

            Cursor c = db.rawQuery(deleteFilter.toString(), null);
            // The full select runs once here only to count the matching rows. The same builder
            // text, with a limit added, is then reused as the IN subquery.
            int cursorCount = c.getCount();
            GLog.d(TAG, "kind " + kind + " have count " + cursorCount);
            if (cursorCount <= count) {
                c.close();
                return;
            } else {
                c.close();
                final int deleteCout = cursorCount - count;
                deleteFilter.append(" limit ").append(deleteCout);
            }

            StringBuilder deleteSql = new StringBuilder();
            deleteSql.append("delete from ").append(table).append(" where ")
                    .append("_filter").append("=").append(DatabaseUtils.sqlEscapeString(filter))
                    .append(" and ").append("_key").append(" in( ").append(deleteFilter.toString())
                    .append(" );");

            String deleteSqlString = deleteSql.toString();

            db.execSQL(deleteSqlString);
            GLog.d(TAG, "delete with " + deleteSqlString);
        }

        /**
         * A kind absent from the response is skipped without error. A missing "entries",
         * "feed_key" or "date" throws JSONException and ends this kind at that element, but rows
         * already added to mEntries remain.
         */
        private void processJSON(JSONStorage storage, JSONObject entryRoot, String kind)
                throws JSONException {
            if (!entryRoot.has(kind)) {
                GLog.d(TAG, "entry don't have " + kind);
                return;
            }

            JSONArray entries = entryRoot.getJSONObject(kind).getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put("_filter", "notification_" + kind);
                cv.put("_json_string", entry.toString());
                // "feed_key" is the row key, the column deleteFrom matches on, and the key later
                // handed to the image callback.
                cv.put("_key", entry.getString("feed_key"));

                // A fresh UTC Calendar and formatter are built for every entry, so no formatter
                // state is shared between entries.
                Calendar date = java.util.Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                date.setTimeZone(TimeZone.getTimeZone("UTC"));
                df.setTimeZone(date.getTimeZone());

                // The "date" text is read as UTC in "yyyy-MM-dd HH:mm:ss" form and stored as epoch
                // milliseconds in a string. If parsing fails, the current time is stored instead.
                try {
                    date.setTime(df.parse(entry.getString("date")));
                } catch (ParseException e) {
                    date.setTimeInMillis(System.currentTimeMillis());
                }

                String dateString = String.valueOf(date.getTimeInMillis());
                cv.put("_date", dateString);
                mEntries.add(cv);
            }
        }

        /**
         * Called only when the request had no "fields" parameter. Cache errors are logged and the
         * editor aborted, but the row trimming after the cache block still runs.
         */
        private void saveJSON(JSONObject entry) throws IOException {
            // only cache when response don't contain field argument
            File directory = mContext.getDir(NotificationDownloader.CACHE_DIR, Context.MODE_PRIVATE);
            DiskLruCache cache = null;

            try {
                DiskLruCache.Editor edit = null;
                try {
                    // The cache is opened with one value per key, so index 0 below is its only
                    // slot.
                    cache = DiskLruCache.open(directory, APP_VERSION, 1, CACHE_MAX_SIZE);
                    edit = cache.edit(NotificationDownloader.CACHE_KEY);
                    // DiskLruCache returns a null editor while another edit of the same key is in
                    // progress. This write is then skipped, and the early return also skips the
                    // row trimming below.
                    if (edit == null) {
                        GLog.e(TAG, "editor of " + CACHE_KEY + " is null");
                        return;
                    }

                    int valueIndex = 0;
                    edit.set(valueIndex, entry.toString());

                    cache.flush();
                    edit.commit();
                } catch (IllegalStateException e) {
                    GLog.printStackTrace(TAG, e);
                    if (edit != null) {
                        try {
                            edit.abort();
                        } catch (IOException e1) {
                            GLog.printStackTrace(TAG, e1);
                        } catch (IllegalStateException e1) {
                            GLog.printStackTrace(TAG, e1);
                        }
                    }
                } catch (IOException e) {
                    GLog.printStackTrace(TAG, e);
                    if (edit != null) {
                        try {
                            edit.abort();
                        } catch (IOException e1) {
                            GLog.printStackTrace(TAG, e1);
                        } catch (IllegalStateException e1) {
                            GLog.printStackTrace(TAG, e1);
                        }
                    }
                }
            } finally {
                // The cache is closed on every path, including the early return for a null editor.
                if (cache != null)
                    cache.close();
            }

            JSONStorage storage = Injector.getInstance(JSONStorage.class);
            deleteFrom(storage, "json_data", "target", MAXIMUM_SAVE_ENTRY_COUNT);
            deleteFrom(storage, "json_data", "other", MAXIMUM_SAVE_ENTRY_COUNT);
            deleteFrom(storage, "json_data", "activity", MAXIMUM_SAVE_ENTRY_COUNT);
            deleteFrom(storage, "json_data", "friend", MAXIMUM_SAVE_ENTRY_COUNT);
        }

        /**
         * Adds a PNG "_image" blob to the given row when its "image" URL answers with HTTP 200.
         * Any other status leaves the row unchanged. A missing "image" key throws JSONException,
         * which is caught and logged, and an empty URL returns at once.
         */
        private void downloadImage(ContentValues cv) {
            String jsonStr = cv.getAsString("_json_string");
            InputStream is = null;

            try {

                JSONObject entry = new JSONObject(jsonStr);

                String url = entry.getString("image");

                if (TextUtils.isEmpty(url))
                    return;

                HttpUriRequest request = new HttpGet(url);

                IGreeHttpExecuter executer = GreeHttpExecuterFactory.getExecutor();
                HttpResponse response = executer.execute(request);

                if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                    is = response.getEntity().getContent();
                    // decodeStream can return null for data that is not an image. The null then
                    // passes through getByteFromBitmap, gets stored as "_image", and reaches the
                    // image callback.
                    final Bitmap bmp = BitmapFactory.decodeStream(is);
                    is.close();

                    byte[] blob = getByteFromBitmap(bmp);

                    cv.put("_image", blob);

                    final String feedKey = entry.getString("feed_key");

                    // The bitmap is delivered on the Handler's thread while the row keeps its own
                    // PNG copy as bytes.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnImageDownload != null)
                                mOnImageDownload.onDownload(feedKey, bmp);
                        }
                    });
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IllegalStateException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        /**
         * Recompresses the decoded bitmap as PNG (the quality value 100 makes no difference for
         * the lossless PNG format), so the stored blob is PNG whatever the downloaded format was.
         * A null bitmap gives null.
         */
        private byte[] getByteFromBitmap(Bitmap bmp) {
            if (bmp == null)
                return null;

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            return byteStream.toByteArray();
        }
    }
}
