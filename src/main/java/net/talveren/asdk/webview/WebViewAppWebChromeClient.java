/*
 * Forwards WebView loading progress to an optional progress bar, and geolocation prompts to the
 * activity's GeolocationPermissionsPrompt.
 */
package net.talveren.asdk.webview;

import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * The web app's WebChromeClient: the loading progress bar and the geolocation prompt.
 */
public class WebViewAppWebChromeClient extends WebChromeClient {
	private WebViewAppActivity mActivity;
	private ProgressBar mProgressBar;

	WebViewAppWebChromeClient(WebViewAppActivity activity, ProgressBar progressBar) {
		mActivity = activity;
		mProgressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (mProgressBar != null) {
			mProgressBar.setProgress(newProgress);
			// The bar shows while loading and hides once progress reaches 100; a value of 40, for
			// example, shows it at 40%.
			mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		// The prompt keeps the callback and answers it when the user presses a button.
		mActivity.getGeolocationPermissionsPrompt().show(origin, callback);
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		mActivity.getGeolocationPermissionsPrompt().hide();
	}
}
