/*
 * Tests the calls a loaded game page makes into the app and the app's answers. It covers JSON
 * commands through the CommandInterface bridge (navigation bar, sound, logout, upgrade), the
 * "android" bridge object, context-menu image download into MediaStore, and the reload broadcast.
 * setUp signs in first, so the activity opens straight on the game page. ShadowMediaPlayer gives
 * every sound a 10 s length and appends each created player to players, so tests refer to players
 * by creation order. Commands answer by loading a "javascript:callback(json)" URL, which call
 * waits for and parses. Sound commands run on separate BGM and SE handler threads, so bgmBarrier
 * is used before checking player state.
 */
package net.talveren.asdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.appAdForce.android.AdManager;
import jp.talveren.android.pf.greeapp1604.TraAndroidActivity;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.stub.CoreEndpoints;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.stub.SignInEndpoints;
import net.talveren.asdk.testsupport.Await;
import net.talveren.asdk.testsupport.Browser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The game page's calls into the app: commands, sound, the "android" bridge, image download, reload. */
@RunWith(RobolectricTestRunner.class)
public class WebViewAppCommandsTest {
	static final String GAME = WebViewAppActivityTest.GAME;

	private PlatformServer server;
	private ActivityController<TraAndroidActivity> controller;
	private TraAndroidActivity app;
	/**
	 * Filled by the create listener in the order the app creates players, so index 0 is the first
	 * player any test makes.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Gives every call a new callback name, so an earlier answer still shown as the last URL
	 * cannot satisfy the wait.
	 */
	private int callbacks = 0;

