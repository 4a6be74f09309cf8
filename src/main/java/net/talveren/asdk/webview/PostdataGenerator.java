/*
 * Builds the target URL and the form body for an OAuth-signed POST that opens the first web page.
 * All fields are static, so every instance shares one parameter map and one set of URLs. The
 * constructor reads the debug and sample flags. initialize picks the post URL and adds the
 * user-agent and iframe parameters. setupParams adds the user identity and copies the OAuth fields
 * from the authorizer's three-legged signing. getPostdataByte then signs a fixed base string with
 * HMAC-SHA1 and emits the url-encoded body. isInit and isSetup gate the output, so the calls must
 * run in that order.
 */
package net.talveren.asdk.webview;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.iharder.Base64;
import net.talveren.asdk.core.util.CoreData;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class PostdataGenerator {
	private static final String TAG = "PostGen";
	/**
	 * The TreeMap sorts its keys, but the body and the base string write their fields in a fixed
	 * order by hand, so map order does not shape them.
	 */
	private static Map<String, String> mParams = null;
	private static String mUrl = null;
	private static String mPostUrl = null;
	/**
	 * True when the URL is built by getPfPostUrl, either from the config flag or because no first
	 * page URL is configured; it adds the mode, act and guid parameters to the signature base.
	 */
	private static boolean isSample = false;
	private static boolean isInit = false;
	private static boolean isSetup = false;
	/**
	 * Marks the signature as computed so getPostData skips calcu; setOAuthParams clears it after
	 * each signing.
	 */
	private static boolean isCalcu = false;
	private static boolean isDebug = false;
	
	public PostdataGenerator() {
		// These assignments write static fields through the instance, so building another
		// generator resets the flags for every user of this class.
		this.isDebug = Boolean.valueOf(CoreData.get("enablePostGenDebug", "false"));
		this.isSample = Boolean.valueOf(CoreData.get("enableSamplePost", "false"));
	}

	public void initialize(Context context) {
		mParams = new TreeMap<String, String>();
		
		// A configured first page URL is used unless sample mode is on; without one, the URL comes
		// from developmentMode.
		if(!isSample) {
			this.mPostUrl = CoreData.get("firstPageURL");
			if(this.mPostUrl == null) {
				this.mPostUrl = getPfPostUrl(CoreData.get("developmentMode"));
			}
		}
		else {
			this.mPostUrl = getPfPostUrl(CoreData.get("developmentMode"));
		}
		
		try {
			// Spaces become %20 instead of '+' so this value can go straight into the signature
			// base string.
			mParams.put("X-GREE-User-Agent", URLEncoder.encode(WebViewAppInfo.getWebViewAdditionalHeader(context), "UTF-8").replaceAll("\\+", "%20"));
			mParams.put("use_iframe", "false");
			// In sample mode, getPfPostUrl has already set mUrl to the bare host without a query,
			// and that is the URL that gets signed.
			if(!isSample) {
				this.mUrl = this.mPostUrl;
			}
			
			if(this.mPostUrl.contains("/?") && this.mPostUrl.contains("&")) {
				this.mPostUrl += "&";
			}
			else if(this.mPostUrl.contains("/?") && this.mPostUrl.charAt(this.mPostUrl.length() -1) != '?') {
				this.mPostUrl += "&"; 
			}
			else if(!this.mPostUrl.contains("/?") && this.mPostUrl.charAt(this.mPostUrl.length() -1) == '/') {
				this.mPostUrl += "?"; 
			}
			else if(!this.mPostUrl.contains("/?") && this.mPostUrl.charAt(this.mPostUrl.length() -1) != '/') {
				this.mPostUrl += "/?"; 
			}
			// This copy keeps URLEncoder's '+' for spaces, unlike the map value, which uses %20.
			this.mPostUrl += "use_iframe=false&X-GREE-User-Agent=" + URLEncoder.encode(WebViewAppInfo.getWebViewAdditionalHeader(context), "UTF-8");
			
			GreePlatform.setOriginalCookie("X-GREE-User-Agent", URLEncoder.encode(WebViewAppInfo.getWebViewAdditionalHeader(context), "UTF-8"));
		} catch (Exception e) {
			GLog.printStackTrace("", e);
		}
		// Re-initializing clears isSetup, so setupParams must run again before a body is produced.
		isInit = true;
		isSetup = false;
	}

	/**
	 * Needs initialize first, because that call creates mParams and sets mUrl for URI.create.
	 * Owner and viewer are both the signed-in user's id, and the token secret goes into the map
	 * for getKey and the base string.
	 */
	public void setupParams() {
		mParams.put("opensocial_app_id", CoreData.get("applicationId"));
		mParams.put("opensocial_viewer_id",
				Injector.getInstance(IAuthorizer.class).getOAuthUserId());
		mParams.put("opensocial_owner_id",
				Injector.getInstance(IAuthorizer.class).getOAuthUserId());
		mParams.put("oauth_token_secret",
				Injector.getInstance(IAuthorizer.class)
						.getOAuthAccessTokenSecret());
		setOAuthParams(URI.create(this.mUrl));
	}
	
	public boolean isReady() {
		return isInit && isSetup;
	}

	public String getPostUrl() {
		if(this.isDebug) {
			GLog.d(TAG, "[POSTURL] " + this.mPostUrl);
		}
		return this.mPostUrl;
	}

	/**
	 * Returns an empty array unless the user is authorized and both initialize and setupParams
	 * have run.
	 */
	public byte[] getPostdataByte() {
		return Authorizer.isAuthorized() && isInit && isSetup ? getPostData().getBytes() : "".getBytes();
	}

	// private methods
	private void setOAuthParams(URI url) {
		// Signs a throwaway GET for mUrl and parses its Authorization header into the map. For
		// example, 'OAuth oauth_nonce="abc", oauth_token="t"' becomes oauth_nonce=abc and
		// oauth_token=t after the prefix and quotes are removed and the text is split on ", " and
		// then "=". If signing fails, the failure is logged and the OAuth fields stay absent, yet
		// isSetup is still set to true.
		HttpUriRequest get = new HttpGet(url);
		try {
			Injector.getInstance(IAuthorizer.class).signFor3Legged(get);
		} catch (Exception e) {
			GLog.printStackTrace("", e);
		}
		Header[] auth = get.getHeaders("Authorization");
		if (auth != null && auth.length > 0) {
			String val = auth[0].getValue();
			val = val.replaceAll("OAuth ", "");
			val = val.replaceAll("\"", "");
			String[] values = val.split(", ");
			for (String v : values) {
				 String[] keyValue = v.split("=");
				 mParams.put(keyValue[0], keyValue[1]);
			}
		}
		isSetup = true;
		isCalcu = false;
	}

	/**
	 * Sets isSample as a side effect, so this fallback URL makes getBaseString include mode, act
	 * and guid. A null mode is treated as sandbox, and an unknown mode as production. It records
	 * the bare host in mUrl for signing and returns that host with the query appended.
	 */
	private String getPfPostUrl(String mode) {
		isSample = true;
		StringBuilder url = new StringBuilder();
		String serverUrlSuffix = CoreData.get("serverUrlSuffix");
		url.append("http://mpf");
		if (mode == null)
			mode = "sandbox";
		if (mode.equals("develop")) {
			url.append("-dev-" + serverUrlSuffix + ".dev.platform.example/");
		} else if (mode.equals("developSandbox")) {
			url.append("-sb-dev-" + serverUrlSuffix + ".dev.platform.example/");
		} else if (mode.equals("stagingSandbox")) {
			url.append("-sb" + serverUrlSuffix + ".platform.example/");
		} else if (mode.equals("staging")) {
			url.append("-" + serverUrlSuffix + ".platform.example/");
		} else if (mode.equals("sandbox")) {
			url.append("-sb.platform.example/");
		} else if (mode.equals("production")) {
			url.append(".platform.example/");
		}else {
			url.append(".platform.example/");
		}
		
		mUrl = url.toString();
		if(this.isDebug) {
			GLog.d(TAG, "[SURL] " + mUrl);
		}

		mParams.put("mode", "ggp");
		mParams.put("act", "noiframe");
		mParams.put("guid", "ON");
		
		return url.toString() + "?mode=ggp&act=noiframe&guid=ON";
	}
	
	/**
	 * Returns null only if UTF-8 is unsupported, which Java platforms are required to support.
	 */
	private String urlEncodeUtf8(String s) {
		String encode_str = null;
		try {
			encode_str = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			GLog.printStackTrace(TAG, e);
		}
		return encode_str;
	}

	/**
	 * Computes the signature if it is not marked as done, then writes each field in a fixed order
	 * with its value url-encoded once more.
	 */
	private String getPostData() {
		if (isCalcu == false)
			calcu();
		StringBuilder result = new StringBuilder();
		result.append("opensocial_app_id="
				+ urlEncodeUtf8(mParams.get("opensocial_app_id"))
				+ "&");
		result.append("opensocial_viewer_id="
				+ urlEncodeUtf8(mParams.get("opensocial_viewer_id"))
				+ "&");
		result.append("opensocial_owner_id="
				+ urlEncodeUtf8(mParams.get("opensocial_owner_id"))
				+ "&");
		result.append("oauth_consumer_key="
				+ urlEncodeUtf8(mParams.get("oauth_consumer_key"))
				+ "&");
		result.append("oauth_nonce="
				+ urlEncodeUtf8(mParams.get("oauth_nonce")) + "&");
		result.append("oauth_signature="
				+ urlEncodeUtf8(mParams.get("oauth_signature")) + "&");
		result.append("oauth_signature_method="
				+ urlEncodeUtf8(mParams.get("oauth_signature_method"))
				+ "&");
		result.append("oauth_timestamp="
				+ urlEncodeUtf8(mParams.get("oauth_timestamp")) + "&");
		result.append("oauth_token="
				+ urlEncodeUtf8(mParams.get("oauth_token")) + "&");
		result.append("oauth_version="
				+ urlEncodeUtf8(mParams.get("oauth_version")));
		
		if(this.isDebug) {
			GLog.d(TAG, "[DATA] " + result.toString());
		}
		return result.toString();
	}

	private void calcu() {
		if (isCalcu == false) {
			// The key is consumerSecret, "&" and the token secret, as getKey builds it; the
			// HMAC-SHA1 digest of the base string is Base64-encoded into oauth_signature.
			SecretKeySpec secretKey = new SecretKeySpec(getKey(), "HmacSHA1");
			byte[] mac_bytes = null;

			try {
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(secretKey);
				mac_bytes = mac.doFinal(getBaseString().getBytes());
			} catch (Exception e) {
				GLog.printStackTrace("", e);
			}

			if (mac_bytes != null) {
				try {
					mParams.put("oauth_signature",
							Base64.encodeBytes(mac_bytes));
				} catch (Exception e) {
					GLog.printStackTrace("", e);
				}
			} else {
				mParams.put("oauth_signature", "");
				isCalcu = true;
			}

		}
	}

	private String getBaseString() {
		// The result is "POST&", the encoded mUrl, "&" and then the encoded parameter string.
		// Parameters appear in byte order, X-GREE-User-Agent first because uppercase sorts before
		// lowercase, and the list includes oauth_token_secret and use_iframe.
		String result = "POST&";
		result += urlEncodeUtf8(mUrl) + "&";
		StringBuilder params = new StringBuilder();
		
		params.append("X-GREE-User-Agent=" + mParams.get("X-GREE-User-Agent") + "&");
		if(this.isSample == true)
			params.append("act=noiframe&guid=ON&mode=ggp&");
		params.append("oauth_consumer_key="
				+ mParams.get("oauth_consumer_key") + "&");
		params.append("oauth_nonce=" + mParams.get("oauth_nonce")
				+ "&");
		params.append("oauth_signature_method="
				+ mParams.get("oauth_signature_method") + "&");
		params.append("oauth_timestamp="
				+ mParams.get("oauth_timestamp") + "&");
		params.append("oauth_token="
				+ mParams.get("oauth_token") + "&");
		params.append("oauth_token_secret="
				+ mParams.get("oauth_token_secret") + "&");
		params.append("oauth_version=" + mParams.get("oauth_version")
				+ "&");
		params.append("opensocial_app_id="
				+ mParams.get("opensocial_app_id") + "&");
		params.append("opensocial_owner_id="
				+ mParams.get("opensocial_owner_id") + "&");
		params.append("opensocial_viewer_id="
				+ mParams.get("opensocial_viewer_id") + "&");
		params.append("use_iframe=" + mParams.get("use_iframe"));
		
		if(this.isDebug) {
			GLog.d(TAG, "[BASE] " + result + urlEncodeUtf8(params.toString()));
		}
		result += urlEncodeUtf8(params.toString());
		return result;
	}

	private byte[] getKey() {
		// Joins the consumer secret and the token secret with "&" and returns the bytes used as
		// the HMAC key.
		return new StringBuilder(String.valueOf(CoreData.get("consumerSecret"))).append("&")
				.append(mParams.get("oauth_token_secret")).toString().getBytes();
	}
}
