package com.sybase.esp.system.i18n;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;

/**
 * A named, locale-specific source of formatted messages.
 * 
 * @see java.text.MessageFormat#format(Object)
 */
public abstract class EspResourceBundle {

  /**
   * The name of this bundle.
   */
  protected String _name;

  /**
   * The locale for which this resource bundle is giving us response for.
   */
  protected EspLocale _locale;

  /**
   * Create a new instance for the <code>name</code> using the <code>locale</code>
   * specified.
   * 
   * @param name         Name of this message format.
   * @param locale       Locale for format and messages.
   */
  public EspResourceBundle (
    String name,
    EspLocale locale
    ) {
    _name = name;
    _locale = locale;
  }

  public String getName () { return _name; }

  /*******************************************************************************************************************
   * ResourceBundle methods that return strings: overloads of getMessage.
   */

  public abstract String getMessage (String key) throws EspLocaleException;
  /**
   * The getMessage2 variants declare no EspLocaleException, so callers need not catch it.
   */
  public abstract String getMessage2 (String key);

  public abstract String getMessage (String key, String param) throws EspLocaleException;
  public abstract String getMessage2 (String key, String param);

  public abstract String getMessage (String key, Object[] params) throws EspLocaleException;
  public abstract String getMessage2 (String key, Object[] params);

  public abstract String getMessage (String key, Object[] params, String param2) throws EspLocaleException;
  public abstract String getMessage2 (String key, Object[] params, String param2);

  public abstract String getMessage (String key, String[] params) throws EspLocaleException;
  public abstract String getMessage2 (String key, String[] params);

  public abstract String getMessage (String key, String[] params, String param2) throws EspLocaleException;
  public abstract String getMessage2 (String key, String[] params, String param2);

  public abstract String getMessage (String key, EspMessageParameter[] params) throws EspLocaleException;
  public abstract String getMessage2 (String key, EspMessageParameter[] params);

  public abstract String getMessage (String key, EspMessageParameter[] params, String param2) throws EspLocaleException;
  public abstract String getMessage2 (String key, EspMessageParameter[] params, String param2);

  /**
   * Apply the current defined format to <code>objs</code> and return
   * an equivalent string.
   * 
   * @param inMessage  The message
   * @param objs	     Arguments to apply.
   * @return A formatted string.
   *
   * @see java.text.MessageFormat#format(Object)
   */
  protected String formatMessage (String inMessage, Object[] objs) {
    // Each argument is turned into a string with the bundle's locale before MessageFormat sees it,
    // so MessageFormat only ever substitutes strings and never applies its own number or date
    // formatting.
    String[] param = new String[objs.length];  
    
    for (int i=0; i<objs.length; i++) {
      // A null argument is passed through as a STRING parameter rather than skipped, so the
      // placeholder index of every later argument stays the same.
      if (objs[i] == null) {
        param[i] = EspMessageParameter.format(_locale, EspMessageParameterType.STRING, objs[i]);
      }
      else if (objs[i] instanceof String) {
        param[i] = EspMessageParameter.format(_locale, EspMessageParameterType.STRING, objs[i]);
      }
      else if (objs[i] instanceof BigDecimal) {
        param[i] = EspMessageParameter.format(_locale, EspMessageParameterType.BIGDECIMAL, objs[i]);
      }
      else if (objs[i] instanceof Double) {
        param[i] = EspMessageParameter.format(_locale, EspMessageParameterType.DOUBLE, objs[i]);
      }
      else if (objs[i] instanceof Float) {
        param[i] = EspMessageParameter.format(_locale, EspMessageParameterType.FLOAT, objs[i]);
      }
      else if (objs[i] instanceof Long) {
        param[i] = EspMessageParameter.format(_locale, EspMessageParameterType.LONG, objs[i]);
      }
      else if (objs[i] instanceof Integer) {
        param[i] = EspMessageParameter.format(_locale, EspMessageParameterType.INT, objs[i]);
      }
      else if (objs[i] instanceof Date) {
        param[i] = EspMessageParameter.format(_locale, EspMessageParameterType.DATETIME, objs[i]);
      }
      else if (objs[i] instanceof EspMessageParameter) {
        param[i] = ((EspMessageParameter)objs[i]).format(_locale);
      }
      else {
        // Any other type falls back to String.valueOf, so a null inside toString handling still
        // yields "null" text rather than an exception here.
        param[i] = new EspMessageParameter(EspMessageParameterType.STRING, String.valueOf(objs[i])).format(_locale);
      }
    }
    // The array length need not match the placeholder count; MessageFormat leaves unmatched
    // placeholders as written and ignores extra arguments.
    return MessageFormat.format(inMessage, param);
  }
  /**
   * Same as above for typed parameters; a null element in parms throws NullPointerException,
   * unlike the Object[] overload.
   */
  protected String formatMessage(String inMessage, EspMessageParameter[] parms) {
    String[] param = new String[parms.length];
    for (int i = 0; i < parms.length; i++)
      param[i] = parms[i].format(_locale);
    return MessageFormat.format(inMessage, param);
  }
}
