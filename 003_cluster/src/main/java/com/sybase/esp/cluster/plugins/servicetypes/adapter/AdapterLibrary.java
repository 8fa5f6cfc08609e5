/*
 * Holds the Library element of an adapter config, namely the library file name and its type; both
 * are read and checked when the object is built from XML.
 */
package com.sybase.esp.cluster.plugins.servicetypes.adapter;

import com.sybase.esp.cluster.i18n.Message;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class AdapterLibrary {

    private static Logger  LOGGER      = Logger.getLogger(AdapterLibrary.class);

    private static final String FILE_ATTR = "file";
    private static final String TYPE_ATTR = "type";

    private static final String SIMPLE_EXT = "simple_ext";

    private String _file;
    private String _type;

    public AdapterLibrary() {};

    /**
     * Both attributes are required, and type must be exactly binary. Any other value, including
     * Binary, logs an error and throws.
     */
    public AdapterLibrary(Element el) throws Exception {
        String s = StringUtils.trimToNull(el.getAttribute(FILE_ATTR));
        if (s == null) {
            Message._702036.error(LOGGER);
            throw new Exception("Invalid element: " + el.getNodeName());
        }
        _file = s;

        s = StringUtils.trimToNull(el.getAttribute(TYPE_ATTR));
        if ((s == null) || (!s.equals("binary"))) {

            Message._702037.error(LOGGER, s);
            throw new Exception("Invalid element: " + el.getNodeName());
        }
        _type = s;
    }


    public String getFile() {
        return _file;
    }

    void setFile(String file) {
        this._file = file;
    }

    public String getType() {
        return _type;
    }

    void setType(String type) {
        this._type = type;
    }

    /**
     * True only when the file attribute is exactly simple_ext; the type plays no part.
     */
    public boolean isSimpleExt() {
    return SIMPLE_EXT.equals(_file);
    }
}
