/*
 * Declares a receiver class for cloud-to-device messages that adds nothing to the receiver it
 * extends.
 */
package jp.talveren.android.pf.greeapp1604;

import net.talveren.asdk.api.notifications.c2dm.GreeC2DMReceiver;

public class C2DMReceiver extends GreeC2DMReceiver {
}
