/*
 * Runs the launch the app makes, Splash followed by the Main intent it starts, then drains the
 * main looper and prints the loaded URL, headers and cookies. It asserts nothing, so it fails only
 * if start-up throws.
 */
package com.elrovik.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.elrovik.app.activity.Main;
import com.elrovik.app.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// The app's start with Robolectric as its host: what the launcher does, then what Main shows
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // Main is built from the exact intent Splash started, so any extras Splash adds reach it.
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        // Idling runs the work Main posted, such as the first load, before the shadow is read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowWebView webView = shadowOf((WebView) main.findViewById(R.id.webView));
        // Unlike MainTestBase, it reads the URL from the resource and starts no server, so nothing
        // has to answer the load.
        String appUrl = main.getString(R.string.app_url);
        System.out.println("Loaded URL: " + webView.getLastLoadedUrl());
        System.out.println("Headers: " + webView.getLastAdditionalHttpHeaders());
        System.out.println("Cookies for " + appUrl + ": " + CookieManager.getInstance().getCookie(appUrl));
    }
}
