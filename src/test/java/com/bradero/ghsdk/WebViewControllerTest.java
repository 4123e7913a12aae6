/*
 * Drives WebViewController as the native side would: created and shown by reflective calls, with
 * the page's side played by calling its WebViewClient, the JavaScript interface named "bradero"
 * and its chrome client directly. setUp shows one page over a resumed activity, then takes the web
 * view and close button as content children 1 and 2, so the layout order display builds matters to
 * every test. Closing reports WebViewOnClosed with a result, an error code, a message, the global
 * ids as JSON and the pair 11, 12 from display. Requests to the bridge host are answered by the
 * SDK as callback text; other URLs are served from a file cache or sent to other apps.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bradero.delicious7_android.Delicious7_phone;
import org.bradero.delicious7_android.Device;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import shadows.ShadowBradeRoSdkLib;

/** The web view as the native side drives it; the page's part is played by calling its clients. */
@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest {
    private final List<String> calls = ShadowBradeRoSdkLib.calls;
    private Delicious7_phone activity;
    private WebViewController controller;
    private ViewGroup content;
    private WebView webView;
    private FloatingActionButton button;
    private WebViewClient client;
    private WebViewController.GhSdkJsInterface page;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * 11 and 12 are the handler pair each WebViewOnClosed echoes last; the view is added on the
     * main looper, hence the idle.
     */
    private void display() throws Exception {
        Device.call(controller, "_displayFromJni", 11L, 12L);
        idle();
    }

    /**
     * Requests to the bridge host never reach the network; the intercepted response body is read
     * back as UTF-8 text.
     */
    private String bridge(String pathAndQuery) throws Exception {
        WebResourceResponse response = client.shouldInterceptRequest(webView, "http://localhost.sdkbridge.example" + pathAndQuery);
        return new String(response.getData().readAllBytes(), "UTF-8");
    }

    @Before
    public void setUp() throws Exception {
        ShadowBradeRoSdkLib.reset();
        Device.phone();
        activity = Robolectric.buildActivity(Delicious7_phone.class).create().start().resume().get();
        // Billing is initialized so the bridge's iap endpoint can answer with product details.
        new InAppPurchase().initialize(activity, "key");
        controller = (WebViewController) Device.call(WebViewController.class, "_createObjectFromJni");
        controller.navigate("https://pages.example/offer");
        display();
        content = activity.findViewById(android.R.id.content);
        // The web view sits inside a LinearLayout at index 1 of the content; the close button
        // follows at index 2.
        webView = (WebView) ((LinearLayout) content.getChildAt(1)).getChildAt(0);
        button = (FloatingActionButton) content.getChildAt(2);
        client = shadowOf(webView).getWebViewClient();
        page = (WebViewController.GhSdkJsInterface) shadowOf(webView).getJavascriptInterface("bradero");
        // Clears whatever showing the page recorded so tests see only their own callbacks.
        calls.clear();
    }

    @Test
    public void closeButtonClosesThePageAndReportsCancelled() {
        assertEquals("https://pages.example/offer", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        page.done("late");
        idle();
        // The close button reports result 1 with code 0 and no message; the page's done after
        // closing adds nothing.
        assertEquals(Arrays.asList("WebViewOnClosed(1, 0, , {}, 11, 12)"), calls);
        // Closing removes both views display added, leaving the single original child.
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void pageClosesItselfWithItsGlobalIds() throws Exception {
        // Global ids arrive as a list of name/value pairs and are reported as one JSON object,
        // here {"gid":"42"}.
        page.setGlobalIdConfiguration("[{\"name\":\"gid\",\"value\":\"42\"}]");
        page.done("thanks");
        idle();
        display();
        page.failed(7);
        idle();
        display();
        page.cancel();
        idle();
        // done gives result 0 with its message, failed(7) gives 2 with code 7 and cancel gives 1;
        // the ids persist across redisplays.
        assertEquals(Arrays.asList(
                "WebViewOnClosed(0, 0, thanks, {\"gid\":\"42\"}, 11, 12)",
                "WebViewOnClosed(2, 7, , {\"gid\":\"42\"}, 11, 12)",
                "WebViewOnClosed(1, 0, , {\"gid\":\"42\"}, 11, 12)"), calls);
    }

    @Test
    public void hiddenCloseButtonDoesNothing() {
        page.closeButton("hide");
        idle();
        assertTrue(button.isHidden());
        button.performClick();
        idle();
        // A hidden close button reports nothing when clicked.
        assertTrue(calls.isEmpty());

        page.closeButton("show");
        idle();
        assertFalse(button.isHidden());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void bridgeHostAnswersTheSdksEndpoints() throws Exception {
        // The callback name and the URL-encoded id list go in the query; the reply wraps JSON as
        // "cb (...)".
        String info = bridge("/iap/getproductinfo?callback=cb&id=" + Uri.encode("[\"coins_100\",\"nope\"]"));
        assertTrue(info, info.startsWith("cb ("));
        // substring(4, length − 1) strips the "cb (" prefix and the closing parenthesis.
        JSONArray products = new JSONArray(info.substring(4, info.length() - 1));
        assertEquals("100 coins", products.getJSONObject(0).getString("title"));
        // An unknown id comes back as an object holding only its id.
        assertEquals(1, products.getJSONObject(1).length());

        assertEquals("cb ({ \"result\": false, \"message\": \"Missing 'ids' parameter\" })",
                bridge("/iap/getproductinfo?callback=cb&id=" + Uri.encode("[]")));
        // An empty id list and a missing id parameter get the same error.
        assertEquals("cb ({ \"result\": false, \"message\": \"Missing 'ids' parameter\" })", bridge("/iap/getproductinfo?callback=cb"));
        // Logging at level All stores "page: hello" for the dev endpoint to return.
        Logger.setLogLevel(Types.LogLevel.kLogLevelAll);
        Logger.log("page", "hello");

        // The dev endpoints answer only in dev mode
        Field devMode = DevMode.class.getDeclaredField("_callback");
        devMode.setAccessible(true);
        // Zeroing the static _callback is what the endpoint reads as dev mode being off;
        // enableDebugMode turns it on again.
        devMode.setLong(null, 0);
        assertEquals("cb ({ \"result\": false, \"message\": \"Dev mode is off\" })", bridge("/dev/get?callback=cb&action=logs"));
        BradeRoSdk.enableDebugMode(null);
        assertEquals("cb ([\"page: hello\"])", bridge("/dev/get?callback=cb&action=logs"));
        assertEquals("cb ({ \"result\": false, \"message\": \"Unknown action drop\" })", bridge("/dev/get?callback=cb&action=drop"));
    }

    @Test
    public void otherUrlsComeFromTheCacheOrOpenOutside() throws Exception {
        File cache = Files.createTempDirectory("cache").toFile();
        Files.write(new File(cache, "a1").toPath(), "PNG".getBytes());
        // Each cache entry maps a URL to a file name inside the given folder, with the MIME type
        // and encoding to answer with.
        Device.call(WebViewController.class, "_syncCacheDataFromJni",
                "{\"cache\":[{\"url\":\"https://cdn.example/logo.png\",\"encoding\":\"\",\"mimeType\":\"image/png\",\"fileName\":\"a1\"}]}",
                cache.getPath());
        WebResourceResponse cached = client.shouldInterceptRequest(webView, "https://cdn.example/logo.png");
        assertEquals("image/png", cached.getMimeType());
        assertEquals("PNG", new String(cached.getData().readAllBytes()));
        // A URL missing from the cache gets null, so the web view loads it itself.
        assertEquals(null, client.shouldInterceptRequest(webView, "https://cdn.example/other.png"));

        for (String url : new String[] { "market://details?id=org.example", "https://shop.example/?forceopenindefaultbrowser=yes" }) {
            // market links and links with forceopenindefaultbrowser=yes return true and open in an
            // ACTION_VIEW activity instead of the page.
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(url, outside.getDataString());
        }
        // An intent: URL is parsed into its data URI and target package before it is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=org.example.scanner;end"));
        Intent parsed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("zxing://scan/", parsed.getDataString());
        assertEquals("org.example.scanner", parsed.getPackage());
        // No app for the link: nothing opens, the page stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With no app for mailto nothing starts, yet the link is still consumed.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:chef@example.com"));
        // An ordinary https link is consumed and loaded into the same web view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://pages.example/next"));
        assertEquals("https://pages.example/next", shadowOf(webView).getLastLoadedUrl());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A page alert becomes a native AlertDialog; none of these actions reports to the native
        // side.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "https://pages.example/next", "Saved!", null);
        assertEquals("Saved!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Collections.emptyList(), calls);
    }
}
