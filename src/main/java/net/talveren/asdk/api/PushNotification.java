/*
 * Wraps a push notification request. The constructor sets body and recipients, setParams adds
 * optional parameters, and request sends it. The result is passed to a caller's listener, and
 * setParams must come before request to take effect.
 */
package net.talveren.asdk.api;

import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.notifications.request.PushNotificationRequest;

import org.apache.http.HeaderIterator;

public class PushNotification {
    private static final String TAG = PushNotification.class.getSimpleName();
    /**
     * Built once in the constructor and sent by request.
     */
    private PushNotificationRequest mRequest;
    public PushNotification(String body, String[] recipients) {

        mRequest = new PushNotificationRequest();
        GLog.d(TAG, "set body : " + body);
        GLog.d(TAG, "set recipients : " + recipients);
        // Body and recipients are set through chained setters on the request object.
        mRequest.setBody(body).setRecipients(recipients);
    }
    public void setParams(Map<String, Object> params) {
        mRequest.setParams(params);
    }
    /**
     * A null listener is allowed; the request still runs and its result is dropped.
     */
    public void request(final PushNotificationListener listenr)  {
        mRequest.exec(new PushNotificationRequest.PushNotificationRequestListener() {
            @Override
            public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                if (listenr != null) {
                    // On success, the response code, headers and body are not passed on to the
                    // listener.
                    listenr.onSuccess();
                }
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String response) {
                if (listenr != null) {
                    listenr.onFailure(responseCode, headers, response);
                }
            }
        });
    }
    /**
     * Callback for the outcome of request.
     */
    public interface PushNotificationListener {
        public void onSuccess();
        /**
         * <pre>
         * 202 : ペイロードの長さが超過している
         * 400 : パラメータが足りない。値が不正。
         * 500 : 内部エラー
         * 502 : LISのレスポンスが不正
         * </pre>
         * @param headers レスポンスヘッダ
         *
         * @param response レスポンス(failed detectにはエラーコードが含まれる。)
         */
        public void onFailure(int responseCode, HeaderIterator headers, String response);
    }
}
