package com.pelsavia.FnPS;

/**
 * One in-app item as the native engine reads it. mPrice is in whole currency units.
 */
public class InventoryInfo
{
  public enum InventoryStatus { AVAILABLE, BOUGHT }
  
  public InventoryStatus mStatus = InventoryStatus.AVAILABLE;
  public long mPrice = 0;
  public String mPriceString = "";
  public String mType = "";
  public String mJsonPurchaseInfo = "";
  public String mPurchaseSignature = "";
}
