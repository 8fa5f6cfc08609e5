package com.sybase.esp.cluster.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A simple console for the CLU.
 */
public class Console {

  /**
   * Output goes through this writer and input comes from _reader; the static block below picks the
   * system console when one exists, otherwise the standard streams.
   */
  static Writer _writer;
  static BufferedReader _reader;

  static {
    if (null == System.console()) {
      // No console is available (e.g. input or output is redirected),
      // so fall back to the standard streams.
      _writer = new OutputStreamWriter(System.out);
      _reader = new BufferedReader(new InputStreamReader(System.in));
    } else {
      _writer = System.console().writer();
      _reader = new BufferedReader(System.console().reader());
    }
  }

  /**
   * Writes the "> " prompt and flushes before blocking, so the prompt is visible while waiting;
   * returns null at end of input.
   */
  public static String readLine() throws IOException {
    _writer.write("> ");
    _writer.flush();
    return _reader.readLine();
  }

  /**
   * Displays error.
   *
   * @param s error
   */
  public static void error(String s) {
    // Write failures are swallowed here and in warning and prompt, so display errors never reach
    // the caller.
    try {
      _writer.write("\n[error] " + s + "\n");
      _writer.flush();
    } catch (IOException e) {
    }
  }

  public static void warning(String s) {
    try {
      _writer.write("\n[warning] " + s + "\n");
      _writer.flush();
    } catch (IOException e) {
    }
  }

  /**
   * Displays <code>message</code>.
   *
   * @param message message
   */
  public static void prompt(String message) {
    try {
      _writer.write(message + "\n");
      _writer.flush();
    } catch (IOException e) {
    }
  }

  /**
   * Each indent level adds 4 spaces; the label gets a colon and is left-padded to 30 characters,
   * so values line up. A null value throws NullPointerException from toString.
   */
  public static void format(int indent, String what, Object value) {
    String leading = "";
    for (int i = 0; i < indent; i++) {
      leading += "    "; // 4 spaces
    }

    what = what + ":";
    String str = String.format("%s%-30s%s", leading, what, value.toString());
    prompt(str);
  }

  /**
   * Three left-aligned columns of 25 characters each; a longer entry is not cut and pushes later
   * columns right.
   */
  public static void columns(int indent, String col1, String col2, String col3) {
    String leading = "";
    for (int i = 0; i < indent; i++) {
      leading += "    "; // 4 spaces
    }

    String str = String.format("%s%-25s%-25s%-25s", leading, col1, col2, col3);
    prompt(str);
  }

  /**
   * Displays up to 4 columns of text.
   *
   * @param indent indent level
   * @param col1   the first column of output
   * @param col2   the second column of output
   * @param col3   the third column of output
   * @param col4   the fourth column of output
   */
  public static void columns(int indent, String col1, String col2, String col3,
                             String col4) {
    String leading = "";
    for (int i = 0; i < indent; i++) {
      leading += "    "; // 4 spaces
    }

    // Four columns use 18 characters each so a row stays near the width of the three-column form.
    String str = String.format("%s%-18s%-18s%-18s%-18s", leading, col1, col2,
            col3, col4);
    prompt(str);
  }

  /**
   * Displays a single column of text.
   *
   * @param indent indent level
   * @param col    a column
   */
  public static void columns(int indent, String col) {
    String leading = "";
    for (int i = 0; i < indent; i++) {
      leading += "    "; // 4 spaces
    }

    String str = String.format("%s%-25s", leading, col);
    prompt(str);
  }

  /**
   * Prompts header using <code>indent</code>.
   *
   * @param indent indent
   * @param str    the header to print
   * @param width  the width of the header
   */
  public static void header(int indent, String str, int width) {
    String leading = "";
    for (int i = 0; i < indent; i++) {
      leading += "    ";
    }

    // Splits the remaining width around the title, giving the odd character to the right side.
    // Example: width 30 and "Streams" (7) gives left 11 and right 12.
    int left = (width - str.length()) / 2;
    int right = width - str.length() - left;
    String l = "";
    String r = " ";
    // The loops start at 1 because one space on each side takes a dash's place: left 11 gives 10
    // dashes plus a space, right 12 gives a space plus 11 dashes, for a total of width plus the
    // title. A title as wide as the width or wider gets no dashes.
    for (int i = 1; i < left; i++) {
      l += "-";
    }
    l += " ";
    for (int i = 1; i < right; i++) {
      r += "-";
    }

    str = String.format("%s%s%s%s", leading, l, str, r);
    prompt(str);
  }

  /**
   * Prompts "[done]" to indicate the command was successful.
   */
  public static void done() {
    prompt("\n[done]");
  }
}
