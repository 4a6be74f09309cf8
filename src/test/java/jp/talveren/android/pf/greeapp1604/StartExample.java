/*
 * Walks the start-up path once and prints what it saw instead of asserting. It starts the server
 * with core and sign-in endpoints and builds the app activity. It turns the app's request for a
 * result into a WebViewAppLoginActivity, clicks its button, follows the sign-in popup's redirect
 * and feeds the login result back to the app. It then waits until a local user id exists and the
 * game page has loaded. The server is stopped in finally, so a failure midway still frees it.
 */
package jp.talveren.android.pf.greeapp1604;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.stub.CoreEndpoints;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.stub.SignInEndpoints;
import net.talveren.asdk.testsupport.Await;
import net.talveren.asdk.testsupport.Browser;
import net.talveren.asdk.webview.WebViewAppLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric is the app's host. Starts the platform stand-in, launches the app, signs in as a
 * user would and prints what the app showed. Not part of the test run (run it with -Dtest=StartExample).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		PlatformServer server = PlatformServer.start();
		try {
			CoreEndpoints.install(server);
			SignInEndpoints.install(server);

			TraAndroidActivity app = Robolectric.buildActivity(TraAndroidActivity.class).setup().get();
			// The app starts the login screen for a result. Robolectric only records that intent,
			// so the login activity is built from it by hand with the same extras.
			Intent next = shadowOf(app).getNextStartedActivityForResult().intent;
			WebViewAppLoginActivity login = Robolectric.buildActivity(WebViewAppLoginActivity.class, next).setup().get();
			Button signIn = (Button) login.findViewById(net.talveren.asdk.webview.R.id.webviewAppNormalLoginButton);
			System.out.println("The app showed: " + login.getClass().getSimpleName() + " with the button \""
					+ signIn.getText() + "\"");

			signIn.performClick();
			Await.until(() -> Browser.popupWebView() != null);
			System.out.println("Sign-in page: " + shadowOf(Browser.popupWebView()).getLastLoadedUrl());
			System.out.println("It redirected to: " + Browser.followRedirect(Browser.popupWebView()));
			// Robolectric does not deliver activity results itself. Once the login activity is
			// finishing, its result code is handed back to the app, paired with the intent that
			// started it.
			Await.until(login::isFinishing);
			shadowOf(app).receiveResult(next, shadowOf(login).getResultCode(), null);
			// The local user id is set only after the result has been processed, so it is polled
			// for rather than read at once.
			Await.until(() -> GreePlatform.getLocalUserId() != null);
			System.out.println("Signed in as user " + GreePlatform.getLocalUserId());
			// The game page's web view is not held by the test, so it is found by type in the
			// app's view tree.
			System.out.println("The game page loaded: " + shadowOf(
					Browser.find(app.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl());
		} finally {
			server.stop();
		}
	}
}
