// Stand-in for the F.O.X ad-tracking SDK's AdManager (the SDK is not served anywhere): logs each call, sends nothing.
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdManager {
	static final String TAG = "AdForceStandIn";

	/** Every call of the stand-in, in order, e.g. "sendConversion greeappsdk10000://reopen". */
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	static void record(String call) {
		Log.i(TAG, call + " (not sent)");
		CALLS.add(call);
	}

	public AdManager(Context context) {
	}

	public void sendConversion(String url) {
		record("sendConversion " + url);
	}
}
