/*
 * Static steps shared by the billing tests: seed a signed-in user in LocalStorage, build store
 * purchases, save them to PurchaseDatabase, tap dialog buttons and read back the stored orders.
 * Tests call signIn before launching an activity. They call purchase and store to set up orders
 * that already exist. They call orders, often inside Await loops, to check the state that
 * background work has written.
 */
package net.talveren.asdk.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.stub.PlatformServer;

import org.json.JSONException;
import org.json.JSONObject;

/** Shared steps of the billing tests. */
public final class BillingTests {
    /**
     * USER and APP are written into each purchase's developerPayload, which is how a purchase is
     * tied to a user and an app.
     */
    public static final String USER = "1001";
    public static final String APP = "34";
    public static final String LOCAL100 = "jp.talveren.greeapp.item.local100";
    public static final String COIN100 = "jp.talveren.greeapp.item.coin100";

    private BillingTests() {
    }

    /** Puts a sign-in of the user in LocalStorage as AuthorizerCore keeps it, with a token the server issued. */
    public static void signIn(PlatformServer server, String user) {
        // The secret is derived from the user id, so each user gets a distinct token and secret
        // pair that the server ties together.
        String secret = "secret" + user;
        LocalStorage storage = Injector.getInstance(LocalStorage.class);
        storage.putString("oauth_access_token", server.issueAccessToken(user, secret));
        storage.putString("oauth_access_token_secret", secret);
        storage.putString("oauth_user_id", user);
    }

    /** A paid store purchase of the user, as the store reports it. */
    public static Purchase purchase(String orderId, String sku, String user, long time) throws JSONException {
        // purchaseState 0 marks the purchase as paid. The purchase token is derived from the order
        // id, so it is unique per order. The signature is an empty string.
        return new Purchase("inapp", new JSONObject().put("orderId", orderId).put("productId", sku)
                .put("purchaseTime", time).put("purchaseState", 0)
                .put("developerPayload", "user_id=" + user + ",app_id=" + APP)
                .put("purchaseToken", "token-" + orderId).toString(), "");
    }

    /** Stores the purchase in PurchaseDatabase as PurchaseActivity does. */
    public static void store(Context context, Purchase p, String name, String state) {
        PurchaseDatabase db = new PurchaseDatabase(context);
        // insertJSON runs first, as an argument, and its return value links the order row to the
        // stored JSON row.
        db.insertOrder(p.getOrderId(), p.getSku(), name, state, p.getPurchaseTime(),
                db.insertJSON(p.getOriginalJson(), p.getSignature()));
        db.close();
    }

    /** Taps the dialog's button; its listener runs on the main looper. */
    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs the click listener's queued work before this returns, so
        // callers can assert on its effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Order id -> {product name, state} of the stored orders. */
    public static Map<String, String[]> orders(Context context) {
        // LinkedHashMap keeps the cursor's row order.
        Map<String, String[]> orders = new LinkedHashMap<String, String[]>();
        // Holding the PurchaseDatabase class monitor keeps this read from interleaving with other
        // code that locks the same object.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(context);
            Cursor c = db.queryAllOrderHistoryItem();
            while (c.moveToNext()) {
                orders.put(c.getString(PurchaseDatabase.ORDER_ID_INDEX), new String[] {
                        c.getString(PurchaseDatabase.PRODUCT_NAME_INDEX), c.getString(PurchaseDatabase.STATE_INDEX)});
            }
            // The cursor and database are closed on every call because this runs repeatedly inside
            // Await polling loops.
            c.close();
            db.close();
        }
        return orders;
    }
}
