/*
 * Fetches a footer configuration and an optional banner list as JSON over GET requests that carry
 * the WebView cookie for each URL, then downloads their images into maps keyed by item index. The
 * calls must run in order. loadFooterSettings parses into mSetting and, if the footer is visible,
 * starts the text-image downloads and tells the listener. loadBannerSettings acts only once
 * mSetting exists with banner_visible, and its response fills mBanner and raises OnTookBannerInfo.
 * After that, loadBannerIcon fetches each icon, and bannerCount raises OnBannerIconDownloaded once
 * every item has reported. All state lives in instance fields changed from the response callbacks
 * and read through the getters.
 */
package net.talveren.asdk.webview;

import android.graphics.Bitmap;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.BitmapClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import com.google.gson.Gson;

import org.apache.http.HeaderIterator;

public class FooterLoader {
	private FooterSetting mSetting;
	private BannerSetting mBanner;
	private FooterListener mListener;
	/**
	 * Counts banner icon requests that have ended, whether they succeeded, failed or had a null
	 * URL; bannerCount compares it with the banner item count and resets it to zero after
	 * notifying the listener.
	 */
	private int mBannerCount = 0;
	/**
	 * Keys are the item index as a decimal string, such as "0" or "1". The map is set to null
	 * while a banner info request is pending and replaced with a fresh map when that info arrives
	 * with a listener attached.
	 */
	private Map<String, Bitmap> mBannerIcon = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> mTextImage = new HashMap<String, Bitmap>();
	
	public FooterLoader() {
		super();
	}
	
	public FooterSetting getFooterSetting() {
		return mSetting;
	}
	
	public BannerSetting getBannerSetting() {
		return mBanner;
	}
	
	/**
	 * Converts the index to its string key, so getBannerIcon(2) reads key "2". It returns null for
	 * an index never stored, for an item stored with a null URL, and while the map is null during
	 * a banner info request.
	 */
	public Bitmap getBannerIcon(int num) {
		return mBannerIcon != null ? mBannerIcon.get(String.valueOf(num)) : null;
	}
	
	/**
	 * Text images are stored as their downloads end, so a lookup made before then returns null.
	 */
	public Bitmap getTextImage(int num) {
		return mTextImage != null ? mTextImage.get(String.valueOf(num)) : null;
	}
	
	public void setUp() {
		
	}
	
	public void setFooterListener(FooterListener listener) {
		mListener = listener;
	}
	
	/**
	 * Builds the query from the platform base URL and the application id in CoreData; the outcome
	 * arrives later through OnFooterVisibleChanged rather than as a return value.
	 */
	public void loadFooterSettings() {
		StringBuilder footerUrl = new StringBuilder();
		footerUrl.append(Url.getPfUrl());
		footerUrl.append("?action=ggp_footer_get");
		footerUrl.append("&app_id=").append(CoreData.get("applicationId"));
		requestFooterSettings(footerUrl.toString());
	}
	
	/**
	 * Does nothing until footer settings have been parsed with banner_visible set, so it must
	 * follow a successful loadFooterSettings.
	 */
	public void loadBannerSettings() {
		if(mSetting != null) {
			if(mSetting.banner_visible) {
				StringBuilder bannerUrl = new StringBuilder();
				bannerUrl.append(Url.getPfUrl());
				bannerUrl.append("?action=ggp_footer_banner");
				bannerUrl.append("&app_id=").append(CoreData.get("applicationId"));
				requestBannerInfo(bannerUrl.toString());
			}
		}
	}
	
	/**
	 * Call only after OnTookBannerInfo, because that is when mBanner is set and the icon map is
	 * recreated; each item's index becomes its key.
	 */
	public void loadBannerIcon() {
		if(mBanner != null) {
			for(int i = 0; i < mBanner.items.length; i++) {
				requestBannerIcon(String.valueOf(i), mBanner.items[i].image_url);
			}
		}
	}
	
	/**
	 * Runs only from the footer success path, where mSetting is known to be non-null and visible.
	 */
	private void loadTextImage() {
		for(int i = 0; i < mSetting.items.length; i++) {
			requestTextImage(String.valueOf(i), mSetting.items[i].image_url);
		}
	}
	
	private void requestFooterSettings(String url) {
		Map<String, String> header = new HashMap<String, String>();
		// Sends the WebView's stored cookie for this URL as a header so the request uses the same
		// session as the pages.
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(url);
		header.put("cookie",cookie);
		JsonClient client = new JsonClient();
		client.oauth(url, "GET", header, false, new OnResponseCallback<String>() {
			@Override
			public void onSuccess(int statusCode, HeaderIterator headers,
					String res) {
				try {
					// A parse failure is swallowed and leaves mSetting at its previous value (null
					// on the first call), which the check below then handles.
					mSetting = Injector.getInstance(Gson.class).fromJson(res, FooterSetting.class);
				} catch (Exception e) {
				}
				// Missing or hidden settings report false. Otherwise the text images start
				// downloading before the listener hears true, so they may still be loading when
				// the footer appears.
				if(mSetting == null || mSetting.visible == false) {
					if(mListener != null) {
						mListener.OnFooterVisibleChanged(false);
					}
				}
				else {
					loadTextImage();
					if(mListener != null) {
						mListener.OnFooterVisibleChanged(mSetting.visible);
					}
				}
			}
			@Override
			public void onFailure(int statusCode, HeaderIterator headers,
					String res) {
				if(mListener != null) {
					mListener.OnFooterVisibleChanged(false);
				}
			}
		});
	}
	
