/*
 * Serializable wrapper for the JSON text a closing page passes back, plus a static helper that
 * reads its callback_url field.
 */
package net.talveren.asdk.api.ui;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a platform page said when it closed: its JSON data, e.g. {"callback_url": "http://..."}.
 */
public class CloseMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String mData;

	public CloseMessage(String data) {
		mData = data;
	}

	public String getData() {
		return mData;
	}

	/**
	 * @return the "callback_url" of the JSON data, or "" when it has none
	 */
	public static String getCallbackUrl(String json) {
		try {
			// A parse error and a missing key both give the empty string, so callers only need to
			// test for emptiness.
			return new JSONObject(json).optString("callback_url", "");
		} catch (JSONException e) {
			return "";
		}
	}
}
