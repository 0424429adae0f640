/*
 * Reads productId, price, title and description from one SKU-details JSON object. A missing key
 * becomes an empty string, and only text that is not a JSON object throws.
 */
package com.dorralio.dojo.google.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's store listing, read from Google Play's SKU details.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		// The price stays the store's formatted text, such as "$0.99", not a number.
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
