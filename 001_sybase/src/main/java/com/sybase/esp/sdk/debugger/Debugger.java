package com.sybase.esp.sdk.debugger;

import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.exception.DebuggerErrorException;

import java.io.IOException;
import java.util.Map;

/**
 * The Debugger interface is used to manage a debugging session on a project.
 * <p>
 * A debugger allows a user to set breakpoints on input streams as well as output streams, to pause and step the data flow
 * and to inspect the state of streams using {@link DebuggerItem}s.
 * <p>
 * The current state of all breakpoints can be fetched using {@link #getBreakpoints()}.
 */
public interface Debugger {

  /**
   * Used internally for debugging streams.
   */
  static final int DEBUGGER_FETCH_LIMIT = 4096;

  /**
   * Returns the project this debugger belongs to.
   * 
   * @return the project
   */
  public Project getProject();

  /**
   * Starts debugging session.
   * 
   * @see #stopDebugging()
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public void startDebugging() throws IOException, DebuggerErrorException;

  /**
   * Stops debugging session.
   * 
   * @see #startDebugging()
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public void stopDebugging() throws IOException, DebuggerErrorException;

  /**
   * Returns whether trace mode is on.
   * 
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public boolean isTraceModeOn() throws IOException, DebuggerErrorException;

  /**
   * Pauses the data flow.
   * 
   * @see #isPaused()
   * @see #resume()
   * @see #waitForBreak()
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @throws IOException
   *           Thrown if there are network problems.
   */
  public void pause() throws DebuggerErrorException, IOException;

  /**
   * Checks whether the data flow is paused or not.
   * 
   * @see #pause()
   * @see #resume()
   * @see #waitForBreak()
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @throws IOException
   *           Thrown if there are network problems.
   */
  public boolean isPaused() throws DebuggerErrorException, IOException;

  /**
   * Resumes the paused data flow.
   * 
   * @see #isPaused()
   * @see #pause()
   * @see #waitForBreak()
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @throws IOException
   *           Thrown if there are network problems.
   */
  public void resume() throws DebuggerErrorException, IOException;

  /**
   * Waits until the data flow stops.
   * 
   * @see #resume()
   * @see #isPaused()
   * @see #pause()
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @throws IOException
   *           Thrown if there are network problems.
   */
  public void waitForBreak() throws DebuggerErrorException, IOException;

  /**
   * Resumes and then waits until the data flow stops.
   * 
   * @see #resume()
   * @see #isPaused()
   * @see #pause()
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @throws IOException
   *           Thrown if there are network problems.
   */
  public void resumeAndWaitForBreak() throws DebuggerErrorException, IOException;

  /**
   * Steps through a number of rows.
   * 
   * @see #stepTransaction(int)
   * @see #stepStream(String, int)
   * @param numRowsToStepThrough
   *          the number of rows to step through
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public void step(int numRowsToStepThrough) throws DebuggerErrorException, IOException;

  /**
   * Steps through a number of transactions.
   * 
   * @see #step(int)
   * @see #stepStream(String, int)
   * @param numRowsToStepThrough
   *          the number of transactions to step through
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public void stepTransaction(int numRowsToStepThrough) throws DebuggerErrorException, IOException;

  /**
   * Steps through a stream.
   * 
   * @see #step(int)
   * @see #stepTransaction(int)
   * @param streamName
   *          the name of the stream on which we step
   * @param numRowsToStepThrough
   *          the number of rows to step through
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public void stepStream(String streamName, int numRowsToStepThrough) throws DebuggerErrorException, IOException;

  /**
   * Steps through a stream and its descendants, i.e. the streams derived from it.
   * 
   * @see #step(int)
   * @see #stepTransaction(int)
   * @param streamName
   *          the name of the stream on which we step
   * @param numRowsToStepThrough
   *          the number of rows to step through
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public void stepQuiesceStreamAndDescendants(String streamName, int numRowsToStepThrough) throws DebuggerErrorException,
      IOException;

  /**
   * Steps through a stream's descendants, i.e. the streams derived from it. The stream itself is <b>not</b> included in
   * this step.
   * 
   * @see #step(int)
   * @see #stepTransaction(int)
   * @param streamName
   *          the name of the stream on which we step
   * @param numRowsToStepThrough
   *          the number of rows to step through
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public void stepQuiesceDescendants(String streamName, int numRowsToStepThrough) throws DebuggerErrorException, IOException;

  /**
   * Steps through the derived streams.
   * 
   * @see #step(int)
   * @see #stepTransaction(int)
   * @see #stepStream(String, int)
   * @param numRowsToStepThrough
   *          the number of rows to step through
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public void stepQuiesceDerivedStreams(int numRowsToStepThrough) throws DebuggerErrorException, IOException;

  /**
   * An enum nested in an interface is implicitly public and static. getHistory and its siblings
   * take it to choose input, output or both.
   */
  enum HistoryType {
    INPUT_HISTORY,
    OUTPUT_HISTORY,
    COMBINED_HISTORY
  };

