package com.sybase.esp.system.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.EventListener;

/**
 * Read the contents of a growing file, like a log file.
 */
public class TailFileInputStream 
extends InputStream
{

  public TailFileInputStream(
    File inFile
    )
  {
    super();
    file = inFile;
  }

  public TailFileInputStream(
    String inName
    )
  {
    this(new File(inName));
  }

  protected File file;
  
  public File getFile() { return file; }
  public void setFile(File x) { file = x; }
  
  protected FileInputStream stream;
  
  /**
   * @see java.io.InputStream#available()
   */
  @Override public int available() throws IOException {
    int x = (null==stream) ? 0 : stream.available();
    return x;
  }

  /** 
   * @see java.io.InputStream#close()
   */
  @Override
  public void close() throws IOException {
    if (null != stream) {
      stream.close();
      stream = null;
    }
    return;
  }

  public void mark() {
    return;
  }

  public boolean markSupported() { return false; }

  protected byte[] single_byte = new byte[1];

  /**
   * @see java.io.InputStream#read
   */
  @Override
  public int read() throws IOException {
    int n = read(single_byte, 0, 1);
    if (0 < n)
       n = single_byte[0] & 0xff;
    return n;
  }

  /**
   * @see java.io.InputStream#read
   */
  @Override public int read(byte[] w) throws IOException {
    return read(w, 0, w.length);
  }

  protected boolean waitForGrowth = true;
  
  /** Wait (via the listener) until data is available, or return -1
   * when no data is available and waitForGrowth is false.
   * @see java.io.InputStream#read
   */
  @Override public int read(byte[] w, int offset, int maxRead) throws IOException {
    int n = 0;
    while (true) {
      // Nothing is read until bytes are available; with growth waiting on this loops through
      // checkForMore and the listener until data appears.
      n = available();
      if (0 < n)
        break;
      listener.onCheckForMore(this);
      // When waiting is off this returns -1 even if the file may grow later;
      // AdvancingLogFileInputStream relies on this to finish an old file.
      if (!waitForGrowth)
        return -1;
      checkForMore();
    }
    assert null != stream;
    n = stream.read(w, offset, maxRead);
    assert 0 <= n;
    return n;
  }

  @Override public void reset() throws IOException {
    throw new IOException("TailFileInputStream does not support mark/reset");
  }

  @Override public long skip(long w) throws IOException {
    throw new IOException("TailFileInputStream does not support skip");
  }

  /***********************************************************************************************
   * Listener stuff.
   */

  /** Callback to allow clients to specify what to do at certain events.
   */
  public static interface Listener
  extends EventListener
  {
    void onEof(TailFileInputStream x);
    void onNoFile(TailFileInputStream x);
    void onCheckForMore(TailFileInputStream x);
  }

  protected Listener listener = new DefaultListener();
  
  public Listener getListener() { return listener; }
  public void setListener(Listener x) { listener = x; }

  /** A silly default callback that sleeps when eof is reached
   */
  public static class DefaultListener
  implements Listener
  {
    protected int eof_delay_millis = 1;
    protected int eof_delay_nanos = 0;
    
    protected int no_file_delay_millis = 1;
    protected int no_file_delay_nanos = 0;
    
    /**
     * @see com.sybase.esp.system.io.TailFileInputStream.Listener#onEof(TailFileInputStream)
     */
    public void onEof(TailFileInputStream x) {
      try { Thread.sleep(eof_delay_millis, eof_delay_nanos); } catch (InterruptedException e) { /* eat it */ }
    }

    public void onCheckForMore(TailFileInputStream x) {
      // No-op
    }

    /**
     * 
     * @see com.sybase.esp.system.io.TailFileInputStream.Listener#onNoFile(TailFileInputStream)
     */
    public void onNoFile(TailFileInputStream x) {
      try { Thread.sleep(no_file_delay_millis, no_file_delay_nanos); } catch (InterruptedException e) { /* eat it */ }
    }

    public void setEofDelay(int millis, int nanos) {
      eof_delay_millis = millis;
      eof_delay_nanos = nanos;
    }

    public void setNoFileDelay(int millis, int nanos) {
      no_file_delay_millis = millis;
      no_file_delay_nanos = nanos;
    }
  }

  /** Allow client to wait if eof hit. True==wait when there is no more
   * data. False==always return eof (-1).
   */
  public boolean getWaitForGrowth() { return waitForGrowth; }
  public void setWaitForGrowth(boolean x) { waitForGrowth = x; }

  protected void tryToOpen() {
    try {
      // The file is opened lazily on first need, so a constructor for a missing file does not
      // fail.
      stream = new FileInputStream(file);
    }
    catch (IOException e) {
      // checkForMore tells the listener (onNoFile) once per attempt.
      stream = null;
    }
  }

  protected void checkForMore() {
    assert null != file;
    if (null == stream) {
      tryToOpen();
    }
    if (null == stream) {
      listener.onNoFile(this);
      return;
    }
    assert null != stream;
    int n = 0;
    // Assertions only; with them disabled an exception leaves n at 0 and is treated as EOF.
    try { n = stream.available(); } catch (IOException e) { assert false; }
    if (0 < n)
      return;
    // eof, so notify the listener
    listener.onEof(this); // Can just sleep so expect this to be called frequently
    return;
  }

  /** Test by reading a file that keeps growing
   */
  public static void main(String[] args) throws IOException {
    TailFileInputStream a = new TailFileInputStream("test.log");
    InputStreamReader b = new InputStreamReader(a);
    BufferedReader c = new BufferedReader(b);
    boolean abort = false;
    while (!abort) {
      String x = c.readLine();
      assert null != x;
      System.out.println("    " + x);
      if ( 0 < System.in.available()) {
        System.out.println("exiting");
        abort = true;
      }
    }
  }

}
