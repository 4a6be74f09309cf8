/*
 * Turns an Apache HttpUriRequest into an HttpURLConnection call and wraps the reply in a
 * BasicHttpResponse, so BaseClient works with Apache types over the platform connection. Each
 * getExecutor call returns a new executer holding only the redirect flag. execute copies method,
 * headers and body out, then copies status, headers and the full body back before disconnecting.
 * Because the body is buffered in a ByteArrayEntity, it stays readable after the connection
 * closes.
 */
package net.talveren.asdk.core.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Executers that run requests over java.net.HttpURLConnection (which honours the JVM's proxy
 * settings) and return the result as a BasicHttpResponse.
 */
public final class GreeHttpExecuterFactory {
    private GreeHttpExecuterFactory() {
    }

    /** An executer that follows redirects. */
    public static IGreeHttpExecuter getExecutor() {
        // The public form for callers outside the package; BaseClient uses the package-private
        // form with its own redirect flag.
        return new UrlConnectionExecuter(true);
    }

    static IGreeHttpExecuter getExecutor(boolean followRedirects) {
        return new UrlConnectionExecuter(followRedirects);
    }

    private static final class UrlConnectionExecuter implements IGreeHttpExecuter {
        private final boolean mFollowRedirects;

        UrlConnectionExecuter(boolean followRedirects) {
            mFollowRedirects = followRedirects;
        }

        @Override
        public HttpResponse execute(HttpUriRequest request) throws IOException {
            HttpURLConnection connection =
                    (HttpURLConnection) request.getURI().toURL().openConnection();
            try {
                // With false, a 3xx reply comes back as is, with its Location header, instead of
                // being followed.
                connection.setInstanceFollowRedirects(mFollowRedirects);
                connection.setRequestMethod(request.getMethod());
                for (Header header : request.getAllHeaders()) {
                    // addRequestProperty keeps a repeated header name as several values rather
                    // than replacing the first.
                    connection.addRequestProperty(header.getName(), header.getValue());
                }
                if (request instanceof HttpEntityEnclosingRequest) {
                    // POST always sends a body (Content-Length 0 without an entity)
                    HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                    // An explicit Content-Type header on the request wins; the entity's type is
                    // used only when none was set.
                    if (entity != null && entity.getContentType() != null
                            && connection.getRequestProperty("Content-Type") == null) {
                        connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                    }
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    if (entity != null) {
                        entity.writeTo(out);
                    }
                    // Closing the stream completes the body before the response is read.
                    out.close();
                }

                int status = connection.getResponseCode();
                BasicHttpResponse response = new BasicHttpResponse(
                        new BasicStatusLine(HttpVersion.HTTP_1_1, status, connection.getResponseMessage()));
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    // HttpURLConnection reports the status line under a null key; skipping it
                    // keeps only real headers.
                    if (field.getKey() != null) {
                        for (String value : field.getValue()) {
                            response.addHeader(field.getKey(), value);
                        }
                    }
                }
                // For 400 and more the body comes from the error stream, which is null when the
                // server sent no body; the entity is then empty.
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayEntity body = new ByteArrayEntity(in == null ? new byte[0] : readAll(in));
                // Copies the response's Content-Type to the entity, so convert can see the type.
                body.setContentType(connection.getContentType());
                response.setEntity(body);
                return response;
            } finally {
                // Runs on success and on exception alike; nothing reads the connection afterwards,
                // because the body is already in memory.
                connection.disconnect();
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads at most 8192 bytes per call until end of stream, so a 20000-byte body
                // needs at least three reads.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                // The stream is closed even if a read fails.
                in.close();
            }
        }
    }
}
