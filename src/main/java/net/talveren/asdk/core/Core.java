/*
 * Holds the SDK version string and hands it out through getSdkVersion.
 */
package net.talveren.asdk.core;

public final class Core {
    private static final String SDK_VERSION = "3.6.20";

    private Core() {
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
