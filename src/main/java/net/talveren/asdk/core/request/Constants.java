/*
 * Holds request-related enums; OAUTH_TYPE offers only the unsigned choice.
 */
package net.talveren.asdk.core.request;

public class Constants {
    /** How a request is signed; _NONE sends it unsigned. */
    public enum OAUTH_TYPE {
        _NONE
    }
}
