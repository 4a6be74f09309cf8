/*
 * Sends a store purchase, as its original JSON and signature, to the commit URL and acts on the
 * status the server returns. request posts asynchronously and returns only whether the post was
 * sent. The response handler parses "status" and the optional "results", and records a localized
 * order state on a background thread. For any status other than failure it then consumes the
 * purchase through IabHelper, records a completed state and calls onSuccess; every other outcome
 * reaches onFailure with the HTTP response. Writes to PurchaseDatabase are serialized on the
 * PurchaseDatabase class lock.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.text.TextUtils;

import java.util.TreeMap;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.IabResult;
import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Commit {
    private static final String TAG = Commit.class.getSimpleName();

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_DUPLICATE_ERROR = -1;
    public static final int STATUS_JSON_ERROR = -2;
    public static final int STATUS_FAILURE = -3;

    public interface CommitListener {
        public void onSuccess(int status, String results);

        public void onFailure(int responseCode, HeaderIterator headers, String response);
    }

    private Context mContext;

    public Commit(Context context) {
        mContext = context;
    }

    public boolean request(final Purchase info, final IabHelper iabHelper, final CommitListener listener) {
        // A false return means no request was sent and the listener is never called.
        if (info == null || iabHelper == null) {
            return false;
        }
        GLog.d(TAG, "info: " + info.toString());

        // TreeMap keeps the parameter keys in sorted order when they are built into the JSON
        // entity.
        TreeMap<String, Object> params = new TreeMap<String, Object>();

        params.put("json", info.getOriginalJson());
        params.put("signature", info.getSignature());

        JsonClient client = new JsonClient();
        String url = BillingUrl.getCommitUrl();
        // 1: POST
        client.http(url, 1, BaseClient.toEntityJson(params), false, new OnResponseCallback<String>() {

            public void onSuccess(final int responseCode, final HeaderIterator headers,
                                  final String responseString) {
                GLog.d(TAG, responseString);
                // These defaults mean that an empty or unparseable body leaves hasStatus false,
                // and the finally block reports failure.
                int status = STATUS_FAILURE;
                String results = null;
                boolean hasStatus = false;
                try {
                    if (!TextUtils.isEmpty(responseString)) {
                        JSONObject json = new JSONObject(responseString);
                        if (json != null && json.has("status")) {
                            // "results" is optional: optJSONArray yields null when it is absent or
                            // not an array, and results then stays null.
                            JSONArray jsonArray = json.optJSONArray("results");
                            if (jsonArray instanceof JSONArray) {
                                results = jsonArray.toString();
                            }
                            String strStatus = json.getString("status");
                            // "0" parses to STATUS_SUCCESS; a non-numeric status throws
                            // NumberFormatException, which is caught below, so hasStatus stays
                            // false.
                            status = Integer.parseInt(strStatus);
                            // The state write starts before consumption, so it happens whether or
                            // not the consume step later succeeds.
                            updatePurchaseState(info, status);
                            hasStatus = true;
                        }
                    }
                } catch (NumberFormatException e) {
                    GLog.printStackTrace(TAG, e);
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                } finally {
                    // Runs after either caught parse exception as well as on normal completion, so
                    // the listener hears about every parsed or unparsed response.
                    if (!hasStatus) {
                        GLog.w(TAG, "commit failed.");
                        if (listener != null) {
                            listener.onFailure(responseCode, headers, responseString);
                        }
                    } else if (status == STATUS_FAILURE) {
                        GLog.w(TAG, "commit status is failed.");
                        if (listener != null) {
                            listener.onFailure(responseCode, headers, responseString);
                        }
                        return;
                    } else {
                        // Any status other than -3 reaches this branch, including
                        // STATUS_JSON_ERROR and values not listed here.
                        final int commitStatus = status;
                        final String resultsString = results;
                        iabHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {

                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                if (result.isFailure()) {
                                    if (listener != null) {
                                        listener.onFailure(responseCode, headers,
                                                responseString);
                                    }
                                } else {
                                    String state = mContext.getString(RR
                                            .string("gree_order_state_complete"));
                                    // A duplicate commit records the completed text followed by
                                    // the order ID in parentheses.
                                    if (commitStatus == STATUS_DUPLICATE_ERROR) {
                                        state = state + "(" + info.getOrderId() + ")";
                                    }
                                    updatePurchaseState(info.getOrderId(), state);
                                    if (listener != null) {
                                        listener.onSuccess(commitStatus, resultsString);
                                    }
                                }
                            }
                        });
                    }
                }
            }

            public void onFailure(final int responseCode, final HeaderIterator headers,
                                  final String responseString) {
                GLog.d(TAG, "ResponseCode:" + responseCode + " Response:" + responseString);
                if (listener != null) {
                    listener.onFailure(responseCode, headers, responseString);
                }
            }
        });
        return true;
    }

    /**
     * Runs on a new thread, so the string lookup and database write happen off the response
     * callback's thread.
     */
    private void updatePurchaseState(final Purchase info, final int commitStatus) {
        new Thread(new Runnable() {
            public void run() {
                String state;
                PurchaseState purchaseState = PurchaseState.valueOf(info.getPurchaseState());

                // Only a PURCHASED state gets text chosen by commit status; any other state
                // records the cancelled text plus its ordinal, e.g. ordinal 1 gives "...(1)".
                if (purchaseState == PurchaseState.PURCHASED) {
                    switch (commitStatus) {
                        case STATUS_SUCCESS:
                            state = mContext.getString(RR
                                    .string("gree_order_state_complete_sync"));
                            break;
                        case STATUS_DUPLICATE_ERROR:
                            state = mContext.getString(RR
                                    .string("gree_order_state_complete_sync"))
                                    + "(" + info.getOrderId() + ")";
                            break;
                        case STATUS_JSON_ERROR:
                            state = mContext.getString(RR
                                    .string("gree_order_state_cancelled"));
                            // The "(J)" suffix tells a JSON error apart from other cancelled
                            // states.
                            state = state + "(J)";
                            break;
                        case STATUS_FAILURE:
                            state = mContext.getString(RR
                                    .string("gree_order_state_connection_error"));
                            break;
                        default:
                            // For an unknown status, nothing is written to the database.
                            GLog.w(TAG, "illegal commit status: " + commitStatus);
                            return;
                    }
                } else {
                    state = mContext.getString(RR.string("gree_order_state_cancelled"));
                    state = state + "(" + purchaseState.ordinal() + ")";
                }
                updatePurchaseState(info.getOrderId(), state);
            }
        }).start();
    }

    private void updatePurchaseState(String orderId, String state) {
        // Locking on the class object serializes these writes across all Commit instances and
        // threads; each write opens its own database and closes it afterwards.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase database = new PurchaseDatabase(mContext);
            // Thread safe.
            database.updatePurchaseState(orderId, state);
            database.close();
        }
    }
}
