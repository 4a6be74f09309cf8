package net.talveren.asdk.billing;

import static net.talveren.asdk.billing.BillingTests.APP;
import static net.talveren.asdk.billing.BillingTests.COIN100;
import static net.talveren.asdk.billing.BillingTests.LOCAL100;
import static net.talveren.asdk.billing.BillingTests.USER;
import static net.talveren.asdk.billing.BillingTests.orders;
import static net.talveren.asdk.billing.BillingTests.purchase;
import static net.talveren.asdk.billing.BillingTests.signIn;
import static net.talveren.asdk.billing.BillingTests.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.Purchase;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private static final String UNKNOWN = "jp.talveren.greeapp.item.unknown";
    private PlatformServer server;
    private Context context;

    @Before
    public void setUp() {
        server = PlatformServer.start();
        SignInEndpoints.install(server);
        BillingEndpoints.install(server);
        IabHelper.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The intent the deposit popup starts, for the signed-in user. */
    private static Intent depositIntent(long coins) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        if (coins == 0) {
            Deposit.launchDepositPopup(host, APP);
        } else {
            Deposit.launchDepositPopup(host, APP, coins);
        }
        return shadowOf(host).getNextStartedActivity();
    }

    private static PurchaseActivity launch(Intent intent) {
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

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

    private static boolean showing(String message) {
        AlertDialog dialog = latest();
        return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    /** Taps the dialog's button; its listener runs on the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean lockReleasedBy(String user) {
        synchronized (server.requests) {
            return server.requests.stream().anyMatch(r -> r.method.equals("DELETE")
                    && "google_iab_local_transaction_lock".equals(r.query.get("act")) && user.equals(server.userOf(r)));
        }
    }

    @Test
    public void signsInFirstWithoutATokenAndEndsWhenTheSignInIsCancelled() throws Exception {
        Intent intent = new Intent(context, PurchaseActivity.class).putExtra("user_id", USER).putExtra("app_id", APP)
                .putExtra("sdk_version", "3.6.20");
        PurchaseActivity activity = launch(intent);
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillingSetupActivity.class.getName(), setup.getComponent().getClassName());
        Robolectric.buildActivity(BillingSetupActivity.class, setup).setup();
        Await.until(() -> Browser.popupWebView() != null && shadowOf(Browser.popupWebView()).getLastLoadedUrl() != null);
        Browser.followRedirect(Browser.popupWebView());
        Await.until(() -> Browser.popup() instanceof PurchaseDialog);
        assertEquals(USER, GreePlatform.getLocalUserId());

        Injector.getInstance(IAuthorizer.class).logout();
        PurchaseActivity second = launch(intent);
        Robolectric.buildActivity(BillingSetupActivity.class, shadowOf(second).getNextStartedActivity()).setup();
        Await.until(() -> Browser.popup() != null && !(Browser.popup() instanceof PurchaseDialog));
        Browser.pressBack(Browser.popup());
        Await.until(second::isFinishing);
    }

    @Test
    public void aWrongOrMissingVersionOrCallerIsRefused() {
        String versionError = "The version of this GREE Platform SDK is wrong. Please use the correct version : 3.6.20.";
        Intent intent = new Intent(context, PurchaseActivity.class).putExtra("user_id", USER).putExtra("app_id", APP);
        for (Intent wrong : new Intent[] {new Intent(intent).putExtra("sdk_version", "3.6.19"), intent}) {
            ShadowToast.reset();
            assertTrue(launch(wrong).isFinishing());
            assertEquals(versionError, ShadowToast.getTextOfLatestToast());
        }
        PurchaseActivity activity = launch(new Intent(context, PurchaseActivity.class).putExtra("sdk_version", "3.6.20"));
        assertTrue(showing("A system error occurred.(-101)"));
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidPurchaseReleasesTheLockAndStoresNothing() {
        signIn(server, USER);
        Intent intent = depositIntent(150);
        assertEquals(USER, intent.getStringExtra("user_id"));
        assertEquals(APP, intent.getStringExtra("app_id"));
        assertEquals("3.6.20", intent.getStringExtra("sdk_version"));
        PurchaseActivity activity = openShop(intent);
        assertEquals(BillingUrl.getCoinShopUrl() + "&src_app_id=" + APP + "&consume_coin=150",
                shadowOf(Browser.popupWebView()).getLastLoadedUrl());

        tap(LOCAL100);
        assertTrue(activity.isShowingProgressDialog());
        Await.until(() -> !activity.isShowingProgressDialog());
        assertTrue(lockReleasedBy(USER));
        assertTrue(orders(context).isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paidPurchaseIsStoredCommittedConsumedAndReported() throws Exception {
        signIn(server, USER);
        PurchaseActivity activity = openShop(depositIntent(0));
        Await.until(() -> ProductList.getName(LOCAL100) != null);
        IabHelper.payNextPurchase("order-1");
        tap(LOCAL100);

        Await.until(() -> latest() != null && "Purchase complete".equals(String.valueOf(shadowOf(latest()).getTitle())));
        assertEquals(100L, (long) server.balances.get(USER));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONArray results = new JSONArray(shadowOf(activity).getResultIntent().getStringExtra("results"));
        assertEquals("order-1", results.getJSONObject(0).getString("order_id"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "GREEApp/Reload".equals(i.getType())));
        // the commit's worker thread and the consume callback both write a complete state
        Await.until(() -> orders(context).get("order-1")[1].startsWith("Complete"));
        assertEquals("100 coins", orders(context).get("order-1")[0]);
        List<Purchase> owned = new ArrayList<Purchase>();
        new IabHelper(context).queryInventoryAsync((result, inventory) -> owned.addAll(inventory.getAllPurchases()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(owned.isEmpty());

        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(PurchaseHistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Await.until(activity::isFinishing);
    }

    @Test
    public void platformRefusalShowsTheConnectionErrorAndAStoreErrorTheSystemErrorWithItsCode() {
        signIn(server, USER);
        PurchaseActivity activity = openShop(depositIntent(0));
        IabHelper.payNextPurchase("order-2");
        tap(UNKNOWN);
        Await.until(() -> showing("Could not connect to the server. Please try again later."));
        Await.until(() -> "Connection error".equals(orders(context).get("order-2")[1]));
        assertEquals(0L, (long) server.balances.get(USER));

        IabHelper.failNextPurchase(6);
        tap(LOCAL100);
        Await.until(() -> showing("A system error occurred.(6)"));
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void coinProductsAreRefusedAndAnotherSignedInUserMustSignInAgain() {
        signIn(server, USER);
        PurchaseActivity activity = openShop(depositIntent(0));
        tap(COIN100);
        assertTrue(showing("This item cannot be bought here."));
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        Await.until(() -> lockReleasedBy(USER));

        signIn(server, "2002");
        tap(LOCAL100);
        assertTrue(showing("You are signed in as another user. Please sign in again."));
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(Authorizer.isAuthorized());
        assertEquals(BillingSetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storePurchasesAreResentBeforeTheShopOpensLeavingCoinPurchasesOut() throws Exception {
        signIn(server, USER);
        Purchase coin = purchase("coin-1", COIN100, USER, 1000);
        store(context, coin, null, "Sending");
        IabHelper.addPurchase(coin);
        IabHelper.addPurchase(purchase("old-1", LOCAL100, USER, 2000));

        launch(depositIntent(0));
        Await.until(() -> showing("Your unfinished orders have been sent."));
        assertEquals(100L, (long) server.balances.get(USER));
        assertEquals("Coin purchase", orders(context).get("coin-1")[1]);
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        Await.until(() -> Browser.popup() instanceof PurchaseDialog);
    }

    @Test
    public void aStoredOrderThePlatformRefusesEndsInTheCommitErrorDialogWithRetryAndHistoryLink() throws Exception {
        signIn(server, USER);
        store(context, purchase("old-2", UNKNOWN, USER, 1000), null, "Sending");
        store(context, purchase("other-1", UNKNOWN, "2002", 1000), null, "Sending");

        PurchaseActivity activity = launch(depositIntent(0));
        Await.until(() -> latest() != null && latest().isShowing()
                && "Retry".equals(latest().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()));
        Await.until(() -> "Connection error".equals(orders(context).get("old-2")[1]));
        // only the signed-in user's order was sent
        assertEquals("Sending", orders(context).get("other-1")[1]);

        AlertDialog first = latest();
        click(first, DialogInterface.BUTTON_POSITIVE);
        Await.until(() -> latest() != first && latest().isShowing());

        TextView text = (TextView) ((ViewGroup) latest().findViewById(android.R.id.custom)).getChildAt(0);
        text.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        text.layout(0, 0, 480, text.getMeasuredHeight());
        Spannable spannable = (Spannable) text.getText();
        int offset = spannable.getSpanStart(spannable.getSpans(0, spannable.length(), URLSpan.class)[0]);
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1,
                text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f, 0);
        text.getMovementMethod().onTouchEvent(text, spannable, up);

        assertTrue(activity.isFinishing());
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("old-2", history.getStringExtra("orderId"));
    }
}
