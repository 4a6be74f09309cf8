package net.talveren.asdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.billing.BillingTests;
import net.talveren.asdk.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostdataGeneratorTest {
    private PlatformServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private byte[] generate() {
        PostdataGenerator generator = new PostdataGenerator();
        generator.initialize(activity);
        generator.setupParams();
        assertTrue(generator.getPostUrl(), generator.getPostUrl().startsWith(
                "http://mpf-sb.platform.example/?mode=ggp&act=noiframe&guid=ON&use_iframe=false&X-GREE-User-Agent="));
        return generator.getPostdataByte();
    }

    @Test
    public void firstPagePostIsSignedForTheUser() throws Exception {
        BillingTests.signIn(server, "1001");
        Map<String, String> body = new HashMap<String, String>();
        for (String pair : new String(generate(), "UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            body.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        String token = Authorizer.getOAuthAccessToken();
        assertEquals("10000", body.get("opensocial_app_id"));
        assertEquals("1001", body.get("opensocial_viewer_id"));
        assertEquals("1001", body.get("opensocial_owner_id"));
        assertEquals("placeholder-consumer-key", body.get("oauth_consumer_key"));
        assertEquals(token, body.get("oauth_token"));
        assertEquals(server.tokenSecrets.get(token), body.get("oauth_token_secret"));
        assertEquals("HMAC-SHA1", body.get("oauth_signature_method"));
        assertEquals("1.0", body.get("oauth_version"));
        assertFalse(body.get("oauth_nonce").isEmpty());
        assertFalse(body.get("oauth_timestamp").isEmpty());
        assertFalse(body.get("oauth_signature").isEmpty());

        Injector.getInstance(IAuthorizer.class).logout();
        assertEquals(0, generate().length);
    }
}
