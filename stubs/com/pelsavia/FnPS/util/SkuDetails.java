/*
 * Stand-in for the billing helper's item details, read from the store's JSON.
 */
package com.pelsavia.FnPS.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
  private final String sku;
  private final String type;
  private final String price;
  private final long priceAmountMicros;
  
  /**
   * A missing key throws here; the billing helper's SkuDetails reads each key optionally instead.
   */
  public SkuDetails(String json) throws JSONException
  {
    JSONObject object = new JSONObject(json);
    this.sku = object.getString("productId");
    this.type = object.getString("type");
    this.price = object.getString("price");
    this.priceAmountMicros = object.getLong("price_amount_micros");
  }
  
  public String getSku()
  {
    return sku;
  }
  
  public String getType()
  {
    return type;
  }
  
  public String getPrice()
  {
    return price;
  }
  
  public long getPriceAmountMicros()
  {
    return priceAmountMicros;
  }
}
