/*
 * Tests Authorizer's sign-in, cancel, refusal, logout, upgrade and session refresh, and request
 * signing, against a local PlatformServer with core and sign-in endpoints. One Recorder implements
 * every listener and response callback and adds an event string for each call. Because each call
 * must arrive on the main looper, tests can wait for events with Await and then compare their
 * order. Sign-in opens a popup WebView, and approve stands for the user's consent by following the
 * page's redirect.
 */
package net.talveren.asdk.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.Session;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.stub.CoreEndpoints;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.stub.SignInEndpoints;
import net.talveren.asdk.testsupport.Await;
import net.talveren.asdk.testsupport.Browser;

import org.apache.http.HeaderIterator;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthorizerCoreTest {
    private PlatformServer server;
    private Activity activity;
    /** Callbacks in order of arrival; each must come on the main thread. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private class Recorder implements Authorizer.AuthorizeListener, Authorizer.LogoutListener,
            Authorizer.UpgradeListener, Authorizer.UpdatedLocalUserListener, OnResponseCallback<String> {
        /**
         * Asserting the looper here makes any callback delivered on a worker thread fail the test.
         */
        private void add(String event) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            events.add(event);
        }

        public void onAuthorized() {
            add("authorized");
        }

        public void onLogout() {
            add("logout");
        }

        public void onUpgrade() {
            add("upgrade");
        }

        public void onUpdateLocalUser() {
            add("updated");
        }

        public void onError() {
            add("error");
        }

        public void onCancel() {
            add("cancel");
        }

        public void onSuccess(int status, HeaderIterator headers, String response) {
            add("success " + status);
        }

        public void onFailure(int status, HeaderIterator headers, String response) {
            add("failure " + status);
        }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        server = PlatformServer.start();
        CoreEndpoints.install(server);
        SignInEndpoints.install(server);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static IAuthorizer authorizer() {
        return Injector.getInstance(IAuthorizer.class);
    }

    private void awaitEvent(String event) {
        Await.until(() -> events.contains(event));
    }

    private WebView awaitPopup() {
        Await.until(() -> Browser.popupWebView() != null);
        return Browser.popupWebView();
    }

    /** The user approves on the page that the app opened in the popup. */
    private void approve() throws Exception {
        Browser.followRedirect(awaitPopup());
    }

    private void signIn() throws Exception {
        Authorizer.authorize(activity, recorder, recorder);
        approve();
        // Waits for both events; their order is asserted by the callers.
        Await.until(() -> events.contains("authorized") && events.contains("updated"));
    }

    private JSONObject localUser() throws Exception {
        // Reads the local user as AuthorizerCore stored it under KEY_LOCAL_USER.
        return new JSONObject(Injector.getInstance(LocalStorage.class).getString(UserInfoUpdater.KEY_LOCAL_USER));
    }

    @Test
    public void signInKeepsTheSignInForANewProcess() throws Exception {
        assertFalse(Authorizer.isAuthorized());
        signIn();

        assertEquals("[authorized, updated]", events.toString());
        String token = Authorizer.getOAuthAccessToken();
        // The server maps the issued token to user 1001, so the client holds the token the server
        // issued.
        assertEquals("1001", server.accessTokens.get(token));
        assertTrue(Authorizer.isAuthorized());
        assertEquals("1001", GreePlatform.getLocalUserId());
        assertEquals("user1001", localUser().getString("nickname"));
        assertNull(Browser.popup());
        // The app start is reported to the server asynchronously after sign-in, so it is awaited.
        Await.until(() -> CoreEndpoints.appStarts.contains("1001"));

        Injector.clear(); // as after a restart: a new AuthorizerCore answers from the stored sign-in
        assertTrue(Authorizer.isAuthorized());
        assertEquals(token, Authorizer.getOAuthAccessToken());
        assertEquals("1001", GreePlatform.getLocalUserId());
    }

    @Test
    public void closingThePopupByBackKeyOrButtonCancels() {
        // No second listener is passed, so only the cancel listener can report.
        Authorizer.authorize(activity, recorder, null);
        awaitPopup();
        Browser.pressBack(Browser.popup());
        awaitEvent("cancel");
        assertNull(Browser.popup());

        Authorizer.authorize(activity, recorder, null);
        awaitPopup();
        // The close button is looked up in the popup's decor view and must be visible before it is
        // clicked.
        Button close = Browser.find(Browser.popup().getWindow().getDecorView(), Button.class);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        Await.until(() -> events.size() == 2);
        assertEquals("[cancel, cancel]", events.toString());
        assertNull(Browser.popup());
        assertFalse(Authorizer.isAuthorized());
    }

    @Test
    public void refusalsGiveOnError() throws Exception {
        // When the request token is refused, the error comes before any popup opens and an alert
        // shows the OAuth error message.
        SignInEndpoints.denyRequestToken = true;
        Authorizer.authorize(activity, recorder, null);
        awaitEvent("error");
        assertNull(Browser.popup());
        assertEquals(activity.getString(RR.string("gree_error_oauth_auth_message")),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        SignInEndpoints.denyRequestToken = false;
        // Here the popup opens but the authorization is refused after approval, which gives the
        // second error.
        SignInEndpoints.denyAuthorization = true;
        Authorizer.authorize(activity, recorder, null);
        approve();
        Await.until(() -> events.size() == 2);
        assertEquals("[error, error]", events.toString());
        assertFalse(Authorizer.isAuthorized());
    }

    @Test
    public void logoutSignsOutThenSignsInAgain() throws Exception {
        signIn();
        String oldToken = Authorizer.getOAuthAccessToken();
        events.clear();

        // Logout with listeners revokes the old token on the server and then starts a fresh
        // sign-in, which approve completes with a new token.
        authorizer().logout(activity, recorder, recorder, null);
        awaitEvent("logout");
        assertFalse(Authorizer.isAuthorized());
        assertFalse(server.accessTokens.containsKey(oldToken));
        approve();
        awaitEvent("authorized");
        assertTrue(Authorizer.isAuthorized());
        assertFalse(oldToken.equals(Authorizer.getOAuthAccessToken()));

        // The plain logout clears the token and user id.
        authorizer().logout();
        assertFalse(Authorizer.isAuthorized());
        assertNull(Authorizer.getOAuthAccessToken());
        assertNull(GreePlatform.getLocalUserId());

        // Signed out already: the platform refuses the logout.
        events.clear();
        authorizer().logout(activity, recorder, recorder, null);
        awaitEvent("error");
        assertEquals("[error]", events.toString());
    }

    @Test
    public void upgradeThenSessionRefresh() throws Exception {
        signIn();
        events.clear();

        // Upgrade to grade 2 with a service code; on approval both the server record and the
        // stored local user hold the new grade.
        authorizer().upgrade(activity.getApplicationContext(), 2, "svc01", recorder, null);
        approve();
        Await.until(() -> events.size() == 2);
        assertEquals("[upgrade, updated]", events.toString());
        assertEquals(2, server.users.get("1001").get("grade"));
        assertEquals(2, localUser().getInt("grade"));
        // The session refresh after the upgrade succeeds and the server records a session for the
        // user.
        new Session().refreshSessionId(activity.getApplicationContext(), recorder);
        awaitEvent("success 200");
        assertNotNull(CoreEndpoints.sessions.get("1001"));

        events.clear();
        // The server's upgrade answer is switched between the two upgrades, giving cancel and then
        // error, and the grade stays at 2.
        SignInEndpoints.upgradeResult = "cancel";
        authorizer().upgrade(activity, 3, null, recorder, null);
        approve();
        SignInEndpoints.upgradeResult = "error";
        authorizer().upgrade(activity, 3, null, recorder, null);
        approve();
        Await.until(() -> events.size() == 2);
        assertEquals("[cancel, error]", events.toString());
        assertEquals(2, server.users.get("1001").get("grade"));
    }

    @Test
    public void requestsAreSignedWithTheUsersToken() throws Exception {
        signIn();
        String token = Authorizer.getOAuthAccessToken();
        events.clear();
        String people = Url.getGreeSecureApiEndpointWithAction("people/@me/@self");
        // The last recorded request must carry the user's own token as oauth_token.
        new JsonClient().oauth2(people, "GET", null, false, recorder);
        awaitEvent("success 200");
        assertEquals(token, server.requests.get(server.requests.size() - 1).oauth.get("oauth_token"));

        // A forged token put straight into storage is used to sign the next request, and the
        // server answers 401.
        Injector.getInstance(LocalStorage.class).putString(AuthorizerCore.KEY_ACCESS_TOKEN, "forged");
        new JsonClient().oauth(people, "GET", null, false, recorder);
        awaitEvent("failure 401");
    }
}
