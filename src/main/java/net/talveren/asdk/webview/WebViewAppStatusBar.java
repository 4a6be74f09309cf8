/*
 * A layout that shows an unread count in R.id.budgecount. onCountUpdate() shows the current value
 * right away. Then, for a signed-in user, it fetches the count over an OAuth GET, stores it in
 * LocalStorage under badgeValues and shows it again.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status bar above the web view: the board button and the count of unread notifications.
 */
public class WebViewAppStatusBar extends LinearLayout {
	private static final String TAG = WebViewAppStatusBar.class.getSimpleName();

	public WebViewAppStatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Overload taking a boolean: true is VISIBLE, and false is GONE, so the bar frees its space.
	 */
	void setVisibility(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// Shows the kept unread count, then asks the platform for the signed-in user's count, keeps and shows it
	void onCountUpdate() {
		showCount();
		// With no signed-in user, no request is made and the shown count stays as it is.
		if (GreePlatform.getLocalUserId() == null) {
			return;
		}
		new JsonClient().oauth(Url.getGreeSecureApiEndpointWithAction("badge/@app/@self"), "GET", null, false,
				new OnResponseCallback<String>() {
					@Override
					public void onSuccess(int statusCode, HeaderIterator headers, String response) {
						try {
							Injector.getInstance(LocalStorage.class).putLong("badgeValues",
									new JSONObject(response).getJSONObject("entry").getLong("count"));
						} catch (JSONException e) {
							GLog.printStackTrace(TAG, e);
						}
						showCount();
					}

					@Override
					public void onFailure(int statusCode, HeaderIterator headers, String response) {
					}
				});
	}

	// Shows the unread count (hidden when there is none)
	private void showCount() {
		TextView count = (TextView) findViewById(R.id.budgecount);
		int badge = GreePlatform.getBadgeValues();
		count.setText(String.valueOf(badge));
		// Zero or a negative value hides the label.
		count.setVisibility(badge > 0 ? View.VISIBLE : View.GONE);
	}
}
