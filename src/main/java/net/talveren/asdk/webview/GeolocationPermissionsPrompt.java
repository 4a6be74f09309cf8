/*
 * Shows an origin's location request with a remember checkbox and share and not-share buttons,
 * then hands the answer to the WebView's GeolocationPermissions.Callback. init() must run once
 * after inflation and before show(), because show() writes to the views that init() looks up.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks whether a page may know the location (layout geolocation_permissions_prompt, inflated by a ViewStub).
 */
public class GeolocationPermissionsPrompt extends LinearLayout {
	private TextView mMessage;
	private CheckBox mRemember;
	private String mOrigin;
	private GeolocationPermissions.Callback mCallback;

	public GeolocationPermissionsPrompt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void init() {
		mMessage = (TextView) findViewById(R.id.geolocation_permissions_prompt_message);
		mRemember = (CheckBox) findViewById(R.id.geolocation_permissions_prompt_remember);
		Button share = (Button) findViewById(R.id.geolocation_permissions_prompt_share_button);
		Button notShare = (Button) findViewById(R.id.geolocation_permissions_prompt_not_share_button);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(true);
			}
		});
		notShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(false);
			}
		});
	}

	/**
	 * The remember box starts checked on every prompt, so a choice is remembered unless the user
	 * unchecks it.
	 */
	public void show(String origin, GeolocationPermissions.Callback callback) {
		mOrigin = origin;
		mCallback = callback;
		mMessage.setText(getContext().getString(R.string.geolocation_permissions_prompt_message, origin));
		mRemember.setChecked(true);
		setVisibility(View.VISIBLE);
	}

	/**
	 * Hiding alone does not answer: the callback stays held until a button is pressed or another
	 * show() replaces it.
	 */
	public void hide() {
		setVisibility(View.GONE);
	}

	private void answer(boolean allow) {
		hide();
		if (mCallback != null) {
			mCallback.invoke(mOrigin, allow, mRemember.isChecked());
			// Cleared so that a second click answers nothing; the callback is invoked at most once
			// per show().
			mCallback = null;
		}
	}
}