	private void requestBannerInfo(String url) {
		// Clearing the icon map first makes icon callbacks from an earlier banner round skip
		// storing and counting until the new info arrives.
		mBannerIcon = null;
		Map<String, String> header = new HashMap<String, String>();
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(url);
		header.put("cookie",cookie);
		JsonClient client = new JsonClient();
		client.oauth(url, "GET", header, false, new OnResponseCallback<String>() {
			@Override
			public void onSuccess(int statusCode, HeaderIterator headers,
					String res) {
				try {
					mBanner = Injector.getInstance(Gson.class).fromJson(res, BannerSetting.class);
				} catch (Exception e) {
				}
				// The icon map is recreated only when a listener is attached; a failed request
				// leaves mBanner unchanged and notifies nothing.
				if(mBanner != null) {
					if(mListener != null) {
						mBannerIcon = new HashMap<String, Bitmap>();
						mListener.OnTookBannerInfo();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, HeaderIterator headers,
					String res) {
			}
		});
	}
	
	private void requestBannerIcon(final String num, String url) {
		// A null URL still counts toward completion, so the count reaches items.length even when
		// some items have no image.
		if(url == null) {
			mBannerIcon.put(num, null);
			bannerCount();
		}
		else {
			Map<String, String> header = new HashMap<String, String>();
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(url);
			header.put("cookie",cookie);
			BitmapClient client = new BitmapClient();
			client.oauth(url, 0, header, false, new OnResponseCallback<Bitmap>() {
				@Override
				public void onSuccess(int statusCode, HeaderIterator headers, Bitmap bmp) {
					// Responses that arrive while the map is null, because newer banner info is
					// pending, are dropped without being counted.
					if(mBannerIcon != null) {
						// A null bitmap is not stored but still counts as finished.
						if(bmp != null) {
							mBannerIcon.put(num, bmp);
						}
						bannerCount();
					}
				}
				@Override
				public void onFailure(int statusCode, HeaderIterator headers, String res) {
					bannerCount();
				}
			});
		}
	}
	
	private void bannerCount() {
		mBannerCount++;
		// With 3 banner items, the third finished request brings the count to 3 and raises
		// OnBannerIconDownloaded; the count resets only if a listener exists.
		if(mBannerCount == mBanner.items.length) {
			if(mListener != null) {
				mListener.OnBannerIconDownloaded();
				mBannerCount = 0;
			}
		}
	}
	
	private void requestTextImage(final String num, String url) {
		// Text image requests are not counted, so no callback reports when they have all finished.
		if(url == null) {
			mTextImage.put(num, null);
		}
		else {
			Map<String, String> header = new HashMap<String, String>();
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(url);
			header.put("cookie",cookie);
			BitmapClient client = new BitmapClient();
			client.oauth(url, 0, header, false, new OnResponseCallback<Bitmap>() {
				@Override
				public void onSuccess(int statusCode, HeaderIterator headers, Bitmap bmp) {
					if(bmp != null) {
						mTextImage.put(num,bmp);
					}
				}
				@Override
				public void onFailure(int statusCode, HeaderIterator headers, String res) {
				}
			});
		}
	}
	
	/**
	 * Fields are filled by Gson from JSON keys of the same names; update_interval and color are
	 * stored here but not read in this file.
	 */
	public class FooterSetting {
		public boolean visible;
		public boolean banner_visible;
		public int update_interval;
		public ColorSetting color;
		public FooterItems[] items;
	}
	
	public class ColorSetting {
		public String background;
		public String button_text;
		public String button_background;
		public String button_pressed_background;
		public String button_pressed_text;
		
	}
	
	public class FooterItems {
		public String image_url;
		public String text;
		public String image_position;
		public String font_size;
		public String command;
	}
	
	public class BannerSetting {
		BannerItems[] items;
	}
	
	public class BannerItems {
		public String icon;
		public String image_url;
		public String app_id;
	}
	
	/**
	 * visible reports whether the footer should show; OnTookBannerInfo means loadBannerIcon may
	 * now be called; OnBannerIconDownloaded means every banner item has reported.
	 */
	public interface FooterListener {
		public void OnFooterVisibleChanged(boolean visible);
		public void OnTookBannerInfo();
		public void OnBannerIconDownloaded();
	}
}
