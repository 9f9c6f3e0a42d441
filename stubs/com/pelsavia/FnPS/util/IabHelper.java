/*
 * Stand-in for the Play in-app billing helper: no store can be reached here. The store is the two
 * maps below, empty at start, so it answers unpaid. A run or a test fills the catalog; only test
 * code puts payments in it.
 */
package com.pelsavia.FnPS.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper
{
  public static final Map<String, SkuDetails> catalog = new HashMap<String, SkuDetails>();
  public static final Map<String, Purchase> payments = new HashMap<String, Purchase>();
  
  private String publicKey;
  
  public interface OnIabSetupFinishedListener
  {
    void onIabSetupFinished(IabResult result);
  }
  
  public interface QueryInventoryFinishedListener
  {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }
  
  public interface OnIabPurchaseFinishedListener
  {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
  }
  
  public interface OnConsumeMultiFinishedListener
  {
    void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
  }
  
  public IabHelper(Context context, String key)
  {
    publicKey = key;
  }
  
  public void setPublicKey(String key)
  {
    publicKey = key;
  }
  
  public void startSetup(OnIabSetupFinishedListener listener)
  {
    listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
  }
  
  /** Answers on the calling thread, for each asked SKU, with what the store holds. */
  public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, List<String> subsSkus, QueryInventoryFinishedListener listener)
  {
    Inventory inventory = new Inventory();
    for (String sku : skus) {
      if (querySkuDetails && catalog.containsKey(sku)) {
        inventory.skuDetails.put(sku, catalog.get(sku));
      }
      if (payments.containsKey(sku)) {
        inventory.purchases.put(sku, payments.get(sku));
      }
    }
    listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
  }
  
  /** No store screen can open here: the flow ends at once with the payment held, if any. */
  public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData, boolean oneTime)
  {
    Purchase purchase = payments.get(sku);
    if (purchase == null) {
      listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
    }
    else {
      listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
    }
  }
  
  /** No screen of its own was opened, so no result is its own. */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    return false;
  }
  
  public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
  {
    List<IabResult> results = new ArrayList<IabResult>();
    for (Purchase purchase : purchases) {
      if (payments.remove(purchase.getSku()) != null) {
        results.add(new IabResult(0, "Successful consume of sku " + purchase.getSku()));
      }
      else {
        results.add(new IabResult(8, "Item not owned: " + purchase.getSku()));
      }
    }
    listener.onConsumeMultiFinished(purchases, results);
  }
  
  /** No connection to release. */
  public void dispose()
  {
  }
}
