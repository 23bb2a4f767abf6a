package com.lorvilin.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

/**
 * Stores the current FCM registration token and the FCM availability
 * flag in private application storage.
 */
final class PushStore {

    private static final String PREFS = "lorvilin_push";
    private static final String KEY_TOKEN = "fcm_token";
    private static final String KEY_FCM_OK = "fcm_ok";

    private PushStore() {}

    private static SharedPreferences prefs(Context c) {
        // Going through the application context means any Context passed in reaches the same file.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String token(Context c) {
        // Gives an empty string when no token has ever been stored.
        return prefs(c).getString(KEY_TOKEN, "");
    }

    static void setToken(Context c, String token) {
        // Null is stored as "", so token() cannot tell the two apart.
        prefs(c).edit().putString(KEY_TOKEN, token == null ? "" : token).apply();
    }

    static void clearToken(Context c) {
        prefs(c).edit().remove(KEY_TOKEN).apply();
    }

    /** Stored FCM availability flag; false when never set. */
    static boolean isFcmOk(Context c) {
        return prefs(c).getBoolean(KEY_FCM_OK, false);
    }

    static void setFcmOk(Context c, boolean ok) {
        prefs(c).edit().putBoolean(KEY_FCM_OK, ok).apply();
    }

    /**
     * Whether notifications may actually reach the user. Also available
     * to the web page through the JS bridge.
     */
    static boolean notificationsEnabled(Context c) {
        // Below api-24, and whenever the check throws, notifications count as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return NotificationManagerCompat.from(c).areNotificationsEnabled();
            } catch (Throwable ignored) {
                return true;
            }
        }
        return true;
    }
}
