/*
 * Decodes one row from a byte buffer laid out as a 4-byte length, a 2-byte operation/flags field,
 * one 4-byte offset per schema column, and then the column values. The constructor parses the
 * header and the offset table once. Each typed getter then checks the column index, the offset
 * markers (-1 for shine-through, 0 for null) and the schema type before reading the value at its
 * absolute offset. Only integer, long, double, string and timestamp values are read; the other
 * accessors and every name-based one throw UnsupportedOperationException. The static helpers read
 * the same layout from a caller-supplied buffer and offset array without building a reader.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.BigDatetime;
import com.sybase.esp.sdk.data.FixedDecimal;
import com.sybase.esp.sdk.data.MessageReader;
import com.sybase.esp.sdk.data.Money;
import com.sybase.esp.sdk.data.RowReader;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.TimeOfDay;
import com.sybase.esp.sdk.exception.ColumnIsNullException;
import com.sybase.esp.sdk.exception.ColumnIsShineThroughException;
import com.sybase.esp.sdk.exception.IncorrectDataTypeException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Date;

/**
 * Row reader for the version 1 row format.
 */
public class RowReaderImplV1 implements RowReader {

	/**
	 * getString moves this buffer's position, so any relative read made elsewhere between calls
	 * sees the changed position.
	 */
	final ByteBuffer m_buffer;

	/**
	 * Low byte of the header's op/flags short.
	 */
	final short m_op;
	/**
	 * High byte of the same short.
	 */
	final short m_flags;
	/**
	 * One entry per schema column: either an absolute byte index of the value in m_buffer, 0 for a
	 * null column or -1 for a shine-through column.
	 */
	final int[] m_offsets;
	final Schema.DataType[] m_types;
	int m_currentColumn;

	final MessageReader m_reader;
	final Schema m_schema;
	final int m_numCols;

	/**
	 * Offset value 0 marks a null column; isNull tests only this value.
	 */
	static final int NULL_INDICATOR = 0x00;
	/**
	 * Offset value -1 marks a shine-through column; the getters test it before the null marker.
	 */
	static final int SHINET_INDICATOR = -1;

	/**
	 * Rejects a span unless it has at least one byte, starts at 0 or later, and its first len-1
	 * bytes end within limit. For example, offset 10, len 15 and limit 24 pass because 10 is not
	 * greater than 24 - 14.
	 */
	private static void checkStringRange(int offset, int len, int limit) {
		if (len < 1 || offset < 0 || offset > limit - (len - 1)) {
			throw new IndexOutOfBoundsException();
		}
	}

	public Stream.Operation getOperation() { return Stream.Operation.parseInt(m_op); }

	public Schema getSchema() {
		return m_schema;
	}

	public boolean getBoolean(int column) {
		throw new UnsupportedOperationException();
	}

