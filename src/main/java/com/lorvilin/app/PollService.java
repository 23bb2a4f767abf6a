package com.lorvilin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that polls the unread-messages endpoint every 25 s,
 * authenticated with the WebView's session cookie, and turns every new
 * message into a local notification. It stops itself when there is no
 * session or the session has expired.
 */
public class PollService extends Service {

    /**
     * A separate channel from the messages channel, so the ongoing notification can be silenced
     * without muting chats.
     */
    static final String CHANNEL_SERVICE = "service";

    private static final String TAG = "lorvilinPoll";
    private static final String PREFS = "lorvilin_poll";
    private static final String KEY_LAST_ID = "last_id";
    private static final String UNREAD_URL = "https://app.example/api/messages.php?action=unread";
    private static final long INTERVAL_MS = 25_000L;
    private static final int SERVICE_NOTIFICATION_ID = 9001;

    private Thread worker;
    private volatile boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        createServiceChannel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command. A service started through startForegroundService must call
        // startForeground promptly, even when the worker is already running.
        startForeground(SERVICE_NOTIFICATION_ID, serviceNotification());
        // Repeated start commands reuse the running worker, so only one poll thread exists at a
        // time.
        if (!running) {
            running = true;
            worker = new Thread(new Runnable() {
                @Override public void run() { loop(); }
            }, "lorvilin-poll");
            worker.setDaemon(true);
            worker.start();
        }
        // START_STICKY lets the system restart the service after it is killed. The restart may
        // come with a null intent, which is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag and interrupting wakes the worker from its sleep, and the loop then
        // ends.
        running = false;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        super.onDestroy();
    }

    /**
     * A failing poll (network error, bad JSON) is only logged and retried after INTERVAL_MS. Only
     * pollOnce returning false or an interrupt ends the loop, and then the service stops itself.
     */
    private void loop() {
        while (running) {
            try {
                if (!pollOnce()) break;          // logged out / session gone
            } catch (Throwable t) {
                Log.w(TAG, "poll failed", t);
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        running = false;
        stopSelf();
    }

    /** @return false when polling should stop (no session or session expired), true otherwise */
    private boolean pollOnce() throws Exception {
        String cookie = CookieManager.getInstance().getCookie("https://app.example/");
        if (cookie == null || cookie.isEmpty()) {
            Log.i(TAG, "no session cookie, stopping");
            return false;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(UNREAD_URL).openConnection();
        try {
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            // A redirect (the login page of an expired session) must reach the status check below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "lorvilinApp/" + appVersion());

            int code = conn.getResponseCode();
            // Both 401 and 302 end polling, as an expired session.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED
                    || code == HttpURLConnection.HTTP_MOVED_TEMP) {
                Log.i(TAG, "session expired, stopping");
                return false;
            }
            // Any other non-200 status keeps polling, and the next round simply tries again.
            if (code != HttpURLConnection.HTTP_OK) return true;
            String body = readAll(conn.getInputStream());
            handleJson(new JSONObject(body));
            return true;
        } finally {
            // Runs on every return and on exceptions, so each round releases its connection.
            conn.disconnect();
        }
    }

    /**
     * KEY_LAST_ID below zero means no poll has succeeded yet. Example: with 40 stored and ids 41,
     * 39 and 43 received, 41 and 43 are shown, 39 is skipped and 43 is stored. The order inside
     * the array does not matter.
     */
    private void handleJson(JSONObject json) {
        JSONArray messages = json.optJSONArray("messages");
        SharedPreferences prefs = prefs();
        long last = prefs.getLong(KEY_LAST_ID, -1L);

        if (last < 0) {
            // First successful poll: record the current head and notify
            // nothing, so older unread history is not announced.
            prefs.edit().putLong(KEY_LAST_ID, json.optInt("last_id", 0)).apply();
            return;
        }
        // A missing array leaves the stored id unchanged.
        if (messages == null) return;

        long maxId = last;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            long id = m.optInt("id", 0);
            if (id <= last) continue;            // already announced
            // The id advances even when showMessage shows nothing (page visible, notifications
            // off), so such messages are never announced later.
            showMessage(m);
            maxId = Math.max(maxId, id);
        }
        if (maxId != last) {
            prefs.edit().putLong(KEY_LAST_ID, maxId).apply();
        }
    }

    private void showMessage(JSONObject m) {
        // No system notification while the page is on screen.
        if (MainActivity.isPageVisible()) return;
        // Skip when notifications are disabled for the app.
        if (!PushStore.notificationsEnabled(this)) return;
        // A missing conversation_id becomes "0", which gives tag "chat-0", "c=0" in the URL and
        // request code 100.
        String convId = String.valueOf(m.optInt("conversation_id", 0));
        String nick = m.optString("from_nick", getString(R.string.app_name));
        String text = m.optString("body", "");
        String product = m.optString("product_title", "");
        if (!product.isEmpty()) text = product + ": " + text;

        String url = "/profile.php?tab=messages&c=" + convId;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(PushService.ACTION_OPEN_CHAT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("conversation_id", convId);
        intent.putExtra("url", url);
        intent.putExtra("message_id", String.valueOf(m.optInt("id", 0)));

        // One request code per conversation keeps the PendingIntents apart. With
        // FLAG_UPDATE_CURRENT, a shared code would overwrite another chat's extras. Example:
        // conversation 7 gives code 107.
        int reqCode = 100;
        try {
            reqCode = 100 + Math.abs(Integer.parseInt(convId));
        } catch (NumberFormatException ignored) {}

        PendingIntent pending = PendingIntent.getActivity(this, reqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, LorvilinApp.CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(0xFFD4AF37)
                .setContentTitle(nick)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pending);
        try {
            // A tag per conversation: consecutive messages in the same
            // chat replace each other instead of piling up.
            NotificationManagerCompat.from(this)
                    .notify("chat-" + convId, 1, b.build());
        } catch (Throwable t) {
            Log.w(TAG, "cannot show notification", t);
        }
    }

    /** Ongoing notification required for startForeground(). */
    private Notification serviceNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Code 99 stays apart from the 100-based codes of the message notifications.
        PendingIntent pending = PendingIntent.getActivity(this, 99, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(0xFFD4AF37)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_text))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(pending)
                .build();
    }

    /** Min-importance channel so the foreground notification stays unobtrusive. */
    private void createServiceChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        ApiModelHelper.init();
        NotificationChannel ch = ApiModelHelper.createChannel(CHANNEL_SERVICE,
                getString(R.string.channel_service),
                NotificationManager.IMPORTANCE_MIN);
        ch.setDescription(getString(R.string.channel_service_desc));
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private String appVersion() {
        try {
            // String.valueOf turns a null versionName into the text "null". Any lookup failure
            // gives "".
            return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Lines are joined without separators. This works for JSON, where line breaks are only
     * whitespace.
     */
    private static String readAll(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }
}
