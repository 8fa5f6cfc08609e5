/*
 * Holds one discovered table as its name plus three lists of column names, types and key flags,
 * where index i in each list describes the same column. It is built either column by column with
 * addColumn or from a table element of discovery XML. It is written out either as an XML fragment
 * or as a map for RPC replies.
 */
package com.sybase.esp.cluster.plugins.servicetypes.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DiscoveredTable {

    private String                   _name;
    private List<String>             _columns     = new ArrayList<String>();
    private List<String>             _types       = new ArrayList<String>();
    private List<Boolean>            _keys        = new ArrayList<Boolean>();

    public DiscoveredTable() {}

    /**
     * Keeps the caller's lists rather than copying them, so later addColumn calls append to those
     * same lists; the three must have the same length.
     */
    public DiscoveredTable(String name, List<String> columns, List<String> types, List<Boolean> keys) {
        _name = name;
        _columns = columns;
        _types = types;
        _keys = keys;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public List<String> getColumnNames() {
        return _columns;
    }

    public void setColumnNames(List<String> columns) {
        _columns = columns;
    }

    /**
     * Appends to all three lists together, which keeps them aligned by index.
     */
    public void addColumn(String name, String type, boolean key) {
        _columns.add(name);
        _types.add(type);
        _keys.add(key);
    }

    /**
     * A table without columns produces an empty string instead of an empty table element. Only
     * names and types are written; key flags are not.
     */
    public String toXML() {
        StringBuffer sb = new StringBuffer();
        if (_columns == null || _columns.size() == 0) {
            return "";
        }
        sb.append("\t<table name=\"" + _name + "\">\n");
        for (int i = 0; i < _columns.size(); i++) {
            sb.append("\t\t<column name=\"" + _columns.get(i) + "\" type=\"" + _types.get(i).toString() + "\"/>\n");
        }
        sb.append("\t</table>\n");
        return sb.toString();
    }

    /**
     * Puts the internal lists into the map directly under name, fields, types and keys.
     */
    public Map<String, Object> toXmlRpcMap() {
        Map<String, Object> table = new HashMap<String, Object>();
        table.put("name", _name);
        table.put("fields", _columns);
        table.put("types", _types);
        table.put("keys", _keys);
        return table;
    }

    /**
     * Only column children are read. Every column is marked non-key because the XML form carries
     * no key flag, so writing with toXML and reading back with fromXML loses keys.
     */
    public static DiscoveredTable fromXML(Element el) {
        DiscoveredTable out;
        if (el == null) {
            return null;
        }
        out = new DiscoveredTable();
        out.setName(el.getAttribute("name"));
        Element thisEl;
        NodeList columns = el.getChildNodes();
        for (int i = 0; i < columns.getLength(); i++) {
            if (columns.item(i).getNodeType() == Node.ELEMENT_NODE) {
                thisEl = (Element) columns.item(i);
                if (thisEl.getTagName().equalsIgnoreCase("column")) {
                    out.addColumn(thisEl.getAttribute("name"), thisEl.getAttribute("type"), false);
                }
            }
        }
        return out;
    }

}
