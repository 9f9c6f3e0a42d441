/*
 * Forwards each debug, verbose or error message with its tag straight to android.util.Log, adding
 * nothing of its own.
 */
package com.pelsavia.FnPS;

import android.util.Log;

/**
 * The project's log, handed on to android.util.Log.
 */
public class FnPLog
{
  public static void d(String tag, String message)
  {
    Log.d(tag, message);
  }
  
  public static void v(String tag, String message)
  {
    Log.v(tag, message);
  }
  
  public static void e(String tag, String message)
  {
    Log.e(tag, message);
  }
}
