/*
 * Returns the advertising id for the main activity's application context. Returns "" when there is
 * no activity or the lookup throws, and logs the exception.
 */
package com.bradero.ghsdk;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/* package */ class Platform {

	public static String getAdId() {
		String res = "";
		Activity activity = Util.getMainActivity();
		if (activity != null) {
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
				res = adInfo.getId();
			} catch (Exception e) {
			    Logger.exception("platform", e);
			}
		}
		return res;
	}

}
