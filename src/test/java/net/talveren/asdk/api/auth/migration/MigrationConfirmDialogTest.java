/*
 * Drives MigrationConfirmDialog against a PlatformServer with core and sign-in endpoints. The
 * popup loads the migration form, the test reads the served page and hands one of its links to the
 * web view client as a tap, then follows the authorize redirect. One Recorder serves as migrate,
 * migration-result, logout and authorize listener and writes every callback into events. The
 * dialog's handler messages go into handled. Tests assert on these two lists, on the sign-in
 * endpoints' records and on the signed-in user afterwards.
 */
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
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.talveren.android.pf.greeapp1604.TraAndroidActivity;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.billing.BillingTests;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;
import net.talveren.asdk.stub.CoreEndpoints;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.stub.SignInEndpoints;
import net.talveren.asdk.testsupport.Await;
import net.talveren.asdk.testsupport.Browser;
import net.talveren.asdk.webview.WebViewAppInfo;
import net.talveren.asdk.webview.WebViewAppLoginActivity;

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
    /**
     * Synchronized because Await polls this list while listener callbacks add to it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<Integer> handled = new ArrayList<Integer>();

    /**
     * One object implements all four listener types, so every outcome, whichever listener reports
     * it, lands in one ordered list.
     */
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
        // sUuid is static, so it would carry over from one test to the next in the same JVM.
        // Reflection resets it to null before each test.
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
                // Only msg.what is kept. Each showing with this handler records 1 then 2, as the
                // assertions show.
                handled.add(msg.what);
            }
        });
        dialog.show(recorder);
        // The form URL ends with the device uuid after context=, so matching up to context= waits
        // for the form whatever the id.
        return awaitPage("action=migration_enter_form&context=");
    }

    private WebView awaitPage(final String part) {
        // String.valueOf turns a null last URL into the text null, so contains is safe before the
        // popup has loaded anything.
        Await.until(() -> Browser.popupWebView() != null
                && String.valueOf(shadowOf(Browser.popupWebView()).getLastLoadedUrl()).contains(part));
        return Browser.popupWebView();
    }

    /** The user taps the page's link that starts with the prefix. */
    private void tapLink(WebView webView, String prefix) throws Exception {
        String page;
        // The shadow web view records the loaded URL but not the page, so the page is fetched
        // again from the server to find its links.
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]*)\"").matcher(page);
        // The page itself is the failure message, so a missing link shows what was served.
        assertTrue(page, link.find());
        // Calling the client's shouldOverrideUrlLoading directly is what stands for the user's
        // tap. The client's scheme handling takes it from there.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
    }

    @Test
    public void migrateSignsInTheMigratedUser() throws Exception {
        // User 1001 is signed in first, so the migration has to replace an existing session.
        BillingTests.signIn(server, "1001");
        WebView popup = showForm();
        String uuid = DeviceInfo.getUuid();
        // By the time the form has loaded, the device uuid has reached the core endpoints.
        assertTrue(CoreEndpoints.deviceUuids.contains(uuid));
        assertEquals(Url.getMigrationEnterFormUrl() + "&context=" + uuid, shadowOf(popup).getLastLoadedUrl());
        // The popup's only button is looked up in its window's view tree. It is visible on the
        // form and hidden once the migrate link is tapped.
        Button dismiss = Browser.find(Browser.popup().getWindow().getDecorView(), Button.class);
        assertEquals(View.VISIBLE, dismiss.getVisibility());
        tapLink(popup, "greeapp10000://migrate-account");
        assertEquals(View.GONE, dismiss.getVisibility());
        assertFalse(Authorizer.isAuthorized()); // 1001 signed out before the lite-user request
        // A framework progress dialog is the latest dialog and still showing while migration runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Sandbox: the authorization page opens in the popup.
        Browser.followRedirect(awaitPage("/oauth/authorize"));
        Await.until(() -> !events.isEmpty());

        assertEquals("[success]", events.toString());
        // One showing produced handler messages 1 and 2, in that order.
        assertEquals("[1, 2]", handled.toString());
        // The sign-in endpoints record the migrated lite user 2002 under the device uuid, together
        // with the timezone offset in minutes sent with it.
        assertEquals("2002", SignInEndpoints.liteUsers.get(uuid));
        assertEquals(String.valueOf(Util.timezoneOffsetMinutes()), SignInEndpoints.tzOffsets.get(uuid));
        assertEquals("2002", GreePlatform.getLocalUserId());
        // The popup is gone once migration has succeeded.
        assertNull(Browser.popup());
        // The app start for the new user reaches the core endpoints asynchronously, so it is
        // awaited.
        Await.until(() -> CoreEndpoints.appStarts.contains("2002"));
    }

    @Test
    public void deniedOrFailedEndInErrorAndBackOnTheFirstPageCancels() throws Exception {
        // First case: the authorize page denies, which ends in error.
        SignInEndpoints.denyAuthorization = true;
        tapLink(showForm(), "greeapp10000://migrate-account");
        Browser.followRedirect(awaitPage("/oauth/authorize"));
        Await.until(() -> events.size() == 1);

        // Second case: an empty migration user id ends in error before any authorize page, so no
        // redirect is followed.
        SignInEndpoints.migrationUserId = "";
        tapLink(showForm(), "greeapp10000://migrate-account");
        Await.until(() -> events.size() == 2);

        // a start-authorization redirect without a target
        MigrationConfirmDialog dialog = new MigrationConfirmDialog(activity);
        // No handler is set on this dialog. That is why handled ends with three pairs although the
        // dialog is shown four times.
        dialog.show(recorder);
        dialog.startAuthorization(Scheme.getStartAuthorizationScheme());
        Await.until(() -> events.size() == 3);

        showForm();
        // Fourth case: back on the form page reports cancel rather than error.
        Browser.pressBack(Browser.popup());
        Await.until(() -> events.size() == 4);
        assertEquals("[error, error, error, cancel]", events.toString());
        assertEquals("[1, 2, 1, 2, 1, 2]", handled.toString());
        // After all four failures nobody is signed in and no popup remains.
        assertFalse(Authorizer.isAuthorized());
        assertNull(Browser.popup());
    }

    @Test
    public void loginLinkSignsIn() throws Exception {
        // The ID-login link with ignore_sso=1 leads to an authorize page that asks for
        // target_grade=2. Following it signs in 1001 and closes the popup.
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
        // Only this dialog gets a logout listener, so logout appears in events.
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

    /** The game page's command in the launched app; the app's result listener reloads or signs in again. */
    @Test
    public void appPageCommandMigratesThenTheAppReloadsOrSignsInAgain() throws Exception {
        BillingTests.signIn(server, "1001");
        // The app activity is built while 1001 is signed in, so its GreeWebView holds the command
        // bridge that the game page would use.
        TraAndroidActivity app = Robolectric.buildActivity(TraAndroidActivity.class).setup().get();
        GreeWebView game = Browser.find(app.getWindow().getDecorView(), GreeWebView.class);
        CommandInterface bridge = (CommandInterface) shadowOf(game)
                .getJavascriptInterface(CommandInterface.JS_INTERFACE_NAME);
        game.loadUrl("about:blank"); // so that the reload shows
        // Two rounds through the same bridge. In the first, authorization succeeds and 2002 is
        // signed in. In the second, denyAuthorization makes it fail and leaves no local user,
        // which is null.
        for (String user : new String[] {"2002", null}) {
            SignInEndpoints.denyAuthorization = user == null;
            bridge.executeCommand(GreeWebView.COMMAND_SHOW_MIGRATION_CONFIRM_DIALOG, "{}");
            tapLink(awaitPage("action=migration_enter_form&context="), "greeapp10000://migrate-account");
            Browser.followRedirect(awaitPage("/oauth/authorize"));
            // The popup closing marks the end of each round before the user id is checked.
            Await.until(() -> Browser.popup() == null);
            assertEquals(user, GreePlatform.getLocalUserId());
        }
        // Success: the game page loaded again for 2002. Denied (signed out): the login screen.
        assertEquals(WebViewAppInfo.getGreePfUrl(), shadowOf(game).getLastLoadedUrl());
        assertEquals(WebViewAppLoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
