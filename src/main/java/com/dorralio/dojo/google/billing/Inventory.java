/*
 * Holds one query's results in two maps keyed by SKU. IabHelper fills them through the
 * package-private add methods, and callers only read them. A second entry for the same SKU
 * replaces the first, and lookups are exact and case-sensitive.
 */
package com.dorralio.dojo.google.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What one inventory query found: item details and owned purchases, by SKU.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku) {
		return mSkuDetails.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addSkuDetails(SkuDetails details) {
		mSkuDetails.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
