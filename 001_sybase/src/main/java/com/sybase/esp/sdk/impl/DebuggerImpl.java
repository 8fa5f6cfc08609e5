/*
 * Implements the project debugger by forwarding every call to the shared ProjectGateway instance,
 * tagged with the project token fixed at construction. Run control (pause, resume, wait, step,
 * quiesce) goes through runTraceCommand as a DebuggerCommand plus an optional stream name and a
 * count. Examinations use two calls in order: examineQueueStart fills a map with a cookie, an
 * endianness flag and stream definitions, then examineQueueNext with that cookie fills a second
 * map with a row count, raw byte rows and per-row source indexes. Most examinations share
 * getDebuggerItems, while breakpoints, pause states and variable names decode their own rows.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.debugger.Breakpoint;
import com.sybase.esp.sdk.debugger.Debugger;
import com.sybase.esp.sdk.debugger.DebuggerItem;
import com.sybase.esp.sdk.debugger.PauseState;
import com.sybase.esp.sdk.exception.DebuggerErrorException;
import com.sybase.esp.sdk.internal.ProjectGateway;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Debugger for a given ESP project. Each call is forwarded to {@link ProjectGateway} using the project's token.
 */
public class DebuggerImpl implements Debugger {

	@Override
	public Project getProject() {
		return m_project;
	}

	@Override
	public void startDebugging() throws IOException, DebuggerErrorException {
		// Trace mode is the gateway flag that stopDebugging clears and isTraceModeOn reads back;
		// the pause, step and breakpoint calls below are sent regardless of it.
		ProjectGateway.INSTANCE.setTraceMode(m_token, true);
	}

	@Override
	public void stopDebugging() throws IOException, DebuggerErrorException {
		ProjectGateway.INSTANCE.setTraceMode(m_token, false);
	}

	@Override
	public boolean isTraceModeOn() throws DebuggerErrorException, IOException {
		return ProjectGateway.INSTANCE.getTraceMode(m_token);
	}

	@Override
	public void pause() throws DebuggerErrorException, IOException {
		// The null stream and zero count are the same placeholders used by every command here that
		// targets no stream and takes no count.
		ProjectGateway.INSTANCE.runTraceCommand(m_token, ProjectGateway.DebuggerCommand.PAUSE, null, 0);
	}

	@Override
	public boolean isPaused() throws DebuggerErrorException, IOException {
		// Any nonzero gateway result, negative or positive, makes isPaused return false; only 0
		// means paused.
		int ret = ProjectGateway.INSTANCE.runTraceCommand(m_token, ProjectGateway.DebuggerCommand.IS_PAUSED, null, 0);

        return (ret == 0);
	}

	@Override
	public void resume() throws DebuggerErrorException, IOException {
		ProjectGateway.INSTANCE.runTraceCommand(m_token, ProjectGateway.DebuggerCommand.RUN, null, 0);
	}

	@Override
	public void waitForBreak() throws DebuggerErrorException, IOException {
		ProjectGateway.INSTANCE.runTraceCommand(m_token, ProjectGateway.DebuggerCommand.WAIT, null, 0);
	}

	@Override
	public void resumeAndWaitForBreak() throws DebuggerErrorException, IOException {
		ProjectGateway.INSTANCE.runTraceCommand(m_token, ProjectGateway.DebuggerCommand.RUN_WAIT, null, 0);
	}

	@Override
	public void step(int count) throws DebuggerErrorException, IOException {
		// The same STEP command serves stepStream; passing null as the stream is what makes this
		// the project-wide form. The count is passed through unchecked.
		ProjectGateway.INSTANCE.runTraceCommand(m_token, ProjectGateway.DebuggerCommand.STEP, null, count);
	}

	@Override
	public void stepTransaction(int count) throws DebuggerErrorException, IOException {
		ProjectGateway.INSTANCE.runTraceCommand(m_token, ProjectGateway.DebuggerCommand.STEP_TRANS, null, count);
	}

	@Override
	public void stepStream(String streamName, int count) throws DebuggerErrorException, IOException {
		ProjectGateway.INSTANCE.runTraceCommand(m_token, ProjectGateway.DebuggerCommand.STEP, streamName, count);
	}

