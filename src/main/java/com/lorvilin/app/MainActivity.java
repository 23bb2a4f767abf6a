package com.lorvilin.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URI;
import java.util.Map;

import org.json.JSONObject;

/**
 * Main screen: the site in a WebView with {@link NativeBridge} as its JavaScript interface. At
 * start it asks FCM for the registration token; without FCM, {@link PollService} takes over.
 * The services reach the open page through the static methods.
 */
public class MainActivity extends Activity {

    static final String SITE_URL = "https://app.example/";
    /** Name of the NativeBridge object in the page's JavaScript. */
    static final String BRIDGE_NAME = "NativeBridge";

    private static final int REQ_NOTIFICATIONS = 1;

    /** The open screen, for the services' calls into the page; null when none is open. */
    private static volatile MainActivity current;
    /** True from onResume to onPause. */
    private static volatile boolean pageVisible;

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the WebView, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new NativeBridge(this), BRIDGE_NAME);
        setContentView(webView);
        current = this;
        if (!openChat(getIntent())) webView.loadUrl(SITE_URL);
        requestPushToken();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openChat(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageVisible = true;
    }

    @Override
    protected void onPause() {
        pageVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Loads the "url" extra of an ACTION_OPEN_CHAT intent, relative to the site or absolute.
     * @return false when the intent opens no chat
     */
    private boolean openChat(Intent intent) {
        String url = intent.getStringExtra("url");
        if (!PushService.ACTION_OPEN_CHAT.equals(intent.getAction()) || url == null) return false;
        webView.loadUrl(URI.create(SITE_URL).resolve(url).toString());
        return true;
    }

    private void requestPushToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(this, new OnCompleteListener<String>() {
                        @Override public void onComplete(Task<String> task) {
                            pushChecked(task.isSuccessful() ? task.getResult() : null);
                        }
                    });
        } catch (IllegalStateException e) {
            // FirebaseApp is not configured in this build: FCM is not available.
            pushChecked(null);
        }
    }

    /** Stores the outcome of the token request; a null token means FCM is not available. */
    private void pushChecked(String token) {
        PushStore.setFcmOk(this, token != null);
        if (token != null) {
            PushStore.setToken(this, token);
            pushTokenUpdated(token);
        } else {
            PushStore.clearToken(this);
        }
        // The stored flag decides whether PollService has to stand in for FCM.
        if (PushStore.isFcmOk(this)) return;
        Intent poll = new Intent(this, PollService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiModelHelper.startForegroundService(this, poll);
        } else {
            startService(poll);
        }
    }

    static boolean isPageVisible() {
        return pageVisible;
    }

    /** Hands a new FCM token to the open page as onPushToken(token). */
    static void pushTokenUpdated(String token) {
        callPage("onPushToken", JSONObject.quote(token));
    }

    /**
     * Hands a push message's data to the page as onPushMessage(data).
     * @return true when the page is on screen and takes it, false otherwise
     */
    static boolean deliverToPage(Map<String, String> data) {
        return pageVisible && callPage("onPushMessage", new JSONObject(data).toString());
    }

    /** Services call in from their own threads; the JavaScript runs on the UI thread. */
    private static boolean callPage(final String function, final String argument) {
        final MainActivity activity = current;
        if (activity == null) return false;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                activity.webView.evaluateJavascript("window." + function + " && window."
                        + function + "(" + argument + ")", null);
            }
        });
        return true;
    }

    String appVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Asks for POST_NOTIFICATIONS on Android 13+; the bridge calls it on the JavaScript thread. */
    void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                            REQ_NOTIFICATIONS);
                }
            }
        });
    }
}
