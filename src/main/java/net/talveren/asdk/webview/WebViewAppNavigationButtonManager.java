/*
 * A LinearLayout that, once its children are inflated, wires the child views tagged back, reload
 * and exit. They act on the web view's history, on its reload and on an exit listener.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The navigation bar: root of the app's navigation bar layout. Its buttons are found by their tags
 * ("back", "reload", "exit") and act on the web view.
 */
public class WebViewAppNavigationButtonManager extends LinearLayout {

	/** Told when the exit button is pressed. */
	public interface NavigationButtonManagerListener {
		void onClickExitButton();
	}

	private WebViewAppWebView mWebView;
	private NavigationButtonManagerListener mListener;

	public WebViewAppNavigationButtonManager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setWebView(WebViewAppWebView webView) {
		mWebView = webView;
	}

	void setNavigationButtonManagerListener(NavigationButtonManagerListener listener) {
		mListener = listener;
	}

	/**
	 * Runs after the children exist, so findViewWithTag can reach them. The web view and the
	 * listener are read only at click time, so both must be set before the first click.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setButton("back", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the first page of history the press does nothing.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		});
		setButton("reload", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.reloadIframe();
			}
		});
		setButton("exit", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onClickExitButton();
			}
		});
	}

	private void setButton(String tag, View.OnClickListener listener) {
		View button = findViewWithTag(tag);
		// A layout without one of the tags simply lacks that button.
		if (button != null) {
			button.setOnClickListener(listener);
		}
	}
}