  /* *********************************************************************
   * BREAKPOINTS
   * ********************************************************************* */
  /**
   * Sets an output breakpoint.
   * 
   * @see #setInputBreakpoint(String, String, int)
   * @param outputStreamName
   *          the name of the stream on which this breakpoint is defined
   * @param expression
   *          the ESP expression
   * @param interval
   *          the number of rows to pass before sending a notification, set to 0 to disable breakpoint.
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return the breakpoint id
   */
  public int setOutputBreakpoint(String outputStreamName, String expression,
      int interval) throws IOException, DebuggerErrorException;

  /**
   * Sets a general input breakpoint.
   * 
   * @see #setOutputBreakpoint(String, String, int)
   * @param inputStreamName
   *          the name of the stream on which this breakpoint is defined
   * @param expression
   *          the ESP expression
   * @param interval
   *          the number of rows to pass before sending a notification, set to 0 to disable breakpoint.
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return the breakpoint id
   */
  public int setInputBreakpoint(String inputStreamName, String expression, int interval) throws IOException,
      DebuggerErrorException;

  /**
   * Sets a derived input breakpoint.
   * 
   * @see #setInputBreakpoint(String, String, int)
   * @see #setOutputBreakpoint(String, String, int)
   * @param inputStreamName
   *          the name of the stream on which this breakpoint is defined
   * @param origin
   *          the origin of the breakpoint
   * @param expression
   *          the ESP expression
   * @param interval
   *          the number of rows to pass before sending a notification, set to 0 to disable breakpoint.
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return the breakpoint id
   */
  public int setInputBreakpoint(String inputStreamName, String origin, String expression,
      int interval) throws IOException, DebuggerErrorException;

  /**
   * Deletes a breakpoint.
   * 
   * @see #enableBreakpoint(int, int)
   * @param id
   *          the id of the breakpoint to remove
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public void deleteBreakpoint(int id) throws IOException, DebuggerErrorException;

  /**
   * Enables a breakpoint with the given interval.
   * 
   * @see #deleteBreakpoint(int)
   * @param id
   *          the id of the breakpoint to enable
   * @param interval
   *          the interval of the breakpoint
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public void enableBreakpoint(int id, int interval) throws IOException, DebuggerErrorException;

  /**
   * Gets an array of all breakpoints.
   * 
   * @see #clearBreakpoints()
   * @see #setInputBreakpoint(String, String, String, int)
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array of all breakpoints.
   */
  public Breakpoint[] getBreakpoints() throws IOException, DebuggerErrorException;

  /**
   * Clears all breakpoints.
   * 
   * @see #getBreakpoints()
   * @see #setInputBreakpoint(String, String, String, int)
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public void clearBreakpoints() throws IOException, DebuggerErrorException;

  /**
   * 
   * Fetches the current pause states.
   * 
   * @param onlyPaused
   *          whether to fetch only paused states
   * @param index
   *          the index of the first object to return
   * @param count
   *          the number of objects to return
   * @param filter
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array pause states.
   */
  public PauseState[] getPauseStates(boolean onlyPaused, int index, int count, String filter) throws IOException,
      DebuggerErrorException;

  /**
   * Fetches a stream variable.
   * 
   * @param streamName
   *          the name of the stream
   * @param variableName the variable name
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return the items corresponding to the request
   */
  public DebuggerItem[] getVariable(String streamName, String variableName) throws IOException, DebuggerErrorException;

  /**
   * Returns the variable names of a stream.
   * 
   * @param streamName
   *          the name of the stream
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return a map of the stream's variables
   */
  public Map<String, String> getVariableNames(String streamName) throws IOException,
      DebuggerErrorException;

  /**
   * Fetches the states of a pattern stream.
   * 
   * @see #getPatternStreamBindings(String, int, int, String)
   * @see #getPatternStreamEvents(String, int, int, String)
   * @param streamName
   *          the name of the stream
   * @param index
   *          index of the first item to return
   * @param count
   *          number of items to return
   * @param filter
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array of states for the requested pattern stream
   */
  public DebuggerItem[] getPatternStreamStates(String streamName,
      int index, int count, String filter) throws IOException, DebuggerErrorException;

  /**
   * Fetches the bindings of a pattern stream.
   * 
   * @see #getPatternStreamStates(String, int, int, String)
   * @see #getPatternStreamEvents(String, int, int, String)
   * @param streamName
   *          the name of the stream
   * @param index
   *          index of the first item to return
   * @param count
   *          number of items to return
   * @param filter
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array of all current bindings
   */
  public DebuggerItem[] getPatternStreamBindings(String streamName,
      int index, int count, String filter) throws IOException, DebuggerErrorException;

