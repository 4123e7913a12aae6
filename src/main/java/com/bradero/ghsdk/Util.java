/*
 * Static helpers that read locale, device and app details and send HTTP requests. Several helpers
 * read the activity stored by setMainActivity. sendHttpRequest opens the connection, sets the
 * method, headers and body, and logs each step under a sequence number. It then reads the body
 * through readConnectionData, which falls back to the error stream, and wraps the status code,
 * headers and body in an HttpResponse.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class Util {
	/**
	 * getAppId and getAppVersion dereference this without a check, so they need setMainActivity
	 * called first; getDeviceId returns "" while it is null.
	 */
	private static Activity _mainActivity = null;
	/**
	 * A request sequence number, read and incremented under _mutex so concurrent requests get
	 * distinct numbers in their log lines.
	 */
	private static long _count = 0;
	private static final Object _mutex = new Object();
	
	public static void setMainActivity(Activity activity) {
		_mainActivity = activity;
	}
	
	public static Activity getMainActivity() {
		return _mainActivity;
	}
	
	public static String getCurrentLanguageCode() {
		return Locale.getDefault().getLanguage().toLowerCase();
	}
	
	public static String getCurrentCountryCode() {
		return Locale.getDefault().getCountry().toLowerCase();
	}
	
	public static String getCurrentCurrency() {
		try {
			return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
		} catch (IllegalArgumentException e) {
			// A locale with no country has no currency.
			return "";
		}
	}
	
	public static String getAppId() {
		return _mainActivity.getApplicationContext().getPackageName();
	}
	
	public static String getAdId() {
		return Platform.getAdId();
	}
	
	public static String getDeviceId() {
		String ret = "";
		if (_mainActivity != null) {
			ret = Settings.Secure.getString(_mainActivity.getContentResolver(),
				    Settings.Secure.ANDROID_ID);
		}
		return ret;
	}
	
	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}
	
	public static String getDeviceBrand() {
		return android.os.Build.BRAND;
	}
	
	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	public static String getAppVersion() {
		PackageInfo pInfo = null;
		try {
			pInfo = _mainActivity.getApplicationContext().getPackageManager().getPackageInfo(_mainActivity.getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		String version = "";
		if (pInfo != null) {
			// Uses the integer versionCode, not versionName; the result is "" when the package
			// lookup failed.
			version = String.valueOf(pInfo.versionCode);
		}
		return version;
	}
	
	public static String getBradeRoSdkVersion() {
		String versionName = "2.1.142";
		// Keeps everything before the last dot: "2.1.142" gives "2.1".
		return versionName.substring(0, versionName.lastIndexOf("."));
	}
	
	public static String convertStreamToString(InputStream is) {
		java.util.Scanner s = new java.util.Scanner(is);
	    // "\\A" matches only at the start of input, so next() returns the whole stream as one
	    // token; an empty stream gives "".
	    s.useDelimiter("\\A");
	    String ret = s.hasNext() ? s.next() : "";
	    s.close();
	    return ret;
	}
	
	/**
	 * An unknown method code returns null before any connection is made. On an exception it
	 * returns the status code reached so far, which is 0 if it failed before getResponseCode, with
	 * null headers and body.
	 */
	public static HttpResponse sendHttpRequest(String requestUrl, String data, int method, String additionalHeaders, long timeoutMillis) {
		String prefix;
		Types.HttpMethod httpMethod = Types.HttpMethod.fromInt(method);
		long count = 0;
		int httpResponse = 0;
		
		switch (httpMethod) {
		case kHttpPost:
			prefix = "HTTP POST request";
			break;
		case kHttpGet:
			prefix = "HTTP GET request";
			break;
		case kHttpHead:
			prefix = "HTTP HEAD request";
			break;
		default:
			return null;
		}
		
		synchronized (_mutex) {
			count = _count++;
		}
		
		try {
			URL urlToRequest = new URL(requestUrl);  
			HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
			// A negative timeout keeps the default connect timeout; only the connect timeout is
			// set here, not the read timeout.
			if (timeoutMillis >= 0) {
				urlConnection.setConnectTimeout((int) timeoutMillis);
			}
			
			if (httpMethod == Types.HttpMethod.kHttpPost) {
				urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				urlConnection.setRequestProperty("Accept", "application/json");
			}
			
			// additionalHeaders is a JSON object string of header names to values, such as
			// {"X-Key":"abc"}. If the JSON is malformed, the exception is logged and the request
			// goes on without those headers.
			if (!"".equals(additionalHeaders)) {
				try {
					JSONObject jsonMembers = new JSONObject(additionalHeaders);
					Iterator<String> iter = jsonMembers.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						String value = jsonMembers.getString(key);
						urlConnection.setRequestProperty(key, value);
					}
				} catch (JSONException e) {
					Logger.exception("http-request", e);
				}
			}
			 
			// GET is HttpURLConnection's default method, so none is set; getResponseCode below
			// opens the connection.
			if (httpMethod == Types.HttpMethod.kHttpGet) {
				Logger.log("http-request", prefix + " (" + count + "): " + requestUrl);
				
			} else if (httpMethod == Types.HttpMethod.kHttpPost) {
				Logger.log("http-request", prefix + " (" + count + "): url=" + requestUrl + ", data=" + data);
				
				// setDoOutput and the method must be set before connect; data is sent as UTF-8, as
				// the Content-Type says.
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");

				urlConnection.connect();
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.write(data.getBytes("UTF-8"));
				wr.flush();
				wr.close();
				
			} else {
				urlConnection.setRequestMethod("HEAD");
			}
			
			// For GET and HEAD this call is what actually connects and sends the request.
			httpResponse = urlConnection.getResponseCode();
			
			Logger.log("http-request", prefix + " response code (" + count + "): " + httpResponse);
			
			byte[] readData = readConnectionData(urlConnection);
			if (readData != null) {
				String contentType = urlConnection.getContentType();
				// Bodies whose content type mentions "text" or "json" are logged as UTF-8 text,
				// and all others as a binary dump.
				if (contentType != null && (contentType.indexOf("text") != -1 || contentType.indexOf("json") != -1)) {
					Logger.log("http-request", prefix + " response data (" + count + "): " + new String(readData, "UTF-8"));
				} else {
					Logger.log("http-request", prefix + " response data (" + count + "):\n" + Logger.binaryToString(readData));
				}
				
			}
			return new HttpResponse(httpResponse, urlConnection.getHeaderFields(), readData);
			
		} catch (Exception e) {
			Logger.log("http-request", prefix + " error (" + count + "): " + e.getMessage());
		}
		return new HttpResponse(httpResponse, null, null);
	}
	
	/**
	 * Reads in 16 KiB chunks until read returns -1, then closes the stream. Any exception,
	 * including a null stream, gives null instead of throwing.
	 */
	public static byte[] readStreamData(InputStream inp) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
	        byte[] buffer = new byte[16 * 1024];
	        for (;;) {
                int nRead = inp.read(buffer, 0, buffer.length);
                if (nRead == -1) {
                    break;
                }
                out.write(buffer, 0, nRead);
	        }
	        out.flush();
	        inp.close();
	        return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * getInputStream throws for error statuses such as 404, so the body is then taken from the
	 * error stream. The result is null if neither stream can be read.
	 */
	public static byte[] readConnectionData(HttpURLConnection urlConnection) {
		byte[] readData = null;
		try {
			readData = readStreamData(urlConnection.getInputStream());
		} catch (Exception e) {
			try {
				readData = readStreamData(urlConnection.getErrorStream());
			} catch (Exception e1) {
			}
		}
		return readData;
	}
}
