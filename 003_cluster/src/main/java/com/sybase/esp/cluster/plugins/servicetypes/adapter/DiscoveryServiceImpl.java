/*
 * Loads adapter descriptions from every ".cnxml" file in one directory into a static map keyed by
 * adapter id, then answers discovery and table-creation requests against that map. initialize must
 * run first: it checks the optional base directory, picks the cnxml directory and fills the map
 * that every request method reads. Each request checks that params is non-null and that
 * "adapterType" is non-blank and known. It then adds the config's defaults to the discovery
 * arguments and builds a fresh Adapter for that one call. The reply is a key-sorted map holding
 * "rpc-status" plus one result entry, or a failure built by Utils.rpcFailure.
 */
package com.sybase.esp.cluster.plugins.servicetypes.adapter;

import com.sybase.esp.cluster.Services;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.Utils;
import com.sybase.esp.cluster.plugins.servicetypes.Service;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Adapter metadata lives in static fields, so every instance of this class shares the same loaded
 * adapters and directories.
 */
public class DiscoveryServiceImpl extends Service implements DiscoveryService {

    // name of capabilities structure element
    private static final String           CAPABILITIES  = "capabilities";

    // logging support
    private static Logger                 LOGGER        = Logger.getLogger(DiscoveryServiceImpl.class);

    /**
     * Appended to the ESP home when no cnxml-path parameter is given; an ESP home of "/opt/esp"
     * gives "/opt/esp/lib/adapters".
     */
    private static final String           CNXML_DEFAULT = "/lib/adapters";

    /**
     * Keyed by AdapterConfig.getId(). It stays null until the first initCnxml call. Two files with
     * the same id leave only the one put last, and listFiles gives no fixed order.
     */
    private static Map<String, AdapterConfig> _adapters;

    /**
     * Only set when the base-directory parameter is present; initialize then requires it to exist
     * (creating it if needed) and to be a readable, writable directory.
     */
    private static File _baseDirectory;

    /**
     * Directory scanned for cnxml files, taken from the cnxml-path parameter or derived from the
     * ESP home.
     */
    private static String                 _cnxmlDir;

    // location for adapters discovery and external file storage
    private static final String BASE_DIRECTORY_PARAM = "base-directory";

    /**
     * When set, this parameter replaces the ESP-home-based default directory entirely.
     */
    private static final String CNXML_PATH_PARAM = "cnxml-path";

    @Override
    public boolean initialize(Map<String, Object> params, Services services) {
        Message._702044.info(LOGGER, this.getClass().getSimpleName());
        // The static Adapter services are assigned before super.initialize, so they are already
        // set even when any later check returns false.
        Adapter._services = services;

        // A failing base initialization stops the call before any directory is touched.
        if (!super.initialize(params, services)) {
            return false;
        }
        String baseDir = Utils.getStringValue(params, BASE_DIRECTORY_PARAM);
        if (baseDir != null) {
            _baseDirectory = new File(baseDir);
            // mkdirs also creates missing parent directories; if creation fails, initialize
            // reports failure instead of continuing without a base directory.
            if (!_baseDirectory.exists()) {
                boolean ok = _baseDirectory.mkdirs();
                if (!ok) {
                    Message._702045.warn(LOGGER);
                    return false;
                }
            }
            // Covers a path that already exists but is a regular file.
            if (!_baseDirectory.isDirectory()) {
                Message._702046.warn(LOGGER);
                return false;
            }
            if (!_baseDirectory.canRead()) {
                Message._702047.warn(LOGGER);
                return false;
            }
            if (!_baseDirectory.canWrite()) {
                Message._702048.warn(LOGGER);
                return false;
            }
        }
        _cnxmlDir = Utils.getStringValue(params, CNXML_PATH_PARAM);
        // Without the parameter, the default path depends on getEspHome().
        if (_cnxmlDir == null) {
            _cnxmlDir = getEspHome() + CNXML_DEFAULT;
        }
        // Reads the cnxml files; because the map is static, only the first call in the process
        // actually scans the directory.
        initCnxml();
        return true;
    }

