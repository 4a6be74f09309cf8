package net.talveren.asdk.billing;

import java.util.Locale;

import net.talveren.asdk.core.util.CoreData;

public class BillingUrl {
    public static final String PURCHASE_PARAM_PRODUCT_ID = "product_id";
    private static final String TPAY_PREFIX = "payment";
    private static final String TPAY_POSTFIX_COIN_SHOP = "mode=top&course=coin_once_local";
    private static final String TPAY_POSTFIX_COMMIT = "local_commit";
    private static final String TPAY_POSTFIX_PRODUCT_LIST = "local_product_list";
    private static final String TPAY_POSTFIX_PURCHSE_COMPLETED = "ok";
    private static final String TPAY_POSTFIX_RESOURCE_LIST = "mode=static&act=page&page=resources_purchase_list";
    private static final String HELP_PREFIX = "help";
    private static final String HELP_POSTFIX = "action=form";
    private static final String ID_PREFIX = "id";
    private static final String ID_POSTFIX_RELOGIN = "action=relogin";

    public static final String MODE_SANDBOX = "sandbox";
    public static final String MODE_STAGING = "staging";
    public static final String MODE_STAGINGSANDBOX = "stagingSandbox";
    public static final String MODE_DEVELOP = "develop";
    public static final String MODE_DEVELOPSANDBOX = "developSandbox";

    /**
     * Stays empty until initialize runs, so URLs built before then use the production host with
     * https.
     */
    private static String sDevSuffix = "";

    private static final String SCHEME_HTTPS = "https://";
    private static final String SCHEME_HTTP = "http://";
    private static final String ROOT_FQDN = "talveren.net";

    private static final String ROOT_DEV_FQDN = "gree-dev.net";

    //Sandbox mode is "-sb" and production mode is "".
    private static final String SUFFIX_SANDBOX = "-sb";
    private static final String SUFFIX_PRODUCTION = "";

    public static void initialize() {
        String mode = CoreData.get("developmentMode");
        String serverUrlSuffix = CoreData.get("serverUrlSuffix");
        if (mode == null) {
            mode = MODE_SANDBOX;
        }
        // Mode names are compared case-sensitively. Anything else, such as "production" or
        // "Sandbox", goes through setDevSuffix, which lower-cases it and maps it to "" or "-sb".
        if (mode.equals(MODE_DEVELOP)) {
            setDevSuffix("-dev-" + serverUrlSuffix + ".dev");
        } else if (mode.equals(MODE_DEVELOPSANDBOX)) {
            setDevSuffix("-sb-dev-" + serverUrlSuffix + ".dev");
        } else if (mode.equals(MODE_STAGINGSANDBOX)) {
            setDevSuffix("-sb" + serverUrlSuffix);
        } else if (mode.equals(MODE_STAGING)) {
            setDevSuffix("-" + serverUrlSuffix);
        } else if (mode.equals(MODE_SANDBOX)) {
            setDevSuffix(SUFFIX_SANDBOX);
        } else {
            setDevSuffix(mode);
        }
    }

    /**
     * Sets as Sandbox if specifying "sandbox" or "sb" to the suffix string.
     * Sets as Production if specifying "production" or empty string.
     * Any other value is used as the suffix itself (lower-cased).
     *
     * @param suffix "sandbox", "production", empty string or any other suffix.
     */
    private static void setDevSuffix(String suffix) {
        // initialize never passes null: mode defaults to sandbox and the other branches build
        // strings by concatenation.
        if (suffix == null) {
            throw new RuntimeException("Pass the suffix strings for your application!");
        }

        suffix = suffix.toLowerCase(Locale.US);
        if (suffix.equals("sandbox") || suffix.equals("sb")) {
            sDevSuffix = "-sb";
        } else if (suffix.equals("production") || suffix.equals(SUFFIX_PRODUCTION)) {
            sDevSuffix = SUFFIX_PRODUCTION;
        } else {
            sDevSuffix = suffix;
        }
    }

