/*
 * Loads the native library and declares the JNI entry points the Java helpers use to report dev
 * mode gestures, purchase results, reachability changes, logging and web view closing to native
 * code.
 */
package com.bradero.ghsdk;

class BradeRoSdkLib
{
    static void initialize()
    {
        // The static block below also calls this, so the library loads on first use of the class;
        // System.loadLibrary ignores repeated calls with the same name, so the explicit call from
        // sdkInitialize does no further loading.
        System.loadLibrary("gamehousesdk");
    }

    static
    {
        initialize();
    }

    public static native void DevModeEnable();

    public static native void DevModeOnGestureRecognized(long callback);

    /**
     * The long callback and obj arguments are handles that Java only stores and passes back
     * unchanged, as DevMode does with its callback.
     */
    public static native void InAppPurchasePurchasedProductCallback(
        long callback, long obj, boolean success, int responseCode, String receiptStr);

    public static native void InAppPurchaseOnPurchaseFailed(
        long callback, long obj, String productId, double productPrice, String currency, int errorCode);

    public static native void InAppPurchaseOnPurchaseStarted(
        long callback, long obj, String productId, double productPrice, String currency);

    public static native void InAppPurchaseOnPurchaseSucceeded(
        long callback, long obj, String productId, double productPrice, String currency);

    public static native void InAppPurchaseOnRestoreCompleted(long callback, long obj);

    public static native void InAppPurchaseOnRestoreFailed(long callback, long obj, int errorCode);

    public static native void InAppPurchaseOnProductRestored(
        long callback, long obj, String productId, double productPrice, String currency, String receipt);

    public static native void ReachabilityUpdateStatus(int status);

    public static native void LoggerLog(String tag, String msg);

    public static native void LoggerSetLogLevel(int level);

    public static native int LoggerGetLogLevel();

    public static native String LoggerGetLogs();

    public static native void UrlCacheManagerClear();

    public static native void WebViewOnClosed(int closeType, int code, String reason, String url, long callback, long obj);
}
