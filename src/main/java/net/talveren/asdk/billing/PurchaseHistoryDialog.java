/*
 * Web view popup whose page is built locally, not loaded from a server. reloadWebView builds an
 * HTML table: a heading and column titles from BillingResource, then one row per order read from
 * PurchaseDatabase. The page is loaded with the wallet resource URL as its base. The dialog base
 * class drives opening and closing through the overridden hooks, and reloadHistoryPage lets
 * callers rebuild the page once names or texts arrive.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.talveren.asdk.core.ui.WebViewPopupDialog;

/**
 * Popup listing the orders stored in PurchaseDatabase, newest first (the given order, if any,
 * before all others), with the texts from BillingResource.
 */
public class PurchaseHistoryDialog extends WebViewPopupDialog {
    /**
     * Event codes returned by getOpenedEvent and getClosedEvent.
     */
    public final static int OPENED = 0;
    public final static int CLOSED = 1;

    private PopupDialogWebViewClient mWebViewClient;
    /**
     * The order id to show first; with null no row goes first, because equals with null is false.
     */
    private final String mOrderId;

    public PurchaseHistoryDialog(Context context, String orderId) {
        super(context);
        mOrderId = orderId;
    }

    /** Builds the page anew from the database, e.g. after product names were filled in. */
    void reloadHistoryPage() {
        reloadWebView();
    }

    @Override
    protected void reloadWebView() {
        // The base URL gives the generated page an origin to resolve links against, and the data
        // is declared as UTF-8.
        getWebView().loadDataWithBaseURL(getEndPoint(), createHistoryHtml(), "text/html", "utf-8", null);
    }

    private String createHistoryHtml() {
        BillingResource resource = BillingResource.getInstance();
        // Every text from the resources or the database goes through htmlEncode, so a character
        // such as < in a product name shows as text instead of becoming markup.
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
                .append(TextUtils.htmlEncode(resource.getString("title")))
                .append("</h3><table><tr>");
        // Resource names for the four column titles, in the same order as the cells each row
        // writes.
        for (String column : new String[] {"date", "product", "state", "order_id"}) {
            html.append("<th>").append(TextUtils.htmlEncode(resource.getString(column))).append("</th>");
        }
        html.append("</tr>");
        for (String row : queryRows()) {
            html.append(row);
        }
        return html.append("</table></body></html>").toString();
    }

    private List<String> queryRows() {
        List<String> rows = new ArrayList<String>();
        // Short date and time in the device's locale.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Opening, reading and closing the database all happen under the PurchaseDatabase class
        // lock, so other code that locks that class cannot use the database in between.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(getContext());
            Cursor cursor = db.queryAllOrderHistoryItemOrderByTimeStamp();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String orderId = cursor.getString(PurchaseDatabase.ORDER_ID_INDEX);
                    String name = cursor.getString(PurchaseDatabase.PRODUCT_NAME_INDEX);
                    String row = "<tr><td>"
                            + TextUtils.htmlEncode(format.format(new Date(cursor.getLong(PurchaseDatabase.PURCHASE_TIME_INDEX))))
                            + "</td><td>"
                            + TextUtils.htmlEncode(name != null ? name : cursor.getString(PurchaseDatabase.PRODUCT_ID_INDEX))
                            + "</td><td>"
                            + TextUtils.htmlEncode(cursor.getString(PurchaseDatabase.STATE_INDEX))
                            + "</td><td>" + TextUtils.htmlEncode(orderId) + "</td></tr>";
                    // Rows keep the cursor's order, except that the matching order moves to the
                    // front. Example: rows A, B, C with mOrderId B give B, A, C.
                    if (orderId.equals(mOrderId)) {
                        rows.add(0, row);
                    } else {
                        rows.add(row);
                    }
                }
                // The cursor is closed before the database that produced it.
                cursor.close();
            }
            db.close();
        }
        return rows;
    }

    @Override
    protected void createWebViewClient() {
        // An anonymous subclass with no overrides.
        mWebViewClient = new PopupDialogWebViewClient(getContext()) {
        };
    }

    @Override
    protected PopupDialogWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    @Override
    protected int getOpenedEvent() {
        return OPENED;
    }

    @Override
    protected int getClosedEvent() {
        return CLOSED;
    }

    /** The history texts' address, the base of the page. */
    @Override
    protected String getEndPoint() {
        return BillingUrl.getWalletResourceUrl();
    }
}
