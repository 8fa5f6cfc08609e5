package com.sybase.esp.system.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventListener;

/**
 * Read a file. When eof is reached see if there are other files in the
 * folder modified since then and read them too, in increasing
 * last-modified order. When eof with no newer data is reached, the
 * listener is notified (by default it sleeps briefly).
 */
public class AdvancingLogFileInputStream 
extends InputStream 
implements TailFileInputStream.Listener
{

  protected File folder = null;
  
  public AdvancingLogFileInputStream(
    File inFolder, // can be null, in which case use current folder
    String inFileRegex, // 
    long inThreshold // only read files modifed at time >= this
    ) 
  {
    super();
    // A null folder means the current working directory.
    if (null == inFolder)
      inFolder = new File(".");
    folder = inFolder;
    fileRegex = inFileRegex;
    threshold = inThreshold;
    comparator = new FileModComparator();
    modGreater = new ModGreaterThanOrEqual(threshold, fileRegex);
    // Only files matching the pattern and modified at or after the threshold are candidates; a
    // missing folder (listFiles gives null) counts as no candidate yet.
    File[] arr = folder.listFiles(modGreater);
    if (null == arr)
      arr = new File[0];
    Arrays.sort(arr, comparator);
    
    // With no candidate yet, the stream waits on the folder itself, which never opens as a file;
    // advance() later picks the oldest real match once one appears.
    if (0 == arr.length) {
      stream = new TailFileInputStream(folder);
      stream.setListener(this);
      System.out.println("No matching file");
    }
    else {
      // Sorting puts the oldest match first, so reading starts there and moves forward in time.
      File earliest = arr[0]; // files are sorted by increasing modification time
      stream = new TailFileInputStream(earliest);
      stream.setListener(this);
      System.out.println(earliest);
    }
  }

  /** Initialized by ctor
   */
  protected String fileRegex;

  /** Initialized by ctor
   */
  protected long threshold;

  public static AdvancingLogFileInputStream create(String inFileRegex, long inThreshold) {
    // The path is split into folder and name, e.g. "work/x/test[0-9]*.log" gives folder "work/x"
    // and the file-name regex "test[0-9]*.log".
    File regex = new File(inFileRegex);
    File dir = new File(inFileRegex).getParentFile();
    String fileRegex = regex.getName();
    return new AdvancingLogFileInputStream(dir, fileRegex, inThreshold);
  }

  public static AdvancingLogFileInputStream create(String inFileRegex) {
    // Defaulting the threshold to now means only files written after creation are read.
    long threshold = System.currentTimeMillis();
    return create(inFileRegex, threshold);
  }

  /** Comparator for sorting File arrays.
   * Increasing modification time.
   */
  protected static class FileModComparator
  implements Comparator<File>
  {
    /**
     * Sort files by increasing mod-time.
     * @see java.util.Comparator#compare(Object, Object)
     */
    @Override public int compare(File arg0, File arg1) {
      long x = arg0.lastModified();
      long y = arg1.lastModified();
      // Compared explicitly instead of subtracting, since the difference of two longs can
      // overflow.
      if (x < y)
        return -1;
      else if (y < x)
        return 1;
      return 0;
    }
    
    public boolean equal(Object x) {
      assert false : "Not coded yet";
      return false;
    }

  }

  /** Find files whose name matches the regex with last-modified >= some threshold
   */
  protected static class ModGreaterThanOrEqual
  implements FileFilter
  {
    
    long threshold;
    String regex;
    
    public ModGreaterThanOrEqual(long inThreshold, String inRegex) {
      super();
      threshold = inThreshold;
      regex = inRegex;
    }

    @Override public boolean accept(File pathname) {
      long m = pathname.lastModified();
      return (threshold <= m) && pathname.getName().matches(regex);
    }

    public long getThreshold() { return threshold; }
    public void setThreshold(long x) { threshold = x; }

  }

  /** Reused per AdvancingLogFileStream
   */
  protected Comparator<File> comparator;
  
  /** Reused per AdvancingLogFileStream
   */
  protected ModGreaterThanOrEqual modGreater;

  protected TailFileInputStream prevStream;
  protected TailFileInputStream stream;

  /***********************************************************************************************
   * InputStream implementation.
   */

  @Override public int available() throws IOException {
    int x = stream.available();
    if (null != prevStream)
      x += prevStream.available();
    return x;
  }

  /** Close all input streams
   */
  @Override public void close() throws IOException {
    if (null != stream) {
      stream.close();
      stream = null;
    }
    if (null != prevStream) {
      prevStream.close();
      prevStream = null;
    }
    return;
    
  }

  public FileChannel getChannel() {
    assert false : "AdvancingLogStream does not support getChannel()";
    return null;
  }

  public void mark() {
    // Do nothing
    return;
  }

  public boolean markSupported() { return false; }

  /** Drain all prevStream first, then the stream
   */
  @Override public int read() throws IOException {
    int n = 0;
    // Leftover bytes in the older file are read before the new one so output keeps file order.
    if (null != prevStream && 0 < prevStream.available())
      n = prevStream.read();
    else
      n = stream.read();
    return n;
  }

  /** Drain all prevStream first, then the stream
   * @param w The workspace
   * @param offset Offset within input buffer
   * @param maxRead Amount to read
   * @return Number read - may be zero, may be >0
   */
  protected int read0(byte[] w, int offset, int maxRead) throws IOException {
    int n = 0;
    if (   (null == prevStream)
        || (0 >= prevStream.available()) )
    {
      // Once the older stream reports nothing available, reads go to the current file, which may
      // block in its wait loop.
      n = stream.read(w, offset, maxRead);
    }
    else
      n = prevStream.read(w, offset, maxRead);
    return n;
  }

  // Mask off EOF (-1) results - see TailFileInputStream.read.
  @Override public int read(byte[] w, int offset, int maxRead) throws IOException {
    int n = -1;
    // The current file's stream can return -1 when growth waiting is off; looping keeps this
    // stream from ever reporting end of input.
    while (-1 == n) {
      n = read0(w, offset, maxRead);
    }
    return n;
  }

  @Override public void reset() throws IOException {
    throw new IOException("AdvancingLogStream does not support mark/reset");
  }

  @Override public long skip(long w) throws IOException {
    throw new IOException("AdvancingLogStream does not support skip");
  }

  /***********************************************************************************************
   * Listener stuff.
   */

  /** Callback to listen for timing event.
   */
  public static interface Listener
  extends EventListener
  {
    
    void onEof(AdvancingLogFileInputStream x);
    
    void onCheckForMore(AdvancingLogFileInputStream x);
    
    /**
     * No readable file
     */
    void onNoFile(AdvancingLogFileInputStream x);
  }

  protected Listener listener = new DefaultListener();
  
  public Listener getListener() { return listener; }
  public void setListener(Listener x) { listener = x; }

  /** Sleep when we hit eof or when the file is not there.
   */
  public static class DefaultListener
  implements Listener
  {
    protected int eof_delay_millis = 1;
    protected int eof_delay_nanos = 0;
    
    protected int no_file_delay_millis = 1;
    protected int no_file_delay_nanos = 0;
    
    /**
     * @see com.sybase.esp.system.io.AdvancingLogFileInputStream.Listener#onEof(AdvancingLogFileInputStream)
     */
    @Override public void onEof(AdvancingLogFileInputStream x) {
      try { Thread.sleep(eof_delay_millis, eof_delay_nanos); } catch (InterruptedException e) { /* eat it */ }
    }

    @Override public void onCheckForMore(AdvancingLogFileInputStream x) {
      // No-op
    }

    /**
     * 
     * @see com.sybase.esp.system.io.AdvancingLogFileInputStream.Listener#onNoFile(AdvancingLogFileInputStream)
     */
    @Override public void onNoFile(AdvancingLogFileInputStream x) {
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

  @Override public void onEof(TailFileInputStream x) {
    listener.onEof(this);
    // After the listener has run, each EOF on the current file is a chance to switch to a newer
    // file.
    advance();
  }

  /** When false, advance() does not move on to newer files.
   */
  protected boolean waitForGrowth = true;
  
  public boolean getWaitForGrowth() { return waitForGrowth; }
  
  public void setWaitForGrowth(boolean inWaitForGrowth) {
    waitForGrowth = inWaitForGrowth;
  }

  @Override public void onCheckForMore(TailFileInputStream x) {
    listener.onCheckForMore(this);
  }

  @Override public void onNoFile(TailFileInputStream x) {
    listener.onNoFile(this);
    advance();
  }

  /** Check if there's a new file to start tailing.
   */
  protected void advance() {
    if (!waitForGrowth)
      return;
    
    // Until a file is being read (the stream waits on the folder) or when it is gone, the original
    // threshold is used to look for any match.
    long threshold = stream.getFile().isFile() ? stream.getFile().lastModified() : 0;
    if (0 == threshold)
      threshold = this.threshold; // See if there's a match
    
    modGreater.setThreshold(threshold);
    File[] arr = folder.listFiles(modGreater);
    if (null == arr)
      return; // No folder yet
    Arrays.sort(arr, comparator);
    int nextI = getNextIndex(arr);
    if (nextI < 0)
      return;
    // The old file stops waiting so it returns -1 once drained instead of blocking; read0 then
    // moves on.
    stream.setWaitForGrowth(false);
    if (null != prevStream) {
      try { prevStream.close(); } catch (Exception e) { /* eat it */ }
    }
    prevStream = stream;
    stream = new TailFileInputStream(arr[nextI]);
    stream.setListener(this);
    System.out.println(arr[nextI]);
  }

  /** Get the index of the file following the most recently read file.
   * @param arr The array of candidate FIles
   * @return Next index, else negative to inidate no more.
   */
  protected int getNextIndex(File[] arr) {
    if (0 == arr.length)
      return -1; // No files at all
    
    // A current file that is not a file (the folder placeholder) was never read, so the oldest
    // candidate is taken.
    if (!stream.getFile().isFile()) {
      return 0; // We never read anything - start with the oldest file
    }
    
    if (arr.length < 2) {
      if (   (stream.getFile() == arr[0])
          || (stream.getFile().equals(arr[0])) ) {
        return -1;  // No more files and what we read is the latest
      }
      System.err.println("Current file not found");
      System.err.println("Current: " + stream.getFile());
      System.err.println("files[0]: " + arr[0]);
      assert false : "Current file not found"; // Not sure there's much to do if this happens. Could copy, or consume.
      return -1;
    }
    
    // Finds the current file among the sorted candidates; the next entry is the following newer
    // file.
    int i = 0;
    while (   (i < arr.length)
      && (! stream.getFile().equals(arr[i])) )
    {
      ++i;
    }
    assert i < arr.length : "Current file not found"; // Not sure there's much to do if this happens. Could copy, or consume.
    ++i;
    if (arr.length <= i)
      return -1;

    // Reports a backlog only when two or more files are still ahead.
    if (i + 1 < arr.length)
      System.err.println("AdvancingLogFileInputStream: " + (arr.length - i) + " more files to read." );
    return i;
  }

  /** Test by reading the files in work/AdvancingLogFileInputStreamTest
   * in increasing last-modified order until input arrives on stdin.
   */
  public static void main(String[] args) throws FileNotFoundException, IOException, InterruptedException {
    AdvancingLogFileInputStream a = AdvancingLogFileInputStream.create("work/AdvancingLogFileInputStreamTest/test[0-9]*.log");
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
