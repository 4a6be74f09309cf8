/*
 * Releases the payment server's purchase lock. Its URL is derived from the commit URL, and a
 * signed DELETE is sent through JsonClient.
 */
package net.talveren.asdk.billing;

import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

/**
 * The payment server's purchase lock of the signed-in user, taken while a coin shop purchase is
 * under way.
 */
public class TransactionLock {
    /**
     * Releases the lock (a signed DELETE on the payment host, next to the commit action). The
     * result comes on the main thread.
     */
    public void delete(OnResponseCallback<String> listener) {
        // Example: a commit URL ending in local_commit becomes one ending in
        // local_transaction_lock; replace changes every occurrence.
        String url = BillingUrl.getCommitUrl().replace("local_commit", "local_transaction_lock");
        new JsonClient().oauth(url, "DELETE", null, false, listener);
    }
}
