/*
 * Exercises the deposit commands the game page sends through the WebView's JavaScript interface.
 * Each test sends a command with a fresh callback name, runs the PurchaseActivity the command
 * started and drives its dialogs. It then waits until the page is called back with a javascript:
 * URL carrying the result. setUp starts a local platform server with core, sign-in and billing
 * endpoints, resets the billing helper and signs in before launching the game activity, so every
 * command runs signed in.
 */
package net.talveren.asdk.webview;

import static net.talveren.asdk.billing.BillingTests.APP;
import static net.talveren.asdk.billing.BillingTests.LOCAL100;
import static net.talveren.asdk.billing.BillingTests.click;
import static net.talveren.asdk.billing.BillingTests.purchase;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import jp.talveren.android.pf.greeapp1604.TraAndroidActivity;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.billing.BillingSetupActivity;
import net.talveren.asdk.billing.PurchaseActivity;
import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.stub.BillingEndpoints;
import net.talveren.asdk.stub.CoreEndpoints;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.stub.SignInEndpoints;
import net.talveren.asdk.testsupport.Await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game page's deposit commands: the coin shop popup and the check of uncommitted orders. */
@RunWith(RobolectricTestRunner.class)
public class DepositCommandsTest {
	private PlatformServer server;
	private TraAndroidActivity app;
	/**
	 * Counter behind the callback names, so each command's answer can be told apart from an
	 * earlier one.
	 */
	private int callbacks = 0;

	@Before
	public void setUp() throws Exception {
		server = PlatformServer.start();
		CoreEndpoints.install(server);
		SignInEndpoints.install(server);
		BillingEndpoints.install(server);
		IabHelper.reset();
		WebViewAppActivityTest.signInBeforeLaunch();
		app = Robolectric.buildActivity(TraAndroidActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Sends the command with a new callback name; returns the callback name. */
	private String command(String name) {
		String callback = "cb" + (++callbacks);
		((CommandInterface) shadowOf(app.mWebView).getJavascriptInterface(CommandInterface.JS_INTERFACE_NAME))
				.executeCommand(name, "{\"applicationId\": \"" + APP + "\", \"callback\": \"" + callback + "\"}");
		// peek leaves the intent queued for the test or purchaseActivity to take.
		Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		return callback;
	}

	/** Runs the PurchaseActivity the command started. */
	private PurchaseActivity purchaseActivity() {
		// getNextStartedActivity takes the intent out of the queue, so the next command's start is
		// not confused with this one.
		return Robolectric.buildActivity(PurchaseActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private void answered(String callback, String json) {
		// The page is answered by loading a javascript: URL that calls the callback with the JSON,
		// so matching the last loaded URL proves the answer arrived.
		Await.until(() -> ("javascript:" + callback + "(" + json + ")").equals(shadowOf(app.mWebView).getLastLoadedUrl()));
	}

	/** Waits for the showing dialog whose positive button has this text. */
	private static AlertDialog dialog(String positive) {
		// Matching on the positive button's text tells apart dialogs that replace each other
		// during the check.
		Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog()
				.isShowing() && positive.equals(String.valueOf(dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText())));
		return dialog();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void depositPopupCallsThePageBackWhenTheAppRegainsFocus() {
		String callback = command("show_deposit_product_dialog");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(APP, intent.getStringExtra("app_id"));
		assertEquals(GreePlatform.getLocalUserId(), intent.getStringExtra("user_id"));
		assertEquals(app.getString(RR.string("gree_billing_target_sdk_version")), intent.getStringExtra("sdk_version"));
		// -1 as the default tells a missing extra apart from the 0 the command sends.
		assertEquals(0, intent.getLongExtra("consume_coin", -1));
		// The page's callback is sent only once the web view regains window focus.
		app.mWebView.onWindowFocusChanged(true);
		answered(callback, "{}");
	}

	@Test
	public void confirmDepositOrderSendingAnswersWhatTheCheckEndedIn() throws Exception {
		String callback = command("confirm_deposit_order_sending");
		purchaseActivity();
		// With no stored purchases, the check finds nothing to send.
		answered(callback, "{\"result\":\"noreceipt\"}");

		// A purchase of a known product by this user makes the check show an OK dialog and end as
		// completed.
		IabHelper.addPurchase(purchase("old-1", LOCAL100, GreePlatform.getLocalUserId(), 1000));
		callback = command("confirm_deposit_order_sending");
		purchaseActivity();
		click(dialog("OK"), AlertDialog.BUTTON_POSITIVE);
		answered(callback, "{\"result\":\"completed\"}");

		// An unknown product makes the check offer Retry; taking the negative button ends it as
		// cancelled.
		IabHelper.addPurchase(purchase("old-2", "jp.talveren.greeapp.item.unknown", GreePlatform.getLocalUserId(), 2000));
		callback = command("confirm_deposit_order_sending");
		purchaseActivity();
		click(dialog("Retry"), AlertDialog.BUTTON_NEGATIVE);
		answered(callback, "{\"result\":\"cancelled\"}");

		// the sign-in is lost before the check runs, and the platform refuses a new one
		callback = command("confirm_deposit_order_sending");
		// The command was sent while signed in. Logging out now and refusing request tokens makes
		// the check need a new sign-in that cannot succeed.
		Injector.getInstance(IAuthorizer.class).logout();
		SignInEndpoints.denyRequestToken = true;
		PurchaseActivity check = purchaseActivity();
		// The check hands sign-in to a BillingSetupActivity; running it lets the refusal reach the
		// page as failure.
		Robolectric.buildActivity(BillingSetupActivity.class, shadowOf(check).getNextStartedActivity()).setup();
		answered(callback, "{\"result\":\"failure\"}");
	}
}
