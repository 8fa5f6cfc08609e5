/*
 * Starts a class's main in a new JVM, using this JVM's java binary and class path, and feeds it
 * optional input. It returns the child's exit code, standard output and standard error as text.
 */
package com.sybase.esp.test;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main in a child JVM on the test class path, as a user would start it
 * (the programs end with System.exit).
 */
public class MainRunner
{
  public final int exitCode;
  public final String out;
  public final String err;

  private MainRunner(int exitCode, String out, String err)
  {
    this.exitCode = exitCode;
    this.out = out;
    this.err = err;
  }

  public static MainRunner run(String input, Class<?> main, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(main.getName());
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd);
    File errFile = File.createTempFile("main", ".err");
    // Errors go to a temp file rather than a pipe, so the child can't stall on a full error pipe
    // while stdout is being drained.
    pb.redirectError(errFile);
    Process p = pb.start();
    if (input != null)
    {
      p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    }
    // Closing stdin even without input gives a main that reads it an end of stream instead of a
    // wait.
    p.getOutputStream().close();
    InputStream in = p.getInputStream();
    // This read returns once the child closes its stdout, normally at exit; the 120 s wait below
    // bounds the rest.
    String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    if (!p.waitFor(120, TimeUnit.SECONDS))
    {
      p.destroyForcibly();
      throw new IllegalStateException(main.getName() + " did not end");
    }
    String err = new String(java.nio.file.Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
    errFile.delete();
    return new MainRunner(p.exitValue(), out, err);
  }
}
