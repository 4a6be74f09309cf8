package net.talveren.asdk.core.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GreeWebViewTest {

    @Test
    public void pageCommandsReachTheListenersAndCallbacksRunInThePage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GreeWebView webView = new GreeWebView(activity);
        final List<String> calls = new ArrayList<String>();
        webView.addNewListener(new CommandInterface.OnCommandListenerAdapter() {
            @Override
            public void onCommand(CommandInterface origin, String command, JSONObject params) {
                calls.add(command);
                super.onCommand(origin, command, params);
            }

            @Override
            public void onLogout(CommandInterface origin, JSONObject params) {
                calls.add("onLogout " + params);
            }

            @Override
            public void onNeedUpgrade(CommandInterface origin, JSONObject params) {
                calls.add("onNeedUpgrade " + params.optString("target_grade"));
            }
        });
        CommandInterface bridge = (CommandInterface) shadowOf(webView)
                .getJavascriptInterface(CommandInterface.JS_INTERFACE_NAME);
        bridge.executeCommand("logout", "{\"callback\":\"done\"}");
        bridge.executeCommand("need_upgrade", "{\"target_grade\":\"2\"}");
        bridge.executeCommand("show_wa_navigation_bar", "{}");
        bridge.executeCommand("broken", "{");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[logout, onLogout {\"callback\":\"done\"}, need_upgrade, onNeedUpgrade 2, show_wa_navigation_bar]",
                calls.toString());

        bridge.executeCallback("done", new JSONObject().put("result", "success"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:done({\"result\":\"success\"})", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void reloadsOnTheReloadBroadcastWhileAttached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        GreeWebView webView = new GreeWebView(activity);
        root.addView(webView);
        Intent reload = new Intent(Intent.ACTION_SEND).setType("GREEApp/Reload");
        activity.sendBroadcast(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        activity.sendBroadcast(reload);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        root.removeView(webView);
        activity.sendBroadcast(reload);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
