package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.system.crypto.CipherException;
import com.sybase.esp.system.io.PromptedInput;
import com.sybase.esp.system.nio.charset.StandardCharsets;

import java.io.Console;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;

/**
 * Static helpers shared by the node: string and name checks, typed lookups in RPC/config maps,
 * null-aware DataInput/DataOutput encoding for the cache value classes, prompts, digests, the
 * RPC failure reply and the database connection factory built from the jdbc-* properties.
 */
public final class Utils
{
    /** Keys under which getDatabaseConnectionFactory leaves its results for NodeConfig. */
    private static final String DATA_CONNECTION_FACTORY = "data-connection-factory";
    /**
     * A cipher service already in the map under this key is reused, so cipher-file is read at most
     * once per map.
     */
    private static final String CIPHER_SERVICE = "cipher-service";

    private Utils()
    {
    }

    //
    // Strings and names.
    //

    /**
     * Returns the trimmed string, or null when it is null or blank.
     */
    public static String trim(String s)
    {
        if (s == null)
        {
            return null;
        }
        String t = s.trim();
        // Blank strings become null so callers test only null: "  " gives null and " a " gives
        // "a".
        return (t.length() == 0) ? null : t;
    }

    public static String toLowerCase(String s)
    {
        // Locale.ENGLISH keeps the conversion independent of the host's default locale, so the
        // same name lowers the same everywhere.
        return (s == null) ? null : s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * "true", "yes" and "1" (any case, surrounding blanks ignored) are true; anything else,
     * including null, is false.
     */
    public static boolean isTrue(String s)
    {
        return isTrue(s, false);
    }

    /**
     * As isTrue(String), except that a null or blank value gives the default.
     */
    public static boolean isTrue(String s, boolean defaultValue)
    {
        String t = trim(s);
        if (t == null)
        {
            return defaultValue;
        }
        // "1" must match exactly; "on", "y" and "2" are false.
        return t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes") || t.equals("1");
    }

    /**
     * A valid name (workspace, application, node, type, role, macro) starts with a letter or
     * underscore and holds only letters, digits and underscores.
     */
    public static boolean isValidName(String name)
    {
        if (name == null || name.length() == 0)
        {
            return false;
        }
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // Digits are allowed only after the first character: "_1" is valid, "1a" is not. Only
            // ASCII letters pass, so accented letters are rejected.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c == '_')
                    || (i > 0 && c >= '0' && c <= '9');
            if (!ok)
            {
                return false;
            }
        }
        return true;
    }

    //
    // Typed map lookups; values may come as strings (config, properties files) or typed
    // (XML-RPC).
    //

    public static String getStringValue(Map<String, ?> map, String key)
    {
        Object value = (map == null) ? null : map.get(key);
        // Any type is given as its toString, so an Integer 5 reads "5".
        return (value == null) ? null : value.toString();
    }

    /**
     * With trim set the value is trimmed and a blank value reads as null.
     */
    public static String getStringValue(Map<String, ?> map, String key, boolean trim)
    {
        String value = getStringValue(map, key);
        return trim ? trim(value) : value;
    }

    public static Boolean getBooleanValue(Map<String, ?> map, String key)
    {
        return getBooleanValue(map, key, null);
    }

    /**
     * A Boolean is returned as is, a string through isTrue; a missing or blank value gives the
     * default.
     */
    public static Boolean getBooleanValue(Map<String, ?> map, String key, Boolean defaultValue)
    {
        Object value = (map == null) ? null : map.get(key);
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        String s = (value == null) ? null : trim(value.toString());
        if (s == null)
        {
            return defaultValue;
        }
        return Boolean.valueOf(isTrue(s));
    }

    /**
     * A missing or blank value gives null; a string that is not a number throws
     * NumberFormatException.
     */
    public static Integer getIntegerValue(Map<String, ?> map, String key)
    {
        Object value = (map == null) ? null : map.get(key);
        if (value instanceof Number)
        {
            // The Number is narrowed with intValue: a Double 2.9 gives 2, and a Long beyond int
            // range wraps.
            return Integer.valueOf(((Number) value).intValue());
        }
        String s = (value == null) ? null : trim(value.toString());
        // The value is trimmed first, so " 12 " gives 12, while "1.5" throws
        // NumberFormatException.
        return (s == null) ? null : Integer.valueOf(s);
    }

    public static Long getLongValue(Map<String, ?> map, String key)
    {
        Object value = (map == null) ? null : map.get(key);
        if (value instanceof Number)
        {
            return Long.valueOf(((Number) value).longValue());
        }
        String s = (value == null) ? null : trim(value.toString());
        return (s == null) ? null : Long.valueOf(s);
    }

