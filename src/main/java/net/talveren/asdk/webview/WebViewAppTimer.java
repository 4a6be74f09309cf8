/*
 * Delays a listener call on the main thread's Handler. Each start() posts its own runnable, so
 * overlapping starts each fire, and nothing here cancels one.
 */
package net.talveren.asdk.webview;

import android.os.Handler;
import android.os.Looper;

/**
 * One-shot timer: tells its listener on the main thread when the time is up.
 */
public class WebViewAppTimer {

	public interface WebViewAppTimerCompletedListener {
		void onCompleted();
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	void start(int millis, final WebViewAppTimerCompletedListener listener) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.onCompleted();
			}
		}, millis);
	}
}
