/*
 * Base layout for a custom bar that passes back, forward, reload and URL loading to an attached
 * WebViewAppWebView, doing nothing or returning false while none is attached. The dashboard and
 * notification board launchers also need an attached web view and a passing network check.
 * Subclasses supply the page-load hooks.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.ui.Dashboard;
import net.talveren.asdk.api.ui.NotificationBoard;

public abstract class WebViewAppCustomBarBase extends RelativeLayout {

	private WebViewAppWebView mWebView;

	public WebViewAppCustomBarBase(Context context) {
		super(context);
	}

	public WebViewAppCustomBarBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewAppCustomBarBase(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Passing null detaches the view, after which every navigation method becomes a no-op.
	 */
	public void setWebView(WebViewAppWebView webView) {
		mWebView = webView;
	}

	public boolean hasWebView() {
		return mWebView != null;
	}

	public boolean canGoBack() {
		return mWebView == null ? false : mWebView.canGoBack();
	}

	public void goBack() {
		if (mWebView != null) {
			mWebView.goBack();
		}
	}

	public boolean canGoForward() {
		return mWebView == null ? false : mWebView.canGoForward();
	}

	public void goForward() {
		if (mWebView != null) {
			mWebView.goForward();
		}
	}

	/**
	 * Reloads through reloadIframe rather than the WebView's own reload.
	 */
	public void reload() {
		if (mWebView != null) {
			mWebView.reloadIframe();
		}
	}

	public void loadUrl(String url) {
		if (mWebView != null) {
			mWebView.loadUrl(url);
		}
	}

	public void launchDashboard() {
		// Skips the launch when no web view is attached or the network check fails; true is passed
		// to the check, as in the board button.
		if (mWebView != null && WebViewAppUtil.isNetworkConnecting(getContext(),true)) {
			Dashboard.launch(getContext());
		}
	}
	
	public void launchNotificationboard() {
		if (mWebView != null && WebViewAppUtil.isNetworkConnecting(getContext(),true)) {
			NotificationBoard.launch(getContext());
		}
	}
	
	/**
	 * Reads the badge count from the platform on each call rather than caching it.
	 */
	public int getBadgeValues() {
		return GreePlatform.getBadgeValues();
	}

	/**
	 * Subclasses receive the URL being loaded so they can update their controls, for example using
	 * canGoBack.
	 */
	public abstract void onPageLoadStarted(String url);

	public abstract void onPageLoadFinished(String url);

	public abstract void onPageLoadError(int errorCode, String description,
			String failingUrl);

}
