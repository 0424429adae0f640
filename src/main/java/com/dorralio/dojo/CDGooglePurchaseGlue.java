/*
 * Runs Google Play in-app billing through an IabHelper and reports each outcome to the native
 * layer through CDAndroidNativeCalls. onCreate must run first to build the helper. initGlue then
 * connects it on the UI thread and sets the purchase flag when setup succeeds. SKUs registered
 * with addKnownSKU drive both inventory queries. The item-list query caches SKU details and owned
 * purchases, which iterateItemList, alreadyOwnSKU and removePurchaseFromInventory read later.
 * Purchases and consumptions finish asynchronously in listeners, and onActivityResult must be
 * forwarded so the helper can complete a purchase flow.
 */
package com.dorralio.dojo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorralio.dojo.google.billing.IabHelper;
import com.dorralio.dojo.google.billing.IabResult;
import com.dorralio.dojo.google.billing.Inventory;
import com.dorralio.dojo.google.billing.Purchase;
import com.dorralio.dojo.google.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CDGooglePurchaseGlue {
	private final static String TAG = "DorraLio";
	/**
	 * Request code given to launchPurchaseFlow; the helper checks it again when the purchase
	 * activity's result comes back through onActivityResult.
	 */
	private final static int RC_REQUEST = 20002;

	/**
	 * Only these SKUs are requested and looked up in inventory results; a duplicate added twice is
	 * kept twice.
	 */
	private List<String> mKnownSKUs;
	/**
	 * Holds purchases in state 0 found by the item-list query; mInventoryListener replaces it on
	 * every result, including a failed one.
	 */
	private List<Purchase> mOwnedPurchases;

	private Activity mActivity = null;
	private IabHelper mHelper = null;
	/**
	 * Set true only by a successful setup callback; nothing here resets it to false.
	 */
	private boolean bCanMakePurchase = false;
	/**
	 * Never assigned in this class, so isInSandbox always returns false.
	 */
	private boolean bIsInSandbox = false;

	public void onCreate(Activity pActivity, Bundle savedInstanceState) {
		Log.i(TAG, "$$$ CDGooglePurchaseGlue.onCreate()");

		// Initialize instance variables
		mActivity = pActivity;
		// Created here so that iterateItemList called before any query delivers only its final
		// code 10.
		mSKUDetailsList = new ArrayList<SkuDetails>();
		mKnownSKUs = new ArrayList<String>();

		String base64EncodedPublicKey = CDAndroidNativeCalls.returnGooglePlayPublicKey();
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false, "DorraLio$");
	}

	public void initGlue() {
		Log.i(TAG, "$$$ CDGooglePurchaseGlue.initGlue()");
		// Create and connect to the IAB Service
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "$$$ CDGooglePurchaseGlue.initGlue(): Starting setup.");
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Log.d(TAG, "$$$ CDGooglePurchaseGlue.initGlue(): Setup finished.");
						// Make sure setup was successful.
						if (!result.isSuccess()) {
							Log.e(TAG, "$$$ CDGooglePurchaseGlue.initGlue(): Can't connect to Google Play server: " + result);
						} else {
							Log.i(TAG, "$$$ CDGooglePurchaseGlue.initGlue(): Connected to Google Play server");
							bCanMakePurchase = true;
						}
					}
				});
			}
		});
	}

	public void onStart(Activity pActivity) {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void onDestroy() {
		Log.d(TAG, "$$$ CDGooglePurchaseGlue.onDestroy() Destroying helper.");
		if (mHelper != null)
			mHelper.dispose();
		// After this, requestEntitlements, requestItemList and consumePurchase find the helper
		// null and do nothing.
		mHelper = null;
	}

	public void onActivityResult(Activity pActivity, int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "$$$ CDGooglePurchaseGlue.onActivityResult() handled by IABUtil.");
		}
	}

	// kick off the buying process
	public String startTransaction(final String skuString, final String idString) {
		Log.i(TAG, "$$$ CDGooglePurchaseGlue.startTransaction(" + skuString + ", " + idString + ")");
		// The flow starts on the UI thread and this method returns at once. idString is passed as
		// the developer payload and comes back in the listener's responses.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mHelper.launchPurchaseFlow(mActivity, skuString, RC_REQUEST, mPurchaseFinishedListener, idString);
			}
		});
		return idString;
	}

	public boolean canMakePurchase() {
		return bCanMakePurchase;
	}

	public boolean isInSandbox() {
		return bIsInSandbox;
	}

	public void requestEntitlements() {
		Log.d(TAG, "$$$ CDGooglePurchaseGlue.requestEntitlements() Querying entitlements.");
		if (mHelper != null)
			mHelper.queryInventoryAsync(mRestorePurchasesListener);
	}

	public void addKnownSKU(String skuString) {
		Log.d(TAG, "$$$ CDGooglePurchaseGlue.addKnownSKU(" + skuString + ")");
		mKnownSKUs.add(skuString);
	}

	public void requestItemList() {
		if (mHelper != null)
			mHelper.queryInventoryAsync(true, mKnownSKUs, mInventoryListener);
	}

	public void iterateItemList() {
		// One description is delivered per cached detail, with the location fixed and the currency
		// empty. Code 10 with true follows, even when the list is empty.
		for (SkuDetails tSKUDetails : mSKUDetailsList) {
			String tDesc = tSKUDetails.getDescription();
			String tLoc = "GOOGLE_PLAY";
			String tPrice = tSKUDetails.getPrice();
			String tSKU = tSKUDetails.getSku();
			String tCurr = "";
			String tTitle = tSKUDetails.getTitle();
			CDAndroidNativeCalls.deliverPurchaseItemDescription(tDesc, tLoc, tPrice, tSKU, tCurr, tTitle);
		}
		CDAndroidNativeCalls.deliverBoolean(10, true);
	}

	private List<SkuDetails> mSKUDetailsList;

	/*
	 * Callback Logic
	 */

	private final IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Both caches are replaced before the result is checked, so a failed query leaves them
			// empty rather than keeping old data.
			mSKUDetailsList = new ArrayList<SkuDetails>();
			mOwnedPurchases = new ArrayList<Purchase>();

			if (result.isFailure()) {
				Log.d(TAG, "$$$ IabHelper.mInventoryListener() failed!");
				CDAndroidNativeCalls.deliverBoolean(9, false);
				return;
			}
			Log.d(TAG, "$$$ IabHelper.mInventoryListener() successful.");
			// Collect item details and the purchases we already own
			for (String sku : mKnownSKUs) {
				// Inventory entries for SKUs outside mKnownSKUs are never looked at.
				if (inventory.hasDetails(sku)) {
					SkuDetails skuDetails = inventory.getSkuDetails(sku);
					if (skuDetails != null)
						mSKUDetailsList.add(skuDetails);
				}
				if (inventory.hasPurchase(sku)) {
					Purchase purchase = inventory.getPurchase(sku);
					if (purchase != null && purchase.getPurchaseState() == 0) {
						Log.d(TAG, "$$$ IabHelper.mInventoryListener() owns SKU \"" + purchase.getSku() + "\"");
						mOwnedPurchases.add(purchase);
					}
				}
			}
			CDAndroidNativeCalls.deliverBoolean(9, true);
		}
	};

	private final IabHelper.QueryInventoryFinishedListener mRestorePurchasesListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Code 12 is sent on every result, before the failure check; code 14 then carries the
			// outcome.
			CDAndroidNativeCalls.deliverBoolean(12, true);
			mSKUDetailsList = new ArrayList<SkuDetails>();
			if (result.isFailure()) {
				Log.d(TAG, "$$$ IabHelper.mRestorePurchasesListener() failed!");
				CDAndroidNativeCalls.deliverBoolean(14, false);
				return;
			}
			Log.d(TAG, "$$$ IabHelper.mRestorePurchasesListener() successful.");
			// Deliver every purchased item we know about
			for (String sku : mKnownSKUs) {
				if (inventory.hasPurchase(sku)) {
					Purchase purchase = inventory.getPurchase(sku);
					if (purchase != null && purchase.getPurchaseState() == 0) {
						// For each owned known SKU, the Purchase object goes out as code 34,
						// followed by its SKU as code 13.
						CDAndroidNativeCalls.deliverObject(34, purchase);
						CDAndroidNativeCalls.deliverString(13, sku);
					}
				}
			}
			CDAndroidNativeCalls.deliverBoolean(14, true);
		}

	};

	// IabHelper.OnIabPurchaseFinishedListener
	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			switch (result.getResponse()) {
				case IabHelper.BILLING_RESPONSE_RESULT_OK: {
					String purchaseJSONReceipt = "";
					Log.d(TAG, "$$$ mPurchaseFinishedListener() Purchase successful.");
					// The receipt's transactionID is the developer payload, which is the idString
					// given to startTransaction.
					JSONObject jsonReceipt = new JSONObject();
					try {
						jsonReceipt.put("purchaseToken", purchase.getToken());
						jsonReceipt.put("sku", purchase.getSku());
						jsonReceipt.put("orderID", purchase.getOrderId());
						jsonReceipt.put("transactionID", purchase.getDeveloperPayload());
						jsonReceipt.put("time", purchase.getPurchaseTime());
						jsonReceipt.put("state", purchase.getPurchaseState());
						jsonReceipt.put("packageName", mActivity.getApplicationContext().getPackageName());
						purchaseJSONReceipt = jsonReceipt.toString();
	
					} catch (JSONException e) {
						e.printStackTrace();
					}
	
					// The Purchase object is delivered before the response carrying the receipt
					// string.
					CDAndroidNativeCalls.deliverObject(34, purchase);
					CDAndroidNativeCalls.deliverPurchaseResponse(result.getResponse(), purchase.getDeveloperPayload(), purchase.getSku(),
							purchaseJSONReceipt);
				}
				break;
				case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED: {
					// user canceled; falls through to report the response
					Log.d(TAG, "$$$ mPurchaseFinishedListener() Canceled purchase");
				}
				default: {
					Log.d(TAG, "$$$ mPurchaseFinishedListener() Error purchasing: " + result);
					// On failure the purchase can be null, so the payload and SKU are then sent as
					// empty strings.
					if (purchase != null) {
						CDAndroidNativeCalls.deliverPurchaseResponse(result.getResponse(), purchase.getDeveloperPayload(), purchase.getSku(),
								"");
					} else {
						CDAndroidNativeCalls.deliverPurchaseResponse(result.getResponse(), "", "", "");
					}
				}
			}
		}
	};

	public void consumePurchase(final Purchase purchase, final boolean prePurchaseConsumption, final int transactionID) {
		Log.d(TAG, "$$$ CDGooglePurchaseGlue.consumePurchase(\"" + purchase + "\", " + prePurchaseConsumption + ", " + transactionID + ")");
		// With a null helper or purchase, no consumption response is ever delivered.
		if (mHelper != null) {
			if (purchase != null) {
				mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {

					public void onConsumeFinished(Purchase purchase, IabResult result) {
						Log.d(TAG, "$$$ mConsumeFinishedListener() Finished. Purchase: " + purchase + ", result: " + result);
						// This purchase is the callback's own parameter, not the captured one.
						// transactionID is passed back unchanged, so the caller can match the response
						// to this request.
						CDAndroidNativeCalls.deliverConsumptionResponse(result.getResponse(), purchase.getDeveloperPayload(), purchase.getSku(),
								purchase, prePurchaseConsumption, transactionID);
					}
				});
			}
		}
	}

	public Purchase alreadyOwnSKU(String sku) {
		Purchase containedItem = null;
		Iterator<Purchase> ownedSKUIt = mOwnedPurchases.iterator();
		Purchase ownedSKU;
		while (ownedSKUIt.hasNext()) {
			ownedSKU = ownedSKUIt.next();
			// The match ignores case and returns the first hit; null means no cached purchase
			// matched.
			if (ownedSKU.getSku().compareToIgnoreCase(sku) == 0) {
				containedItem = ownedSKU;
				break;
			}
		}
		return containedItem;
	}

	public boolean removePurchaseFromInventory(Purchase purchase) {
		boolean didRemove = false;
		// Removal uses equals; the result is true only when a matching entry was found and
		// removed.
		if (mOwnedPurchases.contains(purchase)) {
			if (mOwnedPurchases.remove(purchase))
				didRemove = true;
		}
		return didRemove;
	}

}
