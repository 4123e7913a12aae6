/*
 * Covers the SDK parts the native side calls besides billing and the web view: reachability
 * reports, the dev-mode gesture, the in-memory logger and its hex dump, the int-to-enum mappings
 * in Types, Util's HTTP requests and device facts, and the AppsFlyer wrapper. setUp resets the
 * recorded native callbacks and gives Util a fresh Robolectric activity whose content is a
 * GLSurfaceView, the view dev mode falls back to when given none. Results are read from
 * ShadowBradeRoSdkLib.calls, from Robolectric's ShadowLog or, for HttpResponse, from private
 * fields by reflection.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.bradero.delicious7_android.Device;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import shadows.ShadowBradeRoSdkLib;

/** What the SDK does for the native side: reachability, dev mode, Util, the logger, AppsFlyer. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private final List<String> calls = ShadowBradeRoSdkLib.calls;
    private Activity activity;
    private GLSurfaceView glView;

    @Before
    public void setUp() {
        ShadowBradeRoSdkLib.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        glView = new GLSurfaceView(activity);
        activity.setContentView(glView);
        // Util is pointed at each test's new activity; a previous test's activity would otherwise
        // stay registered.
        Util.setMainActivity(activity);
    }

    /**
     * Only the object's own class is searched, since getDeclaredField skips inherited fields;
     * setAccessible opens private ones.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void reachabilityReportsOnlyChanges() throws Exception {
        Reachability reachability = new Reachability();
        Device.network(true, false);
        // Wi-Fi only reports 1; the repeated update sees no change and reports nothing, so just
        // one entry results.
        reachability._updateReachabilityStatus();
        reachability._updateReachabilityStatus();
        Device.network(false, false);
        reachability._updateReachabilityStatus();
        Device.network(false, true);
        // No network reports 0 and mobile only reports 2, matching kReachableViaWWAN for 2 in
        // Types.
        reachability._updateReachabilityStatus();
        assertEquals(Arrays.asList("ReachabilityUpdateStatus(1)", "ReachabilityUpdateStatus(0)", "ReachabilityUpdateStatus(2)"), calls);

        // Polling: a change shows up within a second or so
        calls.clear();
        // A fresh instance polls by itself; it first reports the mobile state left above, 2, then
        // the switch to Wi-Fi, 1.
        new Reachability().initialize();
        Device.network(true, false);
        // Waits with real sleeps up to 30 × 100 ms, about 3 seconds, for two reports.
        for (int i = 0; i < 30 && calls.size() < 2; ++i) {
            Thread.sleep(100);
        }
        // Only the first two entries are compared because polling may keep adding reports.
        assertEquals(Arrays.asList("ReachabilityUpdateStatus(2)", "ReachabilityUpdateStatus(1)"), calls.subList(0, 2));
    }

    /** Robolectric's clock, which the gesture timing reads, moves past the 600 ms between gestures. */
    private static void slowly() {
        // idleFor also advances SystemClock, which Device.touch stamps on its events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private long recognised() {
        return calls.stream().filter(c -> c.startsWith("DevModeOnGestureRecognized(")).count();
    }

    @Test
    public void devModeRecognisesFiveMultiFingerTapsInARow() {
        View view = new View(activity);
        // Attaches the recogniser to the view; idling runs whatever enableDebugMode posted before
        // touches arrive.
        BradeRoSdk.enableDebugMode(view);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 4; ++i) {
            Device.touch(view, 2, 0);
        }
        assertEquals(0, recognised());
        Device.touch(view, 2, 0);
        // Five quick two-finger taps make one recognition; four are not enough.
        assertEquals(1, recognised());

        // A slow fifth, four and a swipe, five one-finger taps: none is recognised
        slowly();
        // Four quick taps, a pause past 600 ms, then a fifth: the pause restarts the count, so the
        // fifth counts as one.
        for (int i = 0; i < 4; ++i) {
            Device.touch(view, 2, 0);
        }
        slowly();
        Device.touch(view, 2, 0);
        // Three more quick taps make a run of four, and the 300 px swipe that follows ends it.
        for (int i = 0; i < 3; ++i) {
            Device.touch(view, 2, 0);
        }
        Device.touch(view, 1, 300);
        slowly();
        // One-finger taps never count, so five of them leave the total at 1.
        for (int i = 0; i < 5; ++i) {
            Device.touch(view, 1, 0);
        }
        assertEquals(1, recognised());

        // No view: the first GLSurfaceView on screen takes the gestures
        slowly();
        // With a null view the recogniser goes to glView, which setUp made the activity's content.
        BradeRoSdk.enableDebugMode(null);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 5; ++i) {
            Device.touch(glView, 2, 0);
        }
        assertEquals(2, recognised());
    }

    @Test
    public void loggerFollowsTheLevelButAlwaysLogsExceptions() throws Exception {
        Logger.setLogLevel(Types.LogLevel.kLogLevelNone);
        assertEquals(Types.LogLevel.kLogLevelNone, Logger.getLogLevel());
        Logger.log("t", "hidden");
        // At level None the plain message is dropped but the exception is still stored.
        Logger.exception("t", new Exception("boom"));
        Logger.setLogLevel(Types.LogLevel.kLogLevelAll);
        assertEquals(Types.LogLevel.kLogLevelAll, Logger.getLogLevel());
        // The percent sign checks the message is stored as text, not used as a format string.
        Logger.log("t", "50% off");
        JSONArray logs = new JSONArray(BradeRoSdkLib.LoggerGetLogs());
        assertEquals(2, logs.length());
        // Entries read "tag: text"; an exception is stored from its string form onward, so only
        // the prefix is checked.
        assertTrue(logs.getString(0).startsWith("t: java.lang.Exception: boom"));
        assertEquals("t: 50% off", logs.getString(1));

        byte[] data = new byte[100];
        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte) i;
        }
        // 100 bytes holding 0 to 99 as the test data.
        String[] dump = Logger.binaryToString(data).split("\n");
        assertEquals(5, dump.length);
        assertEquals("00 01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f ", dump[0]);
        assertEquals("30 31 32 33 34 35 36 37 38 39 3a 3b 3c 3d 3e 3f ", dump[3]);
        // Four lines of 16 bytes each, 64 bytes, are dumped; the rest, 100 − 64 = 36, is summed up
        // in a fifth line.
        assertEquals("... and 36 bytes more", dump[4]);
        // Every byte is followed by a space, and input of 64 bytes or less has no summary line.
        assertEquals("00 01 ", Logger.binaryToString(Arrays.copyOf(data, 2)));
    }

    @Test
    public void typesMapUnknownCodesToUnknown() {
        assertEquals(Types.ErrorCode.kIdDoesNotExist, Types.ErrorCode.fromInt(6));
        // fromInt returns kUnknown for any int without a constant: 7 here, 9 for NetworkStatus and
        // 3 for HttpMethod.
        assertEquals(Types.ErrorCode.kUnknown, Types.ErrorCode.fromInt(7));
        assertEquals(Types.NetworkStatus.kReachableViaWWAN, Types.NetworkStatus.fromInt(2));
        assertEquals(Types.NetworkStatus.kUnknown, Types.NetworkStatus.fromInt(9));
        assertEquals(Types.HttpMethod.kHttpHead, Types.HttpMethod.fromInt(2));
        assertEquals(Types.HttpMethod.kUnknown, Types.HttpMethod.fromInt(3));
    }

    @Test
    public void sendHttpRequestGetPostHead() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            // The echo body is method, request body, X-Extra and Content-Type joined by spaces; a
            // missing header prints as null.
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")
                    + " " + exchange.getRequestHeaders().getFirst("X-Extra") + " " + exchange.getRequestHeaders().getFirst("Content-Type")).getBytes("UTF-8");
            exchange.getResponseHeaders().add("X-Multi", "a");
            exchange.getResponseHeaders().add("X-Multi", "b");
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // With the JDK server a length of -1 sends no body, which is what a HEAD response
            // needs.
            exchange.sendResponseHeaders(201, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        try {
            // Extra request headers are given as a JSON object string; 2000 is the timeout passed
            // in.
            HttpResponse get = Util.sendHttpRequest(url, "", Types.HttpMethod.kHttpGet.toInt(), "{\"X-Extra\":\"v1\"}", 2000);
            assertEquals(201, field(get, "_code"));
            // An empty GET body leaves two spaces after GET, and no Content-Type is sent.
            assertEquals("GET  v1 null", new String((byte[]) field(get, "_data"), "UTF-8"));
            // The JDK server normalizes header names to X-multi; both values come back joined by
            // commas, in no order the test relies on.
            List<String> multi = Arrays.asList(new JSONObject(get._getHeadersJSON()).getString("X-multi").split(","));
            assertEquals(2, multi.size());
            assertTrue(multi.containsAll(Arrays.asList("a", "b")));

            // A JSON body with non-ASCII characters arrives unchanged as UTF-8, sent as
            // application/json with a UTF-8 charset; the timeout here is -1.
            HttpResponse post = Util.sendHttpRequest(url, "{\"dish\":\"crème brûlée\",\"price\":\"7€\"}", Types.HttpMethod.kHttpPost.toInt(), "", -1);
            assertEquals("POST {\"dish\":\"crème brûlée\",\"price\":\"7€\"} null application/json; charset=UTF-8", new String((byte[]) field(post, "_data"), "UTF-8"));

            HttpResponse head = Util.sendHttpRequest(url, "", Types.HttpMethod.kHttpHead.toInt(), "", 2000);
            assertEquals(201, field(head, "_code"));
            // HEAD yields an empty data array rather than none.
            assertEquals(0, ((byte[]) field(head, "_data")).length);
        } finally {
            server.stop(0);
        }
        // Method 3, which Types maps to kUnknown, gives null instead of a response.
        assertNull(Util.sendHttpRequest(url, "", 3, "", 2000));

        int closed;
        // The port was free and its socket is closed again, so nothing listens there and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        HttpResponse refused = Util.sendHttpRequest("http://127.0.0.1:" + closed + "/", "", Types.HttpMethod.kHttpGet.toInt(), "", 2000);
        // A refused connection still returns a response, with code 0 and empty headers text.
        assertEquals(0, field(refused, "_code"));
        assertEquals("", refused._getHeadersJSON());
    }

    @Test
    public void utilDescribesTheDeviceAndTheApp() {
        // Language, country and currency follow Robolectric's default locale.
        assertEquals("en", Util.getCurrentLanguageCode());
        assertEquals("us", Util.getCurrentCountryCode());
        assertEquals("USD", Util.getCurrentCurrency());
        assertEquals("org.bradero.delicious7_android", Util.getAppId());
        assertFalse(Util.getAdId().isEmpty());
        // The ad id is non-empty and repeated calls give the same value.
        assertEquals(Util.getAdId(), Util.getAdId());
        assertEquals(Build.MODEL, Util.getDeviceModel());
        assertEquals(Build.BRAND, Util.getDeviceBrand());
        assertEquals(Build.VERSION.RELEASE, Util.getOsVersion());
        assertEquals("25", Util.getAppVersion());
        assertEquals("2.1", Util.getBradeRoSdkVersion());
    }

    @Test
    public void appsFlyerIsReachedByReflection() {
        AppsFlyer.trackPurchase("coins_100", 0.99, "USD", "inapp");
        AppsFlyer.validateAndTrackInAppPurchase(activity, "key", "signature", "data", "0.99", "USD");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppsFlyerLib");
        // Both calls reach an AppsFlyerLib class that logs what it was given under its own name.
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).msg.startsWith("trackEvent af_purchase {"));
        for (String value : new String[] { "af_content_id=coins_100", "af_revenue=0.99", "af_currency=USD", "af_content_type=inapp" }) {
            // The purchase event's map has no fixed order, so each entry is checked on its own.
            assertTrue(logs.get(0).msg.contains(value));
        }
        assertEquals("validateAndTrackInAppPurchase key signature data 0.99 USD null", logs.get(1).msg);
    }
}
