/*
 * Builds every platform URL from a host prefix and a suffix recomputed from CoreData on each call.
 * getDevSuffix turns the mode into that suffix, and getSecureUrl adds the scheme and picks the
 * root domain from it. The public getters then append paths or query actions. Because CoreData is
 * read every time, a settings reload changes all URLs at once.
 */
package net.talveren.asdk.core.util;

import java.util.Locale;

/**
 * Platform URLs for the mode in CoreData, following BillingUrl's conventions: "developmentMode"
 * (unset means sandbox) and "serverUrlSuffix" give the host suffix, hosts are prefix + suffix +
 * "." + root FQDN, and only production uses https.
 */
public final class Url {
    private static final String MODE_SANDBOX = "sandbox";
    private static final String MODE_STAGING = "staging";
    private static final String MODE_STAGINGSANDBOX = "stagingSandbox";
    private static final String MODE_DEVELOP = "develop";
    private static final String MODE_DEVELOPSANDBOX = "developSandbox";

    private static final String SCHEME_HTTPS = "https://";
    private static final String SCHEME_HTTP = "http://";
    private static final String ROOT_FQDN = "talveren.net";
    private static final String ROOT_DEV_FQDN = "gree-dev.net";
    private static final String SUFFIX_SANDBOX = "-sb";
    private static final String SUFFIX_PRODUCTION = "";

    private static final String PF_PREFIX = "pf";
    private static final String OS_PREFIX = "os";
    private static final String ID_PREFIX = "id";
    private static final String HELP_PREFIX = "help";
    private static final String APPS_PREFIX = "apps";

    private Url() {
    }

    /** Platform page base, e.g. "http://pf-sb.talveren.net/" in sandbox. */
    public static String getPfUrl() {
        return getSecureUrl(PF_PREFIX);
    }

    /** The API endpoint ("…/api/rest/") with the action appended as it is. */
    public static String getGreeSecureApiEndpointWithAction(String action) {
        // The action is appended without encoding, e.g. "people/@me" gives
        // "…/api/rest/people/@me".
        return getSecureUrl(OS_PREFIX) + "api/rest/" + action;
    }

    public static boolean isSandbox() {
        // True only when the suffix is exactly "-sb"; a staging sandbox suffix such as "-sb2" does
        // not count.
        return getDevSuffix().equals(SUFFIX_SANDBOX);
    }

    public static boolean isProduction() {
        // True when the suffix is empty, as for mode "production" in any case, or an empty mode
        // string.
        return getDevSuffix().equals(SUFFIX_PRODUCTION);
    }

    public static String getEnterAsLiteUserWithoutUI() {
        return getSecureUrl(ID_PREFIX) + "?action=enter_as_lite_user_without_ui";
    }

    public static String getMigrationEnterFormUrl() {
        return getSecureUrl(ID_PREFIX) + "?action=migration_enter_form";
    }

    public static String getIdLoginUrl() {
        return getSecureUrl(ID_PREFIX) + "?action=login";
    }

    public static String getInformationForMinorsUrl() {
        return getSecureUrl(HELP_PREFIX) + "?action=information_for_minors";
    }

    public static String getAppsUrl() {
        return getSecureUrl(APPS_PREFIX);
    }

    /** The platform page URL the WebView's cookies are set for. */
    public static String getCookieDomain() {
        return getPfUrl();
    }

    /** The same page host under another root domain, e.g. "talveren.jp". */
    public static String getCookieExternalDomain(String domain) {
        // Same scheme and suffix as getPfUrl but with the given root domain; the dev root is never
        // used here.
        return getSecureScheme() + PF_PREFIX + getDevSuffix() + "." + domain + "/";
    }

    private static String getDevSuffix() {
        String mode = CoreData.get("developmentMode");
        String serverUrlSuffix = CoreData.get("serverUrlSuffix");
        // Unset mode means sandbox, giving "-sb".
        if (mode == null) {
            mode = MODE_SANDBOX;
        }
        String suffix;
        if (mode.equals(MODE_DEVELOP)) {
            // With serverUrlSuffix "x1", develop gives "-dev-x1.dev", so the page host becomes
            // "pf-dev-x1.dev.gree-dev.net" over http.
            suffix = "-dev-" + serverUrlSuffix + ".dev";
        } else if (mode.equals(MODE_DEVELOPSANDBOX)) {
            suffix = "-sb-dev-" + serverUrlSuffix + ".dev";
        } else if (mode.equals(MODE_STAGINGSANDBOX)) {
            // Staging suffixes attach serverUrlSuffix directly, e.g. "2" gives "-sb2" for
            // stagingSandbox and "-2" for staging, both under the normal root domain.
            suffix = "-sb" + serverUrlSuffix;
        } else if (mode.equals(MODE_STAGING)) {
            suffix = "-" + serverUrlSuffix;
        } else if (mode.equals(MODE_SANDBOX)) {
            suffix = SUFFIX_SANDBOX;
        } else {
            // Any other mode becomes the suffix itself and is normalised below: "Production"
            // becomes empty, "SB" becomes "-sb", and anything else, e.g. "-QA", is used
            // lower-cased.
            suffix = mode;
        }
        // Lower-casing also applies to computed suffixes, so a serverUrlSuffix of "X1" appears as
        // "x1" in the host.
        suffix = suffix.toLowerCase(Locale.US);
        if (suffix.equals("sandbox") || suffix.equals("sb")) {
            return SUFFIX_SANDBOX;
        } else if (suffix.equals("production")) {
            return SUFFIX_PRODUCTION;
        }
        return suffix;
    }

    private static String getSecureScheme() {
        return getDevSuffix().length() == 0 ? SCHEME_HTTPS : SCHEME_HTTP;
    }

    private static String getSecureUrl(String prefix) {
        String suffix = getDevSuffix();
        // A suffix ending in ".dev" comes from the develop modes, or from a custom mode ending so,
        // and selects the dev root domain.
        String root = suffix.endsWith(".dev") ? ROOT_DEV_FQDN : ROOT_FQDN;
        return getSecureScheme() + prefix + suffix + "." + root + "/";
    }
}
