/*
 * Robolectric tests of start-up. Splash starts Main and finishes, Main loads the app URL with
 * platform headers and matching cookies, and LaunchGuard lets only one live Main through without
 * disturbing the live one's billing.
 */
package com.elrovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import com.elrovik.app.activity.Main;
import com.elrovik.app.activity.Splash;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppTest extends MainTestBase {

    @Test
    public void splashStartsMain() {
        // setup takes Splash through create, start and resume, so the activity it starts is
        // recorded on its shadow.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // Back from Main leaves the app, not a splash that stays behind it
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainLoadsAppUrlWithPlatformHeadersAndCookies() {
        startMain();
        assertEquals(APP_URL, lastUrl());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        assertEquals("android", headers.get("X-App-Platform"));
        // Only the platform ID header's presence is checked, and its cookie below is matched by
        // name alone.
        assertTrue(headers.containsKey("X-App-Platform-ID"));
        assertEquals("3.0.3", headers.get("X-App-Version"));
        assertEquals("1", headers.get("X-Show-Ads"));
        String cookies = CookieManager.getInstance().getCookie(APP_URL);
        // Each cookie is matched as a substring of the combined cookie string, so order does not
        // matter; on failure the message prints the whole string.
        for (String cookie : new String[]{"X-App-Platform=android", "X-App-Platform-ID=", "X-App-Version=3.0.3", "X-Show-Ads=1"}) {
            assertTrue(cookies, cookies.contains(cookie));
        }
    }

    @Test
    public void launchGuardLetsOneLiveMainThrough() {
        startMain();
        // A second Main built while the first is live is blocked and finishes itself during setup.
        ActivityController<Main> second = Robolectric.buildActivity(Main.class).setup();
        assertTrue(second.get().isFinishing());
        second.close();
        // The blocked Main leaves the live one's billing connected
        assertTrue(Main.billingClient.isReady());

        // Closing the first Main destroys it, so LaunchGuard stops blocking and a new Main starts
        // and loads the app URL.
        controller.close();
        assertFalse(startMain().isFinishing());
        assertEquals(APP_URL, lastUrl());
    }
}
