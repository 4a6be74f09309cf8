/*
 * Turns each successful response body into a Bitmap by reading all its bytes and decoding them
 * with BitmapFactory.
 */
package net.talveren.asdk.core.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * A client whose responses are images; the bitmap is null when the body is no image.
 */
public class BitmapClient extends BaseClient<Bitmap> {
    @Override
    protected Bitmap convert(HttpEntity entity) throws IOException {
        // The whole body is held in memory before decoding.
        byte[] bytes = EntityUtils.toByteArray(entity);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
