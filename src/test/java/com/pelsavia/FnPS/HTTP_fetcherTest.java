/*
 * Tests HTTP_fetcher against a local HttpServer on the loopback address, with Robolectric
 * supplying the active network and a shadow standing in for the native report calls. Each report
 * ORs its bit into byte 0 of the buffer given to create, so the tests read results from that byte.
 * They wait either through waitForCompletion or by polling byte 0. The /slow endpoint stops
 * mid-body on a latch so that a cancel can land while a download is running. tearDown releases
 * that latch before stopping the server.
 */
package com.pelsavia.FnPS;

import static com.pelsavia.FnPS.ShadowHTTP_fetcher.COMPLETED;
import static com.pelsavia.FnPS.ShadowHTTP_fetcher.ERROR;
import static com.pelsavia.FnPS.ShadowHTTP_fetcher.NETWORK_UNAVAILABLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HTTP_fetcherTest
{
  /**
   * These flag bits are built the way NetworkConnectivity tests them: MOBILE is 1 << TYPE_MOBILE =
   * 1 and WIFI is 1 << TYPE_WIFI = 2.
   */
  private static final int MOBILE = 1 << ConnectivityManager.TYPE_MOBILE;
  private static final int WIFI = 1 << ConnectivityManager.TYPE_WIFI;
  
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Only byte 0 is read or written; it collects the report bits and starts at 0.
   */
  private final ByteBuffer buffer = ByteBuffer.allocateDirect(1);
  /**
   * Counts hits on /text, so a refused start can be shown to have sent no request.
   */
  private final AtomicInteger requests = new AtomicInteger();
  private final CountDownLatch slowStarted = new CountDownLatch(1);
  private final CountDownLatch slowRelease = new CountDownLatch(1);
  private String text = "";
  private byte[] bytes = new byte[5000];
  private HttpServer server;
  private String base;
  private HTTP_fetcher fetcher;
  
  @Before
  public void setUp() throws Exception
  {
    for (int i = 0; i < 40; i++) {
      text += "line " + i + "\n";
    }
    for (int i = 0; i < bytes.length; i++) {
      // The cast keeps the low 8 bits, so i = 9 gives 279, which is stored as 23.
      bytes[i] = (byte)(i * 31);
    }
    // Port 0 lets the system pick a free port, which is read back into base below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/text", exchange -> {
      requests.incrementAndGet();
      // A length of 0 makes HttpServer send the body chunked, ending when the exchange closes.
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write(text.getBytes());
      exchange.close();
    });
    server.createContext("/file", exchange -> {
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    // Sends and flushes the first line, signals slowStarted, then holds the rest until slowRelease
    // opens or 10 seconds pass.
    server.createContext("/slow", exchange -> {
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write("first\n".getBytes());
      exchange.getResponseBody().flush();
      slowStarted.countDown();
      try {
        slowRelease.await(10, TimeUnit.SECONDS);
      }
      catch (InterruptedException e) { }
      exchange.getResponseBody().write(text.getBytes());
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // Every test starts on Wi-Fi; a test that needs another network calls setNetwork again.
    setNetwork(ConnectivityManager.TYPE_WIFI);
    fetcher = HTTP_fetcher.create(buffer, context);
  }
  
  @After
  public void tearDown()
  {
    // Frees a /slow handler that may still be waiting, so it does not sit for up to 10 seconds.
    slowRelease.countDown();
    server.stop(0);
  }
  
  private void setNetwork(int type)
  {
    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }
  
  /** Waits, 10 seconds at most, for a completed or error report, and returns byte 0. */
  private int awaitReport() throws InterruptedException
  {
    // The loop runs 1000 rounds of 10 ms, 10 seconds in all, and stops early once COMPLETED or
    // ERROR is set. NETWORK_UNAVAILABLE on its own does not stop it.
    for (int i = 0; i < 1000 && (buffer.get(0) & (COMPLETED | ERROR)) == 0; i++) {
      Thread.sleep(10);
    }
    return buffer.get(0);
  }
  
  @Test
  public void textDownloadLandsWholeInContent() throws Exception
  {
    fetcher.startDownloading(base + "/text", WIFI);
    long start = System.nanoTime();
    fetcher.waitForCompletion();
    // The 20-second bound checks that waitForCompletion actually returns.
    assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(20));
    assertEquals(COMPLETED, buffer.get(0));
    assertEquals(text, fetcher.content);
  }
  
  @Test
  public void fileDownloadWritesTheBody() throws Exception
  {
    File destination = File.createTempFile("download", ".bin");
    // MOBILE | WIFI is 3, so the Wi-Fi network set in setUp is allowed.
    fetcher.startDownloading(base + "/file", destination.getPath(), MOBILE | WIFI);
    assertEquals(COMPLETED, awaitReport());
    assertArrayEquals(bytes, Files.readAllBytes(destination.toPath()));
  }
  
  @Test
  public void unauthorizedNetworkReportsUnavailableAndError() throws Exception
  {
    // The active network is now mobile (bit 1) while only WIFI (bit 2) is allowed. The expected
    // byte is 4 | 2 = 6, with no request sent and no content.
    setNetwork(ConnectivityManager.TYPE_MOBILE);
    fetcher.startDownloading(base + "/text", WIFI);
    assertEquals(NETWORK_UNAVAILABLE | ERROR, awaitReport());
    assertEquals(0, requests.get());
    assertNull(fetcher.content);
  }
  
  @Test
  public void malformedUrlAndNotFoundAreErrors() throws Exception
  {
    // A malformed URL is reported before startDownloading returns, so byte 0 is read without
    // waiting.
    fetcher.startDownloading("not a url", WIFI);
    assertEquals(ERROR, buffer.get(0));
    
    // Report bits only accumulate through OR, so byte 0 is cleared before the next case.
    buffer.put(0, (byte)0);
    fetcher.startDownloading(base + "/missing", WIFI);
    assertEquals(ERROR, awaitReport());
    
    buffer.put(0, (byte)0);
    fetcher.startDownloading(base + "/missing", File.createTempFile("download", ".bin").getPath(), WIFI);
    assertEquals(ERROR, awaitReport());
  }
  
  @Test
  public void canceledDownloadReportsNothingAndLaterStartIsAnError() throws Exception
  {
    fetcher.startDownloading(base + "/slow", WIFI);
    assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
    // The cancel lands after the first line has arrived and while the server is holding the rest.
    fetcher.cancelDownloading();
    slowRelease.countDown();
    long start = System.nanoTime();
    fetcher.waitForCompletion();
    assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(20));
    // A canceled download sets no report bit at all.
    assertEquals(0, buffer.get(0));
    
    fetcher.startDownloading(base + "/text", WIFI);
    // Starting again on the same fetcher after a cancel is reported as an error at once.
    assertEquals(ERROR, buffer.get(0));
  }
}
