/*
 * Decodes one row laid out as a five-int header (length, operation, handle, flags, and packed
 * column/option counts), then an offset table, then the values. The reader is created empty:
 * setDataBuffer parses the header and offsets, and setSchema supplies the column types. Both must
 * run before any column getter, which otherwise meets null arrays. Each typed getter checks the
 * index, the -1 shine-through and 0 null markers, and the schema type, then reads at the absolute
 * offset; strings are decoded as UTF-8. Accessors for other types and all name-based lookups throw
 * UnsupportedOperationException.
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

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Row reader for the version 2 row format.
 */
public class RowReaderImplV2 implements RowReader {

	/**
	 * Every header field holds -1, and each array holds null, until setDataBuffer runs.
	 */
	ByteBuffer m_buffer = null;
	int m_len = -1;
	int m_op = -1;
	int m_handle = -1;
	int m_flags = -1;
	int m_numColumns = -1;
	int m_numOptions = -1;
	int m_currentColumn = -1;
	/**
	 * Holds the column offsets, then the option offsets, then one extra entry. The getters index
	 * only the first m_numColumns.
	 */
	int[] m_offsets = null;
	/**
	 * Indexed by column number, so the schema must have at least m_numColumns columns.
	 */
	Schema.DataType[] m_types = null;

	final MessageReader m_reader;
	Schema m_schema = null;

	static final int NULL_INDICATOR = 0x00;
	static final int SHINET_INDICATOR = -1;

	/**
	 * Byte positions of the header fields when the row starts at index 0.
	 */
	private static final int OPCODE_OFFSET = 4;
	private static final int HANDLE_OFFSET = 8;
	private static final int FLAG_OFFSET = 12;
	private static final int NUMCOLS_OFFSET = 16;
	private static final int OFFSETS_OFFSET = 20;

	/**
	 * A span passes only with len of at least 1, a non-negative offset, and its first len-1 bytes
	 * within limit.
	 */
	private static void checkStringRange(int offset, int len, int limit) {
		if (len < 1 || offset < 0 || offset > limit - (len - 1)) {
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * m_op is the second int of the header.
	 */
	public Stream.Operation getOperation() { return Stream.Operation.parseInt(m_op); }

	/**
	 * Returns -1 until setDataBuffer has run.
	 */
	public int getHandle() {
		return m_handle;
	}

	public int getFlags() {
		return m_flags;
	}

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
	 * Checks run as index, shine-through, null, then type, so a null column of the wrong type
	 * throws ColumnIsNullException. A negative column fails on the array access itself.
	 */
	public double getDouble(int column) {
		if (column > m_numColumns - 1) {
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
		return m_buffer.getDouble(m_offsets[column]);
	}

	public double getDouble(String name) {
		throw new UnsupportedOperationException();
	}

	public int getInteger(int column) {
		if (column > m_numColumns - 1) {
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
		if (column > m_numColumns - 1) {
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
		if (column > m_numColumns - 1) {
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
		// The span ends at the next later column with a positive offset. For example, offsets {10,
		// -1, 30} give column 0 a len of 20. The search covers only column entries, so the last
		// string with a value runs to the buffer limit.
		int len = -1;
		for (int i = column + 1; i < m_numColumns; i++) {
			if (m_offsets[i] > 0) {
				len = m_offsets[i] - m_offsets[column];
				break;
			}
		}
		if (len == -1) {
			len = m_buffer.limit() - m_offsets[column];
		}
		checkStringRange(m_offsets[column], len, m_buffer.limit());
		// The span's final byte is not copied, so a len of 20 yields 19 bytes.
		byte[] arr = new byte[len - 1];
		m_buffer.position(m_offsets[column]);
		m_buffer.get(arr);
		// Decoded as UTF-8; m_buffer's position is left at the end of the copied bytes.
		return new String(arr, Charset.forName("UTF-8"));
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
	 * The long at the offset is taken as milliseconds since the epoch.
	 */
	public Date getTimestamp(int column) {
		if (column > m_numColumns - 1) {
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
	 * Only the 0 marker counts; a shine-through column returns false.
	 */
	public boolean isNull(int column) {
		if (column > m_numColumns - 1) {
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

	public boolean isShineThrough(int column) {
		if (column > m_numColumns - 1) {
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

	public String toXmlString(String schemaName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only the message reader is stored; setDataBuffer and setSchema complete the object.
	 */
	RowReaderImplV2(MessageReader reader) {
		m_reader = reader;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		// clear resets the buffer's position and limit but does not erase its bytes.
		m_schema = null;
		m_buffer.clear();
		m_buffer = null;
	}

	/**
	 * Reads the header relatively from the current position, so the row must start there, and the
	 * position ends at the first offset.
	 */
	void setDataBuffer(ByteBuffer buffer) {
		m_buffer = buffer;

		// These four ints are read in the buffer's existing order, before the flag test below.
		m_len = m_buffer.getInt();
		m_op = m_buffer.getInt();
		m_handle = m_buffer.getInt();
		m_flags = m_buffer.getInt();
		// When the BIGENDIAN bit is clear, all later reads use little-endian, including the count
		// and the offsets. The order change stays on the caller's buffer.
		if ((m_flags & StreamFlags.BIGENDIAN.flag()) == 0) {
			m_buffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		// low 24 bits: column count, high 8 bits: option count
		int numcols = m_buffer.getInt();
		m_numColumns = numcols & 0xFFFFFF;
		m_numOptions = (numcols >> 24) & 0xFF;

		// At least count × 4 bytes must remain after the header. For example, numcols 0x02000005
		// gives 5 columns and 2 options, so 8 offsets need 32 bytes.
		if (m_numColumns + m_numOptions + 1 > m_buffer.remaining() / 4) {
			throw new BufferUnderflowException();
		}
		m_offsets = new int[m_numColumns + m_numOptions + 1];

		// The view starts at the current position and uses the byte order chosen above.
		IntBuffer intbuff = m_buffer.asIntBuffer();
		intbuff.get(m_offsets);

		m_currentColumn = 0;
	}

	/**
	 * The types come from the schema, but the column count the getters use still comes from the
	 * buffer header.
	 */
	void setSchema(Schema schema) {
		m_schema = schema;
		m_types = m_schema.getColumnTypes();
	}
}
