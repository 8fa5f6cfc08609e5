package com.sybase.esp.system.i18n;

import java.math.BigDecimal;

/**
 * Represents a locale-sensitive format for formatting and parsing numeric
 * values.
 */
public interface EspDecimalFormat {

  /**
   * Name under which this format is registered.
   */
  public String getName();

  /**
   * @see {@link java.text.DecimalFormat#toPattern()}
   */
  public String toPattern();

  /**
   * @see {@link java.text.NumberFormat#format(Object)}
   */
  public String format(BigDecimal number);

  /**
   * @see {@link java.text.NumberFormat#format(double)}
   */
  public String format(long number);

  /**
   * @see {@link java.text.NumberFormat#format(double)}
   */
  public String format(Long number);

  /**
   * @see {@link java.text.NumberFormat#format(double)}
   */
  public String format(int number);

  /**
   * @see {@link java.text.NumberFormat#format(double)}
   */
  public String format(Integer number);

  /**
   * @see {@link java.text.NumberFormat#format(double)}
   */
  public String format(double number);

  /**
   * @see {@link java.text.NumberFormat#format(double)}
   */
  public String format(Double number);

  /**
   * @see {@link java.text.NumberFormat#format(double)}
   */
  public String format(float number);

  /**
   * @see {@link java.text.NumberFormat#format(double)}
   */
  public String format(Float number);

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public BigDecimal parse2BigDecimal(String number) throws EspLocaleException;

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public BigDecimal parse2BigDecimal2(String number);

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public Long parse2Long(String number) throws EspLocaleException;

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public Long parse2Long2(String number);

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public long parse2LongValue(String number) throws EspLocaleException;

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public long parse2LongValue2(String number);

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public Integer parse2Int(String number) throws EspLocaleException;

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public Integer parse2Int2(String number);

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public int parse2IntValue(String number) throws EspLocaleException;

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public int parse2IntValue2(String number);

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public Double parse2Double(String number) throws EspLocaleException;

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public Double parse2Double2(String number);

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public double parse2DoubleValue(String number) throws EspLocaleException;

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public double parse2DoubleValue2(String number);

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public Float parse2Float(String number) throws EspLocaleException;

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public Float parse2Float2(String number);

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public float parse2FloatValue(String number) throws EspLocaleException;

  /**
   * @see {@link java.text.NumberFormat#parse(String,ParsePosition)}
   */
  public float parse2FloatValue2(String number);

  /**
   * @return DecimalFormatType whether this is a simple number, decimal, or
   *         integer format.
   */
  public DecimalFormatType getType();

  /**
   * Enumeration for the various decimal format types.
   */
  public static enum DecimalFormatType {
    /**
     * Value names are part of the public API; renaming one breaks callers that refer to it by
     * name.
     */
    NUMBER_FORMAT, INT_FORMAT, DECIMAL_FORMAT, CURRENCY_FORMAT, INT_CURRENCY_FORMAT, DECIMAL_CURRENCY_FORMAT, PERCENT_FORMAT
  };

}