	@Before
	public void setUp() throws Exception {
		server = PlatformServer.start();
		CoreEndpoints.install(server);
		SignInEndpoints.install(server);
		AdManager.CALLS.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		WebViewAppActivityTest.signInBeforeLaunch();
		controller = Robolectric.buildActivity(TraAndroidActivity.class).setup();
		app = controller.get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String loaded() {
		return shadowOf(app.mWebView).getLastLoadedUrl();
	}

	/**
	 * Calls the bridge object registered on the web view directly, as page script would.
	 */
	private void command(String name, String params) {
		CommandInterface bridge = (CommandInterface) shadowOf(app.mWebView)
				.getJavascriptInterface(CommandInterface.JS_INTERFACE_NAME);
		bridge.executeCommand(name, params);
	}

	/** Sends the command with a new callback name and returns what the app answered through it. */
	private JSONObject call(String name, String params) throws Exception {
		// The callback key is inserted before every "}", so params must be flat JSON with a single
		// closing brace. For example, the first call turns {"a": 1} into {"a": 1, "callback":
		// "cb1"}.
		final String callback = "cb" + (++callbacks);
		command(name, params.replace("}", ", \"callback\": \"" + callback + "\"}"));
		final String prefix = "javascript:" + callback + "(";
		Await.until(() -> loaded() != null && loaded().startsWith(prefix));
		// Strips the "javascript:cbN(" prefix and the final ")" to leave the JSON answer.
		return new JSONObject(loaded().substring(prefix.length(), loaded().length() - 1));
	}

	private String sound(String params) throws Exception {
		JSONObject answer = call("control_sound", params);
		// A failed answer carries its reason at param.data.errorMessage.
		return "success".equals(answer.getString("result")) ? "success"
				: answer.getJSONObject("param").getJSONObject("data").getString("errorMessage");
	}

	/** Returns once the BGM thread has run everything posted before. */
	private void bgmBarrier() throws Exception {
		// "barrier" is not a valid action, so the expected answer is "invalid parameter". A
		// different answer fails the test.
		assertEquals("invalid parameter", sound("{\"type\": \"BGM\", \"action\": \"barrier\"}"));
	}

	private static ShadowMediaPlayer.State state(MediaPlayer player) {
		return shadowOf(player).getState();
	}

	@Test
	public void showNavigationBarCommand() {
		// Without animation, idling the main looper once is enough to show the bar. The animated
		// hide needs a second of looper time.
		command("show_wa_navigation_bar", "{\"visible\": true, \"animation\": false}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, app.mWebViewNavigationBar.getVisibility());
		command("show_wa_navigation_bar", "{\"visible\": false, \"animation\": true}");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, app.mWebViewNavigationBar.getVisibility());
	}

	@Test
	public void controlSoundPlaysAndStopsBgmAndSe() throws Exception {
		assertEquals("success", sound("{\"type\": \"BGM\", \"action\": \"play\", \"name\": \"sample_sound\","
				+ " \"volume\": \"0.5\", \"duration\": \"0.2\"}"));
		MediaPlayer bgm = players.get(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, state(bgm));
		assertTrue(bgm.isLooping());
		assertEquals(0.5f, shadowOf(bgm).getLeftVolume(), 0.001f);
		// A stop with a duration lowers the volume to 0 before the player ends, so the wait is for
		// END.
		command("control_sound", "{\"type\": \"BGM\", \"action\": \"stop\", \"duration\": \"0.1\"}");
		Await.until(() -> state(bgm) == ShadowMediaPlayer.State.END);
		assertEquals(0f, shadowOf(bgm).getLeftVolume(), 0.001f);
		assertEquals("success", sound("{\"type\": \"BGM\", \"action\": \"play\", \"name\": \"sample_sound\"}"));
		command("control_sound", "{\"type\": \"BGM\", \"action\": \"stop\"}");
		// A stop without a duration ends the player at once, with volume still 1, once the BGM
		// thread has run.
		bgmBarrier();
		assertEquals(ShadowMediaPlayer.State.END, state(players.get(1)));
		assertEquals(1f, shadowOf(players.get(1)).getLeftVolume(), 0.001f);

		String se = "{\"type\": \"SE\", \"action\": \"play\", \"name\": \"sample_sound\"}";
		// Four SE plays succeed, each with its own player, numbered 2 to 5.
		for (int i = 0; i < 4; i++) {
			assertEquals("success", sound(se));
		}
		assertFalse(players.get(2).isLooping());
		// A fifth concurrent SE is refused, so there are four SE channels.
		assertEquals("exceeded SE channels", sound(se));
		// Completing one SE ends its player and frees a channel for the next play.
		shadowOf(players.get(3)).invokeCompletionListener();
		assertEquals(ShadowMediaPlayer.State.END, state(players.get(3)));
		assertEquals("success", sound(se));
		// SE stop ends the running SE players, including player 2.
		command("control_sound", "{\"type\": \"SE\", \"action\": \"stop\"}");
		assertEquals("success", sound(se));
		assertEquals(ShadowMediaPlayer.State.END, state(players.get(2)));

		// the BGM and SE threads end with the activity
		List<Thread> threads = new ArrayList<Thread>();
		for (String name : new String[] {"soundBgmEventHandler", "soundSeEventHandler"}) {
			// The handlers are private, so reflection reads them to reach their looper threads.
			Field handler = WebViewAppActivity.class.getDeclaredField(name);
			handler.setAccessible(true);
			threads.add(((Handler) handler.get(app)).getLooper().getThread());
		}
		controller.pause().stop().destroy();
		for (Thread thread : threads) {
			// Destroying the activity must quit both threads. Each gets up to 5 s before the test
			// fails.
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void controlSoundRejectsBadParameters() throws Exception {
		String play = "{\"type\": \"BGM\", \"action\": \"play\", \"name\": \"sample_sound\", ";
		// Rejected: an unknown type, pause for SE, volume above 1, loop -2, and a negative
		// duration.
		assertEquals("invalid parameter", sound("{\"type\": \"VOICE\", \"action\": \"play\"}"));
		assertEquals("invalid parameter", sound("{\"type\": \"SE\", \"action\": \"pause\"}"));
		assertEquals("invalid parameter", sound(play + "\"volume\": \"1.5\"}"));
		assertEquals("invalid parameter", sound(play + "\"loop\": \"-2\"}"));
		assertEquals("invalid parameter", sound(play + "\"duration\": \"-1\"}"));
		// Names that contain a path are refused before any file lookup, and an unknown name gives
		// "file not found".
		assertEquals("invalid file name pattern", sound("{\"type\": \"SE\", \"action\": \"play\", \"name\": \"../a\"}"));
		assertEquals("file not found", sound("{\"type\": \"BGM\", \"action\": \"play\", \"name\": \"no_such\"}"));
	}

	@Test
	public void bgmFadesWithPauseResumeAndScreenAndPlaysItsLoopCount() throws Exception {
		assertEquals("success", sound("{\"type\": \"BGM\", \"action\": \"play\", \"name\": \"sample_sound\","
				+ " \"volume\": \"0.8\", \"loop\": \"2\"}"));
		MediaPlayer bgm = players.get(0);
		assertFalse(bgm.isLooping());
		// Pausing the activity pauses the BGM at volume 0, and resuming restores the requested
		// 0.8.
		controller.pause();
		bgmBarrier();
		assertEquals(ShadowMediaPlayer.State.PAUSED, state(bgm));
		assertEquals(0f, shadowOf(bgm).getLeftVolume(), 0.001f);
		controller.resume();
		bgmBarrier();
		assertEquals(ShadowMediaPlayer.State.STARTED, state(bgm));
		assertEquals(0.8f, shadowOf(bgm).getLeftVolume(), 0.001f);

		controller.pause();
		// If the screen goes off while paused, resume alone does not restart BGM; it waits for the
		// user-present broadcast.
		screen(Intent.ACTION_SCREEN_OFF);
		controller.resume();
		bgmBarrier();
		assertEquals(ShadowMediaPlayer.State.PAUSED, state(bgm));
		screen(Intent.ACTION_USER_PRESENT);
		assertEquals(ShadowMediaPlayer.State.STARTED, state(bgm));
		assertEquals(0.8f, shadowOf(bgm).getLeftVolume(), 0.001f);

		// Screen off while resumed, followed by pause, leaves BGM playing at full requested
		// volume.
		screen(Intent.ACTION_SCREEN_OFF);
		controller.pause();
		bgmBarrier();
		assertEquals(ShadowMediaPlayer.State.STARTED, state(bgm));
		assertEquals(0.8f, shadowOf(bgm).getLeftVolume(), 0.001f);

		// The first completion replays the track and the second ends it, matching the loop count
		// of 2.
		shadowOf(bgm).invokeCompletionListener();
		assertEquals(ShadowMediaPlayer.State.STARTED, state(bgm));
		shadowOf(bgm).invokeCompletionListener();
		assertEquals(ShadowMediaPlayer.State.END, state(bgm));
	}

	private void screen(String action) throws Exception {
		// The main looper runs the receiver, then the barrier waits for the BGM thread to act on
		// it.
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		bgmBarrier();
	}

	@Test
	public void logoutSignsOutAndSignsInAgain() throws Exception {
		String oldToken = Authorizer.getOAuthAccessToken();
		app.mWebView.loadUrl(GAME + "mypage");
		// Logout signs out and opens sign-in again. Approval issues a new token, clears the web
		// view history and reloads the game page.
		command("logout", "{}");
		Await.until(() -> !Authorizer.isAuthorized() && Browser.popup() != null);
		WebViewAppActivityTest.approve();
		Await.until(() -> WebViewAppInfo.getGreePfUrl().equals(loaded()));
		assertTrue(shadowOf(app.mWebView).wasClearHistoryCalled());
		assertTrue(Authorizer.isAuthorized());
		assertNotEquals(oldToken, Authorizer.getOAuthAccessToken());
	}

	@Test
	public void needUpgradeAnswersSuccessWithTheCallbackUrlOrFail() throws Exception {
		// The upgrade popup's redirect completes the upgrade: the page gets success with its
		// callback_url, and the stub records grade 2 for user 1001.
		command("need_upgrade", "{\"target_grade\": \"2\", \"service_code\": \"svc01\", \"callback\": \"up\","
				+ " \"callback_url\": \"" + GAME + "upgraded\"}");
		Await.until(() -> Browser.popupWebView() != null);
		Browser.followRedirect(Browser.popupWebView());
		Await.until(() -> loaded().startsWith("javascript:up("));
		JSONObject answer = new JSONObject(loaded().substring("javascript:up(".length(), loaded().length() - 1));
		assertEquals("success", answer.getString("result"));
		assertEquals(GAME + "upgraded", answer.getString("callback_url"));
		assertEquals(2, server.users.get("1001").get("grade"));

		// With the stub answering cancel, the answer is only {"result":"fail"}, with no
		// callback_url.
		SignInEndpoints.upgradeResult = "cancel";
		command("need_upgrade", "{\"target_grade\": \"3\", \"callback\": \"up2\"}");
		Await.until(() -> Browser.popupWebView() != null);
		Browser.followRedirect(Browser.popupWebView());
		Await.until(() -> loaded().startsWith("javascript:up2("));
		assertEquals("javascript:up2({\"result\":\"fail\"})", loaded());
	}

	@Test
	public void androidBridge() throws Exception {
		TraAndroidActivity.JSObject bridge =
				(TraAndroidActivity.JSObject) shadowOf(app.mWebView).getJavascriptInterface("android");
		// showButton changes visibility from the page's thread, so the test waits for it.
		bridge.showButton(true);
		Await.until(() -> app.mWebViewNavigationBar.getVisibility() == View.VISIBLE);
		bridge.showButton(false);
		Await.until(() -> app.mWebViewNavigationBar.getVisibility() == View.GONE);

		String header = app.getString(jp.talveren.android.pf.greeapp1604.R.string.url_redirect_action_header);
		// Version "1.0" loads the platform page, while "1.1" and "1.0.1" load the target behind
		// the redirect header with "=true" appended.
		bridge.checkBuildVersion("1.0", GAME + "store");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WebViewAppInfo.getGreePfUrl(), loaded());
		bridge.checkBuildVersion("1.1", GAME + "store");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(header + GAME + "store=true", loaded());
		bridge.checkBuildVersion("1.0.1", GAME + "update");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(header + GAME + "update=true", loaded());
		// redirectUrl loads its URL in the same header-plus-"=true" form.
		bridge.redirectUrl(GAME + "event");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(header + GAME + "event=true", loaded());

		// Opens a mailto SENDTO intent carrying the subject and body as extras.
		bridge.executeMailApp("support@talveren.jp", "Hello", "Body");
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@talveren.jp", mail.getDataString());
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
		// Hands the URL to another app with a VIEW intent instead of loading it in the web view.
		bridge.loadIntentUrl(GAME + "outside");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(GAME + "outside", view.getDataString());

		bridge.exitApplication();
		Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Negative on the exit dialog keeps the app running. The reset makes the next wait see
		// only the new dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.isFinishing());
		ShadowAlertDialog.reset();
		bridge.exitApplication();
		Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());

		bridge.foxPayment("purchase", "coin100", 120.0, 2);
		// foxPayment forwards event name, item, price and count to the ad library's sendEvent in
		// that order.
		assertEquals("sendEvent purchase coin100 120.0 2", AdManager.CALLS.get(AdManager.CALLS.size() - 1));
	}

	private ContextMenuBuilder contextMenu(int type, String url) {
		WebView web = app.mWebView;
		// The context menu is built from the web view's hit-test result, so that is set first.
		shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(type, url));
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		app.onCreateContextMenu(menu, web, null);
		return menu;
	}

