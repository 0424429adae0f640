/*
 * Drives CDGooglePurchaseGlue against the store that BillingStore installs, and checks what
 * reaches native code through EngineShadow. Each test opens a boot activity, creates and
 * initialises the glue, waits for setup and then registers two SKUs. Purchases go through the
 * store's purchase screen. The engine's recorded onActivityResult call is then handed to the glue,
 * as native code would hand it on.
 */
package com.dorralio.dojo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dorralio.dojo.google.billing.IabHelper;
import com.dorralio.dojo.google.billing.Purchase;
import com.dorralio.stubs.BillingStore;
import com.dorralio.stubs.EngineShadow;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class BillingTest extends GameHarness {
  private static final String UNLOCK = "dojo.unlock";
  private CDAndroidBoot boot;
  private BillingStore store;
  private CDGooglePurchaseGlue glue;

  /**
   * With storeInstalled false, no billing service exists and setup fails. With it true, the store
   * lists two items, each with a title, text and price.
   */
  private void open(boolean storeInstalled) throws Exception {
    if (storeInstalled) {
      store = BillingStore.install(app);
      store.addItem("dojo.gems", "Gems", "100 gems", "$0.99");
      store.addItem(UNLOCK, "Full game", "Every level", "$4.99");
    }
    boot = launch(null).get();
    glue = new CDGooglePurchaseGlue();
    glue.onCreate(boot, null);
    glue.initGlue();
    // The service connects asynchronously, so the queue is drained before SKUs are added and
    // before canMakePurchase is read.
    idle();
    glue.addKnownSKU("dojo.gems");
    glue.addKnownSKU(UNLOCK);
  }

  /** The store's purchase screen answers; the engine hands the result on to the glue. */
  private void buyUnlock(boolean forgeSignature) throws Exception {
    // startTransaction returns the transaction ID it was given.
    assertEquals("7", glue.startTransaction(UNLOCK, "7"));
    store.answerPurchase(boot);
    // The purchase result reaches the engine's onActivityResult first. The last such call holds
    // the activity, request code, result code and data to pass on.
    List<EngineShadow.Call> results = EngineShadow.received("onActivityResult", null);
    Object[] result = results.get(results.size() - 1).args;
    Intent data = (Intent) result[3];
    if (forgeSignature) {
      // A space after purchaseState changes the signed JSON by one byte, so the store's signature
      // no longer matches while the JSON still parses.
      data.putExtra("INAPP_PURCHASE_DATA", data.getStringExtra("INAPP_PURCHASE_DATA").replace("\"purchaseState\":0", "\"purchaseState\":0 "));
    }
    glue.onActivityResult((Activity) result[0], (Integer) result[1], (Integer) result[2], data);
  }

  private static List<Object> response() {
    // Returns only the first purchase response; a test that makes two purchases reads the second
    // by index.
    return asList(EngineShadow.received("deliverPurchaseResponse", null).get(0).args);
  }

  @Test
  public void setupConnectsAndItemListDescribesKnownItems() throws Exception {
    open(true);
    assertTrue(glue.canMakePurchase());
    // The store does not sell this SKU, so only two descriptions arrive for the three known SKUs.
    glue.addKnownSKU("dojo.not_sold");
    glue.requestItemList();
    EngineShadow.await("deliverBoolean", 9, 1);
    glue.iterateItemList();
    assertEquals(asList(true, true), arg("deliverBoolean", null, 1));
    // The public key is fetched first, and the descriptions arrive between the deliveries with
    // codes 9 and 10.
    assertEquals(asList("returnGooglePlayPublicKey", "deliverBoolean 9", "deliverPurchaseItemDescription",
        "deliverPurchaseItemDescription", "deliverBoolean 10"), names());
    // The argument order is description, location, price, sku, currency, title; the currency comes
    // through empty.
    assertEquals(asList("100 gems", "GOOGLE_PLAY", "$0.99", "dojo.gems", "", "Gems"),
        asList(EngineShadow.received("deliverPurchaseItemDescription", null).get(0).args));
  }

  @Test
  public void withoutBillingServiceSetupAndItemListFail() throws Exception {
    open(false);
    assertFalse(glue.canMakePurchase());
    glue.requestItemList();
    EngineShadow.await("deliverBoolean", 9, 1);
    // Even without the service, the item list request answers under code 9, with false.
    assertEquals(asList(false), arg("deliverBoolean", 9, 1));
  }

  @Test
  public void unpaidPurchaseIsCancelledAndUnknownItemRefused() throws Exception {
    open(true);
    buyUnlock(false);
    // An unpaid purchase comes back as cancelled, with empty transaction ID, SKU and receipt.
    assertEquals(asList(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, "", "", ""), response());
    glue.startTransaction("dojo.not_sold", "8");
    // The SKU the store does not sell is refused with response 4, read from the second purchase
    // response.
    assertEquals(4, EngineShadow.received("deliverPurchaseResponse", null).get(1).args[0]);
  }

  @Test
  public void paidPurchaseDeliversPurchaseThenReceipt() throws Exception {
    open(true);
    store.markPaid(UNLOCK);
    buyUnlock(false);
    // The purchase object is delivered under code 34, just before the purchase response with code
    // 0.
    assertEquals(asList("deliverObject 34", "deliverPurchaseResponse 0"), names().subList(names().size() - 2, names().size()));
    Purchase purchase = (Purchase) arg("deliverObject", 34, 1).get(0);
    assertEquals(asList(0, "7", UNLOCK), response().subList(0, 3));
    // The receipt is a JSON string holding the purchase token, the transaction ID given to
    // startTransaction, the SKU and the package name.
    JSONObject receipt = new JSONObject((String) response().get(3));
    assertEquals(purchase.getToken(), receipt.getString("purchaseToken"));
    assertEquals("7", receipt.getString("transactionID"));
    assertEquals(UNLOCK, receipt.getString("sku"));
    assertEquals("com.dorralio.dojo", receipt.getString("packageName"));
  }

  @Test
  public void purchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
    open(true);
    store.markPaid(UNLOCK);
    buyUnlock(true);
    assertEquals(asList(IabHelper.IABHELPER_VERIFICATION_FAILED, "7", UNLOCK, ""), response());
    // A failed signature check delivers the response with an empty receipt and no purchase object.
    assertTrue(EngineShadow.received("deliverObject", 34).isEmpty());
  }

  @Test
  public void restoreDeliversOwnedThenConsumeAndRemoveForgetIt() throws Exception {
    open(true);
    store.markPaid(UNLOCK);
    buyUnlock(false);
    // Clearing the record leaves names() with only the calls that the restore makes.
    EngineShadow.calls.clear();
    glue.requestEntitlements();
    EngineShadow.await("deliverBoolean", 14, 1);
    // The restore delivers the owned purchase as an object under 34, followed by its SKU under 13,
    // between the booleans with codes 12 and 14.
    assertEquals(asList("deliverBoolean 12", "deliverObject 34", "deliverString 13", "deliverBoolean 14"), names());
    assertEquals(asList(UNLOCK), arg("deliverString", 13, 1));

    glue.requestItemList();
    EngineShadow.await("deliverBoolean", 9, 1);
    // The lookup is given mixed case, so alreadyOwnSKU has to match SKUs without regard to case.
    Purchase owned = glue.alreadyOwnSKU("DOJO.Unlock");
    glue.consumePurchase(owned, true, 9);
    EngineShadow.Call consumed = EngineShadow.await("deliverConsumptionResponse", null, 1);
    // The consumption response repeats the transaction ID, the SKU, the purchase object, and the
    // flag and number passed to consumePurchase.
    assertEquals(asList(0, "7", UNLOCK, owned, true, 9), asList(consumed.args));
    assertTrue(glue.removePurchaseFromInventory(owned));
    // Removal reports whether the purchase was still held, so a second removal returns false.
    assertFalse(glue.removePurchaseFromInventory(owned));
    assertNull(glue.alreadyOwnSKU(UNLOCK));

    glue.requestEntitlements();
    EngineShadow.await("deliverBoolean", 14, 2);
    // The second restore adds no SKU under 13, so the consumed purchase is no longer owned.
    assertEquals(1, arg("deliverString", 13, 1).size());
  }
}
