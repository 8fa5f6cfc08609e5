/*
 * Reads and writes the fixed-position header of gateway buffers and decodes the offset table that
 * follows it. The header accessors use absolute indexes, so they leave the buffer's position alone
 * and follow its current byte order. parseBufferAsSchema, getOffsets and getSeqNo instead copy the
 * message, sized by its length field, into a fresh buffer. That copy is little-endian unless the
 * BIGENDIAN flag is set, and they read its offset table at offset 20. Entry 0 of that table points
 * at the sequence number, entry 1 at the stream name, and later entries at name/type pairs.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.data.Schema;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

public final class DataBufferHelperV2
{
	/**
	 * Helpers for reading and writing the fixed-position header fields of
	 * gateway buffers. The length field is at offset 0.
	 */
	static final int DEFAULT_INITIAL_BUFFER_SIZE = 512; // default for data block sizes
	
	// real offsets
	static final int OPCODE_OFFSET = 4; // operation code
	static final int HANDLE_OFFSET = 8; // handle
	static final int FLAG_OFFSET = 12; // flags
	static final int NUMCOLS_OFFSET = 16; // offset count in the low 24 bits, extra count in the high 8 bits
	static final int OFFSETS_OFFSET = 20; // Array of offsets into the column data
	static final int SEQNO_OFFSET = 28; // Sequence from the data source.
		
	static final int BLOCK_HANDLE_OFFSET = 16; // handle within a block buffer
	static final int BLOCK_FLAG_OFFSET = 20; // flags within a block buffer
	
	/**
	 * Twenty-four bytes covers the header up to the first offset slot at 20; closeBuffer later
	 * writes this same size into the length field.
	 */
	public static ByteBuffer createCommandBuffer() {
		return ByteBuffer.allocate(24);
	}
	
	
	
	public static ByteBuffer createBuffer() {
		return ByteBuffer.allocate(DEFAULT_INITIAL_BUFFER_SIZE);
	}

	public static ByteBuffer createBuffer(int length) {
		return ByteBuffer.allocate(length);
	}

	public static int getLength(ByteBuffer buf) {  // Length field is at offset 0
		return buf.getInt(0);
	}
	
	public static int getHandle(ByteBuffer buf) {
		return buf.getInt(HANDLE_OFFSET);
	}

	public static int getHandleForBlock(ByteBuffer buf) {
		return buf.getInt(BLOCK_HANDLE_OFFSET);
	}

	public static void setHandle(ByteBuffer buf, int val) {
		buf.putInt(HANDLE_OFFSET, val);
	}

	/**
	 * Copies every byte of the array starting at the handle offset, so an array longer than four
	 * bytes runs on into the flags field at 12 and beyond.
	 */
	public static void setBytes(ByteBuffer buf, byte[] magicBytes) {
		for (int k = 0; k < magicBytes.length; k++) {
			buf.put(HANDLE_OFFSET + k, magicBytes[k]);
		}
	}

	
	
	/**
	 * Stores the bytes in array order whatever the buffer's byte order, unlike the int overload,
	 * which goes through putInt; only the first four elements are used, and a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void setHandle(ByteBuffer buf, byte[] val) {
		buf.put(HANDLE_OFFSET, val[0]);
		buf.put(HANDLE_OFFSET + 1, val[1]);
		buf.put(HANDLE_OFFSET + 2, val[2]);
		buf.put(HANDLE_OFFSET + 3, val[3]);
	}
	
	public static int getFlagInt(ByteBuffer buf) { 
		return buf.getInt(FLAG_OFFSET);
	}

	public static int getFlagIntForBlock(ByteBuffer buf) {
		return buf.getInt(BLOCK_FLAG_OFFSET);
	}
	
	public static void setFlag(ByteBuffer buf, int val) {
		buf.putInt(FLAG_OFFSET, val);
	}
	
	/**
	 * Read-modify-write that ORs the bits in and returns the new word; e.g. flags 0b0101 with val
	 * 0b0010 become 0b0111.
	 */
	public static int addFlag(ByteBuffer buf, int val) {
		int flags = buf.getInt(FLAG_OFFSET);
		flags |= val;
		buf.putInt(FLAG_OFFSET, flags);
		return flags;
	}
	
	/**
	 * Clears the given bits and returns the result; e.g. flags 0b0111 with val 0b0100 become
	 * 0b0011.
	 */
	public static int resetFlag(ByteBuffer buf, int val) {
		int flags = buf.getInt(FLAG_OFFSET);
		flags &= (~val);
		buf.putInt(FLAG_OFFSET, flags);
		return flags;
	}
	
	public static int getOperationInt(ByteBuffer buf) {
		return buf.getInt(OPCODE_OFFSET);
	}
	
	public static GatewayBlockOpcode getOperationEnum(ByteBuffer buf) {
		return GatewayBlockOpcode.parseInt(buf.getInt(OPCODE_OFFSET));
	}
	
	public static void setOperation(ByteBuffer buf,GatewayBlockOpcode op) {
		buf.putInt(OPCODE_OFFSET, op.code());
	}
	
	/**
	 * Writes 24 both into the length field and into the block flag slot at offset 20.
	 */
	public static void closeBuffer(ByteBuffer buf){		
		int length=24;
		buf.putInt(0, length);
		buf.putInt(BLOCK_FLAG_OFFSET,24);
	}	

	/**
	 * Checks the length field against the source's limit before allocating, so a negative or
	 * oversized length fails with IllegalArgumentException; the length is read in the source
	 * buffer's own order.
	 */
	private static ByteBuffer allocateCopy(ByteBuffer buf) {
		int length = buf.getInt(0);
		if (length < 0 || length > buf.limit()) {
			throw new IllegalArgumentException();
		}
		return ByteBuffer.allocate(length);
	}

	/**
	 * Counts how many four-byte offsets fit after offset 20; e.g. a 64-byte copy holds (64-20)/4 =
	 * 11 entries.
	 */
	private static void checkOffsetCount(ByteBuffer newbuf, int count) {
		if (count > (newbuf.capacity() - OFFSETS_OFFSET) / 4) {
			throw new BufferUnderflowException();
		}
	}

	private static void checkFieldSize(ByteBuffer newbuf, int offset, int size) {
		if (size > newbuf.capacity() - offset) {
			throw new BufferUnderflowException();
		}
	}
	

	
	public static String parseBufferAsSchema(ByteBuffer buf, Vector<String> columnNames,
			Vector<Integer> columnFullTypes, 
			Vector<Schema.DataType> columnTypes, 
			Vector<Boolean> columnKeys) {
		ByteBuffer newbuf=allocateCopy(buf);
		int flag=getFlagInt(buf);
		// The flag word is read from the source in its own order before the copy's order is
		// chosen.
		if((flag&StreamFlags.BIGENDIAN.flag())==0)
			newbuf.order(ByteOrder.LITTLE_ENDIAN);
		// A duplicate is used so the caller's position and limit stay unchanged; the new limit
		// trims the copy to exactly the message length.
		newbuf.put(buf.duplicate().position(0).limit(newbuf.capacity()));
		int maxColumns; 
		int columnStringSize;
		String streamName;
		int[] offsets;
		int tmp = newbuf.getInt(NUMCOLS_OFFSET);
		// e.g. tmp 0x02000006 gives maxColumns 6 and columnStringSize 2, so 9 offsets are read;
		// the mask after the shift drops sign bits copied in by >>.
		maxColumns = tmp & (0xffffff);
		columnStringSize = (tmp >> 24) & (0xff);
		checkOffsetCount(newbuf, maxColumns + columnStringSize + 1);
		offsets = new int[maxColumns + columnStringSize + 1];
		newbuf.position(OFFSETS_OFFSET);
		// asIntBuffer takes the copy's byte order at the moment the view is made, so the order has
		// to be set before this line.
		newbuf.asIntBuffer().get(offsets); // this is the vector of offsets to columnNameStrings
		byte[] buffer;
		int fieldSize;
		
		// Without a stream name offset there is nothing to parse, so null is returned.
		if(offsets[1] == 0)
			return null;
		
		int totalStreamSize = -1;
		// The name's span ends at the next non-zero offset; e.g. offsets[1]=40 and offsets[2]=48
		// give a span of 8, and dropping its last byte leaves a 7-byte name.
		for(int k=2;k<=maxColumns; k++) {
			if (offsets[k] > 0) {
				totalStreamSize = offsets[k] - offsets[1];
				break;
			}
		}
		checkFieldSize(newbuf, offsets[1], totalStreamSize - 1);
		buffer = new byte[totalStreamSize - 1];
		newbuf.position(offsets[1]);
		newbuf.get(buffer);

		streamName = new String(buffer);
		
		int i=2;
		if(i < maxColumns) {
			// Walks the offsets in pairs, entry i holding a column name and entry i+1 its int type
			// code; with maxColumns 6 the pairs are (2,3) and (4,5). A missing name or type offset
			// returns null, leaving entries already added in the caller's vectors.
			for(i=2;i<maxColumns;i += 2) {
				if (offsets[i] == 0) {
					return null;
				}
				// size runs up to the next non-zero offset
				fieldSize = -1;
				for(int j=i + 1; j<=maxColumns; j++) {
					if (offsets[j] > 0) {
						fieldSize = offsets[j] - offsets[i];
						break;
					}
				}
				checkFieldSize(newbuf, offsets[i], fieldSize - 1);
				buffer = new byte[fieldSize - 1];
				newbuf.position(offsets[i]);
				newbuf.get(buffer);
				// Decoded with the platform default charset, like the stream name.
				String fieldName = new String(buffer);
				columnNames.add(fieldName);
				if(offsets[i + 1] == 0) { 
						return null;
				}
				// The type code is recorded both as the full type and as its DataType.
				columnFullTypes.add(newbuf.getInt(offsets[i+1]));
				columnTypes.add(Schema.DataType.parseInt(newbuf.getInt(offsets[i+1])));
				columnKeys.add(false);		// the schema message carries no key flags
			}
		}
		return streamName;		
	}
	

	public static int[] getOffsets(ByteBuffer buf) {
		ByteBuffer newbuf=allocateCopy(buf);
		
		int flag=getFlagInt(buf);
		if((flag&StreamFlags.BIGENDIAN.flag())==0)
			newbuf.order(ByteOrder.LITTLE_ENDIAN);
		
		newbuf.put(buf.duplicate().position(0).limit(newbuf.capacity()));
		int tmp = newbuf.getInt(NUMCOLS_OFFSET);
		int maxColumns = tmp & (0xffffff);
		int columnStringSize = (tmp >> 24) & (0xff);
		checkOffsetCount(newbuf, maxColumns + columnStringSize + 1);
		int[] offsets = new int[maxColumns + columnStringSize + 1];
		newbuf.position(OFFSETS_OFFSET);
		newbuf.asIntBuffer().get(offsets); // this is the vector of offsets to columnNameStrings
		return offsets;
	}
	
	public static long getSeqNo(ByteBuffer buf) {
		ByteBuffer newbuf=allocateCopy(buf);
		
		int flag=getFlagInt(buf);
		if((flag&StreamFlags.BIGENDIAN.flag())==0)
			newbuf.order(ByteOrder.LITTLE_ENDIAN);
		
		newbuf.put(buf.duplicate().position(0).limit(newbuf.capacity()));
		int tmp = newbuf.getInt(NUMCOLS_OFFSET);
		int maxColumns = tmp & (0xffffff);
		int columnStringSize = (tmp >> 24) & (0xff);
		checkOffsetCount(newbuf, maxColumns + columnStringSize + 1);
		int[] offsets = new int[maxColumns + columnStringSize + 1];
		newbuf.position(OFFSETS_OFFSET);
		newbuf.asIntBuffer().get(offsets); // this is the vector of offsets to columnNameStrings
		// Entry 0 of the offset table locates an eight-byte sequence number, read in the copy's
		// chosen order.
		newbuf.position(offsets[0]);
		long seq = newbuf.getLong();
		
		return seq;
	}


	public static int getIntField(ByteBuffer bb, int offset) {
		byte[] buffer;
		if ( offset == 0) {
			throw new IllegalArgumentException(); // a zero offset marks an absent field
		}
		// Reads in bb's current order and then reverses the four bytes, e.g. 0x01020304 becomes
		// 0x04030201.
		int value = bb.getInt(offset);
		buffer = new byte[]{ (byte)(value>>24),(byte)(value>>16),(byte)(value>>8),(byte)value};
		// byte-swapped value
		return  ((buffer[3] & 0xff) << 24  | (buffer[2] & 0xff) << 16 | (buffer[1] & 0xff) << 8 | (buffer[0] & 0xff));
	}

	public static String getStringField(ByteBuffer bb, int offset, int fieldSize) {
		byte[] buffer;
		if ( offset == 0) {
			throw new IllegalArgumentException(); // a zero offset marks an absent field
		}
		// Rejects spans outside the limit; the size is compared against limit minus offset so that
		// offset plus size is never computed and cannot overflow.
		if (offset < 0 || offset > bb.limit() || fieldSize > bb.limit() - offset) {
			throw new IllegalArgumentException();
		}
		buffer = new byte[fieldSize];
		// Unlike the header accessors, this moves bb's position to offset + fieldSize; unlike
		// parseBufferAsSchema, all fieldSize bytes are kept.
		bb.position(offset);
		bb.get(buffer);
		return new String(buffer);
	}

}
