package com.sybase.esp.sdk.adapter;

import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.exception.ServerErrorException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

/**
 * Interface used to perform data source discovery.
 */
public interface Discovery 
{
	/**
	 * @return A list of adapter type information
	 * @throws IOException
	 * @throws ServerErrorException
	 * @throws LoginException 
	 */
    public List<AdapterTypeInfo> getAdapterTypes() throws IOException, ServerErrorException, LoginException;
    
    /**
     * Get AdapterInfo for an adapter
     * @param adapterType
     * @return AdapterInfo
     * @throws IOException
     * @throws ServerErrorException
     * @throws LoginException 
     */
    public AdapterInfo getAdapterInfo(String adapterType) throws IOException, ServerErrorException, LoginException;

	/**
	 * @param adapterType
	 * @param parameters
	 * @return A map keyed by connector capability with a boolean as the value.
	 * @throws IOException
	 * @throws ServerErrorException
	 * @throws LoginException 
	 */
    public Map<AdapterCapability, Boolean> getCapabilities(String adapterType, Map<String, Object> parameters) 
            throws IOException, ServerErrorException, LoginException;

    /**
     * Get names of all schemas
     * @param adapterType
     * @param parameters
     * @return list of schema names
     * @throws IOException
     * @throws ServerErrorException
     * @throws LoginException 
     */
    public List<String> getSchemaNames(String adapterType, Map<String, Object> parameters) throws IOException, ServerErrorException, LoginException;
    
    /**
     * Get table names or all tables within a schema
     * @param adapterType
     * @param parameters
     * @param schemaName Schema to get all tables for
     * @return list of table names
     * @throws IOException
     * @throws ServerErrorException
     * @throws LoginException 
     */
    public List<String> getTableNames(String adapterType, Map<String, Object> parameters, String schemaName) throws IOException, ServerErrorException, LoginException;
    
    
    /**
     * Get table schema for a table
     * @param adapterType
     * @param parameters
     * @param schemaName
     * @param tableName
     * @return schema
     * @throws IOException
     * @throws ServerErrorException
     * @throws LoginException 
     */
    public Schema getTableDefinition(String adapterType, Map<String, Object> parameters, String schemaName, String tableName) 
            throws IOException, ServerErrorException, LoginException;

    
    /**
     * Create table for a table schema
     * @throws IOException
     * @throws ServerErrorException
     * @throws LoginException 
     */
    public void createTable(String adapterType, Map<String, Object> parameters, String tableName, String schemaName,
    		   List<String> columnNames, List<String> columnTypes,
               List<Boolean> columnKeys, boolean replaceExistingTable, boolean flagCreateAsTemp) 
    throws IOException, ServerErrorException, LoginException;
    
    /**
     * Create table for an adapter with the specified schema.
     * @throws IOException
     * @throws ServerErrorException
     * @throws LoginException 
     */
    public void createTable(String adapterType, Map<String, Object> parameters, String tableName, String schemaName,
               Schema schema, boolean replaceExistingTable, boolean flagCreateAsTemp) 
    throws IOException, ServerErrorException, LoginException;
    
}
