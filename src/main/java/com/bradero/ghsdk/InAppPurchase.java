/*
 * Wraps the in-app billing helper in one shared instance that the static FromJNI methods drive.
 * initialize creates the helper and starts setup asynchronously. When setup succeeds and a native
 * callback is already registered, the inventory is refreshed. Product lookups go through
 * _getInventory, which answers from InventoryCache when every requested id is cached and otherwise
 * queries the store, first as in-app items and then as subscriptions. Purchase and restore events
 * go to _eventHandler, whose default forwards them to the registered native callback pointers. The
 * cache, setup flag and callback pointers are read and written under _mutex.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bradero.ghsdk.vending.IabException;
import com.bradero.ghsdk.vending.IabHelper;
import com.bradero.ghsdk.vending.IabResult;
import com.bradero.ghsdk.vending.Inventory;
import com.bradero.ghsdk.vending.Purchase;
import com.bradero.ghsdk.vending.SkuDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/* package */ class InAppPurchase {
	/**
	 * Receives one IapResult when a purchase flow started by _purchaseProduct ends, on both
	 * success and failure.
	 */
	public interface OnPurchaseFinishedListener
	{
		void onPurchaseFinished(IapResult result);
	}
	/**
	 * Outcome handed to purchase listeners; errorCode carries the helper's response code, and
	 * token is "" when the helper returned no purchase.
	 */
	public static class IapResult{
		public String token;
		public boolean success;
		public int errorCode;
		public String message;
		/**
		 * Field-by-field copy; a null argument leaves this object unchanged.
		 */
		void copy(IapResult res){
			if (res != null){
				token 		= res.token;
				success 	= res.success;
				errorCode 	= res.errorCode;
				message 	= res.message;
			}
		}
	}

	/**
	 * Holds purchases and details in _inventory, while _purchases and _details record which skus
	 * have each kind of entry; clear and the lookups below rely on those sets rather than on
	 * _inventory.
	 */
	public static class InventoryCache{
		Set <String> _purchases = new HashSet<String>();
		Set <String> _details 	= new HashSet<String>();
		Inventory _inventory;

		InventoryCache(){
			_inventory = new Inventory();
		}
		boolean hasPurchase(String sku) {
			return _purchases.contains(sku);
		}
		boolean hasDetails(String sku) {
			return _details.contains(sku);
		}
		Purchase getPurchase(String sku) {
			return _inventory.getPurchase(sku);
		}
		SkuDetails getSkuDetails(String sku) {
			return _inventory.getSkuDetails(sku);
		}
		/**
		 * Union of both sets with duplicates removed; the order is unspecified because it comes
		 * from a HashSet.
		 */
		List<String> getAllSkus(){
			Set<String> allSkus = new HashSet<String>();
			allSkus.addAll(_purchases);
			allSkus.addAll(_details);
			return new ArrayList<String>(allSkus);
		}
		boolean isEmpty(){
			return _purchases.isEmpty() && _details.isEmpty();
		}
		/**
		 * Only the tracking sets are emptied, so entries stay in _inventory but hasPurchase,
		 * hasDetails, getAllSkus and getInventory(null) stop reporting them.
		 */
		void clear(){
			_purchases.clear();
			_details.clear();
		}
		void erasePurchase(String sku){
			_purchases.remove(sku);
			_details  .remove(sku);
			_inventory.erasePurchase(sku);
		}
		/**
		 * With null skus, considers every tracked sku plus every sku owned in inv; otherwise only
		 * the given ones. Example: details tracked for A and inv owning B with details for A gives
		 * the set {A, B}, so B's purchase is added and A's details are replaced. Skus that inv
		 * lacks are kept as they were, not removed.
		 */
		void merge(Inventory inv, Collection<String> skus) {
			Set<String> allSkus = new HashSet<String>();
			if (skus == null){
				allSkus.addAll(_purchases);
				allSkus.addAll(_details);
				allSkus.addAll(inv.getAllOwnedSkus());
			}else{
				allSkus.addAll(skus);
			}
			for (String sku : allSkus){
				if (inv.hasPurchase(sku)){
					_inventory.addPurchase(inv.getPurchase(sku));
					_purchases.add(sku);
				}
				if (inv.hasDetails(sku)){
					_inventory.addSkuDetails(inv.getSkuDetails(sku));
					_details.add(sku);
				}
			}
		}
		/**
		 * Builds a new Inventory from cached entries for the given skus, or for all tracked skus
		 * when null. Skus without cached entries are skipped, and membership is checked on
		 * _inventory itself rather than on the sets.
		 */
		Inventory getInventory(Collection<String> skus){
			Inventory inventory = new Inventory();
			Set<String> allSkus = new HashSet<String>();
			if (skus == null){
				allSkus.addAll(_purchases);
				allSkus.addAll(_details);
			}else{
				allSkus.addAll(skus);
			}
			for (String sku : allSkus){
				if (_inventory.hasPurchase(sku)){
					inventory.addPurchase(_inventory.getPurchase(sku));
				}
				if (_inventory.hasDetails(sku)){
					inventory.addSkuDetails(_inventory.getSkuDetails(sku));
				}
			}
			return inventory;
		}
	}

	// FIELDS
	protected static InAppPurchase _instance = null;
	/**
	 * _inited means initialize ran since the last onActivityDestroy; _iabInited means helper setup
	 * reported success. Only the second allows store queries.
	 */
	private boolean _inited    		= false;
	private boolean _iabInited 		= false;
	/**
	 * Zero means no native callback is registered, and the default handler then drops every event.
	 */
	private long	_callback 		= 0;	// Callback pointer
	private long	_callbackParam 	= 0;	// Callback pointer
	/**
	 * Set on each successful purchase; read and reset only through the JNI accessors.
	 */
	private boolean _purchasesChanged = false;
	private boolean _anyPurchase      = false;
	private final Object _mutex 		= new Object();
	private final static String _tag 	= "iap";

	static final int RC_REQUEST = 10001; // request code to associate with the purchase request

	// The helper object
	protected IabHelper _iabHelper 	= null;

	private InventoryCache _inventoryCache = new InventoryCache();

	/**
	 * Each method checks _callback under the lock, then makes the native call after releasing it,
	 * so the call runs without _mutex held.
	 */
	private Types.InAppPurchaseEventCallback _eventHandlerDefault = new Types.InAppPurchaseEventCallback() {
		@Override
		public void onPurchaseStarted(String productId, double price, String currencyCode) {
			synchronized (_mutex){
				if (_callback == 0){
					return;
				}
			}
			BradeRoSdkLib.InAppPurchaseOnPurchaseStarted(_callback, _callbackParam, productId, price, currencyCode);
		}
		@Override
		public void onPurchaseSucceeded(String productId, double price, String currencyCode) {
			synchronized (_mutex){
				if (_callback == 0){
					return;
				}
			}
			BradeRoSdkLib.InAppPurchaseOnPurchaseSucceeded(_callback, _callbackParam, productId, price, currencyCode);
		}
		@Override
		public void onPurchaseFailed(String productId, double price, String currencyCode, int responseCode) {
			synchronized (_mutex){
				if (_callback == 0){
					return;
				}
			}
			BradeRoSdkLib.InAppPurchaseOnPurchaseFailed(_callback, _callbackParam, productId, price, currencyCode, responseCode);
		}
		@Override
		public void onPurchaseProductRestored(String productId, double price, String currencyCode, String purchaseToken) {
			synchronized (_mutex){
				if (_callback == 0){
					return;
				}
			}
			BradeRoSdkLib.InAppPurchaseOnProductRestored(_callback, _callbackParam, productId, price, currencyCode, purchaseToken);
		}
		@Override
		public void onPurchaseRestoreCompleted() {
			synchronized (_mutex){
				if (_callback == 0){
					return;
				}
			}
			BradeRoSdkLib.InAppPurchaseOnRestoreCompleted	 (_callback, _callbackParam);
		}
		@Override
		public void onPurchaseRestoreFailed(int errorCode) {
			synchronized (_mutex){
				if (_callback == 0){
					return;
				}
			}
			BradeRoSdkLib.InAppPurchaseOnRestoreFailed	(_callback, _callbackParam, errorCode);
		}
	};
	/**
	 * Can be replaced or set to null through setInternalInAppPurchaseEventHandler; every call site
	 * checks for null first.
	 */
	private Types.InAppPurchaseEventCallback _eventHandler = _eventHandlerDefault;

	///////////////////////////////////////////////////
	// REGION Public methods
	///////////////////////////////////////////////////

	public InAppPurchase() {
		_instance = this;
	}

	/**
	 * Lazily creates the shared object without synchronization.
	 */
	public static InAppPurchase instance() {
		if (_instance == null) {
			_instance = new InAppPurchase();
		}
		return _instance;
	}


	public boolean initialize(Activity activity, String base64EncodedPublicKey) {
		// Only the first call, or the first after onActivityDestroy, does setup; later calls
		// return true whatever their arguments.
		if (!_inited) {
			_inited = true;
			// Create the helper, passing it our context and the public key to verify signatures with
			if (_iabHelper == null) {
				// The key is only used when no helper exists yet.
				_iabHelper = new IabHelper(activity, base64EncodedPublicKey);
			}

			// disable debug logging when logging is turned off
			if (Logger.getLogLevel() == Types.LogLevel.kLogLevelNone) {
				_iabHelper.enableDebugLogging(false);
			}

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			try{
				// If this throws, _inited stays true, so later initialize calls skip setup until
				// onActivityDestroy resets it.
				_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Logger.log(_tag, "startSetup result: " + result.getMessage());
						boolean refresh = false;
						synchronized (_mutex){
						    // The refresh runs outside the synchronized block, so restore events
						    // fire without _mutex held.
						    _iabInited = result.isSuccess();
							if (_callback != 0 && _iabInited){
								refresh = true;
							}
						}
						if (refresh){
							_refreshInventory();
						}
					}
				});
			}
			catch (IllegalStateException e){
				Logger.log(_tag, e.toString());
			}
		}

		return _inited;
	}

	/**
	 * Returns null on any failure, including billing not yet set up.
	 */
	public JSONArray getProductInformation(List<String> productIds) {
		try {
			return _getProductInformation(productIds);
		}
		catch (Exception e) {
			Logger.exception(_tag, e);
		}
		return null;
	}

	/**
	 * Returns true once the purchase flow has been launched; the outcome arrives later through the
	 * listener. Returns false if anything throws before launch.
	 */
	public boolean purchaseProduct(String purchaseId, final OnPurchaseFinishedListener listener) {
		try {
			_purchaseProduct(purchaseId, listener);
			return true;
		}
		catch (Exception e) {
			Logger.exception(_tag, e);
			return false;
		}
	}

	/**
	 * Runs on the main looper: it queries owned purchases synchronously, consumes them all, then
	 * drops them from the cache and queries again to merge the fresh state.
	 */
	public void resetPurchases() {
		if (!_inited){
			return;
		}

		// consume all owned purchases
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					final Inventory inventory = _iabHelper.queryInventory(true, null, null);
					final List<String> productIds = inventory.getAllOwnedSkus();
					List<Purchase> purchases = new ArrayList<Purchase>();
					for (int i=0; i<productIds.size(); ++i) {
						purchases.add(inventory.getPurchase(productIds.get(i)));
					}
					try {
						_iabHelper.consumeAsync(purchases,
							new IabHelper.OnConsumeMultiFinishedListener() {
								@Override
								public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
									Logger.log(_tag, "Consume finished");
									// Erasing before the re-query makes consumed items leave the
									// cache even when the re-query throws.
									synchronized (_mutex){
										for (String sku : productIds){
											_inventoryCache.erasePurchase(sku);
										}
									}
									try {
										Inventory inv = _iabHelper.queryInventory(true, productIds, null);
										synchronized (_mutex){
											// Merging only the consumed ids keeps the rest of the
											// cache untouched.
											_inventoryCache.merge(inv, productIds);
										}
									} catch (IabException e) {
										Logger.exception(_tag, e);
									}
								}
							});
					} catch (Exception e) {
						Logger.exception(_tag, e);
					}
				} catch (Exception e) {
					Logger.exception(_tag, e);
				}
			}
		});
	}


	/**
	 * Scans cached skus that have details and takes the currency from their details; returns ""
	 * when the cache holds no details at all. The scan order comes from a HashSet.
	 */
	public String getStoreCurrency() {
		String currency = "";

		synchronized (_mutex){
			List<String> skuIds = _inventoryCache.getAllSkus();
			for (String sku : skuIds) {
				if (!_inventoryCache.hasDetails(sku)){
					continue;
				}
				SkuDetails skuDetails = _inventoryCache.getSkuDetails(sku);
				currency = skuDetails.getPriceCurrencyCode();
				if (currency != ""){
					break;
				}
			}
		}
		return currency;
	}


	/**
	 * Returns false when no helper exists, for example after onActivityDestroy.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (_iabHelper == null) {
			return false;
		}
		// Pass on the activity result to the helper for handling
		return _iabHelper.handleActivityResult(requestCode, resultCode, data);
	}


	public void onActivityDestroy() {
		if (_iabHelper != null) {
			_iabHelper.disposeWhenFinished();
			_iabHelper = null;
		}
		// Billing is set up again by the next initialize, for the activity created next.
		synchronized (_mutex){
			_iabInited = false;
		}
		_inited = false;
	}

	///////////////////////////////////////////////////
	// REGION Protected methods
	///////////////////////////////////////////////////

	protected void setInternalInAppPurchaseEventHandler(Types.InAppPurchaseEventCallback handler) {
		_eventHandler = handler;
	}

	protected void restoreInternalInAppPurchaseEventHandler() {
		_eventHandler = _eventHandlerDefault;
	}


	///////////////////////////////////////////////////
	// REGION Private methods
	///////////////////////////////////////////////////

	private boolean _isReady(){
		synchronized (_mutex){
			return _iabInited;
		}
	}

	/**
	 * Emits one object per requested id, in request order; an id without details gets only "id".
	 * Price is converted from micros, e.g. 990000 becomes 0.99. Throws when billing is not ready.
	 */
	private JSONArray _getProductInformation(List<String> productIds) throws Exception {
		JSONArray array  = null;
		Inventory inv = _getInventory(productIds);
	    if (inv != null) {
			array = new JSONArray();
			for (int i = 0; i < productIds.size(); ++i) {
				JSONObject purchaseObj = new JSONObject();
				SkuDetails skuDetails = inv.getSkuDetails(productIds.get(i));

				purchaseObj.put("id", productIds.get(i));

				if (skuDetails != null) {
					purchaseObj.put("title", skuDetails.getTitle());
					purchaseObj.put("description", skuDetails.getDescription());
					purchaseObj.put("localizedPrice", skuDetails.getPrice());
					purchaseObj.put("price", skuDetails.getPriceAmountMicros() / 1000000.0);
					purchaseObj.put("currencyCode", skuDetails.getPriceCurrencyCode());
				}

				array.put(purchaseObj);
			}
	    }
		return array;
	}

	/**
	 * Requires finished setup and known product details. It fires onPurchaseStarted, then launches
	 * the in-app or subscription flow, and the helper listener later reports success or failure.
	 */
	private void _purchaseProduct(final String productId, final OnPurchaseFinishedListener listener) throws Exception {
		if (!_isReady()) {
			throw new Exception("In App Billing not initialized");
	    }

	    String payload = "";
		final List<String> productIdContainer = new ArrayList<String>();
		productIdContainer.add(productId);

		// This may issue a blocking store query when the id is not cached; a null result aborts
		// before any event fires.
		final SkuDetails productInfo = _getProductDetails(productId);
		if (productInfo == null) {
			throw new Exception("The product " + productId + " does not exist");
		}

		IabHelper.OnIabPurchaseFinishedListener iabListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				// On success, the changed flag is set and a success event fires, priced from the
				// details fetched before launch. The cache is then cleared and refreshed, which
				// replays restore events.
				if (result.isSuccess() && info != null) {
					_purchasesChanged = true;
					if (_eventHandler != null){
						_eventHandler.onPurchaseSucceeded(info.getSku(),
								productInfo != null ? productInfo.getPriceAmountMicros() / 1000000.0 : 0.0,
								productInfo != null ? productInfo.getPriceCurrencyCode() : "");
					}
					synchronized (_mutex){
						// After clear the sets are empty, so the refresh's merge(inv, null)
						// re-tracks only owned skus. Details for unowned products are fetched from
						// the store again on their next lookup.
						_inventoryCache.clear();
					}
					_refreshInventory();
				}else{
					// copy of the requested product id
					String productId = new String(productIdContainer.get(0));
					if (_eventHandler != null){
						_eventHandler.onPurchaseFailed(productId,
								productInfo != null ? productInfo.getPriceAmountMicros() / 1000000.0 : 0.0,
								productInfo != null ? productInfo.getPriceCurrencyCode() : "",
										result.getResponse());
					}
				}

				// The listener is called in both branches; token is "" when the helper gave no
				// purchase.
				if (listener != null) {
					IapResult iapResult = new IapResult();
					iapResult.success 	= result.isSuccess();
					iapResult.token 	= info != null ? info.getToken() : "";
					iapResult.errorCode = result.getResponse();
					iapResult.message 	= result.getMessage();
					listener.onPurchaseFinished(iapResult);
				}
			}
		};// iabListener

		if (_eventHandler != null){
			_eventHandler.onPurchaseStarted(productId,
					productInfo != null ? productInfo.getPriceAmountMicros()/1000000.0 : 0.0,
					productInfo != null ? productInfo.getPriceCurrencyCode() : "");
		}

		AppsFlyer.trackInitiatedCheckout(productId);

		final Activity activity = Util.getMainActivity();
		// Type "inapp" uses the regular flow, and any other type uses the subscription flow.
		if (productInfo.getType().equals("inapp")){
			_iabHelper.launchPurchaseFlow(activity, productId, RC_REQUEST, iabListener, payload);
		} else{
			_iabHelper.launchSubscriptionPurchaseFlow(activity, productId, RC_REQUEST,
						iabListener, payload);
		}
	}

	/**
	 * If setup has not succeeded, reports a restore failure with a fixed code and returns.
	 * Otherwise it queries asynchronously: on success it merges the result, emits one restored
	 * event per purchase and then a completion event; on failure it emits the helper's response
	 * code.
	 */
	private void _refreshInventory() {
		if (!_isReady()){
			Logger.log(_tag, "Inventory refresh aborted because IAP has not been initialized yet");
			if (_eventHandler != null){
				// This code, and the different one in the catch below, tell "not ready" apart from
				// "query already in progress".
				_eventHandler.onPurchaseRestoreFailed(268435456);
			}
			return;
		}
		try {
			IabHelper.QueryInventoryFinishedListener iabListener = new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					if (result.isSuccess()) {
						synchronized (_mutex){
							_inventoryCache.merge(inv, null);
						}
						List<Purchase> purchases = inv.getAllPurchases();
						for (int i = 0; i < purchases.size(); ++i) {
							String productId = purchases.get(i).getSku();
							// Usually served from the cache merged just above; otherwise it
							// triggers a store query.
							SkuDetails productInfo = _getProductDetails(productId);
							double price = productInfo != null ? productInfo.getPriceAmountMicros() / 1000000.0 : 0.0;
							String s = productInfo != null ? productInfo.getPriceCurrencyCode() : "";
							if (_eventHandler != null){
								_eventHandler.onPurchaseProductRestored(productId, price, s, purchases.get(i).getToken());
							}
						}
						if (_eventHandler != null){
							_eventHandler.onPurchaseRestoreCompleted();
						}
					}else{
					    if (_eventHandler != null){
							_eventHandler.onPurchaseRestoreFailed(result.getResponse());
						}
					}
				}
			};
			_iabHelper.queryInventoryAsync(true, null, null, iabListener);
		}
		catch (IabHelper.IabAsyncInProgressException e){
			Logger.exception(_tag, e);
		    if (_eventHandler != null){
		    	_eventHandler.onPurchaseRestoreFailed(268435457);
			}
		}
	}

	/**
	 * Counts requested ids found in the cache and stops at the first miss. Example: for [A, B, C]
	 * with only A and B cached, count is 2, not 3, so the store is queried. An empty list gives
	 * count 0 == size and returns an empty inventory without a query.
	 */
	private Inventory _getInventory(List<String> productIds) throws Exception {
		if (!_isReady()) {
			Logger.log(_tag, "_getInventory error: In App Billing not initialized");
			throw new Exception("In App billing not initialized");
		}

		int count = 0;
		// check if there is some prefetched data
		synchronized (_mutex){
			for (int i = 0; i < productIds.size(); ++i) {
				String sku = productIds.get(i);
				if (_inventoryCache.hasPurchase(sku) || _inventoryCache.hasDetails(sku)){
					++count;
				}else{
					break;
				}
			}
			// we have all the data, return it just from cache
			if (count == productIds.size()){
				return _inventoryCache.getInventory(productIds);
			}
		}


	    // The first query asks for the ids as in-app items. Ids that still lack details are asked
	    // for again in the subscription slot, and each result is merged into the cache.
	    Inventory allInv = _iabHelper.queryInventory(true, productIds, null);
        synchronized (_mutex){
        	_inventoryCache.merge(allInv, productIds);
        }
	    // ids without details are queried again as subscriptions
	    List<String> missingSubIds = new ArrayList<String>();
	    for (String id : productIds){
	        if (allInv.getSkuDetails(id) == null){
	            missingSubIds.add(id);
			}
		}
		if (missingSubIds.size() > 0){
			Inventory subsInv = _iabHelper.queryInventory(true, null, missingSubIds);
            synchronized (_mutex){
            	_inventoryCache.merge(subsInv, missingSubIds);
            }
		}
		Inventory inventory;
		synchronized (_mutex){
			// The result is built from the cache, so entries cached earlier are included next to
			// freshly queried ones.
			inventory = _inventoryCache.getInventory(productIds);
		}
		return inventory;
	}

	/**
	 * Returns null and logs on any error, including billing not ready.
	 */
	private SkuDetails _getProductDetails(String productId) {
		List<String> ids = new ArrayList<String>();
		ids.add(productId);
		try {
			Inventory inv = _getInventory(ids);
			if (inv != null) {
				return inv.getSkuDetails(productId);
			}
		}
		catch (Exception e) {
			Logger.exception(_tag, e);
		}
		return null;
	}

	///////////////////////////////////////////////////
	// REGION JNI methods
	///////////////////////////////////////////////////


		private static String _getStoreCurrencyFromJNI() {
		// Returns "" when no cached sku has details.
		return instance().getStoreCurrency();
	}

	private static boolean _initializeFromJNI(String base64EncodedPublicKey) {
		return InAppPurchase._instance.initialize(Util.getMainActivity(), base64EncodedPublicKey);
	}

	/**
	 * Stores the native callback pair under the lock. If setup already succeeded, schedules a
	 * refresh so the native side receives restored purchases right away.
	 */
	private static void _setInAppPurchaseEventHandlerFromJNI(long callback, long callbackParam) {
		synchronized (_instance._mutex){
			_instance._callback = callback;
			_instance._callbackParam = callbackParam;
		}
		if (_instance._isReady()){
			_refreshInventoryFromJNI();
		}
	}

	private static boolean _isReadyFromJNI() {
		return _instance._isReady();
	}


	/**
	 * Returns kUninitialized if initialize has not run; kNoError only means the refresh was posted
	 * to the main looper.
	 */
	private static int _refreshInventoryFromJNI() {
		if (!_instance._inited){
			return Types.ErrorCode.kUninitialized.toInt();
		}
		// Main thread called invoke must be executed in the UI thread
	    Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			public void run() {
				_instance._refreshInventory();
			}
			});

		return Types.ErrorCode.kNoError.toInt();
	}


	/**
	 * Takes a JSON array of ids, e.g. ["a","b"], and returns {"products":[...],"error":""}. Any
	 * failure, including invalid JSON or billing not ready, yields the fixed error object.
	 */
	private static String _getProductInformationFromJNI(String productIds) {
		try {
			JSONObject productInfo = new JSONObject();

			JSONArray productIdsArray = new JSONArray(productIds);

			List<String> p = new ArrayList<String>();
			for (int i=0; i<productIdsArray.length(); ++i) {
				p.add(productIdsArray.getString(i));
			}

			JSONArray products = _instance._getProductInformation(p);
			productInfo.put("products", products);
			productInfo.put("error", "");
			return productInfo.toString();
		}
		catch (Exception e) {
			Logger.exception(_tag, e);
		}
		return "{\"error\":\"IAP error\"}";
	}

	/**
	 * Passes the token on success and the message on failure as the final string. Returns false
	 * when the product has no details or anything throws.
	 */
	private static boolean _purchaseProductFromJNI(String purchaseId, final long callback, final long callbackData) {
		try {
			SkuDetails iapDetail = _instance._getProductDetails(purchaseId);
			if (iapDetail != null) {
				_instance._purchaseProduct(purchaseId, new OnPurchaseFinishedListener() {
					@Override
					public void onPurchaseFinished(IapResult result) {
						BradeRoSdkLib.InAppPurchasePurchasedProductCallback(callback, callbackData, result.success, result.errorCode, result.success ? result.token : result.message);
					}
				});
				return true;
			}
		}
		catch (Exception e) {
			Logger.exception(_tag, e);
		}
		return false;
	}

	/**
	 * Reports kNoError even when resetPurchases returns early because initialize has not run.
	 */
	private static int _resetPurchasesFromJNI() {
		_instance.resetPurchases();
		return Types.ErrorCode.kNoError.toInt();
	}


	/**
	 * The flag is read and reset without _mutex.
	 */
	private static boolean _purchasesChangedFromJNI() {
		return _instance._purchasesChanged;
	}


	private static void _resetPurchasesChangedFromJNI() {
		_instance._purchasesChanged = false;
	}

}
