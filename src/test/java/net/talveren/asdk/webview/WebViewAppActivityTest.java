/*
 * Robolectric tests of the game-page activity from launch to the features its screen offers.
 * Without a stored sign-in, launch starts the login screen for a result and loads the game page
 * only after the result is delivered; with a stored sign-in, or login type "type1", the page loads
 * directly. Each test starts a stub platform server with core and sign-in endpoints and clears the
 * recorded ad calls. launch replaces controller and app, so helpers always read the latest
 * activity's web view. Tests call WebViewClient and WebChromeClient callbacks directly instead of
 * loading real pages, and tearDown clears the static top custom bar so one test's bar cannot
 * receive another test's page events.
 */
package net.talveren.asdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.appAdForce.android.AdManager;
import jp.talveren.android.pf.greeapp1604.TraAndroidActivity;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.stub.CoreEndpoints;
import net.talveren.asdk.stub.NotificationEndpoints;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The app's start (launch, sign-in, game page) and what the page's screen offers. */
@RunWith(RobolectricTestRunner.class)
public class WebViewAppActivityTest {
	/**
	 * Stands in for a game-side page URL here and in WebViewAppCommandsTest.
	 */
	static final String GAME = "http://game.talveren.jp/";

	/** Records postUrl, which ShadowWebView does not. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		/**
		 * Both stay null until the page is posted, and each post overwrites them.
		 */
		String postUrl;
		byte[] postData;

