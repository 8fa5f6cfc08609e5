/*
 * Builds the JSON metadata for a stream: the topic converted from REST form and one entry per
 * schema column. Each entry gives the column name, a JSON type, the engine type name and a key
 * flag.
 */
package com.sybase.esp.wsp.socket.message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sybase.esp.sdk.data.Schema;

import java.util.ArrayList;
import java.util.List;

public class MetadataMessage
{
    @Expose
    @SerializedName("topic")
    private String espUri;

    /**
     * Unlike ApplicationMessage, this builder has no serializeNulls, so null fields are left out
     * of the output.
     */
    private static Gson gson =new GsonBuilder().setPrettyPrinting().excludeFieldsWithoutExposeAnnotation().create();

    @Expose
    @SerializedName("metadata")
    private RowMetadata rowMetadata = new RowMetadata();

    public MetadataMessage(String espUri, Schema schema) {
        // The topic is the converted URI, as the events of the stream carry it.
        this.espUri = convertFromRESTfulUri(espUri);

        // Columns are read by index from 0 to getColumnCount minus one, so the column type and
        // name arrays are expected to hold at least that many entries.
        Schema.DataType[] columnTypes = schema.getColumnTypes();
        int columnCount = schema.getColumnCount();
        for (int idx = 0; idx < columnCount; ++idx)
        {
            Schema.DataType type = columnTypes[idx];
            switch (type)
            {
            // Every numeric engine type, including all MONEY variants, maps to NUMBER. BOOLEAN
            // maps to BOOLEAN, and all others, including the default branch, map to STRING.
            case INTEGER:
            case LONG:
            case DOUBLE:
            case INTERVAL:
            case MONEY:
            case MONEY01:
            case MONEY02:
            case MONEY03:
            case MONEY04:
            case MONEY05:
            case MONEY06:
            case MONEY07:
            case MONEY08:
            case MONEY09:
            case MONEY10:
            case MONEY11:
            case MONEY12:
            case MONEY13:
            case MONEY14:
            case MONEY15:
                rowMetadata.addColumnType(schema.getColumnNames()[idx],
                		JsonDataType.NUMBER.name(),
                		schema.getColumnTypes()[idx].name(),
                		schema.isKey(idx));
                break;
            case BOOLEAN:
                rowMetadata.addColumnType(schema.getColumnNames()[idx],
                		JsonDataType.BOOLEAN.name(),
                		schema.getColumnTypes()[idx].name(),
                		schema.isKey(idx));
                break;
            case STRING:
            case DATE:
            case TIMESTAMP:
            case BIGDATETIME:
            case BINARY:
                rowMetadata.addColumnType(schema.getColumnNames()[idx],
                		JsonDataType.STRING.name(),
                		schema.getColumnTypes()[idx].name(),
                		schema.isKey(idx));
                break;
            default:
                rowMetadata.addColumnType(schema.getColumnNames()[idx],
                		JsonDataType.STRING.name(),
                		schema.getColumnTypes()[idx].name(),
                		schema.isKey(idx));
                break;
            }
        }
    }

    private enum JsonDataType
    {
        NUMBER,
        STRING,
        BOOLEAN,
        NULL
    }

    /**
     * Stores the value as given, without the REST-to-topic conversion that the constructor
     * applies.
     */
    public void setESPUri(String espUri) {
        this.espUri = espUri;
    }

    public static String convertFromRESTfulUri(String espUri) {
        // The prefix is searched for case-insensitively, but the remainder is cut from the
        // original string, so its case is kept.
        String convertedUri = espUri.toLowerCase();
        String restUri = "/espws/restservice/workspaces";
        int index = convertedUri.indexOf(restUri);
        if (index >= 0) {
            convertedUri = espUri.substring(index + restUri.length());
            // For example, "/ESPWS/restservice/workspaces/w1/projects/p1/streams/s1" becomes
            // "/w1/p1/s1". Input without the prefix is returned unchanged.
            convertedUri = convertedUri.replace("/projects", "").replace("/streams", "");
        } else {
            convertedUri = espUri;
        }
        return convertedUri;
    }

    @Override
    public String toString()
    {
        return gson.toJson(this, getClass());
    }

    // inner classes describing the row schema for JSON output
    public class RowMetadata
    {
        @Expose
        @SerializedName("type")
        public List<ColumnMetadata> type;
        public RowMetadata()
        {
            this.type = new ArrayList<ColumnMetadata>();
        }

        public void addColumnType(String columnName, String type, String espType, Boolean key)
        {
            this.type.add(new ColumnMetadata(columnName, type, espType, key));
        }
    }

    /**
     * Serialises as an object with the keys name, jsontype, esptype and key.
     */
    public class ColumnMetadata
    {
        @Expose
        public String name;
        @Expose
        public String jsontype;
        @Expose
        public String esptype;
        @Expose
        public Boolean key;

        public ColumnMetadata(String name, String jsontype, String esptype, Boolean key)
        {
            this.name = name;
            this.jsontype = jsontype;
            this.esptype = esptype;
            this.key = key;
        }
    }
}
