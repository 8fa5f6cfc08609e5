/*
 * Defines the abstract adapter contract: report capabilities, list schema and table names,
 * describe a table and create a table. It also holds shared code that turns a discovery XML result
 * into DiscoveredTable objects. A factory picks the concrete adapter from its AdapterConfig.
 * Discovery output is parsed with a document builder and checked for a discover root, and each
 * table child is converted by DiscoveredTable.fromXML. getReturnMap wraps the resulting list in an
 * RPC reply map.
 */
package com.sybase.esp.cluster.plugins.servicetypes.adapter;

import com.sybase.esp.cluster.Services;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Adapter {

    private static Logger LOGGER = Logger.getLogger(Adapter.class);

    public static enum Capability {
        ADAPTER_CAPS_SUPPORTS_CAPS,
        ADAPTER_CAPS_SUPPORTS_SCHEMA,
        ADAPTER_CAPS_SUPPORTS_KEYS,
        ADAPTER_CAPS_SUPPORTS_CREATE_TABLE
    };

    /**
     * The config this adapter was built from; the constructor sets it.
     */
    protected AdapterConfig   _config;
    protected Map<String, Object> _props;
    static Services            _services;

    protected Adapter(AdapterConfig config) throws Exception {
        _config = config;
    }

    public abstract boolean canDiscover() throws Exception;

    public abstract Map<String, Boolean> getCapabilities(Map<String, Object> props) throws Exception;

    public abstract List<String> getSchemaNames(Map<String, Object> props) throws Exception;

    public abstract List<String> getTableNames(String schemaName, Map<String, Object> props) throws Exception;

    public abstract DiscoveredTable getTableDefinition(String schemaName, String tableName, Map<String, Object> props) throws Exception;

    /**
     * columnNames, columnTypes and keys describe the new table's columns by index, the same layout
     * DiscoveredTable uses.
     */
    public abstract void createTable(Map<String, Object> props, String schemaName, String tableName, List<String> columnNames, List<String> columnTypes,
                                     List<Boolean> keys, boolean failIfExists, boolean createKeys) throws Exception;

    /**
     * An external adapter config (external="true" on the cnxml root) gets a SimpleExtAdapter, which
     * runs the config's discovery command; every other config gets an InternalAdapter.
     */
    public static Adapter newInstance(Services services, AdapterConfig config) throws Exception {
        if (config.isExternal()) {
            return new SimpleExtAdapter(config);
        }
        return new InternalAdapter(services, config);
    }

    /**
     * Any parse or format error becomes an RPC failure map, so callers always get a map back. On
     * success the map holds the table list under discoveredTables and rpc-status set to success.
     */
    public static Map<String, Object> getReturnMap(File xmlFile) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map.put("discoveredTables", XMLToTables(xmlFile));
            map.put("rpc-status", "success");
        } catch (Exception e) {
            return Utils.rpcFailure(Message._702009, e);
        }
        return map;
    }

    /**
     * DocumentBuilder.parse(String) treats its argument as a URI, so xmlDoc must name the
     * document's location, not hold the XML text itself.
     */
    public static List<DiscoveredTable> XMLToTables(String xmlDoc) throws Exception {
        DocumentBuilder builder = Utils.getDocumentBuilder();
        return XMLToTables(builder.parse(xmlDoc));

    }

    public static List<DiscoveredTable> XMLToTables(File xmlFile) throws Exception {
        DocumentBuilder builder = Utils.getDocumentBuilder();
        return XMLToTables(builder.parse(xmlFile));
    }

    public static List<DiscoveredTable> XMLToTables(Document doc) throws Exception {
        List<DiscoveredTable> fundamentalTables = new ArrayList<DiscoveredTable>();
        Element docElement = doc.getDocumentElement();

        // The root must be named discover, compared case-insensitively; any other root logs an
        // error and throws before any table is read.
        if (!docElement.getNodeName().equalsIgnoreCase("discover")) {
            Message._702008.error(LOGGER, docElement.getNodeName(), "Node");
            throw new Exception("Invalid element: " + docElement.getNodeName());
        }

        // Only direct element children named table are converted, and other nodes are skipped. A
        // discover root with no table children yields an empty list.
        NodeList tables = docElement.getChildNodes();
        for (int i = 0; i < tables.getLength(); i++) {
            if (tables.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element thisEl = (Element) tables.item(i);
                if (thisEl.getTagName().equalsIgnoreCase("table")) {
                    fundamentalTables.add(DiscoveredTable.fromXML(thisEl));
                }
            }
        }

        return fundamentalTables;
    }

}
