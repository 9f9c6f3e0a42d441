/*
 * Stand-in for the billing helper's purchase, read from the store's JSON.
 */
package com.pelsavia.FnPS.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
  private final String sku;
  private final int purchaseState;
  private final String originalJson;
  private final String signature;
  
  /**
   * itemType is ignored here; the billing helper's Purchase keeps it as its item type.
   */
  public Purchase(String itemType, String json, String signature) throws JSONException
  {
    JSONObject object = new JSONObject(json);
    this.sku = object.getString("productId");
    this.purchaseState = object.optInt("purchaseState");
    this.originalJson = json;
    this.signature = signature;
  }
  
  public String getSku()
  {
    return sku;
  }
  
  public int getPurchaseState()
  {
    return purchaseState;
  }
  
  public String getOriginalJson()
  {
    return originalJson;
  }
  
  public String getSignature()
  {
    return signature;
  }
}