	@Override
	public void stepQuiesceStreamAndDescendants(String streamName, int count) throws DebuggerErrorException, IOException {
		// QUIESCE_STREAM covers the named stream and its descendants, QUIESCE_DOWN_STREAMS only
		// the descendants; both take the stream name as the target.
		ProjectGateway.INSTANCE.runTraceCommand(m_token, ProjectGateway.DebuggerCommand.QUIESCE_STREAM, streamName, count);
	}

	@Override
	public void stepQuiesceDescendants(String streamName, int count) throws DebuggerErrorException, IOException {
		ProjectGateway.INSTANCE.runTraceCommand(m_token, ProjectGateway.DebuggerCommand.QUIESCE_DOWN_STREAMS, streamName, count);
	}

	@Override
	public void stepQuiesceDerivedStreams(int count) throws DebuggerErrorException, IOException {
		ProjectGateway.INSTANCE.runTraceCommand(m_token, ProjectGateway.DebuggerCommand.QUIESCE_DERIVED_STREAMS, null, count);
	}

	@Override
	public int setOutputBreakpoint(String streamName, String state, int count) throws IOException, DebuggerErrorException {
		// Input and output breakpoints differ only in the column argument: "" here, "*" for any
		// input column, or a caller-chosen column in the overload below. The returned id is the
		// one deleteBreakpoint and enableBreakpoint expect.
		return ProjectGateway.INSTANCE.addBreakPoint(m_token, streamName, "", state, count);	
	}

	@Override
	public int setInputBreakpoint(String streamName, String state, int count) throws IOException, DebuggerErrorException {
		return ProjectGateway.INSTANCE.addBreakPoint(m_token, streamName, "*", state, count);	
	}

	@Override
	public int setInputBreakpoint(String streamName, String column, String state, int count) throws IOException, DebuggerErrorException {
		return ProjectGateway.INSTANCE.addBreakPoint(m_token, streamName, column, state, count);	
	}

	@Override
	public void deleteBreakpoint(int id) throws IOException, DebuggerErrorException {
		ProjectGateway.INSTANCE.deleteBreakpoint(m_token, id);
	}

	@Override
	public void enableBreakpoint(int id, int count) throws IOException, DebuggerErrorException {
		ProjectGateway.INSTANCE.enableBreakpoint(m_token, id, count);
	}

	@Override
	public Breakpoint[] getBreakpoints() throws IOException, DebuggerErrorException {
		// The start map is filled in place by examineQueueStart; its keys are read back below by
		// name.
		@SuppressWarnings("unchecked")
		Map<String, Object> start = new HashMap<>(); 

		ProjectGateway.INSTANCE.examineQueueStart(m_token, ProjectGateway.ExaminationItem.BREAKPOINTS, null, null, 0, null, start);

		// The cookie ties the following examineQueueNext call to this examination.
		int cookie = (int)start.get("cookie");

		// Only the first stream definition is read, so every breakpoint row is decoded with that
		// definition's column count.
		int len = (int)((Map<?, ?>)(((Object[])(Object[])start.get("streamDefs")))[0]).get("ColNum");
		// A bigEndian value of 0 selects little-endian; any other value selects big-endian.
		ByteOrder byteOrder = ((int)start.get("bigEndian") == 0) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN ;

		@SuppressWarnings("unchecked")
		Map<String, Object> result = new HashMap<>(); 
		// One full batch of up to 4096 rows is read, as for the other examinations.
		ProjectGateway.INSTANCE.examineQueueNext(m_token, cookie, 4096, result);		

		// The array length comes from count but the slots are filled in rows order, so the method
		// relies on rows holding exactly count entries.
		int count = (int)result.get("count");

		Object[] rows = (Object[])(Object[])result.get("rows");

		Breakpoint[] bps = new Breakpoint[count];
		int index = 0;

		Breakpoint bp;
		for (Object row : rows) {
			// Each row is a raw byte array that createBreakpoint decodes using the examination's
			// byte order and column count.
			bp = Breakpoint.createBreakpoint(byteOrder, len, (byte[])(byte[])row);
			bps[index++] = bp;
		}

		return bps;
	}

