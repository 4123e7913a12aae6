/*
 * Wraps the AppsFlyer SDK in static methods so game code can report analytics events without
 * holding an SDK reference. Init must run first: it reads the dev key from the app's manifest
 * meta-data, passes device identifiers to the SDK, starts tracking and stores the activity in
 * shared static state. Every Track method checks the _inited flag and drops the event until Init
 * has succeeded. Each Track method builds a fresh parameter map and sends it with the activity's
 * application context to trackEvent. GetId returns an empty string until Init succeeds.
 */
package org.bradero.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.bradero.lib.GF2Activity;

public class AppsFlyer {
    private static final String TAG = "AppsFlyer";
    /**
     * Set true only after startTracking returns without an exception. Every Track method is gated
     * on it.
     */
    private static boolean _inited = false;
    /**
     * Set on each Init call until one succeeds, even one that later fails. The Track methods and
     * GetId take their context from it. getAppsFlyerUID passes whatever this holds, which is null
     * before any Init call.
     */
    private static GF2Activity _mainActivity;

    public static boolean Init(GF2Activity activity)
    {
        // Once a call has succeeded, later calls skip setup and return true. A failed or key-less
        // call leaves the flag false, so the next call tries again.
        if (!_inited)
        {
            Log.i(TAG, "Track Init");
            _mainActivity = activity;
            try
            {
                // If the application has no meta-data bundle, metaData is null. The resulting
                // exception is caught below, and Init returns false.
                String devKey = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.appsflyer.sdk.devkey");
                // An absent or empty key skips setup without logging anything, so Init returns
                // false.
                if (devKey != null && devKey.length() > 0)
                {
                    // Below API 23 no runtime check is made. From 23 up, the device ID is passed
                    // only when READ_PHONE_STATE has been granted. Without that permission this
                    // step is skipped and tracking still starts.
                    if( (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < 23 )
                    {
                        TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
                        AppsFlyerLib.getInstance().setImeiData(tm.getDeviceId());
                    }

                    // The ANDROID_ID is read and passed whether or not the phone-state permission
                    // is held.
                    String android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    AppsFlyerLib.getInstance().setAndroidIdData(android_id);

                    AppsFlyerLib.getInstance().startTracking(activity.getApplication(), devKey);
                    // Reached only if all the calls above return normally. Any exception jumps to
                    // the catch and leaves the flag false.
                    _inited = true;
                }
            } catch (Exception e) {
                Log.e(TAG,"Exception: "+e.toString());
            }
        }
        return _inited;
    }

    /**
     * Unlike GetId, this does not check _inited, and it passes the stored activity rather than its
     * Application.
     */
    public static String getAppsFlyerUID()
    {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(_mainActivity);
    }

    /**
     * The name is logged even when tracking is off. The event is sent only after Init has
     * succeeded.
     */
    public static void TrackAppOpened(String player_name)
    {
        Log.i(TAG, String.format("Track AppsFlyer TrackAppOpened name: %s", player_name));
        if(_inited)
        {
            Map<String, Object> event_params = new HashMap<String, Object>();
            event_params.put("player_name", player_name);

            AppsFlyerLib.getInstance().trackEvent(_mainActivity.getApplicationContext(), "app_opened", event_params);
        }
    }

    /**
     * TrackLevelFailed and TrackStorySkipped share _TrackEvent with this method, so all three send
     * the same two parameters under different event names.
     */
    public static void TrackLevelStarted(int episode, int day)
    {
        if( _inited )
        {
            _TrackEvent("level_started", episode, day);
        }
    }

    public static void TrackLevelCompleted(
            int episode, int day, int score, float timestamp, boolean mouseFound, String difficulty, boolean eventAchieved, int starsAchieved)
    {
        if (_inited)
        {
            Log.i(TAG, String.format("%s\n %s\n %s\n %s\n %s\n %s\n %s\n %s\n %s\n",
            String.format("Track AppsFlyer Event: %s", "level_completed"),
            String.format(" Episode: %d", episode),
            String.format(" Day: %d", day),
            String.format(" score: %s", String.valueOf(score)),
            String.format(" timestamp: %s", String.valueOf(timestamp)),
            String.format(" mouse_found: %s", String.valueOf(mouseFound)),
            String.format(" difficulty: %s", difficulty),
            String.format(" event_achieved: %s", String.valueOf(eventAchieved)),
            String.format(" stars_achieved: %s", String.valueOf(starsAchieved))));

            // The "level" key carries the day argument, as in _TrackEvent. Episode and day go in
            // as boxed Integers, while the other values are turned into strings first. For
            // example, score 1200 becomes "1200" and mouseFound true becomes "true".
            Map<String, Object> event_params = new HashMap<String, Object>();
            event_params.put("level", day);
            event_params.put("episode", episode);
            event_params.put("score", String.valueOf(score));
            event_params.put("timestamp", String.valueOf(timestamp));
            event_params.put("mouse_found", String.valueOf(mouseFound));
            event_params.put("difficulty", difficulty);
            event_params.put("event_achieved", String.valueOf(eventAchieved));
            event_params.put("stars_achieved", String.valueOf(starsAchieved));

            AppsFlyerLib.getInstance().trackEvent(_mainActivity.getApplicationContext(), "level_completed", event_params);
        }
    }

    public static void TrackLevelFailed(int episode, int day)
    {
        if( _inited )
        {
            _TrackEvent("level_failed", episode, day);
        }
    }

    public static void TrackStorySkipped(int episode, int day)
    {
        if( _inited )
        {
            _TrackEvent("story_skipped", episode, day);
        }
    }

    public static void TrackPlayerNameChanged(String player_name)
    {
        Log.i(TAG, String.format("Track AppsFlyer TrackPlayerNameChanged name: %s", player_name));
        if(_inited)
        {
            Map<String, Object> event_params = new HashMap<String, Object>();
            event_params.put("name", player_name);

            // The event is named "player_name", but its parameter key is "name".
            AppsFlyerLib.getInstance().trackEvent(_mainActivity.getApplicationContext(), "player_name", event_params);
        }
    }

    public static void TrackChapterComplete(int chapter)
    {
        Log.i(TAG, String.format("AppsFlyer TrackChapterComplete: %d", chapter));
        if(_inited)
        {
            Map<String, Object> event_params = new HashMap<String, Object>();
            event_params.put("chapter", chapter);

            AppsFlyerLib.getInstance().trackEvent(_mainActivity.getApplicationContext(), "chapter_complete", event_params);
        }
    }

    public static void TrackShopItemBought(String item_group)
    {
        Log.i(TAG, String.format("Track AppsFlyer TrackShopItemBought group: %s", item_group));
        if(_inited)
        {
            Map<String, Object> event_params = new HashMap<String, Object>();
            event_params.put("item_group", item_group);

            AppsFlyerLib.getInstance().trackEvent(_mainActivity.getApplicationContext(), "shop_item_bought", event_params);
        }
    }

    public static void TrackPurchase(String productId, double price, String currency)
    {
        Log.i(TAG, "Track Purchase");

        if( _inited )
        {
            Map<String, Object> evt_value = new HashMap<String, Object>();
            // Uses the SDK's predefined purchase event and parameter names. Price goes in as a
            // boxed Double, whereas the custom events send numbers as strings.
            evt_value.put(AFInAppEventParameterName.REVENUE, price);
            evt_value.put(AFInAppEventParameterName.CONTENT_ID, productId);
            evt_value.put(AFInAppEventParameterName.CURRENCY, currency);
            AppsFlyerLib.getInstance().trackEvent(_mainActivity.getApplicationContext(), AFInAppEventType.PURCHASE,evt_value);
        }
    }

    public static void TrackInitiatedCheckout(String purchaseId)
    {
        Log.i(TAG, "Track Initiated Checkout");
        if( _inited )
        {
            Map<String, Object> evt_value = new HashMap<String, Object>();
            evt_value.put(AFInAppEventParameterName.CONTENT_ID, purchaseId);
            AppsFlyerLib.getInstance().trackEvent(_mainActivity.getApplicationContext(), AFInAppEventType.INITIATED_CHECKOUT, evt_value);
        }
    }

    public static void TrackCrossPromotion(String promoType, String player_name)
    {
        Log.i(TAG, String.format("Track AppsFlyer CrossPromotion type: %s; player_mame: %s", promoType, player_name));
        if(_inited)
        {
            Map<String, Object> event_params = new HashMap<String, Object>();
            event_params.put("type", promoType);
            // The game field is always the fixed value "D8", whatever the arguments.
            event_params.put("game", "D8");
            event_params.put("player_name", player_name);

            AppsFlyerLib.getInstance().trackEvent(_mainActivity.getApplicationContext(), "cross_promotion", event_params);
        }
    }


    /**
     * Returns "" rather than null before Init succeeds, so callers can take an empty string to
     * mean no ID yet.
     */
    public static String GetId()
    {
        if(_inited)
        {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(_mainActivity.getApplication());
        }
        return "";
    }

    /**
     * Callers check _inited before calling; this helper does not, and it dereferences
     * _mainActivity. For example, TrackLevelFailed(2, 5) sends "level_failed" with level=5 and
     * episode=2.
     */
    private static void _TrackEvent(String event_name, int episode, int day)
    {
        Log.i(TAG, String.format("Track AppsFlyer Event: %s\n Episode: %d\n Day: %d", event_name, episode, day));
        Map<String, Object> event_params = new HashMap<String, Object>();
        event_params.put("level", day);
        event_params.put("episode", episode);
        AppsFlyerLib.getInstance().trackEvent(_mainActivity.getApplicationContext(), event_name, event_params);
    }
}
