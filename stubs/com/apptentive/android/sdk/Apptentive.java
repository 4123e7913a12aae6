// Stand-in for the Apptentive SDK (in-app feedback), which no registry serves: it logs the
// registration and each engaged event under the tag "Apptentive" and sends nothing anywhere.
package com.apptentive.android.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class Apptentive {
    private static final String TAG = "Apptentive";

    public static void register(Application application, String apiKey) {
        Log.i(TAG, "register " + application.getPackageName() + " " + apiKey);
    }

    public static void engage(Context context, String event) {
        Log.i(TAG, "engage " + event);
    }
}
