// Stand-in for the store's in-app billing helper (net.talveren.asdk.billing.util): the outcome of one of its operations.
package net.talveren.asdk.billing.util;

/**
 * The response code of a billing operation (0 is success, negative codes are the helper's own) and
 * a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