	@Override
	public void clearBreakpoints() throws IOException, DebuggerErrorException {
		// Breakpoints are listed first and then deleted by id, one listing of at most 4096 at a
		// time, until none remain.
		Breakpoint[] bps = getBreakpoints();

		// Every pass lists again from the start, so the loop ends only once a listing comes back
		// empty; if a deletion does not take effect, the same breakpoint reappears and the loop
		// keeps going.
		while (bps.length > 0) {
			for (Breakpoint bp : bps) {
				deleteBreakpoint(bp.getId()); // one at a time
			}
			bps = getBreakpoints();
		}
	}

	@Override
	public PauseState[] getPauseStates(boolean all, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		@SuppressWarnings("unchecked")
		Map<String, Object> start = new HashMap<>(); 
		// The all flag only chooses between the PAUSE_STATES_ALL and PAUSE_STATES examinations;
		// beginIndex and filter go to the start call, not to the batch fetch.
		ProjectGateway.INSTANCE.examineQueueStart(m_token, all ? ProjectGateway.ExaminationItem.PAUSE_STATES_ALL : ProjectGateway.ExaminationItem.PAUSE_STATES, null, null, beginIndex, filter, start);

		int cookie = (int)start.get("cookie");

		int len = (int)((Map<?, ?>)(((Object[])(Object[])start.get("streamDefs")))[0]).get("ColNum");
		ByteOrder byteOrder = ((int)start.get("bigEndian") == 0) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN ;

		@SuppressWarnings("unchecked")
		Map<String, Object> result = new HashMap<>(); 
		// A negative numRows asks for the default batch of 4096, so -1 gives 4096 and 10 gives 10;
		// zero is passed through as 0.
		ProjectGateway.INSTANCE.examineQueueNext(m_token, cookie, numRows < 0 ? 4096 : numRows, result);		

		int count = (int)result.get("count");

		Object[] rows = (Object[])(Object[])result.get("rows");

		PauseState[] pss = new PauseState[count];
		int index = 0;

		for (Object row : rows) {
			PauseState ps	= PauseState.createPauseState(byteOrder, len, (byte[])(byte[])row);
			pss[index++] = ps;
		}

		return pss;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, String> getVariableNames(String moduleName) throws IOException, DebuggerErrorException {
		Map<String, Object> start = new HashMap<>(); 
		// The module name is the first key; no second key, start index or filter is used for the
		// variable list.
		ProjectGateway.INSTANCE.examineQueueStart(m_token, ProjectGateway.ExaminationItem.VARIABLE_LIST, moduleName, null, 0, null, start);

		int cookie = (int)start.get("cookie");

		int len = (int)((Map<?, ?>)(((Object[])(Object[])start.get("streamDefs")))[0]).get("ColNum");
		ByteOrder byteOrder = ((int)start.get("bigEndian") == 0) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN ;

		Map<String, Object> result = new HashMap<>(); 
		// One full batch of up to 4096 rows is read, as for the other examinations.
		ProjectGateway.INSTANCE.examineQueueNext(m_token, cookie, 4096, result);		

		Object[] rows = (Object[])(Object[])result.get("rows");

		Map<String, String> names = new HashMap<>();

		for (Object row : rows) {
            ByteBuffer bb = ByteBuffer.wrap((byte[])(byte[])row);
            bb.order(byteOrder);
            // Offsets are computed for all len columns of the row; column 0 holds the variable
            // name and column 1 its value, both read as strings.
            int[] offs = RowReaderImplV1.getOffsets(bb, len);

            String name = RowReaderImplV1.getString(0, bb, offs);
            String value = RowReaderImplV1.getString(1, bb, offs);

            // A repeated name overwrites the earlier value, and the returned HashMap has no
            // defined iteration order.
            names.put(name, value);
		}

		return names;
	}

	@Override
	public DebuggerItem[] getVariable(String moduleName, String var) throws IOException, DebuggerErrorException {		
		// With numRows -1, getDebuggerItems fetches one batch of up to 4096 rows starting at 0;
		// the variable name travels as the second key.
		return getDebuggerItems(ProjectGateway.ExaminationItem.VARIABLE, moduleName, var, 0, -1, null);
	}

	@Override
	public DebuggerItem[] getAggregateGroups(String windowName, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		return getDebuggerItems(ProjectGateway.ExaminationItem.AGGREGATION_GROUP, windowName, null, beginIndex, numRows, filter);
	}

	@Override
	public DebuggerItem[] getStoreRows(String windowName, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		return getDebuggerItems(ProjectGateway.ExaminationItem.STORE, windowName, null, beginIndex, numRows, filter);
	}

	@Override
	public DebuggerItem[] getParameter(String name) throws IOException, DebuggerErrorException {
		// Parameters have no owning stream, so the name goes in the second key and the first key
		// is null.
		return getDebuggerItems(ProjectGateway.ExaminationItem.PARAMETER, null, name, 0, -1, null);
	}

	@Override
	public DebuggerItem[] getOutputTransaction(String stream, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		return getDebuggerItems(ProjectGateway.ExaminationItem.OUTPUT_TRANSACTION, stream, null, beginIndex, numRows, filter);
	}

	@Override
	public DebuggerItem[] getOutputRow(String stream, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		return getDebuggerItems(ProjectGateway.ExaminationItem.OUTPUT_ROW, stream, null, beginIndex, numRows, filter);
	}

	@Override
	public DebuggerItem[] getInputTransaction(String stream, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		return getDebuggerItems(ProjectGateway.ExaminationItem.INPUT_TRANSACTION, stream, null, beginIndex, numRows, filter);
	}

	@Override
	public DebuggerItem[] getInputRow(String stream, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		return getDebuggerItems(ProjectGateway.ExaminationItem.INPUT_ROW, stream, null, beginIndex, numRows, filter);
	}

	@Override
	public DebuggerItem[] getQueueRows(String stream, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		return getDebuggerItems(ProjectGateway.ExaminationItem.QUEUE, stream, null, beginIndex, numRows, filter);
	}

	@Override
	public DebuggerItem[] getQueueHead(String stream, int count) throws IOException, DebuggerErrorException {
		// The count becomes the second key as a decimal string, so 5 is sent as "5"; no start
		// index or filter applies.
		String skey = String.valueOf(count);
		return getDebuggerItems(ProjectGateway.ExaminationItem.QUEUE_HEAD, stream, skey, 0, -1, null);
	}

	@Override
	public DebuggerItem[] getQueueTail(String stream, int count) throws IOException, DebuggerErrorException {
		String skey = String.valueOf(count);
		return getDebuggerItems(ProjectGateway.ExaminationItem.QUEUE_TAIL, stream, skey, 0, -1, null);
	}

	@Override
	public DebuggerItem[] getBadRows(String stream, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		return getDebuggerItems(ProjectGateway.ExaminationItem.BAD_ROWS, stream, null, beginIndex, numRows, filter);
	}


	@Override
	public DebuggerItem[] getBadRowReasons(String stream, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		return getDebuggerItems(ProjectGateway.ExaminationItem.BAD_ROW_REASONS, stream, null, beginIndex, numRows, filter);
	}


	@Override
	public int getHistorySize(String stream) throws IOException, DebuggerErrorException {
		return ProjectGateway.INSTANCE.getHistorySize(m_token, stream);
	}


	@Override
	public void setHistorySize(String stream, int size) throws IOException, DebuggerErrorException {
		ProjectGateway.INSTANCE.setHistorySize(m_token, stream, size);
	}


	/**
	 * Throttle size is not supported here: both this getter and its setter always throw
	 * UnsupportedOperationException.
	 */
	public int getThrottleSize(String stream) {
		throw new UnsupportedOperationException();
	}


	public void setThrottleSize(String stream, int size) {
		throw new UnsupportedOperationException();
	}

	// ---- History ----

	@Override
	public DebuggerItem[] getHistory(String stream, HistoryType type, int beginIndex,	int numRows, String filter) throws IOException, DebuggerErrorException {
		// The switch maps each HistoryType to its examination; a null type throws
		// NullPointerException at the switch, and a type matching no case would leave eit null for
		// getDebuggerItems.
		ProjectGateway.ExaminationItem eit = null;

		switch (type) {
		case INPUT_HISTORY:
			eit = ProjectGateway.ExaminationItem.INPUT_HISTORY;
			break;
		case OUTPUT_HISTORY:
			eit = ProjectGateway.ExaminationItem.OUTPUT_HISTORY;
			break;
		case COMBINED_HISTORY:
			eit = ProjectGateway.ExaminationItem.HISTORY;
			break;
		}

		return getDebuggerItems(eit, stream, null, beginIndex, numRows, filter);
	}


	@Override
	public DebuggerItem[] getHistoryAt(String stream, HistoryType type, int index) throws IOException, DebuggerErrorException {
		ProjectGateway.ExaminationItem eit = null;

		switch (type) {
		case INPUT_HISTORY:
			eit = ProjectGateway.ExaminationItem.LATEST_INPUT_HISTORY;
			break;
		case OUTPUT_HISTORY:
			eit = ProjectGateway.ExaminationItem.LATEST_OUTPUT_HISTORY;
			break;
		case COMBINED_HISTORY:
			eit = ProjectGateway.ExaminationItem.LATEST_HISTORY;
			break;
		}

		return getDebuggerItems(eit, stream, null, index, -1, null);
	}


	@Override
	public DebuggerItem[] getReverseHistoryAt(String stream, HistoryType type, int index) throws IOException, DebuggerErrorException {
		ProjectGateway.ExaminationItem eit = null;

		switch (type) {
		case INPUT_HISTORY:
			eit = ProjectGateway.ExaminationItem.EARLIEST_INPUT_HISTORY;
			break;
		case OUTPUT_HISTORY:
			eit = ProjectGateway.ExaminationItem.EARLIEST_OUTPUT_HISTORY;
			break;
		case COMBINED_HISTORY:
			eit = ProjectGateway.ExaminationItem.EARLIEST_HISTORY;
			break;
		}

		return getDebuggerItems(eit, stream, null, index, -1, null);
	}


	@Override
	public DebuggerItem[] getLastTransaction(String stream, HistoryType type) throws IOException, DebuggerErrorException {
		ProjectGateway.ExaminationItem eit = null;

		switch (type) {
		case INPUT_HISTORY:
			eit = ProjectGateway.ExaminationItem.LAST_INPUT_TRANSACTION;
			break;
		case OUTPUT_HISTORY:
			eit = ProjectGateway.ExaminationItem.LAST_OUTPUT_TRANSACTION;
			break;
		case COMBINED_HISTORY:
			eit = ProjectGateway.ExaminationItem.LAST_TRANSACTION;
			break;
		}

		// The last-transaction examinations always start at 0 with the default 4096-row batch.
		return getDebuggerItems(eit, stream, null, 0, -1, null);
	}

	// ---- Fact Space Items -----
	@Override
	public DebuggerItem[] getPatternStreamStates(String stream, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		// The ranged pattern queries page with beginIndex and numRows; the "At" variants below use
		// the same examination items but pass the index as a string key from position 0.
		return getDebuggerItems(ProjectGateway.ExaminationItem.STATES, stream, null, beginIndex, numRows, filter);
	}
	
	@Override
	public DebuggerItem[] getPatternStreamBindings(String stream, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		return getDebuggerItems(ProjectGateway.ExaminationItem.BINDINGS, stream, null, beginIndex, numRows, filter);
	}
	
	@Override
	public DebuggerItem[] getPatternStreamEvents(String stream, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		return getDebuggerItems(ProjectGateway.ExaminationItem.EVENTS, stream, null, beginIndex, numRows, filter);
	}
	
	@Override
	public DebuggerItem[] getPatternStreamExpects(String stream, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {
		return getDebuggerItems(ProjectGateway.ExaminationItem.EXPECT, stream, null, beginIndex, numRows, filter);
	}

	@Override
	public DebuggerItem[] getPatternStreamStatesAt(String stream, int index) throws IOException, DebuggerErrorException {
		// The index travels as the second key, so index 3 is sent as "3"; paging is fixed at start
		// 0 with the default batch.
		String skey = String.valueOf(index);
		return getDebuggerItems(ProjectGateway.ExaminationItem.STATES, stream, skey, 0, -1, null);
	}
	
	@Override
	public DebuggerItem[] getPatternStreamBindingsAt(String stream, int index) throws IOException, DebuggerErrorException {
		String skey = String.valueOf(index);
		return getDebuggerItems(ProjectGateway.ExaminationItem.BINDINGS, stream, skey, 0, -1, null);
	}
	
	@Override
	public DebuggerItem[] getPatternStreamEventsAt(String stream, int index) throws IOException, DebuggerErrorException {
		String skey = String.valueOf(index);
		return getDebuggerItems(ProjectGateway.ExaminationItem.EVENTS, stream, skey, 0, -1, null);
	}
	
	@Override
	public DebuggerItem[] getPatternStreamExpectsAt(String stream, int index) throws IOException, DebuggerErrorException {
		String skey = String.valueOf(index);
		return getDebuggerItems(ProjectGateway.ExaminationItem.EXPECT, stream, skey, 0, -1, null);
	}

	// -- END Public API ----

	DebuggerImpl(ProjectImpl p, int token) {
        // The token stays fixed for the life of this instance and is sent with every gateway call.
        m_project = p;
        m_token = token;
	}

	// ---- IMPLEMENTATION ----
	@SuppressWarnings("unchecked")
	DebuggerItem[] getDebuggerItems(ProjectGateway.ExaminationItem extype, String key1, String skey2, int beginIndex, int numRows, String filter) throws IOException, DebuggerErrorException {		
		// Unlike the breakpoint and pause-state readers, this path reads per-row source indexes,
		// so one result can mix rows from several stream definitions, each decoded with its own
		// column names and types.
		Map<String, Object> start = new HashMap<>(); 

		// start the examination
		ProjectGateway.INSTANCE.examineQueueStart(m_token, extype, key1, skey2, beginIndex, filter, start);

		// get what we need to iterate
		
		ByteOrder bo = (int)start.get("bigEndian") == 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN ;

		// Each entry of streamDefs is a map whose "name", "ColNames" and "ColTypes" describe one
		// row layout.
		Object[] streamDefs = (Object[])(Object[])start.get("streamDefs");
		int cookie = (int)start.get("cookie");

		// get requested number of rows
		Map<String, Object> result = new HashMap<>(); 
		// A negative numRows becomes the default 4096-row batch; any other value, including 0, is
		// the requested batch size.
		ProjectGateway.INSTANCE.examineQueueNext(m_token, cookie, numRows < 0 ? 4096 : numRows, result);		

		int count = (int)result.get("count");

		Object[] rows = (Object[])(Object[])result.get("rows");
		Object[] srcIdx = (Object[])(Object[])result.get("srcIdx");


		DebuggerItem[] items = new DebuggerItem[count];
		int index = 0;

		for (Object row : rows) {
			// srcIdx[index] picks the definition for the row at the same position; with srcIdx {0,
			// 1, 0} the first and third rows use the first definition and the second row the
			// second.
			Map<String, Object> sdef = (Map<String, Object>) streamDefs[(int)srcIdx[index]];
			Object[] cnames = (Object[])sdef.get("ColNames");
			Object[] ctypes = (Object[])sdef.get("ColTypes");

			String name = 	(String)sdef.get("name");

			// The item kind is the enum constant's name, such as "BAD_ROWS"; the legacy money
			// precision is read from the project's current deployment for every row.
			DebuggerItem dbgItem	= com.sybase.esp.sdk.debugger.DebuggerItem.createDebuggerItem(extype.name(), name, cnames, ctypes, bo, (byte[])(byte[])row, m_project.getCurrentDeployment().getLegacyMoneyPrecision());
			items[index++] = dbgItem;
		} 


		return items;
	}


	/**
	 * Both fields are final, set only by the constructor.
	 */
	final ProjectImpl m_project;
	final int m_token; 
}
