// Stand-in for Crashlytics (crash reporting), which no registry serves: it logs the user id that
// crash reports would carry under the tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "setUserIdentifier " + identifier);
    }
}
