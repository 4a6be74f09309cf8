/*
 * Routes WebView navigation: URLs with the start-authorization scheme run Authorizer.authorize
 * instead of loading, and other URLs are held back while there is no network. Page start, finish
 * and error events go to the listener after the base class handles them. The three sign-in
 * outcomes go to the same listener.
 */
package net.talveren.asdk.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.util.Scheme;

/**
 * The web app's WebViewClient: reports page events to its listener, signs in when the page asks for it and
 * holds navigation while the network is down.
 */
public class WebViewAppWebViewClient extends WebViewClient {

	/** Page events and sign-in results (WebViewAppActivity). */
	public interface OnWebViewClientListener {
		void onPageStarted(WebView view, String url, Bitmap favicon);

		void onPageFinished(WebView view, String url);

		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

		void onLoginError();

		void onLoginCancel();

		void onLoginSuccess(String url);
	}

	private Context mContext;
	private OnWebViewClientListener mListener;
	/**
	 * Starts true, so the first navigation without a connection is blocked with a toast.
	 */
	private boolean mNetworkCheck = true;

	WebViewAppWebViewClient(Context context, OnWebViewClientListener listener) {
		mContext = context;
		mListener = listener;
	}

	void setListener(OnWebViewClientListener listener) {
		mListener = listener;
	}

	// true: the next navigation checks the network (set again on each touch)
	void setNetworkCheck(boolean check) {
		mNetworkCheck = check;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		if (url.startsWith(Scheme.getStartAuthorizationScheme())) {
			// The view's context must be an Activity, or the cast fails. The current page URL is
			// kept so the listener can return to it after sign-in.
			login((Activity) view.getContext(), view.getUrl());
			// Returning true keeps the WebView from loading the scheme URL itself.
			return true;
		}
		if (mNetworkCheck && !WebViewAppUtil.isNetworkConnecting(mContext, true)) {
			// tell once, until the user touches the page again
			mNetworkCheck = false;
			return true;
		}
		// With the flag off, navigation goes ahead even without a connection until the flag is set
		// again.
		return false;
	}

	// Signs in for the page; back on the page it came from
	private void login(Activity activity, final String pageUrl) {
		Authorizer.authorize(activity, new Authorizer.AuthorizeListener() {
			@Override
			public void onAuthorized() {
				// Each outcome goes to whichever listener is set when authorization ends, not to
				// the one set when it started.
				mListener.onLoginSuccess(pageUrl);
			}

			@Override
			public void onCancel() {
				mListener.onLoginCancel();
			}

			@Override
			public void onError() {
				mListener.onLoginError();
			}
		}, null);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		mListener.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		mListener.onPageFinished(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		mListener.onReceivedError(view, errorCode, description, failingUrl);
	}
}
