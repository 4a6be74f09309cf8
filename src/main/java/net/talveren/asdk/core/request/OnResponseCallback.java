/*
 * Two-outcome request callback: the success value is typed, while a failure always carries the raw
 * body as text.
 */
package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

/**
 * Outcome of a request: onSuccess for a status below 400, onFailure for 400 and above or when
 * the request could not be made (status 0), with the body as text.
 */
public interface OnResponseCallback<T> {
    void onSuccess(int statusCode, HeaderIterator headers, T response);

    void onFailure(int statusCode, HeaderIterator headers, String response);
}
