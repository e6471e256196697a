/*
 * Tests Main's billing paths using BillingClient's test hooks and a MockWebServer on the app URL's
 * port. Product details reach the page as Base64 JSON, and a paid purchase is posted to the
 * purchase endpoint with the WebView's cookies. Failures show toasts, and a purchase already owned
 * at start-up is posted too.
 */
package com.elrovik.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.webkit.CookieManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends MainTestBase {
    /**
     * The same JSON registers the product and is the expected details entry; its productId is vip.
     */
    private static final String SKU = "{\"productId\":\"vip\"}";

    @Test
    public void pageGetsDetailsOfKnownProducts() throws Exception {
        // Only vip is registered, so the unknown ID requested below is left out of the reply.
        BillingClient.addProductForTest(SKU);
        startMain();
        bridge().fetchSkuDetailsINAPP("[\"vip\",\"unknown\"]");
        idle();
        // The expected argument is the array of known products' JSON, Base64 encoded with default
        // flags, e.g. [{"productId":"vip"}] encoded whole.
        String data = Base64.encodeToString(("[" + SKU + "]").getBytes(UTF_8), Base64.DEFAULT);
        assertEquals("javascript:listenSkuDetails('" + data + "')", lastUrl());
    }

    @Test
    public void paidPurchaseIsConsumedAndSentToTheSite() throws Exception {
        // The site's reply: message is shown as a toast and redirect_uri is loaded in the WebView.
        server.enqueue(new MockResponse().setBody("{\"message\":\"Teşekkürler\",\"redirect_uri\":\"" + APP_URL + "vip\"}"));
        BillingClient.addProductForTest(SKU);
        startMain();
        // Makes the next billing flow end in a purchase; without it the flow fails, as
        // failedPurchasesShowErrors relies on.
        BillingClient.payNextFlowForTest();
        bridge().buyWithSkuDetail(SKU);
        idle();

        // takeRequest waits up to five seconds, since the post may arrive after idle returns.
        assertSentPurchase(server.takeRequest(5, TimeUnit.SECONDS));
        assertEquals("Teşekkürler", ShadowToast.getTextOfLatestToast());
        assertEquals(APP_URL + "vip", lastUrl());
    }

    @Test
    public void failedPurchasesShowErrors() throws Exception {
        BillingClient.addProductForTest(SKU);
        startMain();
        bridge().buyWithSkuDetail(SKU);
        idle();
        // An unpaid flow shows the generic error and sends nothing to the site.
        assertEquals(main.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        // A server error after a paid flow shows a different, fixed message rather than the
        // generic one.
        server.enqueue(new MockResponse().setResponseCode(500));
        BillingClient.payNextFlowForTest();
        bridge().buyWithSkuDetail(SKU);
        idle();
        // The count is cumulative over the test, so 1 means only this second purchase reached the
        // server.
        assertEquals(1, server.getRequestCount());
        assertEquals("Hata oluştu iletişime geçiniz...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseOwnedAtStartIsSent() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        BillingClient.addProductForTest(SKU);
        BillingClient.payNextFlowForTest();
        // A purchase made through a separate client before Main starts leaves vip owned, so Main
        // finds and posts it during start-up.
        BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((result, purchases) -> { }).build()
                .launchBillingFlow(null, BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails(SKU)).build());
        startMain();
        assertSentPurchase(server.takeRequest(5, TimeUnit.SECONDS));
    }

    private static void assertSentPurchase(RecordedRequest request) throws Exception {
        assertEquals("/api/v1/purchasing/purchase", request.getPath());
        // The Cookie header must equal the WebView's cookies for the app URL exactly.
        assertEquals(CookieManager.getInstance().getCookie(APP_URL), request.getHeader("Cookie"));
        String body = URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
        // The form body is URL-decoded and must start with the payload_data field holding the
        // product JSON followed by its purchase token.
        assertTrue(body, body.startsWith("payload_data={\"productId\":\"vip\",\"purchaseToken\":"));
    }
}
