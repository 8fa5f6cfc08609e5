package com.sybase.esp.cluster.plugins.servicetypes.adapter;

import com.sybase.esp.cluster.Services;

import java.util.Map;

/**
 * Contract for the adapter discovery RPCs. The string constants are the keys of the request and
 * response maps, so renaming one changes the wire format for every caller. Each method takes the
 * decoded request struct and returns a response map built by the implementation.
 */
public interface DiscoveryService {

    /**
     * Pass the discover argument as is to the adapter for discovery
     */
    public static final String DISCOVERY_ARGS = "discoveryArgs";

    /**
     * adapterType returned as a string
     */
    public static final String ADAPTER_TYPE = "adapterType";

    /**
     * Boolean, if true, the adapter supports discovery of tables
     */
    public static final String CAN_DISCOVER = "canDiscover";

    /**
     * Top level return attribute for reporting a list of adapter types
     */
    public static final String ADAPTER_LIST = "adapterList";

    /**
     * Contains a struct of adapter configuration
     */
    public static final String ADAPTER_INFO = "adapterInfo";

    /**
     * Array of String containing table names
     */
    public static final String TABLE_NAMES = "tableNames";

    /**
     * String containing a table name
     */
    public static final String TABLE_NAME = "tableName";

    /**
     * String containing a schema name
     */
    public static final String SCHEMA_NAME = "schemaName";

    /**
     * String, the esp_home directory containing the cnxml files
     */
    public static final String ESP_HOME = "ESP_HOME";

    /**
     * Array of String containing schema names
     */
    public static final String SCHEMA_NAMES = "schemaNames";

    /**
     * returns boolean, True if adapter supports keys
     */
    public static final String SUPPORTS_KEYS = "supportsKeys";

    /**
     * returns boolean, True if adapter supports schemas
     */
    public static final String SUPPORTS_SCHEMAS = "supportsSchemas";

    /** RPC Table definition key value */
    public static final String TABLE_DEFINITION = "tableDefinition";

    /** array of strings */
    public static final String FIELDS = "fields";

    /** array of booleans */
    public static final String KEYS = "keys";

    /** array of strings */
    public static final String TYPES = "types";

    /** array of structures */
    public static final String DISCOVERED_TABLES = "discoveredTables";

    /** is it row based */
    public static final String IS_ROWTABLE = "isRowtable";

    /** should force table creation */
    public static final String FORCE = "force";

    /**
     * Initialize the service
     */
    public abstract boolean initialize(Map<String, Object> params, Services services);

    /**
     * Get schema names for given adapter
     * 
     * <pre>
     * &lt;param>
     *   &lt;value>
     *     &lt;struct>
     *       &lt;member>
     *         &lt;name>adapterType&lt;/name>
     *         &lt;value>
     *           &lt;string>foo&lt;/string>
     *         &lt;/value>
     *       &lt;/member>
     *       &lt;member>
     *         &lt;name>discoveryArgs&lt;/name>
     *         &lt;value>
     *           &lt;struct>
     *              &lt;member>
     *                &lt;name>foo&lt;/name>
     *                &lt;value>
     *                  &lt;string>bar&lt;/string>
     *                &lt;/value>
     *              &lt;/member>
     *              ...
     *            &lt;/struct>
     *         &lt;/value>
     *       &lt;/member>
     *     &lt;/struct>
     *   &lt;/value>
     * &lt;/param>
     * </pre>
     * 
     * @param params
     * 
     * @return
     * 
     */
    public abstract Map<String, Object> getSchemaNames(Map<String, Object> params);

    /**
     * get table names for given adapter, optionally including schema name
     * 
     * <pre>
     * &lt;param>
     *   &lt;value>
     *     &lt;struct>
     *       &lt;member>
     *         &lt;name>adapterType&lt;/name>
     *         &lt;value>
     *           &lt;string>foo&lt;/string>
     *         &lt;/value>
     *       &lt;/member>
     *       &lt;member>
     *         &lt;name>discoveryArgs&lt;/name>
     *         &lt;value>
     *           &lt;struct>
     *              &lt;member>
     *                &lt;name>foo&lt;/name>
     *                &lt;value>
     *                  &lt;string>bar&lt;/string>
     *                &lt;/value>
     *              &lt;/member>
     *              ...
     *            &lt;/struct>
     *         &lt;/value>
     *       &lt;/member>
     *     &lt;/struct>
     *   &lt;/value>
     * &lt;/param>
     * </pre>
     * 
     * @param params
     * 
     * @return
     * 
     */
    public abstract Map<String, Object> getTableNames(Map<String, Object> params);

