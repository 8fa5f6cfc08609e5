package com.sybase.esp.cluster.plugins.apptypes;

import com.sybase.esp.cluster.ApplicationType;
import com.sybase.esp.cluster.Services;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Application type adapter implementation for managing Framework Adapter
 * applications.
 *
 */
public class FrameworkAdapter implements ApplicationType
{
    private static Logger LOGGER = Logger.getLogger(FrameworkAdapter.class);


    // configuration values
    private File         m_espHome;           // $ESP_HOME dir
    private File         m_baseDirectory;     // local work directory, NULL for default




    // public API

    @Override // ApplicationType
    public boolean initialize(Map<String, Object> config, Services services)
    {
        // expand esp sdk home
        String espHomePath = Utils.getStringValue(config, "esp-home");
        // The lookup order is the "esp-home" key, then the "ESP_HOME" key, then the ESP_HOME
        // environment variable; the first non-null value wins.
        if (espHomePath == null)
            espHomePath = Utils.getStringValue(config, "ESP_HOME");
        if (espHomePath == null)
            espHomePath = Utils.trim(System.getenv("ESP_HOME"));
        // Without an ESP home the start script cannot be located, so the plugin refuses to
        // initialize.
        if (espHomePath == null)
        {
            Message._700430.warn(LOGGER);
            return false;
        }
        m_espHome = new File(espHomePath);


        // use local base directory
        String baseDirectory = Utils.getStringValue(config, "base-directory");
        if (baseDirectory != null)
        {
            // local base directory specified, create it if necessary
            m_baseDirectory = new File(baseDirectory);
            // An existing path is not recreated; the directory, read and write checks below still
            // apply to it.
            if (!m_baseDirectory.exists())
            {
                // mkdirs returns false if any part of the path cannot be created, and
                // initialization fails then.
                boolean status = m_baseDirectory.mkdirs();
                if (!status)
                {
                    Message._700431.warn(LOGGER);
                    return false;
                }
            }

            // file directory, read, and write checks
            if (!m_baseDirectory.isDirectory())
            {
                Message._700432.warn(LOGGER);
                return false;
            }
            if (!m_baseDirectory.canRead())
            {
                Message._700433.warn(LOGGER);
                return false;
            }
            if (!m_baseDirectory.canWrite())
            {
                Message._700434.warn(LOGGER);
                return false;
            }
        }


        // When no base directory is configured, m_baseDirectory stays null and each working
        // directory is placed under the controller name instead.
        return true;
    }

    /**
     * Returns null on any missing manager list, directory failure, missing runtime or config write
     * error, so callers must check for null before starting a process.
     */
    @SuppressWarnings("unchecked")
    @Override // ApplicationType
    public ProcessBuilder factoryProcessBuilder(Map<String, Object> deployment)
    {
        // make sure we have some managers to work with
        List<String>managerList = (List<String>)deployment.get("manager-list");
        if (managerList == null)
        {
            Message._700435.warn(LOGGER);
            return null;
        }
        // An empty manager list is rejected because element 0 is later exported as the primary
        // manager.
        if (managerList.size() == 0)
        {
            Message._700436.warn(LOGGER);
            return null;
        }


        // create temporary local directory for container operation
        String controllerName    = (String) deployment.get("controller-name");
        String workspaceName     = (String) deployment.get("workspace-name");
        String applicationName   = (String) deployment.get("application-name");
        // Unboxing throws NullPointerException if "application-instance-index" is absent.
        int    applicationInstanceIndex = (Integer)deployment.get("application-instance-index");
        // For example, workspace "ws", application "app" and index 2 give "ws.app.2", so each
        // instance gets its own directory.
        String localDirectoryName = workspaceName + "." + applicationName + "." + applicationInstanceIndex;
        File   localDirectory = new File(localDirectoryName);
        File   workingDirectory = null;
        if (m_baseDirectory != null)
        {
            // we have a base directory, use it
            workingDirectory = new File(m_baseDirectory, localDirectoryName);
        }
        else
        {
            // no base directory, use controller manager directory
            workingDirectory = new File(controllerName, localDirectoryName);
        }
        Message._700438.debug(LOGGER, workingDirectory.getAbsolutePath());


        // create local working directory
        if (!workingDirectory.exists())
        {
            boolean status = workingDirectory.mkdirs();
            if (!status)
            {
                Message._700439.warn(LOGGER);
                return null;
            }
        }


        // retrieve runtime
        Map<String, Object> runtime = (Map<String, Object>) deployment.get("application-runtime");
        if (runtime == null)
        {
            Message._700437.warn(LOGGER);
            return null;
        }



        // save the adapter config file in the local work directory
        FileOutputStream outputStream = null;
        // A null "arc" entry makes write throw, which the catch below turns into a null return.
        byte [] adapterConfig = (byte []) runtime.get("arc");
        try
        {
            // deploy adapter configuration file on disk
            outputStream = new FileOutputStream(workingDirectory.getPath() + "/adapter_config.xml");
            outputStream.write(adapterConfig);
        }
        catch (Exception e)
        {
            // we have a problem deploying the adapter configuration file, bail
            Message._700440.warn(LOGGER, e);
            return null;
        }
        finally
        {
            // The stream is closed on both the success and failure paths; a close error is
            // ignored.
            if (outputStream != null)
            {
                // cleanup
                try   { outputStream.close(); }
                catch (IOException ee) {};
            }
        }




        /*
         *         Create the process to run the framework adapter.
         */

        List<String> command = new ArrayList<String>();
        if (isWindowsOS())
        {
            command.add("cmd.exe");
            command.add("/C");
            // With cmd /C, the outer pair of quotes around the whole command line lets both quoted
            // paths survive cmd's quote stripping. The extra quote closing that pair is appended
            // to the next argument.
            command.add("\"" + "\"" + m_espHome.getAbsolutePath() + "\\adapters\\framework\\bin\\start.bat" + "\"");
            command.add("\""+ workingDirectory.getAbsolutePath() + "\\adapter_config.xml" + "\"" + "\"");
        }
        else
        {
            command.add("/bin/sh");
            command.add("-c");
            // The script and config paths are passed as $0 and $1 rather than spliced into the
            // script text, so spaces in the paths need no escaping.
            command.add("\"$0\" \"$1\"");
            command.add(m_espHome.getAbsolutePath() + "/adapters/framework/bin/start.sh");
            // absolute, as the process runs in the working directory
            command.add(workingDirectory.getAbsolutePath() + "/adapter_config.xml");
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(workingDirectory);

        // environment
        pb.environment().put("ESP_HOME", m_espHome.getAbsolutePath());
        pb.environment().put("ESP_APPLICATION_SESSION_ID", (String) deployment.get("application-session-id"));
        pb.environment().put("ESP_APPLICATION_INSTANCE_ID", (String) deployment.get("application-id"));
        // Only the first manager in the list is exported as the primary manager.
        pb.environment().put("ESP_APPLICATION_PRIMARY_MANAGER", managerList.get(0));

        // set the variable to indicate this process is run 'managed' by this plugin
        pb.environment().put("_ESP_CLUSTER_MANAGED", "1");

        // return the process builder built
        return pb;
    }



    static public boolean isWindowsOS()
    {
        String os = System.getProperty("os.name");
        // os.name is compared case-sensitively; a null property would throw here.
        return os.contains("Windows");
    }

}
