/*
 * Wraps the Bundle-based calls of Google Play's billing service. startSetup has to finish first,
 * because every service call goes through service(), which throws RemoteException while mService
 * is null; a failed support check or a disconnect sets it back to null. A purchase starts in
 * launchPurchaseFlow and ends when the host activity passes its result to handleActivityResult,
 * which matches it by the saved request code and listener. Inventory queries and consumption each
 * run on their own thread and post their listener call to the main looper through mHandler.
 */
package com.dorralio.dojo.google.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3): binds it, queries item details and
 * owned purchases, runs the purchase flow and consumes. A purchase counts only when its signature
 * verifies against the app's public key. Queries and consumption run off the UI thread; every
 * listener is called on the UI thread.
 */
public class IabHelper {
	private static final String TAG = "DorraLio";

	// The billing service's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	// The helper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Bound to the main looper, so listeners of the threaded queries run on the UI thread
	 * whichever thread started the query.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebug = false;
	private String mDebugTag = TAG;

	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;

	/**
	 * The request code and listener of the single purchase flow in progress. A new launch
	 * overwrites both, and handleActivityResult clears the listener once it has answered.
	 */
	private int mRequestCode = 0;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context context, String base64PublicKey) {
		// The application context outlives any activity, so binding the service through it does
		// not hold on to a caller's activity.
		mContext = context.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebug = enable;
		mDebugTag = tag;
	}

	private void logDebug(String msg) {
		if (mDebug)
			Log.d(mDebugTag, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The setup listener is called either here, once the service connects, or at once if
		// bindService fails.
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					// isBillingSupported answers with a service response code, so 0 means in-app
					// items work with API 3 and any other code becomes a failed result.
					result = new IabResult(service().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP), "Billing v3 support");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
				}
				// Clearing mService on failure makes later calls throw through service() instead
				// of reaching a service that cannot bill.
				if (result.isFailure())
					mService = null;
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, calls report IABHELPER_REMOTE_EXCEPTION until setup connects
				// the service again.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// A false return means nothing accepted the bind request, so the listener hears billing
		// unavailable at once rather than waiting for a callback.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
	}

	public void dispose() {
		// Unbinding only runs while a connection is held, and the connection is cleared
		// afterwards, so calling dispose twice unbinds once.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	private IInAppBillingService service() throws RemoteException {
		if (mService == null)
			throw new RemoteException("Billing service not connected");
		return mService;
	}

	/**
	 * Starts Google Play's purchase screen; its result comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// On any response but 0, the listener hears that code at once and no flow is recorded.
			int response = buy.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Saved before launching, so handleActivityResult can recognise the result that
			// returns with this request code.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			logDebug("Launching purchase flow for " + sku);
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			// The listener is cleared so that a later result with the same code is not taken for
			// this failed launch.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString()), null);
		}
	}

	/**
	 * Returns true when the result belongs to the pending purchase flow, whose listener then hears
	 * the outcome.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// For example, with mRequestCode 10 and a result for 11, or with no flow pending, the
		// method returns false and leaves the result for the caller to route.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is taken and cleared before it is called, so each flow is answered once.
		mPurchaseListener = null;

		// A missing RESPONSE_CODE extra counts as OK, but a missing intent counts as an error. So
		// RESULT_OK with null data goes past the first branch and ends in the last one as
		// BILLING_RESPONSE_RESULT_ERROR.
		int response = (data == null) ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// The purchase is parsed before the check, so a failed check can still name its
				// SKU. Purchase data that is not a JSON object ends in the catch as
				// IABHELPER_BAD_RESPONSE.
				Purchase purchase = new Purchase(purchaseData);
				if (verify(purchaseData, signature))
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), purchase);
				else
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku()), purchase);
			} catch (JSONException | NullPointerException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e), null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled"), null);
		} else {
			// Other result codes keep the service's failure code. When the service reported OK but
			// the activity did not, the code becomes ERROR; for example, resultCode 2 with
			// response 0 gives 6.
			listener.onIabPurchaseFinished(new IabResult((response == BILLING_RESPONSE_RESULT_OK) ? BILLING_RESPONSE_RESULT_ERROR : response, "Purchase failed"), null);
		}
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Reads owned purchases only; no SKU details are requested.
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Finds the owned purchases and, with querySkuDetails, the details of the SKUs given.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// The service calls block, so they run on a worker thread named IabHelper. The inventory
		// is posted back even after a failure, and it may then be partly filled.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inventory);
					// Details are asked for only after the purchase query succeeded, so a failed
					// purchase query keeps that step's result.
					if (result.isSuccess() && querySkuDetails)
						result = querySkuDetails(inventory, moreSkus);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, e.toString());
				}
				final IabResult fResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(fResult, inventory);
					}
				});
			}
		}, "IabHelper").start();
	}

	private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK)
			return new IabResult(response, "Error refreshing inventory");
		ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists run in parallel, so the signature at index i belongs to the purchase data
		// at index i. A purchase whose signature fails is logged and left out: the inventory holds
		// only verified purchases, and the result stays OK.
		for (int i = 0; i < purchaseData.size(); i++) {
			if (verify(purchaseData.get(i), signatures.get(i)))
				inventory.addPurchase(new Purchase(purchaseData.get(i)));
			else
				Log.w(TAG, "IabHelper: purchase signature verification failed, skipped: " + purchaseData.get(i));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
	}

	private IabResult querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		// The list is copied because Bundle stores only ArrayList. This step is reached only when
		// querySkuDetails is true, and it then needs a non-null list to copy.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK)
			return new IabResult(response, "Error querying SKU details");
		for (String json : details.getStringArrayList("DETAILS_LIST"))
			inventory.addSkuDetails(new SkuDetails(json));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The purchase token names what to consume. The service's code is passed on
					// unchanged, so 0 means the purchase was consumed.
					int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consumed " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
				}
				final IabResult fResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, fResult);
					}
				});
			}
		}, "IabHelper").start();
	}

	/**
	 * True only when the signature is the app key's SHA1withRSA signature of the data; an empty or
	 * broken key verifies nothing.
	 */
	private boolean verify(String signedData, String signature) {
		// Missing data, a missing signature or a missing key verifies nothing, so no purchase is
		// accepted before the key is known.
		if (signedData == null || signature == null || mPublicKey == null)
			return false;
		try {
			// The base64 key is decoded into an X.509 RSA key on every call. Bad base64 throws
			// IllegalArgumentException and a bad key throws a GeneralSecurityException; both end
			// in false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the purchase JSON exactly as received, so a single added space
			// makes the check fail.
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(TAG, "IabHelper: signature check failed: " + e);
			return false;
		}
	}
}
