package com.sybase.esp.system.io;

import java.io.Console;
import java.util.Arrays;

/**
 * Prompts user for input on the command line
 */
public final class PromptedInput {

  /**
   * Get a string value from the command line
   * @param text The text used to solicit response
   * @return A string - may be empty, return null iff an error occurs.
   */
  public static String readValue(Console console, String text) {
    // readLine returns null at end of input, e.g. when the console is closed.
    String i = console.readLine("%s ", text);
    if (null == i)
      return null;
    return i;
  }

  /**
   * Get a string value from the command line without echoing it
   * @param text The text used to solicit response
   * @return A string - may be empty, return null iff an error occurs. Note, the
   * string is not promoted to a rigorous secure string.
   */
  public static String readHiddenValue(Console console, String text) {
    return readHiddenValue(console, text, null);
  }

  /**
   * Get a string input from the command line without echoing it
   * @param text The text used to solicit the response
   * @param reEnterText The text used to solicit a second entry which must match the first; may be null
   * @return A string - may be empty, return null if an error occurs or the two entries differ. Note, the
   * string is not promoted to a rigorous secure string.
   */
  public static String readHiddenValue(Console console, String text, String reEnterText) {
    // readPassword returns the characters without echo, or null at end of input.
    char xx[] = console.readPassword("%s ", text);
    if (null != reEnterText) {
      char p[] = console.readPassword("%s ", reEnterText);
      // Arrays.equals treats two nulls as equal, so a doubly closed console still reaches the null
      // check below.
      if (!Arrays.equals(xx, p))
        return null;
    }
    if (null == xx)
      return null;
    // The char array becomes an immutable String, so the entered text cannot be cleared from
    // memory afterwards.
    return new String(xx);
  }
}
