package com.sybase.esp.system.i18n;

import java.util.Date;

/**
 * Represents a locale-sensitive format for formatting and parsing dates.
 */
public interface EspDateFormat {

  /**
   * Name under which this format is registered; it is also used in parse error messages.
   */
  public String getName();

  /**
   * 
   * Returns the pattern string of this EspDateFormat.
   * 
   * @see {@link java.text.SimpleDateFormat#toPattern()}
   */
  public String toPattern();

  /**
   * Formats the given date into the EspDateFormat's time zone and pattern.
   * <p/>
   * NOTE: No milliseconds precision wil be affected.
   * 
   * @param date
   *          The date to format.
   * 
   * @return a string representing the date. If the date object is
   *         <code>null</code>, then return empty string "".
   * 
   * @see {@link java.text.DateFormat#format(java.util.Date)}
   * 
   */
  public String format(Date date);

  /**
   * Formats the given date into the EspDateFormat's time zone and pattern.
   * <p/>
   * NOTE: No milliseconds precision wil be affected.
   * 
   * @param milliseconds
   *          The date to format in milliseconds.
   * 
   * @return a string representing the formatted date.
   * 
   * @see {@link java.text.DateFormat#format(java.util.Date)}
   * 
   */
  public String format(long milliseconds);

  /**
   * Formats the given date into the EspDateFormat's time zone and pattern.
   * <p/>
   * NOTE: No milliseconds precision wil be affected.
   * 
   * @param milliseconds
   *          The date to format in milliseconds.
   * 
   * @return a string representing the formatted date.If the number object is
   *         <code>null</code>, then return empty string "".
   * 
   * @see {@link java.text.DateFormat#format(java.util.Date)}
   * 
   */
  public String format(Long milliseconds);

  /**
   * Formats the given date into the EspDateFormat's time zone and pattern.
   * <p/>
   * NOTE: all the sub-milliseconds precisions before the higher or equal to 4
   * digits after the decimal point(10^-4) wil be displayed. That is, the
   * sub-milliseconds numeric value should be great or equal to 100.
   * 
   * @param macroseconds
   *          The date to format in macroseconds.
   * 
   * @return a string representing the formatted date.
   * 
   * @see {@link java.text.DateFormat#format(java.util.Date)}
   * 
   */
  public String formatMacroseconds(long macroseconds);

  /**
   * Formats the given date into the EspDateFormat's time zone and pattern.
   * <p/>
   * NOTE: all the sub-milliseconds precisions before the higher or equal to 4
   * digits after the decimal point(10^-4) wil be displayed. That is, the
   * sub-milliseconds numeric value should be great or equal to 100.
   * 
   * @param macroseconds
   *          The date to format in macroseconds.
   * 
   * @return a string representing the formatted date.If the number object is
   *         <code>null</code>, then return empty string "".
   */
  public String formatMacroseconds(Long macroseconds);

  /**
   * Parses the given text, from the start of string, to a date value according
   * to the EspDateFormat's pattern.
   * 
   * @param sdate
   *          The String to parse.
   * 
   * @return a date value. If String object is empty "" or <code>null</code>,
   *         then return <code>null</code>.
   * 
   * @throws EspLocaleException
   *           if the given text cannot be parsed.
   * 
   * @see {@link java.text.SimpleDateFormat#parse(String)}
   * 
   */
  public Date parse(String sdate) throws EspLocaleException;

  /**
   * Parses the given text, from the start of string, to a date value according
   * to the EspDateFormat's pattern.
   * 
   * @param sdate
   *          The String to parse.
   * 
   * @return a date value. If String object is empty "" or <code>null</code> or
   *         the string cannot be parsed, then return <code>null</code>.
   * 
   * @see {@link java.text.SimpleDateFormat#parse(String)}
   * 
   */
  public Date parse2(String sdate);

  /**
   * Parses the given text, from the start of string, to a date value according
   * to the EspDateFormat's pattern.
   * 
   * @param sdate
   *          The String to parse.
   * 
   * @return a date value represented in milliseconds. If String object is empty
   *         "" or <code>null</code>, then return zero milliseconds value 0.
   * 
   * @throws EspLocaleException
   *           if the string cannot be parsed.
   * 
   * @see {@link java.text.SimpleDateFormat#parse(String)}
   * 
   */
  public long parse2Milliseconds(String sdate) throws EspLocaleException;

  /**
   * Parses the given text, from the start of string, to a date value according
   * to the EspDateFormat's pattern.
   * 
   * @param sdate
   *          The String to parse.
   * 
   * @return a date value represented in milliseconds. If String object is empty
   *         "" or <code>null</code> or the string cannot be parsed, then return
   *         zero milliseconds value 0.
   * 
   * @see {@link java.text.SimpleDateFormat#parse(String)}
   * 
   */
  public long parse2Milliseconds2(String sdate);

  /**
   * Parses the given text, from the start of string, to a date value according
   * to the EspDateFormat's pattern.
   * 
   * NOTE: all the sub-milliseconds precisions before the higher or equal to 4
   * digits after the decimal point(10^-4) wil be kept. That is, the
   * sub-milliseconds numeric value should be great or equal to 100.
   * 
   * @param sdate
   *          The String to parse.
   * 
   * @return a date value represented in macroseconds. If String object is
   *         empty "" or <code>null</code>, then return zero value 0.
   * 
   * @throws EspLocaleException
   *           if the string cannot be parsed.
   * 
   * @see {@link java.text.SimpleDateFormat#parse(String)}
   * 
   */
  public long parse2Macroseconds(String sdate) throws EspLocaleException;

  /**
   * Parses the given text, from the start of string, to a date value according
   * to the EspDateFormat's pattern.
   * 
   * NOTE: no digit precision after microseconds is allowed.
   * 
   * @param sdate
   *          The String to parse.
   * 
   * @return a date value represented in macroseconds. If String object is empty
   *         "" or <code>null</code> or the string cannot be parsed, then return
   *         zero milliseconds value 0.
   * 
   * @see {@link java.text.SimpleDateFormat#parse(String)}
   * 
   */
  public long parse2Macroseconds2(String sdate);
}
