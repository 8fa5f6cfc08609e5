package com.sybase.esp.cluster.plugins.servicetypes.adapter;

import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SimpleExtAdapter extends Adapter
{
    /**
     * Shared by all instances; getAndIncrement gives each discovery call its own number, so two
     * runs in this JVM never write the same file name.
     */
    private static AtomicLong _discoFileNum = new AtomicLong(0);

    public SimpleExtAdapter( AdapterConfig adap ) throws Exception
    {
        super( adap );
    }

    @Override
    public boolean canDiscover()
    {
        // Discovery is offered only when the configuration holds a discovery command; discover and
        // getDiscoArgs call trim and replace on it without a null check, so they rely on it being
        // set.
        return (_config.getDiscoveryCmd() != null);
    }

    public Map<String,Object> discover( Map<String,Object> props )
    {
        // The output file sits in the JVM's working directory: a working directory of /work and a
        // counter value of 3 give /work/disco3.
        String filename = generateFilename( System.getProperty( "user.dir" ) );

        // This single-string form only names the command in failure messages; the process itself
        // runs from the argument list built by getDiscoArgs.
        String command = getDiscoCmd( props, filename);

        try
        {
            // Blocks until the process exits. The exit code is not read, so success is judged only
            // by whether the output file appears afterwards.
            runDiscovery( getDiscoArgs( props, filename ) );
        }
        catch( Exception e )
        {
            // A failure to start the process or an interrupted wait becomes an RPC failure map
            // carrying the command text, not an exception.
            return Utils.rpcFailure( Message._702011, e, command );
        }

        // Whether this file exists is the only sign the command worked; if it is missing, the
        // result is the second failure message with both the command and the file name.
        File file = new File( filename );

        if ( file.exists() )
        {
            // read once and removed, so a later run that writes nothing never reads this file
            Map<String,Object> map = getReturnMap( file );
            file.delete();
            return map;
        }
        else
            return Utils.rpcFailure( Message._702012, command, filename );
    }

    private void runDiscovery( String command) throws Exception
    {
        ProcessBuilder builder = new ProcessBuilder( command);
        builder.start().waitFor();
    }

    private void runDiscovery( List<String> command) throws Exception
    {
        ProcessBuilder builder = new ProcessBuilder( command);
        // Merging stderr into stdout and discarding both means the child cannot stall on a full
        // pipe buffer while this thread waits for it.
        builder.redirectErrorStream( true);
        builder.redirectOutput( ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        // Closing stdin gives the child end-of-input at once, so a command that reads its input
        // does not wait forever.
        process.getOutputStream().close();
        process.waitFor();
    }

    /**
     * Splits before it substitutes. For example, "$ESP_HOME/bin/disco -h $host" with props
     * {host=db1} and ESP home /esp becomes ["/esp/bin/disco", "-h", "db1", "-o", filename]. A
     * substituted value that contains spaces therefore stays a single argument.
     */
    private List<String> getDiscoArgs( Map<String, Object> props, String filename)
    {
        List<String> args = new ArrayList<>();

        // Each word of the _discoveryCmd is one argument, with params substituted in place
        for ( String token : _config.getDiscoveryCmd().trim().split( "\\s+"))
            args.add( substituteParams( token, props));

        // plus the output file spec
        args.add( "-o");
        args.add( filename);

        return args;
    }

    /**
     * Applies the same substitution as getDiscoArgs, but to the whole string, which gives a
     * readable one-line command for error messages.
     */
    private String getDiscoCmd( Map<String, Object> props, String filename)
    {
        // Our command is the _discoveryCmd
        String command = substituteParams( _config.getDiscoveryCmd(), props);

        // plus the output file spec
        command += " -o " + filename;

        return command;
    }

    /**
     * Replace $ESP_HOME and all $param elements in the command string
     * @param command
     * @param props
     */
    private String substituteParams( String command, Map<String, Object> props)
    {
        // $ESP_HOME is replaced before the properties, so a property named ESP_HOME finds nothing
        // left to replace. Each remaining key k then replaces every occurrence of $k with its
        // value's toString.
        command = command.replace( "$ESP_HOME", _config.getEspHome());
        for ( String key : props.keySet())
        {
            String search = "$" + key;
            if ( command.contains( search))
                command = command.replace( search, props.get( key).toString());
        }

        return command;
    }

    private String generateFilename(String path)
    {
        // Joins the directory, the platform file separator, "disco" and the next counter value.
        StringBuffer filename = new StringBuffer( path);

        filename.append( System.getProperty( "file.separator") );
        filename.append( "disco");
        filename.append( _discoFileNum.getAndIncrement());

        return filename.toString();
    }

    @Override
    public List<String> getSchemaNames(Map<String, Object> properties)
    {
        return null;
    }

    @Override
    public List<String> getTableNames(String schemaName, Map<String, Object> properties) throws Exception
    {
        // Each call runs one full external discovery and collects every table name; schemaName is
        // not used.
        List<String> names = new ArrayList<>();
        for ( DiscoveredTable table : discoverTables( properties))
            names.add( table.getName());
        return names;
    }

    @Override
    public DiscoveredTable getTableDefinition(String schemaName, String tableName, Map<String, Object> properties) throws Exception
    {
        // Runs a fresh discovery on every call and returns the first table whose name matches
        // exactly (case-sensitive), or null when none matches.
        for ( DiscoveredTable table : discoverTables( properties))
            if ( table.getName().equals( tableName))
                return table;
        return null;
    }

    /**
     * The tables of the discovery file; a failed discovery throws with the failure text.
     */
    @SuppressWarnings("unchecked")
    private List<DiscoveredTable> discoverTables( Map<String, Object> properties) throws Exception
    {
        // discover reports failure as a map; this turns it into an exception carrying the
        // rpc-failure text, so the table lookups throw instead of returning partial results.
        Map<String,Object> result = discover( properties);
        if ( !"success".equals( result.get( "rpc-status")))
            throw new Exception( (String) result.get( "rpc-failure"));
        // The unchecked cast means a list holding some other element type only fails when a caller
        // reads a table from it.
        return (List<DiscoveredTable>) result.get( "discoveredTables");
    }

    @Override
    public Map<String, Boolean> getCapabilities(Map<String, Object> properties) throws Exception
    {
        // Every capability is reported false: no capability listing, schemas, keys or table
        // creation.
        Map<String,Boolean> caps = new HashMap<>( Capability.values().length);

        caps.put( Capability.ADAPTER_CAPS_SUPPORTS_CAPS.toString(), false);
        caps.put( Capability.ADAPTER_CAPS_SUPPORTS_SCHEMA.toString(), false);
        caps.put( Capability.ADAPTER_CAPS_SUPPORTS_KEYS.toString(), false);
        caps.put( Capability.ADAPTER_CAPS_SUPPORTS_CREATE_TABLE.toString(), false);

        return caps;
    }

    @Override
    public void createTable(Map<String, Object> arg0, String arg1, String arg2, List<String> arg3, List<String> arg4,
            List<Boolean> arg5, boolean arg6, boolean arg7) throws Exception
    {
        // not currently supported
    }
}
