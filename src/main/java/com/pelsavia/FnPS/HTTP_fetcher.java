/*
 * Downloads a URL on one worker thread, either into the string field content or into a file at a
 * given path, and reports the outcome to native code through the ByteBuffer given at creation.
 * startDownloading resets the shared fields and submits an HTTP_fetcher_callable. The callable
 * checks the network against the flags, reads the body while polling the canceled flag, and
 * reports completion, an error or an unavailable network. cancelDownloading sets that flag,
 * cancels the future and shuts the pool down, after which waitForCompletion waits on the pool
 * instead of the future.
 */
package com.pelsavia.FnPS;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class HTTP_fetcher
{
  private static String TAG = "HTTP_fetcher";
  /**
   * Atomic because the caller's thread sets it while the worker thread polls it.
   */
  public AtomicBoolean canceled = new AtomicBoolean(false);
  public ByteBuffer c_data;
  public String content = null;
  public Future<String> future = null;
  public String error = "";
  public String urlString = "";
  /**
   * One thread, so downloads run one at a time in the order they were submitted.
   */
  private final ExecutorService pool = Executors.newFixedThreadPool(1);
  
  private Context theContext;
  
  public HTTP_fetcher(ByteBuffer buffer, Context c)
  {
    // The duplicate shares the buffer's content but has its own position and limit; every native
    // report is given this duplicate.
    this.c_data = buffer.duplicate();
    this.theContext = c;
  }
  
  public static HTTP_fetcher create(ByteBuffer buffer, Context c)
  {
    return new HTTP_fetcher(buffer, c);
  }
  
  /**
   * Sets the flag before cancelling, so a worker that misses the interrupt still stops at its next
   * poll. The future is then dropped from the field.
   */
  public void cancelDownloading()
  {
    FnPLog.d(TAG, "Canceling " + this.urlString);
    this.urlString = "";
    // Read once: the worker's finally block may clear the field at any time.
    Future<String> future = this.future;
    if (future != null)
    {
      this.canceled.set(true);
      future.cancel(true);
      this.future = null;
    }
    this.error = "";
    // Shutdown is permanent: any later startDownloading call throws on submit, and the catch
    // reports an error.
    this.pool.shutdown();
  }
  
  public native boolean nativeHTTPFetcherReportDownloadCompleted(ByteBuffer buffer);
  
  public native boolean nativeHTTPFetcherReportError(ByteBuffer buffer);
  
  public native boolean nativeHTTPFetcherReportNetworkUnavailable(ByteBuffer buffer);
  
  public void reportDownloadCompleted()
  {
    nativeHTTPFetcherReportDownloadCompleted(this.c_data);
  }
  
  public void reportError()
  {
    nativeHTTPFetcherReportError(this.c_data);
  }
  
  public void reportNetworkUnavailable()
  {
    nativeHTTPFetcherReportNetworkUnavailable(this.c_data);
  }
  
  /**
   * While this method holds the fetcher's lock, a worker that finishes fast waits in its finally
   * block until both future fields are set. Fields from the previous download are cleared first.
   */
  public synchronized void startDownloading(String urlString, int networkFlags)
  {
    HTTP_fetcher_callable httpFetcherCallable = null;
    this.content = null;
    this.future = null;
    this.error = "";
    this.canceled.set(false);
    this.urlString = urlString;
    try
    {
      httpFetcherCallable = new HTTP_fetcher_callable();
      httpFetcherCallable.fetcher = this;
      // A malformed URL throws here, so no task is submitted and the error is reported at once.
      httpFetcherCallable.url = new URL(urlString);
      httpFetcherCallable.flags = networkFlags;
      httpFetcherCallable.theContext = this.theContext;
      this.future = this.pool.submit(httpFetcherCallable);
      httpFetcherCallable.future = this.future;
    }
    catch (Exception e)
    {
      this.error = e.toString();
      FnPLog.v("Error",this.error);
      reportError();
    }
  }
  
  /**
   * Same as the other overload, but the body is written to the file at destination instead of
   * being kept in content.
   */
  public synchronized void startDownloading(String urlString, String destination, int networkFlags)
  {
    HTTP_fetcher_callable httpFetcherCallable = null;
    
    this.content = null;
    this.future = null;
    this.error = "";
    this.canceled.set(false);
    this.urlString = urlString;
    try
    {
      FnPLog.d(TAG, urlString + " -> " + destination);
      httpFetcherCallable = new HTTP_fetcher_callable();
      httpFetcherCallable.fetcher = this;
      httpFetcherCallable.url = new URL(urlString);
      httpFetcherCallable.destination = destination;
      httpFetcherCallable.flags = networkFlags;
      httpFetcherCallable.theContext = this.theContext;
      this.future = this.pool.submit(httpFetcherCallable);
      httpFetcherCallable.future = this.future;
    }
    catch (Exception e)
    {
      this.error = e.toString();
      FnPLog.v(TAG, "Error: " + this.error);
      reportError();
    }
  }
  
  /**
   * Waits, 100 seconds at most, for the running download or, once cancelDownloading has shut the
   * pool down, for the pool to end. Completion is logged only when the wait ended in time.
   */
  public void waitForCompletion()
  {
    FnPLog.v(TAG, "Waiting for task");
    Future<String> future = this.future;
    boolean completed = true;
    try
    {
      try
      {
        if (future != null && !this.pool.isShutdown())
          future.get(100L, TimeUnit.SECONDS);
      }
      catch (CancellationException | ExecutionException e) { }
      if (this.pool.isShutdown())
        completed = this.pool.awaitTermination(100L, TimeUnit.SECONDS);
    }
    catch (TimeoutException e)
    {
      completed = false;
    }
    catch (InterruptedException e)
    {
      completed = false;
      FnPLog.v(TAG, "Interrupted while waiting");
      StackTraceElement[] stackTrace = e.getStackTrace();
      for (int i = 0; i < stackTrace.length; i++) {
        FnPLog.v(TAG, "Error: " + stackTrace[i].toString());
      }
    }
    if (completed)
      FnPLog.v(TAG, "Task is completed");
  }
  
  /**
   * Its fields are filled in by startDownloading before the task is submitted.
   */
  class HTTP_fetcher_callable
    implements Callable<String>
  {
    public String destination = null;
    public int flags = 0;
    public HTTP_fetcher fetcher = null;
    public Future<String> future = null;
    public URL url;
    public Context theContext = null;
    
    private HTTP_fetcher_callable() {}
    
    /**
     * call_real already reports its failures, so exceptions are swallowed here. This task's
     * future is cleared on every path, unless a later download has already replaced it.
     */
    public String call()
    {
      try
      {
        return call_real();
      }
      catch (Exception e) { }
      finally
      {
        synchronized (this.fetcher)
        {
          if (this.fetcher.future == this.future)
            this.fetcher.future = null;
        }
      }
      return "";
    }
    
    public String call_real()
      throws IOException
    {
      try
      {
    	FnPLog.d(HTTP_fetcher.TAG, "Checking connection with for flags: " + Integer.toString(flags));
        // Runs on the worker thread. Without a matching connection, native code gets two reports
        // in a row: network unavailable, then error.
        if (false == NetworkConnectivity.isConnectionMatching(theContext, flags))
        {
          this.fetcher.reportNetworkUnavailable();
          this.fetcher.error = "No authorized connection";
          this.fetcher.reportError();
          return "";
        }
      }
      catch (Exception e)
      {
        this.fetcher.error = e.toString();
        StackTraceElement[] stackTrace = e.getStackTrace();
        FnPLog.v("Error", fetcher.error);
        for (int i = 0; i < stackTrace.length; i++) {
          FnPLog.v("Error", stackTrace[i].toString());
        }
        fetcher.reportError();
        // Rethrown to call, which swallows it after the error has already been reported.
        throw e;
      }
      
      String line = "";
      int i;
      // A null destination means text mode: the body is read line by line into content.
      if (destination == null)
      {
        try (InputStream instream = this.url.openStream())
        {
          BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
          StringBuilder builder = new StringBuilder();
          i = 0;
          while ((line = reader.readLine()) != null)
          {
            // Each line gets "\n" added, so the last line ends with a newline even when the body
            // did not.
            builder.append(line).append("\n");
            
            i += 1;
            // Cancellation and interruption are only polled on some iterations
            if (((i & 0x1E) == 0) && (fetcher.canceled.get() || Thread.interrupted()))
            {
              return "";
            }
          }
          // A cancel that lands after the last poll still stops completion from being reported.
          if (this.fetcher.canceled.get()) {
            return "";
          }
          fetcher.content = builder.toString();
          fetcher.reportDownloadCompleted();
          return fetcher.content;
        }
        catch (Exception e)
        {
        	fetcher.error = e.toString();
            StackTraceElement[] stackTrace = e.getStackTrace();
            FnPLog.v(HTTP_fetcher.TAG,"Error: " + fetcher.error);
            i = 0;
            while (i < stackTrace.length) {
        	  FnPLog.v(HTTP_fetcher.TAG,"Error: " + stackTrace[i].toString());
        	  i++;
        	}
        	fetcher.reportError();
            throw e;
        }
      }
      try
      {
        // File mode: bytes are copied in 1024-byte chunks from the connection into the destination
        // file.
        HttpURLConnection  urlConnection = (HttpURLConnection)url.openConnection();
        urlConnection.setDoInput(true);
        BufferedInputStream bufferedinputstream = new BufferedInputStream(urlConnection.getInputStream());
        FileOutputStream fileoutputstream = new FileOutputStream(destination);
        BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(fileoutputstream, 1024);
        byte buffer[] = new byte[1024];
        int totalBytes = 0;
        int bytesRead = 0;
        int count = 0;
        int fileBytes = urlConnection.getContentLength();
        FnPLog.d(HTTP_fetcher.TAG, "Content length: " + fileBytes);
        // A negative content length means the size is unknown, so read until the end of the stream
        while((bytesRead = bufferedinputstream.read(buffer, 0, 1024)) >= 0 && (fileBytes < 0 || totalBytes < fileBytes))
        {
        	bufferedoutputstream.write(buffer, 0, bytesRead);
        	totalBytes += bytesRead;
        	count += 1;
        	// Same mask as text mode, here counted over chunks: checks run at chunks 1, 32, 33, 64
        	// and so on.
        	if (((count & 0x1E) == 0) && (fetcher.canceled.get() || Thread.interrupted()))
            {
              return "";
            }
        }
        // On cancel this returns before the streams are closed and without any report.
        if (fetcher.canceled.get()) {
            return "";
          }
        FnPLog.d(HTTP_fetcher.TAG,"Downloaded length: " + totalBytes);
        // Closing the buffered stream flushes the last partial chunk, so the file is complete
        // before completion is reported.
        bufferedoutputstream.close();
        fileoutputstream.close();
        fetcher.reportDownloadCompleted();
      }
      catch (Exception e)
      {
        fetcher.error = e.toString();
        StackTraceElement[] stackTrace = e.getStackTrace();
        FnPLog.v(HTTP_fetcher.TAG,"Error: " + fetcher.error);
        for (i = 0; i < stackTrace.length; i++) {
          FnPLog.v(HTTP_fetcher.TAG,"Error: " + stackTrace[i].toString());
        }
        fetcher.reportError();
        throw e;
      }
      return "";
    }
  }
}
