/*
 * Builds one row's column values against a Schema. The constructor moves the ByteBuffer past a
 * header of four bytes per column, takes an int view from that point, and writes the INSERT
 * operation code as a short. The index-based setters for null, integer, long, double and string
 * store boxed values in a per-column cache. The by-name setNull resolves the column through the
 * schema first. The other setters and setShineThrough throw UnsupportedOperationException.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.AbsoluteRowWriter;
import com.sybase.esp.sdk.data.Money;
import com.sybase.esp.sdk.data.Schema;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Date;
import java.util.List;

public class AbsoluteRowWriterImplV1 implements AbsoluteRowWriter {
	/**
	 * Supplies the column count at construction and the name-to-index lookup used by
	 * setNull(String).
	 */
	Schema m_schema;
	
	// configuration
	ByteBuffer  m_buffer;
	IntBuffer m_offsetView;
	/**
	 * Replaced by setOperation; starts as UPSERT.
	 */
	Stream.Operation m_op = Stream.Operation.UPSERT;
	
	// current row state
	int m_columnCount = 0;
	/**
	 * Byte offset where column data starts, four bytes per column; for example, 5 columns give 20.
	 */
	int m_dataOffset = 0;
	/**
	 * Starts equal to m_dataOffset.
	 */
	int m_currentPos = 0;
	int m_currentCol = 0;
	
	// column values set for the current row, indexed by column
	Object[] m_dataCache;

	@Override
	public void setOperation(Stream.Operation operation) {
		this.m_op = operation;
	}

	@Override
	public void setShineThrough(int index, boolean value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setShineThrough(String columnName, boolean value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNull(int index) {
		// Only the upper bound is checked here; a negative index fails at the array access with
		// ArrayIndexOutOfBoundsException.
		if (index >= m_columnCount) {
			throw new IndexOutOfBoundsException();
		}
		
		// Overwrites any value set earlier for this column in the current row.
		m_dataCache[index] = null;
	}

	@Override
	public void setNull(String columnName) {
		// indexOf gives -1 for an unknown name, which is reported with the SDK's own
		// NoSuchFieldException, not java.lang's.
		int idx = m_schema.indexOf(columnName);
		if (idx == -1) {
			throw new com.sybase.esp.sdk.exception.NoSuchFieldException();
		}
		setNull(idx);
	}

	@Override
	public void setInteger(int index, int value) {
		if (index >= m_columnCount) {
			throw new IndexOutOfBoundsException();
		}
		
		// The value is only cached; no setter shown here writes to the ByteBuffer.
		m_dataCache[index] = new Integer(value);
	}

	@Override
	public void setInteger(String columnName, int value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLong(int index, long value) {
		if (index >= m_columnCount) {
			throw new IndexOutOfBoundsException();
		}
		
		m_dataCache[index] = new Long(value);
	}

	@Override
	public void setLong(String columnName, long value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDouble(int index, double value) {
		if (index >= m_columnCount) {
			throw new IndexOutOfBoundsException();
		}
		
		m_dataCache[index] = new Double(value);
	}

	@Override
	public void setDouble(String columnName, double value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setString(int index, String value) {
		if (index >= m_columnCount) {
			throw new IndexOutOfBoundsException();
		}
		
		m_dataCache[index] = value;
	}

	@Override
	public void setString(String columnName, String value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMoney(int index, Money value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMoney(String columnName, Money value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTimestamp(int index, Date value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTimestamp(String columnName, Date value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setInterval(int index, long value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setInterval(String columnName, long value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setColumnValues(List<Object> columnData) {
	}

	@Override
	public void endRow() {
	}

	@Override
	public void endRow(boolean copyMarker, boolean snapshotMarker) {
	}
	
	public AbsoluteRowWriterImplV1(Schema schema, ByteBuffer buffer) {
		m_schema = schema;
		m_buffer = buffer;
		m_columnCount = m_schema.getColumnCount();
		// For example, 3 columns give 12, and both the data offset and the write position start
		// there.
		m_dataOffset = (4 * m_schema.getColumnCount());
		m_currentPos = m_dataOffset;
		m_buffer.position(4 * m_schema.getColumnCount());
		// asIntBuffer starts its view at the current position, so view index 0 is the first data
		// byte, not byte 0. This line must therefore follow the position call.
		m_offsetView = m_buffer.asIntBuffer();
		// Absolute put at byte index 2, so the buffer's position stays at the data offset set
		// above.
		m_buffer.putShort(2, (short) (Stream.Operation.INSERT.code()));
		m_dataCache = new Object[m_columnCount];
	}
}
