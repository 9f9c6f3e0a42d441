/*
 * Stand-in for the native engine's side of GooglePurchaseManager, a Robolectric shadow. skus is
 * the engine's SKU list, empty at start and filled by a run; told keeps each SKU it was told of.
 */
package com.pelsavia.FnPS;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePurchaseManager.class)
public class ShadowGooglePurchaseManager
{
  public static final List<String> skus = new ArrayList<String>();
  public static final List<String> told = new ArrayList<String>();
  
  @Implementation
  protected List<String> nativeGetAllKeys()
  {
    return new ArrayList<String>(skus);
  }
  
  @Implementation
  protected void nativeOnPurchaseUpdated(String sku)
  {
    told.add(sku);
  }
}