  /**
   * Fetches the events of a pattern stream.
   * 
   * @see #getPatternStreamBindings(String, int, int, String)
   * @see #getPatternStreamStates(String, int, int, String)
   * @param streamName
   *          the name of the stream
   * @param index
   *          index of the first item to return
   * @param count
   *          number of items to return
   * @param filter
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding the events
   */
  public DebuggerItem[] getPatternStreamEvents(String streamName,
      int index, int count, String filter) throws IOException, DebuggerErrorException;

  /**
   * Fetches the pending expectations of a pattern stream.
   * 
   * @param streamName
   *          the name of the stream
   * @param index
   *          index of the first item to return
   * @param count
   *          number of items to return
   * @param filter
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array of all pending expectations
   */
  public DebuggerItem[] getPatternStreamExpects(String streamName,
      int index, int count, String filter) throws IOException, DebuggerErrorException;

  /**
   * Fetches the states of a pattern stream at a history index.
   * 
   * @see #getPatternStreamBindingsAt(String, int)
   * @see #getPatternStreamEventsAt(String, int)
   * @param streamName
   *          the name of the stream
   * @param index index of the history
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array of states for the requested pattern stream
   */
  public DebuggerItem[] getPatternStreamStatesAt(String streamName, int index) throws IOException, DebuggerErrorException;

  /**
   * Fetches the bindings of a pattern stream at a history index.
   * 
   * @see #getPatternStreamStatesAt(String, int)
   * @see #getPatternStreamEventsAt(String, int)
   * @param streamName
   *          the name of the stream
   * @param index index of the history
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array of the bindings
   */
  public DebuggerItem[] getPatternStreamBindingsAt(String streamName, int index) throws IOException, DebuggerErrorException;

  /**
   * Fetches the events of a pattern stream at a history index.
   * 
   * @see #getPatternStreamBindingsAt(String, int)
   * @see #getPatternStreamStatesAt(String, int)
   * @param streamName
   *          the name of the stream
   * @param index index of the history
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding the events
   */
  public DebuggerItem[] getPatternStreamEventsAt(String streamName, int index) throws IOException, DebuggerErrorException;

  /**
   * Fetches the pending expectations of a pattern stream at a history index.
   * 
   * @param streamName
   *          the name of the stream
   * @param index index of the history
   * 
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array of all pending expectations
   */
  public DebuggerItem[] getPatternStreamExpectsAt(String streamName, int index) throws IOException, DebuggerErrorException;

  /* *********************************************************************
   * DERIVED STREAMS
   * ********************************************************************* */

  /**
   * Fetches a set of aggregate groups of a stream.
   * 
   * @param streamName
   *          the name of the stream
   * @param index
   *          index of the first item to return
   * @param count
   *          the number of items to return
   * @param filter
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding the returned groups
   */
  public DebuggerItem[] getAggregateGroups(String streamName, int index, int count, String filter) throws IOException,
      DebuggerErrorException;

  /**
   * Fetches a set of rows from a stream's store.
   * 
   * @param streamName
   *          the name of the stream
   * @param index
   *          index of the first item to return
   * @param count
   *          number of items to return
   * @param filter
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding all the returned store rows
   */
  public DebuggerItem[] getStoreRows(String streamName, int index, int count, String filter) throws IOException,
      DebuggerErrorException;

  /**
   * Fetches a parameter.
   * 
   * @param parameterName the name of the parameter
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return the items corresponding to the requested parameter
   */
  public DebuggerItem[] getParameter(String parameterName) throws IOException, DebuggerErrorException;

  /**
   * Fetches a set of rows of the output transaction of a stream.
   * 
   * @param streamName
   *          the name of the stream
   * @param index index of the first item to return
   * @param count
   *          number of items to return
   * @param detail
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding all the returned rows
   */
  public DebuggerItem[] getOutputTransaction(String streamName, int index,
      int count, String detail) throws IOException, DebuggerErrorException;

  /**
   * Fetches a set of output rows of a stream.
   * 
   * @param streamName
   *          the name of the stream
   * @param index index of the first item to return
   * @param count
   *          number of items to return
   * @param detail
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding all the returned rows
   */
  public DebuggerItem[] getOutputRow(String streamName, int index, int count, String detail) throws IOException,
      DebuggerErrorException;

  /**
   * Fetches a set of rows of the input transaction of a stream.
   * 
   * @param streamName
   *          the name of the stream
   * @param index index of the first item to return
   * @param count
   *          number of items to return
   * @param filter
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding all the returned rows
   */
  public DebuggerItem[] getInputTransaction(String streamName, int index,
      int count, String filter) throws IOException, DebuggerErrorException;

