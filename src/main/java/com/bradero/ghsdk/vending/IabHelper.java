/*
 * Binds to the store's billing service and reports setup through a listener. After setup it
 * launches purchases, queries owned items and product details, and consumes purchases through the
 * service's AIDL interface. startSetup must succeed before any other operation, since
 * checkSetupDone throws otherwise. Only one async operation (purchase flow, inventory refresh or
 * consume) runs at a time: flagStartAsync claims the slot under _asyncLock, and flagEndAsync frees
 * it and unbinds if disposeWhenFinished was called in the meantime. Every purchase that is kept
 * first passes verifyPurchase against the app's public key.
 */
package com.bradero.ghsdk.vending;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the store's In-app Billing service, version 3. Purchases are kept only when their
 * signature verifies with the app's public key.
 */
public class IabHelper {
	/**
	 * Store response codes; any other code the service returns is passed on unchanged inside
	 * IabResult.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Negative codes come from this helper itself, not from the store.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// Keys of the service's bundles and of the purchase activity's result
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Non-empty in a getPurchases reply while more owned items remain; queryType sends it back to
	 * fetch the next page.
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * Billing API version passed on every service call.
	 */
	private static final int API_VERSION = 3;
	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Thrown by flagStartAsync when another async operation holds the slot.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private final Context _context;
	private final String _signatureBase64;
	/**
	 * Listeners of the threaded operations are posted through this handler to the main thread.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private boolean _debugLog = true;
	/**
	 * _setupStarted blocks any second startSetup, even after a failed one; _setupDone is set only
	 * by a successful setup and cleared by dispose.
	 */
	private boolean _setupStarted = false;
	private boolean _setupDone = false;
	private boolean _subscriptionsSupported = false;
	private boolean _disposeAfterAsync = false;
	/**
	 * _asyncOperation names the running async operation or is null; it and _disposeAfterAsync are
	 * set under this lock.
	 */
	private final Object _asyncLock = new Object();
	private String _asyncOperation = null;
	private IInAppBillingService _service = null;
	private ServiceConnection _serviceConn = null;

