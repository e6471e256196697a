/*
 * Robolectric tests of how Main drives its WebView. They cover link routing, pull-to-refresh and
 * the pages where it is off, the load indicator, time-out and error dialogs with retry, and back
 * navigation. They also cover keyboard notices to the page, the file chooser and permission
 * grants, sharing text or a downloaded image, the microphone permission, and WebView state across
 * recreation. Each test calls the WebViewClient, WebChromeClient or bridge directly, then checks
 * the shadow WebView, started intents, toasts or dialogs.
 */
package com.elrovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrovik.app.layout.CustomSwipeRefreshLayout;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PageTest extends MainTestBase {

    private WebViewClient client() {
        // Main's installed client, read from the shadow so tests can invoke its callbacks as the
        // WebView would.
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void linksOpenInTheWebViewOrAnotherApp() {
        Application app = RuntimeEnvironment.getApplication();
        startMain();
        // A link on the app's own host loads inside the WebView again, with the app headers.
        client().shouldOverrideUrlLoading(webView, APP_URL + "credits");
        assertEquals(APP_URL + "credits", lastUrl());
        assertEquals("android", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-App-Platform"));

        // A foreign host leaves the WebView and is handed to another app with ACTION_VIEW.
        client().shouldOverrideUrlLoading(webView, "https://example.org/");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // checkActivities(true) makes starting an activity that nothing handles throw, and Main
        // turns that into the error toast.
        shadowOf(app).checkActivities(true);
        client().shouldOverrideUrlLoading(webView, "https://example.org/");
        assertEquals(main.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshReloadsAndIsOffOnChatPages() {
        startMain();
        CustomSwipeRefreshLayout layout = main.findViewById(R.id.main);
        long now = SystemClock.uptimeMillis();
        // A 390-pixel downward drag, from y=10 to y=400, is what starts the refresh here.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(layout.isRefreshing());
        // The spinner's animation, which Robolectric does not draw, ends by calling the refresh listener
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        // One completed pull gives exactly one reload.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Pull-to-refresh is off on chat and group pages, sub-paths included, and back on
        // elsewhere, e.g. profile.
        for (String path : new String[]{"random-chat", "direct-messages/5", "groups", "groups/3", "profile"}) {
            client().doUpdateVisitedHistory(webView, APP_URL + path, false);
            // The path is the failure message, and only profile expects the layout enabled.
            assertEquals(path, path.equals("profile"), layout.isEnabled());
        }
        // The page can also switch it; the change shows only after idle runs posted work.
        bridge().swipeableRefreshSetEnabled("false");
        idle();
        assertFalse(layout.isEnabled());
        bridge().swipeableRefreshSetEnabled("true");
        idle();
        assertTrue(layout.isEnabled());
    }

    @Test
    public void loadingShowsIndicatorAndErrorDialogs() {
        startMain();
        CustomSwipeRefreshLayout layout = main.findViewById(R.id.main);
        // onPageStarted shows the refresh spinner and onPageFinished hides it.
        client().onPageStarted(webView, APP_URL, null);
        assertTrue(layout.isRefreshing());
        client().onPageFinished(webView, APP_URL);
        assertFalse(layout.isRefreshing());

        client().onPageStarted(webView, APP_URL, null);
        // Advancing the clock 30 seconds without onPageFinished brings up the connection time-out
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertDialog(R.string.connection_timeout);

        // A failed load blanks the WebView and shows an error dialog whose positive button reloads
        // the failed URL with the app headers.
        client().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", APP_URL + "vip");
        assertEquals("about:blank", lastUrl());
        AlertDialog dialog = assertDialog(R.string.internet_connection_error);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(APP_URL + "vip", lastUrl());
        assertEquals("1", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Show-Ads"));
        assertFalse(dialog.isShowing());
    }

    /**
     * Checks that the latest dialog is showing with the given title resource and returns it so
     * tests can click its buttons.
     */
    private AlertDialog assertDialog(int title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(title), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return (AlertDialog) dialog;
    }

    @Test
    public void backGoesBackInTheWebView() {
        startMain();
        // Two history entries let onBackPressed step back to the first one instead of leaving.
        shadowOf(webView).pushEntryToHistory(APP_URL);
        shadowOf(webView).pushEntryToHistory(APP_URL + "vip");
        main.onBackPressed();
        assertEquals(APP_URL, webView.getUrl());
    }

    @Test
    public void keyboardTellsThePage() {
        startMain();
        View root = main.getWindow().getDecorView();
        int height = root.getHeight();
        // Main's global-layout listener reacts to the root's height: the doubled height reports
        // the keyboard as shown and the original height reports it hidden.
        root.layout(0, 0, root.getWidth(), height * 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:keyboardVisibilityChanged(true)", lastUrl());
        root.layout(0, 0, root.getWidth(), height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:keyboardVisibilityChanged(false)", lastUrl());
    }

    @Test
    public void fileInputOpensAChooserAndPermissionsAreGranted() {
        startMain();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ValueCallback<Uri[]> callback = uris -> { };
        // A minimal FileChooserParams whose createIntent asks for images.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // True means Main kept the callback and started the chooser.
        assertTrue(chrome.onShowFileChooser(webView, callback, params));
        // Handing the pick back runs FileChooserParams.parseResult, which needs a WebView provider Robolectric lacks
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals(100, chooser.requestCode);

        // When no activity can take the chooser, Main returns false and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(webView, callback, params));
        assertEquals(main.getString(R.string.could_not_select_file), ShadowToast.getTextOfLatestToast());

        String[] granted = new String[1];
        // An audio-capture request from the page is granted for that same resource.
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(APP_URL); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources[0]; }
            @Override public void deny() { }
        });
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted[0]);
    }

    @Test
    public void shareSendsTextOrTheDownloadedImage() throws Exception {
        startMain();
        // With no image URL the share is plain text. The started chooser wraps the send intent in
        // EXTRA_INTENT, whose subject comes from the app name while title and text come from the
        // arguments.
        bridge().share("Yedek", "Başlık", "Metin", "Paylaş", null);
        idle();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(main.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Başlık", send.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Metin", send.getStringExtra(Intent.EXTRA_TEXT));

        send = shareImage(APP_URL + "image.png");
        assertEquals("image/*", send.getType());
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.exists());
        assertEquals(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), image.getParentFile());
        // The download carries the WebView's cookies for the image's host.
        assertTrue(server.takeRequest(1, TimeUnit.SECONDS).getHeader("Cookie").contains("X-App-Platform=android"));

        // A host the WebView holds no cookies for gets the image asked for without a Cookie header
        shareImage("http://127.0.0.1:8080/image.png");
        assertNull(server.takeRequest(1, TimeUnit.SECONDS).getHeader("Cookie"));
    }

    /**
     * Serves a 2x2 PNG and calls share from its own looper thread. It then polls the main looper
     * for up to ten seconds until the chooser starts, since the chooser appears only after the
     * download finishes.
     */
    private Intent shareImage(String url) {
        Buffer png = new Buffer();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(png));
        // The page calls the bridge on a thread of its own, not the main one
        HandlerThread pageThread = new HandlerThread("JavaBridge");
        pageThread.start();
        new Handler(pageThread.getLooper()).post(() -> bridge().share("Yedek", "Başlık", "Metin", "Paylaş", url));
        Intent chooser = null;
        for (long end = System.currentTimeMillis() + 10_000; chooser == null && System.currentTimeMillis() < end; ) {
            idle();
            chooser = shadowOf(main).getNextStartedActivity();
        }
        // The thread is stopped before the assertion, so it ends whether or not a chooser came.
        pageThread.quit();
        assertNotNull(chooser);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void microphoneIsAskedForOnlyWhenNotGranted() {
        Application app = RuntimeEnvironment.getApplication();
        startMain();
        // With RECORD_AUDIO already granted, no permission request is made.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge().reqMicPermission();
        assertNull(shadowOf(main).getLastRequestedPermission());

        // Once the permission is denied, the bridge call requests RECORD_AUDIO.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        bridge().reqMicPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void webViewStateSurvivesRecreation() {
        startMain();
        // The recreated Main's WebView must come back on the pushed URL, which depends on state
        // saved across recreation.
        shadowOf(webView).pushEntryToHistory(APP_URL + "groups");
        controller.recreate();
        main = controller.get();
        webView = main.findViewById(R.id.webView);
        assertEquals(APP_URL + "groups", webView.getUrl());
    }
}
