// Stand-in for the AppsFlyer SDK's event names (see AppsFlyerLib beside it).
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
    public static final String INITIATED_CHECKOUT = "af_initiated_checkout";
}