    /**
     * get table definition for given adapter, optionally including schema name
     * 
     * <pre>
     * &lt;param>
     *   &lt;value>
     *     &lt;struct>
     *       &lt;member>
     *         &lt;name>adapterType&lt;/name>
     *         &lt;value>
     *           &lt;string>foo&lt;/string>
     *         &lt;/value>
     *       &lt;/member>
     *       &lt;member>
     *         &lt;name>discoveryArgs&lt;/name>
     *         &lt;value>
     *           &lt;struct>
     *              &lt;member>
     *                &lt;name>foo&lt;/name>
     *                &lt;value>
     *                  &lt;string>bar&lt;/string>
     *                &lt;/value>
     *              &lt;/member>
     *              ...
     *            &lt;/struct>
     *         &lt;/value>
     *       &lt;/member>
     *     &lt;/struct>
     *   &lt;/value>
     * &lt;/param>
     * </pre>
     * 
     * @param params
     * 
     * @return
     * 
     */
    public abstract Map<String, Object> getTableDefinition(Map<String, Object> params);

    /**
     * Get discovery info for all the adapters that have been installed.
     * 
     * <pre>
     * &lt;param>
     *    &lt;value>
     *        &lt;struct>
     *         &lt;/struct>
     *     &lt;/value>
     * &lt;/param>
     * </pre>
     * 
     * @param params
     * 
     * @return
     */
    public abstract Map<String, Object> getAdapterTypes(Map<String, Object> params);

    /**
     * Get discovery info for an individual adapter.
     * 
     * <pre>
     * &lt;param>
     *    &lt;value>
     *       &lt;struct>
     *        &lt;member>
     *         &lt;name>adapterType&lt;/name>
     *         &lt;value>
     *           &lt;string>foo&lt;/string>
     *         &lt;/value>
     *       &lt;/member&gt;
     *      &lt;/struct>
     *     &lt;/value>
     * &lt;/param>
     * </pre>
     * 
     * @param params
     * 
     * @return
     */
    public abstract Map<String, Object> getAdapterInfo(Map<String, Object> params);

    /**
     * Get the capabilities of an individual adapter.
     * 
     * <pre>
     * &lt;param>
     *    &lt;value>
     *       &lt;struct>
     *        &lt;member>
     *         &lt;name>adapterType&lt;/name>
     *         &lt;value>
     *           &lt;string>foo&lt;/string>
     *         &lt;/value>
     *       &lt;/member&gt;
     *      &lt;/struct>
     *     &lt;/value>
     * &lt;/param>
     * </pre>
     * 
     * @param params
     * 
     * @return
     */

    public abstract Map<String, Object> getCapabilities(Map<String, Object> params);

    /**
     * Create a source or target table in the ESP server.
     * 
     * <pre>
     * &lt;param>
     *    &lt;value>
     *        &lt;struct>
     *          &lt;member>
     *            &lt;name>adapterType&lt;/name>
     *            &lt;value>
     *              &lt;string>foo&lt;/string>
     *            &lt;/value>
     *          &lt;/member>
     *          &lt;member>
     *            &lt;name>schemaName&lt;/name>
     *            &lt;value>
     *              &lt;string>foo&lt;/string>
     *            &lt;/value>
     *          &lt;/member>
     *          &lt;member>
     *            &lt;name>tableName&lt;/name>
     *            &lt;value>
     *              &lt;string>foo&lt;/string>
     *            &lt;/value>
     *          &lt;/member>
     *          &lt;member>
     *            &lt;name>fields&lt;/name>
     *            &lt;value>
     *              &lt;array>
     *                ...
     *              &lt;/array>
     *            &lt;/value>
     *          &lt;/member>
     *          &lt;member>
     *            &lt;name>types&lt;/name>
     *            &lt;value>
     *              &lt;array>
     *                ...
     *              &lt;/array>
     *            &lt;/value>
     *          &lt;/member>
     *          &lt;member>
     *            &lt;name>keys&lt;/name>
     *            &lt;value>
     *              &lt;array>
     *                ...
     *              &lt;/array>
     *            &lt;/value>
     *          &lt;/member>
     *          &lt;member>
     *            &lt;name>isRowtable&lt;/name>
     *            &lt;value>
     *              &lt;bool&gt;&lt;/bool&gt;
     *            &lt;/value>
     *          &lt;/member>
     *          &lt;member>
     *            &lt;name>force&lt;/name>
     *            &lt;value>
     *              &lt;bool&gt;&lt;/bool&gt;
     *            &lt;/value>
     *          &lt;/member>
     *        &lt;/struct>
     *     &lt;/value>
     * &lt;/param>
     * </pre>
     * 
     * @param params
     *          - table creation metadata
     * @return
     */
    public abstract Map<String, Object> createTable(Map<String, Object> params);
}
