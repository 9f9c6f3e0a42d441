/*
 * Stand-in for the billing helper's receiver: each broadcast it gets is handed to its listener.
 */
package com.pelsavia.FnPS.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver
{
  public interface IabBroadcastListener
  {
    void receivedBroadcast();
  }
  
  private final IabBroadcastListener listener;
  
  public IabBroadcastReceiver(IabBroadcastListener listener)
  {
    this.listener = listener;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    listener.receivedBroadcast();
  }
}
