/*
 * Builds the URLs and the header string that a web view uses. getGreePfUrl forms the platform page
 * URL from CoreData. getIframeUrl either unwraps encoded URLs or routes http(s) URLs through that
 * page, depending on a CoreData flag. The only shared state is the static exclude pattern set
 * through setExcludeUrlPattern; until it is set, no URL is excluded.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

public final class WebViewAppInfo {
    private static final String TAG = WebViewAppInfo.class.getSimpleName();

    private static final String WEBVIEWAPPSDK_EXCLUDE_URL_PATTERN_KEY =
            "webViewAppSdkExcludeUrlPattern";
    private static final String WEBVIEWAPPSDK_NAME = "WebViewApp";

    /**
     * Null means nothing is excluded; otherwise a URL skips wrapping only when the whole string
     * matches, since matches() is used rather than find().
     */
    private static Pattern mPattern;

    public static String getExcludeUrlPatternKey() {
        return WEBVIEWAPPSDK_EXCLUDE_URL_PATTERN_KEY;
    }

    public static void setExcludeUrlPattern(Pattern pattern) {
        mPattern = pattern;
    }

    /**
     * The applicationId value is appended directly after the base URL with no separator added.
     */
    public static String getGreePfUrl() {
        String url = Url.getPfUrl();
        String appId = CoreData.get("applicationId");
        url += appId;
        return url;
    }

    public static String getIframeUrl(String url) {
        // Boolean.valueOf gives true only for "true" in any case, so a missing or other value
        // leaves inline frames disabled.
        boolean enable =
                Boolean.valueOf(CoreData.get("enableInlineFrame", "false"));
        if (!enable) {
            if (url.equals("http://talveren.net")) {
                url = getGreePfUrl();
            }
            if (url.startsWith("http%3A%2F%2F") || url.startsWith("https%3A%2F%2F")) {
                String decodedUrl = null;
                try {
                    decodedUrl = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    GLog.printStackTrace(TAG, e);
                }
                url = decodedUrl;
            }
        } else {
            // Route external http(s) URLs through the platform page unless excluded
            if (!url.startsWith(getGreePfUrl()) &&
                    checkHttpScheme(url) &&
                    (mPattern == null || !mPattern.matcher(url).matches())) {
                if (!url.startsWith("http%3A%2F%2F") &&
                        !url.startsWith("https%3A%2F%2F")) {
                    String encodedUrl = null;
                    try {
                        encodedUrl = URLEncoder.encode(url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                    url = getGreePfUrl() + "?url=" + encodedUrl;
                } else {
                    url = getGreePfUrl() + "?url=" + url;
                }
            }
        }
        return url;
    }

    /**
     * Both plain and percent-encoded prefixes count; the encoded check is case-sensitive, so a
     * lowercase %3a%2f%2f prefix returns false.
     */
    public static boolean checkHttpScheme(String url) {
        if (url.startsWith("http://") || url.startsWith("https://") ||
                url.startsWith("http%3A%2F%2F") || url.startsWith("https%3A%2F%2F")) {
            return true;
        }
        return false;
    }

    public static String getName() {
        return WEBVIEWAPPSDK_NAME;
    }

    public static String getVersion(Context context) {
        return context.getResources().getString(R.string.webviewappsdk_version);
    }

    /**
     * Joins the fixed prefix, this module's version from resources, the core SDK version, the
     * device model and the Android release, shaped as prefix/v1;v2 (model; Android release).
     */
    public static String getWebViewAdditionalHeader(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("GreeWebview/");
        sb.append(WebViewAppInfo.getVersion(context));
        sb.append(";");
        sb.append(Core.getSdkVersion());
        sb.append(" (");
        sb.append(Build.MODEL);
        sb.append("; ");
        sb.append("Android ");
        sb.append(Build.VERSION.RELEASE);
        sb.append(")");
        return sb.toString();
    }
}