		/**
		 * Replaces WebView.postUrl without calling through, so a posted page never counts as
		 * loaded and getLastLoadedUrl stays null.
		 */
		@Implementation
		protected void postUrl(String url, byte[] data) {
			postUrl = url;
			postData = data;
		}
	}

	private PlatformServer server;
	/**
	 * Replaced by every launch, so newIntent and lifecycle calls go to the most recent activity.
	 */
	private ActivityController<TraAndroidActivity> controller;
	private TraAndroidActivity app;

	@Before
	public void setUp() {
		server = PlatformServer.start();
		CoreEndpoints.install(server);
		SignInEndpoints.install(server);
		AdManager.CALLS.clear();
	}

	@After
	public void tearDown() {
		// The top bar is static and outlives the activity, so it is cleared to keep a test's Bar
		// from seeing later tests' events.
		WebViewAppActivity.mTopCustomBar = null;
		server.stop();
	}

	/** The user approves on the authorize page the app opened. */
	static void approve() throws Exception {
		// The authorize popup opens asynchronously, so the wait comes before following its
		// redirect, which counts as the user's approval.
		Await.until(() -> Browser.popupWebView() != null);
		Browser.followRedirect(Browser.popupWebView());
	}

	/**
	 * Signs in through a plain throwaway activity, so the next launch starts with stored
	 * credentials. WebViewAppCommandsTest uses this as well.
	 */
	static void signInBeforeLaunch() throws Exception {
		Browser.signIn(Robolectric.buildActivity(Activity.class).setup().get());
	}

	private TraAndroidActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(TraAndroidActivity.class, intent);
		app = controller.setup().get();
		return app;
	}

	/**
	 * Null until loadUrl has run, for example before sign-in finishes or when the page was posted
	 * instead.
	 */
	private String loaded() {
		return shadowOf(app.mWebView).getLastLoadedUrl();
	}

	private void assertGamePageWithNavigationBar() {
		assertEquals(WebViewAppInfo.getGreePfUrl(), loaded());
		// Proves the button manager is attached inside the activity's navigation bar, not just
		// created.
		assertSame(app.mWebViewNavigationBar, app.mNaviButtonManager.getParent());
	}

	@Test
	public void launchSignsInOnTheLoginScreenThenLoadsTheGamePage() throws Exception {
		launch(null);
		// Without stored credentials the first thing started is the login screen, for a result.
		Intent login = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(WebViewAppLoginActivity.class.getName(), login.getComponent().getClassName());
		assertNull(loaded());
		// The launch has already reported conversion, cookie and session start in this order
		// before any sign-in.
		assertEquals("[sendConversion greeappsdk10000://reopen, setLtvCookie, sendStartSession]",
				AdManager.CALLS.toString());

		// The login screen is built from the exact intent the app started, so it carries the same
		// extras.
		WebViewAppLoginActivity screen = Robolectric.buildActivity(WebViewAppLoginActivity.class, login).setup().get();
		screen.findViewById(R.id.webviewAppNormalLoginButton).performClick();
		approve();
		Await.until(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Robolectric does not hand results back by itself, so RESULT_OK is delivered by hand to
		// the app's result handling.
		shadowOf(app).receiveResult(login, Activity.RESULT_OK, null);

		assertGamePageWithNavigationBar();
		// After a sign-in done at launch the bar is visible at once. Compare the GONE state when
		// the user was already signed in.
		assertEquals(View.VISIBLE, app.mWebViewNavigationBar.getVisibility());
		String cookies = CookieManager.getInstance().getCookie(Url.getCookieDomain());
		// Sign-in also sets the cookies the page reads to know it runs inside this app without an
		// iframe.
		assertTrue(cookies, cookies.contains("webviewiframe=off") && cookies.contains("mdVersion=1.0")
				&& cookies.contains("mdName=WebViewApp"));
	}

	@Test
	public void type1SignsInWithoutTheLoginScreen() throws Exception {
		// In type1 mode the authorize popup opens straight from the activity and no login screen
		// is started.
		CoreData.put("loginType", "type1");
		launch(null);
		assertNull(shadowOf(app).getNextStartedActivity());
		approve();
		// The game page loads only after the asynchronous approval, hence the wait.
		Await.until(() -> WebViewAppInfo.getGreePfUrl().equals(loaded()));
		assertGamePageWithNavigationBar();
	}

	@Test
	public void signedInStartLoadsTheGamePageAtOnce() throws Exception {
		signInBeforeLaunch();
		launch(null);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertGamePageWithNavigationBar();
		// hidden until the page shows it (showButton)
		assertEquals(View.GONE, app.mWebViewNavigationBar.getVisibility());
	}

	@Test
	public void cancelledSignInFinishesTheApp() throws Exception {
		launch(null);
		Intent login = shadowOf(app).getNextStartedActivityForResult().intent;
		WebViewAppLoginActivity screen = Robolectric.buildActivity(WebViewAppLoginActivity.class, login).setup().get();
		screen.findViewById(R.id.webviewAppNormalLoginButton).performClick();
		Await.until(() -> Browser.popup() != null);
		Browser.pressBack(Browser.popup());
		Await.until(screen::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		shadowOf(app).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(app.isFinishing());
		assertNull(loaded());
	}

	@Test
	@Config(shadows = PostRecordingWebView.class)
	public void postModeRequestsTheFirstPageWithPostdata() throws Exception {
		CoreData.put("enableSamplePost", "true");
		signInBeforeLaunch();
		launch(null);

		PostRecordingWebView web = Shadow.extract(app.mWebView);
		assertTrue(web.postUrl, web.postUrl.startsWith(
				"http://mpf-sb.platform.example/?mode=ggp&act=noiframe&guid=ON&use_iframe=false&X-GREE-User-Agent="));
		String body = new String(web.postData, "UTF-8");
		// The body starts with the app id, viewer and owner, then the consumer key. The token is
		// checked separately, because nonce and timestamp vary between runs.
		assertTrue(body, body.startsWith("opensocial_app_id=10000&opensocial_viewer_id=1001&opensocial_owner_id=1001"
				+ "&oauth_consumer_key=placeholder-consumer-key&"));
		assertTrue(body, body.contains("&oauth_token=" + Authorizer.getOAuthAccessToken() + "&"));
		assertNull(loaded());

		// a configured first page is posted to without the sample switch
		CoreData.put("enableSamplePost", "false");
		CoreData.put("firstPageURL", GAME + "top/");
		launch(null);
		// The second launch made a new web view, so its shadow must be extracted again.
		web = Shadow.extract(app.mWebView);
		assertTrue(web.postUrl, web.postUrl.startsWith(GAME + "top/?use_iframe=false&X-GREE-User-Agent="));
		assertNull(loaded());
	}

	/**
	 * Builds a deep-link intent whose scheme is the given prefix followed by "10000", the app id
	 * seen in the POST body. The target URL goes as JSON in the greeArgs extra.
	 */
	private static Intent link(String scheme, String greeArgs) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "10000://start")).putExtra("greeArgs", greeArgs);
	}

	@Test
	public void deepLinkLoadsItsUrlAtLaunchAndOnNewIntent() throws Exception {
		signInBeforeLaunch();
		// A deep link at launch loads its URL instead of the game page.
		launch(link("greeapp", "{\"url\": \"" + GAME + "event?id=1\"}"));
		assertEquals(GAME + "event?id=1", loaded());

		controller.newIntent(link("greeappopen", "{\"url\": \"" + GAME + "news\"}"));
		assertEquals(GAME + "news", loaded());
		// A non-web URL and an extra that is not JSON are both ignored, so the last loaded page
		// stays.
		controller.newIntent(link("greeapp", "{\"url\": \"market://details\"}"));
		controller.newIntent(link("greeapp", "not json"));
		assertEquals(GAME + "news", loaded());

		CoreData.put("enableInlineFrame", "true");
		controller.newIntent(link("greeapp", "{\"url\": \"" + GAME + "gift\"}"));
		// With inline frames on, the link's URL is URL-encoded into the "url" query parameter of
		// the platform page.
		assertEquals(WebViewAppInfo.getGreePfUrl() + "?url=" + URLEncoder.encode(GAME + "gift", "UTF-8"), loaded());
	}

	@Test
	public void navigationBarButtonsAndVisibility() throws Exception {
		signInBeforeLaunch();
		launch(null);
		WebViewAppNavigationButtonManager bar = app.mNaviButtonManager;
		ShadowWebView web = shadowOf(app.mWebView);
		// Without canGoBack the back button would not call goBack, and the count would stay 0.
		web.setCanGoBack(true);
		bar.findViewWithTag("back").performClick();
		bar.findViewWithTag("reload").performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(1, web.getReloadInvocations());

		// An animated show only takes effect after the animation runs, so the main looper is
		// advanced one second.
		app.setNavigationbarVisibility(true, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, app.mWebViewNavigationBar.getVisibility());
		app.setNavigationbarVisibility(false, true);
		// An animated hide keeps the bar visible until the animation ends.
		assertEquals(View.VISIBLE, app.mWebViewNavigationBar.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, app.mWebViewNavigationBar.getVisibility());
		// Without animation the change is immediate and needs no looper time.
		app.setNavigationbarVisibility(true, false);
		assertEquals(View.VISIBLE, app.mWebViewNavigationBar.getVisibility());

		bar.findViewWithTag("exit").performClick();
		assertTrue(app.isFinishing());
	}

	@Test
	public void optionsMenuAndBackKey() throws Exception {
		signInBeforeLaunch();
		launch(null);
		RoboMenu menu = new RoboMenu(app);
		assertTrue(app.onCreateOptionsMenu(menu));
		// By default the menu has two items, back and reload. addMenuAppExit adds exit as the
		// third, at index 2.
		assertEquals(2, menu.size());
		CoreData.put("addMenuAppExit", "true");
		menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		assertEquals(R.id.webview_menu_exit, menu.getItem(2).getItemId());
		CoreData.put("optionsMenuEnabled", "false");
		// Turning the options menu off makes onCreateOptionsMenu return false, so no menu is
		// shown.
		assertFalse(app.onCreateOptionsMenu(new RoboMenu(app)));

		ShadowWebView web = shadowOf(app.mWebView);
		web.setCanGoBack(true);
		shadowOf(app).clickMenuItem(R.id.webview_menu_back);
		shadowOf(app).clickMenuItem(R.id.webview_menu_reload);
		// The back key goes back in the web view while it can, instead of finishing. That makes
		// goBack 2, one from the menu and one from the key.
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, web.getGoBackInvocations());
		assertEquals(1, web.getReloadInvocations());
		assertFalse(app.isFinishing());
		shadowOf(app).clickMenuItem(R.id.webview_menu_exit);
		assertTrue(app.isFinishing());
	}

	/**
	 * Records custom-bar callbacks as text in call order, so one assertion checks both the order
	 * and the arguments.
	 */
	static class Bar extends WebViewAppCustomBarBase {
		final List<String> events = new ArrayList<String>();

		Bar(Context context) {
			super(context);
		}

		public void onPageLoadStarted(String url) {
			events.add("started " + url);
		}

		public void onPageLoadFinished(String url) {
			events.add("finished " + url);
		}

		public void onPageLoadError(int errorCode, String description, String failingUrl) {
			events.add("error " + errorCode + " " + failingUrl);
		}
	}

	@Test
	public void dashboardOpensPlatformPagesAndItsCloseMessageLoadsTheCallbackUrl() throws Exception {
		signInBeforeLaunch();
		launch(null);
		app.findViewById(R.id.dashboardButton).performClick();
		ShadowActivity.IntentForResult dashboard = shadowOf(app).getNextStartedActivityForResult();
		// The dashboard is started for result with request code 1; its result is fed back later in
		// this test.
		assertEquals(1, dashboard.requestCode);
		assertEquals(Url.getPfUrl() + "?action=dashboard&app_id=10000", dashboard.intent.getStringExtra("url"));
		// Cleared so the next lookup finds the notification board intent rather than the dashboard
		// one.
		shadowOf(app).clearNextStartedActivities();
		Bar bar = new Bar(app);
		bar.setWebView(app.mWebView);
		bar.launchNotificationboard();
		assertEquals(Url.getPfUrl() + "?action=notification_board&app_id=10000",
				shadowOf(app).getNextStartedActivity().getStringExtra("url"));
		// With no active network, launchDashboard starts nothing and only shows the
		// connection-error toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		bar.launchDashboard();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.gree_alert_connection_error_message), ShadowToast.getTextOfLatestToast());

		DashboardActivity board = Robolectric.buildActivity(DashboardActivity.class, dashboard.intent).setup().get();
		WebView page = Browser.find(board.getWindow().getDecorView(), WebView.class);
		assertEquals(dashboard.intent.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
		// A platform URL inside the dashboard is not overridden, so it stays in the dashboard's
		// own web view.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Url.getPfUrl() + "?action=top"));
		((CommandInterface) shadowOf(page).getJavascriptInterface(CommandInterface.JS_INTERFACE_NAME))
				.executeCommand("close", "{\"callback_url\": \"" + GAME + "after\"}");
		Await.until(board::isFinishing);
		// The dashboard's close command put the callback URL in its result, and delivering that
		// result makes the app load the URL.
		shadowOf(app).receiveResult(dashboard.intent, shadowOf(board).getResultCode(), shadowOf(board).getResultIntent());
		assertEquals(GAME + "after", loaded());
	}

	@Test
	public void pageEventsReachStatusBarUrlViewerCustomBarsProgressAndPrompt() throws Exception {
		signInBeforeLaunch();
		launch(null);
		Bar bar = new Bar(app);
		bar.setWebView(app.mWebView);
		// Installing the bar as the static top bar is what routes the activity's page events to
		// it.
		WebViewAppActivity.mTopCustomBar = bar;
		WebView web = app.mWebView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, GAME + "a", null);
		client.onPageFinished(web, GAME + "a");
		client.onReceivedError(web, -2, "offline", GAME + "b");
		// Start, finish and error reach the bar in order. The error carries the code and the
		// failing URL.
		assertEquals("[started " + GAME + "a, finished " + GAME + "a, error -2 " + GAME + "b]", bar.events.toString());
		// The URL text shows the started page "a", not the failing "b".
		assertEquals(GAME + "a", ((TextView) app.findViewById(R.id.currentUrl)).getText().toString());

		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		ProgressBar progress = (ProgressBar) app.findViewById(R.id.progressBar);
		// Progress below 100 shows the bar with that value, and 100 hides it.
		chrome.onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(40, progress.getProgress());
		chrome.onProgressChanged(web, 100);
		assertEquals(View.GONE, progress.getVisibility());

		final List<String> answers = new ArrayList<String>();
		// The callback writes origin, allow and retain as one string, so "truetrue" means both
		// flags were true.
		chrome.onGeolocationPermissionsShowPrompt(GAME, (origin, allow, retain) -> answers.add(origin + allow + retain));
		GeolocationPermissionsPrompt prompt = app.getGeolocationPermissionsPrompt();
		assertEquals(View.VISIBLE, prompt.getVisibility());
		assertTrue(((TextView) prompt.findViewById(R.id.geolocation_permissions_prompt_message)).getText()
				.toString().startsWith(GAME));
		prompt.findViewById(R.id.geolocation_permissions_prompt_share_button).performClick();
		// Share answers allow and retain with true and hides the prompt.
		assertEquals("[" + GAME + "truetrue]", answers.toString());
		assertEquals(View.GONE, prompt.getVisibility());
	}

	private long footerRequests() {
		// Counts only requests with action ggp_footer_get, so other platform traffic is ignored.
		return server.requests.stream().filter(r -> "ggp_footer_get".equals(r.query.get("action"))).count();
	}

	/**
	 * A footer line counts as having an image when either its left or right image view is visible,
	 * since each item picks one side.
	 */
	private static boolean hasImage(View line) {
		return line.findViewById(R.id.footer_text_image_left).getVisibility() == View.VISIBLE
				|| line.findViewById(R.id.footer_text_image_right).getVisibility() == View.VISIBLE;
	}

	@Test
	public void nativeFooterShowsThePlatformsLinksAndBannersWithoutInlineFrame() throws Exception {
		signInBeforeLaunch();
		launch(null);
		// The footer request runs in the background. The sleep then idle lets its answer reach the
		// main thread before the layout is checked.
		Await.until(() -> footerRequests() == 1);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WebViewAppInfo.getGreePfUrl(), loaded());
		// With the stub's default footer only the web view is in the area, so no footer is added.
		assertEquals(1, ((ViewGroup) app.findViewById(R.id.webviewapp_area)).getChildCount());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A tiny real PNG, so the image endpoints return something decodable.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		CoreEndpoints.images.put("/img/link.png", png.toByteArray());
		CoreEndpoints.images.put("/img/icon.png", png.toByteArray());
		String img = Url.getPfUrl() + "img/";
		// One-second update interval, a background colour, and two items: "Top" with its image on
		// the left and "News" with its image on the right.
		CoreEndpoints.footers.put("10000", "{\"visible\":true,\"banner_visible\":true,\"update_interval\":1,"
				+ "\"color\":{\"background\":\"#102030\"},\"items\":[{\"image_url\":\"" + img + "link.png\","
				+ "\"text\":\"Top\",\"command\":\"top()\",\"image_position\":\"left\",\"font_size\":\"small\"},"
				+ "{\"image_url\":\"" + img + "link.png\",\"text\":\"News\",\"command\":\"news()\","
				+ "\"image_position\":\"right\",\"font_size\":\"large\"}]}");
		CoreEndpoints.banners.put("10000", "{\"items\":[{\"icon\":\"new\",\"image_url\":\"" + img + "icon.png\","
				+ "\"app_id\":\"20000\"},{\"icon\":\"\",\"image_url\":\"" + img + "icon.png\",\"app_id\":\"20001\"}]}");
		CoreData.put("enableInlineFrame", "true");
		launch(null);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// With inline frames on, the launch asks for no footer, so the count stays at 1.
		assertEquals(1, footerRequests());

		CoreData.put("enableInlineFrame", "false");
		launch(null);
		ViewGroup area = (ViewGroup) app.findViewById(R.id.webviewapp_area);
		// The footer becomes the area's second child, with a banner row plus one line per item (3
		// children). The wait also covers the images that load after the text.
		Await.until(() -> area.getChildCount() == 2 && ((ViewGroup) area.getChildAt(1)).getChildCount() == 3
				&& hasImage(((ViewGroup) area.getChildAt(1)).getChildAt(1))
				&& hasImage(((ViewGroup) area.getChildAt(1)).getChildAt(2)));
		ViewGroup footer = (ViewGroup) area.getChildAt(1);
		assertEquals(Color.parseColor("#102030"), ((ColorDrawable) footer.getBackground()).getColor());
		ViewGroup banners = (ViewGroup) footer.getChildAt(0);
		assertEquals(2, banners.getChildCount());
		// A banner whose icon is "new" shows that text as its badge.
		assertEquals("new", ((TextView) banners.getChildAt(0).findViewById(R.id.migrate_badge_icon)).getText());
		TextView top = (TextView) ((ViewGroup) footer.getChildAt(1)).getChildAt(1);
		assertEquals("News", ((TextView) ((ViewGroup) footer.getChildAt(2)).getChildAt(1)).getText());

		top.performClick();
		// Clicking a link runs its command in the page as a javascript: URL.
		assertEquals("javascript:top()", loaded());
		shadowOf(app).clearNextStartedActivities();
		((ViewGroup) banners.getChildAt(1)).getChildAt(0).performClick();
		// A banner click opens the apps page for that banner's app id, with footer parameters
		// naming this app as the source.
		assertEquals(Url.getAppsUrl() + "20001?webview_footer=1&from_ggpfooter=10000&app_code=GWAAR000001",
				shadowOf(app).getNextStartedActivityForResult().intent.getStringExtra("url"));
	}

	@Test
	public void statusBarShowsThePlatformsUnreadCountForTheSignedInUser() throws Exception {
		// Each page start asks the platform for the unread badge count of the signed-in user.
		NotificationEndpoints feed = NotificationEndpoints.install(server);
		signInBeforeLaunch();
		launch(null);
		WebViewClient client = shadowOf(app.mWebView).getWebViewClient();
		TextView count = (TextView) app.findViewById(R.id.budgecount);
		client.onPageStarted(app.mWebView, GAME, null);
		Await.until(() -> badgeRequests() == 1);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// No unread entries keeps the count hidden.
		assertEquals(View.GONE, count.getVisibility());

		feed.addEntry("invite", "i1", "2026-12-01 09:30:00", null);
		feed.addEntry("friend", "f1", "2026-12-02 10:00:00", null);
		client.onPageStarted(app.mWebView, GAME, null);
		// Two new entries make the next page start show "2".
		Await.until(() -> "2".equals(count.getText().toString()));
		assertEquals(View.VISIBLE, count.getVisibility());

		Injector.getInstance(IAuthorizer.class).logout();
		client.onPageStarted(app.mWebView, GAME, null);
		Thread.sleep(200);
		// After logout a page start sends no badge request, so the count stays at 2.
		assertEquals(2, badgeRequests());
	}

	private long badgeRequests() {
		// Matches on the badge path only, whatever the query.
		return server.requests.stream().filter(r -> r.path.endsWith("/badge/@app/@self")).count();
	}

	@Test
	public void pageAskingForSignInComesBackToThePageAndNavigationWaitsForTheNetwork() throws Exception {
		signInBeforeLaunch();
		launch(null);
		WebView web = app.mWebView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		web.loadUrl(GAME + "mypage");
		// Cookies are cleared so that the wait for a cookie below can only end once sign-in has
		// run again.
		CookieManager.getInstance().removeAllCookies(null);
		// The start-authorization scheme is handled by the app (true), which opens the authorize
		// popup.
		assertTrue(client.shouldOverrideUrlLoading(web, Scheme.getStartAuthorizationScheme() + "?from=page"));
		approve();
		Await.until(() -> CookieManager.getInstance().getCookie(Url.getCookieDomain()) != null);
		// After sign-in the page that asked for it, not the game page, is loaded again.
		assertEquals(GAME + "mypage", shadowOf(web).getLastLoadedUrl());

		// With a network, an ordinary page link is left to the web view.
		assertFalse(client.shouldOverrideUrlLoading(web, GAME + "next"));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The first navigation with no network is intercepted. After that the check stays off, so
		// the next navigation passes until setNetworkCheck(true) turns it on again.
		assertTrue(client.shouldOverrideUrlLoading(web, GAME + "next"));
		assertFalse(client.shouldOverrideUrlLoading(web, GAME + "next"));
		((WebViewAppWebViewClient) client).setNetworkCheck(true);
		assertTrue(client.shouldOverrideUrlLoading(web, GAME + "next"));
	}
}
