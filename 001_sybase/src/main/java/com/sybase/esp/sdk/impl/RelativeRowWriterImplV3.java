/*
 * Serializes rows one column at a time into a big-endian binary layout and hands each finished row
 * to the owning MessageWriterImplV3. startRow reserves a fixed header and an offset table. Each
 * typed setter appends its value to the data area and records that value's offset relative to the
 * row start. endRow fills the header, writes the closing offset and passes the bytes on through
 * addRow. Between startBlock and endBlock, rows go back to back into a shared block buffer that
 * resize may replace and hand back to the writer; otherwise each row gets a fresh buffer. Calls
 * must run startRow, then one setter per column in schema order, then endRow.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.BigDatetime;
import com.sybase.esp.sdk.data.FixedDecimal;
import com.sybase.esp.sdk.data.Money;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.TimeOfDay;
import com.sybase.esp.sdk.exception.IncorrectDataTypeException;
import com.sybase.esp.sdk.exception.LossOfPrecisionException;
import com.sybase.esp.sdk.exception.RangeOverflowException;
import com.sybase.esp.sdk.internal.MultiQueueQueue;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.util.Date;

public class RelativeRowWriterImplV3 implements RelativeRowWriter
{

    int rcnt = 0;
    ByteBuffer      m_buffer           = null; // row buffer
    ByteBuffer      m_blockBuffer      = null; // block buffer if in block
    MessageWriterImplV3 m_writer           = null;
    int             m_columnCount;    
    int             m_optionCount;    
    int             m_dataOffset;
    int             m_currentCol;
    int             m_flags;
    int             m_handle;
    int             m_currentPosInBlock; // current position in block buffer
    /**
     * Absolute position in m_buffer where the current row's data area begins.
     */
    int             m_currentPosInRow;
    /**
     * Absolute position of the next offset-table slot to fill; it advances 4 bytes per column.
     */
    int             m_currentPosInOffset;
    /**
     * Capacity used for each new per-row buffer; resize raises it, so later rows also start with
     * the larger size.
     */
    int             m_initialSize;
    /**
     * Bytes written for the current row so far, counted from the row start; it also serves as the
     * offset stored for the next column value.
     */
    int             m_rowLen;
    Schema.DataType[] m_types;
    /**
     * Full type codes per column, from which setFixedDecimal derives precision and scale.
     */
    Integer[]       m_fulltypes;
    boolean           		m_autoSignal;
    boolean                 m_inBlock;
    IntBuffer          m_localOffsets;
    Stream.Operation          		m_op;

    
    private final static Charset m_utf8 = Charset.forName("UTF-8");

    private static final int DEFAULT_INITIAL_BUFFER_SIZE = 4096;
    /**
     * Byte positions of header fields within a row: length at 0, then opcode, handle, flags and
     * the packed option/column count, with the offset table starting at byte 20.
     */
    private static final int OPCODE_OFFSET = 4;
    private static final int HANDLE_OFFSET = 8;
    private static final int FLAG_OFFSET = 12;
    private static final int NUMCOLS_OFFSET = 16;
    private static final int OFFSETS_OFFSET = 20;

    
    public final void startRow() {

    	// Refuses to start a row while the writer reports itself busy.
    	if ( m_writer.m_busy )
    		throw new IllegalStateException("Writer is busy");
    	
        if (!m_inBlock)
        {
            // writing to a new buffer
            m_buffer = ByteBuffer.allocate(m_initialSize);
            m_buffer.order(ByteOrder.BIG_ENDIAN);
            m_currentPosInBlock = 0;
        }
        else
        {
            // If the initial size of the row doesn't fit in the block buffer,
            // grow the block buffer first.
            if (m_currentPosInBlock + m_initialSize > m_blockBuffer.capacity())
            {
                // resize
                resize(m_initialSize);
            }
            else
            {
                m_blockBuffer.position(m_currentPosInBlock);
                m_buffer = m_blockBuffer;
            }
        }

        // reset rowlen
        m_rowLen = OFFSETS_OFFSET + 4 *( (m_columnCount+m_optionCount) + 1); // 1 to hold the rowlen entry
        // Both positions are absolute in the buffer, so in block mode they are shifted by where
        // this row starts within the block.
        m_currentPosInOffset = m_currentPosInBlock + OFFSETS_OFFSET;
        m_currentPosInRow = m_currentPosInBlock + OFFSETS_OFFSET + 4 * ((m_columnCount + m_optionCount) + 1);

        // reset column counter
        m_currentCol = 0;
        // assume default op to be INSERT
        m_op = Stream.Operation.INSERT;
        // Leaves the position at the data area, so setters append values with relative puts while
        // offsets go in with absolute puts.
        m_buffer.position(m_currentPosInRow);
        
    }

    public final void endRow() {

        // A row with fewer values than the schema has columns is rejected before any header bytes
        // are written.
        if (m_currentCol < m_columnCount)
        {
            throw new IllegalStateException("All columns must be specified");
        }

        // fill in the header
        m_buffer.position(m_currentPosInBlock);
        m_buffer.putInt(m_rowLen);
        m_buffer.putInt(m_op.code());
        m_buffer.putInt(m_handle);
        m_buffer.putInt(m_flags);
        // Options go in the top 8 bits and columns in the low 24; 2 options and 5 columns pack to
        // 0x02000005.
        int optionsAndCols = ( m_optionCount << 24 ) | (m_columnCount & 0x00FFFFFF);
        m_buffer.putInt(optionsAndCols);

        // write the offset for this row
        m_buffer.putInt(m_currentPosInOffset,m_rowLen);
        m_currentPosInOffset += 4;
        
        // A standalone row is framed to exactly [0, rowLen) so addRow sees only this row; in block
        // mode the shared buffer is left as it is.
        if( !m_inBlock ) {
            m_buffer.position(0);
            m_buffer.limit(m_rowLen);
        }
        
    	m_writer.addRow(m_rowLen, m_buffer);

        // In block mode the next row starts right after this one; outside a block, startRow resets
        // this to 0.
        m_currentPosInBlock += m_rowLen;

    }

    public final void setOperation(Stream.Operation op) {

        // m_buffer is never cleared, so this only checks that some row has been started; endRow
        // writes the op into the header, so it may be set at any point before endRow.
        if ( null != m_buffer )
        {
            this.m_op = op;
        }
        else
        {
            throw new IllegalStateException("No row started");
        }

    }

    public final void setShineThrough() {

        // Shine-through writes only a -1 marker in the offset table and adds no data bytes; a
        // setter called past the last column throws BufferOverflowException.
        if ( m_currentCol < m_columnCount )
        {
            // Shinethough is -1 in the offset
            m_buffer.putInt(m_currentPosInOffset,-1);
            m_currentPosInOffset += 4;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    public final void setNull() {
        // Null likewise uses a 0 offset and adds no data bytes.
        if (m_currentCol < m_columnCount)
        {
            // NULL is 0 in the offset
            m_buffer.putInt(m_currentPosInOffset, 0x00000000);
            m_currentPosInOffset += 4;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    public final void setBoolean(boolean value) {
    	
        if (m_currentCol < m_columnCount)
        {
            // The type check runs before anything is written, so a mismatched call leaves the row
            // unchanged and the same column can be set again.
            if ( m_types[m_currentCol] != this.m_types[m_currentCol].BOOLEAN )
            {
                throw new IncorrectDataTypeException();
            }

            // The offset is recorded before any resize; resize copies the first rowLen bytes,
            // which include the offset table, so this entry survives the move.
            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;

            // Grow the buffer
            if ( 1 > m_buffer.remaining() ) {
                resize(1);
            }
            // A boolean takes one byte, 1 for true and 0 for false.
            m_buffer.put((byte) (value ? 1 : 0));

            ++m_rowLen;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }
    
    }

    public final void setInteger(int value) {

        if (m_currentCol < m_columnCount)
        {
            if ( m_types[m_currentCol] != Schema.DataType.INTEGER )
            {
                throw new IncorrectDataTypeException();
            }

            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;
            // Grow the buffer
            if ( 4 > m_buffer.remaining() ) {
                resize(4);
            }
            // An integer takes 4 bytes in big-endian order.
            m_buffer.putInt(value);

            m_rowLen += 4;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    public final void setLong(long value) {

        if (m_currentCol < m_columnCount)
        {
            if ( m_types[m_currentCol] != Schema.DataType.LONG )
            {
                throw new IncorrectDataTypeException();
            }

            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;

            // Grow the buffer
            if ( 8 > m_buffer.remaining() ) {
                resize(8);
            }
            m_buffer.putLong(value);

            m_rowLen += 8;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    public final void setDouble(double value) {

        if (m_currentCol < m_columnCount)
        {
            if ( m_types[m_currentCol] != Schema.DataType.DOUBLE )
            {
                throw new IncorrectDataTypeException();
            }

            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;

            // Grow the buffer
            if ( 8 > m_buffer.remaining() ) {
                resize(8);
            }
            m_buffer.putDouble(value);

            m_rowLen += 8;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }
    }

    public final void setString(String value)
    {
        if (m_currentCol < m_columnCount)
        {
            if ( m_types[m_currentCol] != Schema.DataType.STRING )
            {
                throw new IncorrectDataTypeException();
            }

            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;

            byte[] szStr = value.getBytes(m_utf8);

            // Encoded as UTF-8 followed by a zero terminator, so "abc" takes 3 + 1 = 4 bytes.
            int length = szStr.length + 1;

            // Grow the buffer
            if ( length > m_buffer.remaining() ) {
                resize(length);
            }
            m_buffer.put(szStr);
            m_buffer.put((byte) 0);

            m_rowLen += length;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    public final void setLegacyMoney(Money money)
            throws RangeOverflowException, LossOfPrecisionException
    {
        if (m_currentCol < m_columnCount)
        {
            if ( m_types[m_currentCol] != Schema.DataType.MONEY )
            {
                throw new IncorrectDataTypeException();
            }

            Money o = null;
            // Rescales to the writer's legacy precision only when the precision differs;
            // asPrecision may throw the declared range or precision exceptions before anything is
            // written.
            o = (m_writer.m_legacyPrecision != money.precision() ? money.asPrecision(m_writer.m_legacyPrecision) : money);

            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;

            // Grow the buffer
            if ( 8 > m_buffer.remaining() ) {
                resize(8);
            }
            m_buffer.putLong(o.longValue());

            m_rowLen += 8;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    public final void setMoney(Money money)
            throws RangeOverflowException, LossOfPrecisionException
    {

        if (m_currentCol < m_columnCount)
        {
            if ( !m_types[m_currentCol].isMoneyType() )
            {
                throw new IncorrectDataTypeException();
            }

            Money o = null;
            // Accepts any money column type and rescales to that column's own precision instead of
            // the writer's legacy one.
            o = (this.m_types[m_currentCol].getPrecision() != money.precision() ? money.asPrecision(this.m_types[m_currentCol].getPrecision()) : money);

            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;

            // Grow the buffer
            if (8 > m_buffer.remaining()) {
                resize(8);
            }
            m_buffer.putLong(o.longValue());

            m_rowLen += 8;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    public final void setDate(Date date)
    {

        if (m_currentCol < m_columnCount)
        {
            if ( m_types[m_currentCol] != Schema.DataType.DATE )
            {
                throw new IncorrectDataTypeException();
            }

            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;

            // Grow the buffer
            if ( 8 > m_buffer.remaining() ) {
                resize(8);
            }

            // Stored as whole seconds since the epoch, with the millisecond part dropped, so 1500
            // ms becomes 1.
            m_buffer.putLong(date.getTime() / 1000);

            m_rowLen += 8;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    public final void setTime(TimeOfDay time)
    {

        if (m_currentCol < m_columnCount)
        {
            if ( m_types[m_currentCol] != Schema.DataType.TIME )
            {
                throw new IncorrectDataTypeException();
            }

            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;

            // Grow the buffer
            if ( 8 > m_buffer.remaining() ) {
                resize(8);
            }
            m_buffer.putLong(time.timeseconds());

            m_rowLen += 8;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    @Override
    public void setFixedDecimal(FixedDecimal decimal) {

        if (m_currentCol < m_columnCount)
        {
            if ( m_types[m_currentCol] != Schema.DataType.FIXEDDECIMAL )
            {
                throw new IncorrectDataTypeException();
            }

            // Sets the decimal's precision and scale from the column's full type code; this
            // changes the caller's object before its bytes are taken.
            decimal.setFixedDecimalVal(this.m_types[m_currentCol].getPrecision(this.m_fulltypes[m_currentCol]),this.m_types[m_currentCol].getScale(this.m_fulltypes[m_currentCol]));

            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;

            // Grow the buffer
            int size = 24;
            // Every fixed decimal takes a fixed 24 bytes whatever its value.
            if ( size > m_buffer.remaining() ) {
                resize(size);
            }
            m_buffer.put(decimal.getFixedDecimalByteArray());

            m_rowLen += size;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    public final void setTimestamp(Date ts)
    {

        if (m_currentCol < m_columnCount)
        {
            if ( m_types[m_currentCol] != Schema.DataType.TIMESTAMP )
            {
                throw new IncorrectDataTypeException();
            }

            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;

            // Grow the buffer
            if ( 8 > m_buffer.remaining() ) {
                resize(8);
            }
            // Unlike setDate, timestamps keep full milliseconds since the epoch.
            m_buffer.putLong(ts.getTime());

            m_rowLen += 8;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    public final void setBigDatetime(BigDatetime bdt)
    {

        if (m_currentCol < m_columnCount)
        {
            if ( m_types[m_currentCol] != Schema.DataType.BIGDATETIME )
            {
                throw new IncorrectDataTypeException();
            }

            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;

            // Grow the buffer
            if ( 8 > m_buffer.remaining() ) {
                resize(8);
            }
            // Stored as the value's microsecond count.
            m_buffer.putLong(bdt.microseconds());

            m_rowLen += 8;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    public final void setInterval(long interval)
    {

        if (m_currentCol < m_columnCount)
        {
            if ( m_types[m_currentCol] != Schema.DataType.INTERVAL )
            {
                throw new IncorrectDataTypeException();
            }

            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;

            if ( 8 > m_buffer.remaining() ) {
                resize(8);
            }
            // An interval takes 8 bytes, written as the given long.
            m_buffer.putLong(interval);

            m_rowLen += 8;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    public final void setBinary(byte[] value)
    {

        if (m_currentCol < m_columnCount)
        {
            if ( m_types[m_currentCol] != Schema.DataType.BINARY )
            {
                throw new IncorrectDataTypeException();
            }

            m_buffer.putInt(m_currentPosInOffset, m_rowLen);
            m_currentPosInOffset += 4;

            // Grow the buffer
            int totalLen = 4 + value.length;
            // A 4-byte length prefix precedes the bytes, so a 10-byte value takes 14 bytes.
            if ( totalLen > m_buffer.remaining() ) {
                resize(totalLen);
            }
            m_buffer.putInt(value.length);
            m_buffer.put(value);
            m_rowLen += totalLen;
            ++m_currentCol;
        }
        else
        {
            throw new BufferOverflowException();
        }

    }

    /**
     * Returns the buffer currently in use; a resize replaces it, so a reference obtained earlier
     * may be stale.
     */
    public final ByteBuffer getBuffer()
    {
        return m_buffer;
    }

    public final int getCurrentColumn()
    {
        return m_currentCol;
    }

    /**
     * Switches to block mode, so following rows are written back to back into blockBuffer starting
     * at startPos instead of into fresh buffers.
     */
    final void startBlock(ByteBuffer blockBuffer, int startPos)
    {
        m_blockBuffer = blockBuffer;
        m_inBlock = true;
        m_currentPosInBlock = startPos;
    }

    /**
     * Returns to per-row buffers; the next startRow allocates a new one.
     */
    final void endBlock()
    {
        m_inBlock = false;
        m_blockBuffer = null;
    }

    final void resize(int size)
    {
        if (m_inBlock)
        {
            // Grows the block by twice the requested size, so a 4096-byte block that needs 100
            // more bytes becomes 4296.
            ByteBuffer resize = ByteBuffer.allocate(m_blockBuffer.capacity() + size * 2);
            resize.order(m_blockBuffer.order());
            m_blockBuffer.position(0);
            try {
            	// Copies everything up to the end of the current row, earlier rows included, so
            	// the new buffer's position ends at the row's write position.
            	m_blockBuffer.limit(m_currentPosInBlock + m_rowLen);
            }
            catch( IllegalArgumentException anException ) {
            	System.out.println();
            }
            resize.put(m_blockBuffer);
            m_blockBuffer = resize;
            // The writer's own reference is updated so that it keeps using the enlarged block.
            m_writer.m_blockBuffer = resize;
            m_buffer = m_blockBuffer;
        }
        else
        {

            // large requests grow by twice their size, small ones by 1024
            m_initialSize += size > 512 ? size * 2 : 1024;

            // Starting from 4096, a 100-byte request gives 5120 and a 600-byte request gives 5296.
            ByteBuffer resize = ByteBuffer.allocate(m_initialSize);
            resize.order(m_buffer.order());
            m_buffer.position(0);
            // Only the current row's bytes are copied; afterwards the new buffer's position is
            // rowLen, where the next value goes.
            m_buffer.limit(m_rowLen);
            resize.put(m_buffer);
            m_buffer = resize;
        }
    }

    public RelativeRowWriterImplV3(MessageWriterImplV3 aWriter, Integer[] colTypes, Schema.DataType[] types, int columns, int options, int handle, boolean noack, boolean extract, MultiQueueQueue.MultiQueue<ByteBuffer> freeBuffer) {

        m_writer = aWriter;
    	
    	m_columnCount = columns;
        m_optionCount = options;
    	m_handle = handle;
        // Rows always carry the big-endian flag, matching the byte order startRow sets on the
        // buffer; noack adds a further flag bit.
        m_flags = StreamFlags.BIGENDIAN.m_flag;
        m_types = types;
        m_fulltypes = colTypes;
        
        m_currentPosInBlock = 0;
        m_currentPosInRow = 0;
        m_currentPosInOffset = 0;

        if( noack ) 
        	m_flags |= StreamFlags.NOACK.m_flag;
        
        // A size estimate of 8 bytes per column plus 16; it exceeds the 4096-byte default only
        // past 510 columns, and 600 columns give 4816, doubled to 9632.
        int size = 8  + ((m_columnCount + 1) * 8);
        m_initialSize = size > DEFAULT_INITIAL_BUFFER_SIZE ? size * 2 : DEFAULT_INITIAL_BUFFER_SIZE;

    }

}
