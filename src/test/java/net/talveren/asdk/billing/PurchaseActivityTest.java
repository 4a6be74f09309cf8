/*
 * Drives PurchaseActivity against a local PlatformServer that has sign-in and billing endpoints,
 * with IabHelper's test controls deciding each store purchase. Every flow starts from the intent
 * of the deposit popup. It covers opening the shop dialog, tapping purchase links, commit and
 * consume, resending stored orders, and the history page. setUp resets IabHelper and signs USER
 * in, so each test starts signed in with no queued store outcome. Outcomes arrive on worker
 * threads, so tests poll with Await on the latest dialog, the popup page, the stored orders or the
 * requests the server recorded.
 */
package net.talveren.asdk.billing;

import static net.talveren.asdk.billing.BillingTests.APP;
import static net.talveren.asdk.billing.BillingTests.COIN100;
import static net.talveren.asdk.billing.BillingTests.LOCAL100;
import static net.talveren.asdk.billing.BillingTests.USER;
import static net.talveren.asdk.billing.BillingTests.click;
import static net.talveren.asdk.billing.BillingTests.orders;
import static net.talveren.asdk.billing.BillingTests.purchase;
import static net.talveren.asdk.billing.BillingTests.signIn;
import static net.talveren.asdk.billing.BillingTests.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.wallet.Deposit;
import net.talveren.asdk.stub.BillingEndpoints;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.stub.SignInEndpoints;
import net.talveren.asdk.testsupport.Await;
import net.talveren.asdk.testsupport.Browser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private static final String UNKNOWN = "jp.talveren.greeapp.item.unknown";
    private final Context context = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    private BillingEndpoints billing;

    @Before
    public void setUp() {
        server = PlatformServer.start();
        SignInEndpoints.install(server);
        billing = BillingEndpoints.install(server);
        IabHelper.reset();
        signIn(server, USER);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The intent the deposit popup starts for the signed-in user. */
    private static Intent depositIntent(long coins) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Deposit.launchDepositPopup(host, APP, coins);
        return shadowOf(host).getNextStartedActivity();
    }

    private static PurchaseActivity launch(Intent intent) {
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

    /**
     * Waits until the shop popup is a PurchaseDialog; for the tests that expect the shop, its URL
     * is loaded by then.
     */
    private static PurchaseActivity openShop(Intent intent) {
        PurchaseActivity activity = launch(intent);
        Await.until(() -> Browser.popup() instanceof PurchaseDialog);
        return activity;
    }

    /** The page's purchase link. */
    private static void tap(String productId) {
        WebView web = Browser.popupWebView();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "greeapp10000://purchase?product_id=" + productId));
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * True only when the latest dialog is showing with a positive button labelled Retry; the null
     * checks cover polls made before any dialog exists.
     */
    private static boolean retryShowing() {
        AlertDialog dialog = latest();
        android.widget.Button retry = dialog == null ? null : dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        return retry != null && dialog.isShowing() && "Retry".equals(retry.getText().toString());
    }

    /**
     * Compares the exact message text, so callers pass the full string.
     */
    private static boolean showing(String message) {
        AlertDialog dialog = latest();
        return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    /**
     * Empty when there is no popup or no data has been loaded, so contains checks inside Await
     * polls return false instead of throwing.
     */
    private static String page() {
        WebView web = Browser.popupWebView();
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Looks for a DELETE of the transaction lock made by USER. The list is locked because server
     * threads append to it while this reads.
     */
    private boolean lockReleased() {
        synchronized (server.requests) {
            return server.requests.stream().anyMatch(r -> r.method.equals("DELETE")
                    && "google_iab_local_transaction_lock".equals(r.query.get("act")) && USER.equals(server.userOf(r)));
        }
    }

    @Test
    public void signsInFirstWithoutATokenAndEndsWhenTheSignInIsCancelled() throws Exception {
        // BillingSetupActivity is built by hand from the intent the activity started, because
        // Robolectric records started activities without running them.
        Intent intent = depositIntent(0);
        // The logout comes after the intent is built, so the intent still names USER while no
        // token is stored, and that is what forces sign-in.
        Injector.getInstance(IAuthorizer.class).logout();
        Robolectric.buildActivity(BillingSetupActivity.class, shadowOf(launch(intent)).getNextStartedActivity()).setup();
        Await.until(() -> Browser.popupWebView() != null && shadowOf(Browser.popupWebView()).getLastLoadedUrl() != null);
        Browser.followRedirect(Browser.popupWebView());
        Await.until(() -> Browser.popup() instanceof PurchaseDialog);

        Injector.getInstance(IAuthorizer.class).logout();
        PurchaseActivity second = launch(intent);
        Robolectric.buildActivity(BillingSetupActivity.class, shadowOf(second).getNextStartedActivity()).setup();
        // A popup that is not the shop is the sign-in page; pressing back there cancels the
        // sign-in, and the activity must finish.
        Await.until(() -> Browser.popup() != null && !(Browser.popup() instanceof PurchaseDialog));
        Browser.pressBack(Browser.popup());
        Await.until(second::isFinishing);
    }

    @Test
    public void aWrongOrMissingVersionOrCallerIsRefused() {
        Intent intent = new Intent(context, PurchaseActivity.class).putExtra("user_id", USER).putExtra("app_id", APP);
        // The rows are an older sdk_version and none at all; both must finish at once with the
        // same toast.
        for (Intent wrong : new Intent[] {new Intent(intent).putExtra("sdk_version", "3.6.19"), intent}) {
            ShadowToast.reset();
            assertTrue(launch(wrong).isFinishing());
            assertEquals("The version of this GREE Platform SDK is wrong. Please use the correct version : 3.6.20.",
                    ShadowToast.getTextOfLatestToast());
        }
        // The right version without user_id and app_id gets the -101 system error dialog, and
        // pressing OK finishes.
        PurchaseActivity activity = launch(new Intent(context, PurchaseActivity.class).putExtra("sdk_version", "3.6.20"));
        assertTrue(showing("A system error occurred.(-101)"));
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidPurchaseReleasesTheLockAndStoresNothing() {
        PurchaseActivity activity = openShop(depositIntent(150));
        // Here consume_coin is appended after the app id; with zero coins it is left out, as the
        // next test shows.
        assertEquals(BillingUrl.getCoinShopUrl() + "&src_app_id=" + APP + "&consume_coin=150",
                shadowOf(Browser.popupWebView()).getLastLoadedUrl());

        // No paid result is queued, so the store purchase does not pay. The progress dialog shows
        // until the flow ends, the transaction lock is then deleted, and no order is stored.
        tap(LOCAL100);
        assertTrue(activity.isShowingProgressDialog());
        Await.until(() -> !activity.isShowingProgressDialog());
        assertTrue(lockReleased());
        assertTrue(orders(context).isEmpty());
    }

    @Test
    public void paidPurchaseIsStoredCommittedConsumedAndReported() throws Exception {
        PurchaseActivity activity = openShop(depositIntent(0));
        assertEquals(BillingUrl.getCoinShopUrl() + "&src_app_id=" + APP, shadowOf(Browser.popupWebView()).getLastLoadedUrl());
        // Waits for the product list so that LOCAL100 has a name, which is why the stored order is
        // named "100 coins".
        Await.until(() -> ProductList.getName(LOCAL100) != null);
        IabHelper.payNextPurchase("order-1");
        tap(LOCAL100);

        Await.until(() -> latest() != null && "Purchase complete".equals(String.valueOf(shadowOf(latest()).getTitle())));
        // The result intent carries a JSON array of results whose first entry has the order id.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONArray results = new JSONArray(shadowOf(activity).getResultIntent().getStringExtra("results"));
        assertEquals("order-1", results.getJSONObject(0).getString("order_id"));
        // A broadcast of type GREEApp/Reload must have been sent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "GREEApp/Reload".equals(i.getType())));
        // the commit's worker thread and the consume callback both write a complete state
        Await.until(() -> orders(context).get("order-1")[1].startsWith("Complete"));
        assertEquals("100 coins", orders(context).get("order-1")[0]);
        // An empty store inventory shows the purchase was consumed. The assertion sits in the
        // callback, and the idle below is what runs it.
        new IabHelper(context).queryInventoryAsync((result, inventory) -> assertTrue(inventory.getAllPurchases().isEmpty()));
        shadowOf(Looper.getMainLooper()).idle();

        // OK on the completion dialog opens PurchaseHistoryActivity and then finishes.
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(PurchaseHistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Await.until(activity::isFinishing);
    }

    @Test
    public void platformRefusalShowsTheConnectionErrorAndAStoreErrorTheSystemErrorWithItsCode() {
        PurchaseActivity activity = openShop(depositIntent(0));
        IabHelper.payNextPurchase("order-2");
        // The store pays for an unknown product, but the platform refuses the commit, so the
        // connection error is shown and the order stays stored as "Connection error".
        tap(UNKNOWN);
        Await.until(() -> showing("Could not connect to the server. Please try again later."));
        Await.until(() -> "Connection error".equals(orders(context).get("order-2")[1]));

        // A store failure with code 6 shows that code inside the system error message, and OK ends
        // the activity.
        IabHelper.failNextPurchase(6);
        tap(LOCAL100);
        Await.until(() -> showing("A system error occurred.(6)"));
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void coinProductsAreRefusedAndAnotherSignedInUserMustSignInAgain() {
        PurchaseActivity activity = openShop(depositIntent(0));
        // A coin product is refused before any store purchase, and closing the message releases
        // the lock.
        tap(COIN100);
        assertTrue(showing("This item cannot be bought here."));
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        Await.until(this::lockReleased);

        // The stored sign-in now belongs to a different user than the one the shop opened for, so
        // the tap asks for a new sign-in, and OK starts BillingSetupActivity.
        signIn(server, "2002");
        tap(LOCAL100);
        assertTrue(showing("You are signed in as another user. Please sign in again."));
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(BillingSetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storePurchasesAreResentBeforeTheShopOpensLeavingCoinPurchasesOut() throws Exception {
        // Each purchase is both in the store inventory and stored locally. On launch, before the
        // shop opens, the coin order is marked "Coin purchase", while old-1 is committed, marked
        // complete and consumed.
        IabHelper.addPurchase(purchase("coin-1", COIN100, USER, 1000));
        store(context, purchase("coin-1", COIN100, USER, 1000), null, "Sending");
        IabHelper.addPurchase(purchase("old-1", LOCAL100, USER, 2000));
        store(context, purchase("old-1", LOCAL100, USER, 2000), null, "Connection error");

        launch(depositIntent(0));
        Await.until(() -> showing("Your unfinished orders have been sent."));
        assertEquals("Coin purchase", orders(context).get("coin-1")[1]);
        assertTrue(billing.commits.containsKey("old-1") && orders(context).get("old-1")[1].startsWith("Complete"));
        new IabHelper(context).queryInventoryAsync((r, inventory) -> assertTrue(inventory.getAllPurchases().stream()
                .noneMatch(p -> p.getSku().equals(LOCAL100))));
        shadowOf(Looper.getMainLooper()).idle();
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        Await.until(() -> Browser.popup() instanceof PurchaseDialog);
    }

    @Test
    public void aStoredOrderThePlatformRefusesEndsInTheCommitErrorDialogWithRetryAndHistoryLink() throws Exception {
        // UNKNOWN orders are refused by the platform. other-1 belongs to another user and must not
        // be sent.
        store(context, purchase("old-2", UNKNOWN, USER, 1000), null, "Sending");
        store(context, purchase("other-1", UNKNOWN, "2002", 1000), null, "Sending");

        PurchaseActivity activity = launch(depositIntent(0));
        Await.until(() -> retryShowing());
        // only the signed-in user's order was sent
        assertEquals("Sending", orders(context).get("other-1")[1]);
        AlertDialog first = latest();
        // Retry resends and fails again, so the wait looks for a new dialog object, not the one
        // just clicked.
        click(first, AlertDialog.BUTTON_POSITIVE);
        Await.until(() -> latest() != first && retryShowing());

        // a tap at the start of the last line: the history link
        TextView text = (TextView) ((ViewGroup) latest().findViewById(android.R.id.custom)).getChildAt(0);
        text.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        text.layout(0, 0, 480, text.getMeasuredHeight());
        text.getMovementMethod().onTouchEvent(text, (Spannable) text.getText(),
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, text.getMeasuredHeight() - 1, 0));

        // The link finishes the activity and opens the history page focused on the refused order.
        assertTrue(activity.isFinishing());
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("old-2", history.getStringExtra("orderId"));
    }

    @Test
    public void historyListsStoredOrdersNewestFirstWithTheGivenOrderFirstAndFillsInNames() throws Exception {
        // The purchase times are 1000, 3000 and 2000. The history must show the given order o-3
        // first and then the rest newest first: o-2 at 3000, then o-1 at 1000. o-1 has no stored
        // name, so its product id is shown.
        store(context, purchase("o-1", LOCAL100, USER, 1000), null, "Complete");
        store(context, purchase("o-2", LOCAL100, USER, 3000), "100 coins", "Connection error");
        store(context, purchase("o-3", LOCAL100, USER, 2000), "100 coins", "Sending");

        ActivityController<PurchaseHistoryActivity> controller = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                new Intent(context, PurchaseHistoryActivity.class).putExtra("isInsideCall", true).putExtra("orderId", "o-3"))
                .setup();
        Await.until(() -> Browser.popup() instanceof PurchaseHistoryDialog && page().contains("o-1"));
        String page = page();
        assertTrue(page.contains("<h3>Purchase history</h3>"));
        assertTrue(page.indexOf("o-3") < page.indexOf("o-2") && page.indexOf("o-2") < page.indexOf("o-1"));
        assertTrue(page.contains("100 coins</td><td>Sending</td>"));
        assertTrue(page.contains(LOCAL100 + "</td><td>Complete</td>"));

        // Once the product list loads, the missing name is filled in and o-1 shows as "100 coins".
        ProductList.requestUntilSuccess();
        Await.until(() -> page().contains("100 coins</td><td>Complete</td>"));
        // Dismissing the history popup finishes the activity; destroy then ends it within the
        // test.
        Browser.popup().dismiss();
        Await.until(controller.get()::isFinishing);
        controller.destroy();
    }
}