	@Test
	public void imageContextMenuViewsAndDownloadsIntoTheMediaStore() throws Exception {
		CoreEndpoints.images.put("/img/cat.png", new byte[] {1, 2, 3});
		String image = Url.getPfUrl() + "img/cat.png";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The MediaStore row inserted first is expected to get id 1, and its bytes go to this
		// stream.
		shadowOf(app.getContentResolver()).registerOutputStream(
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), file);
		ContextMenuBuilder menu = contextMenu(WebView.HitTestResult.IMAGE_TYPE, image);
		assertEquals(image, menu.getHeaderTitle().toString());
		assertEquals(image, menu.findItem(R.id.view_image_context_menu_id).getIntent().getDataString());
		menu.performIdentifierAction(R.id.download_context_menu_id, 0);
		// A progress dialog shows while the image downloads and is dismissed when the completion
		// toast appears.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Await.until(() -> app.getString(R.string.download_complete_msg).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		ContentValues saved = inserts.get(inserts.size() - 1).getContentValues();
		// The display name is the last URL segment, and the MIME type comes from the image.
		assertEquals("cat.png", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		assertEquals("image/png", saved.getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertEquals("[1, 2, 3]", Arrays.toString(file.toByteArray()));

		// a linked image, as WebView reports it
		CoreEndpoints.images.put("/img/dog.png", new byte[] {4, 5});
		String linked = Url.getPfUrl() + "img/dog.png";
		file.reset();
		shadowOf(app.getContentResolver()).registerOutputStream(
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), file);
		// For an image inside a link, the menu offers viewing the image URL reported by the hit
		// test.
		menu = contextMenu(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, linked);
		assertTrue(menu.findItem(R.id.view_image_context_menu_id).isVisible());
		assertEquals(linked, menu.findItem(R.id.view_image_context_menu_id).getIntent().getDataString());
		ShadowToast.reset();
		menu.performIdentifierAction(R.id.download_context_menu_id, 0);
		Await.until(() -> app.getString(R.string.download_complete_msg).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[4, 5]", Arrays.toString(file.toByteArray()));

		// A missing image on the server ends in the download-error toast.
		contextMenu(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, Url.getPfUrl() + "img/gone.png")
				.performIdentifierAction(R.id.download_context_menu_id, 0);
		ShadowToast.reset();
		Await.until(() -> app.getString(R.string.download_error_msg).equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		// A data: URL also ends in the error toast, shown on the main looper.
		contextMenu(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,AAAA")
				.performIdentifierAction(R.id.download_context_menu_id, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.download_error_msg), ShadowToast.getTextOfLatestToast());

		// With no external storage, download shows an alert naming the file instead of
		// downloading.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(WebView.HitTestResult.IMAGE_TYPE, image).performIdentifierAction(R.id.download_context_menu_id, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.download_no_sdcard_dlg_msg, "cat.png"),
				shadowOf(dialog).getMessage().toString());

		// A plain link offers no download, and an unknown hit type gives an empty menu.
		assertFalse(contextMenu(WebView.HitTestResult.SRC_ANCHOR_TYPE, GAME)
				.findItem(R.id.download_context_menu_id).isVisible());
		assertEquals(0, contextMenu(WebView.HitTestResult.UNKNOWN_TYPE, null).size());
	}

	@Test
	public void reloadBroadcastReloadsThePage() {
		// A SEND broadcast with this type is what the activity treats as a reload request.
		app.sendBroadcast(new Intent(Intent.ACTION_SEND).setType("GREEApp/Reload"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(app.mWebView).getReloadInvocations());
	}
}
