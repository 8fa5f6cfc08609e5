package com.sybase.esp.sdk.debugger;

import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.exception.NoSuchFieldException;
import com.sybase.esp.sdk.impl.RowReaderStatic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Holds the column name, type and value of each column of an item obtained through a Debugger instance.
 * <p>
 * Instances are created by the debugger and are not meant to be modified.
 */
public final class DebuggerItem {

  /**
   * Used by the debugger to create an item from a row buffer.
   * 
   * @param type
   *          the type of the item
   * @param name
   *          the name of the item
   * @param columnNames
   *          the list of all column names
   * @param columnTypes
   *          the list of all column types
   * @param order
   *          the byte order of the row buffer
   * @param bytearray
   *          the row buffer
   * @param currencyLocale
   *          passed on when decoding legacy money values
   */
  @SuppressWarnings("javadoc")
  public static DebuggerItem createDebuggerItem(String type, String name, Object[] columnNames, Object[] columnTypes,
      ByteOrder order, byte[] bytearray, int currencyLocale) {
    DebuggerItem result = new DebuggerItem();
    result.m_type = type;
    result.m_name = name;
    // The column count comes from columnNames alone. columnTypes must be at least as long, or the
    // loop throws ArrayIndexOutOfBoundsException. The values are decoded from the row buffer.
    result.m_numFields = (columnNames.length);
    result.m_cnames = new String[result.m_numFields];
    result.m_ctypes = new Schema.DataType[result.m_numFields];
    result.m_cvalues = new Object[result.m_numFields];
    for (int jdx = 0; jdx < result.m_numFields; jdx++) {
      result.m_cnames[jdx] = (String) columnNames[jdx];
      // Each type entry must be a boxed Integer. Any other object fails the cast, and a null fails
      // the unboxing.
      int typeInt = (Integer) columnTypes[jdx];
      result.m_ctypes[jdx] = Schema.DataType.parseInt(typeInt);
    }

    // Decode the row
    final ByteBuffer byteBuffer = ByteBuffer.wrap(bytearray);
    byteBuffer.order(order);

    final int[] offsets = RowReaderStatic.getOffsets(byteBuffer, result.m_numFields);

    for (int jdx = 0; jdx < result.m_numFields; jdx++) {
      // A zero offset marks a null field. The value then becomes the string "<null>" whatever the
      // column type, so callers cannot cast by type without checking for it first.
      if (offsets[jdx] == 0) {
        // Null value.
        result.m_cvalues[jdx] = new String("<null>");
      } else {
        switch (result.m_ctypes[jdx]) {
        case INTEGER:
          result.m_cvalues[jdx] = RowReaderStatic.getInteger(jdx, byteBuffer, offsets);
          break;
        case STRING:
          result.m_cvalues[jdx] = RowReaderStatic.getString(jdx, byteBuffer, offsets);
          break;
        case TIMESTAMP:
          result.m_cvalues[jdx] = RowReaderStatic.getTimestamp(jdx, byteBuffer, offsets);
          break;
        case DATE:
          result.m_cvalues[jdx] = RowReaderStatic.getDate(jdx, byteBuffer, offsets);
          break;
        case LONG:
          result.m_cvalues[jdx] = RowReaderStatic.getLong(jdx, byteBuffer, offsets);
          break;
        case DOUBLE:
          result.m_cvalues[jdx] = RowReaderStatic.getDouble(jdx, byteBuffer, offsets);
          break;
        case MONEY: {
          // Only the legacy MONEY type uses currencyLocale.
          result.m_cvalues[jdx] = RowReaderStatic.getLegacyMoney(jdx, byteBuffer, offsets, currencyLocale);
          break;
        }
        case MONEY01:
        case MONEY02:
        case MONEY03:
        case MONEY04:
        case MONEY05:
        case MONEY06:
        case MONEY07:
        case MONEY08:
        case MONEY09:
        case MONEY10:
        case MONEY11:
        case MONEY12:
        case MONEY13:
        case MONEY14:
        case MONEY15: {
          // MONEY01 to MONEY15 take their scale from the type's own precision, not from
          // currencyLocale.
          result.m_cvalues[jdx] = RowReaderStatic.getMoney(jdx, byteBuffer, offsets, result.m_ctypes[jdx].getPrecision());
          break;
        }
        case BOOLEAN:
          result.m_cvalues[jdx] = RowReaderStatic.getBoolean(jdx, byteBuffer, offsets);
          break;
        case BIGDATETIME:
          result.m_cvalues[jdx] = RowReaderStatic.getBigDatetime(jdx, byteBuffer, offsets);
          break;
        case INTERVAL:
          result.m_cvalues[jdx] = RowReaderStatic.getInterval(jdx, byteBuffer, offsets);
          break;
        case BINARY:
          result.m_cvalues[jdx] = RowReaderStatic.getBinary(jdx, byteBuffer, offsets);
          break;
        // A type not listed above leaves the value null, which is different from the "<null>"
        // string used for null fields.
        default:
          break;
        }
      }
    }
    return result;
  }

  /**
   * Returns the number of columns.
   * 
   * @return the number of columns.
   */
  public int getColumnCount() {
    return m_numFields;
  }

  /**
   * Returns the column names.
   * 
   * @return the array of columnames.
   */
  public String[] getColumnNames() {
    // This returns the internal array, so changes made by a caller are seen by this item.
    return m_cnames;
  }

  /**
   * Returns the column types.
   * 
   * @return the array of column types.
   */
  public Schema.DataType[] getColumnTypes() {
    return m_ctypes;
  }

  /**
   * @param name
   *          the name of the column.
   * @return the value, as an Object which needs to be cast back to its corresponding type using the column types.
   * @throws NoSuchFieldException
   *           If no column has the given name.
   */
  public Object getValue(String name) {
    for (int df = 0; df < m_numFields; df++) {
      // This is an exact, case-sensitive match, and the first matching column wins if names
      // repeat.
      if (m_cnames[df].compareTo(name) == 0) {
        return m_cvalues[df];
      }
    }

    throw new NoSuchFieldException();
  }

  /**
   * @param index
   *          the index of the column.
   * @return the value of the column, as an <code>Object</code> which in turn needs to be cast in the caller code.
   * @throws IndexOutOfBoundsException
   *           If a column index less than 0 or larger than the number of columns is provided.
   */
  public Object getValue(int index) {
    // The check compares against m_numFields using ">", so the array access below is what bounds
    // the upper end.
    if (index < 0 || index > m_numFields) {
      throw new IndexOutOfBoundsException();
    }
    return m_cvalues[index];
  }

  /**
   * Returns the the values of all columns as an array of <code>Object</code>.
   * 
   * @return an array of the column values.
   */
  public Object[] getValues() {
    // This returns the internal array, so changes made by a caller are seen by this item.
    return m_cvalues;
  }

  public String toString() {
    final StringBuilder sb = new StringBuilder();
    if (null == m_name) {
      // The type label is printed only when the item has no name.
      sb.append("[Type:]").append(m_type).append("] ");
    } else {
      sb.append('[').append(m_name).append("] ");
    }

    for (int df = 0; df < m_numFields; df++) {
      sb.append(m_cnames[df]).append("='").append(m_cvalues[df]).append("' ");
    }
    return sb.toString();
  }

  String[] m_cnames; /* Column names. */
  Schema.DataType[] m_ctypes; /* Column types. */
  Object[] m_cvalues; /* All field values. */
  int m_numFields; /* Number of columns in this row. */

  String m_type; // item type
  String m_name; // item name, may be null
}
