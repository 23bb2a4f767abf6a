package com.lorvilin.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM messages and {@link FirebaseMessagingService#onNewToken
 * token refreshes}. Messages not taken by the page are shown as
 * notifications on the "messages" channel.
 */
public class PushService extends FirebaseMessagingService {

    /** Action understood by {@link MainActivity} for a chat opened from a push. */
    public static final String ACTION_OPEN_CHAT = "com.lorvilin.app.OPEN_CHAT";

    private static final String TAG = "lorvilinPush";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // An empty or null token is ignored, and the previously stored one stays.
        if (token == null || token.isEmpty()) return;
        PushStore.setToken(this, token);
        MainActivity.pushTokenUpdated(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Example: data title "Anna" with a notification title "New" gives "Anna". If both are
        // missing, the app name is used and the body becomes "".
        Map<String, String> data = message.getData();

        // Data fields take precedence; a notification block only fills
        // in what the data lacks.
        String title = data.get("title");
        String body = data.get("body");
        RemoteMessage.Notification n = message.getNotification();
        if (n != null) {
            if (title == null || title.isEmpty()) title = n.getTitle();
            if (body == null || body.isEmpty()) body = n.getBody();
        }
        if (title == null || title.isEmpty()) title = getString(R.string.app_name);
        if (body == null) body = "";

        // When the page takes the message, no system notification is shown.
        if (MainActivity.deliverToPage(data)) return;

        showNotification(data, title, body);
    }

    private void showNotification(Map<String, String> data, String title, String body) {
        // Skip when notifications are disabled for the app.
        if (!PushStore.notificationsEnabled(this)) return;
        String convId = data.get("conversation_id");
        String url = data.get("url");
        if (url == null || url.isEmpty()) {
            // Example: no url and conversation 15 gives "/profile.php?tab=messages&c=15". With
            // neither url nor conversation, it gives "/".
            url = (convId != null && !convId.isEmpty())
                    ? "/profile.php?tab=messages&c=" + convId : "/";
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(ACTION_OPEN_CHAT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every data pair becomes an extra. The following "url" then overwrites any url from the
        // data with the resolved value.
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        intent.putExtra("url", url);

        // Same request-code scheme as PollService: 100 plus the conversation number, and 100 when
        // it is absent or not numeric.
        int reqCode = 100;
        if (convId != null && !convId.isEmpty()) {
            try { reqCode = 100 + Math.abs(Integer.parseInt(convId)); } catch (NumberFormatException ignored) {}
        }
        PendingIntent pending = PendingIntent.getActivity(this, reqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, LorvilinApp.CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(0xFFD4AF37)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)   // heads-up on <8.0
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pending)
                .setTicker(title)
                .setOnlyAlertOnce(false);

        // A tag per conversation: new messages in the same chat replace
        // each other instead of piling up.
        String tag = (convId != null && !convId.isEmpty()) ? "chat-" + convId : "chat";
        // Without a conversation id, every push shares the tag "chat", and each one replaces the
        // previous one.
        try {
            NotificationManagerCompat.from(this).notify(tag, 1, b.build());
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS not granted; the notification is not shown.
            Log.w(TAG, "нет разрешения на уведомления", e);
        } catch (Throwable t) {
            Log.w(TAG, "не удалось показать уведомление", t);
        }
    }
}