	// The purchase in flight, until its activity result arrives
	private int _requestCode;
	/**
	 * Set only after the buy intent has been obtained; a null listener means no purchase is
	 * pending.
	 */
	private OnIabPurchaseFinishedListener _purchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context binds and unbinds the service, so the binding does not use the
		// caller's activity.
		_context = ctx.getApplicationContext();
		_signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		_debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A second call throws even if the first setup failed, so retrying needs a new helper.
		if (_setupStarted) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		_setupStarted = true;
		logDebug("Starting in-app billing setup.");

		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				_service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A null binder is reported as billing unavailable and leaves _setupDone false.
				_service = service == null ? null : IInAppBillingService.Stub.asInterface(service);
				if (_service == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
					return;
				}
				String packageName = _context.getPackageName();
				try {
					// In-app support is required, while subscription support is optional and only
					// recorded.
					int response = _service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Billing v3 is not supported."));
						return;
					}
					// _setupDone is set before the listener runs, so the listener can start
					// operations at once.
					_subscriptionsSupported = _service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					_setupDone = true;
				} catch (RemoteException e) {
					// A failure of either remote check leaves _setupDone false, because it is set
					// only after both.
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		// The intent is bound only to the store package, and binding is tried only when the
		// package manager resolves a service for it.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> services = _context.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services != null && !services.isEmpty() && _context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE)) {
			// Kept so dispose can unbind; on success the listener is called later from
			// onServiceConnected.
			_serviceConn = conn;
		} else {
			// This failure reaches the listener synchronously, inside startSetup.
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds from the service at once, or once the running async operation has finished.
	 */
	public void disposeWhenFinished() {
		// While an operation runs, the unbind is left to its flagEndAsync; otherwise it happens
		// now, on the caller's thread.
		synchronized (_asyncLock) {
			if (_asyncOperation != null) {
				_disposeAfterAsync = true;
				return;
			}
		}
		dispose();
	}

	/**
	 * After this, checkSetupDone throws for every operation and handleActivityResult returns
	 * false, because the pending listener is gone.
	 */
	private void dispose() {
		_setupDone = false;
		_purchaseListener = null;
		if (_serviceConn != null) {
			_context.unbindService(_serviceConn);
			_serviceConn = null;
		}
		_service = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		// The setup check runs before the slot is claimed, so its IllegalStateException leaves the
		// slot free.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");

		// Each early exit frees the slot before calling the listener, so the listener may start
		// another operation.
		if (itemType.equals(ITEM_TYPE_SUBS) && !_subscriptionsSupported) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
			return;
		}
		try {
			logDebug("Buying " + sku + " (" + itemType + ")");
			Bundle buyIntentBundle = _service.getBuyIntent(API_VERSION, _context.getPackageName(), sku, itemType, extraData);
			// A bundle without RESPONSE_CODE counts as OK; see getResponseCode.
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// The slot stays claimed after this method returns. Only handleActivityResult frees
			// it, so no other async operation can start until the host activity passes the result
			// back.
			_requestCode = requestCode;
			_purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			// Clearing the listener makes a later activity result with this request code be
			// ignored.
			_purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the purchase activity's result; false when it answers another request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Another request code, or no pending purchase, leaves the slot and listener untouched so
		// the caller can handle the result itself.
		if (requestCode != _requestCode || _purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = _purchaseListener;
		// The listener is cleared and the slot freed before the callback, so the callback may
		// launch another purchase.
		_purchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// A missing code in the extras counts as OK, so only RESULT_OK with a non-zero store code
		// is treated as a store error.
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			try {
				// The purchase data is parsed only after its signature verifies; a failed check
				// yields no Purchase.
				if (!verifyPurchase(_signatureBase64, purchaseData, dataSignature)) {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				} else {
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// RESULT_OK with a non-zero store code passes that code on.
			result = new IabResult(response, "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled activity maps to USER_CANCELLED, whatever code the data carries.
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		logDebug("Purchase result: " + result.getMessage());
		// Runs on the thread that called handleActivityResult.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * The owned purchases of both types, then, when asked, the details of the owned products and
	 * of the given ones.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
		// Makes its remote calls on the caller's thread and does not claim the async slot;
		// queryInventoryAsync runs it on a worker thread.
		checkSetupDone("queryInventory");
		try {
			Inventory inv = new Inventory();
			queryType(inv, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus);
			// When setup found subscriptions unsupported they are skipped, and moreSubsSkus is
			// ignored.
			if (_subscriptionsSupported) {
				queryType(inv, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus);
			}
			return inv;
		} catch (RemoteException e) {
			// Remote and JSON failures are wrapped in IabException, while IabExceptions from
			// queryType pass through unchanged.
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				// Success by default; a caught IabException replaces it and leaves inv null.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
				} catch (IabException e) {
					result = e.getResult();
				}
				// The slot is freed on the worker thread before the listener is posted, so a
				// deferred dispose also runs here, on this thread.
				flagEndAsync();
				final IabResult resultF = result;
				final Inventory invF = inv;
				_handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(resultF, invF);
					}
				});
			}
		}).start();
	}

	/**
	 * Purchases are consumed one after another, and results matches purchases by index.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException {
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases) {
					results.add(consume(purchase));
				}
				flagEndAsync();
				_handler.post(new Runnable() {
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	/**
	 * A purchase without a token gets MISSING_TOKEN with no remote call; Purchase stores an empty
	 * string when the JSON lacks purchaseToken.
	 */
	private IabResult consume(Purchase purchase) {
		String token = purchase.getToken();
		if (TextUtils.isEmpty(token)) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "No token for " + purchase.getSku());
		}
		try {
			int response = _service.consumePurchase(API_VERSION, _context.getPackageName(), token);
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
		}
	}

	/**
	 * Pages through owned items until the continuation token is empty, adding each verified
	 * purchase to inv and its sku to skus. Then, if asked, it fetches details for those skus plus
	 * moreSkus in a single request.
	 */
	private void queryType(Inventory inv, String itemType, boolean querySkuDetails, List<String> moreSkus) throws RemoteException, JSONException, IabException {
		String packageName = _context.getPackageName();
		ArrayList<String> skus = new ArrayList<String>();
		String continueToken = null;
		do {
			Bundle owned = _service.getPurchases(API_VERSION, packageName, itemType, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error refreshing inventory (querying owned items).", null);
			}
			ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Purchase data and signatures are paired by index; an item whose signature fails is
			// only logged and skipped.
			for (int i = 0; i < dataList.size(); ++i) {
				if (verifyPurchase(_signatureBase64, dataList.get(i), signatureList.get(i))) {
					Purchase purchase = new Purchase(dataList.get(i));
					inv.addPurchase(purchase);
					skus.add(purchase.getSku());
				} else {
					Log.w(TAG, "Purchase signature verification failed: " + dataList.get(i));
				}
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));

		if (!querySkuDetails) {
			return;
		}
		// Extra skus are added only if absent: owned [a] plus more [a, b] asks for [a, b].
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) {
					skus.add(sku);
				}
			}
		}
		// With no skus at all, no details request is sent.
		if (skus.isEmpty()) {
			return;
		}
		Bundle query = new Bundle();
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
		Bundle details = _service.getSkuDetails(API_VERSION, packageName, itemType, query);
		ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		// A missing details list is an error. It carries the service's code when that is non-zero,
		// else BAD_RESPONSE, since getResponseCode reads a missing code as OK.
		if (detailsList == null) {
			int response = getResponseCode(details);
			throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error refreshing inventory (querying prices of items).", null);
		}
		for (String json : detailsList) {
			// Each SkuDetails is keyed in inv by its own productId.
			inv.addSkuDetails(new SkuDetails(itemType, json));
		}
	}

	/**
	 * SHA1withRSA over the purchase data with the X.509 public key in base64; a key that can't be
	 * read fails the check.
	 */
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// An empty key, empty data or empty signature returns false without any crypto work.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// Any exception from decoding, key parsing or verifying ends in false, so a key that
			// can't be read rejects every purchase.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of the purchase data.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	private static int getResponseCode(Bundle b) {
		// A null bundle or missing key yields OK; any Number, Integer or Long, is narrowed to int.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
	}

	private void checkSetupDone(String operation) {
		if (!_setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		synchronized (_asyncLock) {
			// Throws instead of waiting; the running operation's name goes into the message.
			if (_asyncOperation != null) {
				throw new IabAsyncInProgressException("Can't start async operation (" + operation
						+ ") because another async operation (" + _asyncOperation + ") is in progress.");
			}
			_asyncOperation = operation;
		}
	}

	private void flagEndAsync() {
		synchronized (_asyncLock) {
			// The slot is freed before the dispose check, so the operation ends even when dispose
			// follows.
			_asyncOperation = null;
			if (!_disposeAfterAsync) {
				return;
			}
		}
		// dispose runs outside the lock, on whichever thread ended the operation.
		dispose();
	}

	private void logDebug(String msg) {
		// Toggled by enableDebugLogging; on by default.
		if (_debugLog) {
			Log.d(TAG, msg);
		}
	}
}
