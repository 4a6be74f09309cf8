// Stand-in for the F.O.X ad-tracking SDK's AnalyticsManager (the SDK is not served anywhere): logs each call, sends nothing.
package jp.appAdForce.android;

import android.content.Context;

public class AnalyticsManager {

	private AnalyticsManager() {
	}

	public static void sendStartSession(Context context) {
		AdManager.record("sendStartSession");
	}

	public static void sendEvent(Context context, String eventName, String action, String label,
			String orderId, String sku, double price, int quantity, String currency) {
		AdManager.record("sendEvent " + eventName + " " + sku + " " + price + " " + quantity);
	}
}