    /**
     * Opens a privileged user session through the admin service, labelled "DiscoveryService", and
     * returns its id.
     */
    private String getSessionId() {
        return m_services.getAdminService().newPrivilegedUserSession("DiscoveryService");
    }
    
    /**
     * Read all of the cnxml documents and load the metadata
     * 
     * @return success flag
     */
    private boolean initCnxml()
    {
        // Once the map exists, later calls return at once, even if _cnxmlDir now points elsewhere
        // or the first scan found nothing.
        if (_adapters != null) {
            return true;
        }

        // The map is created before scanning, so after a failed scan it stays non-null and empty
        // rather than null.
        _adapters = new HashMap<String, AdapterConfig>();
        File dir = new File(_cnxmlDir);
        File[] cnxmlList;
        if (dir.exists() && dir.isDirectory()) {
            cnxmlList = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The suffix match is case-sensitive: "a.cnxml" is loaded and "a.CNXML" is
                    // skipped.
                    return name.endsWith(".cnxml");
                }
            });
            // listFiles returns null when the directory cannot be read.
            if (cnxmlList == null) {
                Message._702031.error(LOGGER, _cnxmlDir);
                return false;
            }
            for (File cnxml : cnxmlList) {
                // Each file is parsed in its own try, so one unparsable file is logged and skipped
                // while the rest still load.
                try {
                    // The parser receives absolute paths for both the cnxml file and the ESP home.
                    AdapterConfig cfg = new AdapterConfig(cnxml.getAbsolutePath(), this.m_espHome.getAbsolutePath());
                    _adapters.put(cfg.getId(), cfg);
                } catch (Exception ex) {
                    Message._702033.error(LOGGER, cnxml.getAbsolutePath());
                    LOGGER.error("Error parsing cnxml file ", ex);
                }
            }
        } else {
            Message._702031.error(LOGGER, _cnxmlDir);
            return false;
        }
        // If files were found but none parsed, or none matched the suffix, the scan still counts
        // as failed.
        if (_adapters.size() == 0) {
            Message._702042.warn(LOGGER, _cnxmlDir);
            return false;
        }
        return true;
    }

    /**
     * Return a list of configured adapters
     */
    @Override
    public Map<String, Object> getAdapterTypes(Map<String, Object> params)
    {
        // A TreeMap keeps the reply keys in sorted order, e.g. "adapterList" before "rpc-status".
        Map<String, Object> response = new TreeMap<String, Object>();

        List<Map<String, Object>> adapterList = new ArrayList<Map<String, Object>>();

        // The list follows HashMap iteration order, so adapter order in the reply is not defined.
        for (AdapterConfig cnxmlCfg : _adapters.values()) {
            adapterList.add(cnxmlCfg.getInfoMap());
        }
        response.put("rpc-status", "success");
        response.put(ADAPTER_LIST, adapterList);
        return response;
    }

    /**
     * Return information about the given adapter
     * 
     * @param params
     * @return struct with adapter information
     */
    @Override
    public Map<String, Object> getAdapterInfo(Map<String, Object> params)
    {
        Map<String, Object> response = new TreeMap<String, Object>();
        LOGGER.debug("In getAdapterInfo");
        if (params == null) {
            return Utils.rpcFailure(response, Message._702007);
        }

        String adapterType = (String) params.get(ADAPTER_TYPE);
        // trimToNull treats null, "" and "  " alike, each giving failure 702007. The lookup below
        // uses the untrimmed value, so " foo" passes this check but then fails as unknown with
        // 702005.
        if (StringUtils.trimToNull(adapterType) == null) {
            return Utils.rpcFailure(response, Message._702007);
        }

        AdapterConfig cnxmlCfg = _adapters.get(adapterType);
        if (cnxmlCfg == null) {
            return Utils.rpcFailure(response, Message._702005, adapterType);
        }

        // canDiscover is added to the map returned by asMap before it is sent back.
        Map<String, Object> adapterInfo = cnxmlCfg.asMap();
        try {
            // Building the adapter and asking canDiscover can both throw; either one becomes
            // failure 702020 carrying the exception.
            Adapter adapter = Adapter.newInstance(m_services, cnxmlCfg);
            boolean canDiscover = adapter.canDiscover();
            adapterInfo.put(CAN_DISCOVER, canDiscover);
        } catch (Exception ex) {
            return Utils.rpcFailure(response, Message._702020, ex, adapterType);
        }

        response.put("rpc-status", "success");
        response.put(ADAPTER_INFO, adapterInfo);
        return response;
    }

    /**
     * Get schema names for a given adapter
     * 
     * @param params
     *          struct with adapter name and params
     * @return array of names
     */
    @Override
    public Map<String, Object> getSchemaNames(Map<String, Object> params)
    {
        Map<String, Object> response = new TreeMap<String, Object>();

        if (params == null) {
            return Utils.rpcFailure(response, Message._702007);
        }
        String adapterType;
        adapterType = (String) params.get(ADAPTER_TYPE);
        if (StringUtils.trimToNull(adapterType) == null) {
            return Utils.rpcFailure(response, Message._702007);
        }
        AdapterConfig config = _adapters.get(adapterType);
        if (config == null) {
            return Utils.rpcFailure(response, Message._702005, adapterType);
        }

        // discoveryArgs is optional; when it is absent, an empty map is used so the config
        // defaults can still be added.
        @SuppressWarnings("unchecked")
        Map<String, Object> discoveryArgs = (Map<String, Object>) params.get(DISCOVERY_ARGS);
        if (discoveryArgs == null) {
            discoveryArgs = new HashMap<String, Object>();
        }
        // When the caller supplied a map, that same object is given to addDefaultParams and then
        // to the adapter.
        config.addDefaultParams(discoveryArgs);
        try {
            Adapter adapter = Adapter.newInstance(m_services, config);
            List<String> schemas = adapter.getSchemaNames(discoveryArgs);
            response.put(SCHEMA_NAMES, schemas);
            response.put("rpc-status", "success");
            return response;
        } catch (Throwable e) {
            return Utils.rpcFailure(Message._702028, e, adapterType);
        }
    }

    /**
     * Get all table names for a given adapter, and optionally for the given schema.
     * 
     * @param params
     *          ('adapterType' is required, 'schemaName' is optional)
     * @return struct with array of table names
     */
    @Override
    public Map<String, Object> getTableNames(Map<String, Object> params)
    {
        Map<String, Object> response = new TreeMap<String, Object>();

        if (params == null) {
            return Utils.rpcFailure(response, Message._702007);
        }
        String adapterType;
        adapterType = (String) params.get(ADAPTER_TYPE);
        if (StringUtils.trimToNull(adapterType) == null) {
            return Utils.rpcFailure(response, Message._702007);
        }
        AdapterConfig config = _adapters.get(adapterType);
        if (config == null) {
            return Utils.rpcFailure(response, Message._702005, adapterType);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> discoveryArgs = (Map<String, Object>) params.get(DISCOVERY_ARGS);
        if (discoveryArgs == null) {
            discoveryArgs = new HashMap<String, Object>();
        }
        config.addDefaultParams(discoveryArgs);
        try {
            Adapter adapter = Adapter.newInstance(m_services, config);
            // A blank schema name reaches the adapter as null, as does a missing one, so "" and "
            // " both mean "no schema".
            List<String> tables = adapter.getTableNames(StringUtils.trimToNull((String) params.get(SCHEMA_NAME)),
                    discoveryArgs);
            response.put(TABLE_NAMES, tables);
            response.put("rpc-status", "success");
            return response;
        } catch (Throwable e) {
            return Utils.rpcFailure(Message._702029, e, adapterType);
        }
    }

    /**
     * Get table definition for a given adapter, table and optionally schema. The table name is required.
     * 
     * @param params
     *          (struct with 'adapterType', 'tableName' fields)
     * @return struct with the table definition
     */
    @Override
    public Map<String, Object> getTableDefinition(Map<String, Object> params)
    {
        Map<String, Object> response = new TreeMap<String, Object>();

        if (params == null) {
            return Utils.rpcFailure(response, Message._702007);
        }
        String adapterType = (String) params.get(ADAPTER_TYPE);
        if (StringUtils.trimToNull(adapterType) == null) {
            return Utils.rpcFailure(response, Message._702007);
        }
        AdapterConfig config = _adapters.get(adapterType);
        if (config == null) {
            return Utils.rpcFailure(response, Message._702005, adapterType);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> discoveryArgs = (Map<String, Object>) params.get(DISCOVERY_ARGS);
        if (discoveryArgs == null) {
            discoveryArgs = new HashMap<String, Object>();
        }
        config.addDefaultParams(discoveryArgs);
        try {
            Adapter adapter = Adapter.newInstance(m_services, config);
            String schema = StringUtils.trimToNull((String) params.get(SCHEMA_NAME));
            String tableName = StringUtils.trimToNull((String) params.get(TABLE_NAME));
            // The table name is checked after the adapter is built, so a blank name still costs
            // one adapter construction before failure 702016 is returned.
            if (tableName == null) {
                return Utils.rpcFailure(response, Message._702016);
            }
            DiscoveredTable table = adapter.getTableDefinition(schema, tableName, discoveryArgs);
            // The discovered table is sent in its XML-RPC map form under "tableDefinition".
            response.put(TABLE_DEFINITION, table.toXmlRpcMap());
            response.put("rpc-status", "success");
        } catch (Throwable e) {
            return Utils.rpcFailure(Message._702006, e, adapterType);
        }
        return response;
    }

    /**
     * Get the capabilities of the given adapter
     * 
     * @param params
     *          struct with adapter name and params
     * @return struct with the adapter capabilities
     */
    @Override
    public Map<String, Object> getCapabilities(Map<String, Object> params)
    {
        Map<String, Object> response = new TreeMap<String, Object>();

        if (params == null) {
            return Utils.rpcFailure(response, Message._702007);
        }
        String adapterType = (String) params.get(ADAPTER_TYPE);
        if (StringUtils.trimToNull(adapterType) == null) {
            return Utils.rpcFailure(response, Message._702007);
        }
        AdapterConfig config = _adapters.get(adapterType);
        if (config == null) {
            return Utils.rpcFailure(response, Message._702005, adapterType);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> discoveryArgs = (Map<String, Object>) params.get(DISCOVERY_ARGS);
        if (discoveryArgs == null) {
            discoveryArgs = new HashMap<String, Object>();
        }
        config.addDefaultParams(discoveryArgs);
        try {
            Adapter adapter = Adapter.newInstance(m_services, config);
            Map<String, Boolean> caps = adapter.getCapabilities(discoveryArgs);
            // A null capability map is reported as failure 702020 without an exception, separately
            // from a thrown error.
            if (caps == null) {
                return Utils.rpcFailure(Message._702020, adapterType);
            }
            response.put(CAPABILITIES, caps);
            response.put("rpc-status", "success");
        } catch (Throwable e) {
            return Utils.rpcFailure(Message._702020, e, adapterType);
        }
        return response;
    }

    /**
     * Creates a source table or target table in the ESP server.
     * 
     * @param params
     *          a table creation metadata object
     * @return
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> createTable(Map<String, Object> params)
    {
        Map<String, Object> response = new TreeMap<String, Object>();
        if (params == null) {
            return Utils.rpcFailure(response, Message._702007);
        }
        String adapterType = (String) params.get(ADAPTER_TYPE);
        if (StringUtils.trimToNull(adapterType) == null) {
            return Utils.rpcFailure(response, Message._702007);
        }
        AdapterConfig config = _adapters.get(adapterType);
        if (config == null) {
            return Utils.rpcFailure(response, Message._702005, adapterType);
        }

        Map<String, Object> discoveryArgs = (Map<String, Object>) params.get(DISCOVERY_ARGS);
        if (discoveryArgs == null) {
            discoveryArgs = new HashMap<String, Object>();
        }
        config.addDefaultParams(discoveryArgs);

        // A missing or blank table name is rejected before any field metadata is examined.
        String tableName = StringUtils.trimToNull((String) params.get(TABLE_NAME));
        if (tableName == null) {
            return Utils.rpcFailure(Message._702016, adapterType);
        }
        
        // Unlike the discovery calls, a missing schema here becomes "" rather than null.
        String schemaName = StringUtils.trimToEmpty((String) params.get(SCHEMA_NAME));
        
        List<String> fieldNames = null;
        List<String> fieldTypes = null;
        List<Boolean> fieldKeys = null;
        // Checking for absence first also keeps the getClass call below from running on null.
        if (params.get(FIELDS)==null) {
            return Utils.rpcFailure(Message._702021);			
        }
        
        // Field metadata may arrive as arrays instead of lists.
        if (params.get(FIELDS).getClass().isArray()) {
        	// This is an array of untyped objects...
        	Object[] arrayFields = (Object[]) params.get(FIELDS);
        	if (arrayFields == null) {
                return Utils.rpcFailure(Message._702021);			        		
        	}
        	// In array form, all three arrays must be present and as long as fields; fields of
        	// length 2 with types of length 1 fail with 702024.
        	Object[] arrayFieldTypes = (Object[]) params.get(TYPES);
        	if (arrayFieldTypes == null) {
        		return Utils.rpcFailure(Message._702022);			        		        		
        	}
        	if (arrayFields.length != arrayFieldTypes.length) {
    		    return Utils.rpcFailure(Message._702024);        		
        	}
        	Object[] arrayKeys = (Object[]) params.get(KEYS);
        	if (arrayKeys == null) {
        		return Utils.rpcFailure(Message._702023);	                		
        	}
        	if (arrayFields.length != arrayKeys.length) {
        		return Utils.rpcFailure(Message._702025);
        	}

        	// Convert arrays into lists.
        	fieldNames = new ArrayList<String>(arrayFields.length);
        	fieldTypes = new ArrayList<String>(arrayFields.length);
        	fieldKeys = new ArrayList<Boolean>(arrayFields.length);

        	// Elements are cast one by one, so entry j of each array ends up as entry j of its
        	// list.
        	for (int j = 0; j < arrayFields.length; j++) {
        		fieldNames.add((String)arrayFields[j]);
        		fieldTypes.add((String)arrayFieldTypes[j]);
        		fieldKeys.add((Boolean)arrayKeys[j]);
        	}
        } else {
        	// In list form, the values are used as given; the unchecked casts do not check element
        	// types here.
        	fieldNames = (List<String>) params.get(FIELDS);
        	fieldTypes = (List<String>) params.get(TYPES);
        	fieldKeys = (List<Boolean>) params.get(KEYS);
        } 
		
        // These checks apply to both forms. Empty arrays pass the length comparisons above but
        // fail here, e.g. with 702021 for no fields.
        if (fieldNames == null || fieldNames.size() == 0) {
        	return Utils.rpcFailure(Message._702021);			
        }
        if (fieldTypes == null || fieldTypes.size() == 0) {
        	return Utils.rpcFailure(Message._702022);			        		        		
        }
        if (fieldKeys == null || fieldKeys.size() == 0) {
        	return Utils.rpcFailure(Message._702023);	                		
        }
        
        if (fieldNames.size() != fieldTypes.size()) {
		    return Utils.rpcFailure(Message._702024);        		
    	}
        
        // Every field needs exactly one key flag: three names with two flags give failure 702025.
        if (fieldNames.size() != fieldKeys.size()) {
    		return Utils.rpcFailure(Message._702025);
    	}

        // Missing flags default to false, so a table is not row-based and not forced unless the
        // caller says so.
        Boolean isRowtable = (params.get(IS_ROWTABLE) != null) ? (Boolean) params.get(IS_ROWTABLE) : Boolean.FALSE;
        Boolean force = (params.get(FORCE) != null) ? (Boolean) params.get(FORCE) : Boolean.FALSE;

        // All params should be good; let's create things finally.
        try {
            Adapter adapter = Adapter.newInstance(m_services, config);
            // The schema, table, three parallel field lists and both flags are passed in one call;
            // any exception becomes failure 702026.
            adapter.createTable(discoveryArgs, schemaName, tableName, fieldNames, fieldTypes, 
                    fieldKeys, isRowtable, force);
            response.put("rpc-status", "success");
        } catch (Throwable e) {
            return Utils.rpcFailure(Message._702026, e, adapterType);
        }
        return response;
    }

}
