// Stand-in for Fabric, the crash reporting SDKs' loader, which no registry serves: it logs the
// kits that it is given under the tag "Fabric".
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "with " + kit.getClass().getName());
        }
    }
}
