/*
 * Turns a response entity into a String by reading it fully and decoding it as UTF-8.
 */
package net.talveren.asdk.core.request;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Reads a response body as UTF-8 text.
 */
public class StringConverter {
    public String convert(HttpEntity entity) throws IOException {
        return EntityUtils.toString(entity, "UTF-8");
    }
}
