/*
 * Runs the app as a WebView activity and lets the page call native features through a JavaScript
 * bridge. onCreate sends an ad conversion, sets the LTV cookie, hides the navigation bar and
 * enables JavaScript, then registers JSObject on API 17 and up. Bridge methods run off the UI
 * thread, so UI work goes through AsyncTask.onPostExecute or the Handler built at the end of
 * onCreate. Local notification requests from the page end in sendNotification, which shares one
 * ScheduledNotification instance across all calls. That instance is cancelled and then set again
 * with a fresh parameter map each time.
 */
package jp.talveren.android.pf.greeapp1604;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;

import net.talveren.asdk.api.alarm.ScheduledNotification;
import net.talveren.asdk.api.alarm.ScheduledNotificationListener;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.webview.WebViewAppActivity;

@SuppressLint("SetJavaScriptEnabled")
public class TraAndroidActivity extends WebViewAppActivity {
    /**
     * Notification ID that setLocalNotification routes to the max-vitality path; every other ID
     * goes to the default path.
     */
    private static final int NOTIFICATIONTYPE_MAXVITALITY = 1;

	/**
	 * Created lazily by the first call with a positive interval and reused afterwards, so it stays
	 * null until then.
	 */
	private ScheduledNotification notification;	
    /**
     * Constructed in onCreate on the UI thread, so runnables posted to it run on the main looper,
     * where WebView calls must be made.
     */
    private Handler mUiHandler = null;
    /**
     * Holds the last URL passed to redirectUrl from the page.
     */
    private String strRedirectUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // コンバージョン送信とLTV計測の準備
        AdManager ad = new AdManager(this);
        // The reopen scheme embeds the application ID, so the conversion is tied to this app's own
        // URL scheme.
        String strFoxScheme = "greeappsdk" + CoreData.get("applicationId") + "://reopen";
        ad.sendConversion(strFoxScheme);

		// LtvManager is built from the same AdManager, so the LTV cookie follows the conversion
		// just sent.
		LtvManager ltv = new LtvManager(ad);
    	ltv.setLtvCookie();


        // The navigation bar layout is installed before its visibility is set on the next lines.
        initNavigationButtonManager(R.layout.navigationbar_layout);

        // setNavigationbarVisibilityはサインインが取れるまではfalse
        setNavigationbarVisibility(false, false);
        setCurrentURLViewerVisibility(View.INVISIBLE);

        // javascript機能の有効化
		mWebView.getSettings().setJavaScriptEnabled(true);

