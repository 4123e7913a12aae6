/*
 * Keeps one shared instance that checks the active network once when initialized and then every
 * second on a Timer thread. It reports each change to BradeRoSdkLib.ReachabilityUpdateStatus as
 * the status's integer code. The check reads the system service through Util.getMainActivity(), so
 * the main activity must be set before initialize() is called.
 */
package com.bradero.ghsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Timer;
import java.util.TimerTask;

class Reachability {
	private boolean _inited = false;
	/**
	 * Starts as kNotReachable, so a first check that also finds no network reports nothing; only a
	 * different status is sent.
	 */
	protected Types.NetworkStatus _lastNetworkStatus = Types.NetworkStatus.kNotReachable;
	
	private static Reachability _instance = null;
	public static Reachability instance() {
		if (_instance == null) {
			_instance = new Reachability();
		}
		return _instance;
	}
	
	public boolean initialize() {
		// Repeat calls return true without starting a second timer.
		if (!_inited) {
			_inited = true;

			BradeRoSdkLib.initialize();
			
			_updateReachabilityStatus();
			
			// The timer's first run at delay 0 overlaps the direct check above, but the comparison
			// with _lastNetworkStatus stops a duplicate report.
			Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
			  @Override
			  public void run() {
				  _updateReachabilityStatus();
			  }
			}, 0, 1000);
		}
		return _inited;
	}
	
	private interface ReachabilityObtainer {
		Types.NetworkStatus get(Context context);
	}
	
	public Types.NetworkStatus currentReachabilityStatus() {
		ConnectivityManager cm = (ConnectivityManager)Util.getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			int type = activeNetwork.getType();
			// Any connected type other than WiFi, such as mobile or ethernet, is reported as
			// kReachableViaWWAN.
			return type == ConnectivityManager.TYPE_WIFI ? 
						Types.NetworkStatus.kReachableViaWiFi : 
						Types.NetworkStatus.kReachableViaWWAN;
		} else {
			return Types.NetworkStatus.kNotReachable;
		}
	}
	
	protected void _updateReachabilityStatus() {
		Types.NetworkStatus reachabilityStatus = currentReachabilityStatus();
		if (reachabilityStatus != _lastNetworkStatus) {
			_lastNetworkStatus = reachabilityStatus;
			BradeRoSdkLib.ReachabilityUpdateStatus(_lastNetworkStatus.toInt());
		}
	}
}
