// Stand-in for the SDK's native core (libgamehousesdk), which is not part of this project: a
// Robolectric shadow of com.bradero.ghsdk.BradeRoSdkLib, registered in robolectric.properties.
// The logger keeps its level and lines, dev mode calls back as the native side does, and every
// other call is printed with its arguments and kept in order in `calls`.
package shadows;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bradero.ghsdk.BradeRoSdkLib")
public class ShadowBradeRoSdkLib {
    /** What reached the native side, in order: "Name(arg, arg)". */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();
    private static final List<String> logs = new ArrayList<String>();
    private static int logLevel = 0;
    private static long handles = 0;

    /** Back to a native side that has seen nothing; Robolectric keeps this state between tests. */
    public static synchronized void reset() {
        calls.clear();
        logs.clear();
        logLevel = 0;
    }

    private static synchronized void record(String name, Object... args) {
        String call = name + Arrays.toString(args).replaceFirst("^\\[(.*)\\]$", "($1)");
        System.out.println("native: " + call);
        calls.add(call);
    }

    @Implementation
    protected static synchronized void LoggerSetLogLevel(int level) {
        logLevel = level;
    }

    @Implementation
    protected static synchronized int LoggerGetLogLevel() {
        return logLevel;
    }

    @Implementation
    protected static synchronized void LoggerLog(String tag, String msg) {
        String line = tag + ": " + msg.replace("%%", "%");
        System.out.println(line);
        logs.add(line);
    }

    @Implementation
    protected static synchronized String LoggerGetLogs() {
        return new JSONArray(logs).toString();
    }

    @Implementation
    protected static void DevModeEnable() throws Exception {
        long handle;
        synchronized (ShadowBradeRoSdkLib.class) {
            handle = ++handles;
        }
        record("DevModeEnable");
        Method init = Class.forName("com.bradero.ghsdk.DevMode").getDeclaredMethod("_initializeFromJNI", long.class);
        init.setAccessible(true);
        init.invoke(null, handle);
    }

    @Implementation
    protected static void DevModeOnGestureRecognized(long callback) {
        record("DevModeOnGestureRecognized", callback);
    }

    @Implementation
    protected static void InAppPurchasePurchasedProductCallback(long callback, long obj, boolean success, int responseCode, String receiptStr) {
        record("InAppPurchasePurchasedProductCallback", callback, obj, success, responseCode, receiptStr);
    }

    @Implementation
    protected static void InAppPurchaseOnPurchaseFailed(long callback, long obj, String productId, double productPrice, String currency, int errorCode) {
        record("InAppPurchaseOnPurchaseFailed", callback, obj, productId, productPrice, currency, errorCode);
    }

    @Implementation
    protected static void InAppPurchaseOnPurchaseStarted(long callback, long obj, String productId, double productPrice, String currency) {
        record("InAppPurchaseOnPurchaseStarted", callback, obj, productId, productPrice, currency);
    }

    @Implementation
    protected static void InAppPurchaseOnPurchaseSucceeded(long callback, long obj, String productId, double productPrice, String currency) {
        record("InAppPurchaseOnPurchaseSucceeded", callback, obj, productId, productPrice, currency);
    }

    @Implementation
    protected static void InAppPurchaseOnRestoreCompleted(long callback, long obj) {
        record("InAppPurchaseOnRestoreCompleted", callback, obj);
    }

    @Implementation
    protected static void InAppPurchaseOnRestoreFailed(long callback, long obj, int errorCode) {
        record("InAppPurchaseOnRestoreFailed", callback, obj, errorCode);
    }

    @Implementation
    protected static void InAppPurchaseOnProductRestored(long callback, long obj, String productId, double productPrice, String currency, String receipt) {
        record("InAppPurchaseOnProductRestored", callback, obj, productId, productPrice, currency, receipt);
    }

    @Implementation
    protected static void ReachabilityUpdateStatus(int status) {
        record("ReachabilityUpdateStatus", status);
    }

    @Implementation
    protected static void UrlCacheManagerClear() {
        record("UrlCacheManagerClear");
    }

    @Implementation
    protected static void WebViewOnClosed(int closeType, int code, String reason, String url, long callback, long obj) {
        record("WebViewOnClosed", closeType, code, reason, url, callback, obj);
    }
}
