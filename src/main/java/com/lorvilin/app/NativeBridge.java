package com.lorvilin.app;

import android.webkit.JavascriptInterface;

/**
 * JavaScript interface exposed to the web page: push token, app version
 * and notification permission state.
 */
public class NativeBridge {

    private final MainActivity activity;

    NativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns an empty string when no token has been stored yet.
     */
    @JavascriptInterface
    public String fcmToken() {
        return PushStore.token(activity);
    }

    @JavascriptInterface
    public String appVersion() {
        return activity.appVersionName();
    }

    @JavascriptInterface
    public boolean pushEnabled() {
        return PushStore.notificationsEnabled(activity);
    }

    /**
     * Like every bridge method, this runs on the WebView's JavaScript thread, not the UI thread.
     */
    @JavascriptInterface
    public void requestPushPermission() {
        activity.requestNotificationPermission();
    }
}
