/*
 * Checks, under Robolectric, how WebViewAppInfo builds the platform URL, rewrites page URLs for
 * its web view and forms the extra request header. The URL tests rely on shared static settings.
 * One is the exclude pattern, set through a static setter and cleared after each test. The other
 * is CoreData's enableInlineFrame, which the second test switches on.
 */
package net.talveren.asdk.webview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.talveren.asdk.core.util.CoreData;

@RunWith(RobolectricTestRunner.class)
public class WebViewAppInfoTest {
    @After
    public void resetPattern() {
        // The exclude pattern is static, so clearing it keeps one test's pattern from changing the
        // results of the next.
        WebViewAppInfo.setExcludeUrlPattern(null);
    }

    @Test
    public void shippedSettingsGivePlatformUrlAndUnwrapUrls() {
        // shipped settings: sandbox, applicationId 10000, enableInlineFrame false
        assertEquals("http://pf-sb.talveren.net/10000", WebViewAppInfo.getGreePfUrl());
        // With inline frames off, the bare site address is expected to map to the platform URL
        // itself.
        assertEquals("http://pf-sb.talveren.net/10000", WebViewAppInfo.getIframeUrl("http://talveren.net"));
        assertEquals("https://game.example/a?b=1",
                WebViewAppInfo.getIframeUrl("https%3A%2F%2Fgame.example%2Fa%3Fb%3D1"));
        assertEquals("http://game.example/", WebViewAppInfo.getIframeUrl("http://game.example/"));
    }

    @Test
    public void inlineFrameWrapsOutsideHttpUrlsUnlessExcluded() {
        CoreData.put("enableInlineFrame", "TRUE");
        // Read after the setting changes, so pf matches the URL the wrapped results are built
        // from.
        String pf = WebViewAppInfo.getGreePfUrl();
        assertEquals(pf + "?url=http%3A%2F%2Fgame.example%2Fa%3Fb%3D1",
                WebViewAppInfo.getIframeUrl("http://game.example/a?b=1"));
        // already encoded: appended as it is, not encoded twice
        assertEquals(pf + "?url=https%3A%2F%2Fgame.example%2F",
                WebViewAppInfo.getIframeUrl("https%3A%2F%2Fgame.example%2F"));
        // URLs under the platform URL itself and URLs with a non-http scheme are left as they are
        // even with inline frames on.
        assertEquals(pf + "/top", WebViewAppInfo.getIframeUrl(pf + "/top"));
        assertEquals("market://details?id=x", WebViewAppInfo.getIframeUrl("market://details?id=x"));

        WebViewAppInfo.setExcludeUrlPattern(Pattern.compile("http://cdn\\.example/.*"));
        assertEquals("http://cdn.example/a.js", WebViewAppInfo.getIframeUrl("http://cdn.example/a.js"));
        // only a whole-URL match excludes
        assertEquals(pf + "?url=http%3A%2F%2Fx.example%2Fhttp%3A%2F%2Fcdn.example%2F",
                WebViewAppInfo.getIframeUrl("http://x.example/http://cdn.example/"));
    }

    @Test
    public void additionalHeaderNamesBothVersionsAndTheDevice() {
        Context context = RuntimeEnvironment.getApplication();
        // The header joins the SDK version resource and a fixed second version, then the device
        // model and Android release in parentheses.
        assertEquals("GreeWebview/" + context.getString(R.string.webviewappsdk_version) + ";3.6.20 ("
                + Build.MODEL + "; Android " + Build.VERSION.RELEASE + ")",
                WebViewAppInfo.getWebViewAdditionalHeader(context));
    }
}
