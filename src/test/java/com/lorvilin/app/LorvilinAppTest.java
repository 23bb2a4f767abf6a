package com.lorvilin.app;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LorvilinAppTest {

    @Test
    public void startCreatesMessagesChannel() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(LorvilinApp.class, app.getClass());
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(LorvilinApp.CHANNEL_MESSAGES);
        assertEquals("Messages", channel.getName().toString());
        assertEquals("New chat messages", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}
