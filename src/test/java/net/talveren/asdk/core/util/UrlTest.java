/*
 * Checks, for each development mode including none, that the platform URL helpers agree with the
 * billing URLs. The URLs must share the commit URL's base with only the host prefix changed, and
 * the sandbox and production flags must match.
 */
package net.talveren.asdk.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.talveren.asdk.billing.BillingUrl;

@RunWith(RobolectricTestRunner.class)
public class UrlTest {
    @Test
    public void platformUrlsFollowBillingUrlConventionsInEveryMode() {
        CoreData.put("serverUrlSuffix", "q7");
        for (String mode : new String[] {null, "sandbox", "production", "develop", "developSandbox",
                "stagingSandbox", "staging"}) {
            CoreData.put("developmentMode", mode);
            // Called inside the loop so the commit URL is built for the mode just stored.
            BillingUrl.initialize();
            String payment = BillingUrl.getCommitUrl();
            // The base is the commit URL up to its query string.
            String base = payment.substring(0, payment.indexOf('?'));
            // The mode doubles as the assertion message, so a failure names the mode it happened
            // in.
            assertEquals(mode, base.replace("://payment", "://pf"), Url.getPfUrl());
            assertEquals(mode, base.replace("://payment", "://os") + "api/rest/payment/app/shop?platform=android",
                    Url.getGreeSecureApiEndpointWithAction("payment/app/shop?platform=android"));
            assertEquals(mode, BillingUrl.isSandbox(), Url.isSandbox());
            assertEquals(mode, "production".equals(mode), Url.isProduction());
        }
    }
}
