/*
 * Hosts the app's web site in a full-screen WebView and links it to native features. onCreate sets
 * identifying cookies and matching request headers, builds the pull-to-refresh container and the
 * WebView, and loads the start URL. It then starts push-token fetching, billing and local
 * broadcast receivers, which onDestroy removes again. Page scripts are driven through javascript:
 * URLs carrying keyboard state, notifications and product details, while a nested WebViewClient
 * handles a load timeout, error dialogs and link routing. In-app purchases are consumed and then
 * posted with the WebView's cookies to the server, whose JSON reply can show a message or move the
 * page.
 */
package com.elrovik.app.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.elrovik.app.R;
import com.elrovik.app.layout.CustomSwipeRefreshLayout;

import guard.LaunchGuard;

import webbridge.JsBridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import com.google.android.gms.tasks.Task;

public class Main extends AppCompatActivity {
    public static boolean isStartupComplete = false;
    /**
     * Static so code outside this activity can read it; true only between onResume and onPause.
     */
    public static boolean isInForeground = false;

    /**
     * Static and replaced on every onCreate; onDestroy ends the connection only when the client
     * reports it is ready.
     */
    public static BillingClient billingClient;

    /**
     * Headers sent by every loadUrl call that passes them. setPlatformCookies fills them, and
     * saveAppToken adds the token once it arrives, mirroring the cookies set for app_url.
     */
    private final Map<String, String> extraHeaders = new HashMap<>();
    private CustomSwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;
    /**
     * Pending file-chooser callback, kept from onShowFileChooser until onActivityResult; at most
     * one is held at a time.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver skuDetailsReceiver;
    private BroadcastReceiver interstitialLoadReceiver;
    private BroadcastReceiver interstitialShowReceiver;
    private BroadcastReceiver swipeRefreshReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last URL seen by doUpdateVisitedHistory, so the refresh rules are recomputed only when the
     * URL changes.
     */
    private String lastVisitedUrl = "";
    private boolean showAds = false, isKeyboardVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A blocked launch finishes without a layout, WebView or receivers. onDestroy detects this
        // through the broadcast manager still being null.
        if (LaunchGuard.getInstance().isBlocked(this)) {
            finish();
        } else {
            setContentView(R.layout.main);

            localBroadcastManager = LocalBroadcastManager.getInstance(this);

            View rootView = findViewById(R.id.main);
            // Runs on every global layout pass; onKeyboardLayoutChanged passes on only changes of
            // state.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> onKeyboardLayoutChanged(rootView));

            // Lifts all thread-policy checks for this thread, so blocking calls made on it are not
            // flagged.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

            // Must be set before setPlatformCookies, which copies it into the X-Show-Ads cookie
            // and header as 1.
            showAds = true;

            // Cookies and headers are set first so that the initial page load already carries
            // them.
            setPlatformCookies();
            initSwipeRefresh();
            initWebView();

            // With saved state, onRestoreInstanceState restores the WebView history instead, and
            // loading the start page here would overwrite it.
            if (savedInstanceState == null) {
                loadInitialUrl(getString(R.string.app_url));
            }

            initHooks();
            // The token arrives asynchronously, so pages loaded before it completes lack the
            // X-App-Token cookie and header.
            fetchPushToken();
            initBilling();
            registerNotificationReceiver();
            registerSkuDetailsReceiver();
            registerLoadInterstitialReceiver();
            registerShowInterstitialReceiver();
            registerSwipeRefreshReceiver();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that the loadInitialUrl call in the following onResume
        // sees the new notification extras.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        isInForeground = true;
        // Passing null loads only a pending notification link; otherwise the current page is kept.
        loadInitialUrl(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        isInForeground = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nothing was registered or connected when onCreate finished early
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(notificationReceiver);
            localBroadcastManager.unregisterReceiver(skuDetailsReceiver);
            localBroadcastManager.unregisterReceiver(interstitialLoadReceiver);
            localBroadcastManager.unregisterReceiver(interstitialShowReceiver);
            localBroadcastManager.unregisterReceiver(swipeRefreshReceiver);

            if (billingClient != null && billingClient.isReady())
                billingClient.endConnection();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // With no back history nothing happens and super is not called, so Back never closes this
        // activity.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void initBilling() {
        PurchasesUpdatedListener listener = (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);
        // Every purchase update is routed to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(listener).enablePendingPurchases().build();
        if (!billingClient.isReady()) {
            startBillingConnection();
        }
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Code 0 is the billing library's OK, and every returned purchase is then consumed. Code
        // 1, the user-cancelled code, ends silently, while any other code shows a generic error
        // toast.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                consumePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() != 1) {
            Toast.makeText(Main.this, R.string.error_occurred, Toast.LENGTH_LONG).show();
        }
    }

