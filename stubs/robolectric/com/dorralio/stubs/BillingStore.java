package com.dorralio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Google Play's billing service and its purchase screen (test class path only): a
 * catalogue of items that the start or a test adds, and purchases signed with the store's own key
 * pair, made anew in each run. It answers unpaid: nothing is owned and the purchase screen ends
 * cancelled, unless a test's own call to markPaid says otherwise. Consuming removes the purchase.
 */
public final class BillingStore extends IInAppBillingService.Stub {
  /**
   * Signatures verify only against PUBLIC_KEY from the same run, unlike real Play purchases, which
   * verify against the app's fixed licence key.
   */
  private static final KeyPair KEYS = newKeyPair();
  /** The key that the engine stand-in hands to the game. */
  public static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

  private static final int OK = 0;
  private static final int USER_CANCELED = 1;
  private static final int BILLING_UNAVAILABLE = 3;
  private static final int ITEM_UNAVAILABLE = 4;
  private static final int ITEM_ALREADY_OWNED = 7;
  private static final int ITEM_NOT_OWNED = 8;

  private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
  private final Set<String> mPaid = new HashSet<String>();
  /** Owned purchases by SKU: purchase data, signature and token. */
  private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
  private String mPendingSku = null;
  private String mPendingPayload = null;
  private String mPendingPackage = null;
  private int mOrders = 0;

  private static KeyPair newKeyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Makes the store the service that binding the billing intent reaches. */
  public static BillingStore install(Application application) {
    BillingStore store = new BillingStore();
    Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
    return store;
  }

  public synchronized void addItem(String sku, String title, String description, String price) throws JSONException {
    mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
        .put("description", description).put("price", price).toString());
  }

  /** For a test's own call only: the next purchase of the SKU is paid. */
  public synchronized void markPaid(String sku) {
    mPaid.add(sku);
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    // Only in-app items at API 3 or above get OK; the real service can also support subscriptions.
    return (apiVersion >= 3 && "inapp".equals(type)) ? OK : BILLING_UNAVAILABLE;
  }

  @Override
  public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    ArrayList<String> details = new ArrayList<String>();
    // The type and package are not checked, so a subs request still gets in-app details.
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
      if (mCatalogue.containsKey(sku)) {
        details.add(mCatalogue.get(sku));
      }
    }
    Bundle answer = new Bundle();
    answer.putInt("RESPONSE_CODE", OK);
    answer.putStringArrayList("DETAILS_LIST", details);
    return answer;
  }

  @Override
  public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    Bundle answer = new Bundle();
    if (!mCatalogue.containsKey(sku)) {
      answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
    } else if (mOwned.containsKey(sku)) {
      answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
    } else {
      mPendingSku = sku;
      mPendingPayload = developerPayload;
      mPendingPackage = packageName;
      // The buy intent only names the SKU and no screen answers it; answerPurchase stands in for
      // the user's choice.
      Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
      answer.putInt("RESPONSE_CODE", OK);
      answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
    }
    return answer;
  }

  /** The purchase screen's answer to the flow that the activity launched last. */
  public void answerPurchase(Activity activity) throws GeneralSecurityException, JSONException {
    Intent data = new Intent();
    int resultCode = Activity.RESULT_CANCELED;
    synchronized (this) {
      if (mPaid.contains(mPendingSku)) {
        mOrders++;
        String purchase = new JSONObject().put("orderId", "order-" + mOrders).put("packageName", mPendingPackage)
            .put("productId", mPendingSku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
            .put("developerPayload", mPendingPayload).put("purchaseToken", "token-" + mOrders).toString();
        String signature = sign(purchase);
        mOwned.put(mPendingSku, new String[] {purchase, signature, "token-" + mOrders});
        data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", signature);
        resultCode = Activity.RESULT_OK;
      } else {
        data.putExtra("RESPONSE_CODE", USER_CANCELED);
      }
      mPendingSku = null;
    }
    shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
  }

  private static String sign(String data) throws GeneralSecurityException {
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(KEYS.getPrivate());
    signer.update(data.getBytes());
    return Base64.getEncoder().encodeToString(signer.sign());
  }

  @Override
  public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    ArrayList<String> skus = new ArrayList<String>();
    ArrayList<String> purchases = new ArrayList<String>();
    ArrayList<String> signatures = new ArrayList<String>();
    for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
      skus.add(owned.getKey());
      purchases.add(owned.getValue()[0]);
      signatures.add(owned.getValue()[1]);
    }
    Bundle answer = new Bundle();
    answer.putInt("RESPONSE_CODE", OK);
    answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
    answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    return answer;
  }

  @Override
  public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    // A token matches whatever package asks; owned purchases live only in this object, not on a
    // server.
    for (Iterator<String[]> owned = mOwned.values().iterator(); owned.hasNext(); ) {
      if (owned.next()[2].equals(purchaseToken)) {
        owned.remove();
        return OK;
      }
    }
    return ITEM_NOT_OWNED;
  }
}
