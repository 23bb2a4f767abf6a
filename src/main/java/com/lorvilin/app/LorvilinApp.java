package com.lorvilin.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Application-level housekeeping: creation of the notification
 * channels. Channels exist since api-26; below that nothing is created.
 */
public class LorvilinApp extends Application {

    /** Id of the message notification channel. */
    public static final String CHANNEL_MESSAGES = "messages";

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are registered at process start, before any service posts to CHANNEL_MESSAGES.
        createChannels();
    }

    private void createChannels() {
        // Below api-26 there are no channels. Importance there comes from each notification's own
        // priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Channel construction goes through ApiModelHelper, which holds
        // the api-26+ framework calls.
        ApiModelHelper.init();
        NotificationChannel messages = ApiModelHelper.createChannel(CHANNEL_MESSAGES,
                getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription(getString(R.string.channel_messages_desc));
        messages.enableLights(true);
        messages.setLightColor(0xFFD4AF37);   // #D4AF37
        messages.enableVibration(true);
        messages.setShowBadge(true);
        messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Creating an existing channel again on every start is allowed. For an existing id only
        // name and description are updated, so later changes to importance, lights or vibration
        // here do not reach installed channels.
        nm.createNotificationChannel(messages);
    }
}
