/*
 * Parses store purchase JSON. productId is required and throws JSONException when missing; a
 * missing purchaseToken becomes an empty string, which IabHelper.consume rejects.
 */
package com.bradero.ghsdk.vending;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned product, from the store's purchase data.
 */
public class Purchase {
	private final String _sku;
	private final String _token;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		_sku = o.getString("productId");
		_token = o.optString("purchaseToken");
	}

	public String getSku() {
		return _sku;
	}

	public String getToken() {
		return _token;
	}
}
