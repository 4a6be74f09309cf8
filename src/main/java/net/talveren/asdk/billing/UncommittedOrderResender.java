/*
 * Sends pending purchases to Commit strictly one at a time. Each success callback starts the next
 * index, and the first failure stops the chain. Each execute call ends with exactly one of the
 * listener's three methods. The fields hold the current run, so calling execute again on the same
 * instance replaces the state of a run still in progress.
 */
package net.talveren.asdk.billing;

import android.app.Activity;

import java.util.List;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.Purchase;

import org.apache.http.HeaderIterator;

/**
 * Commits purchases that the platform has not confirmed yet, one after another through Commit
 * (which consumes each committed purchase and records its state).
 */
public class UncommittedOrderResender {

    public interface ResendListener {
        /** There was nothing to send. */
        void onNotFound();

        /** Every purchase was committed. */
        void onCompleted();

        /** This purchase could not be committed; the ones after it were not sent. */
        void onFailed(Purchase purchase);
    }

    private Activity mActivity;
    private IabHelper mHelper;
    private List<Purchase> mPurchases;
    private ResendListener mListener;

    public void execute(Activity activity, IabHelper helper, List<Purchase> purchases, ResendListener listener) {
        mActivity = activity;
        mHelper = helper;
        mPurchases = purchases;
        mListener = listener;
        // An empty list reports onNotFound and sends nothing.
        if (mPurchases.isEmpty()) {
            mListener.onNotFound();
        } else {
            send(0);
        }
    }

    private void send(final int index) {
        // Reaching the end of the list means every commit succeeded. Example: with two purchases,
        // send(0) then send(1) then send(2), which reports onCompleted.
        if (index == mPurchases.size()) {
            mListener.onCompleted();
            return;
        }
        final Purchase purchase = mPurchases.get(index);
        // A new Commit is made for each purchase. request returning false is treated the same as a
        // failed commit.
        boolean sent = new Commit(mActivity).request(purchase, mHelper, new Commit.CommitListener() {
            public void onSuccess(int status, String results) {
                // Recursing from the callback keeps the commits in order: the next one starts only
                // after this one is confirmed.
                send(index + 1);
            }

            public void onFailure(int responseCode, HeaderIterator headers, String response) {
                mListener.onFailed(purchase);
            }
        });
        if (!sent) {
            mListener.onFailed(purchase);
        }
    }
}
