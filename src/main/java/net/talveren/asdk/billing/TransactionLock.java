package net.talveren.asdk.billing;

import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

/**
 * The payment server's purchase lock of the signed-in user, taken while a coin shop purchase is
 * under way.
 */
public class TransactionLock {
    private static final String ACTION = "google_iab_local_transaction_lock";

    /**
     * Releases the lock (a signed DELETE on the payment host, next to the commit action). The
     * result comes on the main thread.
     */
    public void delete(OnResponseCallback<String> listener) {
        String commitUrl = BillingUrl.getCommitUrl();
        String url = commitUrl.substring(0, commitUrl.indexOf('?')) + "?mode=once&act=" + ACTION;
        new JsonClient().oauth(url, "DELETE", null, false, listener);
    }
}
