/*
 * Stand-in for the native engine's side of HTTP_fetcher, a Robolectric shadow. Like the engine,
 * it keeps a request's state in the buffer handed to create: each report ORs its bit into byte 0.
 */
package com.pelsavia.FnPS;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HTTP_fetcher.class)
public class ShadowHTTP_fetcher
{
  public static final int COMPLETED = 1;
  public static final int ERROR = 2;
  public static final int NETWORK_UNAVAILABLE = 4;
  
  private static boolean report(ByteBuffer buffer, int bit)
  {
    buffer.put(0, (byte)(buffer.get(0) | bit));
    return true;
  }
  
  @Implementation
  protected boolean nativeHTTPFetcherReportDownloadCompleted(ByteBuffer buffer)
  {
    return report(buffer, COMPLETED);
  }
  
  @Implementation
  protected boolean nativeHTTPFetcherReportError(ByteBuffer buffer)
  {
    return report(buffer, ERROR);
  }
  
  @Implementation
  protected boolean nativeHTTPFetcherReportNetworkUnavailable(ByteBuffer buffer)
  {
    return report(buffer, NETWORK_UNAVAILABLE);
  }
}
