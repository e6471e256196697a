/*
 * Shared fixture for the Main tests: each test gets a MockWebServer on port 8080, and every Main
 * started through startMain is recorded and closed afterwards. Helpers drain the main looper, read
 * the last loaded URL and reach the page's JavaScript bridge.
 */
package com.elrovik.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.elrovik.app.activity.Main;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import webbridge.JsBridge;

// Starts Main as the app does, with the site served on app_url's port
@RunWith(RobolectricTestRunner.class)
public abstract class MainTestBase {
    /**
     * Must match the app_url resource, because Main loads that URL and the server listens on its
     * port.
     */
    protected static final String APP_URL = "http://localhost:8080/";

    protected final MockWebServer server = new MockWebServer();
    /**
     * Every controller is kept so stop can close them all, not only the latest one held in
     * controller.
     */
    private final List<ActivityController<Main>> started = new ArrayList<>();
    protected ActivityController<Main> controller;
    protected Main main;
    protected WebView webView;

    @Before
    public void startServer() throws Exception {
        server.start(8080);
    }

    @After
    public void stop() throws Exception {
        for (ActivityController<Main> each : started) {
            each.close();
        }
        // The static flag is reset so a page marked ready in one test does not route pushes in the
        // next.
        Main.isStartupComplete = false;
        server.shutdown();
    }

    protected Main startMain() {
        return startMain(new Intent(RuntimeEnvironment.getApplication(), Main.class));
    }

    protected Main startMain(Intent intent) {
        // setup takes Main through create, start and resume before the fields below are read.
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        started.add(controller);
        main = controller.get();
        webView = main.findViewById(R.id.webView);
        // Runs work Main posted to the main looper, such as the first page load, before returning.
        idle();
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected JsBridge bridge() {
        // The object registered under the name Android, which the page's script calls; tests call
        // it directly.
        return (JsBridge) shadowOf(webView).getJavascriptInterface("Android");
    }
}
