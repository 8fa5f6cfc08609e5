package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.BigDatetime;
import com.sybase.esp.sdk.data.MessageReader;
import com.sybase.esp.sdk.data.Money;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.exception.ColumnIsNullException;
import com.sybase.esp.sdk.exception.ColumnIsShineThroughException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * {@link RowReaderStatic} is a class that exposes static functions for
 * reading column values out of a row buffer.
 */
 
public class RowReaderStatic {

	/**
	 * Holds the row bytes; the constructor sets its byte order, so all multi-byte reads below
	 * follow that order.
	 */
	final ByteBuffer m_buffer;
	final short m_op;
	final short m_flags;
	final int[] m_offsets;

	final Schema.DataType[] m_types;
	int m_currentColumn;

	final MessageReader m_reader;
	final Schema m_schema;
	final int m_numCols;

	/**
	 * Offset slot values with special meaning: 0 marks a NULL column and -1 a shine-through
	 * column, so a real column offset is always positive.
	 */
	static final int NULL_INDICATOR = 0;
	static final int SHINET_INDICATOR = -1;

	/**
	 * Returns the operation associated with this row
	 * 
	 * @return the operation of this row
	 */
	public Stream.Operation getOperation() {
		return Stream.Operation.parseInt(m_op);
	}

	/**
	 * Gets the length of this row.
	 * 
	 * @param buffer
	 * @return the length of this row
	 */
	public static int getLength(ByteBuffer buffer) {
		return buffer.getInt();
	}

	/**
	 * Returns an array of offsets for use by other methods.
	 * 
	 * @param buffer
	 * @param numCols
	 * @return int[]
	 */
	public static int[] getOffsets(ByteBuffer buffer, int numCols) {
		int originalPos = buffer.position();
		int originalLimit = buffer.limit();
		buffer.position(6);// skip size and opcode
		// Capping the limit keeps the IntBuffer view to exactly numCols ints; without it the view
		// would run to the end of the row.
		buffer.limit(6 + (4 * numCols));//read offsets
		IntBuffer ib = buffer.asIntBuffer();
		int[] offsets = new int[numCols];
		ib.get(offsets);
		buffer.limit(originalLimit);
		buffer.position(originalPos);
		return offsets;
	}

