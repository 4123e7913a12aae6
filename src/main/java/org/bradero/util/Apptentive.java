/*
 * Forwards a few game milestones to the Apptentive SDK as named engagement events. Init reads the
 * SDK key from the manifest meta-data, registers the application and sets _inited. Every other
 * method sends its event only while that flag is true, using the stored activity's Application.
 * Init has no guard against repeat calls, so it registers again each time it finds a key.
 */
package org.bradero.util;

import android.content.pm.PackageManager;
import android.util.Log;

import org.bradero.lib.GF2Activity;

public class Apptentive
{
	private static final String TAG = "Apptentive";
	private static boolean _inited = false;
	private static GF2Activity _mainActivity;
	
	public static boolean Init(GF2Activity activity)
	{
		// Stored before the key lookup, so it is kept even when registration fails.
		_mainActivity = activity;
		try
		{
            String devKey = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.apptentive.sdk.devkey");
            if (devKey != null && devKey.length()>0)
            {
                com.apptentive.android.sdk.Apptentive.register(activity.getApplication(), devKey);
                _inited = true;
            }
		} catch (Exception e) {
			Log.e(TAG,"Exception: "+e.toString());
		}
		return _inited;
	}
	
	public static void TrackAppOpened()
	{
		if( _inited )
		{
            com.apptentive.android.sdk.Apptentive.engage(_mainActivity.getApplication(), "app_opened");
		}
	}
	
	public static void MapShown()
	{
		if( _inited )
		{
			com.apptentive.android.sdk.Apptentive.engage(_mainActivity.getApplication(), "map_shown");
		}
	}
	
	/**
	 * Only wins send an event. Episode and day are not sent.
	 */
	public static void RoundOver(int episode, int day, boolean hasWon)
	{
		if( _inited && hasWon )
		{
			com.apptentive.android.sdk.Apptentive.engage(_mainActivity.getApplication(), "level_won");
		}
	}
	
	public static void UnlockRestaurant(int restaurantId, int episode)
	{
		// The event name embeds the id; for example, restaurantId 3 gives "restaurant3_complete".
		// The episode argument is not used.
		String eventName = String.format("restaurant%d_complete", restaurantId);
		if( _inited )
		{
			com.apptentive.android.sdk.Apptentive.engage(_mainActivity.getApplication(), eventName);
		}
	}
	
	public static void GamePurchase(String identifier) {
		if (_inited) {
			com.apptentive.android.sdk.Apptentive.engage(_mainActivity.getApplication(), "game_purchased");
		}
	}
}
