/*
 * Debug printing helpers that write text to a swappable stream, whether thread-tagged messages or
 * decoded byte buffers. Every buffer read uses absolute indexes, so the dump methods leave the
 * buffer's position unchanged.
 */
package com.sybase.esp.sdk.internal;

import com.sybase.esp.sdk.impl.GatewayBlockOpcode;
import com.sybase.esp.sdk.impl.StreamFlags;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

public class Trace {
	/**
	 * Public and mutable, so every trace except binary_dumparray can be redirected by reassigning
	 * it.
	 */
	public static PrintStream OUT = System.out;

	// Offsets of header fields
	private static final int OPCODE_OFFSET   = 4;  // opcodes
	private static final int HANDLE_OFFSET   = 8;  // stream handle
	private static final int FLAG_OFFSET     = 12; // flags, including column presence bits
	private static final int NUMCOLS_OFFSET  = 16; // number of columns, and number of offsets
	private static final int OFFSETS_OFFSET  = 20; // first offset

	public static void trace(String type, String message) {
		OUT.println(new StringBuilder().append("-- trace [")
				.append(Thread.currentThread().getName()).append("] : [")
				.append(type).append("] ").append(message).toString());
	}
	
	public static void trace(String message) {
		OUT.println(new StringBuilder().append("-- trace [")
				.append(Thread.currentThread().getName()).append("]:")
				.append(message).toString());
	}

	/**
	 * Covers only the bytes from position to limit, printing each as an unsigned decimal from 0 to
	 * 255.
	 */
	public static void binary_dump(ByteBuffer bb) {
		StringBuilder b = new StringBuilder();
		b.append("-- bintrace:");
		for (int i = bb.position(); i < bb.limit(); i++) {
			b.append('[').append(0xFF & bb.get(i)).append(']');
		}
		OUT.println(b.toString());
	}

	/**
	 * Starts at index 0 regardless of position. A limit larger than the buffer's limit is cut back
	 * to it, so a 10-byte buffer with limit 50 prints 10 values.
	 */
	public static void binary_dump(ByteBuffer bb, int limit) {
		StringBuilder b = new StringBuilder();
		b.append("-- bintrace:");
		if (limit > bb.limit())
			limit = bb.limit();
		for (int i = 0; i < limit; i++) {
			b.append('[').append(0xFF & bb.get(i)).append(']');
		}
		OUT.println(b.toString());
	}

	/**
	 * Reads the int at 0 as a length and the int at OPCODE_OFFSET as an opcode. The handle and
	 * flags are printed only for opcodes other than the transaction and envelope blocks.
	 */
	public static void binary_dumpheader(ByteBuffer bb) {
		StringBuilder b = new StringBuilder();
		b.append("-- hdrtrace:");
		b.append("[L:").append(bb.getInt(0)).append(']');
		final GatewayBlockOpcode gatewayBlockOpcode = GatewayBlockOpcode.parseInt(bb.getInt(OPCODE_OFFSET));
		b.append('[').append(gatewayBlockOpcode.toString()).append(']');
		if (gatewayBlockOpcode != GatewayBlockOpcode.TRANSACTION_BLOCK &&
				gatewayBlockOpcode != GatewayBlockOpcode.ENVELOPE_BLOCK) {
			b.append("[H:").append(bb.getInt(HANDLE_OFFSET)).append(']');
			b.append('[');
			final int flags = bb.getInt(FLAG_OFFSET);
			// Prints the name of every StreamFlags member whose bit is set, each followed by '|'.
			for (StreamFlags sf : EnumSet.allOf(StreamFlags.class)) {
				if ((flags & sf.flag()) != 0) {
					b.append(sf.toString()).append('|');
				}
			}
			b.append(']');
		}
		OUT.println(b.toString());
	}
	
	/*
	 * Assumption that opcode & length are gone.
	 */
	public static void binary_dumprow(ByteBuffer bb ) {
		StringBuilder b = new StringBuilder();
		
		b.append("-- rowtrace:");
		b.append('<').append(bb.limit()).append('>');
		// An 8-byte buffer holds just two ints, so only those are printed, and the output stays
		// without its closing bracket.
		if ( 8 == bb.limit() ) {
			b.append('[').append(bb.getInt(0)).append('|');
			b.append(bb.getInt(4)).append('|');
			OUT.println(b.toString());
			return;
		}
		b.append('[').append(bb.getInt(0)).append('|');
		b.append(bb.getInt(4)).append('|');
		b.append(bb.getInt(8)).append('|');
		b.append(bb.getInt(12)).append(']');
		final int packVal = bb.getInt(NUMCOLS_OFFSET);
		// low 24 bits: column count, high 8 bits: second packed count
		final int numCols = packVal & 0xFFFFFF;

		// With a packed value of 0x02000005, this prints [5-2]. The loop below then reads six
		// offsets, one more than the column count, at byte offsets 20 through 40.
		b.append('[').append(numCols).append('-').append( (packVal >> 24)& 0XFF).append(']');
		b.append('[');
		for ( int i = 0 ; i < numCols + 1; i++ ) {
			b.append(bb.getInt(OFFSETS_OFFSET + i*4)).append('.');
		}
		b.append(']');

		OUT.println(b.toString());

	}

	/**
	 * Writes to System.out rather than OUT. Each byte is printed as hex without a leading zero, so
	 * 0x0A and 0x05 come out as "a" and "5".
	 */
	public static void binary_dumparray(String msg, byte[] bytes) {
		System.out.print(msg);
		for (byte b : bytes) {
			System.out.print(Integer.toHexString(b & 0xFF));
		}
		System.out.println();
	}
}
