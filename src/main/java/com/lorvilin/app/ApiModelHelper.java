package com.lorvilin.app;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Holds the api-26+ Android calls (notification channels and
 * foreground-service startup) so that callers only reach them behind a
 * {@code SDK_INT >= O} check.
 */
final class ApiModelHelper {

    private ApiModelHelper() {}

    /**
     * Has no effect; calling it changes nothing.
     */
    static void init() {}

    static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Call only behind an SDK_INT >= O check, because Activity.startForegroundService does not
     * exist on older platforms.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    static ComponentName startForegroundService(MainActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }
}
