/*
 * Exercises three log-reading input streams while a helper thread creates, appends to, replaces or
 * moves files shortly after the reader has started blocking. Each stream is wrapped in a UTF-8
 * line reader, so the tests compare whole lines. The ten-second timeouts turn a stream that never
 * notices the change into a failure instead of a hang. Files get explicit modification times
 * wherever the advancing stream filters or orders by them.
 */
package com.sybase.esp.system.io;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** E2: the log-file streams follow, rotate and advance over files written while they read. */
public class LogFileStreamsTest
{
  @Rule
  public TemporaryFolder m_dir = new TemporaryFolder();

  private static BufferedReader reader(InputStream in)
  {
    return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
  }

  private static void write(File f, String text, long modified) throws IOException
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    // A non-positive time keeps the time of the write itself, for files whose age doesn't matter.
    if (0 < modified)
      f.setLastModified(modified);
  }

  /** Runs the writes a moment later, while the stream is already waiting for them. */
  private static void later(IoAction action)
  {
    new Thread(() -> {
      // The 300 ms delay lets readLine block first. A failure here ends only this thread, so the
      // test then fails by its timeout.
      try { Thread.sleep(300); action.run(); } catch (Exception e) { throw new RuntimeException(e); }
    }).start();
  }

  private interface IoAction { void run() throws Exception; }

  @Test(timeout = 10000)
  public void tailWaitsForTheFileAndFollowsAppendedLines() throws Exception
  {
    File log = new File(m_dir.getRoot(), "test.log");
    try (BufferedReader r = reader(new TailFileInputStream(log))) {
      // The file doesn't exist yet when the stream opens, so this line shows the stream waits for
      // it to appear.
      later(() -> write(log, "one\n", 0));
      assertEquals("one", r.readLine());
      later(() -> Files.write(log.toPath(), "two\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND));
      assertEquals("two", r.readLine());
    }
  }

  @Test(timeout = 10000)
  public void rotatingReadsTheFileAndTheOneReplacingIt() throws Exception
  {
    File log = new File(m_dir.getRoot(), "test.log");
    write(log, "old\n", 0);
    try (BufferedReader r = reader(new RotatingLogFileInputStream(log))) {
      assertEquals("old", r.readLine());
      later(() -> {
        File next = new File(m_dir.getRoot(), "next.log");
        // The replacement is written under another name and moved in, so it appears whole under
        // the watched name.
        write(next, "rotated file\n", 0);
        Files.move(next.toPath(), log.toPath(), StandardCopyOption.REPLACE_EXISTING);
      });
      assertEquals("rotated file", r.readLine());
    }
  }

  @Test(timeout = 10000)
  public void advancingReadsMatchingFilesFromTheThresholdOldestFirst() throws Exception
  {
    long t0 = System.currentTimeMillis() - 60000;
    File dir = m_dir.newFolder("logs");
    write(new File(dir, "test2.log"), "two\n", t0 + 2000);
    write(new File(dir, "other.log"), "not matching\n", t0 + 1500);
    write(new File(dir, "test0.log"), "too old\n", t0 - 1000);
    write(new File(dir, "test1.log"), "one\n", t0 + 1000);
    // Only test1 and test2 qualify: other.log fails the pattern and test0 is older than t0. Oldest
    // comes first, so one precedes two although test2 was written earlier.
    try (BufferedReader r = reader(AdvancingLogFileInputStream.create(dir.getPath() + "/test[0-9]*.log", t0))) {
      assertEquals("one", r.readLine());
      assertEquals("two", r.readLine());
    }
  }

  @Test(timeout = 10000)
  public void advancingWaitsForAMissingFolderThenStartsWithTheOldestMatch() throws Exception
  {
    File dir = new File(m_dir.getRoot(), "later");
    long t0 = System.currentTimeMillis() - 60000;
    try (BufferedReader r = reader(AdvancingLogFileInputStream.create(dir.getPath() + "/test[0-9]*.log", t0))) {
      later(() -> {
        File staged = new File(m_dir.getRoot(), "staged");
        write(new File(staged, "test2.log"), "second\n", t0 + 2000);
        write(new File(staged, "test1.log"), "first\n", t0 + 1000);
        // Moving the staged folder makes both files appear at once. test1 is written last but is
        // older, so its line comes first.
        Files.move(staged.toPath(), dir.toPath());
      });
      assertEquals("first", r.readLine());
      assertEquals("second", r.readLine());
    }
  }
}
