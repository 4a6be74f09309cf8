/*
 * Hosts a web application in a WebViewAppWebView and drives it through login, page loading and
 * commands sent from page scripts. onCreate reads CoreData flags (inline frame, native footer,
 * progress, custom bars), picks the layout and wires the web view. It then calls authLogin, which
 * either opens a login path or goes straight to startWebApplication to set cookies and load the
 * home page, a POST start page or a deep-link URL. Page commands reach OnCommandListener, which
 * plays background music and sound effects on two looper threads shared with the lifecycle
 * callbacks and a screen broadcast receiver. In non-iframe mode a NativeFooter builds banner icons
 * and text links from FooterLoader settings and refreshes the banners on its own looper thread.
 */
package net.talveren.asdk.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.Session;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.wallet.Deposit;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is implementation of default behavior.
 *
 */
public class WebViewAppActivity extends Activity
	implements View.OnCreateContextMenuListener,
		WebViewAppNavigationButtonManager.NavigationButtonManagerListener,
		WebViewAppWebViewClient.OnWebViewClientListener {
	private static final String TAG = WebViewAppActivity.class.getSimpleName();

	private final String GREEAPP_SCHEME = "greeapp"
			+ CoreData.get("applicationId") + "://start";

	private final String GREEAPPOPEN_SCHEME = "greeappopen"
			+ CoreData.get("applicationId") + "://start";

	/**
	 * Static, so the bar views outlive one activity instance; onDestroy removes them from their
	 * containers, because a View that still has a parent cannot be added to another one.
	 */
	protected static WebViewAppCustomBarBase mTopCustomBar = null;
	protected static WebViewAppCustomBarBase mBottomCustomBar = null;

	// Target SDK version
	private final String TARGET_SDK_VERSION = "3.6.20";
	/**
	 * Size of mSEManagers: at most four sound effects can be held at once, and a fifth play
	 * request while all four slots still hold a live player is answered with "exceeded SE
	 * channels".
	 */
	private final int WA_MAX_SE_MANAGER = 4;

	// SoundManager instance
	private WebViewAppSoundManager mSoundManager = null;
	private WebViewAppSoundManager mSEManagers[] = new WebViewAppSoundManager[WA_MAX_SE_MANAGER];

	/**
	 * Both flags are only written inside runnables on the BGM handler thread (screen receiver,
	 * onPause, onResume), the same thread that runs BGM commands, so they are read and written on
	 * one thread.
	 */
	private boolean isSleep = false;
	private boolean isActivityBackground = false;

	private Handler mUiHandler = null;
	/**
	 * Handlers of the two looper threads started at the end of onCreate; they stay null until
	 * those threads run, and onDestroy quits their loopers.
	 */
	private Handler soundBgmEventHandler;
	private Handler soundSeEventHandler;
	private Animation mAnimation = null;

	/**
	 * Keeps background music in step with the screen: screen-off only marks isSleep, while
	 * unlocking (ACTION_USER_PRESENT) clears it and resumes the music with a fade-in, all on the
	 * BGM thread.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			// Events that arrive before the BGM thread has created its handler are dropped.
			if (soundBgmEventHandler == null) {
				return;
			}
			if (action.equals(Intent.ACTION_USER_PRESENT)) {
				soundBgmEventHandler.post(new Runnable() {
					@Override
					public void run() {
						// Music resumes here only while the activity is in the foreground; if it
						// is in the background, isSleep is still cleared so onResume does the
						// fade-in later.
						if (mSoundManager != null
								&& !isActivityBackground) {
							// Starts from silence and fades in over 1.0, the same ramp onResume
							// uses.
							mSoundManager.soundSetVolume(0.0f, 0.0f);
							mSoundManager.setFadeInDuration(1.0f);
							mSoundManager.soundResume();
							mSoundManager.soundFadeIn();
						}
						isSleep = false;
					}
				});
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// do nothing
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				soundBgmEventHandler.post(new Runnable() {
					@Override
					public void run() {
						isSleep = true;
					}
				});
			}
		}
	};

	// UIs(Common)
	protected WebViewAppWebView mWebView = null;
	protected WebViewAppStatusBar mWebViewStatusBar = null;
	protected LinearLayout mWebViewNavigationBar = null;
	protected TextView mMarginArea = null;
	protected TextView mCurrentUrlViewer = null;
	protected GeolocationPermissionsPrompt mPrompt = null;
	protected WebViewAppNavigationButtonManager mNaviButtonManager = null;
	/**
	 * Off unless CoreData enables it; when on, onStop pauses the web view and onRestart resumes
	 * it.
	 */
	private boolean mIsEnableStopJSTimerInBackground = Boolean
			.parseBoolean(CoreData
					.get("enableStopJSTimerInBackground", "false"));

	// LocalData
	private boolean isNoIframe = false;
	private boolean isPostType = false;
	private boolean isNoFooter = false;
	/**
	 * Set while the deposit popup is open; it blocks a second popup, and the next window-focus
	 * gain seen in setUpWebView runs the saved deposit callback and clears it.
	 */
	private boolean isDeposit = false;
	private OnCommandListener mCommandListener = null;
	/**
	 * Set by any touch on the web view and cleared by onPageStarted in footer mode; onPageFinished
	 * skips its scroll-to-top while it is set.
	 */
	private boolean isScrolling = false;
	/**
	 * Layout id passed to initNavigationButtonManager; 0 means addNavigationBar adds no buttons.
	 */
	private int mNaviBarResourceId = 0;
	private NativeFooter mFooter;

	/**
	 * Request code for the custom login activity, drawn once per class load from about 5 up to
	 * Integer.MAX_VALUE; e.g. Math.random() of 0.5 gives (2147483642 * 0.5) + 5 = 1073741826.
	 */
	private static final int WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN =
			(int) ((Integer.MAX_VALUE - 5) * Math.random() + 5);

	// UIs(Native Footer)
	private class NativeFooter {
		FooterLoader loader = null;
		LayoutInflater inflater = null;
		LinearLayout areaLayout = null;
		LinearLayout footer_layout_root = null;
		LinearLayout bar = null;
		LinearLayout.LayoutParams paramsLayout = null;
		Handler FooterHandler = null;
		/**
		 * hasRunnable is true while a refresh is queued, so postLooper never queues two; isReady
		 * is set once settings can be shown, isShow once the footer is attached to areaLayout, and
		 * isDown while a text link is pressed.
		 */
		boolean hasRunnable = false;
		boolean isReady = false;
		boolean isShow = false;
		boolean isDown = false;

		// Runnable starts loadBannerSettings()
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// A run that finds the flag already cleared by removeLooper loads nothing; either
				// way the flag is reset so the next postLooper can queue again.
				if (hasRunnable) {
					loader.loadBannerSettings();
				}
				hasRunnable = false;
			}
		};

		/**
		 * Message codes for FooterHandler: STOP cancels the queued refresh, START and RESUME queue
		 * one if none is pending.
		 */
		final int LOOP_START = 0;
		final int LOOP_STOP = 1;
		final int LOOP_RESUME = 2;
		/**
		 * Default colors used whenever the footer settings omit a color or give one that
		 * Color.parseColor rejects.
		 */
		final String FTER_BAK_COLOR = "#F1F2F3";
		final String LINE_BAK_COLOR = "#FFFFFF";
		final String LINE_TXT_COLOR = "#334455";
		final String LINE_PRS_BAK_C = "#00A7E8";
		final String LINE_PRS_TXT_C = "#F7F8F9";

		// Map of TextView, updating
		private Map<String, TextView> mTextLine;

		public NativeFooter() {
			inflater =
					(LayoutInflater) WebViewAppActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			areaLayout =
					(LinearLayout) WebViewAppActivity.this
							.findViewById(R.id.webviewapp_area);
			footer_layout_root =
					(LinearLayout) inflater.inflate(
							R.layout.webviewapp_footer_layout, null);
			bar =
					(LinearLayout) inflater.inflate(
							R.layout.footer_migrate_area_layout, null);
			paramsLayout =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
			// Margins in pixels around the banner bar; the same params object is later reused for
			// every text line.
			paramsLayout.setMargins(10, 5, 10, 5);
			bar.setLayoutParams(paramsLayout);
			mTextLine = new HashMap<String, TextView>();

			// Start Looper
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					FooterHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == LOOP_STOP) {
								removeLooper();
							} else if (msg.what == LOOP_RESUME
									|| msg.what == LOOP_START) {
								if (loader != null) {
									postLooper();
								}
							}
						}
					};
					Looper.loop();
				}
			}).start();

			// Set FooterListener to FooterLoader
			loader = new FooterLoader();
			loader.setFooterListener(new FooterLoader.FooterListener() {
				@Override
				public void OnFooterVisibleChanged(boolean visible) {
					// Only a visible footer is built: with banners the chain continues through
					// OnTookBannerInfo and OnBannerIconDownloaded, otherwise the text links are
					// shown straight away.
					if (loader.getFooterSetting() != null) {
						if (loader.getFooterSetting().visible) {
							if (loader.getFooterSetting().banner_visible) {
								loader.loadBannerSettings();
							} else {
								isReady = true;
								clearFooter();
								showTextLine();
								showFooter();
							}
						}
					}
				}
				
				@Override
				public void OnTookBannerInfo() {
					loader.loadBannerIcon();
				}

				@Override
				public void OnBannerIconDownloaded() {
					// Rebuilds from scratch (icons, then text links), queues the next periodic
					// refresh, then attaches; isReady must be set before showFooter or the footer
					// would not be attached.
					clearFooter();
					showBannerIcon();
					showTextLine();
					postLooper();
					isReady = true;
					showFooter();
				}
			});

		}

		// stop loading banner info
		private void removeLooper() {
			if (FooterHandler != null) {
				FooterHandler.removeCallbacks(runnable);
				hasRunnable = false;
			}
		}

		// start loading banner info
		private void postLooper() {
			// Queues one delayed refresh when settings exist and none is pending; e.g.
			// update_interval 60 runs loadBannerSettings after 60000 ms, and because
			// OnBannerIconDownloaded calls this again, each refresh schedules the next.
			if (FooterHandler != null) {
				if (loader.getFooterSetting() != null && !hasRunnable) {
					FooterHandler.postDelayed(runnable,
							loader.getFooterSetting().update_interval * 1000);
					hasRunnable = true;
				}
			}
		}

		// load footer and banner info
		public void loadFooter() {
			loader.setUp();
			loader.loadFooterSettings();
		}

		// add footer
		public void showFooter() {
			// Called on every page finish: while attached, the footer turns invisible when the
			// network is down and visible again when it returns; the first call after isReady
			// attaches it to areaLayout exactly once.
			footer_layout_root
					.setBackgroundColor(Color
							.parseColor(getFooterBackColor()));
			if (isShow
					&& !WebViewAppUtil.isNetworkConnecting(
							WebViewAppActivity.this.getApplicationContext(),
							false)) {
				footer_layout_root.setVisibility(View.INVISIBLE);
			} else {
				if (footer_layout_root.getVisibility() == View.INVISIBLE
						&& WebViewAppUtil.isNetworkConnecting(
								WebViewAppActivity.this.getApplicationContext(),
								false)) {
					footer_layout_root.setVisibility(View.VISIBLE);
				}
				if (isReady) {
					if (!isShow) {
						if (footer_layout_root.getVisibility() == View.GONE) {
							footer_layout_root.setVisibility(View.VISIBLE);
						}
						// isShow guards this addView, since adding a view that already has a
						// parent throws.
						areaLayout.addView(footer_layout_root);
						isShow = true;
					}
				}
			}
		}

		// delete icon image
		private void clearFooter() {
			// Clearing the root also detaches bar, so showBannerIcon can add it to the root again.
			footer_layout_root.removeAllViewsInLayout();
			bar.removeAllViewsInLayout();
		}

		// show icon image
		private void showBannerIcon() {
			// At most five banner icons (indices 0 to 4) are shown whatever the item count.
			for (int i = 0; i < loader.getBannerSetting().items.length; i++) {
				if (i > 4) {
					break;
				}
				FrameLayout icon_layout =
						(FrameLayout) inflater.inflate(
								R.layout.footer_migrate_icon_layout, null);
				ImageView icon =
						(ImageView) icon_layout
								.findViewById(R.id.migrate_image);
				TextView badge =
						(TextView) icon_layout
								.findViewById(R.id.migrate_badge_icon);
				// The item index is stored as the view id so the shared click handler can look the
				// item up with v.getId().
				icon.setId(i);
				if (loader.getBannerIcon(i) != null) {
					icon.setImageBitmap(loader.getBannerIcon(i));
				} else {
					// load local image
					icon.setImageResource(R.drawable.game_controller_icon);
				}
				icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the banner item's app page in DashboardActivity, tagging the URL
						// with this app's applicationId as the footer source.
						String url =
								Url.getAppsUrl()
										+ loader.getBannerSetting().items[v
												.getId()].app_id
										+ "?webview_footer=1&from_ggpfooter="
										+ CoreData.get("applicationId")
										+ "&app_code=GWAAR000001";
						DashboardActivity.show(WebViewAppActivity.this, url);
					}
				});
				// A non-empty icon string is shown as badge text over the image; an empty one
				// leaves the badge untouched.
				if (loader.getBannerSetting().items[i].icon.length() > 0) {
					badge.setVisibility(View.VISIBLE);
					badge.setText(loader.getBannerSetting().items[i].icon);
				}
				bar.addView(icon_layout);
			}
			footer_layout_root.addView(bar);
		}

		// Get background color of footer
		private String getFooterBackColor() {
			// Falls back to the default when settings, their color block or the background value
			// are missing, or when the value does not parse; the four getters below follow the
			// same rule for their own field.
			String fbc = FTER_BAK_COLOR;
			if (loader.getFooterSetting() != null
					&& loader.getFooterSetting().color != null
					&& loader.getFooterSetting().color.background != null
					&& checkColorString(loader.getFooterSetting().color.background)) {
				fbc = loader.getFooterSetting().color.background;
			}
			return fbc;
		}

		// Get background color of link
		private String getLineBackColor() {
			String lbc = LINE_BAK_COLOR;
			if (loader.getFooterSetting() != null
					&& loader.getFooterSetting().color != null
					&& loader.getFooterSetting().color.button_background != null
					&& checkColorString(loader.getFooterSetting().color.button_background)) {
				lbc = loader.getFooterSetting().color.button_background;
			}
			return lbc;
		}

		// Get text color of link
		private String getLineTextColor() {
			String ltc = LINE_TXT_COLOR;
			if (loader.getFooterSetting() != null
					&& loader.getFooterSetting().color != null
					&& loader.getFooterSetting().color.button_text != null
					&& checkColorString(loader.getFooterSetting().color.button_text)) {
				ltc = loader.getFooterSetting().color.button_text;
			}
			return ltc;
		}

		// Get background color of link when pressed
		private String getLinePressBackColor() {
			String lpbc = LINE_PRS_BAK_C;
			if (loader.getFooterSetting() != null
					&& loader.getFooterSetting().color != null
					&& loader.getFooterSetting().color.button_pressed_background != null
					&& checkColorString(loader.getFooterSetting().color.button_pressed_background)) {
				lpbc = loader.getFooterSetting().color.button_pressed_background;
			}
			return lpbc;
		}

		// Get text color of link when pressed
		private String getLinePressTextColor() {
			String lptc = LINE_PRS_TXT_C;
			if (loader.getFooterSetting() != null
					&& loader.getFooterSetting().color != null
					&& loader.getFooterSetting().color.button_pressed_text != null
					&& checkColorString(loader.getFooterSetting().color.button_pressed_text)) {
				lptc = loader.getFooterSetting().color.button_pressed_text;
			}
			return lptc;
		}

		// Return true if color string is a valid color information
		private boolean checkColorString(String string) {
			// Color.parseColor throws for strings it cannot read; any exception just yields false.
			boolean ret = false;
			try {
				Color.parseColor(string);
				ret = true;
			} catch (Exception e) {
			}
			return ret;
		}

		// Return true if touch event occur on link
		public boolean isTextLineDown() {
			return this.isDown;
		}

		// Set touch event
		public void notifyTouchAction(MotionEvent event) {
			// Called from the scroll view's touch listener when a link was pressed and the finger
			// lifts: forwarding the ACTION_UP lets each link's touch listener restore its normal
			// colors even though the scroll view took the gesture.
			this.isDown = false;
			if (!mTextLine.isEmpty()) {
				// Iterates over all setting items but at most ten have entries; missing keys
				// return null and are skipped.
				for (int i = 0; i < loader.getFooterSetting().items.length; i++) {
					TextView textLine = mTextLine.get(String.valueOf(i));
					if (textLine != null) {
						textLine.dispatchTouchEvent(event);
					}
				}
			}
		}

		// Show link text
		private void showTextLine() {
			View line = null;
			// Clears the old map before rebuilding, so touch forwarding only reaches the current
			// views.
			mTextLine.clear();
			for (int i = 0; i < loader.getFooterSetting().items.length; i++) {
				// At most ten text links (indices 0 to 9).
				if (i > 9) {
					break;
				}
				line =
						inflater.inflate(R.layout.footer_text_layout, null);
				TextView text =
						(TextView) line.findViewById(R.id.footer_text);
				ImageView imageL =
						(ImageView) line
								.findViewById(R.id.footer_text_image_left);
				ImageView imageR =
						(ImageView) line
								.findViewById(R.id.footer_text_image_right);
				line.setBackgroundColor(Color
						.parseColor(getLineBackColor()));
				text.setTextColor(Color.parseColor(getLineTextColor()));
				// font_size "small" sets 7 and "large" sets 21 in TextView's default unit; any
				// other value keeps the layout's size.
				if (loader.getFooterSetting().items[i].font_size
						.equals("small")) {
					text.setTextSize(7);
				} else if (loader.getFooterSetting().items[i].font_size
						.equals("large")) {
					text.setTextSize(21);
				}
				if (loader.getTextImage(i) != null) {
					if (loader.getFooterSetting().items[i].image_position
							.equals("left")) {
						imageR.setVisibility(View.VISIBLE);
						imageR.setImageBitmap(loader.getTextImage(i));
					} else {
						imageL.setVisibility(View.VISIBLE);
						imageL.setImageBitmap(loader.getTextImage(i));
					}
				}
				text.setText(String.valueOf(loader.getFooterSetting().items[i].text));
				// The index is the view id so the click handler can find the item's command.
				text.setId(i);
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						executeFooterCommand(loader.getFooterSetting().items[v
								.getId()].command);
					}
				});
				// Swaps to pressed colors on ACTION_DOWN and back on ACTION_UP; returning false
				// lets the click listener still fire.
				text.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							isDown = true;
							v.setBackgroundColor(Color
									.parseColor(getLinePressBackColor()));
							((TextView) v).setTextColor(Color
									.parseColor(getLinePressTextColor()));
						} else if (MotionEvent.ACTION_UP == event.getAction()) {
							isDown = false;
							v.setBackgroundColor(Color
									.parseColor(getLineBackColor()));
							((TextView) v).setTextColor(Color
									.parseColor(getLineTextColor()));
						}
						return false;
					}
				});
				mTextLine.put(String.valueOf(i), text);
				line.setId(i);
				line.setLayoutParams(paramsLayout);
				footer_layout_root.addView(line);
			}
		}

		// Execute command when text link is pressed
		private void executeFooterCommand(String command) {
			// Footer commands are script source run inside the current page through a javascript:
			// URL.
			WebViewAppActivity.this.mWebView.loadUrl("javascript:" + command);
		}

	}

	// Handles commands sent from the web view
	public class OnCommandListener extends
			CommandInterface.OnCommandListenerAdapter {
		/**
		 * Params and interface of the last deposit popup request, kept so
		 * executeCallbackAfterEvent can answer it when the window regains focus.
		 */
		private JSONObject paramBuf = null;
		private CommandInterface prvInterface = null;

		/**
		 * A missing callback name leaves an empty string and executeCallback is still called with
		 * an empty JSON result; nothing is called if no popup request was ever stored.
		 */
		public void executeCallbackAfterEvent() { // JSCallback after Resume
			String callback = "";
			try {
				callback = paramBuf.getString("callback");
			} catch(Exception e) {
			}
			if(prvInterface != null) {
				prvInterface.executeCallback(callback, new JSONObject());
			}
		}

		@Override
		public void onCommand(final CommandInterface commandInterface,
				final String command, final JSONObject params) {
			// Only these two commands are handled here; everything else goes to the adapter's
			// default handling.
			if (command.equals("show_wa_navigation_bar")) {
				onShowNavigationBar(params);
			} else if (command.equals("control_sound")) {
				// getMethodParam returns "" for a missing type, which falls through to the
				// invalid-parameter reply.
				final String type = getMethodParam(params, "type");
				if (type.equals("BGM")) {
					soundBgmEventHandler.post(new Runnable() {
						@Override
						public void run() {
							String action = getMethodParam(params, "action");
							if (action.equals("play")) {
								// BGM play runs on the BGM thread: prepare replaces or keeps the
								// current track, then startSound applies volume, loop and fade.
								if (-1 != startSoundPrepare(params,
										commandInterface)) {
									startSound(params, commandInterface);
									GLog.d(TAG, "isActivityBackground : "
											+ isActivityBackground
											+ ", isSleep : " + isSleep);
									// If the request arrives while the screen is off or the
									// activity is in the background, the new track is paused at
									// once; onResume or the unlock receiver resumes it later.
									if (isActivityBackground || isSleep) {
										mSoundManager.soundPause();
									}
								}
							} else if (action.equals("stop")) {
								stopSound(params);
							} else {
								callbackOperation(params, commandInterface,
										"fail", "invalid parameter");
							}
						}
					});
				} else if (type.equals("SE")) {
					// Sound effects run on their own looper thread, separate from BGM commands.
					soundSeEventHandler.post(new Runnable() {
						@Override
						public void run() {
							String action = getMethodParam(params, "action");
							if (action.equals("play")) {
								startSoundEffect(params, commandInterface);
							} else if (action.equals("stop")) {
								stopSoundEffect(params, commandInterface);
							} else {
								callbackOperation(params, commandInterface,
										"fail", "invalid parameter");
							}
						}
					});
				} else {
					callbackOperation(params, commandInterface, "fail",
							"invalid parameter");
				} // fail
			} else {
				super.onCommand(commandInterface, command, params);
			}
		}

		@Override
		public void onShowDepositProductDialog(
				CommandInterface commandInterface, JSONObject params) {
			String appId = "";
			// Stored even when a popup is already open, so the focus callback later reads whatever
			// was stored last.
			this.paramBuf = params;
			try {
				appId = params.getString("applicationId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only one popup at a time: isDeposit stays true until the window regains focus and
			// the saved callback has run.
			if (!isDeposit) {
				isDeposit = true;
				this.prvInterface = commandInterface;
				Deposit.launchDepositPopup(mWebView.getContext(), appId);
			}
		}

		@Override
		public void onLogout(CommandInterface commandInterface,
				JSONObject params) {

			// If logout fails but the user is no longer authorized anyway, history is cleared and
			// login restarts; logout success and cancel do nothing here.
			Authorizer.LogoutListener logoutListener =
					new Authorizer.LogoutListener() {
						@Override
						public void onLogout() {
							// ignore
						}

						@Override
						public void onError() {
							if (!Authorizer.isAuthorized()) {
								mWebView.clearHistory();
								authLogin();
							}
						}

						@Override
						public void onCancel() {
							// ignore
						}
					};

			// Every outcome of this listener clears history, so Back cannot return to pages of the
			// previous session, then authLogin chooses between login and starting the app.
			Authorizer.AuthorizeListener authorizeListener =
					new Authorizer.AuthorizeListener() {
						@Override
						public void onAuthorized() {
							// Initialize
							mWebView.clearHistory();
							authLogin();
						}

						@Override
						public void onError() {
							// Initialize
							mWebView.clearHistory();
							authLogin();
						}

						@Override
						public void onCancel() {
							// Initialize
							mWebView.clearHistory();
							authLogin();
						}
					};

			IAuthorizer authorizer =
					Injector.getInstance(IAuthorizer.class);
			authorizer.logout(
					WebViewAppActivity.this,
					logoutListener,
					authorizeListener,
					null);
		}

		@Override
		public void onNeedUpgrade(
				final CommandInterface commandInterface,
				final JSONObject params) {
			// Posted to the UI thread because WebView methods such as stopLoading must run there.
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mWebView.stopLoading();

					// target_grade defaults to 0 when absent or not an integer; e.g. "2" gives 2,
					// "x" stays 0.
					int targetGrade = 0;
					if (params.has ("target_grade")) {
						try {
							targetGrade =
									Integer.parseInt(params
											.getString("target_grade"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// service_code stays null when absent.
					String serviceCode = null;
					try {
						serviceCode = params.getString("service_code");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					IAuthorizer authorizer =
							Injector.getInstance(IAuthorizer.class);
					authorizer.upgrade(
							getApplicationContext(),
							targetGrade,
							serviceCode,
							new Authorizer.UpgradeListener() {
								@Override
								public void onUpgrade() {
									// After an upgrade the session id is refreshed before
									// reporting, and the reported result follows the refresh
									// outcome.
									new Session().refreshSessionId(
											WebViewAppActivity.this
													.getApplicationContext(),
											new OnResponseCallback<String>() {
												@Override
												public void onSuccess(
														int statusCode,
														HeaderIterator headerItr,
														String res)
												{
													callbackResult(params, true);
												}

												@Override
												public void onFailure(
														int statusCode,
														HeaderIterator headerItr,
														String res)
												{
													callbackResult(params, false);
												}
											});
								}

								@Override
								public void onCancel() {
									mUiHandler.post(new Runnable() {
										@Override
										public void run() {
											callbackResult(params, false);
										}
									});
								}

								@Override
								public void onError() {
									mUiHandler.post(new Runnable() {
										@Override
										public void run() {
											callbackResult(params, false);
										}
									});
								}
							},
							null);
				}

				// Builds {"result":"success"} or {"result":"fail"} and adds callback_url only on
				// success when the request had one; without a "callback" name the JSONException is
				// caught and nothing is sent.
				private void callbackResult(JSONObject params, boolean isSuccess) {
					try {
						JSONObject json;
						json = new JSONObject();
						json.put("result", isSuccess ? "success" : "fail");

						if (isSuccess && params.has("callback_url")) {
							json.put(
									"callback_url",
									params.getString("callback_url"));
						}

						commandInterface.executeCallback(
								params.getString("callback"),
								json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

		public void onShowNavigationBar(JSONObject params) {
			// Defaults are shown and not animated; getBoolean throws on a missing key, so a
			// request without "visible" keeps both defaults, and one with "visible" but no
			// "animation" uses its visibility without animation.
			boolean visible = true;
			boolean animation = false;
			try {
				visible = params.getBoolean("visible");
				animation = params.getBoolean("animation");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Posted so the view change runs on the UI thread.
			mUiHandler.post(new WebViewAppNavigationbarOperator(visible, animation));
		}

		@Override
		public void onConfirmDepositOrderSending(
				final CommandInterface commandInterface, JSONObject params) {
			String callbackValue;
			try {
				callbackValue = params.getString("callback");
			} catch (JSONException e) {
				GLog.printStackTrace(TAG, e);
				// Without a callback name the resend dialog is not shown at all.
				return;
			}

			final String callback = callbackValue;
			final String appid = params.optString("applicationId");

			// Each dialog outcome maps to one result string: noreceipt, completed, cancelled or
			// failure.
			Deposit.showResendingOrderDialog(mWebView.getContext(), appid,
					new Deposit.ResendingOrderListener() {

						@Override
						public void onNotFound() {
							JSONObject result = new JSONObject();
							try {
								result.put("result", "noreceipt");
								commandInterface.executeCallback(callback,
										result);
							} catch (JSONException e) {
								GLog.printStackTrace(TAG, e);
							}
						}

						@Override
						public void onCompleted() {
							JSONObject result = new JSONObject();
							try {
								result.put("result", "completed");
								commandInterface.executeCallback(callback,
										result);
							} catch (JSONException e) {
								GLog.printStackTrace(TAG, e);
							}
						}

						@Override
						public void onCancelled() {
							JSONObject result = new JSONObject();
							try {
								result.put("result", "cancelled");
								commandInterface.executeCallback(callback,
										result);
							} catch (JSONException e) {
								GLog.printStackTrace(TAG, e);
							}
						}

						@Override
						public void onFailed() {
							JSONObject result = new JSONObject();
							try {
								result.put("result", "failure");
								commandInterface.executeCallback(callback,
										result);
							} catch (JSONException e) {
								GLog.printStackTrace(TAG, e);
							}

						}
					});
		}

		/**
		 * Prepare for play sound.
		 * @param params Parameters for sound
		 * @param commandInterface Used for callback
		 * @return -1:fail
		 */
		private int startSoundPrepare(JSONObject params,
				CommandInterface commandInterface) {
			int ret = -1;
			String fname = "";

			// A manager whose media player is gone counts as no current track.
			if (mSoundManager != null &&
					mSoundManager.getMediaPlayer() == null) {
				mSoundManager = null;
			}

			// Check state of current BGM
			if (mSoundManager != null) {
				// various parameters for the sound file
				if (params.has("name")) {
					try {
						fname = params.getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
						// An unreadable name returns -1 without touching the current track.
						return ret;
					}
				}

				// compare sound file name
				if (fname.equals(mSoundManager.getCurrentPlayingFileName())) {
					// same file name, then ignore
					return ret;
				} else {
					// A request for the name already playing returned -1 above and leaves it
					// running; a different name stops the current track first, fading out over
					// "duration" when given, e.g. playing bgm_a then a request for bgm_b with
					// duration "2" fades out, stops and creates bgm_b.
					if (params.has("duration")) {
						try {
							mSoundManager.setFadeOutDuration(Float
									.parseFloat(params
											.getString("duration")));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mSoundManager.soundFadeOut();
						mSoundManager.soundStop();
						mSoundManager = null;
					} else {
						mSoundManager.soundStop();
						mSoundManager = null;
					}
				}
			}

			// create new sound manager
			mSoundManager = createSoundManager(params, commandInterface);
			// 0 only when a new manager was created; otherwise createSoundManager has already sent
			// the failure callback.
			if (mSoundManager != null) {
				ret = 0;
			}

			return ret;
		}

		/**
		 * Do callback operation.
		 * @param params Parameters for callback
		 * @param commandInterface Used for callback
		 * @param result Success or Fail
		 * @param errMsg Error message
		 */
		private void callbackOperation(JSONObject params,
				CommandInterface commandInterface, String result, String errMsg) {
			// Replies only when the request named a callback; the payload is
			// {"result":r,"param":{"data":{...}}}, with errorMessage in data unless r is
			// "success".
			String cb = "";
			if (params.has("callback")) {
				try {
					cb = params.getString("callback");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!cb.equals("")) {
				JSONObject json = new JSONObject();
				try {
					json.put("result", result);
					JSONObject jsonData = new JSONObject();
					if (!result.equals("success")) {
						jsonData.put("errorMessage", errMsg);
					}
					JSONObject jsonParam = new JSONObject();
					jsonParam.put("data", jsonData);
					json.put("param", jsonParam);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				commandInterface.executeCallback(cb, json);
			}
		}

		/**
		 * Create SoundManager.
		 * @param params
		 * @param commandInterface
		 * @return <code>null</code> if file name is invalid or file isn't found.  <br>
		 *  				<code>Instance of WebViewAppSoundManager</code>created successfully
		 */
		private WebViewAppSoundManager createSoundManager(JSONObject params,
				CommandInterface commandInterface) {
			WebViewAppSoundManager manager = null;
			String fname = "";
			// A missing name stays "", which the pattern below rejects because it needs at least
			// one letter, digit, underscore or hyphen.
			if (params.has("name")) {
				try {
					fname = params.getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
					return manager;
				}
			}

			// create SoundManager Class
			if (!fname.matches("[0-9a-zA-Z_-]+")) {
				// Illegal Filename
				callbackOperation(params, commandInterface, "fail",
						"invalid file name pattern");
			} else {
				// Check file name for R
				int rId = getResources().getIdentifier(fname, "raw",
						getApplicationContext().getPackageName());
				// getIdentifier returns 0 when no raw resource has this name.
				if (rId == 0) {
					// File not found
					callbackOperation(params, commandInterface, "fail",
							"file not found");
				} else {
					manager = new WebViewAppSoundManager(getApplicationContext(), rId, fname);
				}
			}

			return manager;
		}

		/**
		 * Start play sound.
		 *
		 * @param params
		 * @param commandInterface
		 */
		private void startSound(JSONObject params,
				CommandInterface commandInterface) {
			boolean isFadeInPlay = false;

			// volume defaults to 1.0 and must lie in [0, 1]; an unparseable value keeps the
			// default, while e.g. "1.5" fails the request and drops the prepared manager.
			float volume = 1.0f;
			if (params.has("volume")) {
				try {
					volume = Float.parseFloat(params.getString("volume"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (volume > 1.0f || volume < 0.0f) {
					callbackOperation(params, commandInterface, "fail",
							"invalid parameter");
					mSoundManager = null;
					return;
				}
			}

			// loop defaults to -1 and only values below -1 are rejected; the value is passed on to
			// setLoopCount unchanged.
			int loop = -1;
			if (params.has("loop")) {
				try {
					loop = Integer.parseInt(params.getString("loop"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (loop < -1) {
					callbackOperation(params, commandInterface, "fail",
							"invalid parameter");
					mSoundManager = null;
					return;
				}
			}
			mSoundManager.setLoopCount(loop);

			// duration defaults to 0; a negative value fails and any other nonzero value switches
			// to fade-in.
			float duration = 0.0f;
			if (params.has("duration")) {
				try {
					duration = Float.parseFloat(params.getString("duration"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (duration < 0.0f) {
					callbackOperation(params, commandInterface, "fail",
							"invalid parameter");
					mSoundManager = null;
					return;
				}

				// Check mode of playing sound
				if (duration != 0.0f) {
					isFadeInPlay = true;
				}
			}
			mSoundManager.setFadeInDuration(duration);

			// duration > 0: fade in
			if (isFadeInPlay) {
				// Fade-in starts silent and ramps to the requested volume; e.g. volume "0.5" with
				// duration "3" sets 0, plays, targets 0.5 and fades in over 3.
				mSoundManager.soundSetVolume(0.0f, 0.0f);
				mSoundManager.soundPlay();
				mSoundManager.soundSetFadeInTargetVolume(volume, volume);
				mSoundManager.soundFadeIn();
			} else {
				// duration 0
				mSoundManager.soundSetVolume(volume, volume);
				mSoundManager.soundPlay();
			}

			// Success is reported only after playback has been started.
			callbackOperation(params, commandInterface, "success", "");
		}

		/**
		 * Stop sound
		 * @param params Parameters for sound
		 */
		private void stopSound(JSONObject params) {
			// No callback is sent for stop, and with no current track it does nothing.
			if (mSoundManager != null) {
				if (params.has("duration")) {
					try {
						mSoundManager.setFadeOutDuration(Float.parseFloat(params
								.getString("duration")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mSoundManager.soundFadeOut();
					mSoundManager.soundStop();
					mSoundManager = null;
				} else {
					// duration normal stop
					mSoundManager.soundStop();
					mSoundManager = null;
				}
			}
		}

		/**
		 * Start play sound effect. This method can play multiple sounds.
		 * @param params Parameters for sound
		 * @param commandInterface
		 */
		private void startSoundEffect(JSONObject params,
				CommandInterface commandInterface) {
			// Takes the first free slot, freeing any whose player has gone; e.g. slots [live,
			// gone, empty, live] reuse slot 1.
			int i = 0;
			boolean isFound = false;
			// find a free SE channel
			for (i = 0; i < WA_MAX_SE_MANAGER; i++) {
				if (mSEManagers[i] != null &&
						mSEManagers[i].getMediaPlayer() == null) {
					mSEManagers[i] = null;
				}
				if (mSEManagers[i] == null) {
					isFound = true;
					break;
				}
			}
			// All four slots still hold a live player.
			if (!isFound) {
				callbackOperation(params, commandInterface, "fail",
						"exceeded SE channels");
			} else {
				mSEManagers[i] = createSoundManager(params, commandInterface);
				if (mSEManagers[i] != null) {
					// Volume is applied without a range check; an unparseable value leaves the
					// manager's default.
					if (params.has("volume")) {
						try {
							mSEManagers[i].soundSetVolume(Float.parseFloat(params
									.getString("volume")), Float.parseFloat(params
									.getString("volume")));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Effects always use loop count 1 regardless of the request.
					mSEManagers[i].setLoopCount(1);
					mSEManagers[i].soundPlay();

					callbackOperation(params, commandInterface, "success", "");
				}
			}
		}

		/**
		 * Stop play sound effect
		 * @param params Parameters for sound
		 * @param commandInterface
		 */
		private void stopSoundEffect(JSONObject params,
				CommandInterface commandInterface) {
			// stop all SEs
			for (int i = 0; i < WA_MAX_SE_MANAGER; i++) {
				// Stops every effect regardless of params and sends no callback.
				if (mSEManagers[i] != null) {
					mSEManagers[i].soundStop();
					mSEManagers[i] = null;
				}
			}
		}

		/**
		 * Get value from JSON object by name.
		 * @param params JSON object
		 * @param name Parameter name
		 * @return empty, when the parameter isn't found. <br>
		 * the parameter value in returned string, when the parameter is found.
		 */
		private String getMethodParam(JSONObject params, String name) {
			// Returns "" for a missing or unreadable key, so callers can compare with equals
			// without a null check.
			String value = "";
			if (params.has(name)) {
				try {
					value = params.getString(name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return value;
		}
	}

	/**
	 * Wraps a visibility request in a Runnable so it can be posted to mUiHandler.
	 */
	protected class WebViewAppNavigationbarOperator implements Runnable {
		private boolean mVisibility;
		private boolean mIsAnimation;

		public WebViewAppNavigationbarOperator(boolean visibility, boolean isAnimation) {
			mVisibility = visibility;
			mIsAnimation = isAnimation;
		}

		@Override
		public void run() {
			setNavigationbarVisibility(mVisibility, mIsAnimation);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GreePlatform.activityOnCreate(this ,true);

		// Check Target Version
		if (!GreePlatform.getSdkVersion().equals(TARGET_SDK_VERSION)) {
			// A mismatched SDK version only shows a toast and returns: no layout, web view,
			// receiver or sound threads are set up.
			String message =
					"The version of this GREE Platform SDK is wrong. "
							+ "Please use the correct version : "
							+ TARGET_SDK_VERSION + ".";
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			GLog.e(TAG, message);
			return;
		}
		GreePlatform.setOption("isLaunchFromEntry", "true");

		// get parameters for WebViewApp Type
		isNoIframe =
				!Boolean.valueOf(CoreData.get("enableInlineFrame", "false"));

		// enableInlineFrame defaults to false, so isNoIframe defaults to true; enableNativeFooter
		// defaults to true, so the footer is on unless disabled, and inline-frame mode always
		// turns it off.
		isNoFooter = !Boolean.valueOf(
				CoreData.get("enableNativeFooter", "true"));
		if (!isNoIframe) {
			isNoFooter = true;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both flags must be known before this call because the layout choice depends on them.
		int layoutId = getWebViewAppLayoutResource();
		setContentView(layoutId);

		mWebView =
				(WebViewAppWebView) findViewById(R.id.webView);
		// Bridge objects only from Android 4.2: below it a page could reach any Java class through them by reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.addJavascriptInterface(
					new Object()
					{
						// Script bridge method: on the UI thread, non-iframe mode goes back one
						// page when possible and otherwise restarts the app, while iframe mode
						// always restarts.
						public void onReloadPopupLocal() {
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									if(isNoIframe) {
										if (mWebView.canGoBack()) {
											mWebView.goBack();
										} else {
											startWebApplication();
										}
									} else {
										startWebApplication();
									}
								}
							});
						}
					}, "GreePlatformSDK");
		}
		mWebViewStatusBar =
				(WebViewAppStatusBar) findViewById(R.id.webviewapp_statusbar);

		// Top Custom MenuBar Settings
		mTopCustomBar = getTopCustomBar();
		// A subclass bar replaces the default status bar; without one, status_bar_visible (default
		// true) decides its visibility.
		if (mTopCustomBar != null) {
			mTopCustomBar.setWebView(mWebView);
			LinearLayout areaLayoutT =
					(LinearLayout) findViewById(R.id.top_custombar);
			areaLayoutT.removeView(mWebViewStatusBar);
			areaLayoutT.addView(mTopCustomBar);
		} else {
			// Default Status bar Settings
			boolean status_bar_visible = true;
			String propertyStatusBarVisible =
					CoreData.get("status_bar_visible",
							Boolean.toString(status_bar_visible));
			mWebViewStatusBar.setVisibility(Boolean
					.valueOf(propertyStatusBarVisible));
		}

		mWebViewNavigationBar =
				(LinearLayout) findViewById(R.id.navigationbar);

		// Bottom Custom MenuBar Settings
		mBottomCustomBar = getBottomCustomBar();
		// A bottom bar replaces the navigation bar, and the margin area is sized from
		// getWebViewBottomMargin times the display scale, e.g. 50 at scale 2.0 gives 100 pixels.
		if (mBottomCustomBar != null) {
			mBottomCustomBar.setWebView(mWebView);
			LinearLayout areaLayoutB =
					(LinearLayout) findViewById(R.id.bottom_custombar);
			areaLayoutB.removeView(mWebViewNavigationBar);
			areaLayoutB.addView(mBottomCustomBar);
			mMarginArea = (TextView) findViewById(R.id.margin_layout);
			mMarginArea.setHeight((int) (getWebViewBottomMargin() * WebViewAppUtil.getDisplayScale(this)));
		} else {
			// Default Navigation bar Settings
			boolean navigation_bar_visible = true;
			String propertyNavigationBarVisible = CoreData.get(
					"navigation_bar_visible",
					Boolean.toString(navigation_bar_visible));
			// Without a bottom bar, navigation_bar_visible (default true) sets the initial state;
			// the bar is hidden again near the end of onCreate until buttons are added.
			setNavigationbarVisibility(Boolean.valueOf(propertyNavigationBarVisible),
					false);
		}

		mCurrentUrlViewer =
				(TextView) findViewById(R.id.currentUrl);

		// Loading progress Settings
		setUpProgress();

		mUiHandler = new Handler();

		// Cookie Settings
		setWebViewCookie();

		// showProgress is read only here, after setUpProgress ran with it still false, so the
		// spinner is created on first use by showWebViewProgress.
		if (isNoIframe) {
			// progress settings
			showProgress = Boolean.valueOf(
					CoreData.get("showProgress", "true"));

			// post settings
			isPostType =
					CoreData.get("firstPageURL", "").equals("") ? false
							: true;
			// POST start when firstPageURL is set or enableSamplePost is true; e.g. an empty
			// firstPageURL with enableSamplePost "true" still posts.
			isPostType = isPostType ||
					Boolean.valueOf(CoreData.get("enableSamplePost",
							"false"));

			// Native footer settings
			if (!isNoFooter) {
				mFooter = new NativeFooter();
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				// scaledDensity converts element offsets reported by page script into scroll
				// pixels.
				mDensity = displayMetrics.scaledDensity;
				mScroll = (ScrollView) findViewById(R.id.webviewapp_scroll);
				// Returns false so the scroll view still scrolls; on finger-up after a link press
				// it forwards the event so the link's colors reset.
				mScroll.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (mFooter.isTextLineDown()) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								mFooter.notifyTouchAction(event);
							}
						}
						return false;
					}
				});
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					mWebView.addJavascriptInterface(new Object() {
						// Page script reports an element's top offset and the scroll view jumps
						// there, e.g. offset 120 at density 2.0 scrolls to 240.
						public void onElementOffsetTop(final int elemOffsetTop) {
							if (mScroll != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mScroll.scrollTo(0, (int) (elemOffsetTop * mDensity));
									}
								});
							}
						}

						public void onBodyScrollHeight(final int height) {
							mScrollMax = height;
						}
					}, "noiframeScroll");
				}
			}
		}
		setUpWebView();

		// Address bar Settings
		if (!Url.isProduction()) {
			mCurrentUrlViewer.setVisibility(View.VISIBLE);
		}
		registerForContextMenu(mWebView);
		// Hidden until addNavigationBar adds buttons.
		setNavigationbarVisibility(false, false);
		// Starts login or the web app; everything below is set up afterwards in the same call.
		authLogin();

		// Screen on, screen off and unlock events drive BGM pausing and resuming through
		// mReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, filter);
		// Two looper threads own BGM and SE work; their handlers are assigned asynchronously once
		// each thread runs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				soundBgmEventHandler = new Handler();
				Looper.loop();
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				soundSeEventHandler = new Handler();
				Looper.loop();
			}
		}).start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the footer's periodic banner refresh while paused.
		if (mFooter != null) {
			if (mFooter.FooterHandler != null) {
				mFooter.FooterHandler.sendEmptyMessage(mFooter.LOOP_STOP);
			}
		}
		if (soundBgmEventHandler != null) {
			soundBgmEventHandler.post(new Runnable() {
				@Override
				public void run() {
					isActivityBackground = true;
					if (mSoundManager != null) {
						if (!isSleep) {
							// Remembers the current volume as the fade-in target, then fades out
							// over 1.0 and pauses; skipped when the screen is already off.
							mSoundManager.soundSetFadeInTargetVolume(mSoundManager
									.getCurrentLeftVolume(), mSoundManager
									.getCurrentRightVolume());
							mSoundManager.setFadeOutDuration(1.0f);
							mSoundManager.soundFadeOut();
							mSoundManager.soundPause();
						}
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mFooter != null) {
			if (mFooter.FooterHandler != null) {
				mFooter.FooterHandler
						.sendEmptyMessage(mFooter.LOOP_RESUME);
			}
		}
		if (soundBgmEventHandler != null) {
			soundBgmEventHandler.post(new Runnable() {
				@Override
				public void run() {
					isActivityBackground = false;
					// Fades back in from silence over 1.0 unless the screen is off, in which case
					// the unlock receiver resumes the music.
					if (!isSleep) {
						if (mSoundManager != null) {
							mSoundManager.soundSetVolume(0.0f, 0.0f);
							mSoundManager.setFadeInDuration(1.0f);
							mSoundManager.soundResume();
							mSoundManager.soundFadeIn();
						}
					}
				}
			});
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mIsEnableStopJSTimerInBackground) {
			mWebView.resume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mIsEnableStopJSTimerInBackground) {
			mWebView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			// never registered: onCreate returned early on an SDK version mismatch
		}
		// Quitting the loopers ends the two sound threads, and work still queued on them is
		// dropped.
		if (soundBgmEventHandler != null) {
			soundBgmEventHandler.getLooper().quit();
		}
		if (soundSeEventHandler != null) {
			soundSeEventHandler.getLooper().quit();
		}
		if (mTopCustomBar != null) {
			LinearLayout tLayout = (LinearLayout)findViewById(R.id.top_custombar);
			tLayout.removeView(mTopCustomBar);
		}
		if (mBottomCustomBar != null) {
			LinearLayout bLayout = (LinearLayout)findViewById(R.id.bottom_custombar);
			bLayout.removeView(mBottomCustomBar);
		}
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dashboard close: only an OK result carrying a CloseMessage with a callback URL loads
		// anything.
		if (requestCode == DashboardActivity.REQUEST_CODE) {
			try {
				if (resultCode != RESULT_OK) {
					return;
				}

				CloseMessage message = (data == null)
						? null
						: (CloseMessage) data.getSerializableExtra("CloseMessage");
				if (message == null) {
					return;
				}

				String jsonStr = message.getData();
				String callbackUrl =
						CloseMessage.getCallbackUrl(jsonStr);
				if (TextUtils.isEmpty(callbackUrl)) {
					return;
				}

				// In non-iframe mode the callback URL is wrapped as is; in inline-frame mode it is
				// URL-encoded as UTF-8 first.
				if (isNoIframe) {
					mWebView.loadUrl(WebViewAppInfo
							.getIframeUrl(callbackUrl));
				} else {
					mWebView.loadUrl(WebViewAppInfo
							.getIframeUrl(URLEncoder
									.encode(
											callbackUrl, "UTF8")));
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (requestCode == WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN) {
			// Custom login screen: success shows this activity again and starts the app, any other
			// result closes it.
			if(resultCode == RESULT_OK) {
				setVisible(true);
				startWebApplication();
			} else {
				finish();
			}
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		boolean enable = false;
		// optionsMenuEnabled defaults to "true" (Boolean.toString(!false)); "false" suppresses the
		// menu.
		String propertyOptionsMenuVisible = CoreData.get("optionsMenuEnabled",
				Boolean.toString(!enable));
		enable = Boolean.valueOf(propertyOptionsMenuVisible);
		if (!enable)
			return false;
		boolean result = super.onCreateOptionsMenu(menu);
		if (result) {
			boolean isExist = Boolean.valueOf(
					CoreData.get("addMenuAppExit", "false"));
			// addMenuAppExit chooses the menu variant that has an exit item.
			if (isExist) {
				getMenuInflater().inflate(R.menu.webview_menu_exit, menu);
			} else {
				getMenuInflater().inflate(R.menu.webview_menu, menu);
			}
		}
		return result;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();
		// Back only navigates when history exists; reload refreshes the frame through
		// reloadIframe.
		if (id == R.id.webview_menu_back) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
		} else if (id == R.id.webview_menu_reload) {
			mWebView.reloadIframe();
		} else if (id == R.id.webview_menu_exit) {
			finish();
		} else {
			ret  = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public final boolean onMenuOpened(int featureId, Menu menu) {
		// Re-enables the first item each time the menu opens.
		if (menu != null && menu.getItem(0) != null) {
			menu.getItem(0).setEnabled(true);
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back walks web history first and only falls to the default key handling when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		WebViewAppWebView webView = (WebViewAppWebView) v;
		WebView.HitTestResult hitTestResult = webView.getHitTestResult();
		if (hitTestResult == null) {
			return;
		}

		int type = hitTestResult.getType();
		// No menu for unknown hits; other types get the inflated menu, but only image hits see the
		// download group.
		if(type == WebView.HitTestResult.UNKNOWN_TYPE) {
			return;
		}

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.webview_image_download_menu, menu);
		String url = hitTestResult.getExtra();
		boolean isAvailabeToDownload = (type == WebView.HitTestResult.IMAGE_TYPE
				|| type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) ? true : false;
		menu.setGroupVisible(R.id.image_download_menu, isAvailabeToDownload);
		switch (type) {
			case WebView.HitTestResult.IMAGE_TYPE:
			case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
				menu.setHeaderTitle(url);
				// The view item opens the image URL with ACTION_VIEW, and the download item saves
				// it through Download.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				menu.findItem(R.id.view_image_context_menu_id).setIntent(i);
				menu.findItem(R.id.download_context_menu_id)
						.setOnMenuItemClickListener(new Download(url, type));
				break;
		}
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		// In footer mode a new page shows the loading spinner and clears isScrolling.
		if (mWebViewStatusBar != null) {
			mWebViewStatusBar.onCountUpdate();
		}

		mCurrentUrlViewer.setText(url);

		if (mFooter != null) {
			isScrolling = false;
			showWebViewProgress();
		}
		if (mTopCustomBar != null && mTopCustomBar.hasWebView()) {
			mTopCustomBar.onPageLoadStarted(url);
		}
		if (mBottomCustomBar != null && mBottomCustomBar.hasWebView()) {
			mBottomCustomBar.onPageLoadStarted(url);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (mFooter != null) {
			mFooter.showFooter();
			hideWebViewProgress();

			try {
				// A fragment in the URL asks the page for that element's offset, answered through
				// onElementOffsetTop; without one the view scrolls to the top unless disabled or
				// the user has touched the page, and malformed URLs are ignored.
				URL parsedUrl = new URL(url);
				String ref = parsedUrl.getRef();
				if (ref != null) {
					mWebView.getCallbackElement(ref);
				} else {
					if (Boolean.valueOf(CoreData.get("enableScrollToTop", "true"))
							&& mScroll != null && !isScrolling) {
						mScroll.scrollTo(0, 0);
					}
				}
			} catch (Exception e) {
				/* non-op */
			}
		}
		if (mTopCustomBar != null && mTopCustomBar.hasWebView()) {
			mTopCustomBar.onPageLoadFinished(url);
		}
		if (mBottomCustomBar != null && mBottomCustomBar.hasWebView()) {
			mBottomCustomBar.onPageLoadFinished(url);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		if (mTopCustomBar != null && mTopCustomBar.hasWebView()) {
			mTopCustomBar.onPageLoadError(errorCode, description, failingUrl);
		}
		if (mBottomCustomBar != null && mBottomCustomBar.hasWebView()) {
			mBottomCustomBar.onPageLoadError(errorCode, description, failingUrl);
		}
	}

	@Override
	public final void onLoginError() {
		finish();
	}

	@Override
	public final void onLoginCancel() {
		finish();
	}

	@Override
	public void onLoginSuccess(String url) {
		// A URL returned by login is loaded directly after refreshing cookies; an empty one starts
		// the app normally.
		if (!TextUtils.isEmpty(url)) {
			setWebViewCookie();
			mWebView.loadUrl(url);
		} else {
			startWebApplication();
		}
	}

	@Override
	public void onClickExitButton() {
		finish();
	}

	private void openLoginScreen() {
		// loginType comes from CoreData and is uppercased with Locale.US so matching does not
		// depend on the device locale; TYPE1 authorizes through Authorizer, every other type opens
		// WebViewAppLoginActivity.
		String typestr = CoreData.get("loginType",
				WebViewAppLoginActivity.LoginType.DEFAULT.name());
		WebViewAppLoginActivity.LoginType loginType =
				WebViewAppLoginActivity.LoginType.valueOf(typestr.toUpperCase(Locale.US));
		switch (loginType) {
			case TYPE1: {
				callAuthorize();
			}
				break;
			default: {
				Intent intent = new Intent(
						WebViewAppActivity.this,
						WebViewAppLoginActivity.class);
				startActivityForResult(
						intent,
						WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN);
				// This window stays hidden until onActivityResult shows it again or finishes.
				setVisible(false);
			}
		}
	}

	private void callAuthorize() {
		// Authorization success starts the app; cancel or error closes the activity.
		Authorizer.authorize(WebViewAppActivity.this,
				new Authorizer.AuthorizeListener() {

					@Override
					public void onAuthorized() {
						startWebApplication();
					}

					@Override
					public void onCancel() {
						finish();
					}

					@Override
					public void onError() {
						finish();
					}
				},
				new Authorizer.UpdatedLocalUserListener() {

					@Override
					public void onUpdateLocalUser() {
						// ignore
					}
				});
	}

	// AuthLogin
	private void authLogin() {
		// Not authorized with no stored token opens a login screen, a stored token tries authorize
		// directly, and an authorized user starts at once.
		if (!Authorizer.isAuthorized()) {
			String atoken = Authorizer.getOAuthAccessToken();
			if (TextUtils.isEmpty(atoken) || atoken.length() <= 0) {
				openLoginScreen();
			} else {
				callAuthorize();
			}
		} else {
			startWebApplication();
		}
	}

	// Load the first page by POST
	private void postWebApplication() {
		PostdataGenerator pg = new PostdataGenerator();
		pg.initialize(this);
		pg.setupParams();
		mWebView.postUrl(pg.getPostUrl(), pg.getPostdataByte());
	}

	// Start Application
	private void startWebApplication() {
		// Cookies are set before any load so the first request carries them.
		setWebViewCookie();

		if (isNoIframe) {
			if (!isNoFooter) {
				mFooter.loadFooter();
			}
		}
		// A deep link loaded by checkIntent takes precedence over the home page or POST start.
		if (!checkIntent(getIntent())) {
			mWebView.stopLoading();
			if (isNoIframe && isPostType) {
				postWebApplication();
			} else {
				mWebView.loadUrl(getHomeUrl());
			}
		}
		// Runs after every start so the navigation bar is rebuilt each time.
		addNavigationBar();
	}

	private void addNavigationBar() {
		// Replaces any existing buttons with a fresh inflation of the configured layout, whose
		// root must be a WebViewAppNavigationButtonManager.
		if (mNaviBarResourceId != 0) {
			removeAllViewFromNavigationbar();
			mNaviButtonManager = (WebViewAppNavigationButtonManager) getLayoutInflater()
					.inflate(mNaviBarResourceId, null);
			mNaviButtonManager.setWebView(mWebView);
			mNaviButtonManager.setNavigationButtonManagerListener(WebViewAppActivity.this);
			addViewToNavigationbar(mNaviButtonManager);
		}
	}

	private boolean checkIntent(Intent intent) {
		boolean returnValue = false;

		// Returns true only when a deep-link URL was actually loaded.
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				String uriString = uri.toString();
				if (uriString.startsWith(GREEAPP_SCHEME)
						|| uriString.startsWith(GREEAPPOPEN_SCHEME)) {
					String greeArgs = intent.getStringExtra("greeArgs");
					if (greeArgs != null) {
						JSONObject jObj = null;
						try {
							jObj = new JSONObject(greeArgs);
						} catch (JSONException e) {
						}
						String targetUrl = null;
						if (jObj != null) {
							try {
								// "url" wins over ".url" when both are non-empty; e.g.
								// {".url":"a","url":"b"} gives b.
								if (jObj.has(".url") && !TextUtils
										.isEmpty(jObj.getString(".url"))) {
									targetUrl = jObj.getString(".url");
								}
								if (jObj.has("url") && !TextUtils
										.isEmpty(jObj.getString("url"))) {
									targetUrl = jObj.getString("url");
								}
							} catch (JSONException e) {
							}
						}
						// Only targets passing checkHttpScheme and checkPermittedURI are loaded,
						// wrapped by getIFrameUrl.
						if (targetUrl != null && WebViewAppInfo.checkHttpScheme(targetUrl)) {
							Uri targetUri = Uri.parse(targetUrl);
							if (targetUri != null) {
								if (!checkPermittedURI(targetUri)) {
									return returnValue;
								}
								mWebView.stopLoading();
								mWebView.loadUrl(getIFrameUrl(targetUri.toString()));
								returnValue = true;
							}
						}
					}
				}
			}
		}

		return returnValue;
	}

	/**
	 * The scroll-view layout is used only in non-iframe mode with the footer enabled.
	 */
	protected int getWebViewAppLayoutResource() {
		int id = R.layout.webviewapp_layout;
		if (isNoIframe) {
			if (!isNoFooter) {
				id = R.layout.webviewapp_noiframe_layout;
			}
		}
		return id;
	}

	// getter of Iframe
	protected final boolean isNoIframe() {
		return this.isNoIframe;
	}

	// getter of Footer
	protected final boolean isNoFooter() {
		return this.isNoFooter;
	}

	// Initialize of WebViewClient
	protected WebViewClient getCustomWebViewClient() {
		// Hooks for subclasses; setUpWebView casts the WebViewClient to WebViewAppWebViewClient,
		// so an override must return that type.
		return new WebViewAppWebViewClient(getApplicationContext(), null);
	}

	// Initialize of WebChromeClient
	protected WebChromeClient getCustomWebChromeClient() {
		return new WebViewAppWebChromeClient(this, (ProgressBar) findViewById(R.id.progressBar));
	}

	// Add geolocation UI
	public GeolocationPermissionsPrompt getGeolocationPermissionsPrompt() {
		// A ViewStub inflates only once, so the prompt is created on the first request and cached.
		if (mPrompt == null) {
			ViewStub stub =
					(ViewStub) findViewById(R.id.geolocation_permissions_prompt);
			mPrompt = (GeolocationPermissionsPrompt) stub.inflate();
			mPrompt.init();
		}
		return mPrompt;
	}

	private String getHomeUrl() {
		return WebViewAppInfo.getGreePfUrl();
	}

	private String getIFrameUrl(String url) {
		return WebViewAppInfo.getIframeUrl(url);
	}

	/**
	 * The default allows every deep-link target; subclasses override it to refuse some.
	 */
	protected boolean checkPermittedURI(Uri uri) {
		return true;
	}

	/**
	 * Written by page script through onBodyScrollHeight.
	 */
	private int mScrollMax;

	private void setUpWebView() {
		mWebView.setUp();
		final WebViewAppWebViewClient client = (WebViewAppWebViewClient) getCustomWebViewClient();
		mCommandListener = new OnCommandListener();
		mWebView.setInternalListener(new WebViewAppWebView.OnInternalTouchListener() {
			@Override
			public void onInternalTouchEvent(MotionEvent event) {
				// A touch-down turns the client's network check on.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Enable the network check on touch
					client.setNetworkCheck(true);
				}
				isScrolling = true;
			}

			@Override
			public void onInternalWindowFocusChanged(boolean hasFocus) {
				// On focus gain the web view takes focus again, and if a deposit popup was open
				// its saved callback runs and isDeposit resets.
				if (hasFocus) {
					// Refresh focus
					mWebView.clearFocus();
					mWebView.requestFocus();
				}
				// JSCallback after Deposit
				if (isDeposit && hasFocus) {
					mCommandListener.executeCallbackAfterEvent();

					isDeposit = false;
				}
			}
		});
		mWebView.setWebViewClient(
				client);

		mWebView.setWebChromeClient(this.getCustomWebChromeClient());
		mWebView.addNewListener(mCommandListener);
		// Migration success always restarts login; error and cancel restart it only when the user
		// is no longer authorized.
		mWebView.setMigrationResultListener(new GreeWebView.MigrationResultListener() {
			@Override
			public void onSuccess() {
				mWebView.clearHistory();
				authLogin();
			}

			@Override
			public void onError() {
				if (!Authorizer.isAuthorized()) {
					mWebView.clearHistory();
					authLogin();
				}
			}

			@Override
			public void onCancel() {
				if (!Authorizer.isAuthorized()) {
					mWebView.clearHistory();
					authLogin();
				}
			}
		});
		// Routes page start, finish and error plus login events from the client to this activity.
		client.setListener(this);

		if (isNoIframe || isNoFooter) {
			mWebView.setScrollContainer(false);
		}
	}

	// Setting WebView Cookie
	private void setWebViewCookie() {
			// CookieSyncManager must exist before CookieManager is used on releases before
			// Lollipop.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					CookieSyncManager.createInstance(this);
			}

		CookieManager cm = CookieManager.getInstance();

		String cookie;
		// Sets three cookies (iframe mode, app version, app name), each on both the main cookie
		// domain and the external one.
		if (isNoIframe) {
			cookie = "webviewiframe=off;";
		} else {
			cookie = "webviewiframe=on;";
		}
		cm.setCookie(Url.getCookieDomain(), cookie);
		cm.setCookie(Url.getCookieExternalDomain("talveren.jp"), cookie);

		cookie =
				"mdVersion" + "="
						+ WebViewAppInfo.getVersion(this)
						+ ";";
		cm.setCookie(Url.getCookieDomain(), cookie);
		cm.setCookie(Url.getCookieExternalDomain("talveren.jp"), cookie);

		cookie =
				"mdName" + "=" + WebViewAppInfo.getName() + ";";
		cm.setCookie(Url.getCookieDomain(), cookie);
		cm.setCookie(Url.getCookieExternalDomain("talveren.jp"), cookie);

		// From Lollipop on, third-party cookies are blocked by default, so they are allowed
		// explicitly for this web view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cm.setAcceptThirdPartyCookies(mWebView, true);
		}

		CookieStorage.sync();
	}

	/**
	 * Stores the layout and adds the buttons now if already authorized; otherwise
	 * startWebApplication adds them later.
	 */
	protected final void initNavigationButtonManager(int navigationBarLayoutId) {
		mNaviBarResourceId = navigationBarLayoutId;
		if (Authorizer.isAuthorized()) {
			addNavigationBar();
		}
	}

	/**
	 * Adding a view always shows the bar, and removing all views hides it.
	 */
	protected final void addViewToNavigationbar(View view) {
		if (mWebViewNavigationBar != null) {
			setNavigationbarVisibility(true, false);
			mWebViewNavigationBar.addView(view);
		}
	}

	protected final void removeAllViewFromNavigationbar() {
		if (mWebViewNavigationBar != null) {
			setNavigationbarVisibility(false, false);
			mWebViewNavigationBar.removeAllViews();
		}
	}

	/**
	 * Animates only when the visibility actually changes, cancelling a running animation first;
	 * the bar is made visible when the animation starts so a hide animation is seen, and takes its
	 * final state when it ends.
	 */
	protected final void setNavigationbarVisibility(final boolean visibility, final boolean isAnimation) {
		if (mWebViewNavigationBar != null) {
			LinearLayout areaLayout = (LinearLayout) findViewById(R.id.navigationbar);
			if (areaLayout != null) {
				if (isAnimation) {
					if (mWebViewNavigationBar.getVisibility() != (visibility ? View.VISIBLE : View.GONE)) {
						if (mAnimation != null) {
							mAnimation.cancel();
						}
						mAnimation = AnimationUtils.loadAnimation(this, visibility ? R.anim.navigation_bar_visible : R.anim.navigation_bar_invisible);
						mAnimation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationEnd(Animation animation) {
								mWebViewNavigationBar.setVisibility(visibility ? View.VISIBLE : View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								// do nothing
							}

							@Override
							public void onAnimationStart(Animation animation) {
								mWebViewNavigationBar.setVisibility(View.VISIBLE);
							}
						
						});
						mWebViewNavigationBar.startAnimation(mAnimation);
					}
				} else {
					mWebViewNavigationBar.setVisibility(visibility ? View.VISIBLE : View.GONE);
				}
			}
		}
	}

	protected final void setCurrentURLViewerVisibility(int visibility) {
		if (mCurrentUrlViewer != null) {
			mCurrentUrlViewer.setVisibility(visibility);
		}
	}

	/**
	 * Get Top Custom Bar
	 * @return Top CustomBar instance
	 */
	protected WebViewAppCustomBarBase getTopCustomBar() {
		// Hooks: returning a bar replaces the default status or navigation bar, and null keeps the
		// defaults; getWebViewBottomMargin gives the margin before display scaling.
		return null;
	}

	/**
	 * Get BottomCustomBar the margin to WebView
	 * @return Margin becomes BottomCustomBar a height if default CustomBar is returned.
	 */
	public WebViewAppCustomBarBase getBottomCustomBar() {
		return null;
	}

	public int getWebViewBottomMargin() {
		return 0;
	}

	// Loading controller
	private boolean showProgress = false;
	/**
	 * Spinner centred in layout_root, created only when showProgress is on.
	 */
	private ProgressBar mLoadingProg;

	private void setUpProgress() {
		if (showProgress) {
			RelativeLayout layoutRoot = (RelativeLayout) findViewById(R.id.layout_root);
			mLoadingProg = new ProgressBar(this);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			mLoadingProg.setLayoutParams(params);

			mLoadingProg.setVisibility(View.GONE);
			layoutRoot.addView(mLoadingProg);
		}
	}

	/**
	 * Both show and hide create the spinner on first use.
	 */
	private void showWebViewProgress() {
		if (showProgress) {
			if (mLoadingProg == null) {
				setUpProgress();
			}
			mLoadingProg.setVisibility(View.VISIBLE);
		}
	}

	private void hideWebViewProgress() {
		if (showProgress) {
			if (mLoadingProg == null) {
				setUpProgress();
			}
			mLoadingProg.setVisibility(View.GONE);
		}
	}

	// Scroll
	private ScrollView mScroll;
	/**
	 * Density and scroll view are set only in footer mode; the script bridge checks mScroll for
	 * null.
	 */
	private float mDensity;

	// Image download menu listener
	private class Download implements MenuItem.OnMenuItemClickListener,ImageDownloader.OnDownloadResultListener {
		/**
		 * Download handler for one image URL and hit type, attached to the context menu item; it
		 * owns the progress dialog between starting a download and its result.
		 */
		private ProgressDialog mProgressDialog;

		private String mUrl;
		private int mType;

		public Download(String url, int type) {
			mUrl = url;
			mType = type;
		}

		/**
		 * Dismisses the progress dialog, then posts the toast through a Handler on the calling
		 * thread's looper.
		 */
		@Override
		public void onSuccess() {
			finishProgress();
			new Handler().post(new Runnable() {
				public void run() {
					Toast.makeText(WebViewAppActivity.this,
						getString(R.string.download_complete_msg),
						Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onFailure(String msg) {
			finishProgress();
			new Handler().post(new Runnable() {
				public void run() {
					Toast.makeText(WebViewAppActivity.this,
						getString(R.string.download_error_msg),
						Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			boolean isSucceeded;
			switch (mType) {
				case WebView.HitTestResult.IMAGE_TYPE:
				case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
					String state = Environment.getExternalStorageState();
					// Downloads only when external storage is mounted; otherwise a dialog explains
					// the storage state.
					if (state.equals(Environment.MEDIA_MOUNTED)) {
						// startDownload returning false is reported as a failure toast; true shows
						// an indeterminate progress dialog until the listener reports back.
						isSucceeded = new ImageDownloader(getContentResolver(), this).startDownload(mUrl);
						if (isSucceeded) {
							startProgress();
						} else {
							onFailure("Wrong URL");
						}
					} else {
						showSdCardError(state);
					}
					break;
			}

			// Returns false so the menu system continues its normal handling of the item.
			return false;
		}

		private void showSdCardError(String state) {
			int title;
			String msg;
			// MEDIA_SHARED means the storage is shared over USB; any other state gets the no-card
			// message with a guessed file name.
			if (state.equals(Environment.MEDIA_SHARED)) {
				title = R.string.download_sdcard_busy_dlg_title;
				msg = getString(R.string.download_sdcard_busy_dlg_msg);
			} else {
				title = R.string.download_no_sdcard_dlg_title;
				msg = getString(R.string.download_no_sdcard_dlg_msg, URLUtil.guessFileName(mUrl, null, null));
			}
			new AlertDialog.Builder(WebViewAppActivity.this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.gree_button_ok, null)
				.show();
		}

		private void startProgress() {
			mProgressDialog = new ProgressDialog(WebViewAppActivity.this);
			mProgressDialog.setMessage(getString(R.string.download_start_msg));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.show();
		}

		/**
		 * A second call finds the dialog null and does nothing.
		 */
		private void finishProgress() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}
}
