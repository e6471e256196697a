/*
 * Exposes methods to a WebView's JavaScript and turns them into native actions: Play Billing
 * product queries and purchases, the system share sheet, a microphone permission prompt, and local
 * broadcasts to the host activity. Product queries run asynchronously and answer the page only
 * through a broadcast carrying the products' JSON. Sharing is posted to a Handler, may download an
 * image with the WebView's cookies through Picasso and OkHttp, saves it as a PNG, and opens a
 * chooser. Several methods cast the context to Activity and use the shared Main.billingClient, so
 * the bridge needs an Activity context.
 */
package webbridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.elrovik.app.R;
import com.elrovik.app.activity.Main;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class JsBridge {
    /**
     * Used for broadcasts, files and resources, and cast to Activity for billing and permission
     * requests.
     */
    private final Context context;

    public JsBridge(Context c) {
        context = c;
    }

    @JavascriptInterface
    public void buyWithSkuDetail(String skus) throws JSONException {
        // The argument is the JSON of one SKU details object; malformed JSON makes the SkuDetails
        // constructor throw JSONException out of this method.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails(skus)).build();
        // The response code is read but not used, so a failed launch gives the page no signal.
        Main.billingClient.launchBillingFlow((Activity) context, billingFlowParams).getResponseCode();
    }

    @JavascriptInterface
    public void fetchSkuDetailsINAPP(String skus) {
        // Without a ready client nothing is queried and no broadcast follows, so the page gets no
        // reply at all.
        if (!Main.billingClient.isReady()) {
            return;
        }
        List<String> skuList = new ArrayList<>();
        try {
            JSONArray jsonArr = new JSONArray(skus);
            for (int i = 0; i < jsonArr.length(); i++) {
                skuList.add(jsonArr.getString(i));
            }
        } catch (JSONException ex) {
            // Bad JSON is only logged: ids read before the error stay, and for input like "oops"
            // the list stays empty and the query still runs.
            ex.printStackTrace();
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        Main.billingClient.querySkuDetailsAsync(params.build(), (BillingResult billingResult, List<SkuDetails> skuDetailsList) -> {
            onSkuDetailsResult(billingResult, skuDetailsList);
        });
    }

    private void onSkuDetailsResult(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Only response code 0 with a list triggers the broadcast; other results are dropped
        // silently.
        if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
            JSONArray jsonArr = new JSONArray();
            for (SkuDetails skuDetails : skuDetailsList) {
                try {
                    JSONObject json = new JSONObject(
                            skuDetails.getOriginalJson()
                    );
                    jsonArr.put(json);
                } catch (JSONException ex) {
                    // An entry whose JSON fails to parse is left out; the rest are still sent.
                    ex.printStackTrace();
                }
            }
            Intent intent = new Intent();
            intent.setAction("service.to.activity.sku_details.transfer");
            // Receivers get a JSON array string of the products' original JSON under "data".
            intent.putExtra("data", jsonArr.toString());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private Uri saveBitmap(Bitmap bitmap) throws IOException {
        // Reset the VM policy so a file:// URI can be handed to other apps.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // Replaces the VM policy of the whole process with an empty one, not just for this call.
        StrictMode.setVmPolicy(builder.build());
        // The millisecond timestamp keeps names distinct between shares; the files are not removed
        // here.
        File imageFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(imageFile);
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        return Uri.fromFile(imageFile);
    }

    private Uri downloadImageToUri(String url) throws IOException {
        OkHttpClient client = new OkHttpClient().newBuilder()
                // Attach the WebView's cookies for this URL, if it holds any, to every request.
                .addInterceptor(chain -> addCookieHeader(url, chain))
                .build();
        Picasso imageLoader = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(client))
                .build();

        // get() blocks until the image is fetched and decoded, then the bitmap is written to disk.
        return saveBitmap(imageLoader.load(url).get());
    }

    private static Response addCookieHeader(String url, Interceptor.Chain chain) throws IOException {
        String cookie = CookieManager.getInstance().getCookie(url);
        // With no stored cookie the request goes out unchanged.
        if (cookie == null) {
            return chain.proceed(chain.request());
        }
        return chain.proceed(chain.request().newBuilder().addHeader("Cookie", cookie).build());
    }

    @JavascriptInterface
    public void share(String fallbackTitle, String title, String text, String chooserTitle, String url) {
        // The no-argument Handler posts to the looper of the calling thread.
        Handler mainHandler = new Handler();

        mainHandler.post(() -> shareQuietly(title, text, chooserTitle, url));
    }

    private void shareQuietly(String title, String text, String chooserTitle, String url) {
        try {
            shareContent(title, text, chooserTitle, url);
        } catch (IOException e) {
            // Download or write failures are only logged, and no chooser opens.
            e.printStackTrace();
        }
    }

    private void shareContent(String title, String text, String chooserTitle, String url) throws IOException {
        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);
        // The subject is always the app's name, whatever the page passed.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        // A url makes the share an image stream; without one only the text extras are sent.
        if (url != null) {
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, downloadImageToUri(url));
        } else {
            sendIntent.setType("text/plain");
        }
        if (title != null) {
            sendIntent.putExtra(Intent.EXTRA_TITLE, title);
        }
        if (text != null) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        Intent shareIntent = Intent.createChooser(sendIntent, chooserTitle);
        context.startActivity(shareIntent);
    }

    @JavascriptInterface
    public void regenerated(String str) {
        // parseBoolean gives true only for "true" in any letter case; null or any other text sets
        // false.
        Main.isStartupComplete = Boolean.parseBoolean(str);
    }

    @JavascriptInterface
    public void reqMicPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Asked only while not granted; the answer comes back to the activity with request
            // code 9991.
            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.RECORD_AUDIO}, 9991);
        }
    }

    @JavascriptInterface
    public void swipeableRefreshSetEnabled(String enabled) {
        Intent intent = new Intent();
        intent.setAction("service.to.activity.swipeable_refresh_set_enabled");
        // The value is passed on as the raw string, not parsed to a boolean.
        intent.putExtra("enabled", enabled);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
