/*
 * Opens a full-screen GreeWebView on the given URL and turns the page's "close" command into an
 * activity result. show() starts it for a result when called from an activity. onCreate builds the
 * web view, hooks the command listener and loads the URL. close() packs the command's parameters
 * into the result intent and finishes.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebViewClient;

import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;

import org.json.JSONObject;

/**
 * Shows a platform page (dashboard, notification board, app pages) in its own screen. When the page sends the
 * "close" command, the screen finishes with RESULT_OK and the command's parameters as a CloseMessage
 * (extra "CloseMessage"), for an activity that opened it with request code 1.
 */
public class DashboardActivity extends Activity {
	private static final String EXTRA_URL = "url";
	private static final String EXTRA_CLOSE_MESSAGE = "CloseMessage";
	public static final int REQUEST_CODE = 1;

	public static void show(Context context, String url) {
		Intent intent = new Intent(context, DashboardActivity.class);
		intent.putExtra(EXTRA_URL, url);
		// Only an activity can receive onActivityResult. From any other context the screen starts
		// in a new task, and no caller receives the result that close() sets.
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, REQUEST_CODE);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features are fixed once content is set
		// and a later request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GreeWebView webView = new GreeWebView(this);
		// without a client a link would leave the board for the system browser
		webView.setWebViewClient(new WebViewClient());
		webView.addNewListener(new CommandInterface.OnCommandListenerAdapter() {
			@Override
			public void onCommand(CommandInterface commandInterface, String command, JSONObject params) {
				if ("close".equals(command)) {
					close(params);
				} else {
					// Commands other than "close" keep the adapter's own handling.
					super.onCommand(commandInterface, command, params);
				}
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	private void close(JSONObject params) {
		Intent data = new Intent();
		// The whole params object travels as its JSON text; for example, {"foo":1} becomes
		// CloseMessage("{\"foo\":1}").
		data.putExtra(EXTRA_CLOSE_MESSAGE, new CloseMessage(params.toString()));
		setResult(RESULT_OK, data);
		finish();
	}
}
