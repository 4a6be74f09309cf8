/*
 * Sends requests through the JSON and bitmap clients to a local platform server, then checks both
 * what the server recorded and what reached the callback. The Result callback asserts it runs on
 * the main looper and records the status and body. Its await method polls the looper until an
 * outcome is set. The footer endpoint answers app id 10000 with a fixed JSON body that the tests
 * compare against.
 */
package net.talveren.asdk.core.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.apache.http.HeaderIterator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.stub.CoreEndpoints;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class JsonClientTest {
    private static final String FOOTER = "{\"visible\":true,\"items\":[]}";

    private PlatformServer server;

    /** Records the outcome and that it arrived on the main thread. */
    static class Result<T> implements OnResponseCallback<T> {
        /**
         * Volatile and written last in each callback, so once await sees it set, value or text is
         * already visible.
         */
        volatile String outcome;
        T value;
        String text;

        @Override
        public void onSuccess(int statusCode, HeaderIterator headers, T response) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            value = response;
            outcome = "success " + statusCode;
        }

        @Override
        public void onFailure(int statusCode, HeaderIterator headers, String response) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            text = response;
            outcome = "failure " + statusCode;
        }

        Result<T> await() {
            Await.until(() -> outcome != null);
            return this;
        }
    }

    @Before
    public void setUp() {
        server = PlatformServer.start();
        CoreEndpoints.install(server);
        // Registers the body served for app id 10000, the id every footer request here uses.
        CoreEndpoints.footers.put("10000", FOOTER);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getAndPostReachTheStandIn() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Test", "t1");
        // A null header value is passed along and must not stop the request; only X-Test is
        // checked at the server.
        headers.put("cookie", null);
        Result<String> get = new Result<String>();
        new JsonClient().oauth(Url.getPfUrl() + "?action=ggp_footer_get&app_id=10000", "get", headers, false, get);
        assertEquals("success 200", get.await().outcome);
        assertEquals(FOOTER, get.value);
        assertEquals("GET", server.requests.get(0).method);
        assertEquals("t1", server.requests.get(0).headers.getFirst("X-Test"));

        // 1: POST, with the JSON body that Commit sends
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("json", "{\"a\":1}");
        params.put("signature", "s");
        Result<String> post = new Result<String>();
        // The method code 1 sends a POST, as the recorded method below shows.
        new JsonClient().http(Url.getPfUrl() + "?action=ggp_footer_get&app_id=10000", 1,
                BaseClient.toEntityJson(params), false, post);
        assertEquals(FOOTER, post.await().value);
        assertEquals("POST", server.requests.get(1).method);
        assertEquals("{\"json\":\"{\\\"a\\\":1}\",\"signature\":\"s\"}", server.requests.get(1).body);
        assertEquals("application/json; charset=UTF-8", server.requests.get(1).headers.getFirst("Content-Type"));
    }

    @Test
    public void bitmapClientGetDecodesTheImage() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        CoreEndpoints.images.put("/img/a.png", png.toByteArray());
        Result<Bitmap> result = new Result<Bitmap>();
        // The image is served under /img/a.png, appended to the platform URL.
        new BitmapClient().oauth(Url.getPfUrl() + "img/a.png", 0, null, false, result);
        assertEquals("success 200", result.await().outcome);
        // The source PNG is 3 by 2, so a height of 2 shows the bytes were decoded into a Bitmap.
        assertEquals(2, result.value.getHeight());
    }

    @Test
    public void statusFrom400GoesToOnFailureWithTheBody() {
        Result<String> json = new Result<String>();
        new JsonClient().oauth(Url.getPfUrl() + "?action=nothing", 0, null, false, json);
        // An unknown action is answered 404, and that status goes to onFailure with the raw body
        // as text.
        assertEquals("failure 404", json.await().outcome);
        assertEquals("unknown action", json.text);
    }
}
