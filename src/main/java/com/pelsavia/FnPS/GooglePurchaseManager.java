/*
 * Keeps a map from SKU to InventoryInfo in step with in-app billing through IabHelper, and tells
 * native code about each updated SKU through nativeOnPurchaseUpdated. initialize must run first:
 * it creates the map and the helper and starts setup. When setup succeeds, ListenSetupFinished
 * registers a receiver for purchase-update broadcasts and queries the inventory, and
 * ListenPurchaseInventory fills the map for the keys that nativeGetAllKeys returns. A purchase
 * starts as a message posted to the activity handler, comes back as an activity result that
 * launches the billing flow, and ends in ListenPurchaseFinished. Calls into the helper are posted
 * to the UI thread with runOnUiThread.
 */
package com.pelsavia.FnPS;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.pelsavia.FnPS.util.IabBroadcastReceiver;
import com.pelsavia.FnPS.util.IabHelper;
import com.pelsavia.FnPS.util.IabResult;
import com.pelsavia.FnPS.util.Inventory;
import com.pelsavia.FnPS.util.MessageID;
import com.pelsavia.FnPS.util.Purchase;
import com.pelsavia.FnPS.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GooglePurchaseManager
  implements IabHelper.OnConsumeMultiFinishedListener
{
  /**
   * Static and always true here, so every entry log below is written; it gates nothing else.
   */
  private static boolean debugMode_ = true;
  private IabHelper mHelper_ = null;
  /**
   * Null before initialize and again after close, so purchased, getInventoryInfo, consumePurchases
   * and addInventory need initialize to have run first.
   */
  private Map<String, InventoryInfo> mInventory_ = null;
  private Activity mainActivity_ = null;
  private Handler activityHandler_ = null;
  private IabBroadcastReceiver mBroadcastReceiver_ = null;
  private String applicationKey_ = "";
  
  public GooglePurchaseManager(Activity activity, String applicationKey, Handler handler)
  {
    if (debugMode_) {
      FnPLog.d(getClass().getName(), "Entering GooglePurchaseManager::GooglePurchaseManager");
    }
    this.mainActivity_ = activity;
    this.activityHandler_ = handler;
    this.applicationKey_ = applicationKey;
  }
  
  /**
   * Turns a null from native code into an empty list, so callers can iterate the result without a
   * null check.
   */
  private List<String> getAllKeys()
  {
    List<String> allKeys = nativeGetAllKeys();
    if (allKeys == null) {
      allKeys = new ArrayList<String>();
    }
    return allKeys;
  }
  
  private native List<String> nativeGetAllKeys();
  
  private native void nativeOnPurchaseUpdated(String sku);
  
  /**
   * The SKU must already have an entry, put there by an inventory query, because the entry's
   * fields are set with no null check. The Purchase's own state decides the status, and the same
   * object is stored back under the SKU.
   */
  private void updatePurchaseInventory(Purchase purchase)
  {
    String sku = purchase.getSku();
    InventoryInfo inventoryinfo = (InventoryInfo)mInventory_.get(sku);
    // State 0 counts as purchased. Any other state sets AVAILABLE but leaves the JSON and
    // signature from an earlier purchase on the entry.
    boolean purchased = purchase.getPurchaseState() == 0;
    
    inventoryinfo.mStatus = purchased ? InventoryInfo.InventoryStatus.BOUGHT : InventoryInfo.InventoryStatus.AVAILABLE;
    
    if (purchased)
    {
      inventoryinfo.mJsonPurchaseInfo = purchase.getOriginalJson();
      inventoryinfo.mPurchaseSignature = purchase.getSignature();
    }
    mInventory_.put(sku, inventoryinfo);
  }
  
  public void addInventory(String key, InventoryInfo info)
  {
    FnPLog.v(getClass().getName(), "New inventory item " + key + " Price " + info.mPriceString + " status " + info.mStatus);
    mInventory_.put(key, info);
  }
  
  /**
   * Errors from dispose are swallowed so the fields are still cleared. Clearing the map means the
   * map readers need initialize again before use.
   */
  public void close()
  {
    if (debugMode_) {
      FnPLog.d(getClass().getName(), "Entering GooglePurchaseManager::close");
    }
    if (mHelper_ != null)
    {
      try{mHelper_.dispose();}catch(Exception e){};
      mHelper_ = null;
    }
    mInventory_ = null;
  }
  
  /**
   * Only SKUs whose entry is BOUGHT are rebuilt as Purchase objects, from the stored type, JSON
   * and signature. Unknown or unbought SKUs are skipped silently, and if none qualify nothing is
   * sent to the helper. Results arrive in onConsumeMultiFinished.
   */
  public void consumePurchases(List<String> skus)
  {
    final List<Purchase> purchases = new ArrayList<Purchase>();
    for (String sku : skus) {
      InventoryInfo inventoryinfo = (InventoryInfo)mInventory_.get(sku);
      if ((inventoryinfo != null) && (inventoryinfo.mStatus == InventoryInfo.InventoryStatus.BOUGHT)) {
        try
        {
          purchases.add(new Purchase(inventoryinfo.mType, inventoryinfo.mJsonPurchaseInfo, inventoryinfo.mPurchaseSignature));
        }
        catch (Exception e)
        {
          FnPLog.e(getClass().getName(), "Error when consuming purchase for : " + sku + ". Error : " + e.getMessage());
        }
      }
    }
    if (purchases.size() > 0) {
    // The list is final so this local class can capture it. The consume call runs on the UI
    // thread, and this manager is passed as the listener.
    class ConsumeRunnable implements Runnable {
    	
    	private GooglePurchaseManager purchaseManager;
    	public ConsumeRunnable(GooglePurchaseManager purchaseManager)
    	{
    		this.purchaseManager = purchaseManager;
    	}

    	public void run()
        {
          try
          {
            mHelper_.consumeAsync(purchases, this.purchaseManager);
          }
          catch (Exception e)
          {
            FnPLog.e(getClass().getName(), "Exception in the consumption flow " + e.getMessage());
          }
        }
      };
      this.mainActivity_.runOnUiThread(new ConsumeRunnable(this));
    }
  }
  
  public void deinitialize()
  {
    FnPLog.v(getClass().getName(), "Deinitialize");
    close();
  }
  
  protected void finalize()
  {
    close();
  }
  
  public Map<String, InventoryInfo> getInventory()
  {
    return this.mInventory_;
  }
  
  public InventoryInfo getInventoryInfo(String sku)
  {
    return this.mInventory_.get(sku);
  }
  
  /**
   * Handles two stages of a purchase. A VR result that carries a PurchaseKey extra launches the
   * billing flow with request code PURCHASE_REQUEST. When that flow ends, its result arrives here
   * with PURCHASE_REQUEST and is handed to the helper, which then calls ListenPurchaseFinished.
   */
  public void handleActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    if (debugMode_) {
      FnPLog.d(getClass().getName(), "Entering GooglePurchaseManager::handleActivityResult");
    }
    class ActivityResultRunnable implements Runnable {
    	
    	private GooglePurchaseManager purchaseManager;
    	private int requestCode;
    	private int resultCode;
    	private Intent data;
    	
    	public ActivityResultRunnable(GooglePurchaseManager purchaseManager, int reqCode, int resCode, Intent data)
    	{
    		this.purchaseManager = purchaseManager;
    		this.requestCode = reqCode;
    		this.resultCode = resCode;
    		this.data = data;
    	}

    	public void run()
        {
          // Both request codes are 10002. Any result other than RESULT_OK for them drops the
          // purchase without a log.
          if (((requestCode == MessageID.PURCHASE_VR_REQUEST) || (requestCode == MessageID.PURCHASE_EXIT_VR_REQUEST)) && (resultCode == Activity.RESULT_OK)) {
            if ((data != null) && (data.hasExtra("PurchaseKey"))) {
              final String purchaseKey = data.getStringExtra("PurchaseKey");
              final boolean oneTime = requestCode == MessageID.PURCHASE_VR_REQUEST;
              try
              {
                // Failures from the helper, including a helper cleared by close, are caught and
                // logged with the SKU rather than thrown onto the UI thread.
                GooglePurchaseManager.this.mHelper_.launchPurchaseFlow(GooglePurchaseManager.this.mainActivity_, 
                  purchaseKey, MessageID.PURCHASE_REQUEST, new GooglePurchaseManager.ListenPurchaseFinished(purchaseManager), "",oneTime);
              }
              catch (Exception e)
              {
                FnPLog.e(getClass().getName(), "Exception in the purchase flow for " + purchaseKey + " : " + e.getMessage());
              }
            }
            else {
              FnPLog.e(getClass().getName(), "Unable to purchase, data is invalid");
            }
          }
          else if ((requestCode == MessageID.PURCHASE_REQUEST) && (mHelper_ != null)) {
            mHelper_.handleActivityResult(requestCode, resultCode, data);
          }
        }
      };
      this.mainActivity_.runOnUiThread(new ActivityResultRunnable(this, requestCode, resultCode, data));
  }
  
  /**
   * The map is created before startSetup because the setup listener goes on to query and fill it.
   * The key is passed both to the constructor and again through setPublicKey.
   */
  public void initialize()
  {
    FnPLog.v(getClass().getName(), "Initialize");
    this.mInventory_ = new HashMap<String, InventoryInfo>();
    mHelper_ = new IabHelper(mainActivity_, applicationKey_);
    setPublicKey(applicationKey_);
    mHelper_.startSetup(new ListenSetupFinished(this));
  }
  
  /**
   * The results list is read index by index alongside the purchases. Each purchase is applied
   * again through updatePurchaseInventory, which takes BOUGHT or AVAILABLE from the purchase's own
   * state, and then native code is told its SKU.
   */
  public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> result) {
	  for(int i=0; i<purchases.size(); i++) {
	    	Purchase purchase = purchases.get(i);
	    	IabResult res = result.get(i);
	    	updatePurchaseInventory(purchase);
	        nativeOnPurchaseUpdated(purchase.getSku());
    }
  }
  
  /**
   * Does not start billing itself. The SKU travels in the Intent extra "PurchaseKey", which
   * handleActivityResult reads before it launches the flow. Only mainActivity_ is checked for
   * null, not the handler.
   */
  public void purchase(String sku)
  {
    if (this.mainActivity_ != null)
    {
      Intent intent = new Intent();
      intent.putExtra("PurchaseKey", sku);
      this.activityHandler_.obtainMessage(MessageID.PURCHASE_VR_REQUEST, MessageID.PURCHASE_VR_REQUEST, 0, intent).sendToTarget();
    }
    else
    {
      FnPLog.e(getClass().getName(), "Error when trying to purchase " + sku + " : MainActivity not set");
    }
  }
  
  /**
   * An SKU with no entry, for example one not yet returned by a query, reports false.
   */
  public boolean purchased(String sku)
  {
    boolean result;
    InventoryInfo info = (InventoryInfo)mInventory_.get(sku);
    if ((info != null) && (info.mStatus == InventoryInfo.InventoryStatus.BOUGHT))
    {
    	result=true;
    }
    else
    {
    	result=false;
    }
    return result;
  }
  
  /**
   * The native key list is read when the runnable runs on the UI thread, not when it is queued.
   * Results go to ListenPurchaseInventory.
   */
  void queryPurchases()
  {
    if (debugMode_) {
      FnPLog.d(getClass().getName(), "Entering GooglePurchaseManager::queryPurchases");
    }
    
    class QueryRunnable implements Runnable {
    	
    	private GooglePurchaseManager purchaseManager;
    	
    	public QueryRunnable(GooglePurchaseManager purchaseManager)
    	{
    		this.purchaseManager = purchaseManager;
    	}

    	public void run()
        {
          try
          {
            mHelper_.queryInventoryAsync(true, getAllKeys(), null, new GooglePurchaseManager.ListenPurchaseInventory(purchaseManager));
          }
          catch (Exception e)
          {
            FnPLog.e(getClass().getName(), "Exception in queryPurchases() " + e.getMessage());
          }
        }
      };
      this.mainActivity_.runOnUiThread(new QueryRunnable(this));
    
  }
  
  /**
   * The key is stored even while no helper exists, so that initialize hands the latest key to the
   * new helper.
   */
  public void setPublicKey(String applicationKey)
  {
    if (debugMode_) {
      FnPLog.d(getClass().getName(), "Entering GooglePurchaseManager::setPublicKey");
    }
    if (mHelper_ != null) {
      mHelper_.setPublicKey(applicationKey);
    }
    applicationKey_ = applicationKey;
  }
  
  /**
   * Runs queryPurchases nbTries times, delayMs apart, starting after delayMs. Example: update(500,
   * 3) starts repeatsLeft_ at 2, reposts at 1 and 0, and stops at -1, giving 3 queries. A value of
   * nbTries at or below 1 still gives one query.
   */
  public void update(int delayMs, int nbTries)
  {
	  class UpdateRunnable implements Runnable {
	    	
	    	/**
	    	 * Copies of the activity and handler taken when update is called; these shadow the
	    	 * outer fields of the same name.
	    	 */
	    	Activity activity_;
	    	Handler activityHandler_;
	    	int delayMs_;
	    	int repeatsLeft_;
	    	
	    	UpdateRunnable(Activity activity_, Handler activityHandler_, int delayMs_, int nbTries) {
	    		this.activity_ = activity_;
	    		this.activityHandler_ = activityHandler_;
	    		this.delayMs_ = delayMs_;
	    		this.repeatsLeft_ = nbTries;
	    	}

	    	public void run()
	        {
    		  class UpdateQueryRunnable implements Runnable {
    			  public void run()
			      {
			    	  queryPurchases();
			      }
    		  }
	    	  // Each query is posted to the UI thread, while the handler's delayed posts set the
	    	  // spacing between tries.
	    	  activity_.runOnUiThread(new UpdateQueryRunnable());
	    	  repeatsLeft_--;
	    	  if (repeatsLeft_ >= 0) {
	    		  activityHandler_.postDelayed(this, delayMs_);
	    	  }
	        }
    };
    // nbTries - 1 because this first delayed post is itself one of the tries.
    UpdateRunnable runnable = new UpdateRunnable(mainActivity_, activityHandler_, delayMs, nbTries - 1);
	activityHandler_.postDelayed(runnable, delayMs);
  }
  
  /**
   * Listens for purchase-update broadcasts and schedules a single inventory query 10 ms later.
   */
  class ListenBroadcastMsg
    implements IabBroadcastReceiver.IabBroadcastListener
  {
    private GooglePurchaseManager mPurchaseManager;
    
    public ListenBroadcastMsg(GooglePurchaseManager purchaseManager)
    {
      if (GooglePurchaseManager.debugMode_) {
        FnPLog.d(getClass().getName(), "Entering ListenBroadcastMsg::ListenBroadcastMsg");
      }
      this.mPurchaseManager = purchaseManager;
    }
    
    public void receivedBroadcast()
    {
      if (GooglePurchaseManager.debugMode_) {
        FnPLog.d(getClass().getName(), "Entering ListenBroadcastMsg::receivedBroadcast");
      }
      this.mPurchaseManager.update(10, 1);
    }
  }
  
  /**
   * Only a successful result with purchase state 0 updates the map and notifies native code.
   * Failures, cancels and other states are dropped without a log.
   */
  class ListenPurchaseFinished
    implements IabHelper.OnIabPurchaseFinishedListener
  {
    private GooglePurchaseManager mPurchaseManager;
    
    public ListenPurchaseFinished(GooglePurchaseManager purchaseManager)
    {
      if (GooglePurchaseManager.debugMode_) {
        FnPLog.d(getClass().getName(), "Entering ListenPurchaseFinished::ListenPurchaseFinished");
      }
      this.mPurchaseManager = purchaseManager;
    }
    
    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
    {
      if (GooglePurchaseManager.debugMode_) {
        FnPLog.d(getClass().getName(), "Entering ListenPurchaseFinished::onIabPurchaseFinished");
      }
      if ((!result.isFailure()) && (purchase.getPurchaseState() == 0))
      {
        GooglePurchaseManager.this.updatePurchaseInventory(purchase);
        GooglePurchaseManager.this.nativeOnPurchaseUpdated(purchase.getSku());
      }
    }
  }
  
  /**
   * Builds a fresh InventoryInfo for each native key that the query returned details for. Keys
   * without details are skipped, so any older entry for them stays. A failed query changes
   * nothing.
   */
  public class ListenPurchaseInventory
    implements IabHelper.QueryInventoryFinishedListener
  {
    private GooglePurchaseManager mPurchaseManager;
    
    public ListenPurchaseInventory(GooglePurchaseManager purchaseManager)
    {
      if (GooglePurchaseManager.debugMode_) {
        FnPLog.d(getClass().getName(), "Entering ListenPurchaseInventory::ListenPurchaseInventory");
      }
      this.mPurchaseManager = purchaseManager;
    }
    
    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
    {
      if (GooglePurchaseManager.debugMode_) {
        FnPLog.d(getClass().getName(), "Entering ListenPurchaseInventory::onQueryInventoryFinished");
      }
      if (result.isFailure()) {
        FnPLog.e(getClass().getName(), "Error when fetching purchase inventory: " + result.toString());
      }
      else
      {
        List<String> list = this.mPurchaseManager.getAllKeys();
        if (list != null)
        {
          Iterator<String> iterator = list.iterator();
          while (iterator.hasNext())
          {
            String sku = (String)iterator.next();
            SkuDetails skuDetails = inventory.getSkuDetails(sku);
            if (skuDetails != null)
            {
              InventoryInfo inventoryinfo = new InventoryInfo();
              boolean bought = inventory.hasPurchase(sku);
              
              inventoryinfo.mStatus = bought ? InventoryInfo.InventoryStatus.BOUGHT : InventoryInfo.InventoryStatus.AVAILABLE;
              // Whole units only: integer division drops the fraction, so 2,990,000 micros gives
              // 2.
              inventoryinfo.mPrice = (skuDetails.getPriceAmountMicros()/1000000);
              inventoryinfo.mPriceString = skuDetails.getPrice();
              inventoryinfo.mType = skuDetails.getType();
              if (bought)
              {
              	Purchase purchase = inventory.getPurchase(sku);
              	inventoryinfo.mJsonPurchaseInfo = purchase.getOriginalJson();
                  inventoryinfo.mPurchaseSignature = purchase.getSignature();
              }
              // The entry is stored under the SKU from the details, and native code is told the
              // loop's key. This happens on every successful query, even when nothing changed.
              this.mPurchaseManager.addInventory(skuDetails.getSku(), inventoryinfo);
              GooglePurchaseManager.this.nativeOnPurchaseUpdated(sku);
            }
          }
        }
      }
    }
  }
  
  /**
   * On failure the error is only logged: no receiver is registered and no query runs, so the map
   * stays empty.
   */
  class ListenSetupFinished
    implements IabHelper.OnIabSetupFinishedListener
  {
    private GooglePurchaseManager mPurchaseManager;
    
    public ListenSetupFinished(GooglePurchaseManager purchaseManager)
    {
      if (GooglePurchaseManager.debugMode_) {
        FnPLog.d(getClass().getName(), "Entering ListenSetupFinished::ListenSetupFinished");
      }
      this.mPurchaseManager = purchaseManager;
    }
    
    public void onIabSetupFinished(IabResult result)
    {
      if (GooglePurchaseManager.debugMode_) {
        FnPLog.d(getClass().getName(), "Entering ListenSetupFinished::onIabSetupFinished");
      }
      if (!result.isSuccess())
      {
        FnPLog.e(getClass().getName(), "Error when setting up the listener: " + result.toString());
      }
      else
      {
        this.mPurchaseManager.mBroadcastReceiver_ = new IabBroadcastReceiver(new GooglePurchaseManager.ListenBroadcastMsg(this.mPurchaseManager));
        // A broadcast with this action reaches ListenBroadcastMsg, which queries the inventory
        // again.
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        GooglePurchaseManager.this.mainActivity_.registerReceiver(this.mPurchaseManager.mBroadcastReceiver_, filter);
        GooglePurchaseManager.this.queryPurchases();
      }
    }
  }
}
