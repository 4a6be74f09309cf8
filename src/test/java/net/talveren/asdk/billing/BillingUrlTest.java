/*
 * Checks that BillingUrl derives its URLs from CoreData settings. With no settings changed it
 * gives plain-HTTP sandbox URLs, and each developmentMode value picks its own host, scheme and
 * sandbox flag. The test calls initialize after every CoreData change, because the getters return
 * what initialize last computed.
 */
package net.talveren.asdk.billing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.talveren.asdk.core.util.CoreData;

@RunWith(RobolectricTestRunner.class)
public class BillingUrlTest {
    @Test
    public void shippedSandboxSettingsGivePlainHttpSandboxUrls() {
        // Nothing is put into CoreData first, so this checks the shipped defaults, which select
        // the sandbox.
        BillingUrl.initialize();
        assertEquals(true, BillingUrl.isSandbox());
        assertEquals("http://payment-sb.talveren.net/?mode=top&course=coin_once_local", BillingUrl.getCoinShopUrl());
        assertEquals("http://payment-sb.talveren.net/?mode=once&act=google_iab_local_commit", BillingUrl.getCommitUrl());
        assertEquals("http://payment-sb.talveren.net/?mode=once&act=google_iab_local_product_list",
                BillingUrl.getProductListUrl());
        assertEquals("http://payment-sb.talveren.net/?mode=once&act=google_iab_ok&product_id=p1",
                BillingUrl.getPurchaseCompletedUrl("p1"));
        assertEquals("http://payment-sb.talveren.net/?mode=static&act=page&page=resources_purchase_list",
                BillingUrl.getWalletResourceUrl());
        assertEquals("http://help-sb.talveren.net/?action=form", BillingUrl.getHelpUrl());
        assertEquals("http://id-sb.talveren.net/?action=relogin", BillingUrl.getReloginUrl());
    }

    @Test
    public void eachDevelopmentModeSelectsHostSchemeAndRoot() {
        // The suffix goes into the development and staging host names in lower case.
        CoreData.put("serverUrlSuffix", "Q7");
        // Each row gives the mode, the expected prefix of the commit URL, and whether isSandbox
        // should report true.
        String[][] cases = {
                // mode, commit url prefix, sandbox?
                {null, "http://payment-sb.talveren.net/", "true"},
                {"Sandbox", "http://payment-sb.talveren.net/", "true"},
                {"production", "https://payment.talveren.net/", "false"},
                {"develop", "http://payment-dev-q7.dev.gree-dev.net/", "false"},
                {"developSandbox", "http://payment-sb-dev-q7.dev.gree-dev.net/", "false"},
                {"stagingSandbox", "http://payment-sbq7.talveren.net/", "false"},
                {"staging", "http://payment-q7.talveren.net/", "false"},
                {"beta", "http://paymentbeta.talveren.net/", "false"},
        };
        for (String[] c : cases) {
            CoreData.put("developmentMode", c[0]);
            BillingUrl.initialize();
            // The mode is the assertion message, so a failing row names itself; the null row
            // expects the same result as "Sandbox".
            assertEquals(c[0], c[1] + "?mode=once&act=google_iab_local_commit", BillingUrl.getCommitUrl());
            // Only the null and "Sandbox" rows report sandbox; developSandbox and stagingSandbox
            // use sandbox hosts but report false.
            assertEquals(c[0], Boolean.valueOf(c[2]), BillingUrl.isSandbox());
        }
    }
}
