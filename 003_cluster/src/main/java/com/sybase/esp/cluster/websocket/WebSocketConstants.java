/*
 * Holds shared constants: message field identifiers, the protocol version, message types, reply
 * status values and byte widths.
 */
package com.sybase.esp.cluster.websocket;

public final class WebSocketConstants
{
    /**
     * Field identifiers run from 1 to 8, and the version, type and status groups each restart at
     * 1, so a number's meaning depends on its group.
     */
    public static final short FIELD_VERSION = 1;
    public static final short FIELD_TYPE = 2;
    public static final short FIELD_MSGID = 3;
    public static final short FIELD_XML = 4;
    public static final short FIELD_STATUS = 5;
    public static final short FIELD_FAILURE = 6;
    public static final short FIELD_FAILURE_CODE = 7;
    public static final short FIELD_EXCEPTION = 8;
    public static final short VERSION_1 = 1;
    public static final short TYPE_XML_REQUEST = 1;
    public static final short TYPE_XML_REPLY = 2;
    public static final short TYPE_XML_EVENT = 3;
    public static final short STATUS_OK = 1;
    public static final short STATUS_FAILURE = 2;
    /**
     * These match the byte sizes of Java's short, int and long.
     */
    public static final int SIZE_SHORT = 2;
    public static final int SIZE_INT = 4;
    public static final int SIZE_LONG = 8;
}
