package com.sybase.esp.sdk.data;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.exception.LossOfPrecisionException;
import com.sybase.esp.sdk.exception.RangeOverflowException;

import java.util.Date;

/**
 * <p>
 * Defines the interface for writing a series of rows to a stream using an
 * underlying writer rather than absolute field offsets. This allows multiple rows to
 * be written in a single continuous write session.
 * <p>
 * 
 * @see Publisher for more information.
 */
public interface RelativeRowWriter {
  /**
   * Marks the start of a new row within the writer
   */
  void startRow();

  /**
   * Sets the operation for the current row, valid operations are: INSERT,
   * UPDATE, DELETE, UPSERT.
   * 
   * @param op
   *          The operation
   * @throws IllegalArgumentException
   *           if <b>op</b> is not valid
   */
  void setOperation(Stream.Operation op);

  /**
   * Sets the SHINE THROUGH flag for this row.
   */
  void setShineThrough();


  /**
   * Sets the field as 'NULL'
   */
  void setNull();

  /**
   * Set the field using the provided boolean.
   * 
   * @param v
   */
  void setBoolean(boolean v);


  /**
   * Set the field using the provided value.
   * 
   * @param v
   */
  void setInteger(int v);

 
  /**
   * Set the field using the provided value.
   * 
   * @param v
   */
  void setLong(long v);

  /**
   * Set the field using the provided value.
   * 
   * @param v
   */
  void setDouble(double v);

  /**
   * Set the field using the provided value.
   * 
   * @param v
   */
  void setString(String v);

  /**
   * Set the field using the provided value. This will throw an exception if
   * the field is not a legacy money.
   *
   * @param v
   * @throws LossOfPrecisionException if the value cannot be represented in the space offered by the MONEY type
   * @throws RangeOverflowException if the value cannot be represented in the space offered by the MONEY type.
   */
  void setLegacyMoney(Money v) throws RangeOverflowException, LossOfPrecisionException;

  /**
   * Set the field using the provided value. This will throw an exception if
   * the field is not a 128bit money.
   *
   * @param v
   * @throws LossOfPrecisionException if the value cannot be represented in the limited space offered by long.
   * @throws RangeOverflowException if the value cannot be represented in the limited space offered by long.
   */
  void setMoney(Money v) throws RangeOverflowException, LossOfPrecisionException;

  /**
   * Set the field using the provided value. This will throw an exception if
   * the field is not a date. If higher millisecond resolution is required, use
   * a timestamp type.
   *
   * @param v
   */
  void setDate(Date v);

  /**
   * Set the field using the provided value. This will throw an exception if
   * the field is not a timestamp type.
   *
   * @param v
   */
  void setTimestamp(Date v);
 
  /**
   * Set the field using the provided value. This will throw an exception if
   * the field is not a big datetime type. 
   * 
   * @param v
   */
  void setBigDatetime(BigDatetime v);

  /**
   * Set the field using the provided value. This will throw an exception if
   * the field is not an interval. This is specified as a long microseconds value.
   *
   * @param v
   */
  void setInterval(long v);

  /**
   * Set the field using the provided value. This will throw an exception if
   * the field is not a binary type. You are responsible for ensuring the field is large enough to
   * accept the array provided.
   * 
   * @param v
   */
 void setBinary(byte[] v);

  /**
   * Set the field using the provided value. This will throw an exception if
   * the field is not a time type.
   *
   * @param timeOfDay
   */
  void setTime(TimeOfDay timeOfDay );

  /**
   * Sets the field of 'FIXEDDECIMAL' type with the value provided in the
   * specified object.
   * @param v FixedDecimal
   * <hr>
   * @throws TypeConversionException
   *           if the type of the field is not 'FIXEDDECIMAL
   */
  void setFixedDecimal(FixedDecimal v);

  /**
   * Marks the end of a row within the writer
   */
  void endRow();
  
  /**
   * Returns the number of columns that have already been set in the
   * current row.
   * 
   * @return The number of columns.
   */
  public int getCurrentColumn();
}
