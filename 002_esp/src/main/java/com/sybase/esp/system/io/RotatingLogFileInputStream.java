package com.sybase.esp.system.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.EventListener;

/**
 * Read a file. When eof is reached see if the file has
 * been rotated. If so, close and reopen the original file name.
 * Where to seek doesn't matter. Use when seek offset is not important.
 */
public class RotatingLogFileInputStream 
extends InputStream
{

  public RotatingLogFileInputStream(
    File inFile
    )
  {
    super();
    file = inFile;
  }

  public RotatingLogFileInputStream(String inName) 
  {
    this(new File(inName));
  }

  protected File file;
  
  protected FileInputStream stream;
  
  protected FileChannel channel;
  
  /**
   * @see java.io.InputStream#available()
   */
  @Override
  public int available() throws IOException {
    int x = (null==stream) ? 0 : stream.available();
    return x;
  }

  @Override
  public void close() throws IOException {
    if (null != stream) {
      stream.close();
      stream = null;
    }
    return;
  }

  public FileChannel getChannel() {
    assert false : "RotatingLogStream does not support getChannel()";
    return null;
  }

  /**
   * Defaults to true, so a read with nothing available opens the file or waits (via the listener)
   * for more data or a rotation.
   */
  protected boolean waitForGrowth = true;
  
  public void mark() {
    return;
  }

  public boolean markSupported() { return false; }

  protected byte[] single_byte = new byte[1];

  public int read() throws IOException {
    // Single-byte reads share the array path so waiting and rotation checks apply to them too.
    int n = read(single_byte, 0, 1);
    if (0 < n)
       n = single_byte[0] & 0xff;
    return n;
  }

  public int read(byte[] w) throws IOException {
    return read(w, 0, w.length);
  }

  public int read(byte[] w, int offset, int maxRead) throws IOException {
    int n = 0;
    while (true) {
      // available() is 0 while no file is open, so the first read goes through checkForMore to
      // open it.
      n = available();
      if (0 < n)
        break;
      listener.onCheckForMore(this);
      if (!waitForGrowth)
        return -1;
      checkForMore();
    }
    assert null != stream;
    n = stream.read(w, offset, maxRead);
    assert 0 <= n;
    return n;
  }

  public void reset() throws IOException {
    throw new IOException("RotatingLogStream does not support mark/reset");
  }

  public long skip(long w) throws IOException {
    throw new IOException("RotatingLogStream does not support skip");
  }

  /***********************************************************************************************
   * Listener stuff.
   */

  /** Callback to allow clients to specify what to do at certain events.
   */
  public static interface Listener
  extends EventListener
  {
    void onEof(RotatingLogFileInputStream x); // No more data and the file was not rotated
    void onCheckForMore(RotatingLogFileInputStream x); // Called from read() when no data is available
    void onRotate(RotatingLogFileInputStream x); // On rotation
    void onNoFileAtRotate(RotatingLogFileInputStream x); // Cannot open rotated file
    void onNoFileAtStart(RotatingLogFileInputStream x); // Cannot initially open file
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
    
    protected int startup_no_file_delay_millis = 1;
    protected int startup_no_file_delay_nanos = 0;
    
    /**
     * @see com.sybase.esp.system.io.RotatingLogFileInputStream.Listener#onEof(RotatingLogFileInputStream)
     */
    public void onEof(RotatingLogFileInputStream x) {
      try { Thread.sleep(eof_delay_millis, eof_delay_nanos); } catch (InterruptedException e) { /* eat it */ }
    }

    public void onCheckForMore(RotatingLogFileInputStream x) {
    }

    public void onRotate(RotatingLogFileInputStream x) {
      System.out.println("Log file rotated.");
      return;
    }

    /**
     * 
     * @see com.sybase.esp.system.io.RotatingLogFileInputStream.Listener#onNoFileAtRotate(RotatingLogFileInputStream)
     */
    public void onNoFileAtRotate(RotatingLogFileInputStream x) {
      try { Thread.sleep(no_file_delay_millis, no_file_delay_nanos); } catch (InterruptedException e) { /* eat it */ }
    }

    /**
     * 
     * @see com.sybase.esp.system.io.RotatingLogFileInputStream.Listener#onNoFileAtStart(RotatingLogFileInputStream)
     */
    public void onNoFileAtStart(RotatingLogFileInputStream x) {
      try { Thread.sleep(startup_no_file_delay_millis, startup_no_file_delay_nanos); } catch (InterruptedException e) { /* eat it */ }
    }

    public void setEofDelay(int millis, int nanos) {
      eof_delay_millis = millis;
      eof_delay_nanos = nanos;
    }

    public void setNoFileDelay(int millis, int nanos) {
      // One setter sets both the rotate and startup no-file delays.
      startup_no_file_delay_millis = no_file_delay_millis = millis;
      startup_no_file_delay_nanos = no_file_delay_nanos = nanos;
    }
  }

  protected void reopen() {
    try {
      // The stream reopens the file by name from its start; the previous stream is closed
      // first.
      if (null != stream)
        stream.close();
      stream = new FileInputStream(file);
      channel = stream.getChannel();
    }
    catch (IOException e) {
      // Both fields are cleared together so checkForMore's check that they are null or set as a
      // pair holds.
      stream = null;
      channel = null;
      listener.onNoFileAtRotate(this);
    }
  }

  protected void checkForMore() {
    assert null != file;
    if (null == stream) {
      assert null == channel;
      reopen();
    }
    if (null == stream) {
      listener.onNoFileAtRotate(this);
      return;
    }
    assert null != stream;
    assert null != channel;
    int n = 0;
    try { n = stream.available(); } catch (IOException e) { assert false; }
    if (0 < n)
      return;
    // eof so let's see if the files lengths are different
    long a = 0;
    // A size differing from the length on disk for this name is taken as rotation; the same size
    // means simply no new data.
    try { a = channel.size(); } catch (IOException e) { assert false; }
    if (a == file.length()) { // no change in file length
      listener.onEof(this);
      return;
    }
    // Reopening starts again from the beginning of the file now under that name.
    reopen();
    listener.onRotate(this);
    return;
  }

  /** Test by reading a file that keeps being updated.
   */
  public static void main(String[] args) throws FileNotFoundException, IOException, InterruptedException {
    RotatingLogFileInputStream a = new RotatingLogFileInputStream("test.log");
    InputStreamReader b = new InputStreamReader(a);
    BufferedReader c = new BufferedReader(b);
    try {
      while (true) {
        String x = c.readLine();
        assert null != x;
        System.out.println("    " + x);
        if ( 0 < System.in.available()) {
          System.out.println("exiting");
          break;
        }
      }
    }
    finally {
      if (null != c)
        c.close();
    }
  }

}
