package net.talveren.asdk.core.util;

/**
 * The app's custom scheme ("greeapp" + applicationId) and the URLs under it that the platform
 * pages redirect to.
 */
public final class Scheme {
    private static final String APP_SCHEME_PREFIX = "greeapp";
    private static final String WALLET_DEPOSIT_HISTORY_HOST = "deposit-history";

    private Scheme() {
    }

    /** The scheme name, without "://". */
    public static String getAppScheme() {
        // Read on every call, so a changed applicationId takes effect at once; an unset id gives
        // "greeappnull".
        return APP_SCHEME_PREFIX + CoreData.get("applicationId");
    }

    /** The scheme name of the running app, without "://". */
    public static String getCurrentAppScheme() {
        return getAppScheme();
    }

    public static String getWalletDepositHistoryHost() {
        // Only a host name, with no scheme attached.
        return WALLET_DEPOSIT_HISTORY_HOST;
    }

    public static String getStartAuthorizationScheme() {
        return getAppScheme() + "://start-authorization";
    }

    public static String getAccessTokenScheme() {
        return getAppScheme() + "://get-accesstoken";
    }

    public static String getReopenScheme() {
        return getAppScheme() + "://reopen";
    }

    public static String getMigrateAccount() {
        return getAppScheme() + "://migrate-account";
    }
}
