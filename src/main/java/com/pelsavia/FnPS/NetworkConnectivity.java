package com.pelsavia.FnPS;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The flags name the authorized connection types, one bit per ConnectivityManager type:
 * 1 << TYPE_MOBILE = 1, 1 << TYPE_WIFI = 2.
 */
public class NetworkConnectivity
{
  public static boolean isConnectionMatching(Context context, int flags)
  {
    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    return (info != null) && info.isConnected() && ((flags & (1 << info.getType())) != 0);
  }
}