    /**
     * A list (config PropertyList) or an array (XML-RPC) gives the string form of each entry; a
     * single value gives a one-entry list; a missing value gives null.
     */
    public static List<String> getListValue(Map<String, ?> map, String key)
    {
        Object value = (map == null) ? null : map.get(key);
        if (value == null)
        {
            return null;
        }
        List<String> list = new LinkedList<String>();
        // A String is neither Iterable nor an array, so it becomes one entry. Null entries are
        // kept as null.
        if (value instanceof Iterable)
        {
            for (Object o : (Iterable<?>) value)
            {
                list.add((o == null) ? null : o.toString());
            }
        }
        else if (value instanceof Object[])
        {
            for (Object o : (Object[]) value)
            {
                list.add((o == null) ? null : o.toString());
            }
        }
        else
        {
            list.add(value.toString());
        }
        return list;
    }

    //
    // DataInput/DataOutput helpers. Every value is preceded by a boolean that is false for null.
    //

    /**
     * Strings are written as a length and UTF-8 bytes, so they are not limited to the 64K of
     * DataOutput.writeUTF (a cluster config is written this way).
     */
    public static void writeUTF(DataOutput out, String s) throws IOException
    {
        // Null writes only a false marker, while "" writes true and length 0, so the two stay
        // distinct. "é" writes true, 2, then two bytes.
        writeByte(out, (s == null) ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    public static String readUTF(DataInput in) throws IOException
    {
        byte[] bytes = readByte(in);
        return (bytes == null) ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeByte(DataOutput out, byte[] bytes) throws IOException
    {
        // Layout: a one-byte marker, a four-byte length, then the bytes. {1,2,3} takes 1 + 4 + 3 =
        // 8 bytes.
        out.writeBoolean(bytes != null);
        if (bytes != null)
        {
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    public static byte[] readByte(DataInput in) throws IOException
    {
        if (!in.readBoolean())
        {
            return null;
        }
        byte[] bytes = new byte[in.readInt()];
        // Blocks until every byte has arrived; a stream that ends early throws EOFException.
        in.readFully(bytes);
        return bytes;
    }

    public static void writeLong(DataOutput out, Long value) throws IOException
    {
        out.writeBoolean(value != null);
        if (value != null)
        {
            out.writeLong(value.longValue());
        }
    }

    public static Long readLong(DataInput in) throws IOException
    {
        // Must match writeLong: a marker, then 8 bytes only when it is true.
        return in.readBoolean() ? Long.valueOf(in.readLong()) : null;
    }

    public static void writeInteger(DataOutput out, Integer value) throws IOException
    {
        out.writeBoolean(value != null);
        if (value != null)
        {
            out.writeInt(value.intValue());
        }
    }

    public static Integer readInteger(DataInput in) throws IOException
    {
        return in.readBoolean() ? Integer.valueOf(in.readInt()) : null;
    }

    public static void writeId(DataOutput out, Id id) throws IOException
    {
        out.writeBoolean(id != null);
        if (id != null)
        {
            // Id writes its own layout after the marker, and readId lets a new Id read it back, so
            // Id's two methods must stay paired.
            id.writeData(out);
        }
    }

    public static Id readId(DataInput in) throws IOException
    {
        if (!in.readBoolean())
        {
            return null;
        }
        Id id = new Id();
        id.readData(in);
        return id;
    }

    public static void writeStringList(DataOutput out, List<String> list) throws IOException
    {
        out.writeBoolean(list != null);
        if (list != null)
        {
            // A null list writes false, and an empty list writes true and size 0. Each entry
            // carries its own marker, so null entries survive.
            out.writeInt(list.size());
            for (String s : list)
            {
                writeUTF(out, s);
            }
        }
    }

    public static List<String> readStringList(DataInput in) throws IOException
    {
        if (!in.readBoolean())
        {
            return null;
        }
        int size = in.readInt();
        // Lists come back as LinkedList whatever list type was written.
        List<String> list = new LinkedList<String>();
        for (int i = 0; i < size; i++)
        {
            list.add(readUTF(in));
        }
        return list;
    }

    public static void writeLongList(DataOutput out, List<Long> list) throws IOException
    {
        out.writeBoolean(list != null);
        if (list != null)
        {
            out.writeInt(list.size());
            for (Long l : list)
            {
                writeLong(out, l);
            }
        }
    }

    public static LinkedList<Long> readLongList(DataInput in) throws IOException
    {
        if (!in.readBoolean())
        {
            return null;
        }
        int size = in.readInt();
        LinkedList<Long> list = new LinkedList<Long>();
        for (int i = 0; i < size; i++)
        {
            list.add(readLong(in));
        }
        return list;
    }

    public static void writeMap(DataOutput out, Map<String, String> map) throws IOException
    {
        out.writeBoolean(map != null);
        if (map != null)
        {
            // Entries are written in the given map's iteration order; the reader sorts them, so
            // only sorted order comes back.
            out.writeInt(map.size());
            for (Map.Entry<String, String> entry : map.entrySet())
            {
                writeUTF(out, entry.getKey());
                writeUTF(out, entry.getValue());
            }
        }
    }

    /**
     * The map read back is a TreeMap, whatever map type was written.
     */
    public static TreeMap<String, String> readMap(DataInput in) throws IOException
    {
        if (!in.readBoolean())
        {
            return null;
        }
        int size = in.readInt();
        TreeMap<String, String> map = new TreeMap<String, String>();
        for (int i = 0; i < size; i++)
        {
            // The key is read before its value, as written. Keys must not be null, because TreeMap
            // with natural ordering rejects a null key.
            String key = readUTF(in);
            map.put(key, readUTF(in));
        }
        return map;
    }

    //
    // XML, prompts, traces and digests.
    //

    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
    {
        // A new factory and builder on every call, so no two callers share a builder.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /**
     * Asks on the console; null when there is no console or no answer.
     */
    public static char[] getPromptedValue(String query)
    {
        Console console = System.console();
        // There is no console when input or output is redirected; the caller then gets null, as
        // for no answer.
        if (console == null)
        {
            return null;
        }
        String value = PromptedInput.readValue(console, query);
        return (value == null) ? null : value.toCharArray();
    }

    /**
     * Asks on the console without echo; with verify the value is asked twice and null is
     * returned when the two differ.
     */
    public static char[] getHiddenPromptedValue(String query, boolean verify)
    {
        Console console = System.console();
        if (console == null)
        {
            return null;
        }
        // The re-entry prompt is passed only with verify; without it the value is asked once.
        String value = PromptedInput.readHiddenValue(console, query, verify ? "Please re-enter the value:" : null);
        return (value == null) ? null : value.toCharArray();
    }

    public static String getStackTrace(Throwable t)
    {
        if (t == null)
        {
            return null;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Flushed so that the whole trace is in the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }

    public static String getBase64MD5(byte[] data)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Unchunked Base64 of the 16-byte MD5 gives one line of 24 characters ending in "==".
            return new String(Base64.encodeBase64(md.digest(data), false), StandardCharsets.UTF_8);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide MD5, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keyed SHA-256 (HMAC) of data with secret, in standard Base64 (which has no '_', so ids
     * built as a_b_hash still split on '_').
     */
    public static String getBase64SHA256(byte[] secret, byte[] data)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null or empty secret fails in SecretKeySpec and, like any failure here, comes out
            // as IllegalStateException.
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            // The 32-byte HMAC gives 44 characters ending in one "=".
            return new String(Base64.encodeBase64(mac.doFinal(data), false), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    //
    // RPC failure replies, read by the SDK's ServerErrorException and the clients:
    // rpc-status=failure, rpc-failure (text), rpc-failure-code (int) and, with a throwable,
    // rpc-exception (trace text), rpc-exception-message and rpc-exception-stack-trace.
    //

    public static Map<String, Object> rpcFailure(Message message, String... args)
    {
        // A TreeMap, so the reply keys come out sorted.
        return rpcFailure(new TreeMap<String, Object>(), message, null, args);
    }

    public static Map<String, Object> rpcFailure(Message message, Throwable t, String... args)
    {
        return rpcFailure(new TreeMap<String, Object>(), message, t, args);
    }

    public static Map<String, Object> rpcFailure(Map<String, Object> response, Message message, String... args)
    {
        return rpcFailure(response, message, null, args);
    }

    public static Map<String, Object> rpcFailure(Map<String, Object> response, Message message, Throwable t,
            String... args)
    {
        response.put("rpc-status", "failure");
        response.put("rpc-failure", message.getMessage(args));
        // The code is boxed as an Integer so that it travels as an int value.
        response.put("rpc-failure-code", Integer.valueOf(message.getCode()));
        if (t != null)
        {
            // The trace is sent both as one text here and element by element under
            // rpc-exception-stack-trace.
            response.put("rpc-exception", getStackTrace(t));
            // The message key is left out, not set to null, when the throwable has none.
            if (t.getMessage() != null)
            {
                response.put("rpc-exception-message", t.getMessage());
            }
            // XML-RPC cannot carry nulls, so a missing file name is left out.
            StackTraceElement[] st = t.getStackTrace();
            Object[] trace = new Object[st.length];
            for (int i = 0; i < st.length; i++)
            {
                Map<String, Object> element = new TreeMap<String, Object>();
                element.put("rpc-stack-trace-class", st[i].getClassName());
                element.put("rpc-stack-trace-method", st[i].getMethodName());
                if (st[i].getFileName() != null)
                {
                    element.put("rpc-stack-trace-file", st[i].getFileName());
                }
                // The line is negative when it is unknown and is still sent, since it is never
                // null.
                element.put("rpc-stack-trace-line", Integer.valueOf(st[i].getLineNumber()));
                trace[i] = element;
            }
            response.put("rpc-exception-stack-trace", trace);
        }
        return response;
    }

    //
    // Database.
    //

    /**
     * Builds the connection factory from jdbc-url, jdbc-username and jdbc-password. A password
     * marked by jdbc-password-is-encrypted is decrypted with the cipher-service in the map, or
     * one made from cipher-file. The factory is left in the map under data-connection-factory,
     * and a cipher service made here under cipher-service, where NodeConfig reads them.
     *
     * @throws ExceptionMessage code 1 when no jdbc-url is given (no database configured), 2
     * when an encrypted password has no cipher, 3 when the cipher file can't be read, 4 when
     * the password can't be decrypted.
     */
    public static DatabaseConnection.Factory getDatabaseConnectionFactory(Map<String, Object> properties)
            throws ExceptionMessage
    {
        // Only the URL is trimmed; the user and password are used as given, so blanks in a
        // password are kept.
        String url = trim(getStringValue(properties, "jdbc-url"));
        if (url == null)
        {
            throw new ExceptionMessage(1, Message._700260.getMessage());
        }
        String user = getStringValue(properties, "jdbc-username");
        String password = getStringValue(properties, "jdbc-password");

        // Decryption happens only when a password exists and the flag is true; a missing flag
        // means plain text.
        if (password != null && isTrue(getStringValue(properties, "jdbc-password-is-encrypted"), false))
        {
            CipherService cipher = (CipherService) properties.get(CIPHER_SERVICE);
            if (cipher == null)
            {
                String cipherFile = trim(getStringValue(properties, "cipher-file"));
                if (cipherFile == null)
                {
                    throw new ExceptionMessage(2, Message._700263.getMessage());
                }
                try
                {
                    cipher = CipherService.getInstance(new File(cipherFile));
                }
                catch (CipherException e)
                {
                    throw new ExceptionMessage(3, Message._700448.getMessage(), e);
                }
                // Stored so that NodeConfig and later calls with the same map use this cipher.
                properties.put(CIPHER_SERVICE, cipher);
            }
            try
            {
                password = cipher.decryptToString(password);
            }
            catch (CipherService.CipherServiceException e)
            {
                throw new ExceptionMessage(4, e.getMessage(), e);
            }
        }

        Properties info = new Properties();
        // A null user or password is left out, because Properties, a Hashtable, throws on null
        // values.
        if (user != null)
        {
            info.setProperty("user", user);
        }
        if (password != null)
        {
            info.setProperty("password", password);
        }
        DatabaseConnection.Factory factory = new DatabaseConnection.Factory(url, info);
        // The caller's map is modified here, so it must accept puts.
        properties.put(DATA_CONNECTION_FACTORY, factory);
        return factory;
    }

    /**
     * An exception carrying a code besides its message; see getDatabaseConnectionFactory for
     * the codes.
     */
    public static class ExceptionMessage extends Exception
    {
        private static final long serialVersionUID = 1L;

        private final int m_code;

        public ExceptionMessage(int code, String message)
        {
            super(message);
            m_code = code;
        }

        public ExceptionMessage(int code, String message, Throwable cause)
        {
            super(message, cause);
            m_code = code;
        }

        public int getCode()
        {
            return m_code;
        }
    }

    /**
     * Prints RPC maps to standard output for test programs and plug-ins.
     */
    public static class Debug
    {
        public static void print(Map<?, ?> map)
        {
            if (map == null)
            {
                System.out.println("null");
                return;
            }
            for (Map.Entry<?, ?> entry : map.entrySet())
            {
                Object value = entry.getValue();
                // Arrays are printed with deepToString, so the nested stack-trace maps show their
                // contents.
                String text = (value instanceof Object[]) ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
                System.out.println(entry.getKey() + "=" + text);
            }
        }

        public static void printStatus(Map<?, ?> map)
        {
            if (map == null)
            {
                System.out.println("null");
                return;
            }
            // Prints "null" when the reply has no status.
            System.out.println("rpc-status=" + map.get("rpc-status"));
            if (map.containsKey("rpc-failure"))
            {
                System.out.println("rpc-failure=" + map.get("rpc-failure"));
                System.out.println("rpc-failure-code=" + map.get("rpc-failure-code"));
            }
            if (map.containsKey("rpc-exception"))
            {
                System.out.println("rpc-exception=" + map.get("rpc-exception"));
            }
        }
    }
}
