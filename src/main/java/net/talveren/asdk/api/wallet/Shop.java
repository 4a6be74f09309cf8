/*
 * Fetches shop item listings through OAuth-signed GET requests and passes the parsed items to
 * caller-supplied listeners. loadItems asks for one page, set by offset and limit, and loadItem
 * asks for a single item by id. Both parse the body with the injected Gson instance into the
 * private Response/Entry classes, which mirror the JSON shape. If a successful response cannot be
 * parsed or has the wrong shape, the listener gets onFailure with the original status, headers and
 * body. The static debug flag, set through setDebug, controls whether each response is logged.
 */
package net.talveren.asdk.api.wallet;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;
import com.google.gson.Gson;

import org.apache.http.HeaderIterator;

public class Shop
{
    private static final String TAG = Shop.class.getSimpleName();

    /**
     * Shared by every Shop instance; while false, debug() logs nothing.
     */
    private static boolean debug = false;

    public static void setDebug(boolean val)
    {
        debug = val;
    }

    public Shop()
    {
    }

    // class for JSON
    private class Response
    {
        Entry entry;
    }

    /**
     * Gson fills these fields by name, so they match the JSON keys; a key missing from the body
     * leaves its field at the default or null.
     */
    private class Entry
    {
        boolean has_more;
        int limit;
        int offset;
        PaymentItem[] shop_items;
    }

    public interface ShopItemsListener
    {
        public void onSuccess(int offset, boolean hasMore, int limit, List<PaymentItem> items);

        public void onFailure(int responseCode, HeaderIterator headers, String response);
    }

    public interface ShopItemListener
    {
        public void onSuccess(PaymentItem item);

        public void onFailure(int responseCode, HeaderIterator headers, String response);
    }

    public void loadItems(int offset, int num, final ShopItemsListener listener)
    {
        // The action string already holds "?platform=android", so later parameters start with "&";
        // offset 20 and num 10 give "...&offset=20&limit=10".
        StringBuilder url =
                new StringBuilder(Url.getGreeSecureApiEndpointWithAction("payment/app/shop?platform=android"));
        url.append("&offset=");
        url.append(offset);
        url.append("&limit=");
        url.append(num);

        JsonClient client = new JsonClient();
        client.oauth(url.toString(), "get", null, false, new OnResponseCallback<String>()
        {
            public void onSuccess(int statusCode, HeaderIterator headers, final String responseBody)
            {
                debug("Received : " + responseBody);
                // Any exception, such as a null entry or shop_items from a body without those
                // keys, lands in the catch below and is reported as a failure.
                try
                {
                    Shop.Response response = Injector.getInstance(Gson.class).fromJson(responseBody, Shop.Response.class);
                    if (listener != null)
                    {
                        // Copies the array into a new ArrayList so the listener receives a List
                        // rather than the parsed array.
                        List<PaymentItem> items = new ArrayList<PaymentItem>();
                        for (PaymentItem item : response.entry.shop_items)
                        {
                            items.add(item);
                        }
                        // Passes the offset and limit echoed by the server, which can differ from
                        // the values requested.
                        listener.onSuccess(response.entry.offset, response.entry.has_more, response.entry.limit, items);
                    }
                }
                catch (Exception e)
                {
                    if (listener != null) listener.onFailure(statusCode, headers, responseBody);
                }

            }

            public void onFailure(int statusCode, HeaderIterator headers, String responseBody)
            {
                debug("ResponseCode: " + statusCode + " Response: " + responseBody);
                if (listener != null)
                {
                    listener.onFailure(statusCode, headers, responseBody);
                }
            }
        });
    }

    public void loadItem(String id, final ShopItemListener listener)
    {
        StringBuilder url =
                new StringBuilder(Url.getGreeSecureApiEndpointWithAction("payment/app/shop/item/"));
        // The id goes into the path as given and platform becomes the first query parameter, e.g.
        // id "abc" gives ".../shop/item/abc?platform=android".
        url.append(id);
        url.append("?platform=android");

        JsonClient client = new JsonClient();
        client.oauth(url.toString(), "get", null, false, new OnResponseCallback<String>()
        {
            public void onSuccess(int statusCode, HeaderIterator headers, final String responseBody)
            {
                debug("Received : " + responseBody);
                try
                {
                    Shop.Response response = Injector.getInstance(Gson.class).fromJson(responseBody, Shop.Response.class);
                    // Only the first element is passed on; an empty array throws and becomes
                    // onFailure.
                    if (listener != null) listener.onSuccess(response.entry.shop_items[0]);
                }
                catch (Exception e)
                {
                    if (listener != null) listener.onFailure(statusCode, headers, responseBody);
                }

            }

            public void onFailure(int statusCode, HeaderIterator headers, String responseBody)
            {
                debug("ResponseCode: " + statusCode + "Response: " + responseBody);
                if (listener != null)
                    listener.onFailure(statusCode, headers, responseBody);
            }
        });
    }

    // Debug Flag
    private static void debug(String msg)
    {
        if (debug)
        {
            GLog.d(TAG, msg);
        }
    }
}
