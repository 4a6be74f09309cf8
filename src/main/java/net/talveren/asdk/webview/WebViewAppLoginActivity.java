/*
 * Shows a title-less screen with one sign-in button; pressing it runs Authorizer.authorize, and
 * the activity then finishes with a result for its caller.
 */
package net.talveren.asdk.webview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import net.talveren.asdk.api.auth.Authorizer;

/**
 * The sign-in screen: its button signs in, then it finishes with RESULT_OK (else RESULT_CANCELED).
 */
public class WebViewAppLoginActivity extends Activity {

	/** How the app signs in (CoreData "loginType"). */
	public enum LoginType {
		/** this sign-in screen */
		DEFAULT,
		/** sign in at once, without this screen */
		TYPE1
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webviewapp_login_layout);
		findViewById(R.id.webviewAppNormalLoginButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	private void signIn() {
		// Each branch sets the result before finish(), because the caller receives the result that
		// is set when the activity finishes.
		Authorizer.authorize(this, new Authorizer.AuthorizeListener() {
			@Override
			public void onAuthorized() {
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onCancel() {
				// Cancel and error both finish with RESULT_CANCELED, so the caller cannot tell
				// them apart.
				setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			public void onError() {
				setResult(RESULT_CANCELED);
				finish();
			}
		}, null);
	}
}