	public boolean getBoolean(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Checks run in a fixed order: index, shine-through, null, then type. A null column of the
	 * wrong type therefore throws ColumnIsNullException, not IncorrectDataTypeException. Only the
	 * upper bound is tested; a negative column fails on the array access itself.
	 */
	public double getDouble(int column) {
		if (column > m_numCols - 1) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (m_offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		}
		if (m_offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		if (m_types[column] != Schema.DataType.DOUBLE) {
			throw new IncorrectDataTypeException("Column:" + column + " is of type:" + m_types[column]);
		}
		// This is an absolute read, so the buffer's position is left unchanged.
		return m_buffer.getDouble(m_offsets[column]);
	}

	public double getDouble(String name) {
		throw new UnsupportedOperationException();
	}

	public int getInteger(int column) {
		if (column > m_numCols - 1) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (m_offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		}
		if (m_offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		if (m_types[column] != Schema.DataType.INTEGER) {
			throw new IncorrectDataTypeException("Column:" + column + " is of type:" + m_types[column]);
		}
		return m_buffer.getInt(m_offsets[column]);
	}

	public int getInteger(String name) {
		throw new UnsupportedOperationException();
	}

	public long getInterval(int column) {
		throw new UnsupportedOperationException();
	}

	public long getInterval(String name) {
		throw new UnsupportedOperationException();
	}

	public long getLong(int column) {
		if (column > m_numCols - 1) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (m_offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		}
		if (m_offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		if (m_types[column] != Schema.DataType.LONG) {
			throw new IncorrectDataTypeException("Column:" + column + " is of type:" + m_types[column]);
		}
		return m_buffer.getLong(m_offsets[column]);
	}

	public long getLong(String name) {
		throw new UnsupportedOperationException();
	}

	public Money getLegacyMoney(int column) {
		throw new UnsupportedOperationException();
	}

	public Money getLegacyMoney(String name) {
		throw new UnsupportedOperationException();
	}

	public Money getMoney(int column) {
		throw new UnsupportedOperationException();
	}

	public Money getMoney(String name) {
		throw new UnsupportedOperationException();
	}

	public String getString(int column) {
		if (column > m_numCols - 1) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (m_offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		}
		if (m_offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		if (m_types[column] != Schema.DataType.STRING) {
			throw new IncorrectDataTypeException("Column:" + column + " is of type:" + m_types[column]);
		}
		// The span runs up to the next later column with a positive offset, which skips null (0)
		// and shine-through (-1) columns. For example, offsets {10, 0, 25} give column 0 a len of
		// 15. With no such column, the span runs to the buffer limit.
		int len = -1;
		for (int i = column + 1; i < m_numCols; i++) {
			if (m_offsets[i] > 0) {
				len = m_offsets[i] - m_offsets[column];
				break;
			}
		}
		if (len == -1) {
			len = m_buffer.limit() - m_offsets[column];
		}
		checkStringRange(m_offsets[column], len, m_buffer.limit());
		// The span's final byte is not copied, so a len of 15 yields a 14-byte string.
		byte[] arr = new byte[len - 1];
		// The relative get leaves m_buffer's position at the end of the string, unlike the static
		// getString, which restores it.
		m_buffer.position(m_offsets[column]);
		m_buffer.get(arr);
		// Decoded with the platform's default charset.
		return new String(arr);
	}

	public String getString(String name) {
		throw new UnsupportedOperationException();
	}

	public Date getDate(int column) {
		throw new UnsupportedOperationException();
	}

	public Date getDate(String name) {
		throw new UnsupportedOperationException();
	}

	public TimeOfDay getTime(int column) {
		throw new UnsupportedOperationException();
	}

	public TimeOfDay getTime(String name) {
		throw new UnsupportedOperationException();
	}

	public FixedDecimal getFixedDecimal(int column) {
		throw new UnsupportedOperationException();
	}

	public FixedDecimal getFixedDecimal(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Converts the long at the offset, taken as milliseconds since the epoch, into a Date.
	 */
	public Date getTimestamp(int column) {
		if (column > m_numCols - 1) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (m_offsets[column] == SHINET_INDICATOR) {
			throw new ColumnIsShineThroughException();
		}
		if (m_offsets[column] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}

		long millis = m_buffer.getLong(m_offsets[column]);
		return new Date(millis);
	}

	public Date getTimestamp(String name) {
		throw new UnsupportedOperationException();
	}

	@Deprecated
	public ByteBuffer getBlob(int column) {
		throw new UnsupportedOperationException();
	}

	@Deprecated
	public ByteBuffer getBlob(String name) {
		throw new UnsupportedOperationException();
	}

	public BigDatetime getBigDatetime(int column) {
		throw new UnsupportedOperationException();
	}

	public BigDatetime getBigDatetime(String name) {
		throw new UnsupportedOperationException();
	}

	public byte[] getBinary(int column) {
		throw new UnsupportedOperationException();
	}

	public byte[] getBinary(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only the 0 marker counts as null; a shine-through column returns false.
	 */
	public boolean isNull(int column) {
		if (column > m_numCols - 1) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (m_offsets[column] == NULL_INDICATOR) {
			return true;
		}
		return false;
	}

	public boolean isNull(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only the -1 marker counts; a null column returns false.
	 */
	public boolean isShineThrough(int column) {
		if (column > m_numCols - 1) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (m_offsets[column] == SHINET_INDICATOR) {
			return true;
		}
		return false;
	}

	public boolean isShineThrough(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Relative read: returns the int at the buffer's position and advances the position by 4.
	 */
	public static int getLength(ByteBuffer bytes) {
		return bytes.getInt();
	}

	/**
	 * Reads the offset table from absolute index 6, so the row must start at index 0. For example,
	 * numCols 3 reads bytes 6 to 17. The IntBuffer view takes the buffer's current byte order, and
	 * position and limit are restored before returning.
	 */
	public static int[] getOffsets(ByteBuffer bytes, int numCols) {
		int pos = bytes.position();
		int limit = bytes.limit();
		// offsets follow the 4-byte length and 2-byte op/flags header
		bytes.position(6);
		bytes.limit(6 + numCols * 4);
		IntBuffer intbuff = bytes.asIntBuffer();
		int[] offsets = new int[numCols];
		intbuff.get(offsets);
		bytes.limit(limit);
		bytes.position(pos);
		return offsets;
	}

	/**
	 * The static getters test only the null marker; any other offset is used directly as an
	 * absolute index.
	 */
	public static int getInteger(int colNumber, ByteBuffer buffer, int[] offsets) {
		if (offsets[colNumber] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		return buffer.getInt(offsets[colNumber]);
	}

	/**
	 * Same span rule as the instance getString, applied over the whole offsets array. The caller's
	 * position is saved and restored around the copy.
	 */
	public static String getString(int colNumber, ByteBuffer buffer, int[] offsets) {
		if (offsets[colNumber] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}

		int len = -1;
		for (int i = colNumber + 1; i < offsets.length; i++) {
			if (offsets[i] > 0) {
				len = offsets[i] - offsets[colNumber];
				break;
			}
		}
		if (len == -1) {
			len = buffer.limit() - offsets[colNumber];
		}
		checkStringRange(offsets[colNumber], len, buffer.limit());
		byte[] arr = new byte[len - 1];
		int position = buffer.position();
		buffer.position(offsets[colNumber]);
		buffer.get(arr);
		buffer.position(position);
		return new String(arr);
	}

	public static long getLong(int colNumber, ByteBuffer buffer, int[] offsets) {
		if (offsets[colNumber] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		return buffer.getLong(offsets[colNumber]);
	}

	public static double getDouble(int colNumber, ByteBuffer buffer, int[] offsets) {
		if (offsets[colNumber] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}
		return buffer.getDouble(offsets[colNumber]);
	}

	public static Date getTimestamp(int colNumber, ByteBuffer buffer, int[] offsets) {
		if (offsets[colNumber] == NULL_INDICATOR) {
			throw new ColumnIsNullException();
		}

		return new Date(buffer.getLong(offsets[colNumber]));
	}

	public String toXmlString(String schemaName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The row must start at the buffer's position. The byte order is set first so that the length,
	 * header and offsets all decode in it.
	 */
	RowReaderImplV1(MessageReader reader, Schema schema, ByteBuffer buffer, ByteOrder order) {
		m_reader = reader;
		m_schema = schema;
		m_numCols = m_schema.getColumnCount();
		m_types = m_schema.getColumnTypes();

		m_buffer = buffer;
		m_buffer.order(order);

		// need to strip off length field
		int posStart = m_buffer.position();
		byte[] bytes = new byte[m_buffer.limit() - m_buffer.position()];
		m_buffer.get(bytes);

		// Rewinds to the row start before parsing the header.
		m_buffer.position(posStart);
		// Skips the 4-byte length; it is not kept.
		m_buffer.getInt();

		// For example, a value of 0x0201 gives op 1 and flags 2. Which byte in memory holds which
		// part depends on the order set above.
		short opFlag = m_buffer.getShort();
		m_op = (short) (opFlag & 0xff);
		m_flags = (short) ((opFlag >> 8) & 0xff);

		m_offsets = new int[m_schema.getColumnCount()];
		// The view starts at the current position, directly after the 6 header bytes, and uses the
		// byte order in force here.
		IntBuffer intbuff = m_buffer.asIntBuffer();
		intbuff.get(m_offsets);
	}

}
