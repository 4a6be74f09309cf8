/*
 * BaseClient specialisation whose converter reads the whole response entity into a String,
 * decoding it as UTF-8.
 */
package net.talveren.asdk.core.request;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * A client whose responses are text (JSON as sent by the platform).
 */
public class JsonClient extends BaseClient<String> {
    @Override
    protected String convert(HttpEntity entity) throws IOException {
        return EntityUtils.toString(entity, "UTF-8");
    }
}
