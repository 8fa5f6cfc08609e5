package com.sybase.esp.sdk;

import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.impl.GatewayBlockOpcode;

import java.io.IOException;

/**
 * Provides descriptive information about a stream inside an ESP Project.
 *
 */
public interface Stream {
    public static enum StreamType {
        LEGACY, SIMPLE_STREAM, DELTA_STREAM, KEYED_STREAM, ERROR_STREAM, WINDOW, SYSTEM, SQL_QUERY;

        public static StreamType parseString(String asString) {
            // Matching is exact and case-sensitive, and compareTo throws NullPointerException on a
            // null argument.
            if ("stream".compareTo(asString) == 0) {
                return SIMPLE_STREAM;
            } else if ("deltastream".compareTo(asString) == 0) {
                return DELTA_STREAM;
            } else if ("errorstream".compareTo(asString) == 0) {
                return ERROR_STREAM;
            } else if ("window".compareTo(asString) == 0) {
                return WINDOW;
            } else if ("keyedstream".compareTo(asString) == 0) {
                return KEYED_STREAM;
            } else if ("metadata".compareTo(asString) == 0) {
                return SYSTEM;
            } else if ("legacy".compareTo(asString) == 0) {
                // SQL_QUERY has no string form, so a SQL_QUERY value can never be produced by
                // parsing.
                return LEGACY;
            }

            // Any other text, including an empty string, throws IllegalArgumentException.
            throw new IllegalArgumentException("Unknown stream type " + asString);
        }
    }

    public static enum Visibility {
        INPUT, OUTPUT, LOCAL
    }

    public static enum Operation {
        /**
         * Each constant carries the wire opcode of the matching gateway block, exposed through
         * code().
         */
        NOOP(GatewayBlockOpcode.NOOP.m_code),
        INSERT(GatewayBlockOpcode.INSERT.m_code),
        UPDATE(GatewayBlockOpcode.UPDATE.m_code),
        DELETE(GatewayBlockOpcode.DELETE.m_code),
        UPSERT(GatewayBlockOpcode.UPSERT.m_code),
        SAFEDELETE(GatewayBlockOpcode.SAFEDELETE.m_code);
        
        public int code() {
            return m_code;
        }

        public static Operation parseInt(int code) {
            // NOOP is not accepted here, so code() of NOOP cannot be parsed back; any other number
            // throws IllegalArgumentException.
            switch (code) {
                case 1:
                    return INSERT;
                case 3:
                    return UPDATE;
                case 5:
                    return DELETE;
                case 7:
                    return UPSERT;
                case 13:
                    return SAFEDELETE;
                default:
                    break;
            }
            throw new IllegalArgumentException("Invalid opcode");
        }

        /**
         * 'I'/'i' -> INSERT<br/>
         * 'U'/'u' -> UPDATE<br/>
         * 'D'/'d' -> DELETE<br/>
         * 'S'/'s' -> SAFEDELETE<br/>
         * 'P'/'p' -> UPSERT<br/>
         * 
         * @param c The operation character
         * @return Operation
         */
        public static Operation parseCharacter(char c) {
            // Accepts upper and lower case letters; 'P' maps to UPSERT because 'U' is already
            // taken by UPDATE.
            switch (c) {
                case 'I':
                case 'i':
                    return INSERT;
                case 'U':
                case 'u':
                    return UPDATE;
                case 'D':
                case 'd':
                    return DELETE;
                case 'S':
                case 's':
                    return SAFEDELETE;
                case 'P':
                case 'p':
                    return UPSERT;
                default:
                    break;
            }
            throw new IllegalArgumentException("Invalid opcode");
        }
        
        /**
         * Returns lower-case letters that parseCharacter maps back; NOOP gives '?', which
         * parseCharacter rejects.
         */
        public static char asChar(Operation op) {
            char code = '?';
            switch(op) {
            case NOOP: break;
            case INSERT: code = 'i'; break;
            case UPDATE: code = 'u'; break;
            case DELETE: code = 'd'; break;
            case SAFEDELETE: code = 's'; break;
            case UPSERT: code = 'p'; break;
            }
            return code;
        }
        
        Operation( int code ) {
            m_code = code;
        }
        
        int m_code;
    }

    /**
     * Gets the stream type. Whether this is a simple stream, a delta, a keyed stream, a window or an error stream.
     *
     * @return The stream type
     */
    public StreamType getType();

    /**
     * Gets the visibility of the stream. Streams can be input streams, local streams or output streams.
     *
     * @return The visibility
     */
    public Visibility getVisibility();

    /**
     * Gets the URI of the stream.
     *
     * @return The stream URI.
     */
    public Uri getUri();

    /**
     * Gets the name of the stream.
     *
     * @return The name.
     */
    public String getName();
    
    /**
     * Returns the project that defines the stream.
     * @return The project.
     */
    public Project getProject();

    /**
     * Gets the stream id.
     * 
     * This id is unique per Project.
     * 
     * @return The stream id.
     */
    public int getStreamId();

    /**
     * Gets the effective schema of a stream.
     * 
     * @return The schema.
     * @throws IOException
     *             If there is a server communication error.
     */
    public Schema getEffectiveSchema() throws IOException;

    /**
     * Indicates whether guaranteed delivery is enabled on this stream.
     * 
     * @return true, if the GD is enabled
     * @throws IOException
     *             If there is a server communication error.
     */
    public boolean isGDEnabled() throws IOException;

    /**
     * Indicates whether guaranteed delivery checkpoint is enabled on this stream.
     * 
     * @return true, if the checkpoint is enabled
     * @throws IOException
     *             If there is a server communication error.
     */
    public boolean isGDCheckPointEnabled() throws IOException;

    /**
     * Gets the name of the GD session used by this stream.
     * 
     * @return The GD session name or null if GD is disabled
     * @throws IOException
     *             If there is a server communication error.
     */
    public String getGDSession() throws IOException;
}
