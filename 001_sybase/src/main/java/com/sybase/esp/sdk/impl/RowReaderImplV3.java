/*
 * Decodes one row of a binary message, with typed access to its columns. The constructor takes
 * four header ints from `readBRaw`, then reads a column/option counter and an int offset table
 * from `buf`, and fixes a base position that all column offsets are measured from. Each typed
 * getter looks up the column's offset in the same order: index bound, shine-through marker, null
 * marker, schema type. It then reads the value at base plus offset. The string, binary and
 * fixed-decimal getters move the buffer's position, while the other getters use absolute reads;
 * all of them locate data through the base fixed at construction. `toXmlString` renders the whole
 * row by calling the getters column by column.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.Stream.Operation;
import com.sybase.esp.sdk.data.BigDatetime;
import com.sybase.esp.sdk.data.FixedDecimal;
import com.sybase.esp.sdk.data.Money;
import com.sybase.esp.sdk.data.RowReader;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.Schema.DataType;
import com.sybase.esp.sdk.data.TimeOfDay;
import com.sybase.esp.sdk.exception.ColumnIsNullException;
import com.sybase.esp.sdk.exception.ColumnIsShineThroughException;
import com.sybase.esp.sdk.exception.IncorrectDataTypeException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Date;

public class RowReaderImplV3 implements RowReader {
    /**
     * Holds the row data. The constructor reads the counter and offset table from its current
     * position; after that, getters address it absolutely through `m_bufferOffset`.
     */
    ByteBuffer m_buffer;

    int m_len;
    /**
     * Raw operation code from the header, decoded only when `getOperation` is called.
     */
    int m_op;
    int m_handle;
    int m_flags;
    /**
     * Taken from the low 24 bits of the counter int, so it ranges from 0 to 16777215.
     */
    int m_numColumns;
    int m_numOptions;
    int m_currentColumn;
    /**
     * Base position that every positive entry of `m_offsets` is added to; it is set once in the
     * constructor and never changes.
     */
    int m_bufferOffset;

    /**
     * One entry per column, then `m_numOptions` entries, then one more. A value of 0 marks null,
     * -1 marks shine-through, and a positive value is the byte distance from `m_bufferOffset`. The
     * entries after the columns give `getString` an end point for the last column.
     */
    int[] m_offsets;

    Schema m_schema;
    DataType[] m_types;
    /**
     * Per-column full type codes; only `getFixedDecimal` reads them, to get precision and scale.
     */
    Integer[] m_fulltypes;

    /**
     * Owning message reader; `getLegacyMoney` takes its `m_legacyPrecision` for plain MONEY
     * columns.
     */
    MessageReaderImplV3 m_reader;

    /**
     * These equal the literal 0 and -1 that the getters compare offsets against.
     */
    final static int NULL_INDICATOR = 0;
    final static int SHINET_INDICATOR = -1;

    private final static Charset m_utf8 = Charset.forName("UTF-8");

    private final static int OPCODE_OFFSET = 4;
    private final static int HANDLE_OFFSET = 8;
    private final static int FLAG_OFFSET = 12;
    private final static int NUMCOLS_OFFSET = 16;
    /**
     * The constructor subtracts this from the offset table's start position to get
     * `m_bufferOffset`.
     */
    private final static int OFFSETS_OFFSET = 20;

    /**
     * An unknown code is printed along with its stack trace and then rethrown unchanged, so
     * callers still see the exception.
     */
    public Operation getOperation() {
        try {
            return Stream.Operation.parseInt(m_op);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            System.out.println("OP:" + m_op);
            throw ex;
        }
    }

    public int getHandle() {
        return m_handle;
    }

    public int getFlags() {
        return m_flags;
    }

    public Schema getSchema() {
        return m_schema;
    }

    /**
     * Every typed getter checks in the same order: upper index bound, shine-through, null, then
     * type. A shine-through column of the wrong type therefore reports shine-through. A negative
     * index passes the first test but fails with the same exception type at the array access.
     */
    public boolean getBoolean(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();

        if (m_types[index] != DataType.BOOLEAN)
            throw new IncorrectDataTypeException("Column:" + index
                + " is of type:" + m_types[index]);

        // Any nonzero byte is true, not only 1.
        if (0 == m_buffer.get(m_bufferOffset + m_offsets[index]))
            return false;
        else
            return true;

    }

    /**
     * The name form resolves the index through the schema and then applies every check of the
     * index form.
     */
    public boolean getBoolean(String name) {
        return getBoolean(m_schema.indexOf(name));
    }

    public double getDouble(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();

        if (m_types[index] != DataType.DOUBLE)
            throw new IncorrectDataTypeException("Column:" + index
                + " is of type:" + m_types[index]);

        // This is an absolute read, so the buffer position is untouched; the byte order is
        // whatever `m_buffer` is set to.
        return m_buffer.getDouble(m_bufferOffset + m_offsets[index]);

    }

    public double getDouble(String name) {
        return getDouble(m_schema.indexOf(name));
    }

    public int getInteger(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();

        if (m_types[index] != DataType.INTEGER)
            throw new IncorrectDataTypeException("Column:" + index
                + " is of type:" + m_types[index]);

        int foo = m_buffer.getInt(m_bufferOffset + m_offsets[index]);
        return foo;

    }

    public int getInteger(String name) {
        return getInteger(m_schema.indexOf(name));
    }

    public long getInterval(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();

        if (m_types[index] != DataType.INTERVAL)
            throw new IncorrectDataTypeException("Column:" + index
                + " is of type:" + m_types[index]);

        // An interval is returned as the raw stored 8-byte long, with no unit conversion.
        return m_buffer.getLong(m_bufferOffset + m_offsets[index]);
    }

    public long getInterval(String name) {
        return getInterval(m_schema.indexOf(name));
    }

    public long getLong(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();

        if (m_types[index] != DataType.LONG)
            throw new IncorrectDataTypeException("Column:" + index
                + " is of type:" + m_types[index]);

        return m_buffer.getLong(m_bufferOffset + m_offsets[index]);
    }

    public long getLong(String name) {
        return getLong(m_schema.indexOf(name));
    }

    public Money getLegacyMoney(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();

        if (m_types[index] != DataType.MONEY)
            throw new IncorrectDataTypeException("Column:" + index
                + " is of type:" + m_types[index]);
        // Plain MONEY columns carry no precision of their own, so the precision comes from the
        // message reader.
        return Money.valueOf(m_buffer.getLong(m_bufferOffset + m_offsets[index]),
                             m_reader.m_legacyPrecision);
    }

    public Money getLegacyMoney(String name) {
        return getLegacyMoney(m_schema.indexOf(name));
    }

    public Money getMoney(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();

        // Any money type passes this check, including plain MONEY.
        if (!m_types[index].isMoneyType())
            throw new IncorrectDataTypeException("Column:" + index
                + " is of type:" + m_types[index]);

        // Here the precision is taken from the column's own type, not from the reader.
        int precision = m_types[index].getPrecision();
        return Money.valueOf(m_buffer.getLong(m_bufferOffset + m_offsets[index]),
                             precision);
    }

    public Money getMoney(String name) {
        return getMoney(m_schema.indexOf(name));
    }

    public String getString(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();

        if (m_types[index] != DataType.STRING)
            throw new IncorrectDataTypeException("Column:" + index
                + " is of type:" + m_types[index]);

        // If no later column or trailing entry is positive, the length stays -1 and the check
        // below throws.
        int len = -1;

        // the length is the distance to the next non-null, non-shine-through offset
        for (int j = index + 1; j <= m_numColumns; j++)
            if (m_offsets[j] > 0) {
                // Example: `m_offsets[index]` is 40 and the next positive entry is 46, so len is 6
                // and 5 bytes are decoded. The loop may reach index `m_numColumns`, which is the
                // first entry after the columns.
                len = m_offsets[j] - m_offsets[index];
                break;
            }
        // the stored string ends with a trailing \0, which is dropped
        int start = m_bufferOffset + m_offsets[index];
        // The check rejects a zero or negative length and any range past the limit before the
        // array is allocated.
        if (len < 1 || start < 0 || start > m_buffer.limit()
            || len - 1 > m_buffer.limit() - start)
            throw new BufferUnderflowException();
        byte[] bytes = new byte[len - 1];
        // A relative bulk get is used, so this call leaves the buffer positioned just past the
        // string's bytes.
        m_buffer.position(start);
        m_buffer.get(bytes);

        return new String(bytes, m_utf8);
    }

    public String getString(String name) {
        return getString(m_schema.indexOf(name));
    }

    public Date getDate(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();
        // The stored value is in seconds and is scaled to milliseconds, e.g. 86400 becomes
        // 86400000. No type check is made here, so any non-null column is read as a long.
        return new Date(m_buffer.getLong(m_bufferOffset + m_offsets[index]) * 1000L);
    }

    public Date getDate(String name) {
        return getDate(m_schema.indexOf(name));
    }

    public TimeOfDay getTime(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();

        if (m_types[index] != DataType.TIME)
            throw new IncorrectDataTypeException("Column:" + index
                + " is of type:" + m_types[index]);

        // The raw stored long is passed straight to `TimeOfDay`.
        return TimeOfDay.valueOf(m_buffer.getLong(m_bufferOffset + m_offsets[index]));
    }

    public TimeOfDay getTime(String name) {
        return getTime(m_schema.indexOf(name));
    }

    public FixedDecimal getFixedDecimal(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();

        if (m_types[index] != DataType.FIXEDDECIMAL)
            throw new IncorrectDataTypeException("Column:" + index
                + " is of type:" + m_types[index]);

        // Copies the 24 raw bytes starting at the value, which also advances the buffer position.
        byte[] bytes = new byte[24];
        m_buffer.position(m_bufferOffset + m_offsets[index]);
        m_buffer.get(bytes, 0, 24);

        // bigint unscale
        m_buffer.getLong(m_bufferOffset + m_offsets[index]);

        m_buffer.getLong(m_bufferOffset + m_offsets[index] + 8);

        m_buffer.getShort(m_bufferOffset + m_offsets[index] + 16);

        // reverse the two 8-byte words and the 2-byte field into big-endian order
        if (m_buffer.order() == ByteOrder.LITTLE_ENDIAN) {
            byte b;
            // For little-endian buffers, the first word's bytes are swapped pairwise: 0 with 7, 1
            // with 6, and so on.
            for (int j = 0; j < 4; j++) {
                b = bytes[j];
                bytes[j] = bytes[7 - j];
                bytes[7 - j] = b;
            }
            // Swaps 8 with 15 through 11 with 12, reversing bytes 8 to 15. Bytes 18 to 23 keep
            // their stored order.
            for (int j = 8; j < 12; j++) {
                b = bytes[j];
                bytes[j] = bytes[23 - j];
                bytes[23 - j] = b;
            }
            b = bytes[16];
            bytes[16] = bytes[17];
            bytes[17] = b;
        }

        // Precision and scale are derived from the full type code, so two FIXEDDECIMAL columns can
        // differ in both.
        return FixedDecimal.valueOf(bytes,
                                    m_types[index].getPrecision(m_fulltypes[index]),
                                    m_types[index].getScale(m_fulltypes[index]));
    }

    public FixedDecimal getFixedDecimal(String name) {
        return getFixedDecimal(m_schema.indexOf(name));
    }

    public Date getTimestamp(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();

        // Unlike `getDate`, the stored value is already milliseconds. No type check is made.
        long millis = m_buffer.getLong(m_bufferOffset + m_offsets[index]);

        return new Date(millis);
    }

    public Date getTimestamp(String name) {
        return getTimestamp(m_schema.indexOf(name));
    }

    @Deprecated
    public ByteBuffer getBlob(int index) {
        // Blob access is not offered; binary columns are read through `getBinary`.
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public ByteBuffer getBlob(String name) {
        throw new UnsupportedOperationException();
    }

    public BigDatetime getBigDatetime(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();

        if (m_types[index] != DataType.BIGDATETIME)
            throw new IncorrectDataTypeException("Column:" + index
                + " is of type:" + m_types[index]);

        return BigDatetime.valueOf(m_buffer.getLong(m_bufferOffset + m_offsets[index]));
    }

    public BigDatetime getBigDatetime(String name) {
        return getBigDatetime(m_schema.indexOf(name));
    }

    public byte[] getBinary(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        if (m_offsets[index] == -1)
            throw new ColumnIsShineThroughException();

        if (m_offsets[index] == 0)
            throw new ColumnIsNullException();

        if (m_types[index] != DataType.BINARY)
            throw new IncorrectDataTypeException("Column:" + index
                + " is of type:" + m_types[index]);

        // The 4-byte length prefix is read as big-endian whatever the buffer's order. On a
        // little-endian buffer, stored bytes 00 00 00 05 read as 0x05000000, and reversing them
        // gives 5.
        int len = m_buffer.getInt(m_bufferOffset + m_offsets[index]);
        if (m_buffer.order() == ByteOrder.LITTLE_ENDIAN) {
            len = Integer.reverseBytes(len);

        }
        // The data starts right after the length prefix; the checks reject a negative length or a
        // range past the limit.
        int start = m_bufferOffset + m_offsets[index] + 4;
        if (len < 0 || start < 0 || start > m_buffer.limit()
            || len > m_buffer.limit() - start)
            throw new BufferUnderflowException();
        byte[] bytes = new byte[len];
        m_buffer.position(start);
        m_buffer.get(bytes, 0, len);

        return bytes;
    }

    public byte[] getBinary(String name) {
        return getBinary(m_schema.indexOf(name));
    }

    public boolean isNull(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        // Only the null marker gives true; a shine-through column gives false here.
        return m_offsets[index] == 0;
    }

    public boolean isNull(String name) {
        // The name forms of `isNull` and `isShineThrough` always throw, unlike the typed getters'
        // name forms.
        throw new UnsupportedOperationException();
    }

    public boolean isShineThrough(int index) {
        if (index > m_numColumns - 1)
            throw new ArrayIndexOutOfBoundsException();

        return m_offsets[index] == -1;
    }

    public boolean isShineThrough(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toXmlString(String name) {
        // Builds one self-closing element whose attributes are the operation's character and each
        // non-null column, e.g. `<name ESP_OPS="…" a="1" b="x" />`, with a space before the slash.
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(name);

        sb.append(" ESP_OPS=\"");
        sb.append(Operation.asChar(getOperation())).append("\" ");

        String cols[] = m_schema.getColumnNames();
        // The loop covers the schema's column names. A null column produces no attribute at all,
        // and a shine-through column gets the literal text `<shinethrough>`.
        for (int i = 0; i < cols.length; i++) {
            if (!isNull(i))
                if (isShineThrough(i)) {
                    sb.append(cols[i]).append("=\"");
                    sb.append("<shinethrough>").append("\" ");
                } else {

                    sb.append(cols[i]).append("=\"");
                    // Each case calls the matching getter, so that getter's checks and byte
                    // handling apply here too.
                    switch (m_types[i]) {
                        case BIGDATETIME:
                            sb.append(getBigDatetime(i).toString()).append("\" ");
                            break;

                        case BINARY:
                            // Binary values are hex-encoded by `DataType`.
                            sb.append(DataType.hexEncodeBinary(getBinary(i))).append("\" ");
                            break;

                        case BOOLEAN:
                            sb.append(getBoolean(i)).append("\" ");
                            break;
                        case DATE:
                            sb.append(DataType.formatDate(getDate(i))).append("\" ");
                            break;

                        case DOUBLE:
                            sb.append(getDouble(i)).append("\" ");
                            break;

                        case FIXEDDECIMAL:
                            sb.append(getFixedDecimal(i).toString()).append("\" ");
                            break;

                        case INTEGER:
                            sb.append(getInteger(i)).append("\" ");
                            break;

                        case INTERVAL:
                            sb.append(getInterval(i)).append("\" ");
                            break;

                        case LONG:
                            sb.append(getLong(i)).append("\" ");
                            break;

                        case MONEY:
                            // Plain MONEY goes through the legacy path so that it takes the
                            // reader's precision.
                            sb.append(getLegacyMoney(i)).append("\" ");
                            break;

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
                        case MONEY15:
                            sb.append(getMoney(i)).append("\" ");
                            break;

                        case STRING:
                            // Only string values are escaped, since they are the only free text
                            // written out.
                            sb.append(escapeXmlAttr(getString(i))).append("\" ");
                            break;

                        case TIME:
                            sb.append(getTime(i).toString()).append("\" ");
                            break;

                        case TIMESTAMP:
                            sb.append(DataType.formatTimestamp(getTimestamp(i))).append("\" ");
                            break;

                    }

                }

        }
        sb.append("/>");
        return sb.toString();
    }

    /**
     * Replaces `&`, `<`, `>` and `"` with entities and keeps every other character; for example,
     * `a<"b"` becomes `a&lt;&quot;b&quot;`.
     */
    private static String escapeXmlAttr(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Stores only the reader; the buffer, schema and offsets stay null, so no getter can be used
     * on this instance as built.
     */
    RowReaderImplV3(MessageReaderImplV3 reader) {
        m_reader = reader;
    }

    /**
     * The four `readBRaw` ints are consumed in order (length, operation, handle, flags), which
     * advances its position by 16 bytes.
     */
    RowReaderImplV3(MessageReaderImplV3 reader, ByteBuffer readBRaw,
        ByteBuffer buf, Schema schema) {
        m_reader = reader;
        m_buffer = buf;
        m_schema = schema;
        m_types = m_schema.getColumnTypes();
        m_fulltypes = m_schema.getColumnFullTypes();
        m_len = readBRaw.getInt();
        m_op = readBRaw.getInt();
        m_handle = readBRaw.getInt();
        m_flags = readBRaw.getInt();
        // Reads the counter from `buf`'s current position, moving that position to the start of
        // the offset table.
        int counters = m_buffer.getInt();

        // low 24 bits hold the column count, high 8 bits the option count
        m_numColumns = counters & 0xffffff;
        // Example: a counter of 0x02000005 gives 5 columns and 2 options. The mask after the shift
        // keeps the sign bit from spreading, so 0xFF000003 gives 255 options.
        m_numOptions = (counters >> 24) & 0XFF;

        // The table needs one int per column, one per option and one extra. For 5 columns and 2
        // options that is 8 ints, so 32 bytes must remain.
        if (m_numColumns + m_numOptions + 1 > m_buffer.remaining() / 4)
            throw new BufferUnderflowException();

        m_offsets = new int[m_numColumns + m_numOptions + 1];
        // The int view starts at the current position and takes the buffer's byte order at this
        // moment. It also leaves `m_buffer`'s own position at the table start, which the next line
        // relies on.
        m_buffer.asIntBuffer().get(m_offsets);
        m_currentColumn = 0;
        // Offsets count from 20 bytes before the table, where the layout constants place the
        // record's start. For example, if the table starts at position 120, the base is 100, and a
        // column offset of 44 points at byte 144.
        m_bufferOffset = m_buffer.position() - OFFSETS_OFFSET;

    }
}
