/*
 * Checks the POST body that PostdataGenerator builds for the first game page by checking it the
 * way a game server would. It runs the generator against a stub platform server with a signed-in
 * user, parses the form-encoded body, and recomputes the HMAC-SHA1 signature from the body, the
 * issued token secret and the POST URL's query. generate drives the generator in its required
 * order (initialize, setupParams, getPostUrl, getPostdataByte) and leaves the URL in postUrl for
 * signedBody to split. Each test gets a fresh server and activity, and the server is stopped
 * afterwards.
 */
package net.talveren.asdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.util.CoreData;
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
    /**
     * Expected start of the POST URL when no first page is configured and the mode is not
     * production. Only the prefix is compared because the generator appends a user-agent value
     * after the final "=".
     */
    private static final String SANDBOX = "http://mpf-sb.platform.example/?mode=ggp&act=noiframe&guid=ON&use_iframe=false&X-GREE-User-Agent=";

    private PlatformServer server;
    private Activity activity;
    /**
     * Written by every generate call and read by signedBody right after, so it always belongs to
     * the body just parsed.
     */
    private String postUrl;

    @Before
    public void setUp() {
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a new generator each time, so CoreData changes made between calls take effect. It
     * fails unless the URL starts with urlStart and returns the raw body bytes, which are empty
     * when nobody is signed in.
     */
    private byte[] generate(String urlStart) {
        PostdataGenerator generator = new PostdataGenerator();
        generator.initialize(activity);
        generator.setupParams();
        postUrl = generator.getPostUrl();
        // The URL is the failure message, so a wrong host or path shows up in the report.
        assertTrue(postUrl, postUrl.startsWith(urlStart));
        return generator.getPostdataByte();
    }

    /** Generates for the signed-in user, checks the signature as the game server would and returns the body. */
    private Map<String, String> signedBody(String urlStart) throws Exception {
        Map<String, String> body = new HashMap<String, String>();
        // Splits on "&" before decoding, because encoded values hold no raw "&". The limit of 2
        // keeps any later "=" inside the value.
        for (String pair : new String(generate(urlStart), "UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            body.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        // the server knows the secret of the token it issued
        String secret = server.tokenSecrets.get(body.get("oauth_token"));
        // A TreeMap sorts the keys, giving the alphabetical parameter order the signature base
        // string needs. The sent signature is left out, and the token secret is added so it is
        // covered by the signature even though it is never sent.
        Map<String, String> params = new TreeMap<String, String>(body);
        params.remove("oauth_signature");
        params.put("oauth_token_secret", secret);
        for (String pair : postUrl.substring(postUrl.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            // Query values stay encoded as sent, with "+" rewritten as "%20" so spaces match
            // percent-encoding.
            params.put(kv[0], kv[1].replace("+", "%20"));
        }
        String base = params.toString().replace(", ", "&");
        // Base string is "POST&", the encoded URL without its query, "&", and the encoded sorted
        // parameters.
        base = "POST&" + URLEncoder.encode(postUrl.substring(0, postUrl.indexOf('?')), "UTF-8") + "&"
                + URLEncoder.encode(base.substring(1, base.length() - 1), "UTF-8");
        Mac mac = Mac.getInstance("HmacSHA1");
        // The HMAC key is the consumer secret and the token secret joined by "&", so the check
        // only passes for the secret issued with this token.
        mac.init(new SecretKeySpec(("placeholder-consumer-secret&" + secret).getBytes(), "HmacSHA1"));
        // Base64 of the HMAC must equal the oauth_signature sent in the body.
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes())), body.get("oauth_signature"));
        return body;
    }

    @Test
    public void firstPagePostIsSignedForTheUser() throws Exception {
        // Signing in through the stub makes user 1001 the viewer and owner that the body must
        // carry.
        BillingTests.signIn(server, "1001");
        Map<String, String> body = signedBody(SANDBOX);
        String token = Authorizer.getOAuthAccessToken();
        assertEquals("10000", body.get("opensocial_app_id"));
        assertEquals("1001", body.get("opensocial_viewer_id"));
        assertEquals("1001", body.get("opensocial_owner_id"));
        assertEquals("placeholder-consumer-key", body.get("oauth_consumer_key"));
        assertEquals(token, body.get("oauth_token"));
        // The secret is signed over but must not travel in the body.
        assertNull(body.get("oauth_token_secret"));
        assertEquals("HMAC-SHA1", body.get("oauth_signature_method"));
        assertEquals("1.0", body.get("oauth_version"));
        assertFalse(body.get("oauth_nonce").isEmpty());
        assertFalse(body.get("oauth_timestamp").isEmpty());

        // After logout there is no token to sign with, so the body is empty, while the URL prefix
        // check inside generate still passes.
        Injector.getInstance(IAuthorizer.class).logout();
        assertEquals(0, generate(SANDBOX).length);
    }

    @Test
    public void theConfiguredFirstPageIsSignedAndProductionPostsToTheProductionHost() throws Exception {
        BillingTests.signIn(server, "1001");
        // A configured first page replaces the sandbox base, and the generator appends the iframe
        // and user-agent parameters to it.
        CoreData.put("firstPageURL", "http://game.example/top/");
        assertEquals("1001", signedBody("http://game.example/top/?use_iframe=false&X-GREE-User-Agent=")
                .get("opensocial_viewer_id"));

        // Clearing the first page and switching to production moves the POST to the production
        // host. Only the URL is checked here.
        CoreData.put("firstPageURL", null);
        CoreData.put("developmentMode", "production");
        generate("http://mpf.platform.example/?mode=ggp");
    }
}
