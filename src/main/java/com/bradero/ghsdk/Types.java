/*
 * Holds the shared status, error and HTTP-method enums, each tied to a fixed integer code, plus a
 * purchase-event callback interface. The integers are what cross to and from BradeRoSdkLib and
 * Util: toInt turns a constant into its code, and fromInt scans the constants to turn a code back
 * into one.
 */
package com.bradero.ghsdk;

public class Types {
	public static class Error {
		public ErrorCode code;
	}
	
	public static enum ErrorCode {
		/**
		 * kUnknown (-1) is what fromInt returns for any code with no match.
		 */
		kUnknown				(-1),
		kNoError				(0),
		kUninitialized			(1),
		kTargetNotReachable		(2),
		kCannotStartDownload	(3),
		kAliasAlreadyExists		(4),
		kDownloadActive			(5),
		kIdDoesNotExist			(6);
		
		private int _code;
		
		private ErrorCode(int c) {
			_code = c;
		}
		
		public int toInt() {
			return _code;
		}
		
		/**
		 * Linear scan over values(); for example fromInt(4) gives kAliasAlreadyExists, while
		 * fromInt(7) and fromInt(-1) both give kUnknown.
		 */
		public static ErrorCode fromInt (int code) {
			for (ErrorCode eCode : values()) {
				if (eCode.toInt() == code) {
					return eCode;
				}
			}
			return kUnknown;
		}
	}
	
	public static enum NetworkStatus {
		kUnknown		(-1),
		kNotReachable	(0),
		kReachableViaWiFi	(1),
		kReachableViaWWAN	(2);
		
		private int _code;
		
		private NetworkStatus(int code) {
			_code = code;
		}
		
		public int toInt() {
			return _code;
		}
		
		/**
		 * Same lookup as ErrorCode.fromInt; for example fromInt(2) gives kReachableViaWWAN.
		 */
		public static NetworkStatus fromInt (int code) {
			for (NetworkStatus eStatus : values()) {
				if (eStatus.toInt() == code) {
					return eStatus;
				}
			}
			return kUnknown;
		}
	}
	
	public static enum HttpMethod {
		kUnknown		(-1),
		kHttpPost		(0),
		kHttpGet		(1),
		kHttpHead		(2);
		
		private int _code;
		
		private HttpMethod(int code) {
			_code = code;
		}
		
		public int toInt() {
			return _code;
		}
		
		/**
		 * Util.sendHttpRequest uses this to decode its int method argument, so 0, 1 and 2 map to
		 * POST, GET and HEAD, and anything else maps to kUnknown.
		 */
		public static HttpMethod fromInt (int code) {
			for (HttpMethod eMethod : values()) {
				if (eMethod.toInt() == code) {
					return eMethod;
				}
			}
			return kUnknown;
		}
	}
	
	/**
	 * Unlike the other enums, this one has no fromInt and no kUnknown.
	 */
	public static enum LogLevel {
		kLogLevelNone (0),
		kLogLevelAll (1);
		
		private int _code;
		
		private LogLevel(int code) {
			_code = code;
		}
		
		public int toInt() {
			return _code;
		}
	}
	
    public static interface InAppPurchaseEventCallback  {
    	void onPurchaseStarted(String productId, double price, String currency);
    	void onPurchaseSucceeded(String productId, double quantity, String currency);
    	void onPurchaseFailed(String productId, double price, String currency, int reason);
    	void onPurchaseProductRestored(String productId, double quantity, String currency, String txID);
    	void onPurchaseRestoreFailed(int errorCode);
    	void onPurchaseRestoreCompleted();
    }

}
