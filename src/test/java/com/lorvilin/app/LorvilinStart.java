package com.lorvilin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric as Android's launcher does (the manifest's
 * application, then the LAUNCHER activity from its launch intent) and prints what came up.
 * Run it with: mvn -B test -Dtest=LorvilinStart
 */
@RunWith(RobolectricTestRunner.class)
public class LorvilinStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("activity: " + activity.getClass().getName());
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("JavaScript interface " + MainActivity.BRIDGE_NAME + ": "
                + shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE_NAME).getClass().getName());
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("channel: " + channel.getId() + " \"" + channel.getName() + "\"");
        }
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("service started: " + (service == null ? "none" : service.getComponent().getClassName()));
    }
}
