/*
 * Reports purchase events to the AppsFlyer SDK entirely through reflection, so this package builds
 * and runs whether or not that SDK is on the classpath. Each method looks up the SDK classes by
 * name, gets the singleton from getInstance, reads event and parameter names from static fields,
 * and invokes the matching SDK method. Any failure in lookup or invocation, including a missing
 * SDK, lands in the catch block and is only logged under the "appsflyer" tag, so callers never see
 * an exception. The two tracking methods pass the activity stored in Util as the event context, so
 * it must be set first.
 */
package com.bradero.ghsdk;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class AppsFlyer
{
    private static final String _tag = "appsflyer";

    public static void validateAndTrackInAppPurchase(Context context,
                                                     String publicKey,
                                                     String signatureDataStr,
                                                     String purchaseData,
                                                     String price,
                                                     String currency)
    {
        try
        {
            Class AppsFlyerLib = Class.forName("com.appsflyer.AppsFlyerLib");

            if (AppsFlyerLib != null)
            {
                Method getInstance = AppsFlyerLib.getMethod("getInstance");
                // getInstance is static, so it is invoked with a null receiver.
                Object instance = getInstance.invoke(null);

                // The parameter types must match exactly, including HashMap rather than Map for
                // the last one, or getMethod throws NoSuchMethodException and the call is only
                // logged.
                Method validateAndTrackInAppPurchase = AppsFlyerLib.getMethod("validateAndTrackInAppPurchase",
                                                                              Context.class,
                                                                              String.class,
                                                                              String.class,
                                                                              String.class,
                                                                              String.class,
                                                                              String.class,
                                                                              HashMap.class);

                // The trailing null fills the HashMap parameter, so no extra event parameters are
                // sent with the validated purchase.
                validateAndTrackInAppPurchase.invoke(
                    instance, context, publicKey, signatureDataStr, purchaseData, price, currency, null);

            }
        }
        catch (Exception e)
        {
            Logger.exception(_tag, e);
        }
    }

    public static void trackInitiatedCheckout(String productId)
    {
        try
        {
            Class AppsFlyerLib              = Class.forName("com.appsflyer.AppsFlyerLib");
            Class AFInAppEventType          = Class.forName("com.appsflyer.AFInAppEventType");
            Class AFInAppEventParameterName = Class.forName("com.appsflyer.AFInAppEventParameterName");

            if (AppsFlyerLib != null && AFInAppEventType != null && AFInAppEventParameterName != null)
            {
                Method getInstance = AppsFlyerLib.getMethod("getInstance");
                Object instance = getInstance.invoke(null);

                // Event and parameter names come from the SDK's own public static constants rather
                // than literals, and are read below with get(null) because they are static.
                Field INITIATED_CHECKOUT = AFInAppEventType.getField("INITIATED_CHECKOUT");

                Field CONTENT_ID = AFInAppEventParameterName.getField("CONTENT_ID");

                Method trackEvent = AppsFlyerLib.getMethod("trackEvent", Context.class, String.class, Map.class);

                if (trackEvent != null && INITIATED_CHECKOUT != null && CONTENT_ID != null)
                {
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    // The key is the string held by CONTENT_ID, so the event carries one parameter
                    // mapping it to productId.
                    eventValue.put((String)CONTENT_ID.get(null), productId);

                    // The context comes from Util.getMainActivity rather than a parameter, so the
                    // activity stored by sdkInitialize is what gets passed.
                    trackEvent.invoke(instance, Util.getMainActivity(), INITIATED_CHECKOUT.get(null), eventValue);
                }
            }
        }
        catch (Exception e)
        {
            Logger.exception(_tag, e);
        }
    }

    public static void trackPurchase(String productId, double revenue, String currency, String contentType) {
        try {
            Class AppsFlyerLib = Class.forName("com.appsflyer.AppsFlyerLib");
            Class AFInAppEventType = Class.forName("com.appsflyer.AFInAppEventType");
            Class AFInAppEventParameterName = Class.forName("com.appsflyer.AFInAppEventParameterName");

            if (AppsFlyerLib != null && AFInAppEventType != null && AFInAppEventParameterName != null) {
                Method getInstance = AppsFlyerLib.getMethod("getInstance");
                Object instance = getInstance.invoke(null);

                Field PURCHASE = AFInAppEventType.getField("PURCHASE");

                Field CONTENT_ID = AFInAppEventParameterName.getField("CONTENT_ID");
                Field REVENUE = AFInAppEventParameterName.getField("REVENUE");
                Field CONTENT_TYPE = AFInAppEventParameterName.getField("CONTENT_TYPE");
                Field CURRENCY = AFInAppEventParameterName.getField("CURRENCY");

                Method trackEvent = AppsFlyerLib.getMethod("trackEvent", Context.class, String.class, Map.class);

                if (trackEvent != null && PURCHASE != null && CONTENT_ID != null && REVENUE != null
                        && CONTENT_TYPE != null && CURRENCY != null) {
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put((String) CONTENT_ID.get(null), productId);
                    // revenue is autoboxed to a Double; the four entries are keyed by the SDK's
                    // names for content id, revenue, currency and content type.
                    eventValue.put((String) REVENUE.get(null), revenue);
                    eventValue.put((String) CURRENCY.get(null), currency);
                    eventValue.put((String) CONTENT_TYPE.get(null), contentType);

                    trackEvent.invoke(instance, Util.getMainActivity(), PURCHASE.get(null), eventValue);
                }
            }
        } catch (Exception e) {
            Logger.exception(_tag, e);
        }
    }
}
