package com.sybase.esp.sdk.debugger;

import com.sybase.esp.sdk.impl.RowReaderImplV1;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The PauseState class is obtained as a result of a call to {@link Debugger#getPauseStates(boolean, int, int, String)}.
 * It represents the server's internal pause state of a stream.
 */

public final class PauseState {
	/**
	 * Constants are matched by name through valueOf, not by ordinal, so reordering them does not
	 * affect decoding.
	 */
	public enum PauseLocation {
		INPUT, 
		COMPUTE, 
		PUT, 
		OUTPUT, 
		EXPIRY, 
		BAD_ROW, 
		COMP_ERROR, 
		TRANSIT;
	}

    /**
     * Creates a pause state from its decoded fields.
     */
    @SuppressWarnings("javadoc")
    private PauseState(
            String name, String location, int breakpoint, int throttle, int history, int postseq, int inseq, int outseq, int stepseq ){

        this.m_name = name;

        // The location text must exactly equal a PauseLocation constant name. Otherwise valueOf
        // throws IllegalArgumentException, and a null location throws NullPointerException.
        // Renaming a constant therefore breaks decoding.
        this.m_location = Enum.valueOf(PauseLocation.class, location);

        this.m_throttle = throttle;
        this.m_history = history;
        this.m_postSequence = postseq;
        this.m_breakpoint = breakpoint;
        this.m_inSequence = inseq;
        this.m_outSequence = outseq;
        this.m_stepSequence = stepseq;
    }

    /**
     * Decodes a pause state from a row buffer.
     */
    @SuppressWarnings("javadoc")
    public static PauseState createPauseState(ByteOrder order, int numFields, byte[] buffer) {
        final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(order);
        final int[] offsets = RowReaderImplV1.getOffsets(byteBuffer, numFields);
        // The offset++ order must follow the server's column order: name, location, breakpoint,
        // throttle, history, post, in, out, step. This is 9 fields, indices 0 to 8.
        int offset = 0;
        final String name = RowReaderImplV1.getString(offset++, byteBuffer, offsets);
        final String location = RowReaderImplV1.getString(offset++, byteBuffer, offsets);
        final int breakpoint = RowReaderImplV1.getInteger(offset++, byteBuffer, offsets);
        final int throttle = RowReaderImplV1.getInteger(offset++, byteBuffer, offsets);
        final int history = RowReaderImplV1.getInteger(offset++, byteBuffer, offsets);
        final int postSequence = RowReaderImplV1.getInteger(offset++, byteBuffer, offsets);
        final int inSequence = RowReaderImplV1.getInteger(offset++, byteBuffer, offsets);
        final int outSequence = RowReaderImplV1.getInteger(offset++, byteBuffer, offsets);
        final int stepSequence = RowReaderImplV1.getInteger(offset++, byteBuffer, offsets);

        // The constructor takes the fields in the same order they were read here.
        return new PauseState(name, location, breakpoint, throttle, history, postSequence, inSequence, outSequence, stepSequence);
    }

    /**
     * Returns the stream name associated with the pause state.
     * @return the stream name
     */
    public String getName() {
        return this.m_name;
    }

    /**
     * Returns the location associated with the pause state.
     * @return the PauseLocation state
     */
    public PauseLocation getLocation() {
        return this.m_location;
    }

    /**
     * Returns the breakpoint id associated with the pause state.
     * @return the breakpoint id associated with the pause state
     */
    public int getBreakpointId() {
        return this.m_breakpoint;
    }

    /**
     * Returns the throttle size associated with the pause state.
     * @return the throttle size
     */
    public int getThrottleSize() {
        return this.m_throttle;
    }

    /**
     * Returns the history size associated with the pause state.
     * @return the history value
     */
    public int getHistorySize() {
        return this.m_history;
    }

    /**
     * Returns the post sequence position.
     * @return the post sequence position
     */
    public int getPostSequence() {
        return this.m_postSequence;
    }

    /**
     * Returns the incoming sequence position.
     * @return the incoming sequence position
     */
    public int getInSequence() {
        return this.m_inSequence;
    }

    /**
     * Returns the outgoing sequence position.
     * @return the outgoing sequence position
     */
    public int getOutSequence() {
        return this.m_outSequence;
    }


    /**
     * Returns the step sequence position.
     * @return the step sequence position
     */
    public int getStepSequence() {
        return this.m_stepSequence;
    }

    /**
     * Returns the string representation of the PauseState object.
     * @return the string representation
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.m_name).append(':')
          .append(" loc:").append(this.m_location)
          .append(" onbp:").append(this.m_breakpoint)
          .append(" throttle:").append(this.m_throttle)
          .append(" history:").append(this.m_history)
          .append(" postSeq:").append(this.m_postSequence)
          .append(" inSeq:").append(this.m_inSequence)
          .append(" outSeq:").append(this.m_outSequence)
          .append(" stepSeq:").append(this.m_stepSequence);
        return sb.toString();
    }

    final PauseLocation m_location;  // pause location
    final String m_name;             // stream name
    
    final int m_throttle;            // throttle size
    final int m_history;             // history size
    
    final int m_breakpoint;          // breakpoint id
    
    final int m_inSequence;          // incoming sequence number
    final int m_postSequence;        // post sequence number
    final int m_outSequence;         // outgoing sequence number
    final int m_stepSequence;
}
