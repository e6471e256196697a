/*
 * Tests the push paths. The Firebase token reaches the site as both a cookie and a header, and a
 * push while Main is up and ready reaches the page as Base64 JSON. A push in the background posts
 * a notification, and tapping it opens the link in the WebView or another app, or shows an error
 * toast.
 */
package com.elrovik.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.webkit.CookieManager;

import com.elrovik.app.service.MessagingService;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends MainTestBase {

    @Test
    public void pushTokenIsSentAsCookieAndHeader() {
        startMain();
        // getResult is read at once, so the token Task must already be complete under this test
        // setup.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(CookieManager.getInstance().getCookie(APP_URL).contains("X-App-Token=" + token));
        // Any in-app link load carries the token header too.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, APP_URL + "profile");
        assertEquals(token, shadowOf(webView).getLastAdditionalHttpHeaders().get("X-App-Token"));
    }

    @Test
    public void pushReachesThePageWhenItIsUp() {
        startMain();
        // Marks the page ready; without this, MessagingService posts a notification instead of
        // broadcasting.
        bridge().regenerated("true");
        push(new Intent().putExtra("title", "Merhaba"));
        // The page gets the push's data map as JSON, Base64 encoded with default flags.
        String data = Base64.encodeToString("{\"title\":\"Merhaba\"}".getBytes(UTF_8), Base64.DEFAULT);
        assertEquals("javascript:newNotification('" + data + "')", lastUrl());
    }

    @Test
    public void pushInBackgroundPostsNotificationThatOpensItsLink() {
        Application app = RuntimeEnvironment.getApplication();
        startMain();
        // Pausing Main takes it out of the foreground, so the push becomes a notification.
        controller.pause();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        push(new Intent().putExtra("title", "Yeni mesaj").putExtra("body", "Merhaba").putExtra("link", APP_URL + "direct-messages/5"));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Yeni mesaj", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Merhaba", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap delivers the notification's saved intent to Main, and a link on the app's host
        // loads in the WebView.
        tap(notification);
        assertEquals(APP_URL + "direct-messages/5", lastUrl());

        // Each round clears notifications and pauses Main again, so get(0) is that round's
        // notification and the push goes to the tray.
        manager.cancelAll();
        controller.pause();
        // A foreign link is handed to another app with ACTION_VIEW and the link as data.
        push(new Intent().putExtra("link", "https://example.org/"));
        tap(notifications.getAllNotifications().get(0));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());

        manager.cancelAll();
        controller.pause();
        // For a link no app can open, with checkActivities on, the tap ends in the error toast.
        push(new Intent().putExtra("link", "nothing-opens-this:x"));
        shadowOf(app).checkActivities(true);
        tap(notifications.getAllNotifications().get(0));
        assertEquals(main.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
    }

    private static void push(Intent message) {
        // The intent's extras serve as the message data, and startCommand makes the service handle
        // it.
        Robolectric.buildService(MessagingService.class, message).create().startCommand(0, 1);
        idle();
    }

    private void tap(Notification notification) {
        // newIntent followed by resume mimics a SINGLE_TOP delivery to the existing Main.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        controller.resume();
        idle();
    }
}
