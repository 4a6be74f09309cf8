/*
 * Fetches an http(s) image on a new thread per request, stores it as a new row in the external
 * images store and posts the outcome to the main thread. startDownload() checks the URL and starts
 * the thread. save() does the blocking work and signals any failure by throwing IOException. The
 * thread turns that exception into onFailure with the exception's message.
 */
package net.talveren.asdk.webview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.GreeHttpExecuterFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Downloads an image of the page into the media store. The result reaches the listener on the main thread.
 */
class ImageDownloader {
	private static final String TAG = ImageDownloader.class.getSimpleName();

	public interface OnDownloadResultListener {
		void onSuccess();

		void onFailure(String msg);
	}

	private final ContentResolver mResolver;
	private final OnDownloadResultListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	ImageDownloader(ContentResolver resolver, OnDownloadResultListener listener) {
		mResolver = resolver;
		mListener = listener;
	}

	/**
	 * @return false for a URL that is not http(s); else the download runs in the background
	 */
	boolean startDownload(final String url) {
		// URLUtil accepts only http and https URLs; anything else is rejected without starting a
		// thread and without any listener call.
		if (!URLUtil.isNetworkUrl(url)) {
			return false;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					save(url);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mListener.onSuccess();
						}
					});
				} catch (final IOException e) {
					GLog.printStackTrace(TAG, e);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mListener.onFailure(e.getMessage());
						}
					});
				}
			}
		}).start();
		return true;
	}

	private void save(String url) throws IOException {
		HttpResponse response = GreeHttpExecuterFactory.getExecutor().execute(new HttpGet(url));
		int status = response.getStatusLine().getStatusCode();
		// Only 200 counts as success; a 404, for example, reaches the listener as "HTTP 404 for "
		// followed by the URL.
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + status + " for " + url);
		}
		Header type = response.getEntity().getContentType();
		// A missing Content-Type header leaves the MIME type null, and the file name is then
		// guessed from the URL alone.
		String mimeType = type == null ? null : type.getValue();
		// The whole body is held in memory before anything is written to the store.
		byte[] image = EntityUtils.toByteArray(response.getEntity());

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, URLUtil.guessFileName(url, null, mimeType));
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
		Uri uri = mResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("media store refused " + url);
		}
		OutputStream out = mResolver.openOutputStream(uri);
		try {
			out.write(image);
		} finally {
			// Closed even when the write fails; the IOException still propagates to onFailure.
			out.close();
		}
	}
}
