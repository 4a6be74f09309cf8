/*
 * A GreeWebView subclass that extends the user agent and reloads content either inside an inline
 * frame or as a whole page. It asks the page for an element's offset through injected JavaScript.
 * It pauses and resumes with the app, and relays touches and focus changes to one optional
 * listener.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;

import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.util.CoreData;

/**
 * The web view of the web app: the game page. Inflated from the app layout (R.id.webView).
 */
public class WebViewAppWebView extends GreeWebView {

	/** Receives the touches and window focus changes of the web view. */
	public interface OnInternalTouchListener {
		void onInternalTouchEvent(MotionEvent event);

		void onInternalWindowFocusChanged(boolean hasFocus);
	}

	private OnInternalTouchListener mInternalListener;

	public WebViewAppWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Adds the web app's header (GreeWebview/version, device) to the user agent
	void setUp() {
		WebSettings settings = getSettings();
		// Appends to whatever the agent string is now, so each call adds the suffix again.
		settings.setUserAgentString(settings.getUserAgentString() + " "
				+ WebViewAppInfo.getWebViewAdditionalHeader(getContext()));
	}

	void setInternalListener(OnInternalTouchListener listener) {
		mInternalListener = listener;
	}

	// Reloads the app's content: the inline frame when the app runs in one, else the page
	void reloadIframe() {
		// Boolean.valueOf is true only for "true" in any letter case; a missing key defaults to
		// false, and the whole page reloads.
		if (Boolean.valueOf(CoreData.get("enableInlineFrame", "false"))) {
			loadUrl("javascript:(function(){var f=document.getElementsByTagName('iframe');"
					+ "if(f.length>0){f[0].contentWindow.location.reload();}else{location.reload();}})()");
		} else {
			reload();
		}
	}

	// Asks the page for the offset of the element the URL fragment names; the page answers through
	// noiframeScroll.onElementOffsetTop(int)
	void getCallbackElement(String ref) {
		// Backslashes are escaped before quotes so that the backslash added for a quote is not
		// doubled; a'b becomes a\'b inside the single-quoted literal.
		String name = ref.replace("\\", "\\\\").replace("'", "\\'");
		loadUrl("javascript:(function(){var e=document.getElementById('" + name + "');"
				+ "if(!e){e=document.getElementsByName('" + name + "')[0];}"
				+ "if(e){noiframeScroll.onElementOffsetTop(e.offsetTop);}})()");
	}

	// Stops the JavaScript timers while the app is in the background
	void pause() {
		onPause();
		// pauseTimers acts on every WebView in the process, not only this one.
		pauseTimers();
	}

	void resume() {
		onResume();
		resumeTimers();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mInternalListener != null) {
			// The listener sees the touch before the WebView handles it.
			mInternalListener.onInternalTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (mInternalListener != null) {
			mInternalListener.onInternalWindowFocusChanged(hasWindowFocus);
		}
	}
}
