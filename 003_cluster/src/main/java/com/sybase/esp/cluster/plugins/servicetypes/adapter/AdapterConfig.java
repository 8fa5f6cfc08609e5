/*
 * Loads an adapter description from an XML file whose root is Adapter. The file gives the
 * adapter's id, input or output type, label, description, external flag, library and parameters.
 * The constructor parses the file, and init walks the root's children, passing Library, Special
 * and Section elements to their init methods. Those methods fill the library and the two parameter
 * maps keyed by id. The finished config then supplies default parameter values, whether
 * capabilities need a connection, the discovery command for the host OS, and map views for RPC
 * replies.
 */
package com.sybase.esp.cluster.plugins.servicetypes.adapter;

import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdapterConfig {

    private static Logger  LOGGER          = Logger.getLogger(AdapterConfig.class);

    //internal parameter constants
    public static final String  UNIX_CMD_DISC = "x_unixCmdDisc";
    public static final String  WIN_CMD_DISC  = "x_winCmdDisc";
    public static final String REQUIRES_CONN  = "x_requiresConnForCapabilities";

    //XML element and attribute names
    private static final String    ROOT            = "Adapter";
    private static final String    TYPE_ATTR       = "type";
    private static final String    ID_ATTR         = "id";
    private static final String    LABEL_ATTR      = "label";
    private static final String    DESC_ATTR       = "descr";
    private static final String    EXTERNAL_ATTR   = "external";
    private static final String    LIBRARY_ELE     = "Library";
    private static final String    SPECIAL_ELE     = "Special";
    private static final String    SECTION_ELE     = "Section";
    private static final String    INTERNAL_ELE    = "Internal";
    private static final String    PARAMETER_ELE   = "Parameter";

    //Strings for the external facing constants
    public static final String    DESC = "desc";
    public static final String    LABEL = "label";
    public static final String    TYPE = "type";
    public static final String    ID = "id";
    public static final String    CONN_REQUIRED_KEY = "connRequired";

    //internal members
    private AdapterType            _type;
    /**
     * User-facing parameters from Section elements, keyed by id in a TreeMap: iteration runs in id
     * order, and a repeated id keeps the last definition.
     */
    private Map<String,AdapterParam> _params = new TreeMap<String, AdapterParam>();
    /**
     * Internal parameters from Special elements, with the same ordering and duplicate rules as
     * _params.
     */
    private Map<String,AdapterParam> _internalParams = new TreeMap<String, AdapterParam>();
    private String                   _id;
    private String                   _label;
    private String                   _desc;
    private boolean                  _external;
    private AdapterLibrary           _lib;
    /**
     * Set only by the file constructor; the no-argument constructor leaves it null.
     */
    private String                   _espHome;

    public static enum AdapterType {
        input, output
    };

    /**
     * Leaves every field empty; the setters and the init methods are what fill it.
     */
    public AdapterConfig() {}

    public AdapterConfig(String xmlFileString, String espHome) throws Exception {
        this._espHome = espHome;

        //parse the xml file
        File xmlFile = new File(xmlFileString);
        // A missing or unreadable file is only logged here; parsing still runs, and the parser's
        // own exception then ends construction.
        if (!xmlFile.exists() || !xmlFile.canRead()) {
            Message._702032.error(LOGGER, xmlFileString);
        }
        DocumentBuilder dBuilder = Utils.getDocumentBuilder();
        Document doc = dBuilder.parse(xmlFile);

        init(doc);
    }


    /**
     * The root element and its attributes are checked before any child is read, so a bad root
     * name, id or type stops loading early with an exception.
     */
    protected void init(Document doc) throws Exception {
        Element docElement = doc.getDocumentElement();

        if (!docElement.getNodeName().equalsIgnoreCase(ROOT)) {
            Message._702049.error(LOGGER, docElement.getNodeName(), ROOT);
            throw new Exception("Invalid element: " + docElement.getNodeName());
        }

        //read the attributes
        _id = StringUtils.trimToNull(docElement.getAttribute(ID_ATTR));
        if (_id == null) {
            Message._702041.error(LOGGER);
            throw new Exception("Invalid element: " + docElement.getNodeName());
        }

        // The type attribute must match an AdapterType name exactly, because valueOf is
        // case-sensitive: input is accepted, Input is rejected.
        String ts = StringUtils.trimToNull(docElement.getAttribute(TYPE_ATTR));
        if (ts == null) {
            Message._702034.error(LOGGER, ts);
            throw new Exception("Invalid element: " + docElement.getNodeName());
        }
        try {
            _type = AdapterType.valueOf(ts);
        } catch (IllegalArgumentException ex) {
            Message._702034.error(LOGGER, ts);
            throw new Exception("Invalid element: " + docElement.getNodeName(), ex);
        }

        _label = StringUtils.trimToNull(docElement.getAttribute(LABEL_ATTR));
        _desc = StringUtils.trimToNull(docElement.getAttribute(DESC_ATTR));
        // external falls back to false, the default passed to Utils.isTrue, when the attribute
        // does not give a true value.
        _external = Utils.isTrue(Utils.trim(docElement.getAttribute(EXTERNAL_ATTR)), false);


        // Child element names are matched case-insensitively and unknown elements are ignored. A
        // second Library element replaces the first.
        NodeList elements = docElement.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            if (elements.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element thisEl = (Element) elements.item(i);
                if (thisEl.getTagName().equalsIgnoreCase(LIBRARY_ELE)) {
                    initLibrary(thisEl);
                } else if (thisEl.getTagName().equalsIgnoreCase(SPECIAL_ELE)) {
                    initSpecial(thisEl);

                } else if (thisEl.getTagName().equalsIgnoreCase(SECTION_ELE)) {
                    initSection(thisEl);
                }
            }
        }

        // A Library element is mandatory. Checking after the loop lets it appear anywhere among
        // the children.
        if (_lib == null) {
            Message._702035.error(LOGGER);
            throw new Exception("Invalid element: " + docElement.getNodeName());
        }

    }

    public void initLibrary(Element el) throws Exception {
        _lib = new AdapterLibrary(el);
    }

    /**
     * Only Internal children are kept, each as an AdapterParam keyed by its id; a parse error in
     * any one aborts the whole config.
     */
    public void initSpecial(Element el) throws Exception {
        AdapterParam param = null;
        NodeList elements = el.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            if (elements.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element thisEl = (Element) elements.item(i);
                if (thisEl.getTagName().equalsIgnoreCase(INTERNAL_ELE)) {
                    param = new AdapterParam(thisEl);
                    _internalParams.put(param.getId(), param);
                }
            }
        }
    }

    /**
     * Only Parameter children are read, and every Section element adds into the same map, so
     * parameters from all sections are merged.
     */
    public void initSection(Element el) throws Exception {
        AdapterParam param = null;
        NodeList elements = el.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            if (elements.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element thisEl = (Element) elements.item(i);
                if (thisEl.getTagName().equalsIgnoreCase(PARAMETER_ELE)) {
                    param = new AdapterParam(thisEl);
                    _params.put(param.getId(), param);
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

    public AdapterType getType() {
        return _type;
    }

    void setType(AdapterType type) {
        this._type = type;
    }

    public Map<String, AdapterParam> getParams() {
        return _params;
    }

    void addParam(AdapterParam param) {
        _params.put(param.getId(), param);
    }

    public Map<String, AdapterParam> getInternalParams() {
        return _internalParams;
    }

    void addInternalParam(AdapterParam param) {
        _internalParams.put(param.getId(), param);
    }

    public boolean isExternal() {
        return _external;
    }

    void setExternal(boolean external) {
        this._external = external;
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

    public AdapterLibrary getLibrary() {
        return _lib;
    }

    void setLibrary(AdapterLibrary library) {
        this._lib = library;
    }

    public String getEspHome() {
        return _espHome;
    }

    /**
     * Fills the given map in place and returns it. Internal defaults always overwrite existing
     * entries, even with null. User parameter defaults only fill ids the caller left out, and only
     * when non-null. Example: {host=a} with params host default b and port default 9000 becomes
     * {host=a, port=9000}, plus every internal id.
     */
    public Map<String, Object> addDefaultParams(Map<String, Object> map) {
        Iterator<AdapterParam> itParams = getInternalParams().values().iterator();
        while (itParams.hasNext()) {
            AdapterParam p =  itParams.next();
            map.put(p.getId(), p.getDefault());
        }

        itParams = getParams().values().iterator();
        while (itParams.hasNext()) {
            AdapterParam p =  itParams.next();
            if (!map.containsKey(p.getId())) {
                if (p.getDefault() != null) {
                    map.put(p.getId(), p.getDefault());
                }
            }
        }
        return map;
    }

    /**
     * Boolean.parseBoolean returns true only for the text true in any case. An absent parameter, a
     * null default or any other text therefore means false.
     */
    public boolean isConnRequiredForCapabilities() {
        boolean connRequired = false;
        if (_internalParams.containsKey(REQUIRES_CONN)) {
            connRequired = Boolean.parseBoolean(
                _internalParams.get(REQUIRES_CONN).getDefault());
        }
        return connRequired;
    }

    private boolean isWindows() {
        // Any os.name containing Windows selects the Windows command; every other OS uses the Unix
        // one.
        return System.getProperty("os.name").contains("Windows");
    }

    /**
     * Returns the default value of the OS-specific internal command parameter, or null when the
     * config declares no command for this OS.
     */
    public String getDiscoveryCmd() {
        AdapterParam param = isWindows() ?
            getInternalParams().get(WIN_CMD_DISC) : getInternalParams().get(UNIX_CMD_DISC);

        return param == null ? null : param.getDefault();
    }

    /**
     * getType().toString() is called, so _type must be set, as init ensures. Label and description
     * may be null in the map.
     */
    public Map<String, Object> getInfoMap() {
        Map<String, Object> map = new TreeMap<String, Object>();
        map.put(ID,  getId());
        map.put(TYPE, getType().toString());
        map.put(LABEL, getLabel());
        map.put(DESC, getDesc());
        map.put(CONN_REQUIRED_KEY, isConnRequiredForCapabilities());
        return map;
    }
    /**
     * Adds the user parameters under params as a list of per-parameter maps, in id order; internal
     * parameters are left out.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = getInfoMap();
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>> (_params.size());
        Iterator<AdapterParam> params = _params.values().iterator();
        while(params.hasNext()) {
            l.add(params.next().asMap());
        }
        map.put("params", l);
        return map;
    }

}
