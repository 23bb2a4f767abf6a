package com.lorvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.lorvilin.stubs.SiteStub;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** PollService's real worker against the site's stand-in (stubs/); bounded waits, no interval. */
@RunWith(RobolectricTestRunner.class)
public class PollServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("lorvilin_poll", Context.MODE_PRIVATE);
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    private SiteStub site;
    private ServiceController<PollService> controller;

    @Before
    public void startSite() throws Exception {
        site = new SiteStub();
    }

    @After
    public void stop() {
        if (controller != null) controller.destroy();
        site.close();
    }

    private PollService start(String session) {
        if (session != null) {
            CookieManager.getInstance().setCookie("https://app.example/", SiteStub.SESSION_COOKIE + "=" + session);
        }
        controller = Robolectric.buildService(PollService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void messagesAboveLastIdAreNotified() throws Exception {
        site.openSession("s1");
        site.addMessage("s1", 41, 7, "Anna", "Still for sale?", "Bike");
        site.addMessage("s1", 39, 8, "Boris", "Seen before", "Lamp");
        site.addMessage("s1", 43, 9, "Vera", "Hello", "Sofa");
        prefs.edit().putLong("last_id", 40).commit();
        start("s1");
        await(() -> prefs.getLong("last_id", 0) == 43);
        Notification n = notifications.getNotification("chat-7", 1);
        assertEquals("Anna", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bike: Still for sale?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(PushService.ACTION_OPEN_CHAT, tap.getAction());
        assertEquals("/profile.php?tab=messages&c=7", tap.getStringExtra("url"));
        assertEquals("Vera", notifications.getNotification("chat-9", 1).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notifications.getNotification("chat-8", 1));
    }

    @Test
    public void firstPollOnlyRecordsLastId() throws Exception {
        site.openSession("s2");
        site.addMessage("s2", 12, 3, "Anna", "Hi", "");
        start("s2");
        await(() -> prefs.getLong("last_id", -1) == 12);
        assertNull(notifications.getNotification("chat-3", 1));
    }

    @Test
    public void endedSessionStopsService() throws Exception {
        PollService unknown = start("nobody");              // 401
        await(() -> shadowOf(unknown).isStoppedBySelf());
        controller.destroy();
        site.expireSession("s3");                           // 302 to the login page
        PollService redirected = start("s3");
        await(() -> shadowOf(redirected).isStoppedBySelf());
        assertEquals(2, site.requests.get());
    }

    @Test
    public void noCookieStopsServiceWithoutRequest() throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        PollService service = start(null);
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(0, site.requests.get());
    }
}
