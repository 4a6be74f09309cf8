/*
 * Stores in-app purchase records in a local SQLite database with two tables: an order table keyed
 * by order id, and a table of raw purchase JSON with its signature, linked through the order's
 * jsonId column. Writers call insertJSON, then insertOrder with the returned row id, and later
 * updatePurchaseState as the order moves on. Readers walk the order table, fetch each order's JSON
 * row with queryJSONRow, and rebuild Purchase objects. They keep only orders whose JSON matches
 * the order id (and, when it has a developer payload, the local user) and whose state is sending
 * or connection error. Every public instance method is synchronized on this object, which owns one
 * writable connection until close.
 */
package net.talveren.asdk.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDatabase {
    private static final int DATABASE_VERSION = 1;
    private static final String TAG = "PurchaseDatabase";
    private static final String DATABASE_NAME = "purchase.db";
    private static final String PURCHASE_ORDER_HISTORY_TABLE_NAME = "orderHistory";
    private static final String PURCHASE_JSON_HISTORY_TABLE_NAME = "jsonHistory";

    /** order_history column */
    public static final int ORDER_ID_INDEX = 0;
    public static final int PRODUCT_ID_INDEX = 1;
    public static final int PRODUCT_NAME_INDEX = 2;
    public static final int STATE_INDEX = 3;
    public static final int PURCHASE_TIME_INDEX = 4;
    public static final int ORDER_JSON_ID_INDEX = 5;
    public static final String[] ORDER_HISTORY_COLUMNS =
        {"_id", "productId", "productName", "state", "purchaseTime", "jsonId"};

    /** json_history column */
    public static final int JSON_ID_INDEX = 0;
    public static final int JSON_INDEX = 1;
    public static final int SIGNATURE_INDEX = 2;
    public static final String[] JSON_HISTORY_COLUMNS =
        {"jsonId", "json", "signature"};

    /**
     * One connection is opened in the constructor and shared by every query; it stays usable only
     * until close() closes the helper.
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper mDatabaseHelper;
    private Context mContext;

    /**
     * getWritableDatabase creates the file and both tables on first use through
     * DatabaseHelper.onCreate, so construction does disk work on the calling thread.
     */
    public PurchaseDatabase(Context context) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Closing the helper also closes mDb, so no other method may be called on this object
     * afterwards.
     */
    public synchronized void close() {
        mDatabaseHelper.close();
    }

    /**
     * replace inserts a row, or deletes and reinserts when a row with the same order id (the
     * primary key) exists, so saving an order again overwrites all its columns. jsonId should be
     * the value insertJSON returned, because queryJSONRow follows it to the JSON row. A -1 result
     * means failure, which is only logged.
     */
    public synchronized void insertOrder(String orderId,
            String productId, String productName, String state, long purchaseTime,
            long jsonId) {
        ContentValues values = new ContentValues();
        values.put(ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX], orderId);
        values.put(ORDER_HISTORY_COLUMNS[PRODUCT_ID_INDEX], productId);
        values.put(ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX], productName);
        values.put(ORDER_HISTORY_COLUMNS[STATE_INDEX], state);
        values.put(ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX], purchaseTime);
        values.put(ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX], jsonId);
        long result = mDb.replace(PURCHASE_ORDER_HISTORY_TABLE_NAME, null, values);
        if (result == -1) {
            GLog.w(TAG, "order insertion failed.");
        }
    }

    /**
     * No jsonId is supplied, so AUTOINCREMENT gives every call a new row. replace returns that row
     * id, which for an INTEGER PRIMARY KEY column is the jsonId itself, or -1 on failure.
     */
    public synchronized long insertJSON(String json, String signature) {
        ContentValues values = new ContentValues();
        values.put(JSON_HISTORY_COLUMNS[JSON_INDEX], json);
        values.put(JSON_HISTORY_COLUMNS[SIGNATURE_INDEX], signature);
        return mDb.replace(PURCHASE_JSON_HISTORY_TABLE_NAME, null, values);
    }

    /**
     * Changes only the state column of the row whose order id equals orderID; an unknown id
     * matches no row and nothing reports it.
     */
    public synchronized void updatePurchaseState(String orderID, String state) {
        ContentValues value = new ContentValues();
        value.put(ORDER_HISTORY_COLUMNS[STATE_INDEX], state);
        String[] args = { orderID };
        mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, value,
                ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?", args);
    }

    /**
     * Returns every order row in no defined order, or null when the query throws; the caller must
     * close the cursor.
     */
    public synchronized Cursor queryAllOrderHistoryItem() {
        return queryOrderHitoryItem(null, null, null, null, null);
    }

    /**
     * Same rows sorted by purchase time descending, so the newest order comes first.
     */
    public synchronized Cursor queryAllOrderHistoryItemOrderByTimeStamp() {
        return queryOrderHitoryItem(null, null, null, null,
                ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX] + " Desc");
    }

    /**
     * Turns an SQLiteException into a logged stack trace and a null result, which is why each
     * caller checks for null before reading.
     */
    private Cursor queryOrderHitoryItem(String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        try{
            return mDb.query(PURCHASE_ORDER_HISTORY_TABLE_NAME, ORDER_HISTORY_COLUMNS, selection,
                    selectionArgs, groupBy, having, orderBy);
        } catch (SQLiteException e) {
            GLog.printStackTrace(TAG, e);
        }
        return null;
    }

    /**
     * Joins names with commas, e.g. {"jsonId","json","signature"} gives "jsonId,json,signature".
     * Only a trailing comma is stripped, and an empty array gives "".
     */
    private String columnStringOf(String[] columns){
        String column = "";
        for (String c : columns) {
            column += c + ",";
        }
        if (column.endsWith(",")) {
            column=column.substring(0,column.length()-1);
        }
        return column;
    }

    /**
     * Two steps: read the order's jsonId, then select the JSON row with that id. Returns null when
     * the order is missing, its jsonId is null, or either query throws. Otherwise it returns an
     * unpositioned cursor that the caller must move to the first row and close.
     */
    public synchronized Cursor queryJSONRow(String orderId) {
        try{
            // get json_id from order_history table by order_id
            Cursor c = mDb.rawQuery("SELECT " + ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX] + " FROM "
                            + PURCHASE_ORDER_HISTORY_TABLE_NAME + " WHERE "
                            + ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?",
                            new String[] { String.valueOf(orderId) });
            c.moveToFirst();
            String jsonID = null;
            // With no matching order, jsonID stays null, so the second query is skipped and null
            // is returned.
            if (c.getCount() != 0) {
                jsonID = c.getString(0);
            }

            // The first cursor is closed here because c is reassigned to the second query's cursor
            // below.
            c.close();
            if (jsonID != null) {
                // get json_history table row by json_id
                String selectColumn = "";
                for (String column : JSON_HISTORY_COLUMNS) {
                    selectColumn += column + ",";
                }
                if (selectColumn.endsWith(",")) {
                    selectColumn.substring(0,selectColumn.length()-1);
                }
                c = mDb.rawQuery("SELECT " + columnStringOf(JSON_HISTORY_COLUMNS) + " FROM "
                        + PURCHASE_JSON_HISTORY_TABLE_NAME + " WHERE "
                        + JSON_HISTORY_COLUMNS[JSON_ID_INDEX] + "=?",
                        new String[] { jsonID });
                return c;
            }
        } catch (SQLiteException e) {
            GLog.printStackTrace(TAG, e);
        }
        return null;
    }

    /**
     * getUncompletedLocalPaymentPurchase builds its list only when the first order qualifies, so a
     * non-null result means at least one pending order other than coin products exists.
     */
    public synchronized boolean hasUncompletedLocalPaymentOrder() {
        List<Purchase> purchases = getUncompletedLocalPaymentPurchase();
        return purchases != null;
    }

    public synchronized List<Purchase> getUncompletedLocalPaymentPurchase() {
        // false drops orders whose product id BillingChecker treats as a coin product.
        return getUncompletedPurchase(false);
    }

    /**
     * An order is kept when four conditions hold: it has a JSON row, isMyOrder accepts that JSON,
     * isUncompletedOrder accepts its state, and either hasGreeCoinPurchase is true or its product
     * is not a coin product. Each kept order becomes an "inapp" Purchase built from the stored
     * JSON and signature. The list is created lazily, so the result is null when nothing
     * qualifies.
     */
    public synchronized List<Purchase> getUncompletedPurchase(boolean hasGreeCoinPurchase) {
        List<Purchase> purchaseList = null;
        Cursor cur = queryAllOrderHistoryItem();
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    String orderID = cur.getString(ORDER_ID_INDEX);
                    Cursor jsonCur = queryJSONRow(orderID);
                    // Orders whose JSON lookup returned null (no link or a query error) are
                    // skipped rather than ending the scan.
                    if (jsonCur == null) {
                        continue;
                    }
                    try {
                        jsonCur.moveToFirst();
                        String json = jsonCur.getString(JSON_INDEX);
                        if (isMyOrder(orderID, json)) {
                            // we will handle only sending and conn error orders here.
                            String state = cur.getString(STATE_INDEX);
                            if (isUncompletedOrder(mContext, state)) {
                                if (hasGreeCoinPurchase
                                        || !BillingChecker.isGreeCoinProductId(cur.getString(PRODUCT_ID_INDEX))) {
                                    if (purchaseList == null) {
                                        purchaseList = new ArrayList<Purchase>();
                                    }
                                    String jsonSignature = jsonCur.getString(SIGNATURE_INDEX);
                                    purchaseList.add(new Purchase("inapp",
                                            json, jsonSignature));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A JSONException while handling one order is logged and only that order
                        // is skipped; the finally block closes the JSON cursor on every iteration.
                        GLog.printStackTrace(TAG, e);
                    } finally {
                        jsonCur.close();
                    }
                }
            } finally {
                // The order cursor is closed even if the loop throws.
                cur.close();
            }
        }
        return purchaseList;
    }

    /**
     * Compares state with two strings loaded from resources through RR.string, so a stored state
     * matches only if its text equals what those resources return now. A null state gives false.
     */
    public static boolean isUncompletedOrder(Context context, String state) {
        if (state != null
                && (state.equals(context.getString(RR.string("gree_order_state_sending"))) || state.equals(context
                        .getString(RR.string("gree_order_state_connection_error"))))) {
            return true;
        }
        return false;
    }

    /**
     * First collects, for each order whose product name is null, its order id and the name
     * ProductList gives for its product id. The updates run only after the cursor is closed, so
     * none happens while it is open. A failed query does nothing.
     */
    public synchronized void updateProductNames() {
        Cursor cur = queryAllOrderHistoryItem();
        if (cur != null) {
            HashMap<String, String> updatedMap = new HashMap<String, String>();
            while (cur.moveToNext()) {
                if (cur.getString(PRODUCT_NAME_INDEX) == null) {
                    updatedMap.put(cur.getString(ORDER_ID_INDEX), ProductList.getName(cur.getString(PRODUCT_ID_INDEX)));
                }
            }
            cur.close();
            for (Map.Entry<String, String> entry : updatedMap.entrySet()) {
                updateProductName(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Accepts two JSON shapes: an object with an "orders" array, which matches when any element
     * matches, or a single order object. Null arguments give false, and unparseable JSON gives
     * false with the error logged.
     */
    public static boolean isMyOrder(String orderId, String orderJson) {
        boolean result = false;
        if (orderId == null || orderJson == null) {
            return result;
        }

        try {
            JSONObject jsonObject = new JSONObject(orderJson);
            if (jsonObject.has("orders")) {
                // old puchase format
                JSONArray orders = jsonObject.getJSONArray("orders");
                int length = orders.length();
                GLog.d(TAG, "old format order count : " + length);
                for (int i = 0; i < length; ++i) {
                    JSONObject obj = orders.getJSONObject(i);
                    result = isMyOrderImpl(orderId, obj);
                    if (result) {
                        return result;
                    }
                }
            } else {
                GLog.d(TAG, "new format order");
                result = isMyOrderImpl(orderId, jsonObject);
            }
        } catch (JSONException e) {
            GLog.e(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * "orderId" must equal orderID. If "developerPayload" is absent, getString throws and
     * developerPayload stays null; the return inside finally then discards that exception and
     * accepts the order. Otherwise the payload must contain getLocalUserId(). A missing "orderId"
     * is logged and gives false.
     */
    private static boolean isMyOrderImpl(String orderID, JSONObject orderJSONObject) {
        try {
            if (orderID.equals(orderJSONObject.getString("orderId"))) {
                String developerPayload = null;
                try {
                    developerPayload = orderJSONObject.getString("developerPayload");
                } finally {
                    if (developerPayload == null) {
                        return true;
                    } else if (developerPayload.contains(GreePlatform.getLocalUserId())) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            GLog.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Reached from updateProductNames while that method already holds this object's monitor; Java
     * monitors are reentrant, so the nested synchronized does not block.
     */
    private synchronized void updateProductName(String orderID, String productName) {
        ContentValues value = new ContentValues();
        value.put(ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX], productName);
        String[] args = { orderID };
        mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, value, ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?", args);
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Opens purchase.db at DATABASE_VERSION; when the file is new, onCreate builds both
            // tables.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // For any newVersion other than DATABASE_VERSION, both tables are dropped and
            // recreated empty, discarding every stored order and JSON row.
            if (newVersion != DATABASE_VERSION) {
                GLog.w(TAG, "Database upgrade from old: " + oldVersion + " to: "
                        + newVersion);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_ORDER_HISTORY_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_JSON_HISTORY_TABLE_NAME);
                createPurchaseTable(db);
            }
        }

        /**
         * The order table's text primary key is what lets insertOrder's replace overwrite an
         * existing order. The JSON table's autoincrement key is the id insertJSON returns.
         */
        private void createPurchaseTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PURCHASE_ORDER_HISTORY_TABLE_NAME + "("
                    + ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + " TEXT PRIMARY KEY, "
                    + ORDER_HISTORY_COLUMNS[STATE_INDEX] + " TEXT, "
                    + ORDER_HISTORY_COLUMNS[PRODUCT_ID_INDEX] + " TEXT, "
                    + ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX] + " TEXT, "
                    + ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX] + " INTEGER,"
                    + ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX] + " INTEGER)");
            db.execSQL("CREATE TABLE " + PURCHASE_JSON_HISTORY_TABLE_NAME + "("
                    + JSON_HISTORY_COLUMNS[JSON_ID_INDEX] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + JSON_HISTORY_COLUMNS[JSON_INDEX] + " TEXT, "
                    + JSON_HISTORY_COLUMNS[SIGNATURE_INDEX] + " TEXT)");
        }
    }
}
