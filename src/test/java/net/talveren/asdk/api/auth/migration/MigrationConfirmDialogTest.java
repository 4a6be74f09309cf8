package net.talveren.asdk.api.auth.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.billing.BillingTests;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;
import net.talveren.asdk.stub.CoreEndpoints;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.stub.SignInEndpoints;
import net.talveren.asdk.testsupport.Await;
import net.talveren.asdk.testsupport.Browser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MigrationConfirmDialogTest {
    private PlatformServer server;
    private Activity activity;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<Integer> handled = new ArrayList<Integer>();

    private class Recorder implements MigrationConfirmDialog.MigrateListener, GreeWebView.MigrationResultListener,
            Authorizer.LogoutListener, Authorizer.AuthorizeListener {
        public void onSuccess() {
            events.add("success");
        }

        public void onError() {
            events.add("error");
        }

        public void onCancel() {
            events.add("cancel");
        }

        public void onLogout() {
            events.add("logout");
        }

        public void onAuthorized() {
            events.add("authorized");
        }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        CoreEndpoints.install(server);
        SignInEndpoints.install(server);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Field uuid = DeviceInfo.class.getDeclaredField("sUuid");
        uuid.setAccessible(true);
        uuid.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Shows the popup and waits for its form page; returns the popup's web view. */
    private WebView showForm() {
        MigrationConfirmDialog dialog = new MigrationConfirmDialog(activity);
        dialog.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handled.add(msg.what);
            }
        });
        dialog.show(recorder);
        return awaitPage("action=migration_enter_form&context=");
    }

    private WebView awaitPage(final String part) {
        Await.until(() -> Browser.popupWebView() != null
                && String.valueOf(shadowOf(Browser.popupWebView()).getLastLoadedUrl()).contains(part));
        return Browser.popupWebView();
    }

    /** The user taps the page's link that starts with the prefix. */
    private void tapLink(WebView webView, String prefix) throws Exception {
        String page;
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
    }

    @Test
    public void migrateSignsInTheMigratedUser() throws Exception {
        WebView popup = showForm();
        String uuid = DeviceInfo.getUuid();
        assertTrue(CoreEndpoints.deviceUuids.contains(uuid));
        assertEquals(Url.getMigrationEnterFormUrl() + "&context=" + uuid, shadowOf(popup).getLastLoadedUrl());
        tapLink(popup, "greeapp10000://migrate-account");
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Sandbox: the authorization page opens in the popup.
        Browser.followRedirect(awaitPage("/oauth/authorize"));
        Await.until(() -> !events.isEmpty());

        assertEquals("[success]", events.toString());
        assertEquals("[1, 2]", handled.toString());
        assertEquals("2002", SignInEndpoints.liteUsers.get(uuid));
        assertEquals(String.valueOf(Util.timezoneOffsetMinutes()), SignInEndpoints.tzOffsets.get(uuid));
        assertEquals("2002", GreePlatform.getLocalUserId());
        assertNull(Browser.popup());
        Await.until(() -> CoreEndpoints.appStarts.contains("2002"));
    }

    @Test
    public void deniedOrFailedEndInErrorAndBackOnTheFirstPageCancels() throws Exception {
        SignInEndpoints.denyAuthorization = true;
        tapLink(showForm(), "greeapp10000://migrate-account");
        Browser.followRedirect(awaitPage("/oauth/authorize"));
        Await.until(() -> events.size() == 1);

        SignInEndpoints.migrationUserId = "";
        tapLink(showForm(), "greeapp10000://migrate-account");
        Await.until(() -> events.size() == 2);

        showForm();
        Browser.pressBack(Browser.popup());
        Await.until(() -> events.size() == 3);
        assertEquals("[error, error, cancel]", events.toString());
        assertEquals("[1, 2, 1, 2, 1, 2]", handled.toString());
        assertFalse(Authorizer.isAuthorized());
        assertNull(Browser.popup());
    }

    @Test
    public void loginLinkSignsIn() throws Exception {
        tapLink(showForm(), Url.getIdLoginUrl() + "&ignore_sso=1");
        WebView authorize = awaitPage("/oauth/authorize");
        assertTrue(shadowOf(authorize).getLastLoadedUrl().contains("target_grade=2"));
        Browser.followRedirect(authorize);
        Await.until(() -> !events.isEmpty());
        assertEquals("[success]", events.toString());
        assertEquals("1001", GreePlatform.getLocalUserId());
        assertNull(Browser.popup());
    }

    @Test
    public void logoutCommandSignsOutThroughTheAuthorizer() throws Exception {
        BillingTests.signIn(server, "2002");
        MigrationConfirmDialog dialog = new MigrationConfirmDialog(activity);
        dialog.setLogoutListener(recorder);
        dialog.show(recorder);
        WebView popup = awaitPage("action=migration_enter_form&context=");

        ((CommandInterface) shadowOf(popup).getJavascriptInterface(CommandInterface.JS_INTERFACE_NAME))
                .executeCommand("logout", "{}");
        Await.until(() -> events.contains("logout"));
        assertFalse(Authorizer.isAuthorized());
        // Signed in again through the authorize page afterwards.
        Browser.followRedirect(awaitPage("/oauth/authorize"));
        Await.until(() -> events.size() == 2);
        assertEquals("[logout, success]", events.toString());
        assertEquals("1001", GreePlatform.getLocalUserId());
    }

    @Test
    public void pageCommandOpensThePopupAndReportsToTheWebView() {
        GreeWebView webView = new GreeWebView(activity);
        webView.setMigrationResultListener(recorder);
        ((CommandInterface) shadowOf(webView).getJavascriptInterface(CommandInterface.JS_INTERFACE_NAME))
                .executeCommand(GreeWebView.COMMAND_SHOW_MIGRATION_CONFIRM_DIALOG, "{}");
        awaitPage("action=migration_enter_form&context=");
        Browser.pressBack(Browser.popup());
        Await.until(() -> !events.isEmpty());
        assertEquals("[cancel]", events.toString());
    }
}
