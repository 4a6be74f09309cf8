package net.talveren.asdk.billing;

import static net.talveren.asdk.billing.BillingTests.LOCAL100;
import static net.talveren.asdk.billing.BillingTests.USER;
import static net.talveren.asdk.billing.BillingTests.purchase;
import static net.talveren.asdk.billing.BillingTests.signIn;
import static net.talveren.asdk.billing.BillingTests.store;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.stub.BillingEndpoints;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.testsupport.Await;
import net.talveren.asdk.testsupport.Browser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryActivityTest {
    private PlatformServer server;

    @Before
    public void setUp() {
        server = PlatformServer.start();
        BillingEndpoints.install(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String page() {
        return Browser.popupWebView() == null || shadowOf(Browser.popupWebView()).getLastLoadDataWithBaseURL() == null
                ? "" : shadowOf(Browser.popupWebView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void historyListsStoredOrdersNewestFirstWithTheGivenOrderFirstAndFillsInNames() throws Exception {
        signIn(server, USER);
        Context context = RuntimeEnvironment.getApplication();
        store(context, purchase("o-1", LOCAL100, USER, 1000), null, "Complete");
        store(context, purchase("o-2", LOCAL100, USER, 3000), "100 coins", "Connection error");
        store(context, purchase("o-3", LOCAL100, USER, 2000), "100 coins", "Sending");

        ActivityController<PurchaseHistoryActivity> controller = Robolectric.buildActivity(
                PurchaseHistoryActivity.class, new Intent(context, PurchaseHistoryActivity.class)
                        .putExtra("isInsideCall", true).putExtra("orderId", "o-3")).setup();
        Await.until(() -> Browser.popup() instanceof PurchaseHistoryDialog && page().contains("o-1"));
        String page = page();
        assertTrue(page.contains("<h3>Purchase history</h3>"));
        int o3 = page.indexOf("o-3");
        int o2 = page.indexOf("o-2");
        int o1 = page.indexOf("o-1");
        assertTrue(o3 < o2 && o2 < o1);
        assertTrue(page.contains("100 coins</td><td>Sending</td>"));
        assertTrue(page.contains(LOCAL100 + "</td><td>Complete</td>"));

        ProductList.requestUntilSuccess();
        Await.until(() -> !page().contains(LOCAL100 + "</td>"));
        assertTrue(page().contains("100 coins</td><td>Complete</td>"));

        Browser.popup().dismiss();
        Await.until(controller.get()::isFinishing);
        controller.destroy();
    }
}
