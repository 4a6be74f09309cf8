package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.talveren.asdk.api.GreePlatform;

/**
 * The status bar above the web view: the board button and the count of unread notifications.
 */
public class WebViewAppStatusBar extends LinearLayout {

	public WebViewAppStatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setVisibility(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// Shows the unread count (hidden when there is none)
	void onCountUpdate() {
		TextView count = (TextView) findViewById(R.id.budgecount);
		int badge = GreePlatform.getBadgeValues();
		count.setText(String.valueOf(badge));
		count.setVisibility(badge > 0 ? View.VISIBLE : View.GONE);
	}
}
