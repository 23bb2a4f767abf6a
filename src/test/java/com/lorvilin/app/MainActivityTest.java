package com.lorvilin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    static NativeBridge bridge(MainActivity activity) {
        return (NativeBridge) shadowOf(activity.webView).getJavascriptInterface("NativeBridge");
    }

    @Test
    public void launchShowsSiteWithBridge() {
        try (ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = screen.get();
            assertEquals("https://app.example/", shadowOf(activity.webView).getLastLoadedUrl());
            assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
            assertTrue(bridge(activity) instanceof NativeBridge);
            assertTrue(MainActivity.isPageVisible());
            screen.pause();
            assertFalse(MainActivity.isPageVisible());
        }
    }

    @Test
    public void bridgeGivesTokenAndVersionAndAsksForPermission() {
        try (ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup()) {
            NativeBridge bridge = bridge(screen.get());
            assertEquals("", bridge.fcmToken());
            PushStore.setToken(app, "tok-9");
            assertEquals("tok-9", bridge.fcmToken());
            assertEquals("1.0", bridge.appVersion());
            bridge.requestPushPermission();
            assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
        }
    }

    @Test
    public void withoutFcmPollServiceIsStarted() {
        PushStore.setToken(app, "old");
        PushStore.setFcmOk(app, true);
        try (ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertFalse(PushStore.isFcmOk(app));
            assertEquals("", PushStore.token(app));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(PollService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void openChatLoadsChatOnStartAndReuse() {
        Intent chat = new Intent(app, MainActivity.class).setAction(PushService.ACTION_OPEN_CHAT)
                .putExtra("url", "/profile.php?tab=messages&c=7");
        try (ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, chat).setup()) {
            assertEquals("https://app.example/profile.php?tab=messages&c=7",
                    shadowOf(screen.get().webView).getLastLoadedUrl());
            screen.newIntent(new Intent(PushService.ACTION_OPEN_CHAT)
                    .putExtra("url", "https://app.example/profile.php?tab=messages&c=8"));
            assertEquals("https://app.example/profile.php?tab=messages&c=8",
                    shadowOf(screen.get().webView).getLastLoadedUrl());
        }
    }
}
