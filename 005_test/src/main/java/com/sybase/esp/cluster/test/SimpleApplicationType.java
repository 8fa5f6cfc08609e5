/*
 * Launcher for the test application: initialize reads the Java executable, an optional JAVA_HOME,
 * a PATH prefix and a classpath from the configuration. factoryProcessBuilder turns each start
 * request into a ProcessBuilder that runs SimpleApplication. The built process gets a
 * per-application working directory under the controller name, plus environment variables carrying
 * its session id, instance id and first manager address, which SimpleApplication reads at startup.
 * initialize must succeed before factoryProcessBuilder is used, since it supplies the executable.
 */
package com.sybase.esp.cluster.test;

import com.sybase.esp.cluster.ApplicationType;
import com.sybase.esp.cluster.Services;
import com.sybase.esp.cluster.impl.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleApplicationType implements ApplicationType
{
    protected String m_java;
    protected String m_java_home;
    
    protected String m_path;
    protected String m_classpath;
    
    /**
     * Returns null for null or whitespace-only input and the trimmed text otherwise; " a " gives
     * "a" and "  " gives null.
     */
    public static String trim(String s)
    {
        if(s != null)
        {
            s = s.trim();
            
            if(!s.isEmpty())
            {
                return s;
            }
        }
        
        return null;
    }
    
    public boolean initialize(Map<String, Object> configuration, Services services)
    {
        System.out.println("Initializing SimpleApplicationType");
        
        // The "java" entry is required; without it initialization reports failure by returning
        // false.
        m_java = Utils.getStringValue(configuration, "java", true);

        if (m_java == null) 
        {
            System.out.println("Initialization of SimpleApplicationType failed");
            return false;
        }

        m_java_home = Utils.getStringValue(configuration, "JAVA_HOME", true);
        
        m_path = Utils.getStringValue(configuration, "PATH", true);

        // Each entry goes through Utils.trim and is skipped when that returns null; the rest are
        // joined with the platform path separator, so kept entries a.jar and b.jar give
        // "a.jar:b.jar" on Unix.
        List<String> cp = Utils.getListValue(configuration, "CLASSPATH");

        if (cp != null)
        {
            boolean first = true;
            
            StringBuilder sb = new StringBuilder();
            
            for (String s : cp)
            {
                s = Utils.trim(s);

                if(s != null)
                {
                    if (!first)
                    {
                        sb.append(File.pathSeparator);
                    }
                    else 
                    {
                        first = false;
                    }
                    
                    sb.append(s);
                }
            }
            
            // A list with no kept entries leaves m_classpath null, so no CLASSPATH is set for
            // launched processes.
            if(sb.length() > 0) 
            {
                m_classpath = sb.toString();
            }
        }
        return true;
    }

    public ProcessBuilder factoryProcessBuilder(Map<String, Object> parameters)
    {
        List<String> commandLine = new ArrayList<String>();

        //
        // create the base command line and add executable
        //

        commandLine.add(m_java);

        //
        // add the application class name
        //

        commandLine.add("com.sybase.esp.cluster.test.SimpleApplication");

        String applicationId = (String)parameters.get("application-id");

        // The application id is passed both as this argument and, further down, as
        // ESP_APPLICATION_INSTANCE_ID.
        commandLine.add("--applicationId=" + applicationId);

        List<String> managerList = (List<String>)parameters.get("manager-list");

        // Managers are joined with semicolons into one argument, so ["h1:1", "h2:2"] gives
        // "--managers=h1:1;h2:2"; a missing or empty list adds no argument.
        if ( managerList != null && managerList.size() > 0)
        {
            //
            // add manager parameter if present
            //

            StringBuilder sb = new StringBuilder();

            sb.append("--managers=");

            boolean first = true;

            for (String s : managerList)
            {
                if (!first)
                {
                    sb.append(";");
                }
                else
                {
                    first = false;
                }

                sb.append(s);
            }

            commandLine.add(sb.toString());
        }

        ProcessBuilder builder = new ProcessBuilder(commandLine);
        
        if(m_java_home != null) {
            builder.environment().put("JAVA_HOME", m_java_home);
        }
        
        if(m_path != null) {
            String path = builder.environment().get("PATH");

            // The configured PATH is prepended to the inherited one, so its directories are
            // searched first.
            builder.environment().put("PATH", m_path + File.pathSeparator + path);
        }
        
        if(m_classpath != null) {
            builder.environment().put("CLASSPATH", m_classpath);
        }

        String controllerName = (String)parameters.get("controller-name");
        String workspaceName = (String)parameters.get("workspace-name");
        String applicationName = (String)parameters.get("application-name");

        // set up working directory

        String name = "." + File.separator + controllerName + File.separator + workspaceName + "." + applicationName;

        // The directory is ./controller/workspace.application relative to the launcher's current
        // directory, for example ./c1/ws.app for controller c1, workspace ws and application app.
        File wd = new File(name);

        System.out.println("creating working directory " + wd.getAbsolutePath());

        // A failure to create the directory is only logged, and the builder is still pointed at
        // it.
        if (!wd.exists() && !wd.mkdirs()) {
            System.out.println("creating working directory failed");
        }
        builder.directory(wd);
        
        // setup environment for application

        builder.environment().put("ESP_APPLICATION_SESSION_ID", (String)parameters.get("application-session-id"));
        builder.environment().put("ESP_APPLICATION_INSTANCE_ID", (String)parameters.get("application-id"));
        if (managerList != null && managerList.size() > 0) {
            // Only the first manager goes into the environment, and SimpleApplication registers
            // with that one.
            builder.environment().put("ESP_APPLICATION_PRIMARY_MANAGER", managerList.get(0));
        }
        
        return builder;
    }
}
