/*
 * Stand-in for the billing helper's inventory: what the store answered for the asked SKUs.
 */
package com.pelsavia.FnPS.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
  final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
  final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
  
  public SkuDetails getSkuDetails(String sku)
  {
    return skuDetails.get(sku);
  }
  
  public boolean hasPurchase(String sku)
  {
    return purchases.containsKey(sku);
  }
  
  public Purchase getPurchase(String sku)
  {
    return purchases.get(sku);
  }
}