    /**
     * Checks if the server is Sandbox.
     *
     * @return True if the mode is Sandbox.
     */
    public static boolean isSandbox() {
        // True only for exactly "-sb". The stagingSandbox and developSandbox suffixes usually
        // carry more text and then return false.
        return sDevSuffix.equals(SUFFIX_SANDBOX);
    }

    /**
     * Returns scheme. It returns "https://" only when Production.
     *
     * @return Scheme
     */
    private static String getSecureScheme() {
        // Any non-empty suffix, sandbox included, switches to plain http.
        return (sDevSuffix.length() == 0) ? SCHEME_HTTPS : SCHEME_HTTP;
    }

    /**
     * Returns FQDN of the Platform. It returns "gree-dev.net" when the suffix ends with ".dev" only.
     *
     * @return FQDN
     */
    public static String getRootFqdn() {
        return (sDevSuffix.endsWith(".dev")) ? ROOT_DEV_FQDN : ROOT_FQDN;
    }

    /**
     * Returns FQDN of specified resources with the current suffix appended.
     *
     * @param prefix The prefix of resources.
     * @return FQDN of resources
     */
    private static String getFqdn(String prefix) {
        String suffix = sDevSuffix;
        // An empty prefix drops the leading dash, so "-sb" gives "sb.talveren.net" rather than
        // "-sb.talveren.net". Every prefix used here is non-empty.
        if (prefix.equals(SUFFIX_PRODUCTION) && sDevSuffix.startsWith("-")) {
            suffix = sDevSuffix.substring(1, sDevSuffix.length());
        }
        return prefix + suffix + "." + getRootFqdn();
    }

    /**
     * Returns url with the secure scheme, automatically replaced to dev and sandbox mode.
     *
     * @param prefix The prefix of resources.
     * @return url
     */
    private static String getSecureUrl(String prefix) {
        return getUrl(prefix, true);
    }

    /**
     * Returns HTTP/HTTPS url automatically replaced to dev and sandbox mode.
     *
     * @param prefix The prefix of resources.
     * @param isSecure Whether to use the secure scheme.
     * @return HTTP/HTTPS url
     */
    private static String getUrl(String prefix, boolean isSecure) {
        // Non-secure URLs are always http, whatever the mode.
        return (isSecure ? getSecureScheme() : SCHEME_HTTP) + getFqdn(prefix) + "/";
    }

    /**
     * coin shop url
     */
    public static String getCoinShopUrl() {
        return getTpay() + "?" + TPAY_POSTFIX_COIN_SHOP;
    }

    /**
     * commit url
     */
    public static String getCommitUrl() {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_COMMIT);
    }

    /**
     * product list url
     */
    public static String getProductListUrl() {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_PRODUCT_LIST);
    }

    /**
     * purchase complete url
     *
     * @param productId The purchased product ID.
     */
    public static String getPurchaseCompletedUrl(String productId) {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_PURCHSE_COMPLETED
                + "&" + PURCHASE_PARAM_PRODUCT_ID + "=" + productId);
    }

    private static String getTpayOnceGoogleIAB(String postfix) {
        return getTpay() + "?mode=once&act=google_iab_" + postfix;
    }

    private static String getTpay() {
        return getSecureUrl(TPAY_PREFIX);
    }

    /**
     * Help Url
     */
    public static String getHelpUrl() {
        return getHelp() + "?" + HELP_POSTFIX;
    }

    private static String getHelp() {
        return getSecureUrl(HELP_PREFIX);
    }

    /**
     * Resource URL
     */
    public static String getWalletResourceUrl() {
        return getTpay() + "?" + TPAY_POSTFIX_RESOURCE_LIST;
    }

    /**
     * relogin url
     */
    public static String getReloginUrl() {
        return getId() + "?" + ID_POSTFIX_RELOGIN;
    }

    private static String getId() {
        return getSecureUrl(ID_PREFIX);
    }
}
