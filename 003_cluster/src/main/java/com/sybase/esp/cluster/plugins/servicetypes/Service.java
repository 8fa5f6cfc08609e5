/*
 * Provides the common base for cluster service types. initialize stores the caller's property map
 * and services, reads the debug flag and resolves the ESP home directory. execute then dispatches
 * named RPC calls by reflection to public methods of the concrete subclass. The getters return
 * what initialize set, so initialize must run first or they return null or false.
 */
package com.sybase.esp.cluster.plugins.servicetypes;

import com.sybase.esp.cluster.ServiceType;
import com.sybase.esp.cluster.Services;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.Utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class Service implements ServiceType {

    private static Logger    LOGGER        = Logger.getLogger(Service.class);

    protected boolean        m_pluginDebug;
    protected File           m_espHome;
    protected Map<String, Object> m_properties;
    protected Services            m_services;


    public boolean initialize(Map<String, Object> properties, Services services) {
        m_services = services;
        m_properties = properties;
        // A missing plugin-debug value leaves debugging off rather than failing initialization.
        Boolean debug = Utils.getBooleanValue(properties, "plugin-debug");
        m_pluginDebug = (debug != null) ? debug : false;
        // The ESP home is looked up in order: the esp-home property, then the ESP_HOME property,
        // then the ESP_HOME environment variable; the first non-null value wins.
        String espHome = Utils.getStringValue(properties, "esp-home");
        if (espHome == null) {
            espHome = Utils.getStringValue(properties, "ESP_HOME");
        }
        if (espHome == null) {
            espHome = Utils.trim(System.getenv("ESP_HOME"));
        }
        espHome = Utils.trim(espHome);
        // Without an ESP home the service cannot start, so initialization logs a warning and
        // reports false.
        if (espHome == null) {
            Message._702043.warn(LOGGER);
            return false;
        }
        m_espHome = new File(espHome);

        return true;
    }

    public Map<String, Object> execute(String methodName, Map<String, Object> params) throws Exception {
        if (methodName == null) {
            return Utils.rpcFailure(Message._702003, "null");
        }
        try {
            // Only a public method of the runtime class with exactly one Map parameter is found,
            // so any RPC target must be declared that way.
            Method m = this.getClass().getMethod(methodName, new Class[]{Map.class});
            return (Map)m.invoke(this, new Object[] {params});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return Utils.rpcFailure(Message._702003, e, methodName);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return Utils.rpcFailure(Message._702004, e);
        }
    }

    public boolean isPluginDebug() {
        return m_pluginDebug;
    }

    public File getEspHome() {
        return m_espHome;
    }

    public Map<String, Object> getProperties() {
        return m_properties;
    }

}
