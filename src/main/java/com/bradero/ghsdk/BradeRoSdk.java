/*
 * Public entry point that wires the host activity into the SDK and forwards its result and destroy
 * callbacks to the in-app purchase helper, plus a switch for dev mode.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class BradeRoSdk
{
    public static void sdkInitialize(Activity activity, String publicKey)
    {
        BradeRoSdkLib.initialize();
        Util.setMainActivity(activity);

        Reachability.instance().initialize();

        // A null or empty key skips in-app purchase setup entirely; the steps above still run.
        if (publicKey != null && !publicKey.isEmpty())
        {
            InAppPurchase.instance().initialize(activity, publicKey);
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return InAppPurchase.instance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onActivityDestroy()
    {
        InAppPurchase.instance().onActivityDestroy();
    }

    public static void enableDebugMode(View v)
    {
        DevMode.enable(v);
    }

}
