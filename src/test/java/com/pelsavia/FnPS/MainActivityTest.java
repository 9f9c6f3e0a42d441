/*
 * Runs MainActivity under Robolectric. The billing helper stub answers from its static catalog and
 * payments maps. The GooglePurchaseManager shadow supplies the engine's SKU list and records each
 * SKU the engine is told of. The main looper is paused, so the tests advance it by hand, and
 * posted messages and delayed queries run only when idle is called. setUp resets every static list
 * and map, because they outlive each test.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pelsavia.FnPS.InventoryInfo.InventoryStatus;
import com.pelsavia.FnPS.util.IabHelper;
import com.pelsavia.FnPS.util.MessageID;
import com.pelsavia.FnPS.util.Purchase;
import com.pelsavia.FnPS.util.SkuDetails;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  /**
   * This is the broadcast action whose receiver the first test counts and the update test fires.
   */
  private static final String UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
  
  private final List<String> told = ShadowGooglePurchaseManager.told;
  private ActivityController<MainActivity> controller;
  private GooglePurchaseManager manager;
  
  @Before
  public void setUp() throws Exception
  {
    ShadowGooglePurchaseManager.skus.clear();
    // "absent" has no catalog entry, so it gets no details and stays out of the inventory.
    ShadowGooglePurchaseManager.skus.addAll(Arrays.asList("gold", "silver", "absent"));
    told.clear();
    IabHelper.payments.clear();
    IabHelper.catalog.clear();
    // A price_amount_micros of 1990000 is expected as an mPrice of 1 and silver's 990000 as 0:
    // whole units with the fraction dropped.
    IabHelper.catalog.put("gold", new SkuDetails("{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"1,99 EUR\",\"price_amount_micros\":1990000}"));
    IabHelper.catalog.put("silver", new SkuDetails("{\"productId\":\"silver\",\"type\":\"inapp\",\"price\":\"0,99 EUR\",\"price_amount_micros\":990000}"));
  }
  
  private void start()
  {
    // setup() takes the activity through onCreate, so the manager is built and initialized here.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    manager = controller.get().purchaseManager;
    idle(0);
  }
  
  private void idle(long ms)
  {
    // Moves the looper clock forward by ms and runs everything that falls due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }
  
  private Purchase pay(String sku) throws Exception
  {
    // The payment goes into the stub's payments map, which both queries and the purchase flow
    // read.
    Purchase purchase = new Purchase("inapp", "{\"productId\":\"" + sku + "\",\"purchaseState\":0}", "signature");
    IabHelper.payments.put(sku, purchase);
    return purchase;
  }
  
  @Test
  public void startRegistersReceiverAndFillsInventory()
  {
    start();
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(UPDATED)).size());
    // Only gold and silver count, because absent has no details; the engine is told of each of the
    // two.
    assertEquals(2, manager.getInventory().size());
    InventoryInfo gold = manager.getInventoryInfo("gold");
    assertEquals(InventoryStatus.AVAILABLE, gold.mStatus);
    assertEquals(1, gold.mPrice);
    assertEquals("1,99 EUR", gold.mPriceString);
    assertEquals(0, manager.getInventoryInfo("silver").mPrice);
    assertFalse(manager.purchased("gold"));
    assertEquals(Arrays.asList("gold", "silver"), told);
  }
  
  @Test
  public void purchaseGoesThroughHandlerAndNeedsAPayment() throws Exception
  {
    start();
    // With no payment held, the flow ends canceled: nothing is bought and nobody is told, so told
    // stays at 2.
    manager.purchase("gold");
    idle(0);
    assertFalse(manager.purchased("gold"));
    assertEquals(2, told.size());
    
    Purchase paid = pay("gold");
    manager.purchase("gold");
    idle(0);
    assertTrue(manager.purchased("gold"));
    assertEquals(paid.getOriginalJson(), manager.getInventoryInfo("gold").mJsonPurchaseInfo);
    assertEquals("signature", manager.getInventoryInfo("gold").mPurchaseSignature);
    assertEquals("gold", told.get(2));
  }
  
  @Test
  public void purchaseRequestWithoutKeyOrNotOkLaunchesNothing() throws Exception
  {
    start();
    pay("silver");
    // Nothing is launched in either case: the first request has no PurchaseKey extra, and the
    // second has a key but a result that is not OK.
    manager.handleActivityResult(MessageID.PURCHASE_VR_REQUEST, Activity.RESULT_OK, new Intent());
    manager.handleActivityResult(MessageID.PURCHASE_VR_REQUEST, Activity.RESULT_CANCELED, new Intent().putExtra("PurchaseKey", "silver"));
    idle(0);
    assertFalse(manager.purchased("silver"));
    assertEquals(2, told.size());
  }
  
  @Test
  public void consumeDropsThePaymentAndTellsTheEngine() throws Exception
  {
    // Paying before start lets the first inventory query already find gold bought.
    pay("gold");
    start();
    assertTrue(manager.purchased("gold"));
    told.clear();
    // "unknown" is not in the inventory, so only gold is consumed and told.
    manager.consumePurchases(Arrays.asList("gold", "unknown"));
    idle(0);
    assertTrue(IabHelper.payments.isEmpty());
    assertEquals(Arrays.asList("gold"), told);
    // Once the payment is gone from the store, a fresh query shows gold as not purchased.
    manager.queryPurchases();
    idle(0);
    assertFalse(manager.purchased("gold"));
  }
  
  @Test
  public void updateQueriesNbTriesTimesAndBroadcastRequeries() throws Exception
  {
    start();
    told.clear();
    // Each query tells the engine of 2 SKUs. The first query runs at 500 ms, and after 10 more
    // seconds told reaches 6, meaning 3 queries.
    manager.update(500, 3);
    idle(499);
    assertEquals(0, told.size());
    idle(1);
    assertEquals(2, told.size());
    idle(10000);
    assertEquals(6, told.size());
    // With 0 tries, the test still expects one more query, taking told from 6 to 8.
    manager.update(500, 0);
    idle(10000);
    assertEquals(8, told.size());
    
    pay("gold");
    // The broadcast reaches the manager's receiver, which queries again and picks up the new
    // payment.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UPDATED));
    idle(10);
    assertTrue(manager.purchased("gold"));
  }
  
  @Test
  public void destroyClosesTheManager()
  {
    start();
    controller.destroy();
    // Destroying the activity deinitializes the manager, and its inventory then reads null.
    assertNull(manager.getInventory());
  }
}
