package com.sybase.esp.sdk.data;

import com.sybase.esp.sdk.Stream;

import java.util.Date;

/**
 *
 * This is the primary interface for reading Row data in a stream. This is the 
 * generic representation of Row data that does not have the user level field 
 * names. 
 * </p><p>
 * Metadata access: the reader is based on top of a {@link Schema}, that's why
 * getting the schema is very useful.</br>
 * </p><p>
 * Should be Endian safe.</br>
 * 
 * @see Subscriber
 */
public interface RowReader {

  /**
   * Get schema for this RowReader.
   * 
   * @return The schema.
   */
  public Schema getSchema();


  /**
   * Indicates the type of operation of the current row
   * 
   * @return one of the values {@link Stream.Operation}
   */
  public Stream.Operation getOperation();

  /**
   * Indicates if the current row is shine-through or not. In the animation
   * driven mode, a shine / no-shine sequence is used to have a quick flows of
   * information within the application where each insert / upsert with a
   * No-Shine flag, creates an animation. Important events should be inserted
   * with a shine through to terminate the ongoing animation.
   * 
   * @return true if row is shine through
   */
  public boolean isShineThrough(int column);

  /**
   * Indicates if the current row is shine-through or not. See
   * {@link #isShineThrough(int)} for details..
   * 
   * @return true if row is shine through
   */
  public boolean isShineThrough(String columnName);

  /**
   * get a indicator if a particular field in a row is null.
   * 
   * @param column
   * @return true if field is null
   */
  public boolean isNull(int column);

  /**
   * get a indicator if a particular field in a row is null
   * 
   * @param column
   * @return true if field is null
   */
  public boolean isNull(String column);

  /**
   * Get a boolean typed field value
   * 
   * @param column
   * @return the boolean value or false if field is not of the correct type.
   */
  public boolean getBoolean(int column);

  /**
   * Get a boolean typed field value
   * 
   * @param column
   * @return the boolean value or false if field is not of this type.
   */
  public boolean getBoolean(String column);


  /**
   * Get an integer typed field value
   * 
   * @param column
   * @return the integer value or 0 if field is not of the correct type.
   */
  public int getInteger(int column);

  /**
   * Get a integer typed field value
   * 
   * @param column
   * @return the integer value or 0 if field is not of this type.
   */
  public int getInteger(String column);

  /**
   * Get a long typed field
   * 
   * @param column
   * @return the long value or 0 if field is not of the correct type.
   */
  public long getLong(int column);

  /**
   * Get a long typed field
   * 
   * @param column
   * @return the long value or 0 if field is not of the correct type.
   */
  public long getLong(String column);

  /**
   * Get a double typed field
   * 
   * @param column
   * @return the double value or 0 if field is not of the correct type.
   */
  public double getDouble(int column);

  /**
   * Get a double typed field
   * 
   * @param column
   * @return the double value or 0 if field is not of the correct type.
   */
  public double getDouble(String column);

  /**
   * Get a string typed field
   * 
   * @param column
   * @return a string or null if the column is not a string type.
   */
  public String getString(int column);

  /**
   * Get a string typed field
   * 
   * @param column
   * @return a string or null if the column is not a string type.
   */
  public String getString(String column);

  /**
   * Get a legacy money typed field
   * 
   * @param column
   * @return a Money object containing the 32 bit values provided by the field type, null if not a legacy money
   */
  public Money getLegacyMoney(int column);

  /**
   * Get a legacy money typed field
   * 
   * @param column
   * @return a Money object containing the 32 bit values provided by the field type, null if not a legacy money
   */
  public Money getLegacyMoney(String column);

  /**
   * Get a money typed field
   *
   * @param column
   * @return a Money object containing the 64 bit values provided by the field type, null if not 128 bit  money
   */
  public Money getMoney(int column);

  /**
   * Get a money typed field
   *
   * @param column
   * @return a Money object containing the 64 bit values provided by the field type, null if not 128 bit  money
   */
  public Money getMoney(String column);

  /**
   * Get a date typed field
   * 
   * @param column
   * @return a Date which is a copy of the date in the field.
   */
  public Date getDate(int column);

  /**
   * Get a date typed field
   * 
   * @param column
   * @return a Date which is a copy of the date in the field.
   */
  public Date getDate(String column);

  /**
   * Get a time typed field
   * 
   * @param column
   * @return a TimeOfDay object which is a copy of the date in the field.
   */
  public TimeOfDay getTime(int column);

  /**
   * Get a time typed field
   * 
   * @param column
   * @return a TimeOfDay object which is a copy of the date in the field.
   */
  public TimeOfDay getTime(String column);

  /**
   * Get a FixedDecimal typed field
   * 
   * @param column
   * @return a FixedDecimal holding the value of the field.
   */
  public FixedDecimal getFixedDecimal(int column);

  /**
   * Get a FixedDecimal typed field
   * 
   * @param column
   * @return a FixedDecimal holding the value of the field.
   */
  public FixedDecimal getFixedDecimal(String column);

  /**
   * Get a date/time typed field
   * 
   * @param column
   * @return a Date which is a copy of the date in the field.
   */
  public Date getTimestamp(int column);

  /**
   * Get a date/time typed field
   * 
   * @param column
   * @return a Date which is a copy of the date in the field.
   */
  public Date getTimestamp(String column);

  /**
   * Get an interval typed field, represented as a long containing microseconds.
   *
   * @param column
   * @return the interval in microseconds.
   */
  public long getInterval(int column);

  /**
   * Get an interval typed field, represented as a long containing microseconds.
   *
   * @param column
   * @return the interval in microseconds.
   */
  public long getInterval(String column);

  /**
   * Get a big datetime typed field
   * 
   * @param column
   * @return a BigDatetime which is a copy of the big datetime in the field.
   */
  public BigDatetime getBigDatetime(int column);

  /**
   * Get a big datetime typed field
   * 
   * @param column
   * @return a BigDatetime which is a copy of the big datetime in the field.
   */
  public BigDatetime getBigDatetime(String column);

  /**
   * Get a binary typed field
   * 
   * @param column
   * @return a byte[] which is a copy of the data in the field
   */
  public byte[] getBinary(int column);

  /**
   * Get a binary typed field
   * 
   * @param column
   * @return a byte[] which is a copy of the data in the field
   */
  public byte[] getBinary(String column);

  /**
   * Returns an XMLResult string (without the use of external XML libraries)
   * 
   * @param tag
   *          An XML tag which would be used as root for the generated XML
   * @return An XMLResult string
   */
  public String toXmlString(String tag);
}
