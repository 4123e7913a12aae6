/*
 * Parses one product's details JSON from the store; the item type comes from the caller, not from
 * the JSON. Only productId is required, and a missing one throws JSONException.
 */
package com.bradero.ghsdk.vending;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it.
 */
public class SkuDetails {
	private final String _type;
	private final String _sku;
	private final String _price;
	private final long _priceAmountMicros;
	private final String _priceCurrencyCode;
	private final String _title;
	private final String _description;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		_type = itemType;
		_sku = o.getString("productId");
		// Missing text fields become empty strings, not null.
		_price = o.optString("price");
		// Amount in millionths of the currency unit, so 990000 means 0.99; a missing amount reads
		// as 0.
		_priceAmountMicros = o.optLong("price_amount_micros");
		_priceCurrencyCode = o.optString("price_currency_code");
		_title = o.optString("title");
		_description = o.optString("description");
	}

	public String getSku() {
		return _sku;
	}

	public String getType() {
		return _type;
	}

	public String getPrice() {
		return _price;
	}

	public long getPriceAmountMicros() {
		return _priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return _priceCurrencyCode;
	}

	public String getTitle() {
		return _title;
	}

	public String getDescription() {
		return _description;
	}
}
