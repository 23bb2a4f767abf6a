package com.lorvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final PushService service = Robolectric.buildService(PushService.class).create().get();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    private static RemoteMessage.Builder message() {
        return new RemoteMessage.Builder("x@fcm.googleapis.com");
    }

    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void newTokenIsStoredAndHandedToPage() {
        try (ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup()) {
            service.onNewToken("tok-1");
            assertEquals("tok-1", MainActivityTest.bridge(screen.get()).fcmToken());
            assertTrue(shadowOf(screen.get().webView).getLastEvaluatedJavascript()
                    .contains("onPushToken(\"tok-1\")"));
            service.onNewToken("");
            assertEquals("tok-1", PushStore.token(app));
        }
    }

    @Test
    public void messageOffScreenIsNotifiedAndOpensChat() {
        service.onMessageReceived(message().addData("title", "Anna").addData("body", "Hello")
                .addData("conversation_id", "15").build());
        Notification n = notifications.getNotification("chat-15", 1);
        assertEquals(LorvilinApp.CHANNEL_MESSAGES, n.getChannelId());
        assertEquals("Anna", text(n, Notification.EXTRA_TITLE));
        assertEquals("Hello", text(n, Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(PushService.ACTION_OPEN_CHAT, tap.getAction());
        assertEquals("/profile.php?tab=messages&c=15", tap.getStringExtra("url"));
    }

    @Test
    public void dataWinsOverNotificationBlockAndAppNameFillsTitle() {
        Bundle fcm = new Bundle();
        fcm.putString("gcm.n.e", "1");
        fcm.putString("gcm.n.title", "New");
        fcm.putString("gcm.n.body", "From the block");
        fcm.putString("body", "From the data");
        fcm.putString("conversation_id", "3");
        service.onMessageReceived(new RemoteMessage(fcm));
        Notification n = notifications.getNotification("chat-3", 1);
        assertEquals("New", text(n, Notification.EXTRA_TITLE));
        assertEquals("From the data", text(n, Notification.EXTRA_TEXT));

        service.onMessageReceived(message().addData("conversation_id", "4").build());
        assertEquals("Lorvilin", text(notifications.getNotification("chat-4", 1), Notification.EXTRA_TITLE));
    }

    @Test
    public void messageOnScreenGoesToPageOnly() {
        try (ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup()) {
            service.onMessageReceived(message().addData("body", "Hi").addData("conversation_id", "15").build());
            assertTrue(shadowOf(screen.get().webView).getLastEvaluatedJavascript()
                    .contains("onPushMessage({"));
            assertTrue(notifications.getAllNotifications().isEmpty());
        }
    }
}
