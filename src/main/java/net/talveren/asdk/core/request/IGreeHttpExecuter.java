/*
 * Single-method abstraction that runs a request and blocks until its response is available.
 */
package net.talveren.asdk.core.request;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Executes a request synchronously; any HTTP status is returned as a response.
 */
public interface IGreeHttpExecuter {
    HttpResponse execute(HttpUriRequest request) throws IOException;
}
