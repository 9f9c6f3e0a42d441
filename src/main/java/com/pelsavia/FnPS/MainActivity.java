package com.pelsavia.FnPS;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelsavia.FnPS.util.MessageID;

/**
 * The activity Android starts. It owns the purchase manager that the native engine reaches; the
 * engine gives the billing key with setPublicKey.
 */
public class MainActivity extends Activity
{
  public GooglePurchaseManager purchaseManager = null;
  
  private final Handler handler = new Handler(Looper.getMainLooper())
  {
    @Override
    public void handleMessage(Message msg)
    {
      // purchase() posts its request here; the flow goes on in handleActivityResult.
      if (msg.what == MessageID.PURCHASE_VR_REQUEST) {
        purchaseManager.handleActivityResult(msg.arg1, RESULT_OK, (Intent)msg.obj);
      }
    }
  };
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    purchaseManager = new GooglePurchaseManager(this, "", handler);
    purchaseManager.initialize();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    purchaseManager.handleActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  protected void onDestroy()
  {
    purchaseManager.deinitialize();
    super.onDestroy();
  }
}
