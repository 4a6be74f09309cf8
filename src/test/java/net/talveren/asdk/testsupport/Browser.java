/*
 * Plays the browser's side of the sign-in popup under Robolectric. It finds the showing dialog
 * that holds a WebView and fetches the URL the app last loaded into it without following
 * redirects. It then passes the Location header to the app's WebViewClient as if the page had
 * navigated there. signIn chains these steps with waits on the main looper.
 */
package net.talveren.asdk.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.talveren.asdk.api.auth.Authorizer;

import org.robolectric.shadows.ShadowDialog;

/**
 * The browser's part under Robolectric, where a WebView does not navigate: fetch the URL the app loaded (through the
 * proxy settings, not following redirects) and hand the redirect to the app's WebViewClient.
 */
public final class Browser {
	private Browser() {
	}

	/**
	 * Signs in as a user does: the popup's authorize page, whose redirect the browser hands back to the app; returns
	 * once the sign-in tells its listener, so the token, its secret and the user id are all kept.
	 */
	public static void signIn(Activity activity) throws IOException {
		// A one-element array lets the anonymous listener set a flag that the lambda below reads.
		boolean[] authorized = new boolean[1];
		Authorizer.authorize(activity, new Authorizer.AuthorizeListener() {
			public void onAuthorized() {
				authorized[0] = true;
			}

			public void onError() {
			}

			public void onCancel() {
			}
		}, null);
		// The popup appears asynchronously after authorize, so the wait must come before the
		// fetch.
		Await.until(() -> popupWebView() != null);
		followRedirect(popupWebView());
		// onError and onCancel are ignored, so a failed sign-in ends in Await's 10-second timeout
		// rather than an early return.
		Await.until(() -> authorized[0]);
	}

	/** The last showing dialog that holds a WebView, or null. */
	public static Dialog popup() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Scans newest first, so the most recent WebView popup wins over older ones still showing.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), WebView.class) != null) {
				return dialog;
			}
		}
		return null;
	}

	/** The WebView of {@link #popup()}, or null. */
	public static WebView popupWebView() {
		Dialog popup = popup();
		return popup == null ? null : find(popup.getWindow().getDecorView(), WebView.class);
	}

	/** Presses and releases the back key on the dialog. */
	public static void pressBack(Dialog dialog) {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The first view of the type in the tree, or null. */
	public static <V extends View> V find(View view, Class<V> type) {
		// Searches depth first, testing the view itself before its children, and returns the first
		// match down the leftmost branch.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				V found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Fetches the web view's last loaded URL and hands its redirect to the web view's client; returns the redirect. */
	public static String followRedirect(WebView webView) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		// Redirects are not followed so that the Location header of the first response can be
		// read.
		connection.setInstanceFollowRedirects(false);
		// Reading a header sends the request.
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		if (location == null) {
			throw new IOException("no redirect: " + connection.getResponseCode());
		}
		// The client receives the redirect as it would a navigation the page started.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
		return location;
	}
}