    private void onPurchaseConsumed(Purchase purchase, BillingResult billingResult, String purchaseToken) {
        // Only a successful consume reports the purchase to the server. A failed consume leaves
        // the purchase owned, so queryInAppPurchases picks it up again on the next connection.
        if (billingResult.getResponseCode() == 0) {
            sendPurchaseToServer(purchase);
        }
    }

    private void onKeyboardLayoutChanged(View rootView) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        int screenHeight = rootView.getRootView().getHeight();
        // The visible frame's bottom moves up when the keyboard covers the window, so its gap to
        // the root height estimates the keyboard height.
        int keypadHeight = screenHeight - r.bottom;

        // More than 15% of the screen hidden is taken as an open keyboard
        if (keypadHeight > screenHeight * 0.15) {
            // For example, a 2000 px root with the frame bottom at 1400 leaves 600 px hidden,
            // above the 300 px threshold. The state flips to visible once, and later layouts with
            // the same result send nothing more.
            if (!isKeyboardVisible) {
                isKeyboardVisible = true;
                notifyKeyboardVisibility(true);
            }
        } else if (isKeyboardVisible) {
            isKeyboardVisible = false;
            notifyKeyboardVisibility(false);
        }
    }

    public void startBillingConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects immediately on every disconnect, with no limit and no delay.
                startBillingConnection();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    // Once connected, purchases still owned from earlier sessions are fetched and
                    // consumed.
                    queryInAppPurchases();
                }
            }
        });
    }

    private void saveAppToken(Task<String> task) {
        // A failed token task leaves both the cookies and the headers without X-App-Token.
        if (!task.isSuccessful()) {
            return;
        }

        String token = task.getResult();
        CookieManager.getInstance().setCookie(getString(R.string.app_url), "X-App-Token" + "=" + token);
        extraHeaders.put("X-App-Token", token);
    }

    public void notifyKeyboardVisibility(boolean state) {
        // Calls the page's global keyboardVisibilityChanged function with true or false.
        String jsFunc = "keyboardVisibilityChanged(" + state + ")";
        webView.loadUrl("javascript:" + jsFunc);

        if (!showAds) {
            return;
        }

        Uri currentUri = Uri.parse(webView.getUrl());

        if (currentUri.getHost() != null && currentUri.getHost().equals(Uri.parse(getString(R.string.app_url)).getHost())) {
            // Chat screens get no extra handling here
            if (currentUri.getPath().equals("/random-chat")) {
            } else if (currentUri.getPath().startsWith("/direct-messages") && currentUri.getPath().length() >= 18) {
            } else if (currentUri.getPath().startsWith("/groups") && currentUri.getPath().length() >= 9) {
            }
        }
    }

    public void queryInAppPurchases() {
        if (!billingClient.isReady()) {
            return;
        }

        // Results go to handleInAppPurchases, which consumes every purchase without checking the
        // result code.
        billingClient.queryPurchasesAsync("inapp", (billingResult, purchases) -> handleInAppPurchases(billingResult, purchases));
    }

    private void handleInAppPurchases(BillingResult billingResult, List<Purchase> purchases) {
        // Consuming each owned in-app product lets it be bought again.
        for (Purchase purchase : purchases) {
            consumePurchase(purchase);
        }
    }

    public void fetchPushToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> saveAppToken(task));
    }

    public void initHooks() {
    }

    public void initSwipeRefresh() {
        // The root view with id main is the refresh layout, the same view that onCreate watches
        // for keyboard changes.
        swipeRefreshLayout = findViewById(R.id.main);
        swipeRefreshLayout.setOnRefreshListener(() -> reloadWebView());
    }

    public void initWebView() {
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        // Page scripts reach JsBridge under the global name Android.
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        webView.getSettings().setTextZoom(100);
        // A load that doesn't finish within 30 000 ms shows the timeout dialog.
        webView.setWebViewClient(new TimeoutWebViewClient(30 * 1000));
        webView.setWebChromeClient(new FileChooserChromeClient());
    }

    private void reloadWebView() {
        webView.reload();
    }

    /**
     * Notification extras take precedence over the url argument. Both extras are removed before
     * loading, making the link one-shot, so later onResume calls find nothing. For example, when
     * onCreate sees a link on the app host, it loads that link instead of app_url. A link on
     * another host opens in an outside app, and an empty link loads nothing at all.
     */
    public void loadInitialUrl(String url) {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null && bundle.containsKey("notificationClicked") && bundle.containsKey("link")) {
            intent.removeExtra("notificationClicked");
            intent.removeExtra("link");
            setIntent(intent);

            url = bundle.getString("link", "");

            Uri uri = Uri.parse(url);

            if (isAppUrl(uri)) {
                webView.loadUrl(url, extraHeaders);
            } else if (!url.isEmpty()) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(Main.this, R.string.error_occurred, Toast.LENGTH_LONG).show();
                }
            }
        } else if (url != null) {
            webView.loadUrl(url, extraHeaders);
        }
    }

    /**
     * True only for http or https URLs whose host equals the host of app_url. Callers send every
     * other URL out of the WebView to an ACTION_VIEW intent.
     */
    private boolean isAppUrl(Uri uri) {
        String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && uri.getHost() != null
                && uri.getHost().equals(Uri.parse(getString(R.string.app_url)).getHost());
    }

    /**
     * Each value is set both as a cookie on app_url and in extraHeaders. The cookie reaches
     * requests the WebView makes itself and the interceptor in sendPurchaseToServer, while the
     * header reaches explicit loadUrl calls.
     */
    public void setPlatformCookies() {
        CookieManager.getInstance().setCookie(getString(R.string.app_url), "X-App-Platform" + "=" + "android");
        extraHeaders.put("X-App-Platform", "android");

        String platformId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        CookieManager.getInstance().setCookie(getString(R.string.app_url), "X-App-Platform-ID" + "=" + platformId);
        extraHeaders.put("X-App-Platform-ID", platformId);

        CookieManager.getInstance().setCookie(getString(R.string.app_url), "X-App-Version" + "=" + "3.0.3");
        extraHeaders.put("X-App-Version", "3.0.3");

        CookieManager.getInstance().setCookie(getString(R.string.app_url), "X-Show-Ads" + "=" + (showAds ? "1" : "0"));
        extraHeaders.put("X-Show-Ads", showAds ? "1" : "0");
    }

    public void consumePurchase(Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // The purchase is captured so that onPurchaseConsumed can send it once consumption
        // succeeds.
        ConsumeResponseListener listener = (billingResult, purchaseToken) -> onPurchaseConsumed(purchase, billingResult, purchaseToken);
        billingClient.consumeAsync(params, listener);
    }

    /**
     * Executes a blocking call on whatever thread invokes it, so toasts and WebView work are
     * posted back with runOnUiThread.
     */
    public void sendPurchaseToServer(Purchase purchase) {
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .addInterceptor(chain -> attachCookiesToRequest(chain))
                .build();

        FormBody formBody = new FormBody.Builder()
                .add("payload_data", purchase.getOriginalJson())
                .build();

        Request request = new Request.Builder()
                .url(getString(R.string.app_url) + "api/v1/purchasing/purchase")
                .post(formBody)
                .build();

        try (Response response = client.newCall(request).execute()) {
            // Any non-2xx status shows the contact-error toast and never reads the body.
            if (!response.isSuccessful()) {
                if (response.body() != null) {
                    response.body().close();
                }

                runOnUiThread(() -> showContactErrorToast());
                return;
            }

            if (response.body() != null) {
                String responseBody = response.body().string();
                // A body that isn't a JSON object throws JSONException and ends in the failure
                // toast.
                JSONObject jsonResponse = new JSONObject(responseBody);
                runOnUiThread(() -> handlePurchaseResponse(jsonResponse));

                response.body().close();
            }
        } catch (IOException | JSONException e) {
            // Network failures and unparsable replies both end here.
            runOnUiThread(() -> showPurchaseFailedToast());
        }
    }

    private Response attachCookiesToRequest(Interceptor.Chain chain) throws IOException {
        return chain.proceed(
                chain.request().newBuilder()
                        .addHeader("Cookie", CookieManager.getInstance().getCookie(getString(R.string.app_url)))
                        .build()
        );
    }

    private void showContactErrorToast() {
        Toast.makeText(this, "Hata oluştu iletişime geçiniz...", Toast.LENGTH_LONG).show();
    }

    /**
     * Both keys are optional. A message is shown as a toast and a redirect_uri is loaded in the
     * WebView, whether either, both or neither is present.
     */
    private void handlePurchaseResponse(JSONObject response) {
        try {
            if (response.has("message")) {
                Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
            }
            if (response.has("redirect_uri")) {
                webView.loadUrl(response.getString("redirect_uri"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showPurchaseFailedToast() {
        Toast.makeText(this, "Hata oluştu iletişime geçiniz...", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 matches the one used in onShowFileChooser. The callback must be
        // answered exactly once and then cleared, or the page's file input keeps waiting.
        if (requestCode == 100 && fileChooserCallback != null) {
            // A cancelled chooser yields null, which tells the page that no file was picked.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            fileChooserCallback.onReceiveValue(results);
            fileChooserCallback = null;
        }
    }

    public void registerLoadInterstitialReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("service.to.activity.load.interstitial");

        interstitialLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

        localBroadcastManager.registerReceiver(interstitialLoadReceiver, intentFilter);
    }

    public void registerShowInterstitialReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("service.to.activity.show.interstitial");

        interstitialShowReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

        localBroadcastManager.registerReceiver(interstitialShowReceiver, intentFilter);
    }

    public void registerNotificationReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("service.to.activity.notification.transfer");

        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // The payload is Base64-encoded, so the page function receives plain Base64
                    // text inside a single-quoted JavaScript string and decodes it itself.
                    String data = Base64.encodeToString(intent.getStringExtra("data").getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                    webView.loadUrl("javascript:" + "newNotification('" + data + "')");
                }
            }
        };

        localBroadcastManager.registerReceiver(notificationReceiver, intentFilter);
    }

    public void registerSkuDetailsReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("service.to.activity.sku_details.transfer");

        skuDetailsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String data = Base64.encodeToString(intent.getStringExtra("data").getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                    // Uses the same encoding as the notification receiver, passed to the page's
                    // listenSkuDetails function.
                    webView.loadUrl("javascript:" + "listenSkuDetails('" + data + "')");
                }
            }
        };

        localBroadcastManager.registerReceiver(skuDetailsReceiver, intentFilter);
    }

    public void registerSwipeRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("service.to.activity.swipeable_refresh_set_enabled");

        swipeRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra, or any value other than true, parses as false and disables
                // pull-to-refresh. The next URL change can enable it again through
                // updateRefreshEnabled.
                swipeRefreshLayout.setEnabled(Boolean.parseBoolean(intent.getStringExtra("enabled")));
            }
        };

        localBroadcastManager.registerReceiver(swipeRefreshReceiver, intentFilter);
    }

    private class FileChooserChromeClient extends WebChromeClient {

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Every resource the page asks for is granted.
            request.grant(request.getResources());
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // A chooser still open for an earlier request is answered with null first, so every
            // callback WebView hands over is completed.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
            }

            fileChooserCallback = filePathCallback;

            // The intent reflects the page's accepted types and its multiple-selection flag.
            Intent intent = fileChooserParams.createIntent();

            try {
                startActivityForResult(intent, 100);
                // Returning true promises WebView an answer, which comes from onActivityResult.
                return true;
            } catch (ActivityNotFoundException e) {
                fileChooserCallback = null;
                Toast.makeText(Main.this, R.string.could_not_select_file, Toast.LENGTH_LONG).show();
                // After a failed launch the callback is dropped and false is returned, so WebView
                // treats the chooser as not shown.
                return false;
            }
        }
    }

    /**
     * Tracks one load at a time with two flags. hasLoadError blocks start and finish handling
     * until retryLoad resets it, and pageLoaded tells the timeout whether the page finished.
     */
    private class TimeoutWebViewClient extends WebViewClient {

        private final int timeoutMs;
        private final Handler handler;
        private boolean hasLoadError = false;
        private boolean pageLoaded = false;
        private AlertDialog errorDialog;

        private TimeoutWebViewClient(int timeoutMs) {
            this.timeoutMs = timeoutMs;
            // Bound to the looper of the creating thread, which is the UI thread because
            // initWebView runs in onCreate, so timeouts run there.
            handler = new Handler();
        }

        /**
         * Also dismisses any open error dialog, so a successful load clears it.
         */
        private void stopLoadingIndicators() {
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
        }

        private void showErrorDialog(Context context, int type, String failingUrl) {
            // No dialog is built once the activity is finishing.
            if (isFinishing()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);

            // Type 1 is a load error and type 2 the timeout, and only the title differs. Any other
            // type leaves the title blank.
            switch (type) {
                case 1:
                    builder.setTitle(R.string.internet_connection_error);
                    break;

                case 2:
                    builder.setTitle(R.string.connection_timeout);
                    break;
            }

            builder.setMessage(R.string.check_your_internet_connection)
                    .setPositiveButton(R.string.try_again, (dialog, which) -> retryLoad(failingUrl, dialog, which));

            errorDialog = builder.create();
            errorDialog.show();
        }

        private void retryLoad(String failingUrl, DialogInterface dialog, int which) {
            // The flags are cleared first, because hasLoadError would otherwise make onPageStarted
            // and onPageFinished ignore the retried load.
            resetLoadFlags();

            webView.loadUrl(failingUrl, extraHeaders);

            dialog.dismiss();
        }

        private void onLoadTimeout(WebView view) {
            // After an error the error dialog is already showing, so the timeout adds nothing.
            if (hasLoadError) {
                return;
            }

            // A finished page only needs its spinner stopped. An unfinished one gets the timeout
            // dialog, which offers a retry of the current URL.
            if (pageLoaded) {
                stopLoadingIndicators();
            } else {
                showErrorDialog(view.getContext(), 2, view.getUrl());
            }
        }

        private void resetLoadFlags() {
            hasLoadError = false;
            pageLoaded = false;
        }

        // Pull-to-refresh stays off on chat screens of the app's own site
        private void updateRefreshEnabled(String url) {
            Uri currentUri = Uri.parse(url);

            // URLs on other hosts leave the current enabled state unchanged.
            if (currentUri.getHost() != null && currentUri.getHost().equals(Uri.parse(getString(R.string.app_url)).getHost())) {
                if (currentUri.getPath() != null && (
                        currentUri.getPath().equals("/") ||
                                currentUri.getPath().equals("/introduction") ||
                                currentUri.getPath().equals("/login") ||
                                currentUri.getPath().startsWith("/password/reset") ||
                                currentUri.getPath().equals("/register") ||
                                currentUri.getPath().equals("/flow") ||
                                currentUri.getPath().equals("/credits") ||
                                currentUri.getPath().startsWith("/credits/") ||
                                currentUri.getPath().equals("/vip") ||
                                currentUri.getPath().equals("/plus"))
                ) {
                    swipeRefreshLayout.setEnabled(true);
                } else if (currentUri.getPath() != null &&
                        (currentUri.getPath().equals("/random-chat") ||
                                (currentUri.getPath().startsWith("/direct-messages") && currentUri.getPath().length() >= 18) ||
                                currentUri.getPath().equals("/groups") ||
                                (currentUri.getPath().startsWith("/groups") && currentUri.getPath().length() >= 9))) {
                    // For example, /direct-messages is 16 characters, so /direct-messages/7 (18)
                    // disables refresh while the bare list keeps it on. /groups disables it both
                    // bare and with a suffix of two or more characters, as in /groups/3.
                    swipeRefreshLayout.setEnabled(false);
                } else {
                    swipeRefreshLayout.setEnabled(true);
                }
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Only a change of URL reapplies the refresh rules; reloads and repeated reports of
            // the same URL skip them.
            if (!lastVisitedUrl.equals(url)) {
                updateRefreshEnabled(url);
            }

            lastVisitedUrl = url;

            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Finish events after an error, including the one for the about:blank placeholder, are
            // ignored so the error dialog stays up.
            if (hasLoadError) {
                return;
            }

            // Writes cookies to storage so that values set for the site survive a restart.
            CookieManager.getInstance().flush();

            pageLoaded = true;

            stopLoadingIndicators();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The about:blank load issued by onReceivedError arrives here and is skipped, so no
            // spinner or timeout starts for it.
            if (hasLoadError) {
                return;
            }

            // Clears the previous load's timeout so that only the newest load is timed.
            handler.removeCallbacksAndMessages(null);
            swipeRefreshLayout.setRefreshing(true);
            pageLoaded = false;

            Runnable loadTimeoutCallback = () -> onLoadTimeout(view);
            handler.postDelayed(loadTimeoutCallback, timeoutMs);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hasLoadError = true;

            // Replaces the failed page's error content with a blank page while the dialog offers a
            // retry of failingUrl.
            view.loadUrl("about:blank", extraHeaders);

            stopLoadingIndicators();

            showErrorDialog(view.getContext(), 1, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so WebView never navigates on its own. App-host links are
            // loaded again with extraHeaders, and other links go to an outside app or show an
            // error toast.
            Uri uri = Uri.parse(url);

            if (isAppUrl(uri)) {
                view.loadUrl(url, extraHeaders);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(Main.this, R.string.error_occurred, Toast.LENGTH_LONG).show();
                }
            }

            return true;
        }
    }
}