	/**
	 * 
	 * @param column
	 * @param offsets
	 *            the array of offsets from the last call to getOffsets
	 * @return an integer value
	 */
	public static int getInteger(int column, ByteBuffer buffer, int[] offsets) {
		if (offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		} else if (offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		return buffer.getInt(offsets[column]);
	}

	/**
	 * 
	 * @param column
	 * @param offsets
	 *            the array of offsets from the last call to getOffsets
	 * @return a String value
	 */
	public static String getString(int column,ByteBuffer buffer, int[] offsets) {
		if (offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		} else if (offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}

		// The string runs up to the next non-null column, or to the buffer limit
		int length = -1;
		// NULL and shine-through slots are skipped because they hold no position, so the span
		// stretches past them to the next column that has data.
		for (int i = column + 1; i < offsets.length; i++) {
			if (offsets[i] > NULL_INDICATOR) {
				length = offsets[i] - offsets[column];
				break;
			}
		}
		if (length == -1) {
			length = buffer.limit() - offsets[column];
		}

		byte[] b = new byte[length - 1];
		// The read below is relative, so the caller's position is saved and restored around it.
		int currPos = buffer.position();
		buffer.position(offsets[column]);
		buffer.get(b);
		buffer.position(currPos);
		String str = new String(b, Charset.forName("UTF-8"));
		return str;
	}

	/**
	 * 
	 * @param column
	 * @param offsets
	 *            the array of offsets from the last call to getOffsets
	 * @return a long value
	 */
	public static long getLong(int column, ByteBuffer buffer, int[] offsets) {
		if (offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		} else if (offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		return buffer.getLong(offsets[column]);
	}

	/**
	 * 
	 * @param column
	 * @param offsets
	 *            the array of offsets from the last call to getOffsets
	 * @return a double value
	 */
	public static double getDouble(int column, ByteBuffer buffer, int[] offsets) {
		if (offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		} else if (offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		return buffer.getDouble(offsets[column]);
	}
	
	/**
	* This method returns the value in a given column of an Advanced Message row as a Date object.
	*
	* @param	column	the 0-based number of the column.
	* @param offsets
	*            the array of offsets from the last call to getOffsets
	* @return the value in the given column of type Date.
	* @exception com.sybase.esp.sdk.exception.ColumnIsShineThroughException If the column is shined through.
	* @exception com.sybase.esp.sdk.exception.ColumnIsNullException If the column is NULL.
	*/
	public static Date getTimestamp(int column, ByteBuffer buffer, int[] offsets) {
		if (offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		} else if (offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		return new Date(buffer.getLong(offsets[column]));
	}
	
	/**
	* This method returns the value in a given column of an Advanced Message row as an array of bytes.
	*
	* @param	column	the 0-based number of the column.
	* @param offsets
	*            the array of offsets from the last call to getOffsets
	* @return the value in the given column of type byte[].
	* @exception com.sybase.esp.sdk.exception.ColumnIsShineThroughException If the column is shined through.
	* @exception com.sybase.esp.sdk.exception.ColumnIsNullException If the column is NULL.
	*/
	public static byte[] getBinary(int column, ByteBuffer buffer, int[] offsets) {
		if (offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		} else if (offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		int currPos = buffer.position();
		buffer.position(offsets[column]);
		// The tail is copied into a new buffer, which is big-endian by default, so the length
		// prefix is read big-endian whatever order the row buffer has.
		ByteBuffer tempBuffer = ByteBuffer.allocate(buffer.remaining());
		tempBuffer.put(buffer);
		buffer.position(currPos);
		tempBuffer.flip();
		final int length = tempBuffer.getInt();
		// A negative length or one longer than the copied bytes is reported as underflow rather
		// than allocating a bad-sized array.
		if (length < 0 || length > tempBuffer.remaining()) {
			throw new BufferUnderflowException();
		}

		final byte[] data = new byte[length];

		tempBuffer.get(data);

		return data;
	}
	
	/**
	* This method returns the value in a given column of an Advanced Message row as a Date object.
	*
	* @param	column	the 0-based number of the column.
	* @param offsets
	*            the array of offsets from the last call to getOffsets
	* @return the value in the given column of type Date.
	* @exception com.sybase.esp.sdk.exception.ColumnIsShineThroughException If the column is shined through.
	* @exception com.sybase.esp.sdk.exception.ColumnIsNullException If the column is NULL.
	*/
	public static Date getDate(int column, ByteBuffer buffer, int[] offsets) {
		if (offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		} else if (offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
	    // The stored value is in seconds; multiplying by 1000 gives Date milliseconds, so 60
	    // becomes 60000 ms. Timestamps, by contrast, are read as milliseconds directly.
	    return new Date(1000L * buffer.getLong(offsets[column]));
	}
	
	/**
	* This method returns the value in a given column of an Advanced Message row.
	*
	* @param	column	the 0-based number of the column.
	* @param offsets
	*            the array of offsets from the last call to getOffsets
	* @return the value in the given column of type boolean.
	* @exception com.sybase.esp.sdk.exception.ColumnIsShineThroughException If the column is shined through.
	* @exception com.sybase.esp.sdk.exception.ColumnIsNullException If the column is NULL.
	*/
	public static boolean getBoolean(int column, ByteBuffer buffer, int[] offsets){
		if (offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		} else if (offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		final byte b = buffer.get(offsets[column]);
		// Any nonzero byte reads as true.
		if (0 == b) {
			return false;
		} 
		return true;
	}
	
	/**
	* This method returns the value in a given column of an Advanced Message row as an Interval (i.e. a long).
	*
	* @param	column	the 0-based number of the column.
	* @param offsets
	*            the array of offsets from the last call to getOffsets
	* @return the value in the given column of type long.
	* @exception com.sybase.esp.sdk.exception.ColumnIsShineThroughException If the column is shined through.
	* @exception com.sybase.esp.sdk.exception.ColumnIsNullException If the column is NULL.
	*/
	public static long getInterval(int column, ByteBuffer buffer, int[] offsets){
		if (offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		} else if (offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		return buffer.getLong(offsets[column]);
	}
	
	/**
	* This method returns the value in a given column of an Advanced Message row as a Money value.
	*
	* @param	column	the 0-based number of the column.
	* @param offsets
	*            the array of offsets from the last call to getOffsets
	* @param scale the scale of the money value.
	* @return the value in the given column of type Money.
	* @exception com.sybase.esp.sdk.exception.ColumnIsShineThroughException If the column is shined through.
	* @exception com.sybase.esp.sdk.exception.ColumnIsNullException If the column is NULL.
	*/
	public static Money getLegacyMoney(int column, ByteBuffer buffer, int[] offsets, int scale){
		if (offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		} else if (offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		return Money.valueOf(buffer.getLong(offsets[column]), scale);

	}
	
	/**
	* This method returns the value in a given column of an Advanced Message row as a Money value.
	*
	* @param	column	the 0-based number of the column.
	* @param offsets
	*            the array of offsets from the last call to getOffsets
	* @param scale the scale of the money value.
	* @return the value in the given column of type Money.
	* @exception com.sybase.esp.sdk.exception.ColumnIsShineThroughException If the column is shined through.
	* @exception com.sybase.esp.sdk.exception.ColumnIsNullException If the column is NULL.
	*/
	public static Money getMoney(int column, ByteBuffer buffer, int[] offsets, int scale){
		if (offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		} else if (offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		return Money.valueOf(buffer.getLong(offsets[column]), scale);
	}
	
	/**
	* This method returns the value in a given column of an Advanced Message row as a BigDatetime.
	*
	* @param	column	the 0-based number of the column.
	* @param offsets
	*            the array of offsets from the last call to getOffsets
	* @return the value in the given column of type BigDatetime
	* @exception com.sybase.esp.sdk.exception.ColumnIsShineThroughException If the column is shined through.
	* @exception com.sybase.esp.sdk.exception.ColumnIsNullException If the column is NULL.
	*/
	public static BigDatetime getBigDatetime(int column, ByteBuffer buffer, int[] offsets){
		if (offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		} else if (offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		return BigDatetime.valueOf(buffer.getLong(offsets[column]));
	}

	
    RowReaderStatic(MessageReader reader, Schema schema, ByteBuffer buffer, ByteOrder order)
    {
        m_reader = reader;
        m_schema = schema;
        m_numCols = m_schema.getColumnCount();
        m_types = schema.getColumnTypes();
        m_buffer = buffer;
        m_buffer.order(order);
        
        { // copies the row bytes without using them, then restores the position

        	int origPos = m_buffer.position();
        	byte[] rowBytes = new byte[m_buffer.limit() - m_buffer.position()];
        	m_buffer.get(rowBytes);
        	m_buffer.position(origPos);
        }


        // The constructor reads relative from the current position, so the buffer must be
        // positioned at the start of the row.
        m_buffer.getInt();// skip the row size

        // The low byte of the 16-bit word is the operation and the high byte the flags. getShort
        // sign-extends, which is why both results are masked with 0xff.
        int opAndFlag = m_buffer.getShort();
        m_op = (short) (opAndFlag & 0xff);
        m_flags = (short) (opAndFlag >> 8 & 0xff);
        
        m_offsets = new int[m_schema.getColumnCount()];
        // This view starts just after the opcode word, so it reads one offset per schema column in
        // the buffer's byte order.
        m_buffer.asIntBuffer().get(m_offsets);
    	
    }


	

}
