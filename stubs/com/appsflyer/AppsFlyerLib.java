// Stand-in for the AppsFlyer SDK (attribution and event tracking), which no registry serves: it
// logs what it is given, under the tag "AppsFlyerLib", and sends nothing anywhere.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static AppsFlyerLib instance;
    private String uid;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void setImeiData(String imei) {
        Log.i(TAG, "imei " + imei);
    }

    public void setAndroidIdData(String androidId) {
        Log.i(TAG, "androidId " + androidId);
    }

    public void startTracking(Application application, String devKey) {
        Log.i(TAG, "startTracking " + application.getPackageName() + " " + devKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
    }

    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature,
            String purchaseData, String price, String currency, HashMap<String, String> additionalParameters) {
        Log.i(TAG, "validateAndTrackInAppPurchase " + publicKey + " " + signature + " " + purchaseData
                + " " + price + " " + currency + " " + additionalParameters);
    }

    /** The install's id, made on first use and kept. */
    public synchronized String getAppsFlyerUID(Context context) {
        if (uid == null) {
            // The SDK keeps this id across launches; here it lasts only as long as the process.
            uid = System.currentTimeMillis() + "-" + UUID.randomUUID();
        }
        return uid;
    }
}
