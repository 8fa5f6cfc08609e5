package com.sybase.esp.sdk.adapter;

/**
 * 
 * Information on adapter
 * 
 *
 */
public interface AdapterTypeInfo 
{
    /**
     * Type of adapter.
     */
    enum Type
    {
    	/**
    	 * Gives the user information on input adapter type support.
    	 */
        input, 
        /**
         * Gives the user information on output adapter type support.
         */
        output,
    }
    
    /**
     * Get name of adapter type
     * @return the name
     */
    public String getName();

    /**
     * Get the {@link Type} of the adapter
     * @return the adapter type
     */
    public Type getType();

    
    /**
     * Get label for adapter - suitable for display
     * @return The label or null
     */
    public String getLabel();

    /**
     * Get description of adapter type.
     * @return The description or null
     */
    public String getDescription();
    
    /**
     * Whether esp server requires a connection to query for capabilities.
     * @return Whether this facility is available
     */
    public boolean isConnRequiredForCapabilities();
}
