/*
 * An image button that opens the dashboard. A click vibrates, checks the network, launches the
 * dashboard and then ignores further clicks for SUPPRESSION_TIMER_TIME through WebViewAppTimer.
 * Its background selector is chosen once at construction from the configured status bar color.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import net.talveren.asdk.api.ui.Dashboard;
import net.talveren.asdk.core.util.CoreData;

public final class WebViewAppBoardButton extends ImageButton {

	private static final int SUPPRESSION_TIMER_TIME = 1000;
	private static final int VIBRATE_TIME = 100;
	
	private WebViewAppTimer mTimer;
	private Boolean mIsSuppressing;
	
	public WebViewAppBoardButton(Context context) {
		super(context);
		initDashboardButton();
	}

	public WebViewAppBoardButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDashboardButton();
	}

	public WebViewAppBoardButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initDashboardButton();
	}

	private void initDashboardButton() {
		mTimer = new WebViewAppTimer();
		mIsSuppressing = false;
		final Vibrator vib = (Vibrator) getContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// ignore clicks until the suppression timer has completed
				if (!mIsSuppressing) {
					// Vibrates on every accepted tap, including offline ones, because the network
					// check comes after.
					vib.vibrate(VIBRATE_TIME);
					if (WebViewAppUtil.isNetworkConnecting(getContext(),true)) {
						// Suppression starts only when a launch happens, so taps while offline are
						// never blocked.
						mIsSuppressing = true;
						mTimer.start(SUPPRESSION_TIMER_TIME,
								new WebViewAppTimer.WebViewAppTimerCompletedListener() {
									public void onCompleted() {
										mIsSuppressing = false;
									}
								});
						Dashboard.launch(getContext());
					}
				}
			}
		});
		
		// The "statusBarColor" key takes precedence over "status_bar_color". Only "white", in any
		// case, picks the white selector; any other value, including null, picks the black one.
		String statusBarColor = CoreData.get("statusBarColor", CoreData.get("status_bar_color"));
		if (statusBarColor != null && statusBarColor.toLowerCase().equals("white")) {
			setBackgroundResource(R.drawable.webview_sb_w_board_selector);
		} else {
			setBackgroundResource(R.drawable.webview_sb_b_board_selector);
		}
	}

}
