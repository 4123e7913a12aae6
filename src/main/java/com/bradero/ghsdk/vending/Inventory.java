/*
 * Holds product details and verified purchases in two maps keyed by product id;
 * IabHelper.queryType fills them and the app reads them. A later entry with the same id replaces
 * the earlier one.
 */
package com.bradero.ghsdk.vending;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Product details and owned purchases, each by product id.
 */
public class Inventory {
	/**
	 * For an unknown id the getters return null and the has methods return false.
	 */
	private final Map<String, SkuDetails> _skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> _purchaseMap = new HashMap<String, Purchase>();

	public Inventory() {
	}

	public SkuDetails getSkuDetails(String sku) {
		return _skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return _purchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return _purchaseMap.containsKey(sku);
	}

	public boolean hasDetails(String sku) {
		return _skuMap.containsKey(sku);
	}

	/**
	 * Removes only the purchase; details for the same id stay.
	 */
	public void erasePurchase(String sku) {
		_purchaseMap.remove(sku);
	}

	/**
	 * Returns a new list in no set order, so changing it leaves the map alone.
	 */
	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(_purchaseMap.keySet());
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(_purchaseMap.values());
	}

	public void addSkuDetails(SkuDetails details) {
		_skuMap.put(details.getSku(), details);
	}

	public void addPurchase(Purchase purchase) {
		_purchaseMap.put(purchase.getSku(), purchase);
	}
}
