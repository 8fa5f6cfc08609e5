/*
 * Describes one adapter parameter parsed from a Parameter or Internal element. It holds the id,
 * label, description, value type, use, default, discoveryOf value and an optional list of allowed
 * values with labels. The XML constructor checks id, type and use, then reads any ValueList child.
 * asMap turns the result into a sorted map for RPC replies. ParamType keeps the XML spellings
 * boolean and int, while the enum constants are bool and integer.
 */
package com.sybase.esp.cluster.plugins.servicetypes.adapter;

import com.sybase.esp.cluster.i18n.Message;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdapterParam {

    private static Logger  LOGGER       = Logger.getLogger(AdapterParam.class);

    /**
     * How a parameter is used. A missing use attribute means optional; isRequired tests for
     * required and isRequiredForDiscovery tests for discovery.
     */
    public static enum ParamUse {
        optional, required, advanced, discovery
    };

    /**
     * toString gives the external name, which differs from the constant name only for bool
     * (boolean) and integer (int).
     */
    public static enum ParamType {
        bool {
            @Override
            public String toString() {
                return "boolean";
            }
        },directory, filename, integer {
            @Override
            public String toString() {
                return "int";
            }
        }, string, tables, permutation, uint, choice, range, runtimeDirectory, password, configFilename;
        /**
         * Maps the external spellings back first, then falls back to valueOf, which also accepts
         * bool or integer directly. Example: fromString("int") returns integer and
         * fromString("uint") returns uint, while an unknown name throws IllegalArgumentException.
         */
        static public ParamType fromString(String s) {
            if ("boolean".equals(s)) {
                return ParamType.bool;
            } else if ("int".equals(s)) {
                return ParamType.integer;
            }
            return ParamType.valueOf(s);
        }
    };

    private static final String    VALUE_ATTR    = "value";
    private static final String    VALUE_ELT     = "Value";
    private static final String    VALUE_LIST    = "ValueList";
    private static final String    ID_ATTR       = "id";
    private static final String    LABEL_ATTR    = "label";
    private static final String    DESC_ATTR     = "descr";
    private static final String    TYPE_ATTR     = "type";
    private static final String    USE_ATTR      = "use";
    private static final String    DEFAULT_ATTR  = "default";
    private static final String    DISCOVERY_OF_ATTR  = "discoveryOf";

    private String                 _id;
    private boolean                _encrypted;
    private ParamType              _type;
    private String                 _default;
    private String                 _label;
    private String                 _desc;
    private ParamUse               _use;
    private Map<String, String>    _values; // value -> label, sorted by value
    private String _discoveryOf;

    public AdapterParam() {

    }

    /**
     * id and type are required, and an unknown type or use is rejected. label, descr, default and
     * discoveryOf may be absent, and blank values become null through trimToNull.
     */
    public AdapterParam(Element el) throws Exception {

        _id = StringUtils.trimToNull(el.getAttribute(ID_ATTR));
        if (_id == null) {
            Message._702039.error(LOGGER);
            throw new Exception("Invalid element: " + el.getNodeName());
        }

        _label = StringUtils.trimToNull(el.getAttribute(LABEL_ATTR));
        _desc = StringUtils.trimToNull(el.getAttribute(DESC_ATTR));

        String ps = StringUtils.trimToNull(el.getAttribute(TYPE_ATTR));
        if (ps == null) {
            Message._702038.error(LOGGER, ps);
            throw new Exception("Invalid element: " + el.getNodeName());
        }
        try {
            _type = ParamType.fromString(ps);
        } catch (IllegalArgumentException ex) {
            Message._702038.error(LOGGER, ps);
            throw new Exception("Invalid element: " + el.getNodeName(), ex);
        }

        // use is optional, but when present it must match a ParamUse name exactly, including case.
        ps = StringUtils.trimToNull(el.getAttribute(USE_ATTR));
        if (ps == null) {
            _use = ParamUse.optional;
        } else {
            try {
                _use = ParamUse.valueOf(ps);
            } catch (IllegalArgumentException ex) {
                Message._702040.error(LOGGER, ps);
                throw new Exception("Invalid element: " + el.getNodeName(), ex);
            }
        }

        _default = StringUtils.trimToNull(el.getAttribute(DEFAULT_ATTR));
        _discoveryOf = StringUtils.trimToNull(el.getAttribute(DISCOVERY_OF_ATTR));

        // Each ValueList child rebuilds _values from scratch, so when there are several ValueList
        // elements only the last one counts.
        NodeList elements = el.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            if (elements.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element thisEl = (Element) elements.item(i);
                if (thisEl.getTagName().equalsIgnoreCase(VALUE_LIST)) {
                    initValueList(thisEl);
                }
            }
        }

    }

    /**
     * Each Value element needs both a non-blank value and a non-blank label, or the whole
     * parameter is rejected. Values are kept sorted, a repeated value keeps its last label, and
     * other child elements are skipped.
     */
    private void initValueList(Element el) throws Exception {
        NodeList elements = el.getChildNodes();
        _values = new TreeMap<String, String>();

        for (int i = 0; i < elements.getLength(); i++) {
            if (elements.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element thisEl = (Element) elements.item(i);
                if (thisEl.getTagName().equalsIgnoreCase(VALUE_ELT)) {
                    String valueAttr = StringUtils.trimToNull(thisEl.getAttribute(VALUE_ATTR));
                    String labelAttr = StringUtils.trimToNull(thisEl.getAttribute(LABEL_ATTR));
                    if (valueAttr == null || labelAttr == null) {
                        throw new Exception("Invalid element: " + thisEl.getNodeName());
                    }
                    _values.put(valueAttr, labelAttr);
                }
            }
        }
    }

    public String getId() {
        return _id;
    }

    void setId(String id) {
        this._id = id;
    }

    public ParamUse getUse() {
        return _use;
    }

    void setUse(ParamUse use) {
        this._use = use;
    }

    public boolean isRequired() {
        return _use == ParamUse.required;
    }

    public boolean isRequiredForDiscovery() {
        return _use == ParamUse.discovery;
    }


    public boolean isEncrypted() {
        return _encrypted;
    }

    void setEncrypted(boolean encrypted) {
        this._encrypted = encrypted;
    }

    public ParamType getType() {
        return _type;
    }

    void setType(ParamType type) {
        this._type = type;
    }

    public String getDefault() {
        return _default;
    }

    void setDefault(String def) {
        this._default = def;
    }

    public String getLabel() {
        return _label;
    }

    void setLabel(String label) {
        this._label = label;
    }

    public String getDesc() {
        return _desc;
    }

    void setDesc(String desc) {
        this._desc = desc;
    }

    public String getDiscoveryOf() {
        return _discoveryOf;
    }

    public void setDiscoveryOf(String discoveryOf) {
        this._discoveryOf = discoveryOf;
    }

    /**
     * Keys are the XML attribute names. Optional entries are added only when non-blank, so
     * consumers must treat a missing key as unset. type uses the external spelling such as
     * boolean, and value holds the value-to-label map only when it is non-empty. getUse and
     * getType must be non-null, as the XML constructor ensures.
     */
    public Map<String, Object> asMap() {
        Map<String,Object> m = new TreeMap<String, Object>();
        m.put(ID_ATTR, getId());
        m.put(LABEL_ATTR, getLabel());
        String def = StringUtils.trimToNull(getDefault());
        if (def != null) {
            m.put(DEFAULT_ATTR, getDefault());
        }
        m.put(USE_ATTR, getUse().toString());
        m.put(TYPE_ATTR, getType().toString());

        def = StringUtils.trimToNull(getDiscoveryOf());
        if (def != null) {
            m.put(DISCOVERY_OF_ATTR, getDiscoveryOf());
        }
        def = StringUtils.trimToNull(getDesc());
        if (def != null) {
            m.put(DESC_ATTR, getDesc());
        }
       if (_values != null && _values.size() > 0) {
           m.put(VALUE_ATTR, _values);
       }
       return m;
   }

}