  /**
   * Fetches a set of input rows of a stream.
   * 
   * @param streamName
   *          the name of the stream
   * @param index index of the first item to return
   * @param count
   *          number of items to return
   * @param filter
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding all the returned rows
   */
  public DebuggerItem[] getInputRow(String streamName, int index, int count, String filter) throws IOException,
      DebuggerErrorException;

  /**
   * Fetches a set of rows from a stream's queue.
   * 
   * @param streamName
   *          the name of the stream
   * @param index
   *          index of the first item to return
   * @param count
   *          number of items to return
   * @param filter
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding all the returned rows
   */
  public DebuggerItem[] getQueueRows(String streamName, int index, int count, String filter) throws IOException,
      DebuggerErrorException;

  /**
   * Fetches a number of elements at the head of a stream's queue.
   * 
   * @param streamName
   *          the name of the stream
   * @param count
   *          number of items to return
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding all the returned rows
   */
  public DebuggerItem[] getQueueHead(String streamName, int count) throws IOException, DebuggerErrorException;

  /**
   * Fetches a number of elements at the tail of a stream's queue.
   * 
   * @param streamName
   *          the name of the stream
   * @param count
   *          number of items to return
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding all the returned rows
   */
  public DebuggerItem[] getQueueTail(String streamName, int count) throws IOException, DebuggerErrorException;

  /* *********************************************************************
   * BAD ROWS
   * ********************************************************************* */
  /**
   * Fetches a set of bad rows of a stream.
   * 
   * @param streamName
   *          the name of the stream
   * @param index
   *          index of the first item to return
   * @param count
   *          number of items to return
   * @param filter
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding all the returned rows
   */
  public DebuggerItem[] getBadRows(String streamName, int index, int count, String filter) throws IOException,
      DebuggerErrorException;

  /**
   * Fetches the reasons for a set of bad rows of a stream.
   * 
   * @param streamName
   *          the name of the stream
   * @param index
   *          index of the first item to return
   * @param count
   *          number of items to return
   * @param filter
   *          a filter matching the result
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding all the returned reasons
   */
  public DebuggerItem[] getBadRowReasons(String streamName, int index, int count, String filter) throws IOException,
      DebuggerErrorException;

  /**
   * Returns the history size of a stream.
   * 
   * @see #setHistorySize(String, int)
   * @param streamName
   *          the name of the stream
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   * @return the current history size
   */
  public int getHistorySize(String streamName) throws IOException, DebuggerErrorException;

  /**
   * Sets the history size of a stream.
   * 
   * @see #getHistorySize(String)
   * @param streamName
   *          the name of the stream
   * @param historySize
   *          number of items to keep in the stream's history
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public void setHistorySize(String streamName, int historySize) throws IOException, DebuggerErrorException;

  /**
   * Fetches a set of rows from a stream's history.
   * 
   * @param streamName
   *          the name of the stream
   * @param historyType
   *          this enumeration is used to distinguish between input and output sources
   * @param index
   *          index of the first item to return
   * @param count
   *          number of items to return
   * @param filter
   *          predicate based row selection criteria
   * 
   * @throws IOException Thrown if there are network problems.
   * @throws DebuggerErrorException Thrown if there are errors due to the internal state of the Debugger.
   * @return an array holding all the returned rows
   */
  public DebuggerItem[] getHistory(String streamName, HistoryType historyType,
      int index, int count, String filter) throws IOException, DebuggerErrorException;

  /**
   * Fetches a row from a stream's history at the given index.
   * 
   * @param streamName
   *          the name of the stream
   * @param historyType
   *          this enumeration is used to distinguish between input and output sources
   * @param index
   *          index of the row to fetch
   * @return an array holding the returned rows
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public DebuggerItem[] getHistoryAt(String streamName, HistoryType historyType, int index) throws IOException,
      DebuggerErrorException;

  /**
   * Fetches a row from a stream's history at the given index, counted in reverse.
   * 
   * @param streamName
   *          the name of the stream
   * @param historyType
   *          this enumeration is used to distinguish between input and output sources
   * @param index
   *          index of the row to fetch
   * @return an array holding the returned rows
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public DebuggerItem[] getReverseHistoryAt(String streamName, HistoryType historyType,
      int index) throws IOException, DebuggerErrorException;

  /**
   * Fetches the rows of the last transaction from a stream's history.
   * 
   * @param streamName
   *          the name of the stream
   * @param historyType
   *          this enumeration is used to distinguish between input and output sources
   * @return an array holding all the returned rows
   * @throws IOException
   *           Thrown if there are network problems.
   * @throws DebuggerErrorException
   *           Thrown if there are errors due to the internal state of the Debugger.
   */
  public DebuggerItem[] getLastTransaction(String streamName, HistoryType historyType)
      throws IOException, DebuggerErrorException;
}
