/*
 * Stand-in for the engine (the stream processing server a controller starts for each project), which is not
 * in this tree. This part reads the project's .ccx and holds the project's streams: the real .ccx format is the
 * engine's own, so the stand-in reads a plain CCL subset of its own (one statement per ';'):
 *
 *   CREATE INPUT WINDOW W SCHEMA (a integer, b string) PRIMARY KEY (a);
 *   CREATE INPUT STREAM S SCHEMA (a integer, b string);
 *   CREATE OUTPUT STREAM O AS SELECT * FROM W;
 *   CREATE OUTPUT WINDOW OW PRIMARY KEY (a) AS SELECT * FROM W;      (LOCAL, or no qualifier, for local streams)
 *   ATTACH INPUT ADAPTER A TYPE t TO S PROPERTIES k = 'v', k2 = 'v2';
 *
 * Column types are the SDK's DataType names (integer, long, float, string, boolean, date, timestamp, money(n),
 * bigdatetime, binary, interval, time, decimal(p,s)). A window keeps its rows by key (insert, update, upsert,
 * delete and safedelete apply); a stream passes rows on; a stream or window fed by SELECT * FROM another gets
 * that one's output.
 */
package com.sybase.esp.server;

import com.sybase.esp.sdk.data.Schema;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ProjectModel
{
    private static final Logger LOGGER = Logger.getLogger(ProjectModel.class);

    /** Operation codes of rows (GatewayBlockOpcode / Stream.Operation). */
    static final int INSERT = 1;
    static final int UPDATE = 3;
    static final int DELETE = 5;
    static final int UPSERT = 7;
    static final int SAFEDELETE = 13;

    /** Field value marking a shine-through column (offset -1 on the wire). */
    static final byte[] SHINE = new byte[0];

    public enum Kind { INPUT, OUTPUT, LOCAL }

    public static final class Column
    {
        final String          m_name;
        final Schema.DataType m_type;
        final int             m_fullType;
        boolean               m_key;

        Column(String name, Schema.DataType type, int fullType)
        {
            m_name = name;
            m_type = type;
            m_fullType = fullType;
        }
    }

    public static final class StreamDef
    {
        final String       m_name;
        final int          m_id;
        final Kind         m_kind;
        final boolean      m_window;
        final List<Column> m_columns = new ArrayList<Column>();
        final String       m_source;
        final List<StreamDef> m_feeds = new ArrayList<StreamDef>();
        /** Rows of a window by key, in arrival order. */
        final Map<ByteBuffer, byte[][]> m_rows = new LinkedHashMap<ByteBuffer, byte[][]>();

        StreamDef(String name, int id, Kind kind, boolean window, String source)
        {
            m_name = name;
            m_id = id;
            m_kind = kind;
            m_window = window;
            m_source = source;
        }

        /** Type name as the SDK's Stream.StreamType.parseString reads it. */
        String typeName() { return m_window ? "window" : "stream"; }

        boolean hasKey()
        {
            for (Column c : m_columns)
                if (c.m_key) return true;
            return false;
        }
    }

    public static final class AdapterDef
    {
        final String m_name;
        final Map<String, String> m_properties = new LinkedHashMap<String, String>();
        boolean m_running;
        boolean m_started;

        AdapterDef(String name)
        {
            m_name = name;
        }
    }

    /** One row as it leaves a stream: its operation and its fields. */
    static final class Out
    {
        final int      m_op;
        final byte[][] m_fields;

        Out(int op, byte[][] fields)
        {
            m_op = op;
            m_fields = fields;
        }
    }

    final Map<String, StreamDef>  m_streams = new LinkedHashMap<String, StreamDef>();
    final Map<Integer, StreamDef> m_byId = new LinkedHashMap<Integer, StreamDef>();
    final Map<String, AdapterDef> m_adapters = new LinkedHashMap<String, AdapterDef>();
    final ProjectControl          m_control = new ProjectControl(this);

    StreamDef getStream(String name)
    {
        return name == null ? null : m_streams.get(name);
    }

    StreamDef getStream(int id)
    {
        return m_byId.get(id);
    }

    Collection<StreamDef> getStreams()
    {
        return m_streams.values();
    }

    // ------------------------------------------------------------------
    // CCL reader
    // ------------------------------------------------------------------

    private static final Pattern CREATE = Pattern.compile(
        "CREATE\\s+(?:(INPUT|OUTPUT|LOCAL)\\s+)?(WINDOW|STREAM)\\s+(\\w+)\\s*(.*)",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SCHEMA = Pattern.compile("SCHEMA\\s*\\((.*?)\\)\\s*(?=PRIMARY|AS\\b|KEEP\\b|$)",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern KEY = Pattern.compile("PRIMARY\\s+KEY\\s*(?:\\(([^)]*)\\)|(DEDUCED))",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern SELECT = Pattern.compile("AS\\s+SELECT\\s+\\*\\s+FROM\\s+(\\w+)\\s*$",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ATTACH = Pattern.compile(
        "ATTACH\\s+(INPUT|OUTPUT)\\s+ADAPTER\\s+(\\w+)\\s+TYPE\\s+(\\w+)\\s+TO\\s+(\\w+)\\s*(?:PROPERTIES\\s+(.*))?",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PROPERTY = Pattern.compile("\\s*(\\w+)\\s*=\\s*'((?:[^']|'')*)'\\s*(,|$)");
    private static final Pattern DECIMAL = Pattern.compile("DECIMAL\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)",
        Pattern.CASE_INSENSITIVE);

    /**
     * Reads a CCL file.
     * @throws ParseException with the statement number when a statement is not of the subset
     */
    static ProjectModel read(File ccx) throws IOException, ParseException
    {
        if (!ccx.canRead())
            throw new IOException("cannot read " + ccx);
        return parse(new String(Files.readAllBytes(ccx.toPath()), StandardCharsets.UTF_8));
    }

    static ProjectModel parse(String text) throws ParseException
    {
        ProjectModel model = new ProjectModel();
        int number = 0;
        for (String statement : statements(text))
        {
            number++;
            Matcher m;
            if ((m = CREATE.matcher(statement)).matches())
                model.create(m, number);
            else if ((m = ATTACH.matcher(statement)).matches())
                model.attach(m, number);
            else
                throw new ParseException("statement " + number + " not understood: " + statement, number);
        }
        if (model.m_streams.isEmpty())
            throw new ParseException("no streams", 0);
        return model;
    }

    private void create(Matcher m, int number) throws ParseException
    {
        String qualifier = m.group(1);
        Kind kind = qualifier == null ? Kind.LOCAL : Kind.valueOf(qualifier.toUpperCase());
        boolean window = m.group(2).equalsIgnoreCase("WINDOW");
        String name = m.group(3);
        String rest = m.group(4).trim();
        if (m_streams.containsKey(name))
            throw new ParseException("statement " + number + ": " + name + " is defined twice", number);

        Matcher select = SELECT.matcher(rest);
        String source = select.find() ? select.group(1) : null;
        StreamDef from = null;
        if (source != null)
        {
            from = m_streams.get(source);
            if (from == null)
                throw new ParseException("statement " + number + ": unknown stream " + source, number);
            rest = rest.substring(0, select.start()).trim();
        }
        else if (kind != Kind.INPUT)
        {
            throw new ParseException("statement " + number + ": " + name + " needs AS SELECT * FROM", number);
        }

        StreamDef s = new StreamDef(name, m_streams.size() + 1, kind, window, source);
        Matcher schema = SCHEMA.matcher(rest);
        if (schema.find())
        {
            for (String col : splitTopLevel(schema.group(1)))
            {
                String[] parts = col.trim().split("\\s+", 2);
                if (parts.length != 2)
                    throw new ParseException("statement " + number + ": bad column " + col.trim(), number);
                s.m_columns.add(column(parts[0], parts[1].trim(), number));
            }
        }
        else if (from != null)
        {
            for (Column c : from.m_columns)
            {
                Column copy = new Column(c.m_name, c.m_type, c.m_fullType);
                copy.m_key = c.m_key && window;
                s.m_columns.add(copy);
            }
        }
        else
        {
            throw new ParseException("statement " + number + ": " + name + " has no schema", number);
        }
        if (from != null && from.m_columns.size() != s.m_columns.size())
            throw new ParseException("statement " + number + ": schema of " + name + " differs from " + source, number);

        Matcher key = KEY.matcher(rest);
        if (key.find() && key.group(1) != null)
        {
            for (Column c : s.m_columns)
                c.m_key = false;
            for (String k : key.group(1).split(","))
            {
                Column c = findColumn(s, k.trim());
                if (c == null)
                    throw new ParseException("statement " + number + ": unknown key column " + k.trim(), number);
                c.m_key = true;
            }
        }
        if (window && !s.hasKey())
            throw new ParseException("statement " + number + ": window " + name + " needs a primary key", number);

        m_streams.put(name, s);
        m_byId.put(s.m_id, s);
        if (from != null)
            from.m_feeds.add(s);
    }

    private void attach(Matcher m, int number) throws ParseException
    {
        String stream = m.group(4);
        if (!m_streams.containsKey(stream))
            throw new ParseException("statement " + number + ": unknown stream " + stream, number);
        AdapterDef a = new AdapterDef(m.group(2));
        String props = m.group(5);
        if (props != null)
        {
            Matcher p = PROPERTY.matcher(props.trim());
            int at = 0;
            while (at < props.trim().length())
            {
                if (!p.find(at) || p.start() != at)
                    throw new ParseException("statement " + number + ": bad properties " + props, number);
                a.m_properties.put(p.group(1), p.group(2).replace("''", "'"));
                at = p.end();
            }
        }
        m_adapters.put(a.m_name, a);
    }

    private static Column findColumn(StreamDef s, String name)
    {
        for (Column c : s.m_columns)
            if (c.m_name.equals(name)) return c;
        return null;
    }

    private static Column column(String name, String typeName, int number) throws ParseException
    {
        Matcher d = DECIMAL.matcher(typeName);
        if (d.matches())
        {
            // code 30 in bits 0-7, scale in bits 8-13, precision in bits 14-27 (Schema.DataType.fixedDecimal)
            int full = 30 | (Integer.parseInt(d.group(2)) & 0x3F) << 8 | (Integer.parseInt(d.group(1)) & 0x3FFF) << 14;
            return new Column(name, Schema.DataType.FIXEDDECIMAL, full);
        }
        try
        {
            // through its code, so plain money becomes the money type of 4 places the SDK reads back
            Schema.DataType type = Schema.DataType.fromString(typeName.replaceAll("\\s+", ""));
            return new Column(name, Schema.DataType.parseInt(type.intValue()), type.intValue());
        }
        catch (RuntimeException e)
        {
            throw new ParseException("statement " + number + ": unknown type " + typeName, number);
        }
    }

    /** Splits on commas that are not inside parentheses. */
    private static List<String> splitTopLevel(String text)
    {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0)
            {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        if (text.trim().length() > 0)
            parts.add(text.substring(start));
        return parts;
    }

    /** Statements separated by ';', with comments removed and quotes kept. */
    private static List<String> statements(String text)
    {
        List<String> list = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (c == '\'')
            {
                int end = i + 1;
                while (end < text.length() && (text.charAt(end) != '\'' || (end + 1 < text.length() && text.charAt(end + 1) == '\'')))
                    end += text.charAt(end) == '\'' ? 2 : 1;
                sb.append(text, i, Math.min(end + 1, text.length()));
                i = end + 1;
            }
            else if (text.startsWith("//", i) || text.startsWith("--", i))
            {
                int end = text.indexOf('\n', i);
                i = end < 0 ? text.length() : end;
            }
            else if (text.startsWith("/*", i))
            {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? text.length() : end + 2;
            }
            else if (c == ';')
            {
                if (sb.toString().trim().length() > 0) list.add(sb.toString().trim());
                sb.setLength(0);
                i++;
            }
            else
            {
                sb.append(c);
                i++;
            }
        }
        if (sb.toString().trim().length() > 0) list.add(sb.toString().trim());
        return list;
    }

    // ------------------------------------------------------------------
    // Rows
    // ------------------------------------------------------------------

    /**
     * Applies one row to a stream and to the streams fed by it.
     * @param out collects, per stream, the rows that leave it
     * @return null if the row was taken, else why it was not
     */
    String apply(StreamDef s, int op, byte[][] fields, Map<StreamDef, List<Out>> out)
    {
        if (fields.length != s.m_columns.size())
            return "row has " + fields.length + " columns, " + s.m_name + " has " + s.m_columns.size();
        Out result;
        if (!s.m_window)
        {
            result = new Out(op == SAFEDELETE ? DELETE : op, withoutShine(fields, null));
        }
        else
        {
            ByteBuffer key = key(s, fields);
            if (key == null)
                return "key column of " + s.m_name + " is null";
            byte[][] old = s.m_rows.get(key);
            if (op == UPSERT)
                op = old == null ? INSERT : UPDATE;
            switch (op)
            {
                case INSERT:
                    if (old != null) return "insert: key exists in " + s.m_name;
                    result = new Out(INSERT, withoutShine(fields, null));
                    s.m_rows.put(key, result.m_fields);
                    break;
                case UPDATE:
                    if (old == null) return "update: key not found in " + s.m_name;
                    result = new Out(UPDATE, withoutShine(fields, old));
                    s.m_rows.put(key, result.m_fields);
                    break;
                case SAFEDELETE:
                    if (old == null) return null;
                    // fall through
                case DELETE:
                    if (old == null) return "delete: key not found in " + s.m_name;
                    s.m_rows.remove(key);
                    result = new Out(DELETE, old);
                    break;
                default:
                    return "operation " + op + " is not a row operation";
            }
        }
        List<Out> list = out.get(s);
        if (list == null)
            out.put(s, list = new ArrayList<Out>());
        list.add(result);
        for (StreamDef fed : s.m_feeds)
        {
            String bad = apply(fed, result.m_op, result.m_fields, out);
            if (bad != null)
                LOGGER.warn("row from " + s.m_name + " not taken: " + bad);
        }
        return null;
    }

    /** The key of a row: its key fields, each with its length; null if one is null. */
    static ByteBuffer key(StreamDef s, byte[][] fields)
    {
        ByteBuffer key = ByteBuffer.allocate(keySize(s, fields));
        for (int i = 0; i < fields.length; i++)
        {
            if (!s.m_columns.get(i).m_key) continue;
            if (fields[i] == null || fields[i] == SHINE) return null;
            key.putInt(fields[i].length).put(fields[i]);
        }
        key.flip();
        return key;
    }

    private static int keySize(StreamDef s, byte[][] fields)
    {
        int size = 0;
        for (int i = 0; i < fields.length; i++)
            if (s.m_columns.get(i).m_key && fields[i] != null) size += 4 + fields[i].length;
        return size;
    }

    /** Shine-through fields take the old row's value (or null without an old row). */
    private static byte[][] withoutShine(byte[][] fields, byte[][] old)
    {
        byte[][] copy = Arrays.copyOf(fields, fields.length);
        for (int i = 0; i < copy.length; i++)
            if (copy[i] == SHINE) copy[i] = old == null ? null : old[i];
        return copy;
    }

    /**
     * Splits a row (its header at position 0 of row) into its column fields: the bytes from a column's
     * offset up to the next non-zero offset; null for NULL (offset 0), SHINE for shine-through (-1).
     */
    static byte[][] fields(ByteBuffer row, int[] offsets, int columns)
    {
        byte[][] fields = new byte[columns][];
        for (int i = 0; i < columns; i++)
        {
            int off = offsets[i];
            if (off == 0) continue;
            if (off == -1)
            {
                fields[i] = SHINE;
                continue;
            }
            int end = -1;
            for (int j = i + 1; j < offsets.length && end < 0; j++)
                if (offsets[j] > 0) end = offsets[j];
            if (end < off || end > row.limit())
                throw new IllegalArgumentException("bad offset table");
            fields[i] = new byte[end - off];
            row.get(off, fields[i]);
        }
        return fields;
    }

    /** Writes a row: length, operation, handle, flags, column count, offset table, data. */
    static byte[] encode(int op, int handle, int flags, byte[][] fields)
    {
        int header = 20 + 4 * (fields.length + 1);
        int size = header;
        for (byte[] f : fields)
            if (f != null) size += f.length;
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(size).putInt(op).putInt(handle).putInt(flags).putInt(fields.length & 0x00FFFFFF);
        int at = header;
        for (byte[] f : fields)
        {
            b.putInt(f == null ? 0 : at);
            if (f != null) at += f.length;
        }
        b.putInt(at);
        for (byte[] f : fields)
            if (f != null) b.put(f);
        return b.array();
    }
}
