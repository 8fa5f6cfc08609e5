package com.sybase.esp.sdk.adapter;

import com.sybase.esp.sdk.Project;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * Use this interface to manage input and output adapters.  Specifically, use it to get the state or
 * change the state of input and output adapters.
 * 
 *
 */
public interface AdapterController {
	
	/**
	 * Enumeration of adapter states
	 * 
	 *
	 */
	public enum State {
		/**
		 * The codes match the ordinals, but parseInt maps them explicitly, so reordering the
		 * constants would not change the wire codes.
		 */
		READY(0), INITIAL(1), CONTINUOUS(2), IDLE(3), DONE(4), DEAD(5);
		
		State(int code) {
			m_code = code;
		}
		
		public int code() {
			return m_code;
		}

		/**
		 * Parses the passed code to find the corresponding state.
		 * 
		 * @param code
		 *            corresponding to the state.
		 * @return state corresponding to the code.
		 * @throws IllegalArgumentException
		 *             if the code does not match any of the known states.
		 */
		public static State parseInt(int code) {
			// Codes outside 0 to 5 throw IllegalArgumentException rather than returning null.
			switch (code) {
			case 0:
				return READY;
			case 1:
				return INITIAL;
			case 2:
				return CONTINUOUS;
			case 3:
				return IDLE;
			case 4:
				return DONE;
			case 5:
				return DEAD;
			default:
				throw new IllegalArgumentException("Invalid opcode");
			}
		}

		int m_code;
	};

    /**
     * Returns the project that was used to create this object.
     */
    public Project getProject();

    /**
     * Start an input or output adapter (that is not running already).
     * 
     * @param adapterName The name of the adapter
     * @throws IOException if an I/O error occurred
     */
    public void startAdapter(String adapterName) throws IOException;

    /**
     * Stop an input or output adapter that is running.
     * @param adapterName Name of the adapter
     * @throws IOException if an I/O error occurred
     */
    public void stopAdapter(String adapterName) throws IOException;
    
    /**
     * Get the state of the adapter.
     * @param adapterName Name of the adapter
     * @return The state of the adapter
     * @throws IOException if an I/O error occurred
     */
    public State getAdapterState(String adapterName) throws IOException;

    /**
     * Gets the adapter properties.
     * @param adapterName Name of the adapter
     * @return A hash of properties as key-value pairs.
     * @throws IOException if an I/O error occurred
     */
    public HashMap getAdapterProps(String adapterName) throws IOException;
    
    /**
     * Fills out the list of adapter names.
     * @param adapterType Type of adapter to get names for
     * @param names The list of names added that is returned
     * @throws IOException if an I/O error occurred
     */
    public void getAdapterNames(String adapterType, List<String> names) throws IOException;
}