		// javascriptにJSObjectの機能を追加(必須)。4.2未満ではページがリフレクションで任意のコードを実行できるため追加しない
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.addJavascriptInterface(new JSObject(), "android");
		}

		// Androidのバージョンが2.3以前の場合
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// プラグインの有効化
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        // Created last in onCreate, so redirectUrl can post to it only after onCreate has
        // finished.
        mUiHandler = new Handler();
    }

    @Override
    public void onResume() {
        // The session start is reported before the superclass resume runs, on every return to the
        // foreground.
        AnalyticsManager.sendStartSession(this);
        super.onResume();
    }

    /**
     * アプリケーション終了ダイアログを表示する.
     */
    private void showExitApplicationDialog() {
        // Must be called on the UI thread; exitApplication reaches it through onPostExecute.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("アプリケーションの終了");
        alert.setMessage("AKB48ステージファイターを終了してもよろしいですか？");

        // OKボタンを作成
        alert.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Confirming closes this activity.
                finish();
            }
        });

        // Cancelボタンを作成
        alert.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Declining only closes the dialog and leaves the app running.
                dialog.dismiss();
            }
        });

        // ダイアログを表示
        alert.show();
    }


    /**
     * 体力最大通知を行う.
     *
     * @param strTitle 通知タイトル
     * @param strBarTitle ステータスバーに表示するメッセージ
     * @param strMessage 通知メッセージ
     * @param strSuccessMessage 通知登録成功時のメッセージ
     * @param intInterval 通知を行うまでの時間（秒）
     * @param intNotifyId 通知ID
     */
    private void setNotificationForMaxVitality(String strTitle , String strBarTitle ,
						String strMessage , String strSuccessMessage , int intInterval , int intNotifyId) {
        // Passes its arguments through unchanged to sendNotification.
        sendNotification(strTitle, strBarTitle, strMessage, strSuccessMessage, intInterval, intNotifyId);
    }

    /**
     * デフォルトの通知を行う.
     *
     * @param strTitle 通知タイトル
     * @param strBarTitle ステータスバーに表示するメッセージ
     * @param strMessage 通知メッセージ
     * @param strSuccessMessage 通知登録成功時のメッセージ
     * @param intInterval 通知を行うまでの時間（秒）
     * @param intNotifyId 通知ID
     */
    private void setNotificationForDefault(String strTitle , String strBarTitle ,
						String strMessage , String strSuccessMessage , int intInterval , int intNotifyId) {
        // Same pass-through as the max-vitality path; the two differ only in which ID
        // setLocalNotification routes to them.
        sendNotification(strTitle, strBarTitle, strMessage, strSuccessMessage, intInterval, intNotifyId);
    }

    /**
     * 通知を裏側で実行する
     *
     * @param strTitle 通知タイトル
     * @param strBarTitle ステータスバーに表示するメッセージ
     * @param strMessage 通知メッセージ
     * @param strSuccessMessage 通知登録成功時のメッセージ
     * @param intInterval 通知を行うまでの時間（秒）
     * @param intNotifyId 通知ID
     */
    private void sendNotification(String strTitle , String strBarTitle , String strMessage , String strSuccessMessage , int intInterval , int intNotifyId) {
        // An interval of zero or less means "clear": any pending notification is cancelled and
        // nothing new is scheduled.
        if (intInterval <= 0) {
            if (notification != null) {
                notification.cancel();
            }
        } else {
            // Interval and ID go into the map as strings, not ints.
            String strNotifyid = String.valueOf(intNotifyId);
            String strInterval = String.valueOf(intInterval);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", strTitle);
            map.put("message", strMessage);
            map.put("barMessage", strBarTitle);
            map.put("interval", strInterval);
            map.put("notifyId", strNotifyid);
            // The callback text joins title and message, e.g. title "A" and message "B" give "[A]
            // B"; the listener shows this as a toast.
            String callbackParam = "[" + strTitle + "] " + strMessage;
            map.put("callbackParam", callbackParam);

            // Reuses the one shared instance, cancelling it before it is set again with the new
            // map.
            if (notification == null) {
                notification = new ScheduledNotification();
            }else {
                notification.cancel();
            }

            // By this point notification is non-null, which receivedNotification relies on when it
            // calls set.
            receivedNotification(map, callbackParam, strSuccessMessage);
        }
    }

    /**
     * 通知受信時の処理
     *
     * @param map 通知実行に必要な値を格納
     * @param strMessage 通知実行時に表示するメッセージ
     * @param strSuccessMessage 通知登録成功時のメッセージ
     */
    private void receivedNotification(Map<String, Object> map, String strMessage, String strSuccessMessage) {
        // The listener shows the callbackParam text from the map as a long toast when the
        // scheduled notification fires.
        ScheduledNotificationListener notificationListener = new ScheduledNotificationListener() {
            @Override
            public void onNotified(String callbackParam) {
                // onNotified()はNotifyの通知時にコールされます
                if (callbackParam != null) {
                    Toast.makeText(getApplicationContext(),
                            callbackParam.toString(), Toast.LENGTH_LONG).show();
                }
            }
        };

        // strSuccessMessage must be non-null; an empty string suppresses the confirmation, and so
        // does a false result from set.
        boolean ret = notification.set(map, notificationListener);
        if(!strSuccessMessage.equals("") && ret)
        {
        	Toast.makeText(getApplicationContext(), strSuccessMessage, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * javascriptにAndroid側の機能を追加するためのクラス。
	 *
	 */
	public class JSObject {

        /**
         * ナビボタン　表示・非表示制御用
         *
         * @param flag ボタン表示or非表示
         */
        @JavascriptInterface
		public void showButton(boolean flag){
			// doInBackground only echoes the flag, so onPostExecute can apply it to the navigation
			// bar on the UI thread.
			new AsyncTask<Boolean, Integer, Boolean>() {

				@Override
				protected Boolean doInBackground(Boolean... params) {
					return params[0];
				}

				@Override
				protected void onPostExecute(Boolean result) {
                    setNavigationbarVisibility(result, false);
				}
			}.execute(flag);

		}

		/**
		 * アップデートのチェック
		 *
		 * @param strVersion 必要なバージョンタグ
		 * @param strRedirectUrl アップデートが必要な場合に遷移するURL
		 */
        @JavascriptInterface
		public void checkBuildVersion(String strVersion , String strRedirectUrl){

			// The installed versionName is compared against the version the page requires.
			PackageInfo packageInfo = null;
			String strCompareVersion = null;

			PackageManager packageManager = getPackageManager();
			try {
				packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                strCompareVersion = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// If the package can't be found, no comparison is made and no redirect happens.
				e.printStackTrace();
                return;
			}

   		    // Redirects only when the required version is strictly newer, e.g. required "1.2.10"
   		    // against installed "1.2.9" compares as 1. A non-numeric part yields -2, which makes
   		    // ">" false, so no redirect happens.
   		    if (TraAndroidUtil.compareVersion(strVersion, strCompareVersion, ">")) {
                redirectUrl(strRedirectUrl);
			}
		}

		// 指定されたurlへ遷移
        @JavascriptInterface
		public void redirectUrl(final String strNeoRedirectUrl){
            // The URL is kept in the activity field; the redirect itself uses the final parameter
            // instead.
            strRedirectUrl = strNeoRedirectUrl;
            
        	// loadUrl must run on the UI thread, so the load is posted to the handler rather than
        	// run on the bridge thread.
        	mUiHandler.post(new Runnable(){
                public void run() {                  
                    if(mWebView != null){
                        // The target is the string resource header, then the given value, then
                        // "=true"; e.g. "abc" becomes header + "abc=true".
                        String redirect_url = getString(R.string.url_redirect_action_header) + strNeoRedirectUrl + "=true";
                        mWebView.loadUrl(redirect_url);
                    }
                }
            });
		}

        /**
		 * メーラーの起動
		 *
		 * @param address 宛先
		 */
        @JavascriptInterface
        public void executeMailApp(String address, String title, String text){

			// メール送信画面起動
			String mail = "mailto:";

			if (mail != null) {
	        	mail += address;
	        }

	        // send mail intent
 	        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mail));

         	// Subject and body are attached only when non-null, so the mail app opens with
         	// whatever was supplied.
         	if(title != null){
        		intent.putExtra( Intent.EXTRA_SUBJECT, title);
         	}

         	if(text != null){
         		intent.putExtra( Intent.EXTRA_TEXT, text);
         	}

			startActivityForResult(intent, 0);

        }

        /**
		 * インテントを使ったページ遷移
		 *
		 * @param url 遷移先のURL
		 */
        @JavascriptInterface
        public void loadIntentUrl(String url){

            // The URL is handed to any app that can view it rather than loaded in this WebView.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivityForResult(intent, 0);

        }


        /**
		 * アプリケーションの終了を行う
		 */
        @JavascriptInterface
        public void exitApplication() {
			// doInBackground does nothing, so the only effect is showing the exit dialog from
			// onPostExecute on the UI thread.
			new AsyncTask<Boolean, Integer, Boolean>() {

				@Override
				protected Boolean doInBackground(Boolean... params) {
                    return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					showExitApplicationDialog();
				}
			}.execute();
        }

		/**
		 * クライアントPUSH登録<br />
		 *
		 * @param strTitle 通知タイトル
		 * @param strBarTitle ステータスバーに表示するメッセージ
		 * @param strMessage 通知メッセージ
		 * @param strSuccessMessage 通知登録成功時のメッセージ
		 * @param intInterval 通知を行うまでの時間（秒）
		 * @param intNotifyId 通知ID
		 */
        @JavascriptInterface
        public void setLocalNotification(String strTitle , String strBarTitle ,
    									 String strMessage , String strSuccessMessage , int intInterval , int intNotifyId) {

            // ID 1 goes to the max-vitality path; any other ID, including 0 or negatives, goes to
            // the default path with the ID unchanged.
            switch (intNotifyId) {
            case NOTIFICATIONTYPE_MAXVITALITY: // 体力最大
                setNotificationForMaxVitality(strTitle, strBarTitle, strMessage,
                        strSuccessMessage, intInterval, NOTIFICATIONTYPE_MAXVITALITY);
                break;
            default:
                setNotificationForDefault(strTitle, strBarTitle, strMessage, strSuccessMessage, intInterval, intNotifyId);
                break;
            }
        }

        /**
         * フォックスSDKの決済を行う
         *
         * @param eventName イベント名
         * @param itemName 項目名
         * @param price 金額
         * @param quantity 数量
         */
        @JavascriptInterface
        public void foxPayment(String eventName, String itemName, double price, int quantity) {
        	// Only event name, item name, price and quantity are sent; the other event fields are
        	// passed as null.
        	AnalyticsManager.sendEvent(TraAndroidActivity.this, eventName, null, null, null, itemName, price, quantity, null);
        }
	}



}
